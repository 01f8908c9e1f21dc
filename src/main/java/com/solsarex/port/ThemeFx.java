/*
 * A transparent overlay view that spawns short-lived particle effects at a point and animates them
 * itself. play() turns one effect name into a batch of Particle records, built by spawn() and the
 * confetti, dust, flash and ring helpers, and appends them to the shared live list. It then stamps
 * the clock and requests a redraw. onDraw() advances every particle by the elapsed time, removes
 * expired ones, applies gravity, drag and a single floor bounce, and draws each kind with the
 * shared Paint, Path and RectF. It keeps posting animation frames until the list is empty, and
 * touches are not consumed.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class ThemeFx extends View {
    /**
     * Effects accepted by play(); each maps to a fixed mix of particle kinds.
     */
    public enum Fx { KICK, FLASH, CONFETTI, GOAL, NET, CARD, CHALK, WHISTLE }

    /**
     * Particle kind codes stored in Particle.kind; onDraw switches on them for both motion and
     * drawing.
     */
    private static final int P_BALL = 0;
    private static final int P_CONFETTI = 1;
    private static final int P_FLASH = 2;
    private static final int P_RING = 3;
    private static final int P_DUST = 4;
    private static final int P_NET = 5;
    private static final int P_CARD = 6;
    private static final int P_TEXT = 7;
    private static final int P_WAVE = 8;
    private static final int[] CONFETTI_COLORS = new int[]{
            0xffffffff, ThemeStyle.LIME, ThemeStyle.BLUE_LIGHT, ThemeStyle.BRASS, 0xffff4d5e,
            ThemeStyle.GRASS_LIGHT};

    /**
     * Mutable state of one particle, in pixels, seconds and degrees: vx and vy are px/s, vr is
     * deg/s, gravity is px/s², and drag is a per-second damping factor. For rings and waves, vx
     * holds the radial expansion speed instead of a horizontal velocity.
     */
    private static final class Particle {
        int kind;
        float x;
        float y;
        float vx;
        float vy;
        /**
         * Counts down from max each frame; the particle is removed once it reaches zero.
         */
        float life;
        float max;
        float size;
        float rot;
        float vr;
        float gravity;
        float drag;
        int color;
        /**
         * Screen y at which the particle bounces once; spawn sets it to Float.MAX_VALUE, so only
         * the kick ball ever bounces.
         */
        float floor;
        /**
         * Seconds after spawning before the particle starts moving and drawing; its lifetime
         * includes this wait.
         */
        float delay;
        boolean bounced;
        String text;
    }

    /**
     * Every particle still alive, shared by play() and onDraw(); onDraw walks it backwards so
     * removing by index skips nothing.
     */
    private final ArrayList<Particle> live = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final Random random = new Random();
    /**
     * dp-to-pixel scale, multiplied into sizes and speeds so effects keep the same physical size
     * on any screen.
     */
    private final float density;
    /**
     * nanoTime of the previous frame or play() call; onDraw derives the frame step from it.
     */
    private long last;

    public ThemeFx(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        text.setTypeface(ThemeStyle.black());
        text.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches fall through to the views underneath the overlay.
        return false;
    }

    /**
     * x and y are in this view's pixel coordinates; repeated calls add to the particles already
     * running.
     */
    public void play(Fx fx, float x, float y) {
        float d = density;
        switch (fx) {
            case KICK: {
                Particle ball = spawn(P_BALL, x, y, 1.1f);
                // 240–340 dp/s, randomly to the left or to the right.
                ball.vx = randomRange(240f, 340f) * d * (random.nextBoolean() ? 1 : -1);
                ball.vy = -randomRange(380f, 460f) * d;
                ball.gravity = 1200f * d;
                ball.size = 9f * d;
                // The spin direction follows the horizontal travel, so the ball appears to roll
                // forward.
                ball.vr = ball.vx > 0 ? 900f : -900f;
                // The ball bounces once, 26 dp below the kick point.
                ball.floor = y + 26f * d;
                dust(x, y + 6f * d, 6);
                break;
            }
            case FLASH: {
                for (int i = 0; i < 5; i++) {
                    // Five flashes staggered 0.07 s apart, scattered over a box 120 dp wide and 50
                    // dp tall.
                    flash(x + randomRange(-60f, 60f) * d, y + randomRange(-30f, 20f) * d,
                            i * 0.07f, randomRange(10f, 16f));
                }
                break;
            }
            case CONFETTI:
                confetti(x, y, 30, 420f);
                break;
            case GOAL: {
                Particle text = spawn(P_TEXT, x, y - 18f * d, 1.1f);
                text.text = "GOAL!";
                text.size = 26f * d;
                text.color = ThemeStyle.LIME;
                ring(x, y, 10f, 260f, ThemeStyle.CHALK);
                confetti(x, y, 22, 380f);
                break;
            }
            case NET: {
                Particle wave = spawn(P_NET, x, y, 0.8f);
                wave.size = 34f * d;
                Particle ball = spawn(P_BALL, x - 70f * d, y + 8f * d, 0.22f);
                // Speed chosen so the ball covers its 70 dp start offset in exactly its 0.22 s
                // life and ends at the net centre: 70 dp / 0.22 s ≈ 318 dp/s, with no gravity or
                // drag.
                ball.vx = 70f * d / ball.max;
                ball.vy = -8f * d / ball.max;
                ball.size = 7f * d;
                ball.vr = 1200f;
                break;
            }
            case CARD: {
                Particle card = spawn(P_CARD, x, y, 1.0f);
                card.size = 13f * d;
                card.vy = -120f * d;
                // The card rises at 120 dp/s and slows; at 60 fps each frame keeps about 1 − 3.5 ×
                // 0.0167 ≈ 94 % of its speed.
                card.drag = 3.5f;
                card.rot = -18f;
                card.vr = 40f;
                flash(x, y - 20f * d, 0.05f, 12f);
                break;
            }
            case CHALK:
                dust(x, y, 10);
                ring(x, y, 6f, 160f, ThemeStyle.CHALK);
                break;
            case WHISTLE: {
                for (int i = 0; i < 3; i++) {
                    // Each wave lives longer by exactly its delay, so every wave stays visible for
                    // 0.55 s.
                    Particle wave = spawn(P_WAVE, x, y, 0.55f + i * 0.08f);
                    wave.delay = i * 0.08f;
                    wave.size = 8f * d;
                    wave.vx = 110f * d;
                }
                Particle text = spawn(P_TEXT, x, y - 22f * d, 0.8f);
                text.text = "TWEET!";
                text.size = 14f * d;
                text.color = ThemeStyle.CHALK;
                break;
            }
            default:
                break;
        }
        // Resets the clock so the next frame measures from this call rather than from an older
        // frame.
        last = System.nanoTime();
        invalidate();
    }

    /**
     * Starts life at max and adds the particle to live immediately; callers fill in the remaining
     * fields on the returned object.
     */
    private Particle spawn(int kind, float x, float y, float max) {
        Particle particle = new Particle();
        particle.kind = kind;
        particle.x = x;
        particle.y = y;
        particle.max = max;
        particle.life = max;
        particle.floor = Float.MAX_VALUE;
        live.add(particle);
        return particle;
    }

    private void confetti(float x, float y, int count, float power) {
        float d = density;
        for (int i = 0; i < count; i++) {
            Particle p = spawn(P_CONFETTI, x, y, randomRange(1.0f, 1.6f));
            // Angles from −2.6 to −0.5 rad have a negative sine, so with screen y growing downward
            // the pieces fan upward across about 120°.
            float angle = randomRange(-2.6f, -0.5f);
            // power is in dp/s; each piece gets between half and all of it.
            float speed = randomRange(0.5f, 1.0f) * power * d;
            p.vx = (float) Math.cos(angle) * speed;
            p.vy = (float) Math.sin(angle) * speed;
            p.gravity = 520f * d;
            p.drag = 2.2f;
            p.size = randomRange(3f, 5.5f) * d;
            p.rot = randomRange(0f, 360f);
            p.vr = randomRange(-720f, 720f);
            p.color = CONFETTI_COLORS[random.nextInt(CONFETTI_COLORS.length)];
        }
    }

    private void dust(float x, float y, int count) {
        float d = density;
        for (int i = 0; i < count; i++) {
            Particle p = spawn(P_DUST, x + randomRange(-8f, 8f) * d,
                    y + randomRange(-4f, 4f) * d, randomRange(0.5f, 0.9f));
            p.vx = randomRange(-60f, 60f) * d;
            // Always negative, so dust drifts upward.
            p.vy = randomRange(-60f, -10f) * d;
            p.size = randomRange(3f, 7f) * d;
            p.drag = 3f;
        }
    }

    private void flash(float x, float y, float delay, float size) {
        // Lifetime is the delay plus 0.22 s of visible flash.
        Particle p = spawn(P_FLASH, x, y, 0.22f + delay);
        p.delay = delay;
        p.size = size * density;
        p.rot = randomRange(0f, 45f);
    }

    private void ring(float x, float y, float radius, float speed, int color) {
        // vx carries the growth rate: onDraw draws the radius as radius + vx × elapsed.
        Particle p = spawn(P_RING, x, y, 0.5f);
        p.size = radius * density;
        p.vx = speed * density;
        p.color = color;
    }

    private float randomRange(float min, float max) {
        // Uniform in [min, max), because nextFloat() returns values in [0, 1).
        return min + random.nextFloat() * (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With nothing alive, no frame is posted, so the animation stops until the next play().
        if (live.isEmpty()) return;
        long now = System.nanoTime();
        // Caps a step at 50 ms, so a 300 ms stall advances particles by only 0.05 s instead of
        // making them jump.
        float dt = Math.min(0.05f, (now - last) / 1_000_000_000f);
        last = now;
        float d = density;
        for (int i = live.size() - 1; i >= 0; i--) {
            Particle p = live.get(i);
            p.life -= dt;
            if (p.life <= 0f) {
                live.remove(i);
                continue;
            }
            // Seconds since spawning.
            float t = p.max - p.life;
            // A delayed particle still ages but is neither moved nor drawn until its delay has
            // passed.
            if (t < p.delay) continue;
            // Remaining share of the visible life, going from 1 to 0. For a flash with delay 0.07
            // and max 0.29, at t = 0.07 the life left is 0.22, so ratio = 0.22 / 0.22 = 1.
            float ratio = Math.min(1f, p.life / (p.max - p.delay));

            p.vy += p.gravity * dt;
            if (p.drag > 0f) {
                // Clamped at zero so that a large drag × dt never reverses the velocity.
                float damp = Math.max(0f, 1f - p.drag * dt);
                p.vx *= damp;
                // Confetti keeps its upward speed undamped but never falls faster than 140 dp/s,
                // which makes it flutter down.
                if (p.kind == P_CONFETTI) p.vy = Math.min(p.vy, 140f * d);
                else p.vy *= damp;
            }
            // Rings and waves keep their expansion speed in vx; their centre stays put.
            if (p.kind != P_RING && p.kind != P_WAVE) p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.rot += p.vr * dt;

            // Bounces only while moving downward past the floor, keeping 45 % of the vertical and
            // 70 % of the horizontal speed; the flag stops a second bounce.
            if (p.y > p.floor && p.vy > 0f && !p.bounced) {
                p.y = p.floor;
                p.vy *= -0.45f;
                p.vx *= 0.7f;
                p.bounced = true;
            }

            // The paint is shared, and earlier cases and drawBall leave stroke or colour settings
            // on it, so shader and style are reset for every particle.
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            switch (p.kind) {
                case P_BALL: {
                    // Fully opaque until the last third of its life, then fading: ratio 0.2 gives
                    // alpha 0.6.
                    float alpha = Math.min(1f, ratio * 3f);
                    int save = -1;
                    if (alpha < 1f) {
                        // An offscreen layer twice the radius wide fades the ball's several opaque
                        // fills as one; it is only used while partly transparent.
                        save = canvas.saveLayerAlpha(p.x - p.size * 2, p.y - p.size * 2,
                                p.x + p.size * 2, p.y + p.size * 2, Math.round(alpha * 255));
                    }
                    ThemeStyle.drawBall(canvas, paint, path, p.x, p.y, p.size, p.rot);
                    if (save >= 0) canvas.restoreToCount(save);
                    break;
                }
                case P_CONFETTI: {
                    canvas.save();
                    canvas.rotate(p.rot, p.x, p.y);
                    // The height swings between 30 % and 100 % as the piece spins, which mimics
                    // paper flipping.
                    float squash = 0.3f + 0.7f * Math.abs((float) Math.cos(Math.toRadians(p.rot * 2f)));
                    paint.setColor(ThemeStyle.fade(p.color, Math.min(1f, ratio * 2.5f)));
                    canvas.drawRect(p.x - p.size * 0.5f, p.y - p.size * 0.3f * squash,
                            p.x + p.size * 0.5f, p.y + p.size * 0.3f * squash, paint);
                    canvas.restore();
                    break;
                }
                case P_FLASH: {
                    paint.setColor(ThemeStyle.fade(0xFFDDEBFF, ratio * 0.45f));
                    // The glow grows from 1.0× to 1.4× size as it fades.
                    canvas.drawCircle(p.x, p.y, p.size * (1.4f - ratio * 0.4f), paint);
                    float arms = p.size * (0.7f + (1f - ratio) * 0.5f);
                    path.reset();
                    // An eight-point star at 45° steps that alternates full arms with short points
                    // at 22 % of their length; the arms lengthen as ratio falls.
                    for (int j = 0; j < 8; j++) {
                        double a = Math.toRadians(p.rot + j * 45);
                        float r = j % 2 == 0 ? arms : arms * 0.22f;
                        float px = p.x + (float) Math.cos(a) * r;
                        float py = p.y + (float) Math.sin(a) * r;
                        if (j == 0) path.moveTo(px, py); else path.lineTo(px, py);
                    }
                    path.close();
                    paint.setColor(ThemeStyle.fade(0xFFFFFFFF, ratio));
                    canvas.drawPath(path, paint);
                    break;
                }
                case P_RING: {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3f * d * ratio);
                    paint.setColor(ThemeStyle.fade(p.color, ratio));
                    // The radius grows linearly: ring(10, 260) ends at 10 dp + 260 dp/s × 0.5 s =
                    // 140 dp.
                    canvas.drawCircle(p.x, p.y, p.size + p.vx * t, paint);
                    break;
                }
                case P_DUST: {
                    paint.setColor(ThemeStyle.fade(ThemeStyle.CHALK, ratio * 0.45f));
                    canvas.drawCircle(p.x, p.y, p.size * (1.6f - ratio * 0.6f), paint);
                    break;
                }
                case P_NET: {
                    float progress = 1f - ratio;
                    // Over the first 35 % of its life the net bulges once along a half sine, then
                    // wobbles with a cosine damped by ratio.
                    float swing = progress < 0.35f ? (float) Math.sin(progress / 0.35f * Math.PI)
                            : (float) Math.cos((progress - 0.35f) * 18f) * 0.35f * ratio;
                    float size = p.size;
                    float alpha = Math.min(1f, ratio * 2f);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.1f * d);
                    paint.setColor(ThemeStyle.fade(ThemeStyle.CHALK, alpha * 0.85f));
                    // Seven vertical and seven horizontal strands are spaced evenly across ±size,
                    // each a quadratic curve bowed by swing.
                    for (int j = 0; j <= 6; j++) {
                        float f = (j / 6f * 2f - 1f) * size;
                        path.reset();
                        path.moveTo(p.x + f, p.y - size);
                        path.quadTo(p.x + f * (1f + swing * 0.25f), p.y, p.x + f, p.y + size);
                        canvas.drawPath(path, paint);
                        path.reset();
                        path.moveTo(p.x - size, p.y + f);
                        path.quadTo(p.x, p.y + f * (1f + swing * 0.25f) + swing * size * 0.25f,
                                p.x + size, p.y + f);
                        canvas.drawPath(path, paint);
                    }
                    paint.setStrokeWidth(2.2f * d);
                    rect.set(p.x - size, p.y - size, p.x + size, p.y + size);
                    canvas.drawRect(rect, paint);
                    break;
                }
                case P_CARD: {
                    canvas.save();
                    canvas.rotate(p.rot, p.x, p.y);
                    float alpha = Math.min(1f, ratio * 3f);
                    float w = p.size * 0.72f;
                    float h = p.size;
                    // Shadow offset 1 dp right and 1.5 dp down, drawn before the card face.
                    rect.set(p.x - w + d, p.y - h + 1.5f * d, p.x + w + d, p.y + h + 1.5f * d);
                    paint.setColor(ThemeStyle.fade(0xFF000000, alpha * 0.35f));
                    canvas.drawRoundRect(rect, 2f * d, 2f * d, paint);
                    rect.set(p.x - w, p.y - h, p.x + w, p.y + h);
                    paint.setColor(ThemeStyle.fade(0xFFFFD21F, alpha));
                    canvas.drawRoundRect(rect, 2f * d, 2f * d, paint);
                    paint.setColor(ThemeStyle.fade(0xFFFFF3A6, alpha * 0.8f));
                    canvas.drawRect(rect.left + 2f * d, rect.top + 2f * d, rect.right - 2f * d,
                            rect.top + h * 0.5f, paint);
                    canvas.restore();
                    break;
                }
                case P_TEXT: {
                    float progress = 1f - ratio;
                    // Pops from 0.4× to full scale over the first 18 % of its life, then holds at
                    // 0.4 + 0.75 − 0.01 = 1.14×.
                    float pop = progress < 0.18f ? progress / 0.18f : 1f;
                    float scale = 0.4f + 0.75f * pop - Math.max(0f, pop - 0.9f) * 0.1f;
                    text.setTextSize(p.size * scale);
                    text.setColor(ThemeStyle.fade(p.color, Math.min(1f, ratio * 3f)));
                    text.setShadowLayer(4f * d, 0f, 2f * d, ThemeStyle.fade(0xFF000000, Math.min(1f, ratio * 3f)));
                    // The text drifts up by 14 dp over its life.
                    canvas.drawText(p.text, p.x, p.y - 14f * d * progress, text);
                    // The text paint would otherwise keep the shadow into the next frame.
                    text.clearShadowLayer();
                    break;
                }
                case P_WAVE: {
                    // Measured from the end of the delay, so staggered waves all start from the
                    // same radius.
                    float radius = p.size + p.vx * (t - p.delay);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2.2f * d);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setColor(ThemeStyle.fade(ThemeStyle.CHALK, ratio));
                    rect.set(p.x - radius, p.y - radius, p.x + radius, p.y + radius);
                    // Two 80° arcs centred on the right (0°) and the left (180°) of the circle.
                    canvas.drawArc(rect, -40f, 80f, false, paint);
                    canvas.drawArc(rect, 140f, 80f, false, paint);
                    break;
                }
                default:
                    break;
            }
        }
        // Keeps requesting frames while any particle remains.
        if (!live.isEmpty()) postInvalidateOnAnimation();
    }
}
