/*
 * A palette of packed ARGB colours plus static helpers for shapes and drawing. The shape helpers
 * reset a caller-supplied Path and build the outline into it, so callers can reuse one Path across
 * frames. The drawing helpers set colour, style and shader on the caller's Paint and leave them
 * changed. The colour helpers work on each channel of an ARGB int.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

/**
 * Shared palette and static drawing helpers. Several names share one value (CHALK/HAMMER,
 * BLUE_DEEP/NAVY, BRASS/NEON, GUNMETAL/SURFACE_DARK), so changing one does not change the other.
 */
final class ThemeStyle {
    static final int INK = 0xFF050A14;
    static final int GUNMETAL = 0xFF0A1226;
    static final int STEEL = 0xFF56647A;
    static final int STEEL_LIGHT = 0xFFC2CCDA;
    static final int STEEL_DARK = 0xFF1E2A40;
    static final int BRASS = 0xFFE8B923;
    static final int CHALK = 0xFFF4F8FF;
    static final int HAMMER = 0xFFF4F8FF;
    static final int TEXT = 0xFFF2F5FA;
    static final int TEXT_DIM = 0xFFA6B2C4;
    static final int SURFACE_DARK = 0xFF0A1226;
    static final int SURFACE = 0xFF16233F;
    static final int GRID_LIGHT = 0xFF3A4A68;
    static final int GRASS_DEEP = 0xFF0E5A22;
    static final int GRASS = 0xFF23933A;
    static final int GRASS_LIGHT = 0xFF56C951;
    static final int LIME = 0xFFB8F23C;
    static final int GREEN = 0xFF3FBF4F;
    static final int BLUE = 0xFF1F5FD6;
    static final int BLUE_LIGHT = 0xFF5C9BFF;
    static final int BLUE_DEEP = 0xFF0B2A6E;
    static final int NAVY = 0xFF0B2A6E;
    static final int BLUE_DARK = 0xFF10388C;
    static final int NEON = 0xFFE8B923;
    static final int NEON_DEEP = 0xFFB8860B;
    static final int NEON_HOT = 0xFFFFD45A;
    static final int NEON_PURPLE = 0xFFA43CFF;
    static final int NEON_PINK = 0xFFFF2E7E;
    /**
     * Both glass colours carry partial alpha, unlike the opaque entries above.
     */
    static final int GLASS_TOP = 0xF0122247;
    static final int GLASS_BOTTOM = 0xF2070F22;

    private ThemeStyle() {
    }

    /**
     * A rectangle with its top-left and bottom-right corners cut diagonally by cut pixels.
     */
    static void chamfer(Path path, float left, float top, float right, float bottom, float cut) {
        path.reset();
        path.moveTo(left + cut, top);
        path.lineTo(right, top);
        path.lineTo(right, bottom - cut);
        path.lineTo(right - cut, bottom);
        path.lineTo(left, bottom);
        path.lineTo(left, top + cut);
        path.close();
    }

