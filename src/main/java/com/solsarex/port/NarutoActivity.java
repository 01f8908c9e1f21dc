/*
 * Hosts the SDL game surface and layers Android views over it: a touch-controls view whose state
 * is sent to native code, a draggable editor panel for that layout, a stats overlay refreshed once
 * a second from native values, and a shadow panel added last. Preferences under "naruto" supply
 * the game directory, the stretch flag, a refresh-rate request and whether touch stays visible
 * with a controller. An input-device listener, plus a check on every key and motion event,
 * switches controller mode, which hides the touch layer and the shadow panel. onCreate builds
 * controls, then the editor panel, then the shadow panel, and only then checks for controllers,
 * because each later step reads the views made before it.
 */
package com.solsarex.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.libsdl.app.SDLActivity;

public class NarutoActivity extends SDLActivity {

    /**
     * Preference key read at startup in onCreate and written in onStretch, so a stretch toggle
     * persists across launches.
     */
    private static final String KEY_STRETCH = "stretch";

    private SharedPreferences preferences;

    private TouchControlsView controls;

    private ShadowPanel shadowPanel;

    private LinearLayout editorPanel;

    private TextView editorTitle;

    private TextView sizeLabel;

    private SeekBar sizeBar;

    private TextView hideButton;

    /**
     * Mirrors the off flag last reported for the current selection. The Hide button sends its
     * inverse, and the onSelection callback then updates it through updateEditorPanel.
     */
    private boolean selectionOff;

    private StatsOverlayView statsView;

    /**
     * Main-looper handler shared by the stats loop, the delayed stretch call and the input-device
     * listener, so all of them run on the UI thread.
     */
    private final Handler statsHandler = new Handler(Looper.getMainLooper());

    /**
     * Polls native stats every 1000 ms by re-posting itself after each update. If the native
     * method is not linked, it returns before re-posting, so the loop ends for good after the
     * first failure.
     */
    private final Runnable statsUpdater = new Runnable() {
        public void run() {
            float[] values;
            try {
                values = nativeStatsValues();
            } catch (UnsatisfiedLinkError _error) {
                return;
            }
            statsView.setValues(values);
            statsHandler.postDelayed(this, 1000);
        }
    };

    private InputManager inputManager;

    /**
     * True while an external controller is treated as connected. It starts false and only
     * setControllerMode changes it.
     */
    private boolean controllerMode;

