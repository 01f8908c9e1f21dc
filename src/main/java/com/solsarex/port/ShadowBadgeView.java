/*
 * Draws a fixed-height badge that animates itself from the seconds elapsed since construction.
 * Each frame strokes a ring whose sweep gradient is rotated by that clock, fills a dark disc, and
 * paints the mascot bitmap into the disc through a scaled bitmap shader. It then draws the title
 * and subtitle to the right of the circle, with the title's glow colour and blur pulsing on a sine
 * of the same clock. While running is true, each onDraw schedules the next redraw 33 ms later;
 * setRunning(true) restarts the loop with invalidate.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.View;

/**
 * Animated badge: the mascot inside a rotating neon ring, next to a pulsing title and subtitle.
 */
public class ShadowBadgeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sub = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap mascot;
    private final Matrix matrix = new Matrix();
    private final RectF r = new RectF();

    private final float density;
    /**
     * Reference point of the animation clock; onDraw turns the difference from now into seconds.
     */
    private final long start = System.nanoTime();
    private boolean running = true;

    public ShadowBadgeView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        mascot = BitmapFactory.decodeResource(getResources(), R.drawable.shadow_ll);
        text.setTypeface(ThemeStyle.black());
        text.setLetterSpacing(0.06f);
        sub.setTypeface(ThemeStyle.medium());
        sub.setColor(0xFFCFC3E6);
        // The ring stroke and the title both get shadow layers in onDraw, and the software layer
        // is where they are rendered.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override protected void onDraw(Canvas c) {
        float h = getHeight();
        float dp = density;
        float t = (System.nanoTime() - start) / 1_000_000_000f;
        // The circle radius is 42% of the height, plus a 4dp left margin; at 46dp and density 2
        // (92 px), radius is 38.64 and cx is 46.64.
        float cx = h * 0.42f + 4f * dp;
        float cy = h / 2f;
        float radius = h * 0.42f;

        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.6f * dp);
        SweepGradient ring = new SweepGradient(cx, cy, new int[] { ThemeStyle.NEON_PURPLE, ThemeStyle.NEON_PINK, ThemeStyle.NEON_PURPLE }, null);
        // Turns 120 degrees per second, so one full turn every three seconds.
        Matrix m = new Matrix(); m.setRotate(t * 120f, cx, cy); ring.setLocalMatrix(m);
        paint.setColor(Color.WHITE); paint.setShader(ring); paint.setShadowLayer(6f * dp, 0, 0, ThemeStyle.NEON_PINK);
        // The stroke sits 1.5dp outside the disc so the fill does not cover it; clearing the
        // shadow and shader stops them leaking into the disc fill, which reuses this paint.
        c.drawCircle(cx, cy, radius + 1.5f * dp, paint); paint.clearShadowLayer(); paint.setShader(null);

        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF0B0712);
        c.drawCircle(cx, cy, radius, paint);
        if (mascot != null) {
            BitmapShader s = new BitmapShader(mascot, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Fits the bitmap width to the diameter and scales height by the same factor; with
            // radius 38.64 and a 128 px wide bitmap, sc is about 0.604.
            float sc = radius * 2f / mascot.getWidth();
            // Translating after scaling moves the scaled image's top-left onto the circle's
            // bounding-box corner.
            matrix.setScale(sc, sc); matrix.postTranslate(cx - radius, cy - radius); s.setLocalMatrix(matrix);
            paint.setColor(Color.WHITE); paint.setShader(s); c.drawCircle(cx, cy, radius, paint); paint.setShader(null);
        }

        float tx = cx + radius + 10f * dp;
        text.setTextSize(h * 0.40f);
        // Oscillates between 0 and 1 with a period of about 2.6 seconds, and drives both the glow
        // colour and its blur.
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 2.4f);
        int neon = ThemeStyle.mix(ThemeStyle.NEON_PURPLE, ThemeStyle.NEON_PINK, pulse);
        // The gradient spans exactly the measured width of the title; the white paint colour keeps
        // alpha opaque while the shader supplies colour.
        text.setColor(Color.WHITE); text.setShader(new LinearGradient(tx, 0, tx + text.measureText("SHADOW LL"), 0, new int[] { 0xFFE9D2FF, 0xFFFFD1E4 }, null, Shader.TileMode.CLAMP));
        // The blur radius grows from 5dp to 8dp as pulse goes from 0 to 1.
        text.setShadowLayer((pulse * 3f + 5f) * dp, 0, 0, neon); c.drawText("SHADOW LL", tx, cy + h * 0.03f, text); text.clearShadowLayer(); text.setShader(null);
        sub.setTextSize(h * 0.24f); c.drawText("native Android port", tx, cy + h * 0.03f + h * 0.30f, sub);
        if (running) postInvalidateDelayed(33L);
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Takes whatever width the spec offers and fixes the height at 46dp.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), Math.round(46 * density));
    }

    /** Starts or stops the redraw loop. */
    public void setRunning(boolean value) { running = value; if (running) invalidate(); }
}
