/*
 * Draws a two-state sliding switch and reports user toggles through Listener. on holds the state,
 * while pos trails it inside onDraw, which keeps posting frames until pos arrives; touch, keys and
 * setOn only flip on and invalidate. Only toggle calls the listener, so setOn changes the view
 * silently.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class ThemeSwitch extends View {
    public interface Listener { void onToggle(boolean dark); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path(), ball = new Path();
    private final RectF rect = new RectF();
    private final float density;
    private boolean on;
    /**
     * Progress from 0 (off) to 1 (on); it also drives the colour blends and the stripe fade.
     */
    private float pos;
    private Listener listener;

    public ThemeSwitch(Context c, boolean dark) {
        super(c);
        on = dark;
        pos = on ? 1f : 0f;
        density = c.getResources().getDisplayMetrics().density;
        setFocusable(true);
    }

    public void setListener(Listener l) { listener = l; }
    public void setOn(boolean dark) { if (dark != on) { on = dark; invalidate(); } }

    @Override protected void onMeasure(int ws, int hs) {
        // Ignores parent constraints and always asks for 56 by 30 dp, e.g. 112 by 60 px at density
        // 2.
        setMeasuredDimension(Math.round(56 * density), Math.round(30 * density));
    }

    @Override protected void onDraw(Canvas g) {
        float target = on ? 1f : 0f;
        // Closes 30% of the remaining gap per frame, so when switching on pos runs 0.3, 0.51,
        // 0.657 and snaps once within 0.01.
        pos += (target - pos) * 0.3f;
        if (Math.abs(target - pos) < 0.01f) pos = target;
        float W = getWidth(), H = getHeight(), d = density;
        float top = H * 0.2f, bottom = H * 0.8f, radius = (bottom - top) / 2f;
        rect.set(d * 2, top, W - d * 2, bottom);
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ThemeStyle.mix(0xFF0C1833, ThemeStyle.GRASS, pos));
        g.drawPath(path, paint);
        g.save();
        g.clipPath(path);
        if (pos > 0f) {
            // Stripe alpha follows pos, e.g. 128 at 0.5; the layer is popped before the clip is
            // restored.
            int layer = g.saveLayerAlpha(rect, Math.round(255 * pos));
            ThemeStyle.mowStripes(g, paint, rect.left, top, rect.right, bottom, 5 * d, 0);
            g.restoreToCount(layer);
        }
        g.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.3f * d);
        paint.setColor(isFocused() ? ThemeStyle.BRASS
                : ThemeStyle.mix(0x66C8D6F0, ThemeStyle.LIME, pos));
        g.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        float ballR = 0.4f * H;
        // Runs from rect.left + ballR at pos 0 to rect.right - ballR at pos 1; at 112 by 60 px and
        // density 2, ballR is 24 and bx goes from 28 to 84.
        float bx = rect.left + ballR + (W - 4 * d - 2 * ballR) * pos;
        paint.setColor(0x66000000);
        g.drawOval(bx - 0.9f * ballR, H / 2 + 0.6f * ballR,
                bx + 0.9f * ballR, H / 2 + 1.05f * ballR, paint);
        ThemeStyle.drawBall(g, paint, ball, bx, H / 2, ballR, 300 * pos);
        if (pos != target) postInvalidateOnAnimation();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Consumes every event and toggles on any release, wherever it lands.
        if (e.getAction() == MotionEvent.ACTION_UP) toggle();
        return true;
    }

    @Override protected void onFocusChanged(boolean f, int d, Rect r) {
        super.onFocusChanged(f, d, r);
        invalidate();
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        if (code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_BUTTON_A) {
            // Only the first press toggles; auto-repeats are consumed without effect.
            if (e.getRepeatCount() == 0) toggle();
            return true;
        }
        return super.onKeyDown(code, e);
    }

    private void toggle() {
        on = !on;
        invalidate();
        if (listener != null) listener.onToggle(on);
    }
}
