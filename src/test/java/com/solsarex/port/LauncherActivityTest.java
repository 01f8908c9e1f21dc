/*
 * Drives LauncherActivity through Robolectric in a landscape 780x360dp configuration. Each test
 * builds the activity with start and finds its views by type or text through Screens. It then acts
 * on them and checks the saved 'naruto' preferences, started intents, dialog text or private
 * fields. The folder tests rely on Screens.gameFolder to lay out the required files under the
 * emulated shared storage that setUp adds. The last three tests exercise MxBgVideo, MxTv and
 * ThemeFx directly.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class LauncherActivityTest {

    /**
     * This is the same 'naruto' preferences file the game activity reads, so tests can seed values
     * before a start and check what the launcher saved.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // A device has its shared storage; Robolectric starts with none.
        ShadowEnvironment.addExternalDir("emulated");
        preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("naruto", Context.MODE_PRIVATE);
    }

    private static LauncherActivity start() {
        // setup runs the activity through create, start, resume and a visible window; the 100 ms
        // idle then lets main-looper work due that soon run before the test looks at the screen.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Screens.idle(100);
        return launcher;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static String label(Activity launcher) {
        // PlayButton keeps its caption in a field named label, so the test reads that field by
        // reflection to learn what the button currently offers.
        return ReflectionHelpers.getField(Screens.find(root(launcher), PlayButton.class), "label");
    }

    private static Uri tree(String documentId) {
        // Builds the URI the system folder picker returns for a tree. Uri.encode escapes the colon
        // and the space, so 'primary:PES 2013' becomes primary%3APES%202013. The folder test
        // expects the launcher to turn that into the 'PES 2013' folder under external storage.
        return Uri.parse("content://com.android.externalstorage.documents/tree/"
                + Uri.encode(documentId));
    }

    @Test
    public void startsWithItsPartsAndAsksForTheFolder() {
        LauncherActivity launcher = start();
        View root = root(launcher);
        // Every overlay and control must be present somewhere under the decor view; the class's
        // simple name is the failure message, so a missing part is named.
        for (Class<? extends View> part : new Class[]{ThemeBackgroundView.class, MxBgVideo.class,
                MxTv.class, ThemeFx.class, FitLayout.class, TitleView.class,
                ShadowBadgeView.class, TrailerPanel.class, ChipGroup.class, ThemeSwitch.class,
                PlayButton.class}) {
            assertNotNull(part.getSimpleName(), Screens.find(root, part));
        }
        for (String button : new String[]{"GAME FOLDER", "GPU DRIVER", "LOGS"}) {
            assertNotNull(button, Screens.text(root, button));
        }
        // With no saved gameDirectory, the main button asks for a folder instead of offering PLAY.
        assertEquals("CHOOSE FOLDER", label(launcher));
    }

    @Test
    public void choosingTheFolderChecksItsFiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_IGNORED makes all-files access look ungranted, so the first click must start the
        // system settings page rather than the picker.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        LauncherActivity launcher = start();
        ShadowActivity screen = shadowOf(launcher);
        // Without all-files access the game could not read the folder: that setting opens first.
        Screens.text(root(launcher), "GAME FOLDER").performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                screen.getNextStartedActivity().getAction());

        // Once access is allowed, the same button opens the document-tree picker, and the chosen
        // tree is saved as a plain file path.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Lays down every required file at its listed size, so this first choice passes the check.
        File folder = Screens.gameFolder(new File(Environment.getExternalStorageDirectory(), "PES 2013"));
        Screens.text(root(launcher), "GAME FOLDER").performClick();
        Intent ask = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
        // receiveResult hands the picker's answer back to the launcher as if the user had chosen
        // the folder.
        screen.receiveResult(ask, Activity.RESULT_OK, new Intent().setData(tree("primary:PES 2013")));
        assertEquals(folder.getPath(), preferences.getString("gameDirectory", null));
        assertEquals("PLAY", label(launcher));

        // Removing one file and cutting another to 1024 bytes gives exactly two problems: one
        // missing and one incomplete. The notice must name both, and the button goes back to
        // asking for a folder.
        assertTrue(new File(folder, "dt0a.img").delete());
        try (RandomAccessFile cut = new RandomAccessFile(new File(folder, "dt11.img"), "rw")) {
            cut.setLength(1024);
        }
        Screens.text(root(launcher), "GAME FOLDER").performClick();
        screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(tree("primary:PES 2013")));
        // Idling lets any work the check posted finish before the latest dialog's text is read.
        Screens.idle(100);
        String notice = Screens.notice();
        assertTrue(notice, notice.contains("2 game files have problems"));
        assertTrue(notice, notice.contains("Missing file: dt0a.img."));
        assertTrue(notice, notice.contains("copying was interrupted): dt11.img."));
        assertEquals("CHOOSE FOLDER", label(launcher));
    }

    @Test
    public void playStartsTheGameWithTheFolder() throws Exception {
        File folder = Screens.gameFolder(new File(Environment.getExternalStorageDirectory(), "PES"));
        // commit writes synchronously, so the folder is saved before the launcher reads it during
        // creation.
        preferences.edit().putString("gameDirectory", folder.getPath()).commit();
        LauncherActivity launcher = start();
        Screens.find(root(launcher), PlayButton.class).performClick();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NarutoActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(folder.getPath(), game.getStringExtra("gameDirectory"));
        // REORDER_TO_FRONT brings an already running game activity forward instead of stacking a
        // second one.
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void frameGenerationAndStretchReachTheGame() {
        LauncherActivity launcher = start();
        ChipGroup framegen = Screens.find(root(launcher), ChipGroup.class);
        // Only ACTION_UP is sent; it must select the chip at index 2, which is expected to store
        // framegen_playing 3, and a touch at (5, 5) on the switch turns stretch on.
        Screens.touch(framegen, MotionEvent.ACTION_UP, framegen.chipCenterX(2), 5);
        Screens.touch(Screens.find(root(launcher), ThemeSwitch.class), MotionEvent.ACTION_UP, 5, 5);
        assertEquals(3, preferences.getInt("framegen_playing", 1));
        assertTrue(preferences.getBoolean("stretch", false));

        // With frame generation the game asks for the fastest mode at its resolution.
        Display display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);
        int w = display.getMode().getPhysicalWidth();
        int h = display.getMode().getPhysicalHeight();
        // Modes 1 and 2 match the current physical size at 60 and 120 Hz. Mode 3 is faster at 144
        // Hz but twice the size. Picking id 2 shows the game keeps its resolution and takes the
        // highest rate among the modes of that size.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, w, h, 60), new Display.Mode(2, w, h, 120),
                new Display.Mode(3, w * 2, h * 2, 144));
        NarutoActivity game = Robolectric.buildActivity(NarutoActivity.class).setup().get();
        assertEquals(2, game.getWindow().getAttributes().preferredDisplayModeId);
        // The stretch choice made on the launcher reaches the game's nativeSetStretch, which
        // GameNatives records as the text 'stretch true'.
        assertTrue(GameNatives.calls.contains("stretch true"));
    }

    @Test
    public void backgroundVideoPlaysAfterAPauseWhileItPrepares() {
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        // MediaInfo(1000, 500) registers the trailer as 1000 ms long with a 500 ms preparation
        // delay, so the player stays in PREPARING until the looper's clock passes 500 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://"
                + app.getPackageName() + "/" + R.raw.trailer_jogo)),
                new ShadowMediaPlayer.MediaInfo(1000, 500));
        MxBgVideo video = Screens.find(root(launcher.get()), MxBgVideo.class);
        // Drawn on a device, the view hands its surface over; the video starts preparing then.
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 50);
        MediaPlayer player = ReflectionHelpers.getField(video, "player");
        // As on a device, a call the player's state does not allow puts it in its error state.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Pausing and resuming during preparation must neither call a method that PREPARING
        // forbids nor restart anything. The state stays PREPARING, and after 600 ms, past the 500
        // ms delay, the player must be playing.
        launcher.pause().resume();
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());
        Screens.idle(600);
        assertTrue(player.isPlaying());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tvKeepsItsPadAndGlassEveryFrame() {
        // A white menu fills the TV's picture, so any darkening shows up as a red channel below
        // 255.
        View menu = new View(RuntimeEnvironment.getApplication());
        menu.setBackgroundColor(Color.WHITE);
        MxTv tv = new MxTv(RuntimeEnvironment.getApplication(), menu, 16f / 9f);
        Bitmap frame = null;
        // Runs two full measure, layout, idle and draw passes, each into a fresh bitmap. The
        // checks read only the second frame, so what MxTv paints must survive a redraw, not just
        // the first pass.
        for (int i = 0; i < 2; i++) {
            frame = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
            tv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            tv.layout(0, 0, 800, 400);
            Screens.idle(100);
            tv.draw(new Canvas(frame));
        }
        // MxTv's private pad and screen rectangles give the positions where pixels are sampled.
        RectF pad = ReflectionHelpers.getField(tv, "pad");
        RectF screen = ReflectionHelpers.getField(tv, "screen");
        // The pad's centre must be fully opaque, alpha 255, on the second frame.
        assertEquals(255, Color.alpha(frame.getPixel((int) pad.centerX(), (int) pad.centerY())));
        // The vignette darkens the white picture towards the glass's edge.
        int edge = frame.getPixel((int) screen.left + 3, (int) screen.centerY());
        assertTrue(Integer.toHexString(edge), Color.red(edge) < 220);
    }

    @Test
    public void chalkRingsGrowWhereTheyStart() throws Exception {
        ThemeFx fx = Screens.find(root(start()), ThemeFx.class);
        // CHALK starts at (100, 100). The main looper is not idled here, so the real 20 ms sleeps
        // between the three draws are what let time move on for the effect.
        fx.play(ThemeFx.Fx.CHALK, 100, 100);
        for (int i = 0; i < 3; i++) {
            Thread.sleep(20);
            Screens.draw(fx);
        }
        List<?> live = ReflectionHelpers.getField(fx, "live");
        // Takes the first live particle whose kind field is 3 and requires it to keep the start x
        // of 100 exactly, with zero tolerance; get throws if no such particle is live.
        Object ring = live.stream().filter(p -> (int) ReflectionHelpers.getField(p, "kind") == 3)
                .findFirst().get();
        assertEquals(100f, (float) ReflectionHelpers.getField(ring, "x"), 0f);
    }
}
