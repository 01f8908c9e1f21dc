package com.solsarex.port;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the launcher, then the game screen, in Robolectric on a
 * landscape phone screen and saves a screenshot of each under target/screens. Not part of the
 * test suite; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Starting LauncherActivity; release server: "
                + System.getProperty("updater.api"));
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The update check runs on its own thread; its banner slides in after almost a second.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
        Screens.idle(2000);
        System.out.println("Saved " + shoot(launcher, "launcher.png"));

        System.out.println("Starting NarutoActivity with the SDL stand-in");
        Activity game = Robolectric.buildActivity(NarutoActivity.class).setup().get();
        Screens.idle(2000);
        System.out.println("Saved " + shoot(game, "game.png"));
    }

    private static File shoot(Activity activity, String name) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
