package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class NarutoActivityTest {

    @Before
    public void setUp() {
        GameNatives.reset();
    }

    private static NarutoActivity start(Intent intent) {
        ActivityController<NarutoActivity> c = Robolectric.buildActivity(NarutoActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    @Test
    public void startsWithItsOverlaysAndTheGameFolder() {
        Context app = RuntimeEnvironment.getApplication();
        NarutoActivity game = start(new Intent(app, NarutoActivity.class).putExtra("gameDirectory", "/sdcard/PES"));
        View root = game.getWindow().getDecorView();
        assertTrue(Screens.find(root, TouchControlsView.class) != null);
        assertTrue(Screens.find(root, StatsOverlayView.class) != null);
        assertTrue(Screens.find(root, ShadowPanel.class) != null);
        assertArrayEquals(new String[]{"/sdcard/PES"}, game.getArguments());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(GameNatives.calls.contains("stretch false"));
    }
}
