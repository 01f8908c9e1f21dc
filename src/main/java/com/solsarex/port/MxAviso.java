/*
 * Builds and shows a modal that the back key and outside touches cannot dismiss, on a transparent
 * window so only the custom-drawn shapes are seen. show() stacks a Tab, a message TextView and a
 * right-aligned button row in a vertical column. It places that column in a Panel of fixed width
 * and centres the Panel in an outer FrameLayout. Panel, Tab and Btn paint everything in onDraw
 * with Paths and gradients sized from their current width and height, sharing the colour constants
 * and the black() typeface. Each button dismisses the dialog before running its callback.
 */
package com.solsarex.port;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The shared modal dialog: a slanted translucent panel with a title tab, the message text and one
 * or two slanted buttons.
 */
final class MxAviso {

    private static final int NAVY = 0xFF0A2458;
    private static final int GOLD = 0xFFF5C542;
    private static final int PES_RED = 0xFFE0242F;

    private MxAviso() {
    }

    /** Heavy condensed face used for the tab title and the button labels. */
    static Typeface black() {
        // The inner call picks the condensed family; the outer one asks for weight 900 and italic
        // on top of it.
        return Typeface.create(Typeface.create("sans-serif-condensed", Typeface.NORMAL), 900, true);
    }

    /**
     * Shows the modal. {@code cancel == null} hides the second button and leaves the confirm
     * button as the only way out.
     */
    static void show(Activity act, String title, String body, String confirm,
                     Runnable onConfirm, String cancel, Runnable onCancel) {
        final Dialog dialog = new Dialog(act);
        // Window features must be requested before setContentView, which runs further down.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // only the buttons close the dialog.
        dialog.setCancelable(false);

        Panel panel = new Panel(act);
        int pad = MxUi.px(act, 22);
        panel.setPadding(pad, MxUi.px(act, 14), pad, MxUi.px(act, 18));

        LinearLayout column = new LinearLayout(act);
        column.setOrientation(LinearLayout.VERTICAL);
        // The tab has a fixed height but wraps its width, which Tab.onMeasure computes from the
        // title text.
        column.addView(new Tab(act, title), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, MxUi.px(act, 40)));