    static float dp(Context context, float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    static Typeface black() {
        return Typeface.create("sans-serif-black", Typeface.BOLD);
    }

    static Typeface medium() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    static Typeface condensed() {
        return Typeface.create("sans-serif-condensed", Typeface.BOLD);
    }

    /**
     * Interpolates each channel linearly: t = 0 gives a and t = 1 gives b. For example, 0xFF000000
     * with 0xFFFFFFFF at t = 0.5 rounds 127.5 to 128 and gives 0xFF808080.
     */
    static int mix(int a, int b, float t) {
        int ar = Color.red(a);
        int ag = Color.green(a);
        int ab = Color.blue(a);
        int aa = Color.alpha(a);
        return Math.round(aa + (Color.alpha(b) - aa) * t) << 24
                | Math.round(ar + (Color.red(b) - ar) * t) << 16
                | Math.round(ag + (Color.green(b) - ag) * t) << 8
                | Math.round(ab + (Color.blue(b) - ab) * t);
    }

    /**
     * Scales the colour's own alpha by a factor clamped to 0–1 and keeps its RGB. An opaque colour
     * at 0.5 gets alpha round(127.5) = 128, and ThemeFx's factors above 1 act as 1.
     */
    static int fade(int color, float alpha) {
        return (Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha))) << 24)
                | (color & 0x00FFFFFF);
    }

    /**
     * A parallelogram whose top edge is shifted right by skew relative to the bottom edge.
     */
    static void skew(Path path, float left, float top, float right, float bottom, float skew) {
        path.reset();
        path.moveTo(left + skew, top);
        path.lineTo(right, top);
        path.lineTo(right - skew, bottom);
        path.lineTo(left, bottom);
        path.close();
    }

    /**
     * A closed outline centred on the origin, so callers translate the canvas to place it. Each
     * tooth step has outer points at ±95 % and inner points at ±50 % of the half-step angle; with
     * 8 teeth the step is 45°, the outer points sit at ±21.4° and the inner points at ±11.25°.
     */
    static void gear(Path path, float outer, float inner, int teeth) {
        path.reset();
        float step = 360f / teeth;
        for (int i = 0; i < teeth; i++) {
            float angle = (float) Math.toRadians(i * step);
            float half = (float) Math.toRadians(step * 0.5f);
            float a1 = angle - half * 0.95f;
            float a2 = angle - half * 0.5f;
            float a3 = angle + half * 0.5f;
            float a4 = angle + half * 0.95f;
            if (i == 0) {
                path.moveTo((float) Math.cos(a1) * outer, (float) Math.sin(a1) * outer);
            } else {
                path.lineTo((float) Math.cos(a1) * outer, (float) Math.sin(a1) * outer);
            }
            path.lineTo((float) Math.cos(a2) * inner, (float) Math.sin(a2) * inner);
            path.lineTo((float) Math.cos(a3) * inner, (float) Math.sin(a3) * inner);
            path.lineTo((float) Math.cos(a4) * outer, (float) Math.sin(a4) * outer);
        }
        path.close();
    }

    static void mowStripes(Canvas canvas, Paint paint, float left, float top,
                           float right, float bottom, float width, float offset) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        float period = width * 2f;
        // Starting one period left of left and shifting by offset modulo the period makes an
        // animated offset scroll the stripes seamlessly. With width 20 and offset 50, the period
        // is 40 and x starts at left − 30.
        float x = left - period + (offset % period);
        while (x < right) {
            paint.setColor(0x1CFFFFFF);
            canvas.drawRect(x, top, x + width, bottom, paint);
            x += period;
        }
    }

    /**
     * A white disc with a dark centre pentagon and five pentagons at 0.86 × radius, all rotated
     * rot degrees about the centre, then a translucent rim. The paint is left as FILL.
     */
    static void drawBall(Canvas canvas, Paint paint, Path path, float cx, float cy,
                         float radius, float rot) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF8FAFC);
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(rot);
        paint.setColor(0xFF10141C);
        pentagon(path, 0f, 0f, radius * 0.36f);
        canvas.drawPath(path, paint);
        for (int i = 0; i < 5; i++) {
            double angle = Math.toRadians(i * 72 - 90);
            pentagon(path, (float) Math.cos(angle) * radius * 0.86f,
                    (float) Math.sin(angle) * radius * 0.86f, radius * 0.26f);
            canvas.drawPath(path, paint);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.08f);
        paint.setColor(0x66000000);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private static void pentagon(Path path, float cx, float cy, float radius) {
        path.reset();
        for (int i = 0; i < 5; i++) {
            // The −90° offset puts the first vertex straight above the centre.
            double angle = Math.toRadians(i * 72 - 90);
            float x = cx + (float) Math.cos(angle) * radius;
            float y = cy + (float) Math.sin(angle) * radius;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }
}
