/*
 * Writes default SharedPreferences values for the on-screen control layout and for the stats
 * overlay, each set written only while its marker key is missing. Every control prefix gets float
 * _a, _s, _x and _y entries and a boolean _off.
 */
package com.solsarex.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

final class MxPadrao {
    private MxPadrao() {
    }

    /**
     * Puts values into the caller's editor without committing, so the caller decides when they are
     * stored.
     */
    static void controles(@NonNull SharedPreferences.Editor e) {
        e.putFloat("a_a", 1.0F);
        e.putBoolean("a_off", false);
        e.putFloat("a_s", 0.84821427F);
        e.putFloat("a_x", 0.84134614F);
        e.putFloat("a_y", 0.8645833F);
        e.putFloat("b_a", 1.0F);
        e.putBoolean("b_off", false);
        e.putFloat("b_s", 1.0F);
        e.putFloat("b_x", 0.91346157F);
        e.putFloat("b_y", 0.7135417F);
        e.putFloat("dpad_a", 1.0F);
        e.putBoolean("dpad_off", true);
        e.putFloat("dpad_s", 1.0F);
        e.putFloat("dpad_x", 0.07692308F);
        e.putFloat("dpad_y", 0.33333334F);
        // semearControles treats the presence of this key as proof that the layout was already
        // seeded.
        e.putInt("layout_ver", 4);
        e.putFloat("lb_a", 1.0F);
        e.putBoolean("lb_off", true);
        e.putFloat("lb_s", 1.0F);
        e.putFloat("lb_x", 0.66346157F);
        e.putFloat("lb_y", 0.625F);
        e.putFloat("more_a", 1.0F);
        e.putBoolean("more_off", false);
        e.putFloat("more_s", 1.0F);
        e.putFloat("more_x", 0.09134615F);
        e.putFloat("more_y", 0.15625F);
        e.putFloat("opacity", 0.52092636F);
        e.putFloat("pause_a", 1.0F);
        e.putBoolean("pause_off", false);
        e.putFloat("pause_s", 1.0F);
        e.putFloat("pause_x", 0.03846154F);
        e.putFloat("pause_y", 0.15625F);
        e.putFloat("rb_a", 1.0F);
        e.putBoolean("rb_off", true);
        e.putFloat("rb_s", 1.0F);
        e.putFloat("rb_x", 0.66346157F);
        e.putFloat("rb_y", 0.8645833F);
        e.putFloat("rstick_a", 1.0F);
        e.putBoolean("rstick_off", true);
        e.putFloat("rstick_s", 1.0F);
        e.putFloat("rstick_x", 0.5480769F);
        e.putFloat("rstick_y", 0.7916667F);
        e.putFloat("x_a", 1.0F);
        e.putBoolean("x_off", false);
        e.putFloat("x_s", 1.0F);
        e.putFloat("x_x", 0.7692308F);
        e.putFloat("x_y", 0.7135417F);
        e.putFloat("y_a", 1.0F);
        e.putBoolean("y_off", false);
        e.putFloat("y_s", 1.0F);
        e.putFloat("y_x", 0.84134614F);
        e.putFloat("y_y", 0.5625F);
    }

    /**
     * Returns early once layout_ver exists, so user changes are never overwritten; commit writes
     * synchronously.
     */
    static void semearControles(@NonNull SharedPreferences prefs) {
        if (prefs.contains("layout_ver")) return;
        SharedPreferences.Editor e = prefs.edit();
        controles(e);
        e.commit();
    }

    static void semearMonitor(@NonNull Context context,
                              @NonNull SharedPreferences prefs) {
        // stats_x is the marker and is written in the same commit as the rest, so all these keys
        // appear together.
        if (prefs.contains("stats_x")) return;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Takes the longer side as width and the shorter as height whatever the current
        // orientation; on a 1080x2400 screen, stats_x is 2400 * 0.8940805 ≈ 2145.8 and stats_y is
        // 1080 * 0.029730903 ≈ 32.1.
        int w = Math.max(dm.widthPixels, dm.heightPixels);
        int h = Math.min(dm.widthPixels, dm.heightPixels);

        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("menu_stats", true);
        e.putInt("stats_background", 0);
        e.putBoolean("stats_collapsed", true);
        e.putBoolean("stats_item_battemp", false);
        e.putBoolean("stats_item_battery", false);
        e.putBoolean("stats_item_clock", false);
        e.putBoolean("stats_item_cpu", false);
        e.putBoolean("stats_item_cpuclock", false);
        e.putBoolean("stats_item_cputemp", false);
        e.putBoolean("stats_item_frametime", false);
        e.putBoolean("stats_item_gpu", false);
        e.putBoolean("stats_item_gpuclock", false);
        e.putBoolean("stats_item_gputemp", false);
        e.putBoolean("stats_item_power", false);
        e.putBoolean("stats_item_ram", false);
        e.putBoolean("stats_item_thermal", false);
        e.putFloat("stats_scale", 0.6973241F);
        e.putInt("stats_size", 0);
        e.putFloat("stats_x", w * 0.8940805F);
        e.putFloat("stats_y", h * 0.029730903F);
        e.commit();
    }
}
