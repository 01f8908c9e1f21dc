package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The touch controls, their editor and the in-game menu, as the game receives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class TouchControlsTest {
    private static final int UP = 1, DOWN = 2, RIGHT = 8, START = 16, BACK = 32, LB = 256,
            RB = 512, A = 4096;

    private final SharedPreferences pad = RuntimeEnvironment.getApplication()
            .getSharedPreferences("mxpad", Context.MODE_PRIVATE);
    private NarutoActivity game;
    private TouchControlsView controls;
    private float density;

    @Before
    public void setUp() {
        GameNatives.reset();
    }

    private void start() {
        game = Robolectric.buildActivity(NarutoActivity.class).setup().get();
        Screens.idle(10);
        controls = Screens.find(game.getWindow().getDecorView(), TouchControlsView.class);
        density = game.getResources().getDisplayMetrics().density;
    }

    private Object control(String id) {
        return ReflectionHelpers.callInstanceMethod(controls, "byId",
                ClassParameter.from(String.class, id));
    }

    private float x(String id) {
        return ReflectionHelpers.getField(control(id), "x");
    }

    private float y(String id) {
        return ReflectionHelpers.getField(control(id), "y");
    }

    private float radius(String id) {
        float size = ReflectionHelpers.getField(control(id), "size");
        float scale = ReflectionHelpers.getField(control(id), "scale");
        return size * scale * density;
    }

    private void touch(int action, float x, float y) {
        Screens.touch(controls, action, x, y);
    }

    private void tap(float x, float y) {
        Screens.tap(controls, x, y);
    }

    private RectF rect(String name) {
        Screens.draw(controls);
        return ReflectionHelpers.getField(controls, name);
    }

    private void tap(RectF r) {
        tap(r.centerX(), r.centerY());
    }

    private void openMenuRow(int row) {
        tap(x("more"), y("more"));
        Screens.draw(controls);
        tap(((RectF[]) ReflectionHelpers.getField(controls, "menuRows"))[row]);
    }

    @Test
    public void buttonsSendTheirBits() {
        pad.edit().putBoolean("c_tabela_off", false).commit();
        start();
        touch(MotionEvent.ACTION_DOWN, x("pause"), y("pause"));
        assertEquals(START, GameNatives.buttons());
        touch(MotionEvent.ACTION_UP, x("pause"), y("pause"));
        assertEquals(0, GameNatives.buttons());

        // Pass waits a moment for a swipe, then presses A, held at least briefly after release.
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        assertEquals(0, GameNatives.buttons());
        Screens.idle(120);
        assertEquals(A, GameNatives.buttons());
        touch(MotionEvent.ACTION_UP, x("a"), y("a"));
        Screens.idle(120);
        assertEquals(0, GameNatives.buttons());

        // Swiping up on pass is the one-two: LB first, then A joins it.
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        touch(MotionEvent.ACTION_MOVE, x("a"), y("a") - 40 * density);
        assertEquals(LB, GameNatives.buttons());
        Screens.idle(60);
        assertEquals(LB | A, GameNatives.buttons());
        touch(MotionEvent.ACTION_UP, x("a"), y("a") - 40 * density);
        Screens.idle(200);
        assertEquals(0, GameNatives.buttons());

        // The one-two combo holds LB, then adds A.
        touch(MotionEvent.ACTION_DOWN, x("c_tabela"), y("c_tabela"));
        assertEquals(LB, GameNatives.buttons());
        Screens.idle(60);
        assertEquals(LB | A, GameNatives.buttons());
        touch(MotionEvent.ACTION_UP, x("c_tabela"), y("c_tabela"));
        assertEquals(0, GameNatives.buttons());
    }

    @Test
    public void stickAndDpadSendDirections() {
        // The player has turned the d-pad on in the seeded layout.
        SharedPreferences.Editor layout = pad.edit();
        MxPadrao.controles(layout);
        layout.putBoolean("dpad_off", false).commit();
        start();
        float r = radius("stick");
        touch(MotionEvent.ACTION_DOWN, x("stick"), y("stick"));
        touch(MotionEvent.ACTION_MOVE, x("stick"), y("stick") - r / 2);
        assertEquals(0, GameNatives.last()[1]);
        assertEquals(16384, GameNatives.last()[2]);
        assertEquals(0, GameNatives.buttons());
        // Pushed to the edge, the player sprints.
        touch(MotionEvent.ACTION_MOVE, x("stick") + r, y("stick"));
        assertEquals(32767, GameNatives.last()[1]);
        assertEquals(RB, GameNatives.buttons());
        touch(MotionEvent.ACTION_UP, x("stick") + r, y("stick"));
        assertEquals(0, GameNatives.last()[1]);
        assertEquals(0, GameNatives.buttons());

        float d = radius("dpad");
        touch(MotionEvent.ACTION_DOWN, x("dpad") + d * 0.8f, y("dpad"));
        assertEquals(RIGHT, GameNatives.buttons());
        touch(MotionEvent.ACTION_MOVE, x("dpad") + d * 0.6f, y("dpad") + d * 0.6f);
        assertEquals(RIGHT | DOWN, GameNatives.buttons());
        touch(MotionEvent.ACTION_MOVE, x("dpad"), y("dpad") - d * 0.8f);
        assertEquals(UP, GameNatives.buttons());
        touch(MotionEvent.ACTION_MOVE, x("dpad") + d * 0.2f, y("dpad"));
        assertEquals(0, GameNatives.buttons());
        touch(MotionEvent.ACTION_UP, x("dpad"), y("dpad"));
    }

    @Test
    public void editorMovesSizesHidesAndRestores() {
        start();
        openMenuRow(2);
        assertTrue(controls.isEditing());

        // Dragged close to B's column, A snaps onto it and the guide shows; saved as a fraction.
        float bx = x("b");
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        touch(MotionEvent.ACTION_MOVE, bx + 3 * density, y("a") - 30 * density);
        assertEquals(bx, x("a"), 0.01f);
        assertEquals(bx, (float) ReflectionHelpers.getField(controls, "guideX"), 0.01f);
        touch(MotionEvent.ACTION_UP, bx + 3 * density, y("a") - 30 * density);
        assertEquals(bx / controls.getWidth(), pad.getFloat("a_x", -1), 1e-4f);
        assertEquals(y("a") / controls.getHeight(), pad.getFloat("a_y", -1), 1e-4f);

        // With A selected: its size and its own opacity.
        RectF size = rect("edSize");
        tap(size.right, size.centerY());
        assertEquals(2f, pad.getFloat("a_s", -1), 1e-4f);
        RectF alpha = rect("edAlpha");
        tap(alpha.left, alpha.centerY());
        assertEquals(0f, pad.getFloat("a_a", -1), 1e-4f);
        tap(rect("edToggle"));
        assertTrue(pad.getBoolean("a_off", false));

        // With nothing selected: the opacity of all buttons.
        tap(controls.getWidth() / 2f, controls.getHeight() - 4 * density);
        RectF all = rect("edOpacity");
        tap(all.right, all.centerY());
        assertEquals(1f, pad.getFloat("opacity", -1), 1e-4f);

        tap(rect("edReset"));
        assertEquals(0.84134614f, pad.getFloat("a_x", -1), 1e-6f);
        assertEquals(0.84821427f, pad.getFloat("a_s", -1), 1e-6f);
        assertFalse(pad.getBoolean("a_off", true));
        assertEquals(0.52092636f, pad.getFloat("opacity", -1), 1e-6f);
        assertEquals(0.84134614f * controls.getWidth(), x("a"), 0.01f);

        tap(rect("edDone"));
        assertFalse(controls.isEditing());
        openMenuRow(2);
        game.onBackPressed();
        assertFalse(controls.isEditing());
    }

    @Test
    public void inGameMenu() {
        start();
        openMenuRow(0);
        assertEquals(BACK, GameNatives.buttons());
        Screens.idle(130);
        assertEquals(0, GameNatives.buttons());

        openMenuRow(1);
        int sent = GameNatives.touches.size();
        touch(MotionEvent.ACTION_DOWN, x("pause"), y("pause"));
        assertEquals(sent, GameNatives.touches.size());
        touch(MotionEvent.ACTION_UP, x("pause"), y("pause"));
        tap(rect("eye"));
        touch(MotionEvent.ACTION_DOWN, x("pause"), y("pause"));
        assertEquals(START, GameNatives.buttons());
        touch(MotionEvent.ACTION_UP, x("pause"), y("pause"));

        openMenuRow(3);
        assertTrue(game.getSharedPreferences("naruto", Context.MODE_PRIVATE)
                .getBoolean("touch_with_controller", false));

        openMenuRow(4);
        Intent home = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
