package com.solsarex.port;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Card surface: offset shadow, glass gradient fill, clipped stripe
 * texture with a ring and a line near the right edge, a left accent bar
 * and a border that brightens with the highlight amount.
 */
public class CardDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final float density;

    private float lit;
    private Shader glass, bar;
    private int lastW, lastH;

    public CardDrawable(float density) {
        this.density = density;
    }

    /** Highlight amount; repaints. */
    public void setLit(float v) {
        lit = v;
        invalidateSelf();
    }

    /** Inset reserved for the card's frame. */
    public float frame() {
        return density * 4;
    }

    @Override
    public void draw(Canvas c) {
        Rect b = getBounds();
        float corner = density * 5;
        // Gradients are rebuilt only when the size changes, so most frames allocate nothing. They
        // run from the bounds' top to bottom in canvas coordinates.
        if (lastW != b.width() || lastH != b.height()) {
            lastW = b.width();
            lastH = b.height();
            glass = new LinearGradient(0, b.top, 0, b.bottom,
                    ThemeStyle.GLASS_TOP, ThemeStyle.GLASS_BOTTOM, Shader.TileMode.CLAMP);
            bar = new LinearGradient(0, b.top, 0, b.bottom,
                    ThemeStyle.LIME, ThemeStyle.GRASS, Shader.TileMode.CLAMP);
        }
        // offset drop shadow
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        // The shadow is the card's rect shifted 1dp right and 2.5dp down. At density 2 that is 2px
        // right and 5px down.
        rect.set(b.left + density, b.top + 2.5f * density,
                b.right + density, b.bottom + 2.5f * density);
        c.drawRoundRect(rect, corner, corner, paint);
        // fill: vertical glass gradient
        rect.set(b.left, b.top, b.right, b.bottom);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(glass);
        c.drawRoundRect(rect, corner, corner, paint);
        paint.setShader(null);
        // interior texture, clipped to the card: vertical stripes, a ring
        // and a line near the right edge, then a top hairline
        c.save();
        path.reset();
        path.addRoundRect(rect, corner, corner, Path.Direction.CW);
        // Clipping to the rounded card keeps the stripes, ring and line inside the corners. The
        // last stripe may run past the right edge and is cut here.
        c.clipPath(path);
        float sw = 16 * density;
        // Stripes are sw wide with equal gaps, so one repeats every 2*sw. At density 2 that is a
        // 32px stripe every 64px.
        for (float x = b.left; x < b.right; x += sw * 2) {
            paint.setColor(0x09FFFFFF);
            c.drawRect(x, b.top, x + sw, b.bottom, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * density);
        // The factor passed to fade rises from 0.07 at lit 0 to 0.17 at lit 1.
        paint.setColor(ThemeStyle.fade(ThemeStyle.CHALK, 0.07f + 0.10f * lit));
        // chevH is at least 40dp. Example: height 100px at density 2 gives chevH = max(85, 80) =
        // 85. The ring's centre then sits 21.25px past the right edge, so only its left arc shows.
        // The line sits 63.75px in from the right.
        float chevH = Math.max(b.height() * 0.85f, 40 * density);
        float chevW = chevH * 0.75f;
        c.drawCircle(b.right + chevH * 0.25f, b.centerY(), chevH, paint);
        c.drawLine(b.right - chevW, b.top, b.right - chevW, b.bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x26FFFFFF);
        c.drawRect(b.left, b.top, b.right, b.top + density, paint);
        c.restore();

        // left accent bar
        paint.setColor(0xFFFFFFFF);
        paint.setShader(bar);
        // The bar is inset by 0.6 of the corner radius top and bottom so it stays off the rounded
        // corners.
        rect.set(b.left, b.top + corner * 0.6f,
                b.left + 3.5f * density, b.bottom - corner * 0.6f);
        c.drawRoundRect(rect, 1.5f * density, 1.5f * density, paint);
        paint.setShader(null);

        // border, thicker and tinted when lit
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is 1dp at lit 0 and 1.6dp at lit 1.
        paint.setStrokeWidth((lit * 0.6f + 1f) * density);
        paint.setColor(lit > 0 ? ThemeStyle.fade(ThemeStyle.LIME, lit * 0.65f + 0.35f)
                : 0x30FFFFFF);
        // A stroke is centred on its path, so a half-dp inset keeps the 1dp resting border inside
        // the bounds.
        float inset = density * 0.5f;
        rect.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
        c.drawRoundRect(rect, corner, corner, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Alpha and colour filters are ignored, and opacity is always reported as TRANSLUCENT.
     */
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter f) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
