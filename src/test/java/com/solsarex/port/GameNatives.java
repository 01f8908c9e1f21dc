/*
 * Robolectric routes NarutoActivity's native touch, stretch, stats and key-value calls to the
 * static methods here. They append to shared static lists or return the preset stats array. Tests
 * call reset first so nothing carries over, then read touches, calls, buttons or last.
 */
package com.solsarex.port;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Stands where the native game is: records what NarutoActivity hands it. */
@Implements(NarutoActivity.class)
public class GameNatives extends ShadowActivity {
    /**
     * Each nativeSetTouch call adds one seven-int array, in call order: the button state first,
     * then the six axis values as passed.
     */
    static final List<int[]> touches = new ArrayList<>();
    static final List<String> calls = new ArrayList<>();
    static float[] stats;

    static void reset() {
        touches.clear();
        calls.clear();
        stats = null;
    }

    /** The last button state the game received. */
    static int buttons() {
        return touches.isEmpty() ? 0 : touches.get(touches.size() - 1)[0];
    }

    /**
     * Throws when nothing has been recorded; buttons returns 0 in that case instead.
     */
    static int[] last() {
        return touches.get(touches.size() - 1);
    }

    @Implementation
    protected static void nativeSetTouch(int buttons, int lx, int ly, int rx, int ry, int lt, int rt) {
        touches.add(new int[]{buttons, lx, ly, rx, ry, lt, rt});
    }

    @Implementation
    protected static void nativeSetStretch(boolean enabled) {
        calls.add("stretch " + enabled);
    }

    @Implementation
    protected static float[] nativeStatsValues() {
        // Returns whatever the test stored beforehand, and null after reset.
        return stats;
    }

    @Implementation
    protected static boolean nativeShadowSet(String key, String value) {
        calls.add(key + "=" + value);
        return true;
    }
}
