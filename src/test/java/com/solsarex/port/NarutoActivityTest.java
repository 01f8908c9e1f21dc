/*
 * Starts NarutoActivity under Robolectric, with GameNatives recording its native calls. The tests
 * check how intent extras, saved preferences and connected gamepads shape the game screen. Each
 * test clears GameNatives in setUp, optionally seeds stats or preferences, and starts the activity
 * through start. It then drives the overlays with synthetic touches and key events from Screens.
 * Finally it reads back visibility, private fields, popup and dialog state, and the 'naruto' and
 * 'mxpad' preference files.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** The game screen: its start, controller mode, the emblem and the performance monitor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class NarutoActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These are the preferences the launcher writes. Tests use commit, so a value is in place
     * before the next start reads it.
     */
    private final SharedPreferences game = app.getSharedPreferences("naruto", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // GameNatives keeps static lists, so without this reset the calls, touches and stats from
        // an earlier test would remain.
        GameNatives.reset();
    }

    private static NarutoActivity start(Intent intent) {
        // The intent given to buildActivity is what the activity sees as its own, so extras set by
        // a test reach its creation; 10 ms of idling runs posted work due that soon.
        NarutoActivity activity = Robolectric.buildActivity(NarutoActivity.class, intent).setup().get();
        Screens.idle(10);
        return activity;
    }

    private static <T extends View> T find(NarutoActivity activity, Class<T> type) {
        return Screens.find(activity.getWindow().getDecorView(), type);
    }

    @Test
    public void startsWithItsOverlaysAndTheGameFolder() {
        NarutoActivity activity = start(new Intent(app, NarutoActivity.class)
                .putExtra("gameDirectory", "/sdcard/PES"));
        assertNotNull(find(activity, TouchControlsView.class));
        assertNotNull(find(activity, StatsOverlayView.class));
        assertNotNull(find(activity, ShadowPanel.class));
        // The gameDirectory extra becomes the single argument passed on to the game.
        assertArrayEquals(new String[]{"/sdcard/PES"}, activity.getArguments());
        // The game's window takes the whole wide screen.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(GameNatives.calls.contains("stretch false"));

        // Without the extra, the saved gameDirectory is used instead; with neither, the argument
        // array is empty rather than holding a null.
        game.edit().putString("gameDirectory", "/storage/ABCD-1234/PES").commit();
        assertArrayEquals(new String[]{"/storage/ABCD-1234/PES"},
                start(new Intent(app, NarutoActivity.class)).getArguments());
        game.edit().remove("gameDirectory").commit();
        assertArrayEquals(new String[0], start(new Intent(app, NarutoActivity.class)).getArguments());
    }

    @Test
    public void aGamepadHidesTouchControlsUnlessTouchAndGamepadIsOn() {
        // A gamepad already connected is found when the game starts.
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(gamepad());
        NarutoActivity activity = start(new Intent(app, NarutoActivity.class));
        // With a gamepad present and touch_with_controller unset, both the touch controls and the
        // emblem panel are hidden.
        assertEquals(View.GONE, find(activity, TouchControlsView.class).getVisibility());
        assertEquals(View.GONE, find(activity, ShadowPanel.class).getVisibility());

        game.edit().putBoolean("touch_with_controller", true).commit();
        // A fresh activity reads the flag at start; the gamepad added earlier is still registered
        // with InputManager in this test.
        activity = start(new Intent(app, NarutoActivity.class));
        assertEquals(View.VISIBLE, find(activity, TouchControlsView.class).getVisibility());
    }

    private static InputDevice gamepad() {
        // Each call builds a new external device reporting SOURCE_GAMEPAD; the emblem test
        // attaches one to its key event so that the press comes from a gamepad.
        return InputDeviceBuilder.newBuilder().setId(7).setName("gamepad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD).build();
    }

    @Test
    public void emblemMovesAndOpensItsMenu() {
        // The emblem comes with the touch controls when a gamepad is used with touch + gamepad on.
        game.edit().putBoolean("touch_with_controller", true).commit();
        NarutoActivity activity = start(new Intent(app, NarutoActivity.class));
        // A button-A press from the gamepad marks controller use; with touch_with_controller on,
        // the emblem panel must then show.
        KeyEvent press = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0);
        shadowOf(press).setDevice(gamepad());
        activity.dispatchKeyEvent(press);
        Screens.idle(10);
        assertEquals(View.VISIBLE, find(activity, ShadowPanel.class).getVisibility());
        // The emblem is the panel's first child.
        ImageView emblem = (ImageView) find(activity, ShadowPanel.class).getChildAt(0);
        float x = emblem.getX();
        // Dragging from (300, 100) to (200, 150) must move the emblem by the finger's horizontal
        // delta, 100 px left. By the time of ACTION_UP its new x and y are saved under
        // shadow_emblem_x and shadow_emblem_y.
        Screens.touch(emblem, MotionEvent.ACTION_DOWN, 300, 100);
        Screens.touch(emblem, MotionEvent.ACTION_MOVE, 200, 150);
        Screens.touch(emblem, MotionEvent.ACTION_UP, 200, 150);
        assertEquals(x - 100, emblem.getX(), 0.01f);
        assertEquals(emblem.getX(), game.getFloat("shadow_emblem_x", -1), 0.01f);
        assertEquals(emblem.getY(), game.getFloat("shadow_emblem_y", -1), 0.01f);

        // A tap without movement opens the emblem's PopupMenu instead of dragging it.
        Screens.tap(emblem, 10, 10);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Edit buttons", menu.getMenu().getItem(0).getTitle());
        // Item 0 puts the touch controls into edit mode; item 1 turns touch_with_controller off,
        // which must also hide the panel at once.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertTrue(find(activity, TouchControlsView.class).isEditing());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals(false, game.getBoolean("touch_with_controller", true));
        assertEquals(View.GONE, find(activity, ShadowPanel.class).getVisibility());
    }

    private static List<String> shown(StatsOverlayView monitor) {
        List<String> labels = new ArrayList<>();
        // lines is a private method returning the rows being shown; each row's label field names
        // what it displays.
        for (Object line : (List<?>) ReflectionHelpers.callInstanceMethod(monitor, "lines")) {
            labels.add(ReflectionHelpers.getField(line, "label"));
        }
        return labels;
    }

    @Test
    public void monitorShowsTheGamesValuesMovesAndResizes() {
        // These are the seven values the native stats call will return. The test asserts only on
        // labels, position and scale, not on how these values are shown.
        GameNatives.stats = new float[]{58, 40, 1800, 65, 700, 2, 116};
        NarutoActivity activity = start(new Intent(app, NarutoActivity.class));
        StatsOverlayView monitor = find(activity, StatsOverlayView.class);
        // After one second of looper time the monitor is visible with only REAL. Turning on
        // stats_item_cpu is picked up within the next second, without restarting the activity.
        Screens.idle(1000);
        assertEquals(View.VISIBLE, monitor.getVisibility());
        assertEquals(List.of("REAL"), shown(monitor));
        game.edit().putBoolean("stats_item_cpu", true).commit();
        Screens.idle(1000);
        assertEquals(List.of("REAL", "CPU"), shown(monitor));

        float x = monitor.getX();
        // A purely vertical drag of 50 px: x must stay the same, and the new y is stored under
        // stats_y.
        Screens.touch(monitor, MotionEvent.ACTION_DOWN, 10, 10);
        Screens.touch(monitor, MotionEvent.ACTION_MOVE, 10, 60);
        Screens.touch(monitor, MotionEvent.ACTION_UP, 10, 60);
        assertEquals(x, monitor.getX(), 0.01f);
        assertEquals(monitor.getY(), game.getFloat("stats_y", -1), 0.01f);

        float scale = game.getFloat("stats_scale", -1);
        // The first finger goes down at x 100, then the second at x 300. It is pointer index 1,
        // shifted into the action by 8 bits. Each of the five moves spreads the fingers 40 px
        // further apart, so the gap grows from 200 px to 600 px (-100 and 500 at step 5). That
        // must raise stats_scale above its earlier value.
        Screens.touch(monitor, MotionEvent.ACTION_DOWN, 100, 10);
        Screens.pinch(monitor, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 300, 10);
        for (int step = 1; step <= 5; step++) {
            // Idling advances SystemClock by 20 ms, so each move carries a later event time.
            Screens.idle(20);
            Screens.pinch(monitor, MotionEvent.ACTION_MOVE, 100 - 40 * step, 300 + 40 * step, 10);
        }
        Screens.pinch(monitor, MotionEvent.ACTION_POINTER_UP | (1 << 8), -100, 500, 10);
        Screens.touch(monitor, MotionEvent.ACTION_UP, -100, 10);
        assertTrue(game.getFloat("stats_scale", -1) > scale);
    }

    @Test
    public void holdingTheMonitorOpensItsSettings() {
        GameNatives.stats = new float[]{60, 30, 1800, 50, 600, 1, 60};
        StatsOverlayView monitor = find(start(new Intent(app, NarutoActivity.class)),
                StatsOverlayView.class);
        Screens.idle(1000);
        // Holding still for 600 ms of looper time counts as a long press; after the release, the
        // settings dialog is the latest dialog.
        Screens.touch(monitor, MotionEvent.ACTION_DOWN, 10, 10);
        Screens.idle(600);
        Screens.touch(monitor, MotionEvent.ACTION_UP, 10, 10);
        Dialog settings = ShadowDialog.getLatestDialog();
        View sheet = settings.getWindow().getDecorView();
        assertNotNull(Screens.text(sheet, "Performance monitor"));

        List<ChipGroup> rows = new ArrayList<>();
        collect(sheet, rows);
        // SHOW IN GAME, STYLE, SIZE, OPACITY, BACKGROUND
        ChipGroup size = rows.get(2);
        // The fourth size chip (index 3) stores stats_size 3 and puts any pinched scale back to 1.
        Screens.touch(size, MotionEvent.ACTION_UP, size.chipCenterX(3), 5);
        assertEquals(3, game.getInt("stats_size", -1));
        assertEquals(1f, game.getFloat("stats_scale", -1), 0);
        ChipGroup opacity = rows.get(3);
        // The third opacity chip (index 2) stores an opacity of 50.
        Screens.touch(opacity, MotionEvent.ACTION_UP, opacity.chipCenterX(2), 5);
        assertEquals(50, game.getInt("stats_opacity", -1));
        Screens.text(sheet, "CPU %").performClick();
        assertTrue(game.getBoolean("stats_item_cpu", false));
        Screens.text(sheet, "Done").performClick();
        assertTrue(!settings.isShowing());
    }

    private static void collect(View view, List<ChipGroup> rows) {
        // Walks the tree in pre-order, so the list follows the sheet's view order, which the fixed
        // row indices rely on.
        if (view instanceof ChipGroup) rows.add((ChipGroup) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    @Test
    public void defaultsAreSeededOnceAndNeverOverTheUsers() {
        // The touch-pad layout is kept in a separate 'mxpad' preferences file.
        SharedPreferences pad = app.getSharedPreferences("mxpad", Context.MODE_PRIVATE);
        // The first start on empty preferences seeds layout_ver 4, the a_x button position, the
        // monitor's x as a fraction of the longer screen side, and menu_stats on.
        start(new Intent(app, NarutoActivity.class));
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        assertEquals(4, pad.getInt("layout_ver", 0));
        assertEquals(0.84134614f, pad.getFloat("a_x", -1), 0);
        // Because stats_x is taken from the longer side, the same fraction applies whichever side
        // is the width.
        assertEquals(Math.max(dm.widthPixels, dm.heightPixels) * 0.8940805f,
                game.getFloat("stats_x", -1), 0.01f);
        assertTrue(game.getBoolean("menu_stats", false));

        // The second start must keep every value the user changed, including menu_stats false.
        // Reading it with a default of true also catches the key being removed.
        pad.edit().putFloat("a_x", 0.5f).commit();
        game.edit().putFloat("stats_x", 10f).putBoolean("menu_stats", false).commit();
        start(new Intent(app, NarutoActivity.class));
        assertEquals(0.5f, pad.getFloat("a_x", -1), 0);
        assertEquals(10f, game.getFloat("stats_x", -1), 0);
        assertNotEquals(true, game.getBoolean("menu_stats", true));
    }
}
