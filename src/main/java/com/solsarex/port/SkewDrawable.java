/*
 * Draws a slanted tab into its bounds, building each parallelogram with ThemeStyle.skew. It
 * paints, in order, a translucent black copy offset down and right as a shadow, and the body in
 * one colour or a vertical gradient. Then come optional stripes and a top highlight clipped to the
 * body, an optional outline, and an optional accent piece at the right end. The gradient is cached
 * and rebuilt when the bound height changes. endRoom gives padding sized to the slant, or to the
 * slant and notch.
 */
package com.solsarex.port;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Parallelogram tab drawable with drop shadow, optional stripes, outline and accent notch. */
public class SkewDrawable extends Drawable {
    private final float density;
    private final int[] colors;
    private final int accent;
    private final int outline;
    private final boolean stripes;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Null when colors has a single entry, in which case the body uses colors[0].
     */
    private Shader fill;
    private int lastH;

    public SkewDrawable(float density, int[] colors, int accent, int outline, boolean stripes) {
        this.density = density; this.colors = colors; this.accent = accent;
        this.outline = outline; this.stripes = stripes;
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float dp = density;
        // Slant width is 32% of height, capped at 8dp; height 20 px gives 6.4, while height 60 at
        // density 2 gives min(19.2, 16) = 16.
        float sw = Math.min(b.height() * 0.32f, 8 * dp);
        if (lastH != b.height() || fill == null) {
            lastH = b.height();
            fill = colors.length == 1 ? null : new LinearGradient(0, b.top, 0, b.bottom,
                    colors, null, Shader.TileMode.CLAMP);
        }
        // With an accent, the body stops 7dp short of the right edge to leave room for the notch.
        float right = accent == 0 ? b.right : b.right - 7 * dp;
        // drop shadow
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(0x55000000);
        // Shadow is the same shape shifted 1dp right and 1.5dp down, drawn first so the body
        // covers most of it.
        ThemeStyle.skew(path, b.left + dp, b.top + 1.5f * dp, right + dp, b.bottom + 1.5f * dp, sw);
        canvas.drawPath(path, paint);
        // body
        ThemeStyle.skew(path, b.left, b.top, right, b.bottom, sw);
        if (fill != null) { paint.setColor(Color.WHITE); paint.setShader(fill); }
        else paint.setColor(colors[0]);
        canvas.drawPath(path, paint); paint.setShader(null);
        // stripes and top highlight clipped to the skewed shape
        if (stripes) {
            // Clipping to the body path keeps stripes and highlight inside the slant; restore
            // removes the clip before the outline.
            canvas.save(); canvas.clipPath(path);
            ThemeStyle.mowStripes(canvas, paint, b.left, b.top, right, b.bottom, 9 * dp, 0);
            paint.setColor(0x33FFFFFF); canvas.drawRect(b.left, b.top, right, b.top + b.height() * 0.42f, paint);
            canvas.restore();
        }
        if (outline != 0) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f * dp);
            // Style goes back to FILL because the notch below and the next draw reuse this paint.
            paint.setColor(outline); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
        }
        if (accent != 0) {  // accent notch at the right end
            path.reset();
            // The notch starts 2.5dp right of the body's end, leaving a gap, and its bottom
            // corners shift left by sw, the same slant passed to skew for the body.
            path.moveTo(right + 2.5f * dp, b.top); path.lineTo(b.right, b.top);
            path.lineTo(b.right - sw, b.bottom); path.lineTo(right - sw + 2.5f * dp, b.bottom);
            path.close();
            paint.setColor(accent); canvas.drawPath(path, paint);
        }
    }
    /** End padding that clears the slant and, when present, the notch. */
    public int endRoom() { return Math.round(density * (accent == 0 ? 8 : 14)); }

    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
