/*
 * Draws a retro television with antenna, knobs, vents and a cable to a gamepad, and shows its
 * single child view inside the tube. onSizeChanged derives every rectangle, the rounded glass path
 * and the shaders from the height and the aspect ratio, and then posts a layout request. On that
 * request onMeasure and onLayout fit the child exactly into the picture rectangle. onDraw paints
 * the cabinet and pad behind the child, drawChild clips the child to the glass, and dispatchDraw
 * lays scanlines, a moving glint, a vignette and a glass sheen over it, then schedules the next
 * frame 50 ms later. The paints p and line and the scratch path are shared by all drawing steps,
 * so each step sets its own colour, width and shader.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A retro CRT: bulky plastic body, rabbit-ear antenna, a cable leading to a
 * controller-shaped pad, and a glass tube whose picture is the wrapped view.
 * The view is laid out in an area of the given aspect ratio centered inside the
 * tube and clipped to the rounded glass.
 */
final class MxTv extends FrameLayout {

    /**
     * Fill paint shared by all solid and gradient shapes; after each gradient use its shader is
     * set back to null so that later solid fills are not shaded.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke paint for the cable, outlines, antenna, vents, knob pointers and scanlines.
     */
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path rebuilt from scratch by drawCable and drawPad on every frame.
     */
    private final Path path = new Path();
    /**
     * Rounded outline of the glass, built in onSizeChanged and used to clip the child and the
     * overlays and to fill the dark tube.
     */
    private final Path screenPath = new Path();

    private final RectF tv = new RectF();       // everything except the pad
    private final RectF body = new RectF();
    private final RectF bezel = new RectF();
    private final RectF screen = new RectF();
    private final RectF side = new RectF();
    private final RectF pad = new RectF();
    private final RectF picture = new RectF();  // the area the child is laid out in

    private final float aspect;
    /**
     * Display density; every stroke width and small offset is multiplied by it.
     */
    private final float d;
    /**
     * Built from the current geometry in onSizeChanged, so they are recreated whenever the size
     * changes.
     */
    private Shader vignette;
    private Shader glass;
    private Shader bodyShade;
    /**
     * Start time; elapsed seconds from it drive the flicker and the glint.
     */
    private final long t0 = SystemClock.uptimeMillis();

    /**
     * The child starts with a 0x0 size and gets its real size once the picture rectangle is known.
     */
    MxTv(Context c, View menu, float aspect) {
        super(c);
        this.aspect = aspect;
        d = c.getResources().getDisplayMetrics().density;
        // A FrameLayout skips onDraw by default, and the cabinet is painted in onDraw.
        setWillNotDraw(false);
        setClipChildren(true);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        addView(menu, new LayoutParams(0, 0));
    }

    // ---- the cable ----------------------------------------------------------

    private void drawCable(Canvas c) {
        // Runs from the upper right of the pad to the lower left of the body; both control points
        // sit above their ends, so the cable arches upward.
        path.reset();
        float x1 = pad.right - pad.width() * 0.2f;
        float y1 = pad.top + pad.height() * 0.05f;
        float x2 = body.left + d * 2f;
        float y2 = body.bottom - body.height() * 0.3f;
        path.moveTo(x1, y1);
        path.cubicTo(x1 + 6f * d, y1 - 22f * d, x2 - 22f * d, y2 - 18f * d, x2, y2);
        line.setColor(0xFF0E1013);
        line.setStrokeWidth(2.4f * d);
        c.drawPath(path, line);
        // A thin translucent highlight is drawn over the thick dark stroke, so this must come
        // second.
        line.setColor(0x40FFFFFF);
        line.setStrokeWidth(0.8f * d);
        c.drawPath(path, line);
    }

    // ---- the controller pad ------------------------------------------------

