package com.solsarex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/** Small view helpers shared by the dialogs, on top of ThemeStyle and ChipGroup. */
final class MxUi {

    private MxUi() {
    }

    /** Called with the index of the picked option. */
    interface OnChoose extends ChipGroup.Listener {
    }

    /** A row of options with one picked: a ChipGroup without hints. */
    static final class Seg extends ChipGroup {
        Seg(Context c, String[] options, int current) {
            super(c, options, null, current);
        }
    }

    /** A small icon; kind 2, the gear, is the only one drawn. */
    static final class Glyph extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Glyph(Context c, int kind, int color) {
            super(c);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = Math.min(getWidth(), getHeight()) / 2f;
            ThemeStyle.gear(path, r, r * 0.72f, 8);
            // The hole is cut by the even-odd rule.
            path.addCircle(0, 0, r * 0.3f, Path.Direction.CW);
            path.setFillType(Path.FillType.EVEN_ODD);
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.drawPath(path, paint);
        }
    }

    static float dp(Context c, float value) {
        return ThemeStyle.dp(c, value);
    }

    static int px(Context c, float dp) {
        return Math.round(ThemeStyle.dp(c, dp));
    }

    static Typeface medium() {
        return ThemeStyle.medium();
    }

    static Typeface regular() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    static TextView text(Context c, String s, float sp, int color, Typeface face) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(face);
        return t;
    }

    /** A rounded fill with an optional border; a stroke of 0 draws none. */
    static GradientDrawable round(int color, float radius, int stroke, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        if (stroke > 0) d.setStroke(stroke, strokeColor);
        return d;
    }
}
