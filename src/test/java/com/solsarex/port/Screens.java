/*
 * Helpers shared by the tests: recursive searches of a view tree by type or text, and collection
 * of dialog text. Also main-looper idling and waiting, forced drawing, and synthetic one- and
 * two-finger MotionEvents. gameFolder builds a complete game folder from MxArquivos's own file
 * list. The methods are static and keep no state. Time advances through ShadowLooper idling, which
 * also moves SystemClock, so the touch timestamps follow it.
 */
package com.solsarex.port;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** What the tests use to look at and touch the screens. */
final class Screens {
    private Screens() {
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: the root itself counts, and the first match in child order
        // wins; null when none matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown TextView whose text contains the given words, or null. */
    static TextView text(View root, String words) {
        // Uses a case-sensitive substring match and returns the first TextView found in pre-order.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(words)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = text(group.getChildAt(i), words);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the latest dialog, MxAviso's drawn title included; "" with none shown. */
    static String notice() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed or absent dialog gives an empty string, so contains checks on it fail
        // instead of throwing.
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder all = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        // Matched by simple class name alone, so any class called Tab must have a String field
        // named title.
        if (view.getClass().getSimpleName().equals("Tab")) {
            all.append((String) ReflectionHelpers.getField(view, "title")).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due by then.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for work on other threads (downloads, imports), running the main looper meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows at most 200 rounds of 25 ms, about 5 s in all; the assertion then fails if the
        // condition still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
        // What the other thread posted last runs too.
        ShadowLooper.idleMainLooper();
    }

    /** Draws the view once, as a frame would; some views place their touch areas there. */
    static void draw(View view) {
        // createBitmap rejects a zero width or height, so a view not yet laid out draws into a 1 x
        // 1 bitmap.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()),
                Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // downTime and eventTime are both the current uptime, with no meta state; the event goes
        // straight to the view, skipping the activity.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // After dispatch, the event is handed back to MotionEvent's pool.
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** A two-finger event; the fingers sit at (x0, y) and (x1, y). */
    static void pinch(View view, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(),
                new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i].x = i == 0 ? x0 : x1;
            at[i].y = y;
            at[i].pressure = 1;
            at[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Pointer count 2, meta and button state 0, x and y precision 1, and device, edge flags,
        // source and flags 0. The action carries a pointer index only when the caller shifts one
        // in.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0,
                0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Each file the game needs, at its listed size (sparse), in a new folder. */
    static File gameFolder(File dir) throws IOException {
        // mkdirs returns false for a folder that already exists, hence the isDirectory fallback.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        // ARQUIVOS rows are pairs of name and size; the size must be a boxed Long for the cast
        // below to succeed.
        for (Object[] file : (Object[][]) ReflectionHelpers.getStaticField(MxArquivos.class,
                "ARQUIVOS")) {
            try (RandomAccessFile out = new RandomAccessFile(new File(dir, (String) file[0]),
                    "rw")) {
                // setLength grows the new file without writing data, so tests that cut or delete a
                // file afterwards start from exactly the listed sizes.
                out.setLength((long) file[1]);
            }
        }
        return dir;
    }
}
