/*
 * Draws a row of equal-width chips, keeps one index as the pick, and lets a touch release or D-pad
 * left/right change it. Touch and keys both go through pick, which records when the pick changed,
 * repaints and reports the index to the listener. onDraw reads that time to scale the picked chip
 * briefly, requesting frames until the pop ends. Chip width is the view width minus 5dp gaps,
 * split evenly, and the same sum is used in drawing, hit-testing and chipCenterX.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Row of skewed chips with one picked. The picked chip gets a gradient
 * fill and a short pop animation, the others are dim with a focus ring
 * when focused. D-pad left/right moves the pick.
 */
public class ChipGroup extends View {

    public interface Listener {
        void onChoose(int index);
    }

    private final String[] names;
    private final String[] hints; // optional small line under each name
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Listener listener;
    private int selected;
    /**
     * Time in milliseconds of the last change made through pick; it starts at 0, so the first draw
     * sees pop at 0 and no animation.
     */
    private long pickedAt;

    public ChipGroup(Context c, String[] names, String[] hints, int initial) {
        super(c);
        this.names = names;
        this.hints = hints;
        this.selected = initial;
        this.density = c.getResources().getDisplayMetrics().density;
        text.setTextAlign(Paint.Align.CENTER);
        setFocusable(true);
    }

    public void setListener(Listener l) { this.listener = l; }

    /**
     * Both heights leave room for the hint line, which is drawn 11dp below the centre.
     */
    private float height() {
        return density * (hints == null ? 34 : 42);
    }

    /**
     * An out-of-range index is ignored. Picking the current index again skips the animation and
     * repaint but still calls the listener.
     */
    private void pick(int i) {
        if (i < 0 || i >= names.length) return;
        if (i != selected) {
            selected = i;
            pickedAt = System.currentTimeMillis();
            invalidate();
        }
        if (listener != null) listener.onChoose(i);
    }

    /** Center x of chip i. */
    public float chipCenterX(int i) {
        float gap = 5 * density;
        // Example: width 300px, 3 chips, density 2 give a gap of 10 and a slot of (300-20)/3 ≈
        // 93.3, so chip 1 is centred at 103.3 + 46.7 = 150.
        float slot = (getWidth() - (names.length - 1) * gap) / names.length;
        return i * (slot + gap) + slot / 2f;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // The height ignores hSpec and always comes from height().
        setMeasuredDimension(MeasureSpec.getSize(wSpec), Math.round(height()));
    }

