/*
 * Full-size overlay holding one round emblem; a touch that starts outside the emblem is refused so
 * it reaches the views beneath. The emblem's listener tells a drag from a tap. A drag moves the
 * emblem within the panel and stores its position in the preferences. A tap opens a popup whose
 * first item runs onTap, and whose second flips the touch-with-controller flag, shows a toast and
 * runs onTouchWithController. wake restores full opacity and restarts a ten-second timer, after
 * which the emblem fades to 40% over 400 ms; touches and menu actions call it.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

/**
 * Overlay holding a draggable Shadow LL emblem that opens the button editor and the
 * touch/controller menu.
 */
final class ShadowPanel extends FrameLayout {
    /**
     * Package-visible preference key for the flag toggled by the menu's second item.
     */
    static final String KEY_TOUCH_WITH_CONTROLLER = "touch_with_controller";

    private static final String KEY_EMBLEM_X = "shadow_emblem_x";
    private static final String KEY_EMBLEM_Y = "shadow_emblem_y";
    private static final int PURPLE = 0xFFA43CFF;

    private final SharedPreferences preferences;
    private final Runnable onTap;
    private final Runnable onTouchWithController;
    private final ImageView emblem;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by wake on the main-thread handler; only one copy is pending at a time.
     */
    private final Runnable fade = new Runnable() {
        @Override public void run() {
            emblem.animate().alpha(0.4f).setDuration(400).start();
        }
    };

    ShadowPanel(Activity activity, Runnable onTap, Runnable onTouchWithController,
                SharedPreferences preferences) {
        super(activity);
        this.onTap = onTap;
        this.onTouchWithController = onTouchWithController;
        this.preferences = preferences;

        emblem = new ImageView(activity);
        emblem.setImageResource(R.drawable.shadow_ll);
        emblem.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(0xCC0B0812);
        shape.setStroke(dp(2), PURPLE);
        emblem.setBackground(shape);
        emblem.setPadding(dp(4), dp(4), dp(4), dp(4));
        addView(emblem, new LayoutParams(dp(54), dp(54)));
        emblem.setOnTouchListener(new EmblemDrag());
        // Deferred with post so placement runs after construction, since during it the panel and
        // emblem still have zero size.
        post(this::placeEmblem);
        wake();
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    private void placeEmblem() {
        float x = preferences.getFloat(KEY_EMBLEM_X, -1f);
        float y = preferences.getFloat(KEY_EMBLEM_Y, -1f);
        // The -1 defaults mean no saved position; the fallback is the top-right corner 12dp in,
        // e.g. width 1080, emblem 162 px and 36 px margin at density 3 give x 882.
        if (x < 0 || y < 0) { x = getWidth() - emblem.getWidth() - dp(12); y = dp(12); }
        // Clamping keeps a saved position inside a panel that is now smaller than when it was
        // saved.
        emblem.setX(Math.max(0, Math.min(x, getWidth() - emblem.getWidth())));
        emblem.setY(Math.max(0, Math.min(y, getHeight() - emblem.getHeight())));
        // Asks the parent chain to recompute transparent regions now that the emblem has moved.
        requestTransparentRegion(emblem);
    }

    private void showMenu() {
        PopupMenu menu = new PopupMenu(getContext(), emblem);
        menu.getMenu().add(0, 1, 0, "Edit buttons");
        menu.getMenu().add(0, 2, 1, "Touch + gamepad")
                .setCheckable(true)
                .setChecked(preferences.getBoolean(KEY_TOUCH_WITH_CONTROLLER, false));
        // Id 1 opens the editor; any other id is treated as the toggle.
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                onTap.run();
            } else {
                // Negates the stored value rather than the menu item's checked state, so
                // preferences stay the single source.
                boolean enabled = !preferences.getBoolean(KEY_TOUCH_WITH_CONTROLLER, false);
                preferences.edit().putBoolean(KEY_TOUCH_WITH_CONTROLLER, enabled).apply();
                Toast.makeText(getContext(), enabled
                                ? "Touch + gamepad: keep touch buttons visible when a gamepad is connected."
                                : "Gamepad only: hide touch buttons when a gamepad is connected.",
                        Toast.LENGTH_SHORT).show();
                onTouchWithController.run();
            }
            wake();
            return true;
        });
        menu.show();
    }

    /** Lets touches that start outside the emblem fall through to the views beneath. */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        // Compared in panel coordinates; getX and getY include any translation applied by
        // dragging.
        boolean onEmblem = x >= emblem.getX() && x <= emblem.getX() + emblem.getWidth()
                && y >= emblem.getY() && y <= emblem.getY() + emblem.getHeight();
        // Only an ACTION_DOWN outside the emblem is rejected, which ends that gesture here; later
        // events of a gesture begun on the emblem pass even once the finger leaves it, so dragging
        // continues.
        return (onEmblem || ev.getActionMasked() != MotionEvent.ACTION_DOWN)
                && super.dispatchTouchEvent(ev);
    }

    void wake() {
        // A running fade must be cancelled first or it would keep overwriting the alpha set next.
        emblem.animate().cancel();
        emblem.setAlpha(1f);
        // Drops any pending fade so the ten seconds always count from the latest call.
        handler.removeCallbacks(fade);
        handler.postDelayed(fade, 10_000);
    }

    private final class EmblemDrag implements View.OnTouchListener {
        /**
         * Raw screen coordinates are used because the view itself moves during the drag, which
         * would shift view-relative positions.
         */
        private float downX, downY, startX, startY;
        private boolean moved;

        @Override public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX(); downY = event.getRawY();
                    startX = view.getX(); startY = view.getY(); moved = false; wake(); return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                    // Manhattan distance over 8dp turns the gesture into a drag for good; dx 5dp
                    // and dy 4dp give 9dp, so the emblem starts following.
                    if (Math.abs(dx) + Math.abs(dy) > dp(8)) moved = true;
                    if (moved) {
                        view.setX(Math.max(0, Math.min(startX + dx, getWidth() - view.getWidth())));
                        view.setY(Math.max(0, Math.min(startY + dy, getHeight() - view.getHeight())));
                        requestTransparentRegion(view);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    // Position is saved only when a drag ends; an undragged release counts as a
                    // tap.
                    if (moved) preferences.edit().putFloat(KEY_EMBLEM_X, view.getX())
                            .putFloat(KEY_EMBLEM_Y, view.getY()).apply();
                    else showMenu();
                    wake(); return true;
                // Other actions, including ACTION_CANCEL, are consumed with no save and no menu.
                default: return true;
            }
        }
    }
}
