/*
 * Builds and shows a dialog of performance-monitor options in which every choice is written
 * straight to the given SharedPreferences and then reported through the changed callback. show
 * stacks its content top to bottom in one vertical layout: a header with a Done button, a hint
 * line, two-option sections, a three-column grid of metric toggle chips, and then the size,
 * opacity and background sections. It wraps that layout in a rounded ScrollView centred in a
 * FrameLayout. Opacity and background are stored as percentages and converted to and from segment
 * indexes through the OPACITIES and BACKGROUNDS tables.
 */
package com.solsarex.port;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Performance-monitor options panel shown by press-and-hold. */
final class MxStatsSettings {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MxStatsSettings() {}

    /**
     * Stored opacity percentage for each segment, in the same order as the "100%" to "25%" labels,
     * so tapping segment i saves OPACITIES[i].
     */
    private static final int[] OPACITIES = {100, 75, 50, 25};
    /**
     * Background percentages in the order of the Full, Medium, Light and None labels.
     */
    private static final int[] BACKGROUNDS = {100, 60, 30, 0};

    /**
     * Turns a stored percentage back into a segment index; a value not in the table, such as 40
     * for opacity, falls back to index 0, so the first option appears selected.
     */
    private static int indexOf(int[] values, int v) {
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        return 0;
    }

    /**
     * Adds a spaced-out caption above each group, with 16 above and 6 below, both converted
     * through MxUi.px.
     */
    private static void label(Context c, LinearLayout ll, String s) {
        TextView t = MxUi.text(c, s, 11f, 0xFF6F89AD, MxUi.medium());
        t.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = MxUi.px(c, 16);
        lp.bottomMargin = MxUi.px(c, 6);
        ll.addView(t, lp);
    }

    /**
     * A selected chip gets a solid blue fill and no border, while an unselected one gets a
     * translucent fill with a 1-unit border, so the state shows without any other marker.
     */
    private static void paintChip(Context c, TextView t, boolean on) {
        t.setTextColor(on ? 0xFFF4F6F8 : 0xFFA9C2E2);
        t.setBackground(MxUi.round(on ? 0xFF1EA0FF : 0x1F4FB4FF,
                MxUi.dp(c, 10), on ? 0 : MxUi.px(c, 1), 0x33FFFFFF));
    }