    @Override
    protected void onDraw(Canvas c) {
        final int n = names.length;
        final float gap = 5 * density;
        float h = getHeight();
        float slot = (getWidth() - (n - 1) * gap) / n;
        // pop falls linearly from 1 just after a pick to 0 after 260 ms. sin(pop·π) is 0 at both
        // ends and peaks at pop 0.5, so the chip grows to 1.07× and back.
        float pop = Math.max(0, 1f - (System.currentTimeMillis() - pickedAt) / 260f);
        for (int i = 0; i < n; i++) {
            boolean on = i == selected;
            float l = i * (slot + gap);
            // picked chip briefly pops (scale)
            float s = on ? 1f + 0.07f * (float) Math.sin(pop * Math.PI) : 1f;
            float cx = l + slot / 2f, cy = h / 2f;
            // The box is scaled about the chip centre. The 1dp inset at top and bottom keeps the
            // outline inside the view at scale 1.
            float pl = cx - slot / 2f * s, pt = cy - h / 2f * s + density;
            float pr = cx + slot / 2f * s, pb = cy + h / 2f * s - density;
            // The radius is 7dp unless the chip is short, when it becomes 24% of its height.
            float r = Math.min(7 * density, (pb - pt) * 0.24f);
            ThemeStyle.skew(path, pl, pt, pr, pb, r);
            if (on) {
                paint.setColor(0xFFFFFFFF);
                // A new gradient is built each frame because pt and pb move with the pop scale.
                paint.setShader(new LinearGradient(0, pt, 0, pb,
                        new int[]{ThemeStyle.GRASS_LIGHT, ThemeStyle.GRASS, ThemeStyle.GRASS_DEEP},
                        null, Shader.TileMode.CLAMP));
                c.drawPath(path, paint);
                paint.setShader(null);
                // The clip keeps the stripes and bands inside the skewed shape. Restoring before
                // the outline leaves the stroke unclipped.
                c.save();
                c.clipPath(path);
                // stripes, then a highlight band over the top 40%,
                // then a bottom accent stripe
                ThemeStyle.mowStripes(c, paint, pl, pt, pr, pb,
                        Math.max(6 * density, (pr - pl) / 7), 0f);
                paint.setColor(0x38FFFFFF);
                c.drawRect(pl, pt, pr, pt + (pb - pt) * 0.40f, paint);
                paint.setColor(ThemeStyle.LIME);
                c.drawRect(pl, pb - 2.6f * density, pr, pb, paint);
                c.restore();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.4f * density);
                paint.setColor(ThemeStyle.CHALK);
                c.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setColor(0xD90C1833);
                c.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.1f * density);
                // The focus ring shows only on unpicked chips; the picked chip always has the
                // chalk outline.
                paint.setColor(isFocused() ? ThemeStyle.BRASS : 0x4DC8D6F0);
                c.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            text.setTypeface(ThemeStyle.condensed());
            float ts = 13 * density;
            text.setTextSize(ts);
            text.setLetterSpacing(0.04f);
            float maxW = slot - 10 * density;
            float tw = text.measureText(names[i]);
            // The text size shrinks by maxW/tw, e.g. 130px of text in 100px scales it by 100/130.
            // The reduced size also caps the hint size.
            if (tw > maxW) {
                ts *= maxW / tw;
                text.setTextSize(ts);
            }
            text.setColor(on ? 0xFFFFFFFF : ThemeStyle.TEXT_DIM);
            if (on) text.setShadowLayer(2 * density, 0, density, 0xCC06300F);
            // With hints, the baseline sits 1.5dp above the centre so the name clears the hint.
            // Without hints, subtracting half of ascent plus descent centres the glyphs.
            float ty = cy - (hints != null ? 1.5f * density
                    : (text.descent() + text.ascent()) / 2f);
            c.drawText(names[i], cx, ty, text);
            // Cleared so the shadow does not carry over to the hint or the next chip.
            text.clearShadowLayer();
            if (hints != null && hints[i] != null) {
                text.setTypeface(ThemeStyle.medium());
                text.setTextSize(Math.min(9 * density, ts * 0.8f));
                text.setLetterSpacing(0f);
                text.setColor(on ? 0xEEEFFFE8 : 0x99A9B6CC);
                c.drawText(hints[i], cx, cy + 11 * density, text);
            }
        }
        // Repaints every frame until pop reaches 0.
        if (pop > 0) postInvalidateOnAnimation();
    }

    @Override
    protected void onFocusChanged(boolean gained, int dir, Rect prev) {
        super.onFocusChanged(gained, dir, prev);
        // Unpicked chips change ring colour with focus, so a repaint is needed.
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // At either end the key falls through to the default handling instead of being consumed.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && selected > 0) {
            pick(selected - 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && selected < names.length - 1) {
            pick(selected + 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            float gap = 5 * density;
            float slot = (getWidth() - (names.length - 1) * gap) / names.length;
            // The index is x divided by slot plus gap, truncated and clamped, so a touch in a gap
            // counts for the chip to its left. Example: x=100, slot 93.3, gap 10 gives 100/103.3 →
            // chip 0.
            pick(Math.max(0, Math.min(names.length - 1,
                    (int) (e.getX() / (slot + gap)))));
        }
        // Every event is consumed, so the view keeps getting the gesture through to ACTION_UP.
        return true;
    }

    /**
     * Changes the pick without the pop animation or a listener call, unlike pick.
     */
    public void setSelected(int i) {
        this.selected = i;
        invalidate();
    }
}