    /**
     * Accepts only physical, external devices whose source mask holds every bit of the gamepad or
     * joystick source constant, not just some overlap. Built-in keys and virtual devices never
     * count.
     */
    private static boolean isController(InputDevice device) {
        if (device == null || device.isVirtual() || !device.isExternal()) {
            return false;
        }

        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Any add, remove or change rescans every device, so removing the last controller turns
     * controller mode off again.
     */
    private final InputManager.InputDeviceListener controllerListener = new InputManager.InputDeviceListener() {
        public void onInputDeviceAdded(int deviceId) {
            updateControllerMode();
        }

        public void onInputDeviceRemoved(int deviceId) {
            updateControllerMode();
        }

        public void onInputDeviceChanged(int deviceId) {
            updateControllerMode();
        }
    };

    /**
     * Ignores calls made before controls exists and calls that would not change the mode, so
     * applyControllerMode runs once per real transition.
     */
    private void setControllerMode(boolean enabled) {
        if (controls == null || enabled == controllerMode) {
            return;
        }

        controllerMode = enabled;
        applyControllerMode();
    }

    /**
     * Controller mode is on while at least one connected device passes isController. An empty
     * device list turns it off.
     */
    private void updateControllerMode() {
        boolean found = false;
        for (int deviceId : InputDevice.getDeviceIds()) {
            if (isController(InputDevice.getDevice(deviceId))) {
                found = true;
                break;
            }
        }
        setControllerMode(found);
    }

    /**
     * With a controller present and "touch_with_controller" unset (default false), editing is
     * closed and releaseAll is called before both views go GONE, since a hidden view gets no later
     * touch-up to clear held input. Otherwise both views are shown and the shadow panel is woken.
     * ShadowPanel is also given this method as a callback.
     */
    private void applyControllerMode() {
        if (controls == null) {
            return;
        }

        boolean hide = controllerMode
            && !preferences.getBoolean("touch_with_controller", false);
        if (hide) {
            controls.setEditing(false);
            controls.releaseAll();
        }

        int visibility = hide ? View.GONE : View.VISIBLE;
        controls.setVisibility(visibility);
        shadowPanel.setVisibility(visibility);
        if (!hide) {
            shadowPanel.wake();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A controller event can arrive before the listener reports the device, so the first such
        // event switches the mode on here. These overrides never switch it off; that is left to
        // updateControllerMode. Every event still goes on to SDL.
        if (!controllerMode && isController(event.getDevice())) {
            setControllerMode(true);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (!controllerMode && isController(event.getDevice())) {
            setControllerMode(true);
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Converts density-independent pixels to whole pixels, for example dp(14) on a 2.0-density
     * screen is 28.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * Needs controls to be built already, because the opacity bar reads controls.getOpacity(). The
     * panel starts GONE and only onEditing shows it.
     */
    private void buildEditorPanel() {
        editorPanel = new LinearLayout(this);
        editorPanel.setOrientation(LinearLayout.VERTICAL);
        editorPanel.setPadding(dp(14), dp(10), dp(14), dp(10));

        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xEE1E120C);
        panelBg.setCornerRadius(dp(16));
        panelBg.setStroke(dp(1), 0x88E8C07A);
        editorPanel.setBackground(panelBg);
        editorPanel.setVisibility(View.GONE);

        editorTitle = editorText("", 13, 0xFFF3D9A2);
        editorTitle.setTypeface(Typeface.DEFAULT_BOLD);
        editorPanel.addView(editorTitle);
        editorPanel.addView(editorText(
            "Drag the buttons. Drag the rectangle corners to resize the analog stick area.",
            10, 0xAAFFFFFF));

        sizeLabel = editorText("Size of all buttons (tap a button to adjust it individually)",
            11, 0xDDF3D9A2);
        editorPanel.addView(sizeLabel);
        sizeBar = new SeekBar(this);
        // Progress 0 to 150 maps to scale 0.5 to 2.0 (0.5 + progress/100), so progress 50 is scale
        // 1.0; updateEditorPanel applies the inverse. Only user drags are forwarded, so that
        // method's setProgress calls do not feed back into controls.
        sizeBar.setMax(150);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    controls.setSelectedScale(0.5f + progress / 100f);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        editorPanel.addView(sizeBar);

        editorPanel.addView(editorText("Control opacity", 11, 0xDDF3D9A2));
        SeekBar opacityBar = new SeekBar(this);
        // Progress 0 to 85 maps to opacity 0.15 to 1.0. An opacity of 0.6 gives progress 45, and
        // the bar is set that way here and after a reset.
        opacityBar.setMax(85);
        opacityBar.setProgress(Math.round((controls.getOpacity() - 0.15f) * 100f));
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    controls.setOpacity(0.15f + progress / 100f);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        editorPanel.addView(opacityBar);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        hideButton = editorButton("Hide", v -> controls.setSelectedOff(!selectionOff));
        // After resetLayout the opacity bar is re-read from controls, so it matches whatever
        // opacity the reset leaves.
        TextView reset = editorButton("Restore defaults", v -> {
            controls.resetLayout();
            opacityBar.setProgress(Math.round((controls.getOpacity() - 0.15f) * 100f));
        });
        TextView done = editorButton("Done", v -> controls.setEditing(false));
        LinearLayout.LayoutParams bp =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.setMargins(dp(4), dp(6), dp(4), 0);
        buttons.addView(hideButton, bp);
        buttons.addView(reset, new LinearLayout.LayoutParams(bp));
        buttons.addView(done, new LinearLayout.LayoutParams(bp));
        editorPanel.addView(buttons);

        // Holds the finger's offset from the panel's top-left corner at touch-down, in raw screen
        // coordinates, so the panel moves with the finger instead of jumping to it.
        float[] grab = new float[2];
        editorTitle.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    grab[0] = e.getRawX() - editorPanel.getX();
                    grab[1] = e.getRawY() - editorPanel.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    editorPanel.setX(e.getRawX() - grab[0]);
                    editorPanel.setY(e.getRawY() - grab[1]);
                    if (editorPanel.getParent() != null) {
                        // The parent recomputes its transparent region for the new position, as is
                        // also done for the stats overlay, because these views sit over the SDL
                        // surface.
                        editorPanel.getParent().requestTransparentRegion(editorPanel);
                    }
                    break;
                default:
                    break;
            }
            return true;
        });

        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(dp(330),
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        wp.topMargin = dp(64);
        addContentView(editorPanel, wp);
        // Starts in whole-layout mode: no selection, size 1.0 (progress 50), and Hide disabled.
        updateEditorPanel(null, 1f, false, false);
    }

    private TextView editorButton(String text, View.OnClickListener action) {
        TextView tv = editorText(text, 12, 0xFF3A1A10);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE8C07A);
        bg.setCornerRadius(dp(14));
        tv.setBackground(bg);
        tv.setOnClickListener(action);
        return tv;
    }

    private TextView editorText(String text, float sp, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        return tv;
    }

    /**
     * A null selection means the size bar applies to all buttons. When hideable is false, the Hide
     * button is disabled and dimmed to 40% alpha. When off is true, its label reads Show.
     */
    private void updateEditorPanel(String selection, float size, boolean off, boolean hideable) {
        selectionOff = off;
        editorTitle.setText(selection == null ? "Edit controls  ✥"
            : "Selected: " + selection + "  ✥");
        sizeLabel.setText(selection == null
            ? "Size of all buttons (tap a button to adjust it individually)"
            : "Size: " + selection);
        sizeBar.setEnabled(true);
        sizeBar.setProgress(Math.round((size - 0.5f) * 100f));
        hideButton.setText(off ? "Show" : "Hide");
        hideButton.setEnabled(hideable);
        hideButton.setAlpha(hideable ? 1f : 0.4f);
    }

    @Override
    protected String[] getLibraries() {
        try {
            System.loadLibrary("ffmpeg");
        } catch (UnsatisfiedLinkError ignored) {
        }
        return new String[]{"main"};
    }

    @Override
    protected String[] getArguments() {
        String dir = getIntent().getStringExtra("gameDirectory");
        if (dir == null) {
            dir = getSharedPreferences("naruto", Context.MODE_PRIVATE)
                .getString("gameDirectory", null);
        }
        return dir != null ? new String[]{dir} : new String[0];
    }

    @Override
    public void onBackPressed() {
        if (controls != null && controls.isEditing()) {
            controls.setEditing(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When SDL failed to load its libraries, none of the overlays are built. This is why other
        // methods check controls and inputManager for null.
        if (mBrokenLibraries) {
            return;
        }
        preferences = getSharedPreferences("naruto", Context.MODE_PRIVATE);
        boolean stretch = preferences.getBoolean(KEY_STRETCH, false);
        requestFastestRefreshRate(preferences.getInt("framegen_playing", 1));
        // Every native call in this class is wrapped in an UnsatisfiedLinkError catch, so the
        // Android views keep working when a native symbol is missing.
        try {
            nativeSetStretch(stretch);
        } catch (UnsatisfiedLinkError ignored) {
        }
        // Bridges touch-control events. onState forwards the button, two stick pairs and two
        // trigger values to native code as given. onEditing shows or hides the editor panel,
        // onSelection refreshes it, and onStretch stores the flag and pushes it through both
        // native calls.
        controls = new TouchControlsView(this, new TouchControlsView.Listener() {
            @Override
            public void onState(int buttons, int stickX, int stickY, int rightX,
                                int rightY, int lt, int rt) {
                try {
                    nativeSetTouch(buttons, stickX, stickY, rightX, rightY, lt, rt);
                } catch (UnsatisfiedLinkError ignored) {
                }
            }

            @Override
            public void onEditing(boolean active) {
                editorPanel.setVisibility(active ? View.VISIBLE : View.GONE);
                // shadowPanel is created after controls, so it can still be null here.
                if (shadowPanel != null) {
                    shadowPanel.wake();
                }
            }

            @Override
            public void onSelection(String name, float size, boolean off, boolean hideable) {
                updateEditorPanel(name, size, off, hideable);
            }

            @Override
            public void onStretch(boolean enabled) {
                preferences.edit().putBoolean(KEY_STRETCH, enabled).apply();
                try {
                    nativeSetStretch(enabled);
                } catch (UnsatisfiedLinkError ignored) {
                }
                try {
                    nativeShadowSet("renut_present_stretch", enabled ? "true" : "false");
                } catch (UnsatisfiedLinkError ignored) {
                }
            }
        }, stretch);
        addContentView(controls, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        buildEditorPanel();

        statsView = new StatsOverlayView(this, preferences);
        statsView.setVisibility(View.GONE);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
            statsView.preferredWidth(), statsView.preferredHeight(),
            Gravity.TOP | Gravity.START);
        addContentView(statsView, sp);
        // Runs after layout, when the parent's size is known. It centers the overlay horizontally
        // at one sixth of the height, then calls restorePosition last, so any position that sets
        // wins over this default.
        statsView.post(() -> {
            ViewGroup parent = (ViewGroup) statsView.getParent();
            statsView.setX((parent.getWidth() - statsView.getWidth()) / 2f);
            statsView.setY(parent.getHeight() / 6f);
            parent.requestTransparentRegion(statsView);
            statsView.restorePosition();
        });
        // The first stats poll happens one second after creation.
        statsHandler.postDelayed(statsUpdater, 1000);

        // Added after the other views, so it draws above them. Its first callback toggles editing
        // mode.
        shadowPanel = new ShadowPanel(this,
            () -> controls.setEditing(!controls.isEditing()),
            this::applyControllerMode, preferences);
        addContentView(shadowPanel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // When stretch was saved as on, the same value also goes to nativeShadowSet three seconds
        // after start, in addition to the nativeSetStretch call above.
        if (stretch) {
            statsHandler.postDelayed(() -> {
                try {
                    nativeShadowSet("renut_present_stretch", "true");
                } catch (UnsatisfiedLinkError ignored) {
                }
            }, 3000);
        }

        // Registered only after every view exists, because applyControllerMode touches
        // shadowPanel. The listener runs on statsHandler's main looper. The first scan then sets
        // the mode for controllers that are already plugged in.
        inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        inputManager.registerInputDeviceListener(controllerListener, statsHandler);
        updateControllerMode();
    }

    /**
     * Runs only when "framegen_playing" is 2 or more (default 1). Among modes with the current
     * physical resolution, it keeps the highest refresh rate. With 1080x2400 at 60 and 120 Hz plus
     * 720x1600 at 144 Hz, it picks 1080x2400 at 120 Hz. Runtime failures leave the window's mode
     * unchanged.
     */
    private void requestFastestRefreshRate(int framegen) {
        if (framegen < 2) {
            return;
        }
        try {
            Display display = getDisplay();
            Display.Mode current = display.getMode();
            // Pick the highest refresh rate available at the current resolution.
            Display.Mode best = current;
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()
                        && mode.getRefreshRate() > best.getRefreshRate()) {
                    best = mode;
                }
            }
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(attributes);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Implemented in a library loaded through SDL; every caller catches UnsatisfiedLinkError.
     */
    private static native void nativeSetTouch(int buttons, int stickX, int stickY, int rightX,
                                              int rightY, int lt, int rt);

    private static native void nativeSetStretch(boolean enabled);

    private static native float[] nativeStatsValues();

    private static native boolean nativeShadowSet(String key, String value);

    @Override
    protected void onDestroy() {
        // Stops the stats loop and the device listener before SDL teardown, so neither one reaches
        // the views of a destroyed activity.
        statsHandler.removeCallbacks(statsUpdater);
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(controllerListener);
        }
        super.onDestroy();
    }
}