    /** A settings row: the "choose" implementation receives the tapped index. */
    private static void section(Context c, LinearLayout ll, String title,
                                 String[] opts, int current, MxUi.OnChoose onChoose) {
        label(c, ll, title);
        MxUi.Seg seg = new MxUi.Seg(c, opts, current);
        seg.setListener(onChoose);
        ll.addView(seg, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds a new dialog on every call and reads the preferences once here for the initial
     * selections; only the chips read the preferences again, on each tap.
     */
    static void show(Context c, SharedPreferences prefs, Runnable changed) {
        Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout ll = new LinearLayout(c);
        ll.setOrientation(LinearLayout.VERTICAL);
        int pad = MxUi.px(c, 18);
        ll.setPadding(pad, MxUi.px(c, 16), pad, MxUi.px(c, 14));

        LinearLayout header = new LinearLayout(c);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(new MxUi.Glyph(c, 2, 0xFF1EA0FF),
                new LinearLayout.LayoutParams(MxUi.px(c, 20), MxUi.px(c, 20)));
        TextView title = MxUi.text(c, "Performance monitor", 16f, 0xFFF4F6F8, MxUi.medium());
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tp.leftMargin = MxUi.px(c, 10);
        header.addView(title, tp);
        TextView done = MxUi.text(c, "Done", 13f, 0xFFF4F6F8, MxUi.medium());
        done.setPadding(MxUi.px(c, 16), MxUi.px(c, 7), MxUi.px(c, 16), MxUi.px(c, 7));
        done.setBackground(MxUi.round(0xFF1EA0FF, MxUi.dp(c, 16), 0, 0));
        done.setOnClickListener(v -> dialog.dismiss());
        header.addView(done);
        ll.addView(header);

        TextView hint = MxUi.text(c,
                "In game: drag to move, pinch with two fingers to fine-tune size, "
                        + "hold to open these settings.", 11.5f, 0xFFA9C2E2, MxUi.regular());
        hint.setLineSpacing(0f, 1.15f);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = MxUi.px(c, 8);
        ll.addView(hint, hp);

        // Show is index 0, so a stored true selects 0, and the listener writes i == 0 back as the
        // boolean.
        section(c, ll, "SHOW IN GAME", new String[]{"Show", "Hide"},
                prefs.getBoolean("menu_stats", true) ? 0 : 1, i -> { prefs.edit().putBoolean("menu_stats", i == 0).apply(); changed.run(); });
        // The style is stored as the raw segment index, so the stored integers must keep the order
        // of the labels.
        section(c, ll, "STYLE", new String[]{"Full", "Compact"},
                prefs.getInt("stats_style", 0), i -> { prefs.edit().putInt("stats_style", i).apply(); changed.run(); });

        // Metric toggles as a chip grid.
        label(c, ll, "DISPLAY METRICS");
        GridLayout chips = new GridLayout(c);
        chips.setColumnCount(3);
        // ITEM_KEYS and ITEM_NAMES are read with the same index, so their entries must line up one
        // to one.
        for (int i = 0; i < StatsOverlayView.ITEM_KEYS.length; i++) {
            final String key = StatsOverlayView.ITEM_KEYS[i];
            TextView chip = MxUi.text(c, StatsOverlayView.ITEM_NAMES[i], 11f, 0xFFF4F6F8, MxUi.medium());
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(MxUi.px(c, 6), MxUi.px(c, 9), MxUi.px(c, 6), MxUi.px(c, 9));
            paintChip(c, chip, StatsOverlayView.itemOn(prefs, key));
            chip.setOnClickListener(v -> {
                // Reads the current state from the preferences instead of a local flag, then saves
                // the inverse under "stats_item_" plus the key and repaints the chip to match.
                boolean on = !StatsOverlayView.itemOn(prefs, key);
                prefs.edit().putBoolean("stats_item_" + key, on).apply();
                paintChip(c, chip, on);
                changed.run();
            });
            GridLayout.LayoutParams cl = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            // A zero width together with the column weight of 1f makes the three columns share the
            // grid width equally.
            cl.width = 0;
            cl.setMargins(MxUi.px(c, 3), MxUi.px(c, 3), MxUi.px(c, 3), MxUi.px(c, 3));
            chips.addView(chip, cl);
        }
        ll.addView(chips, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Size presets; choosing one resets the pinch scale.
        section(c, ll, "SIZE", new String[]{"Small", "Medium", "Large", "Huge"},
                prefs.getInt("stats_size", 1), i -> { prefs.edit().putInt("stats_size", i).putFloat("stats_scale", 1f).apply(); changed.run(); });
        // Tapping "50%" (index 2) stores 50, and a stored 50 selects index 2 again the next time
        // the dialog opens.
        section(c, ll, "OPACITY", new String[]{"100%", "75%", "50%", "25%"},
                indexOf(OPACITIES, prefs.getInt("stats_opacity", 100)), i -> { prefs.edit().putInt("stats_opacity", OPACITIES[i]).apply(); changed.run(); });
        section(c, ll, "BACKGROUND", new String[]{"Full", "Medium", "Light", "None"},
                indexOf(BACKGROUNDS, prefs.getInt("stats_background", 100)), i -> { prefs.edit().putInt("stats_background", BACKGROUNDS[i]).apply(); changed.run(); });

        // A scroll container lets the content fit inside a window capped at 92% of the display
        // height.
        ScrollView sheet = new ScrollView(c);
        sheet.setBackground(MxUi.round(0xF70A1B3D, MxUi.dp(c, 18), MxUi.px(c, 1), 0x404FB4FF));
        sheet.addView(ll);

        FrameLayout holder = new FrameLayout(c);
        holder.addView(sheet, new FrameLayout.LayoutParams(MxUi.px(c, 460),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(holder);

        Window w = dialog.getWindow();
        // getWindow can return null, so the window styling is applied only when a window exists.
        if (w != null) {
            // A transparent window background leaves the rounded sheet as the only visible panel
            // over the dim.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    Math.round(c.getResources().getDisplayMetrics().heightPixels * 0.92f));
            w.setDimAmount(0.55f);
        }
        dialog.show();
    }
}