        TextView msg = MxUi.text(act, body, 14, 0xFFF4F6F8, MxUi.medium());
        msg.setLineSpacing(0, 1.2f);
        msg.setShadowLayer(MxUi.dp(act, 1), 0, MxUi.dp(act, 1.2f), 0xE6020A1C);
        LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpMsg.topMargin = MxUi.px(act, 16);
        column.addView(msg, lpMsg);

        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Buttons pack to the right end; cancel is added first, so confirm is always the rightmost
        // button.
        row.setGravity(Gravity.END);
        if (cancel != null) {
            Btn cancelBtn = new Btn(act, cancel, false);
            cancelBtn.setOnClickListener(v -> {
                // The dialog is closed before the callback runs, and a null callback just closes
                // it.
                dialog.dismiss();
                if (onCancel != null) {
                    onCancel.run();
                }
            });
            row.addView(cancelBtn, new LinearLayout.LayoutParams(MxUi.px(act, 150), MxUi.px(act, 44)));
        }
        Btn confirmBtn = new Btn(act, confirm, true);
        confirmBtn.setOnClickListener(v -> {
            dialog.dismiss();
            if (onConfirm != null) {
                onConfirm.run();
            }
        });
        LinearLayout.LayoutParams lpConf = new LinearLayout.LayoutParams(
                MxUi.px(act, 190), MxUi.px(act, 44));
        // Gap between cancel and confirm; with no cancel button it only adds space to the left of
        // the lone button.
        lpConf.leftMargin = MxUi.px(act, 10);
        row.addView(confirmBtn, lpConf);
        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpRow.topMargin = MxUi.px(act, 20);
        column.addView(row, lpRow);
        panel.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The panel gets the fixed width MxUi.px(act, 520), centred in this frame, while the
        // window itself wraps its content.
        FrameLayout outer = new FrameLayout(act);
        outer.addView(panel, new FrameLayout.LayoutParams(
                MxUi.px(act, 520), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        dialog.setContentView(outer);
        Window w = dialog.getWindow();
        if (w != null) {
            // A fully transparent window background lets the cut-off corners of the Panel show the
            // dimmed screen instead of a rectangle behind them.
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Darkens the activity behind to 0.70 on the 0 to 1 dim scale.
            w.setDimAmount(0.70f);
        }
        dialog.show();
    }

    /** Panel background: gradient fill, corner glow, gradient rim and a red side stroke. */
    private static final class Panel extends FrameLayout {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shape = new Path();

        Panel(Context c) {
            super(c);
            // A FrameLayout, like any ViewGroup, skips onDraw by default; without this flag the
            // panel would paint nothing.
            setWillNotDraw(false);
            rim.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas cv) {
            float w = getWidth();
            float h = getHeight();
            float cut = MxUi.dp(getContext(), 22);
            // cut is the size of each cut corner; m insets the outline by 1.5 units, more than
            // half the 2-unit rim stroke, so the half of the stroke that falls outside the path
            // stays within the view bounds.
            float m = MxUi.dp(getContext(), 1.5f);
            // rectangle with the top-left and bottom-right corners cut off.
            shape.reset();
            shape.moveTo(cut, m);
            shape.lineTo(w - m, m);
            shape.lineTo(w - m, h - cut);
            shape.lineTo(w - cut, h - m);
            shape.lineTo(m, h - m);
            shape.lineTo(m, cut);
            shape.close();

            // Shaders are rebuilt on each draw because their end points depend on the current
            // height; the 0xFA alpha leaves the fill very slightly translucent.
            fill.setShader(new LinearGradient(0, 0, 0, h, new int[]{
                    0xFA123A84, 0xFA0A2458, 0xFA051230},
                    null, Shader.TileMode.CLAMP));
            cv.drawPath(shape, fill);
            // Second pass over the same path: a glow centred on the top edge at 85 percent of the
            // width, with a radius equal to the height, fading to transparent and clipped to the
            // panel shape.
            fill.setShader(new RadialGradient(w * 0.85f, 0, h, 0x441EA0FF, 0x001EA0FF,
                    Shader.TileMode.CLAMP));
            cv.drawPath(shape, fill);
            // While a shader is set it replaces the paint colour, so it is cleared here or the red
            // stroke below would be drawn with the glow.
            fill.setShader(null);

            rim.setStrokeWidth(MxUi.dp(getContext(), 2));
            rim.setShader(new LinearGradient(0, 0, 0, h, new int[]{
                    0xFF9FDCFF, 0xFF1EA0FF, 0xFF0B3F8C},
                    null, Shader.TileMode.CLAMP));
            cv.drawPath(shape, rim);

            // red stroke down the left edge, below the tab.
            fill.setColor(PES_RED);
            // Strip 4 units wide at the left inset, starting 8 below the cut corner and stopping
            // 18 above the bottom.
            cv.drawRect(m, cut + MxUi.dp(getContext(), 8),
                    m + MxUi.dp(getContext(), 4), h - MxUi.dp(getContext(), 18), fill);
        }
    }

    /** Slanted title tab with a red '!' diamond before the title. */
    private static final class Tab extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shape = new Path();
        private final String title;

        Tab(Context c, String title) {
            super(c);
            this.title = title;
            t.setTypeface(MxAviso.black());
            t.setFontVariationSettings("'wght' 900, 'wdth' 75, 'ital' 1");
        }

        @Override
        protected void onDraw(Canvas cv) {
            float w = getWidth();
            float h = getHeight();
            // k is the slant: the top edge starts k in from the left and the bottom edge ends k
            // short of the right, giving a parallelogram; at a height of 40 px k is 15.2 px.
            float k = h * 0.38f;
            shape.reset();
            shape.moveTo(k, 0);
            shape.lineTo(w, 0);
            shape.lineTo(w - k, h);
            shape.lineTo(0, h);
            shape.close();
            p.setShader(new LinearGradient(0, 0, 0, h, new int[]{
                    0xFFFFFFFF, 0xFFE4EAF2, 0xFFB9C4D3},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            cv.drawPath(shape, p);
            p.setShader(null);
            // gold stroke along the bottom edge.
            p.setColor(GOLD);
            // The bar ends at w - k, the right end of the bottom edge, so it never pokes past the
            // slant.
            cv.drawRect(MxUi.dp(getContext(), 1), h - MxUi.dp(getContext(), 3),
                    w - k, h, p);

            // red diamond with a white '!' in it.
            float sx = k + MxUi.dp(getContext(), 16);
            float cy = h / 2f;
            // The diamond sits 16 units right of the slant start, with a half-diagonal of 30
            // percent of the height.
            float r = h * 0.30f;
            shape.reset();
            shape.moveTo(sx, cy - r);
            shape.lineTo(sx + r, cy);
            shape.lineTo(sx, cy + r);
            shape.lineTo(sx - r, cy);
            shape.close();
            p.setColor(PES_RED);
            cv.drawPath(shape, p);
            t.setTextAlign(Paint.Align.CENTER);
            t.setTextSize(r * 1.3f);
            t.setColor(Color.WHITE);
            // Subtracting the mean of descent and ascent (ascent is negative) puts the glyph's
            // vertical middle on cy; for ascent -20 and descent 5 the baseline lands at cy + 7.5.
            cv.drawText("!", sx, cy - (t.descent() + t.ascent()) / 2f, t);

            t.setTextAlign(Paint.Align.LEFT);
            t.setTextSize(MxUi.dp(getContext(), 20));
            t.setColor(NAVY);
            cv.drawText(title, sx + r + MxUi.dp(getContext(), 10),
                    cy - (t.descent() + t.ascent()) / 2f, t);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // Text size is set to the value onDraw uses, so the measured title width matches what
            // is drawn; the fixed 64 and 30 units are added around it.
            t.setTextSize(MxUi.dp(getContext(), 20));
            float need = MxUi.dp(getContext(), 64) + t.measureText(title)
                    + MxUi.dp(getContext(), 30);
            // Height comes straight from the spec, which the parent fills from the fixed 40-unit
            // layout height.
            setMeasuredDimension(Math.round(need), MeasureSpec.getSize(hSpec));
        }
    }

    /** Slanted button: primary gets a blue gradient, the other a dark fill with a blue outline. */
    private static final class Btn extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shape = new Path();
        private final String label;
        private final boolean primary;

        Btn(Context c, String label, boolean primary) {
            super(c);
            this.label = label;
            this.primary = primary;
            // Makes the view take touches and track the pressed state that onDraw reads.
            setClickable(true);
            t.setTypeface(MxAviso.black());
            t.setFontVariationSettings("'wght' 900, 'wdth' 75, 'ital' 1");
            // Centre alignment makes the x passed to drawText the label's midpoint.
            t.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas cv) {
            float w = getWidth();
            float h = getHeight();
            // Same parallelogram as the tab, slanted by 35 percent of the height and inset 1 unit
            // so the outline stroke is not clipped.
            float k = h * 0.35f;
            float m = MxUi.dp(getContext(), 1);
            shape.reset();
            shape.moveTo(k, m);
            shape.lineTo(w - m, m);
            shape.lineTo(w - k, h - m);
            shape.lineTo(m, h - m);
            shape.close();
            if (primary) {
                // The style is reset in each branch because the secondary branch leaves the shared
                // paint in STROKE mode.
                p.setStyle(Paint.Style.FILL);
                p.setShader(new LinearGradient(0, 0, 0, h, isPressed()
                        ? new int[]{0xFF1E6FD0, 0xFF0B3F8C}
                        : new int[]{0xFF5FC0FF, 0xFF1EA0FF, 0xFF0B5FC0},
                        null, Shader.TileMode.CLAMP));
                cv.drawPath(shape, p);
                p.setShader(null);
            } else {
                p.setStyle(Paint.Style.FILL);
                p.setColor(isPressed() ? 0xFF16306A : 0xCC061638);
                cv.drawPath(shape, p);
                // The outline is drawn over the fill along the same path, giving a dark body with
                // a blue edge.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(MxUi.dp(getContext(), 1.5f));
                p.setColor(0xFF4FB4FF);
                cv.drawPath(shape, p);
            }
            t.setTextSize(MxUi.dp(getContext(), 16));
            t.setColor(Color.WHITE);
            t.setShadowLayer(MxUi.dp(getContext(), 1), MxUi.dp(getContext(), 0.8f),
                    MxUi.dp(getContext(), 1.2f), primary ? 0xE60B3F8C : 0xE6020A1C);
            // shifted slightly left to sit optically centred inside the slant.
            cv.drawText(label, w / 2f - k * 0.1f,
                    h / 2f - (t.descent() + t.ascent()) / 2f, t);
        }

        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            // Redraws on every pressed-state change so onDraw swaps to the pressed colours at
            // once.
            invalidate();
        }
    }
}
