/*
 * Draws an animated, skewed button whose colors and label depend on ready, and turns touches
 * released inside it and A or START key presses into clicks. onDraw is also the animation clock:
 * it measures a capped time step since the previous frame, advances the kick, spin and stripe
 * offset, and asks for another frame while running, kicked or pressed. rev starts a kick that
 * carries the ball from the left side past the right edge in about 0.75 s, and setRunning pauses
 * or resumes the loop. ThemeStyle supplies the colors, the skewed path, the stripes and the ball
 * drawing.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Skewed PLAY button that kicks a ball across when revved.
 */
public class PlayButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path ballPath = new Path();
    /**
     * Screen density, used to scale every stroke, offset and speed from dp to pixels.
     */
    private final float density;

    private String label = "PLAY";

    private boolean ready = true, pressed, running = true;
    /**
     * kick is 0 when idle and rises toward 1 during a kick. spin and shift only grow, and they
     * drive ball rotation and stripe offset.
     */
    private float kick, spin, shift;
    /**
     * Time of the previous frame in nanoseconds. A value of 0 means there is no previous frame, so
     * the next dt is 0.
     */
    private long last;
    private final long start = System.nanoTime();

    public PlayButton(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        text.setTypeface(ThemeStyle.black());
        text.setTextAlign(Paint.Align.CENTER);
        text.setLetterSpacing(0.14f);
        setFocusable(true);
        setClickable(true);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        label = ready ? "PLAY" : "CHOOSE FOLDER";
        invalidate();
    }

    public void setRunning(boolean running) {
        this.running = running;
        // Clearing last makes the first frame after a resume use dt 0, so the paused time is not
        // added to the animation. Only a resume invalidates; when stopped, the loop ends after the
        // next frame unless a kick or press is active.
        last = 0;
        if (running) {
            invalidate();
        }
    }

    public void rev() {
        // Any positive value starts the kick branch in onDraw. A kick already in progress restarts
        // from the beginning.
        kick = 0.001f;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Takes the whole offered width and a fixed 64 dp height, ignoring the height spec.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec),
            Math.round(64 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        long now = System.nanoTime();
        float time = (now - start) / 1e9f;
        // The step is capped at 0.05 s, so a late frame moves things by at most that much.
        // Dividing by 0.75 makes a kick last about 0.75 s, which is about 0.022 per frame at 60
        // fps.
        float dt = last == 0 ? 0 : Math.min(0.05f, (now - last) / 1e9f);
        last = now;
        if (kick > 0) {
            kick = Math.min(1f, kick + dt / 0.75f);
        }
        float speed = pressed ? 900 : (kick > 0 ? 1400 : 160);
        spin += speed * dt;
        shift += dt * density * (kick > 0 ? 260 : 10);
        // pulse swings between 0 and 1 every 2π/3 s, which is about 2.1 s.
        float pulse = (float) Math.sin(time * 3f) * 0.5f + 0.5f;
        float press = pressed ? 2.5f * density : 0;
        // Pressing moves the body in by 2.5 dp on the sides and top, but only 30% of that at the
        // bottom. skew is 30% of the body height: on a 64 dp view at density 2, t is 12, b is 112
        // and skew is 30 px.
        float l = 4 * density + press, t = 6 * density + press;
        float r = width - 4 * density - press, b = height - 8 * density - press * 0.3f;
        float skew = (b - t) * 0.3f;

        // Glow, drop shadow, then the gradient body.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ThemeStyle.fade(ready ? ThemeStyle.LIME : ThemeStyle.BRASS,
            0.14f + pulse * 0.2f + (pressed ? 0.25f : 0f)));
        ThemeStyle.skew(path, l - 5 * density, t - 4 * density, r + 5 * density,
            b + 6 * density, skew + 2 * density);
        canvas.drawPath(path, paint);
        paint.setColor(0x99000000);
        ThemeStyle.skew(path, l + 2 * density, t + 3 * density, r + 2 * density,
            b + 3 * density, skew);
        canvas.drawPath(path, paint);
        ThemeStyle.skew(path, l, t, r, b, skew);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(0, t, 0, b, ready
            ? new int[]{ThemeStyle.GRASS_LIGHT, ThemeStyle.GRASS, ThemeStyle.GRASS_DEEP}
            : new int[]{ThemeStyle.GLASS_TOP, ThemeStyle.GLASS_BOTTOM},
            null, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);

        // The stripes, split line, center circle and top highlight are clipped to the body path so
        // they stay inside the skewed shape.
        canvas.save();
        canvas.clipPath(path);
        if (ready) {
            ThemeStyle.mowStripes(canvas, paint, l, t, r, b, density * 14f, shift);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f * density);
            paint.setColor(0x55FFFFFF);
            float splitX = r - (r - l) * 0.14f;
            canvas.drawLine(splitX, t, splitX - skew, b, paint);
            canvas.drawCircle(splitX - skew / 2f, (t + b) / 2f,
                (b - t) * 0.62f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(0x30FFFFFF);
        canvas.drawRect(l, t, r, t + (b - t) * 0.42f, paint);
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(isFocused() ? ThemeStyle.LIME
            : (ready ? ThemeStyle.CHALK : ThemeStyle.BRASS));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);

        float baseline = (t + b) / 2f;
        text.setTextSize((b - t) * (ready ? 0.5f : 0.34f));
        text.setColor(ready ? 0xFFFFFFFF : 0xFFFFE6B0);
        text.setShadowLayer(3 * density, 0, 1.5f * density,
            ready ? 0xCC03300E : 0xCC000000);
        // The label sits 0.35 body heights right of center, leaving the start area free for the
        // ball. The y offset centers the text vertically on baseline.
        canvas.drawText(label, (l + r) / 2f + (b - t) * 0.35f,
            baseline - (text.descent() + text.ascent()) / 2, text);
        text.clearShadowLayer();

        // Ball arcing across the button, with fading streaks.
        float ball = (b - t) * 0.34f;
        float startX = l + skew + 1.25f * ball;
        float endX = r + ball * 3f;
        float kickSq = kick * kick;
        // Squaring kick makes the ball start slowly and speed up: at kick 0.5 it has covered a
        // quarter of the way. Its height follows sin(kick·π), peaking at 25% of the body height at
        // kick 0.5. endX lies beyond r, so the ball leaves the button.
        float ballX = startX + (endX - startX) * kickSq;
        float ballY = baseline - (b - t) * 0.25f * (float) Math.sin(kick * Math.PI);
        if (kick > 0 && kick < 1) {
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < 3; i++) {
                paint.setStrokeWidth((2.2f - i * 0.5f) * density);
                paint.setColor(ThemeStyle.fade(0xFFFFFFFF, 0.7f - i * 0.18f));
                float dy = ballY + (i - 1) * ball * 0.55f;
                canvas.drawLine(ballX - (2.2f + i * 0.8f) * ball, dy,
                    ballX - 1.1f * ball, dy, paint);
            }
        }
        // The ball and its shadow vanish on the frame where kick reaches 1. kick then returns to
        // 0, so the next frame draws the ball back at its start.
        if (kick < 1) {
            paint.setColor(0x55000000);
            canvas.drawOval(ballX - ball * 0.9f, baseline + ball * 0.75f,
                ballX + ball * 0.9f, baseline + ball * 1.05f, paint);
            ThemeStyle.drawBall(canvas, paint, ballPath, ballX, ballY, ball, spin);
        }
        if (kick >= 1) {
            kick = 0;
        }

        if (running || kick > 0 || pressed) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_UP clicks only inside the view bounds, so sliding off before lifting releases
        // without clicking. Every change of the pressed state redraws.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                pressed = false;
                invalidate();
                if (event.getX() >= 0 && event.getX() <= getWidth()
                    && event.getY() >= 0 && event.getY() <= getHeight()) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A and START click the button; other keys get View's default handling.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A
            || keyCode == KeyEvent.KEYCODE_BUTTON_START) {
            // A held button repeats its key-down; only the first one clicks.
            if (event.getRepeatCount() == 0) performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
