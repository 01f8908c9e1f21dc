/*
 * Paints an animated scene each frame from the seconds elapsed since construction, then requests
 * the next animation frame while running is true. Layers go back to front: sky, ridge with dot
 * grid and flashes, four lamp posts with beams and glows, striped field with darkening, rails and
 * centre marks, a bouncing ball, an optional rush scrim and a left-edge fade. Flash positions and
 * phases come from a Random seeded with 13, so the layout is the same on every run. rush animates
 * a value from 0 to 1 over one second; it raises the horizon and washes the scene with the chalk
 * colour, then drops back to zero.
 */
package com.solsarex.port;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.Random;

/** Seeded animated scene: gradient sky, a dotted ridge with short random flashes, four lamp
 *  posts with swaying light beams, a striped field with rails and a centre circle, and a ball
 *  bouncing across it. */
public class ThemeBackgroundView extends View {
    private static final int STRIPES = 12;
    private static final int FLASHES = 70;

    private final Paint sky = new Paint(), paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG),
            scrim = new Paint();
    private final Path path = new Path();
    /**
     * Defined on a unit circle at the origin; onDraw translates and scales the canvas per lamp, so
     * this one shader serves every lamp at any size.
     */
    private final RadialGradient lampGradient = new RadialGradient(0, 0, 1,
            new int[] { Color.WHITE, 0xCCDDEBFF, 0x447FA8FF, 0x00000000 },
            new float[] { 0f, .12f, .45f, 1f }, Shader.TileMode.CLAMP);
    /**
     * Per flash: x and y as fractions of the ridge area, and a phase offset from 0 to 9 seconds.
     */
    private final float[] flashX = new float[FLASHES], flashY = new float[FLASHES], flashT = new float[FLASHES];
    private final Random random = new Random(13);
    private final long start = System.nanoTime();
    private boolean running = true;
    private int skyHeight;
    private float rush;
    private ValueAnimator rushAnimator;

    public ThemeBackgroundView(Context context) {
        super(context);
        line.setStyle(Paint.Style.STROKE);
        line.setColor(0xCCF4F8FF);
        for (int i = 0; i < FLASHES; i++) {
            flashX[i] = random.nextFloat();
            flashY[i] = random.nextFloat();
            flashT[i] = random.nextFloat() * 9f;
        }
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // Returning here also skips the frame request at the end, so the loop stays idle until
        // something invalidates again.
        if (w <= 0 || h <= 0) return;
        float t = (System.nanoTime() - start) / 1_000_000_000f;
        // The horizon sits at 46% of the height and rises to 36% at full rush; with h 1000 it
        // moves from 460 to 360.
        float horizon = h * (0.46f - rush * 0.1f);
        // The sky gradient is rebuilt only when the height changes.
        if (skyHeight != getHeight()) {
            skyHeight = getHeight();
            sky.setShader(new LinearGradient(0, 0, 0, h, new int[] { 0xFF040A1E, 0xFF0B1A3E,
                    0xFF12305E, 0xFF07140A }, new float[] { 0f, .32f, .46f, 1f },
                    Shader.TileMode.CLAMP));
        }
        c.drawRect(0, 0, w, h, sky);

        // Dark ridge above the horizon, covered with a grid of dots.
        float ridge0 = horizon - h * 0.22f;
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(ThemeStyle.GUNMETAL);
        path.reset(); path.moveTo(0, ridge0 + h * 0.04f); path.quadTo(w * 0.5f, ridge0 - h * 0.03f, w, ridge0 + h * 0.04f);
        path.lineTo(w, horizon); path.lineTo(0, horizon); path.close(); c.drawPath(path, paint);
        paint.setColor(0x33A8C4FF); float dotY = ridge0 + h * 0.05f, dotStep = ThemeStyle.dp(getContext(), 7f);
        for (float y = dotY; y < horizon - dotStep * .5f; y += dotStep) {
            // Staggers successive rows: with step 14 and rows at y 100 and 114, the offsets are 8
            // and 1.
            float offset = y % (dotStep * 2f) * .5f;
            for (float x = offset; x < w; x += dotStep * 1.3f) c.drawCircle(x, y, dotStep * .16f, paint);
        }

        // Each flash lights up briefly once per nine-second cycle.
        for (int i = 0; i < FLASHES; i++) {
            // Each flash is visible only for the first 0.18 s of its cycle, and the factor passed
            // to fade falls from 1 to 0 over that time.
            float local = (t + flashT[i]) % 9f;
            if (local > .18f) continue;
            // Vertical range runs from dotY down to 1% of the height above the horizon, inside the
            // dotted ridge.
            float fx = flashX[i] * w, fy = dotY + flashY[i] * (horizon - ridge0 - h * .06f);
            glow.setShader(null); glow.setColor(ThemeStyle.fade(Color.WHITE, 1f - local / .18f));
            c.drawCircle(fx, fy, ThemeStyle.dp(getContext(), 2.2f), glow);
        }

        float[] columns = { .08f, .32f, .68f, .92f };
        for (int i = 0; i < columns.length; i++) {
            // Outer posts rise 0.16h above the ridge, inner ones 0.10h.
            float x = columns[i] * w, top = ridge0 - h * (i == 0 || i == 3 ? .16f : .10f);
            paint.setColor(0xFF1C2742);
            c.drawRect(x - w * .003f, top, x + w * .003f, horizon, paint);
            float sway = (float) Math.sin(t * .35f + i * 1.7f) * .12f;
            // Pulls each beam toward the centre to 40% of its column's offset, then sways it by up
            // to 12% of width; column 0.08 aims at 0.332w, plus or minus 0.12w.
            float targetX = ((columns[i] - .5f) * .4f + .5f + sway) * w;
            paint.setShader(new LinearGradient(x, top, targetX, h,
                    0x30CFE0FF, 0x00CFE0FF, Shader.TileMode.CLAMP));
            path.reset();
            // Beam is a trapezoid 0.02w wide at the lamp and 0.32w wide at the bottom edge.
            path.moveTo(x - w * .01f, top); path.lineTo(targetX - w * .16f, h);
            path.lineTo(targetX + w * .16f, h); path.lineTo(x + w * .01f, top); path.close();
            c.drawPath(path, paint); paint.setShader(null);
            // Lamp glow radius pulses between 8% and 12% of the smaller side.
            float pulse = .10f + .02f * (float) Math.sin(t * 2f + i),
                    lampSize = Math.min(w, h) * pulse;
            glow.setShader(lampGradient); c.save(); c.translate(x, top);
            c.scale(lampSize, lampSize); c.drawCircle(0, 0, 1f, glow); c.restore();
            paint.setColor(ThemeStyle.CHALK);
            c.drawRect(x - w * .018f, top - h * .012f, x + w * .018f, top + h * .006f, paint);
        }

        // Field stripes grow quadratically toward the bottom for perspective.
        float infinityX = w * .5f;
        float roadNear = w * .12f;
        float roadFar = -w * .35f;
        for (int i = 0; i < STRIPES; i++) {
            float t0 = i / (float) STRIPES, t1 = (i + 1) / (float) STRIPES;
            // Squaring t puts stripe i between t0² and t1² of the field height, so the first
            // stripe is 1/144 of it and the last 23/144.
            float y0 = horizon + (h - horizon) * t0 * t0, y1 = horizon + (h - horizon) * t1 * t1;
            paint.setColor(i % 2 == 0 ? 0xFF1E6B2A : 0xFF248034);
            // Drawn one pixel taller so adjacent stripes overlap and leave no gap.
            c.drawRect(0, y0, w, y1 + 1, paint);
        }
        // Darken the field near the horizon.
        paint.setShader(new LinearGradient(0, horizon, 0, h,
                0x66000814, 0x00000814, Shader.TileMode.CLAMP)); c.drawRect(0, horizon, w, h, paint);
        paint.setShader(null);
        // Rails, a cross line and a centre circle.
        line.setStrokeWidth(ThemeStyle.dp(getContext(), 2f)); float railY = horizon + h * .01f;
        c.drawLine(roadNear, railY, w - roadNear, railY, line);
        // roadFar is negative, so the side rails flare outward beyond both screen edges at the
        // bottom.
        c.drawLine(roadNear, railY, roadFar, h, line);
        c.drawLine(w - roadNear, railY, w - roadFar, h, line);
        float crossY = horizon + (h - horizon) * .42f;
        // Spans from -w to 2w so the line covers the full width.
        c.drawLine(-w, crossY, 2 * w, crossY, line);
        c.drawOval(infinityX - w * .2f, crossY - (h - horizon) * .13f,
                infinityX + w * .2f, crossY + (h - horizon) * .13f, line);
        paint.setColor(0xCCF4F8FF); c.drawCircle(infinityX, crossY, ThemeStyle.dp(getContext(), 3f), paint);

        // A ball bounces across the field during the first 55% of every seven seconds.
        float cycle = t % 7f / 7f;
        if (cycle < .55f) {
            float progress = cycle / .55f;
            // Travels from 5% left of the view to 5% past its right edge, entering and leaving
            // off-screen.
            float x = -w * .05f + progress * w * 1.1f;
            float groundY = crossY + (h - crossY) * .45f;
            // A half sine arc lifts the ball up to 0.18h above the ground line at progress 0.5.
            float ballY = groundY - (float) Math.sin(progress * Math.PI) * h * .18f;
            float size = ThemeStyle.dp(getContext(), 9f);
            paint.setColor(0x55000000);
            c.drawOval(x - size, groundY + size * .6f, x + size, groundY + size * 1.1f, paint);
            ThemeStyle.drawBall(c, paint, path, x, ballY, size, t * 400f);
        }
        if (rush > 0) {
            // At full rush the scrim reaches 85% of the chalk colour.
            scrim.setColor(ThemeStyle.fade(ThemeStyle.CHALK, rush * .85f));
            c.drawRect(0, 0, w, h, scrim);
        }
        // Dark fade from the left edge.
        paint.setShader(new LinearGradient(0, 0, w, 0,
                0x88000610, 0x00000610, Shader.TileMode.CLAMP)); c.drawRect(0, 0, w, h, paint); paint.setShader(null);
        // Requests a redraw on the next display frame, so the scene runs continuously while
        // running is true.
        if (running) postInvalidateOnAnimation();
    }

    public void rush() {
        // Cancelling also fires onAnimationEnd, so rush resets to zero before the new run starts.
        if (rushAnimator != null) rushAnimator.cancel();
        rushAnimator = ValueAnimator.ofFloat(0f, 1f); rushAnimator.setDuration(1000);
        rushAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Invalidates on each update so the rush shows even when the frame loop is stopped.
        rushAnimator.addUpdateListener(a -> { rush = (Float) a.getAnimatedValue(); invalidate(); });
        rushAnimator.addListener(new AnimatorListenerAdapter() {
            // Resetting to zero snaps the horizon and scrim back once the animation finishes.
            @Override public void onAnimationEnd(Animator a) { rush = 0f; invalidate(); }
        });
        rushAnimator.start();
    }
    public void setRunning(boolean value) { running = value; if (running) invalidate(); }
}
