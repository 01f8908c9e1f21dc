/*
 * Draws an animated title banner: a gradient word with an outline and a periodic light sweep, a
 * smaller year beside it, a ball under the year, and a ruled tagline. onDraw is the animation
 * loop: it reads the clock, advances the ball angle by elapsed time and posts the next frame while
 * running is true. setRunning stops or restarts the loop, and spinUp gives the ball a decaying
 * burst of speed.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

public class TitleView extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;
    private final long start = System.nanoTime();
    private long last, spinAt;
    private float angle;
    private boolean running = true;

    public TitleView(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        fill.setTypeface(ThemeStyle.black());
        fill.setTextAlign(Paint.Align.CENTER);
        outline.setTypeface(ThemeStyle.black());
        outline.setTextAlign(Paint.Align.CENTER);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeJoin(Paint.Join.ROUND);
        small.setTypeface(ThemeStyle.condensed());
        small.setTextAlign(Paint.Align.CENTER);
    }

    public void setRunning(boolean on) {
        running = on;
        // Clearing last makes the first frame after a restart step the angle by zero rather than
        // by the whole paused interval.
        last = 0L;
        if (on) invalidate();
    }

    public void spinUp() {
        spinAt = System.nanoTime();
        invalidate();
    }

    @Override protected void onMeasure(int ws, int hs) {
        int width = MeasureSpec.getSize(ws);
        // Height follows width at 0.46, e.g. 1000 px wide gives 460 px tall; the height spec is
        // ignored.
        setMeasuredDimension(width, Math.round(width * 0.46f));
    }

    @Override protected void onDraw(Canvas g) {
        float width = getWidth(), height = getHeight();
        // Returning before the post at the end means a zero-sized view stops animating until
        // something else invalidates it.
        if (width <= 0 || height <= 0) return;
        long now = System.nanoTime();
        float dt = last == 0L ? 0f : (now - last) / 1_000_000_000f;
        last = now;
        long spin = now - spinAt;
        float seconds = spin / 1_000_000_000f;
        // Degrees per second: 40 normally, or after spinUp a linear decay from 900, e.g. 720 at
        // 0.4 s, until 1.2 s when it returns to 40; spinAt of 0 means spinUp never ran.
        float speed = spinAt == 0L || seconds >= 1.2f ? 40f : 900f * (1.2f - seconds);
        angle = (angle + speed * dt) % 360f;
        float time = (now - start) / 1_000_000_000f;
        float centerX = width * 0.4f;
        // With the measured 0.46 ratio, 0.62 of height is about 0.285 of width, so that term
        // normally wins.
        float size = Math.min(centerX, height * 0.62f);
        fill.setTextSize(size);
        outline.setTextSize(size);
        float baseline = height * 0.64f;
        float pesWidth = fill.measureText("PES");
        fill.setShader(new LinearGradient(0f, baseline - size * 0.8f, 0f, baseline,
                new int[]{ 0xFFFFFFFF, 0xFFDCE8FF, ThemeStyle.BLUE_LIGHT, ThemeStyle.BLUE },
                new float[]{ 0f, 0.45f, 0.75f, 1f }, Shader.TileMode.CLAMP));
        outline.setStrokeWidth(size * 0.09f);
        outline.setColor(ThemeStyle.INK);
        // Outline first with the fill over it, so only the outer half of the stroke shows.
        g.drawText("PES", centerX, baseline, outline);
        g.drawText("PES", centerX, baseline, fill);
        fill.setShader(null);
        float period = 4f;
        float sweepPhase = time % period, duration = 0.35f;
        // For 0.35 s of every 4 s since construction, l runs from 0 to 1.3, moving the glow from
        // the word's left edge to 30% of its width past the right edge, clipped to the word's box.
        if (sweepPhase < duration) {
            float l = (sweepPhase / duration) * 1.3f;
            float glowLeft = centerX - pesWidth / 2 + pesWidth * l;
            float radius = size * 0.3f;
            paint.setShader(new LinearGradient(glowLeft - radius, 0, glowLeft + radius, 0,
                    new int[]{ 0x00FFFFFF, 0x99FFFFFF, 0x00FFFFFF }, null, Shader.TileMode.CLAMP));
            g.save();
            g.clipRect(centerX - pesWidth / 2, baseline - size,
                    centerX + pesWidth / 2, baseline + size * 0.1f);
            g.drawRect(centerX - pesWidth / 2, baseline - size,
                    centerX + pesWidth / 2, baseline + size * 0.1f, paint);
            g.restore();
            paint.setShader(null);
        }
        float yearSize = size * 0.42f;
        fill.setTextSize(yearSize);
        outline.setTextSize(yearSize);
        outline.setStrokeWidth(yearSize * 0.12f);
        // Centres the year so its left edge falls 2% of view width right of the word.
        float yearX = centerX + pesWidth / 2 + fill.measureText("2013") / 2 + width * 0.02f;
        float yearY = baseline - size * 0.3f;
        g.drawText("2013", yearX, yearY, outline);
        fill.setColor(0xFFE8303A);
        g.drawText("2013", yearX, yearY, fill);
        fill.setColor(0xFFFFFFFF);
        float ball = size * 0.16f;
        ThemeStyle.drawBall(g, paint, path, yearX, baseline - size * 0.02f - ball, ball, angle);
        // Floor of 10 dp; the two rules sit 1.15 sizes above and 0.45 below the tagline baseline
        // and span its measured width, letter spacing included.
        float textSize = Math.max(10 * density, size * 0.17f);
        small.setTextSize(textSize);
        small.setColor(ThemeStyle.TEXT);
        small.setLetterSpacing(0.18f);
        float y = baseline + textSize * 1.5f;
        float textWidth = small.measureText("PRO EVOLUTION SOCCER");
        g.drawText("PRO EVOLUTION SOCCER", width / 2, y, small);
        paint.setColor(ThemeStyle.BRASS);
        paint.setStrokeWidth(Math.max(1, density));
        g.drawLine(width / 2 - textWidth / 2, y - textSize * 1.15f,
                width / 2 + textWidth / 2, y - textSize * 1.15f, paint);
        g.drawLine(width / 2 - textWidth / 2, y + textSize * 0.45f,
                width / 2 + textWidth / 2, y + textSize * 0.45f, paint);
        if (running) postInvalidateOnAnimation();
    }
}
