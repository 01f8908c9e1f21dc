package org.libsdl.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Arrays;

/**
 * Stand-in for SDL's Java glue. SDL and the native game engine behind it cannot be had here, so
 * this keeps only what NarutoActivity uses: it asks the subclass for its libraries and arguments
 * as SDL's start does, logs what the game would receive, and shows a plain view where the game's
 * surface would be. Nothing is loaded, so the libraries are never marked broken.
 */
public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "libraries: " + Arrays.toString(getLibraries()));
        Log.v(TAG, "arguments: " + Arrays.toString(getArguments()));
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
    }
}