    /** A controller: cross dpad, four face buttons, two center buttons. */
    private void drawPad(Canvas c) {
        // Rotates the whole pad by -14 degrees about its centre; restoreToCount at the end keeps
        // the rotation away from later drawing.
        int save = c.save();
        c.rotate(-14f, pad.centerX(), pad.centerY());
        float w = pad.width(), h = pad.height();
        float cx = pad.centerX(), cy = pad.centerY();

        // The pad body: a rounded shoulder shape.
        path.reset();
        // A mirror-symmetric outline: the flat top edge, curves down each side to a handle, and a
        // straight inner edge between the two handles.
        path.moveTo(cx - w * .30f, cy - h * .38f);
        path.lineTo(cx + w * .30f, cy - h * .38f);
        path.cubicTo(cx + w * .48f, cy - h * .38f, cx + w * .52f, cy + h * .10f,
                cx + w * .47f, cy + h * .38f);
        path.cubicTo(cx + w * .43f, cy + h * .55f, cx + w * .30f, cy + h * .52f,
                cx + w * .22f, cy + h * .28f);
        path.lineTo(cx - w * .22f, cy + h * .28f);
        path.cubicTo(cx - w * .30f, cy + h * .52f, cx - w * .43f, cy + h * .55f,
                cx - w * .47f, cy + h * .38f);
        path.cubicTo(cx - w * .52f, cy + h * .10f, cx - w * .48f, cy - h * .38f,
                cx - w * .30f, cy - h * .38f);
        path.close();
        // Opaque black, because the paint's alpha would otherwise scale the gradient.
        p.setColor(0xFF000000);
        p.setShader(new LinearGradient(0, cy - h * .4f, 0, cy + h * .5f,
                0xFF3C414A, 0xFF1C1F24, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        p.setShader(null);
        line.setColor(0x40FFFFFF);
        line.setStrokeWidth(0.9f * d);
        c.drawPath(path, line);

        // Base unit for the controls, 5.5% of the pad width; for example, a 100 px pad gives r =
        // 5.5.
        float r = w * .055f;
        // Cross dpad (left).
        p.setColor(0xFF121418);
        float dx = cx - w * .28f, dy = cy - h * .08f;
        // Two 3r by r bars crossing at the same centre form the plus-shaped dpad.
        c.drawRect(dx - r * 1.5f, dy - r * .5f, dx + r * 1.5f, dy + r * .5f, p);
        c.drawRect(dx - r * .5f, dy - r * 1.5f, dx + r * .5f, dy + r * 1.5f, p);

        // Two round center buttons.
        for (float s : new float[]{-0.12f, 0.12f}) {
            float bx = cx + s * w, by = cy + h * .14f;
            p.setColor(0xFF121418);
            c.drawCircle(bx, by, r * 1.35f, p);
            p.setColor(0xFF4A505A);
            c.drawCircle(bx, by, r * .95f, p);
        }

        // Four colored face buttons (right).
        float ax = cx + w * .28f, ay = cy - h * .08f;
        int[] cols = {0xFF35D07F, 0xFFE5534B, 0xFF4F8EF7, 0xFFF2C14E};
        // Offsets in units of r, for the bottom, right, left and top buttons.
        float[][] offs = {{0, 1.25f}, {1.25f, 0}, {-1.25f, 0}, {0, -1.25f}};
        for (int i = 0; i < 4; i++) {
            p.setColor(cols[i]);
            c.drawCircle(ax + offs[i][0] * r, ay + offs[i][1] * r, r * .55f, p);
        }
        // Indicator dot.
        p.setColor(0xAA35D07F);
        c.drawCircle(cx, cy - h * .20f, r * .3f, p);
        c.restoreToCount(save);
    }

    // ---- the menu inside the tube ------------------------------------------

    @Override
    protected void dispatchDraw(Canvas c) {
        // Draws the child first, through drawChild, so that every overlay below lands on top of
        // it.
        super.dispatchDraw(c);   // the menu, clipped to the rounded glass (see drawChild)
        int save = c.save();
        c.clipPath(screenPath);
        // Seconds since construction.
        float t = (SystemClock.uptimeMillis() - t0) / 1000f;
        // Faint flickering scanlines + a slowly moving glint.
        float flicker = 0.85f + 0.15f * (float) Math.sin(t * 17.0);
        line.setStrokeWidth(Math.max(1f, d * 0.8f));
        // Flicker ranges from 0.70 to 1.00, which gives a black line with an alpha between 49 and
        // 70; the shift places that value in the alpha byte.
        line.setColor(((int) (flicker * 70f)) << 24);
        // One scanline every 2.6 density units down the glass.
        for (float y = screen.top; y < screen.bottom; y += d * 2.6f) {
            c.drawLine(screen.left, y, screen.right, y, line);
        }
        // The band moves from top to bottom in about 5.6 s (1 / 0.18) and then wraps; it is 12% of
        // the screen height, and the clip cuts off any part below the glass.
        float glintY = screen.top + (t * 0.18f % 1f) * screen.height();
        p.setShader(null);
        p.setColor(0x0FFFFFFF);
        c.drawRect(screen.left, glintY, screen.right, glintY + screen.height() * 0.12f, p);
        // Opaque again, so the paint's alpha leaves the vignette and glass shaders as they are.
        p.setColor(0xFF000000);
        p.setShader(vignette);
        c.drawRect(screen, p);
        p.setShader(glass);
        c.drawRect(screen, p);
        p.setShader(null);
        c.restoreToCount(save);
        // Reschedules itself, so the animation runs as long as the view keeps drawing.
        postInvalidateDelayed(50);   // ~20 fps is plenty for scanlines
    }

    @Override
    protected boolean drawChild(Canvas c, View child, long dt) {
        int save = c.save();
        c.clipPath(screenPath);   // clip the menu to the rounded glass
        // Returns the result of the superclass call so that its invalidation handling stays
        // intact.
        boolean drew = super.drawChild(c, child, dt);
        c.restoreToCount(save);
        return drew;
    }

    @Override
    protected void onDraw(Canvas c) {
        // The pad is drawn after the cable so that it covers the cable's start, and the body comes
        // after the antenna and feet so that it hides their roots.
        drawCable(c);
        drawPad(c);

        // Antenna (ears).
        line.setStrokeWidth(1.6f * d);
        line.setColor(0xFFB8BEC8);
        // The antenna root sits left of the body centre by 30% of the side panel width, and both
        // ears end near tv.top inside the top margin.
        float ax = body.centerX() - side.width() * 0.3f;
        float ay = body.top;
        c.drawLine(ax, ay, ax - body.width() * 0.22f, tv.top + d * 3f, line);
        c.drawLine(ax, ay, ax + body.width() * 0.16f, tv.top + d * 1f, line);
        p.setShader(null);
        p.setColor(0xFFD9DEE6);
        c.drawCircle(ax - body.width() * 0.22f, tv.top + d * 3f, d * 2.2f, p);
        c.drawCircle(ax + body.width() * 0.16f, tv.top + d * 1f, d * 2.2f, p);

        // Antenna base.
        p.setColor(0xFF2A2D33);
        c.drawOval(ax - d * 9f, ay - d * 4f, ax + d * 9f, ay + d * 3f, p);

        // Plastic feet.
        p.setColor(0xFF15171B);
        float fw = body.width() * 0.12f;
        // Each foot runs from just inside the body bottom down to tv.bottom, filling the foot
        // margin.
        c.drawRect(body.left + body.width() * 0.12f, body.bottom - d * 2f,
                body.left + body.width() * 0.12f + fw, tv.bottom, p);
        c.drawRect(body.right - body.width() * 0.12f - fw, body.bottom - d * 2f,
                body.right - body.width() * 0.12f, tv.bottom, p);

        // The body.
        float br = body.height() * 0.12f;
        p.setShader(bodyShade);
        c.drawRoundRect(body, br, br, p);
        p.setShader(null);
        line.setStrokeWidth(d * 1f);
        line.setColor(0x40FFFFFF);
        c.drawRoundRect(body, br, br, line);

        // Bezel + glass (the dark ring around the tube).
        p.setColor(0xFF0C0D10);
        // The bezel corner radius is 16% of the bezel height, and the glass in onSizeChanged uses
        // 16% of the screen height.
        float tubeR = bezel.height() * 0.16f;
        c.drawRoundRect(bezel, tubeR, tubeR, p);
        p.setColor(0xFF050607);
        // The dark tube fill lies under the child, which dispatchDraw paints afterwards.
        c.drawPath(screenPath, p);

        // Vents.
        line.setStrokeWidth(d * 1.2f);
        line.setColor(0x33FFFFFF);
        float vx1 = side.left + side.width() * 0.22f, vx2 = side.right - side.width() * 0.25f;
        for (int i = 0; i < 6; i++) {
            // Six vent lines spread from 56% to 86% of the side panel height.
            float y = side.top + side.height() * (0.56f + 0.06f * i);
            c.drawLine(vx1, y, vx2, y, line);
        }

        // Knobs.
        float kx = side.centerX() - side.width() * 0.03f;
        float kr = side.width() * 0.22f;
        for (int i = 0; i < 2; i++) {
            // Two knobs sit at 20% and 40% of the side panel height.
            float ky = side.top + side.height() * (0.20f + 0.20f * i);
            p.setColor(0xFF15171B);
            c.drawCircle(kx, ky, kr, p);
            p.setColor(0xFF4A4F58);
            c.drawCircle(kx, ky, kr * 0.78f, p);
            line.setColor(0xCCDDE2EA);
            line.setStrokeWidth(d * 1.4f);
            // The y axis points down, so -40 degrees turns the first pointer up and to the right
            // and 70 degrees turns the second down.
            double ang = Math.toRadians(i == 0 ? -40 : 70);
            c.drawLine(kx, ky, kx + (float) Math.cos(ang) * kr * .7f, ky + (float) Math.sin(ang) * kr * .7f, line);
        }

        // Power LED.
        p.setColor(0xFF1EA0FF);
        // The power LED sits below the vents at 92% of the side panel height, in the knobs'
        // column.
        c.drawCircle(kx, side.top + side.height() * 0.92f, d * 1.8f, p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child is placed, and it is placed in the picture rectangle, not the full
        // frame.
        if (getChildCount() > 0) {
            // Place the child in the picture area inside the glass.
            getChildAt(0).layout(Math.round(picture.left), Math.round(picture.top),
                    Math.round(picture.right), Math.round(picture.bottom));
        }
    }

    @Override
    protected void onMeasure(int ws, int hs) {
        // The superclass sets this view's size; afterwards the child is remeasured to exactly the
        // picture size.
        super.onMeasure(ws, hs);
        // The picture rectangle is empty until onSizeChanged has run, and in that case the child
        // keeps the measurement made by the superclass.
        if (getChildCount() > 0 && picture.width() > 0) {
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(Math.round(picture.width()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(picture.height()), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // All sizes follow from the height alone. With h = 400 and aspect 16/9: margin 56, foot
        // 24, usable 320, bodyInset 22.4, bezelH 275.2, inset 16.5, screenW ≈ 430.5, sideW 89.6.
        float margin = h * 0.14f;      // antenna above
        float foot = h * 0.06f;        // feet below
        float usable = h - margin - foot;

        float bodyInset = usable * 0.07f;   // body-to-bezel inset
        float bezelH = usable - bodyInset * 2f;
        float inset = bezelH * 0.06f;  // bezel-to-glass inset
        float inset2 = inset * 2f;
        float screenW = (bezelH - inset2) * aspect;
        float sideW = usable * 0.28f;

        // The TV is aligned to the right edge; with the worked numbers its width is 430.5 + 33.0 +
        // 31.4 + 89.6 ≈ 584.5, and the 0.4 × bodyInset term (about 9) is the gap between the bezel
        // and the side panel.
        tv.set(w - (screenW + inset2 + bodyInset + bodyInset * 0.4f + sideW), 0, w, h);
        body.set(tv.left, tv.top + margin, tv.right, tv.bottom - foot);
        side.set(body.right - sideW, body.top, body.right, body.bottom);
        // The bezel spans screenW plus both glass insets across and the body height less two
        // insets down, so the glass keeps the aspect ratio exactly.
        bezel.set(body.left + bodyInset, body.top + bodyInset,
                body.left + bodyInset + screenW + inset2, body.bottom - bodyInset);
        screen.set(bezel.left + inset, bezel.top + inset,
                bezel.right - inset, bezel.bottom - inset);
        screenPath.reset();
        float tubeRadius = screen.height() * 0.16f;
        screenPath.addRoundRect(screen, tubeRadius, tubeRadius, Path.Direction.CW);

        // The area the menu is laid out in, at the given aspect, centered in the glass.
        float pw = screen.width();
        // The screen width is screenW and its height is screenW / aspect, so the picture comes out
        // the size of the glass; the check still keeps it within the glass height.
        float ph = pw / aspect;
        if (ph > screen.height()) {
            ph = screen.height();
            pw = aspect * ph;
        }
        picture.set(screen.centerX() - pw / 2f, screen.centerY() - ph / 2f,
                screen.centerX() + pw / 2f, screen.centerY() + ph / 2f);

        // Clear out to 60% of the radius, then darkening toward the edge, with the radius set to
        // 62% of the screen width.
        vignette = new RadialGradient(screen.centerX(), screen.centerY(), screen.width() * 0.62f,
                new int[]{0x00000000, 0x00000000, 0x99000000},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
        // A faint white sheen that fades diagonally from the top-left corner.
        glass = new LinearGradient(screen.left, screen.top,
                screen.left + screen.width() * 0.6f, screen.top + screen.height() * .7f,
                0x33FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        bodyShade = new LinearGradient(0, body.top, 0, body.bottom,
                0xFF3A3E46, 0xFF1E2126, Shader.TileMode.CLAMP);
        // The pad fills the space left of the TV with a gap of 10 density units, from 42% to 92%
        // of the height.
        pad.set(0, h * 0.42f, tv.left - d * 10f, h * 0.92f);

        // onMeasure ran before these rectangles existed, so posting a new layout pass remeasures
        // and places the child in the updated picture.
        post(this::requestLayout);
    }
}
