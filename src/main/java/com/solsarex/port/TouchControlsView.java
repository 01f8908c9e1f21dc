/*
 * On-screen gamepad: draws a left and right stick, a d-pad, face and combo buttons and two top
 * keys, turns multi-touch input into a 16-bit button word, two stick axes and two trigger values,
 * and reports them through Listener.onState only when something changed. onTouchEvent routes each
 * pointer to down, move and up, which keep one Touch record per finger; send folds those records,
 * the lifted-but-lingering swipe presses, the d-pad and the stick deflections into one report.
 * Swipe-capable buttons use timed callbacks on a main-looper Handler to choose between a plain tap
 * and a variant that holds a modifier first. An in-view editor lets the player drag, resize, fade
 * and hide controls; positions are stored in SharedPreferences as fractions of the view size and
 * turned back into pixels by placeDefaults on every size change.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch events, drawing and the Handler callbacks all run on the main looper, so the mutable
 * fields below are shared without locking; only editingNow is static.
 */
public class TouchControlsView extends View {

    public interface Listener {
        /**
         * buttons is masked to 16 bits, the axes run from -32767 to 32767 with up positive, and
         * each trigger is either 0 or 255, as built by send.
         */
        void onState(int buttons, int stickX, int stickY, int rightX, int rightY, int lt, int rt);
        default void onEditing(boolean on) {}
        void onStretch(boolean on);
        /** Shows what the player is positioning. null clears the readout. */
        default void onSelection(String name, float scale, boolean off, boolean hideable) {}
    }

    // --- button bitmask -------------------------------------------------------
    private static final int A = 4096, B = 8192, X = 16384, Y = 32768, LB = 256, RB = 512;
    /**
     * Each constant is a distinct single bit, so presses combine with OR; the d-pad directions
     * share the same word, which lets send seed the button word straight from dpadDir.
     */
    private static final int START = 16, BACK = 32, LEFT = 4, RIGHT = 8, UP = 1, DOWN = 2;

    // Left stick modes: walking at rest, sprinting when pushed to the edge or
    // double-tapped.
    private static final int STICK_WALK = 0, STICK_RUN = 1, STICK_FINE = 2;
    /** Share of full deflection a stick has to reach to sprint. */
    private static final float STICK_RUN_AT = 0.95f;
    /** A stick touched again within this window keeps running. */
    private static final long DOUBLE_TAP_MS = 300;
    // -----------------------------------------------------------------------

    private static final int K_BUTTON = 0, K_COMBO = 1, K_STICK = 2, K_RSTICK = 3, K_DPAD = 4, K_TOP = 5;

    /**
     * Distance in dp a finger must travel from its touch-down point before swipeCheck judges a
     * direction; shorter moves leave the press undecided.
     */
    private static final float SWIPE_DP = 16f;

    /**
     * Delay between asserting a modifier and asserting the main button, used by combos and by
     * swipe variants, so at least one reported state carries the modifier alone.
     */
    private static final long COMBO_LEAD_MS = 50;

    // Which analog trigger a control holds: none, LT or RT.
    private static final int TRIG_NONE = 0, TRIG_LT = 1, TRIG_RT = 2;

    // How long the main button waits for a swipe before it commits.
    private static final long DECIDE_PASS_MS = 110;
    /**
     * The shoot button (mask X) waits this long, every other swiping button waits DECIDE_PASS_MS;
     * if the finger swipes first, swipeCheck clears pending and the timer does nothing.
     */
    private static final long DECIDE_SHOT_MS = 170;

    // Shortest time a swiping button's main press stays held after release.
    private static final long MIN_HOLD_MS = 110;

    /**
     * All colours are opaque ARGB; scaledAlpha later scales their alpha byte by the per-control
     * and global opacity.
     */
    private static final int RED = 0xFFE5534B, BLUE = 0xFF4F8EF7, GREEN = 0xFF35D07F,
            YELLOW = 0xFFF2C14E, GRAY = 0xFFAEB6C2, CYAN = 0xFF5EC8FF, LIME = 0xFFB8E34A, VIOLET = 0xFFB18CFF,
            /** Accent used by the editor and highlights. */
            ACCENT = 0xFF35D07F, ACCENT_BLUE = 0xFF1EA0FF;

    /**
     * Preferences file for this view's layout: per-control keys are the control id plus "_x",
     * "_y", "_s", "_a" and "_off", alongside the panel's "ed_x", "ed_y", "ed_s" and the global
     * "opacity".
     */
    private static final String PREFS = "mxpad";

    /**
     * Flag stored in the game's preferences (gamePrefs); this view only shows it in the menu badge
     * and flips it from the menu.
     */
    private static final String KEY_TOUCH_WITH_CONTROLLER = "touch_with_controller";

    /**
     * One on-screen control. dx and dy are dp offsets from the right or bottom edge when those
     * flags are set, otherwise from the left or top; size is the base radius in dp, multiplied by
     * scale in radius().
     */
    private static final class El {
        final String id, name;
        final int kind, color;
        final boolean right, bottom;
        final float dx, dy, size;
        /**
         * Current pixel centre, set by placeDefaults and by editDrag; the left stick is drawn and
         * measured from stickBaseX/Y, which follow these values.
         */
        float x, y;
        /**
         * scale is kept between 0.5 and 2.0 by the editor; alpha is this control's own opacity,
         * multiplied with the global opacity in scaledAlpha.
         */
        float scale = 1f, alpha = 1f;
        /**
         * Caption group drawn by drawGroups in the editor; the empty default matches none of the
         * captions.
         */
        String group = "";
        final String label, sub;
        final int mask, mod, trig;
        /** The trigger a combo holds alongside its modifier. */
        final int modTrig;
        /**
         * hiddenByDefault is the fallback for the saved "_off" flag; off removes the control from
         * drawing and hit tests outside the editor; pressed shrinks a round button to 93% and
         * swaps its colours.
         */
        boolean hiddenByDefault, off, pressed;
        /** Variant whose tag is on screen, 0 for none. */
        int showing;
        /**
         * Modifier mask and trigger per swipe variant (up, side, down); a null name means that
         * direction is not offered and swipeCheck will not pick it.
         */
        int upMod, upTrig, sideMod, sideTrig, downMod, downTrig;
        String upName, sideName, downName;
        /** The variant presses only its modifier, not the main button. */
        boolean upAlone, downAlone;

        /**
         * Every final field is set here; swipe variants, group and visibility flags are filled in
         * afterwards by the constructor of the view.
         */
        El(String id, String name, int kind, String label, String sub, int mask, int mod,
           int trig, int modTrig, int color, boolean right, boolean bottom, float dx, float dy, float size) {
            this.id = id; this.name = name; this.kind = kind; this.label = label; this.sub = sub;
            this.mask = mask; this.mod = mod; this.trig = trig; this.modTrig = modTrig; this.color = color;
            this.right = right; this.bottom = bottom; this.dx = dx; this.dy = dy; this.size = size;
        }

        /** Can this button do something other than what the tap does? */
        boolean swipes() { return upName != null || sideName != null || downName != null; }

        /** What the button does while the finger is this variant. */
        String variantName(int variant) {
            // Any value other than 1 or 2 returns downName, including 0, so callers only pass a
            // non-zero variant.
            return variant == 1 ? upName : variant == 2 ? sideName : downName;
        }
    }

    /**
     * List order is drawing order (later controls paint over earlier ones) and the order in which
     * editDrag tests for alignment guides.
     */
    private final List<El> els = new ArrayList<>();
    private final Listener listener;
    /**
     * All timers go through this handler so releaseAll can cancel every pending press decision and
     * release in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by pointer id: each finger currently on a control, or dragging a control in the
     * editor.
     */
    private final SparseArray<Touch> touches = new SparseArray<>();
    /**
     * Swipe-button touches already lifted but still counted by send until their release timer
     * fires.
     */
    private final List<Touch> lingering = new ArrayList<>();
    private final float density;
    private final SharedPreferences prefs;

    /**
     * These paints and the shared rect and path are reconfigured by each drawing method before
     * use, so no drawing method may rely on settings left by another.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final Typeface bold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final Typeface cond = Typeface.create("sans-serif-condensed", Typeface.BOLD);

    /**
     * Deflections normalised to the unit disc in screen orientation (y grows downwards); send
     * flips y before reporting.
     */
    private float stickDx, stickDy, rStickDx, rStickDy;
    /**
     * Centre the left stick is drawn around and measured from; reset to the stick's position on
     * touch-down, release, layout and editor drags.
     */
    private float stickBaseX, stickBaseY;
    /**
     * Uptime of the last left-stick release; zero after a release that ended a double-tap run, so
     * the next touch cannot qualify as a quick second tap.
     */
    private long stickUpAt;
    private float stickUpX, stickUpY;
    private boolean stickDoubleRun;
    /**
     * OR of UP, DOWN, LEFT and RIGHT from dpadFrom, zero when no finger is on the d-pad.
     */
    private int dpadDir;

    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelSub = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ico = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint icoFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * lastButtons starts at -1, which a 16-bit masked button word can never equal, so the first
     * send always reports.
     */
    private int lastButtons = -1, lastLX, lastLY, lastRX, lastRY, lastLT, lastRT;

    /**
     * Row rectangles are filled by drawMenu and read by menuTap, so menu hits use the geometry of
     * the last drawn frame.
     */
    private final RectF[] menuRows = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF menuBox = new RectF();
    /**
     * Circle drawn while the controls are hidden; tapping it is the only thing down() accepts in
     * that state.
     */
    private final RectF eye = new RectF();
    private boolean menuOpen, hidden;

    /**
     * Editor rectangles are set by drawEditorPanel in panel coordinates (before the panel's
     * translate and scale), so touches are mapped through toPanelX/Y before testing; an emptied
     * rect never contains a point.
     */
    private final RectF edBar = new RectF(), edReset = new RectF(), edDone = new RectF();
    private final RectF edCard = new RectF(), edSize = new RectF(), edOpacity = new RectF();
    private final RectF edAlpha = new RectF(), edToggle = new RectF();
    /**
     * Active slider: 0 none, 1 size, 2 global opacity, 3 selected control's opacity;
     * edSliderPointer is the finger dragging it, -1 for none.
     */
    private int edSlider, edSliderPointer = -1;
    private boolean editing;
    /**
     * A negative value means no alignment guide on that axis.
     */
    private float guideX = -1, guideY = -1;
    private El selected, prevSelected;
    /**
     * panX/panY translate the editor panel; panGrabX/Y hold the finger's offset from that
     * translation while the panel is dragged by panPointer.
     */
    private float panX, panY, panGrabX, panGrabY;
    private int panPointer = -1;
    // True while the editor is on screen.
    static volatile boolean editingNow;
    /**
     * drawAlpha holds the current control's alpha only during onDraw; opacity is the global
     * factor, kept between 0.15 and 1 by setOpacity.
     */
    private float drawAlpha = 1f, opacity, glowBlur;
    /**
     * Scale of the editor panel, kept between 0.55 and 1.30 by the pinch handler.
     */
    private float panS = 1f;
    private ScaleGestureDetector edPinch;
    /**
     * What the running pinch resizes: 0 nothing, 1 the editor panel, 2 the selected control.
     */
    private int pinchTarget;

    /**
     * Kept as references because several methods test these controls by identity.
     */
    private final El stick, dpad, rstick, pause, more;

    /**
     * Order matters: preferences are seeded before load reads them, and every control is added
     * before load; pixel positions wait for onSizeChanged, since the view has no size yet.
     */
    public TouchControlsView(Context ctx, Listener l, boolean withStatsOverlay) {
        super(ctx);
        listener = l;
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Seed the default control layout.
        MxPadrao.semearControles(prefs);
        // A non-null result from the check, with an Activity as context, shows a long toast with
        // the matching message and finishes the activity; construction still carries on to the
        // end.
        String broken = MxIntegridade.problem(ctx);
        if (broken != null && ctx instanceof Activity) {
            Toast.makeText(ctx, MxIntegridade.message(broken),
                    Toast.LENGTH_LONG).show();
            ((Activity) ctx).finish();
        }
        // Used by dp() for every size and distance in this view.
        density = ctx.getResources().getDisplayMetrics().density;
        // The call is made only when the hosting context's class name ends with that suffix.
        if (ctx.getClass().getName().endsWith("NarutoActivity"))
            MxWide.start(ctx);

        // Editor panel placement and scale - remembered independently of the controls.
        panX = prefs.getFloat("ed_x", 0f);
        panY = prefs.getFloat("ed_y", 0f);
        panS = prefs.getFloat("ed_s", 1f);
        // The detector only receives events while editing, as onTouchEvent feeds it only then.
        edPinch = new ScaleGestureDetector(ctx,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector det) {
                // The factor is relative to the previous scale event, so it compounds: two events
                // of 1.1 take the panel from 1.0 to 1.21, and the result is clamped to 0.55..1.30
                // for the panel or 0.5..2.0 for a control.
                float f = det.getScaleFactor();
                if (pinchTarget == 1)   // panel
                    panS = Math.max(0.55f, Math.min(1.30f, panS * f));
                else if (pinchTarget == 2 && selected != null)  // selected control
                    selected.scale = Math.max(0.5f, Math.min(2.0f, selected.scale * f));
                // Saved once, in onScaleEnd.
                invalidate();
                return true;
            }
            @Override public boolean onScaleBegin(ScaleGestureDetector det) {
                // The focus is converted to panel coordinates because edBar and edCard are stored
                // in that space.
                float fx = toPanelX(det.getFocusX()), fy = toPanelY(det.getFocusY());
                // Two fingers on the panel resize the panel. Two fingers anywhere
                // else resize the selected control, or the one selected before.
                if (edBar.contains(fx, fy) || edCard.contains(fx, fy)) pinchTarget = 1;
                else {
                    if (selected == null) selected = prevSelected;
                    pinchTarget = selected != null ? 2 : 0;
                }
                // Stop any single-finger drag or slider while the gesture runs
                touches.clear(); panPointer = -1; edSlider = 0; edSliderPointer = -1;
                // Returning false when there is nothing to resize makes the detector ignore the
                // rest of the gesture.
                return pinchTarget != 0;
            }
            @Override public void onScaleEnd(ScaleGestureDetector det) {
                // Only the resized thing is saved, once, when both fingers finish.
                if (pinchTarget == 1) savePanel();
                else if (pinchTarget == 2 && selected != null) save(selected);
                pinchTarget = 0;
            }
        });
        // Global opacity defaults to 85% when nothing is stored.
        opacity = prefs.getFloat("opacity", 0.85f);
        text.setTextAlign(Paint.Align.CENTER);
        line.setStyle(Paint.Style.STROKE); line.setStrokeCap(Paint.Cap.ROUND);
        // The glow paint is a blurred stroke; its blur radius of 7dp is fixed here, while stroke
        // width and colour are set per drawing.
        glowBlur = dp(7f);
        glow.setStyle(Paint.Style.STROKE);
        glow.setMaskFilter(new BlurMaskFilter(glowBlur, BlurMaskFilter.Blur.NORMAL));

        // Heavy condensed italic for button labels, lighter for the sub-labels.
        label.setTypeface(Typeface.create(Typeface.create("sans-serif-condensed", Typeface.NORMAL), 900, true));
        label.setFontVariationSettings("'wght' 900, 'wdth' 75, 'ital' 1");
        label.setTextAlign(Paint.Align.CENTER);
        labelSub.setTypeface(Typeface.create(Typeface.create("sans-serif-condensed", Typeface.NORMAL), 600, true));
        labelSub.setFontVariationSettings("'wght' 600, 'wdth' 85, 'ital' 1");
        labelSub.setTextAlign(Paint.Align.CENTER);
        ico.setStyle(Paint.Style.STROKE); ico.setStrokeCap(Paint.Cap.ROUND); ico.setStrokeJoin(Paint.Join.ROUND);

        // Default positions are dp offsets from the chosen screen edges.
        stick = add(new El("stick", "Analog stick", K_STICK, "", "", 0, 0, 0, 0, GRAY, false, true, 130, 110, 62));
        dpad = add(new El("dpad", "D-pad", K_DPAD, "", "", 0, 0, 0, 0, GRAY, false, false, 64, 128, 26));
        (add(new El("a", "Pass (A)", K_BUTTON, "PASS", "mark", A, 0, 0, 0, GREEN, true, true, 72, 74, 40))).group = "PASSES";
        (add(new El("b", "Cross (B)", K_BUTTON, "CROSS", "slide tackle", B, 0, 0, 0, RED, true, true, 58, 176, 31))).group = "PASSES";
        (add(new El("y", "Through ball (Y)", K_BUTTON, "THROUGH", "goalkeeper", Y, 0, 0, 0, YELLOW, true, true, 152, 156, 30))).group = "PASSES";
        (add(new El("x", "Shoot (X)", K_BUTTON, "SHOOT", "press", X, 0, 0, 0, BLUE, true, true, 186, 62, 34))).group = "SHOTS";
        (add(new El("rb", "Sprint (RB)", K_BUTTON, "SPRINT", "RB", RB, 0, 0, 0, LIME, true, true, 282, 54, 28))).group = "DRIBBLES";
        // Right stick for dribbling, measured from its own centre; it reports through
        // rStickDx/rStickDy, not through any button bit.
        rstick = add(new El("rstick", "Dribbling (right stick)", K_RSTICK, "", "", 0, 0, 0, 0, GRAY, true, true, 378, 82, 36));
        rstick.group = "DRIBBLES";
        // Hidden by default means off unless a saved "_off" value says otherwise.
        hideByDefault(add(new El("lb", "Switch (LB)", K_BUTTON, "SWITCH", "LB", LB, 0, 0, 0, CYAN, true, true, 286, 146, 24)));
        // Swipe up adds LB, swipe sideways holds a trigger.
        swipe(byId("a"), LB, TRIG_NONE, "ONE-TWO", 0, TRIG_LT, "MANUAL PASS");
        swipe(byId("b"), LB, TRIG_NONE, "LOW", 0, TRIG_LT, "MANUAL CROSS");
        swipe(byId("y"), LB, TRIG_NONE, "LOFTED THROUGH", 0, TRIG_LT, "MANUAL THROUGH");
        swipe(byId("x"), LB, TRIG_NONE, "CHIP", 0, TRIG_RT, "FINESSE");
        // RB swipes only upwards, to hold RT; a null side name leaves sideways moves falling back
        // to a plain press.
        swipe(byId("rb"), 0, TRIG_RT, "FINESSE", 0, TRIG_NONE, null);
        // With upAlone, RB's up variant sends RT without RB itself, because collect then drops the
        // main button.
        byId("rb").upAlone = true;
        // Swiping down on A presses LB alone.
        byId("a").downMod = LB; byId("a").downTrig = TRIG_NONE; byId("a").downName = "SWITCH";
        // downAlone makes A's downward swipe send LB without A.
        byId("a").downAlone = true;
        // These two buttons carry a trigger and no mask, so collect reports only LT or RT for
        // them.
        hideByDefault(add(new El("lt", "Manual (LT)", K_BUTTON, "MANUAL", "LT", 0, 0, TRIG_LT, 0, VIOLET, false, false, 140, 112, 22)));
        hideByDefault(add(new El("rt", "Finesse (RT)", K_BUTTON, "FINESSE", "RT", 0, 0, TRIG_RT, 0, LIME, false, false, 196, 112, 22)));
        // Combos: each holds its modifier and adds the button. Hidden by default.
        hideByDefault(add(new El("c_tabela", "One-two (LB + A)", K_COMBO, "ONE-TWO", "LB+A", A, LB, 0, 0, GREEN, true, false, 66, 40, 22)));
        hideByDefault(add(new El("c_rasteiro", "Low cross (LB + B)", K_COMBO, "LOW", "LB+B", B, LB, 0, 0, RED, true, false, 120, 40, 22)));
        hideByDefault(add(new El("c_alta", "Lofted through ball (LB + Y)", K_COMBO, "LOFTED THROUGH", "LB+Y", Y, LB, 0, 0, YELLOW, true, false, 174, 40, 22)));
        hideByDefault(add(new El("c_cavadinha", "Chip shot (LB + X)", K_COMBO, "CHIP", "LB+X", X, LB, 0, 0, BLUE, true, false, 228, 40, 22)));
        hideByDefault(add(new El("c_colocado", "Finesse shot (RT + X)", K_COMBO, "FINESSE", "RT+X", X, 0, 0, TRIG_RT, BLUE, true, false, 282, 40, 22)));
        // Pause sends START like any plain button; the menu key has mask 0 and collect skips it,
        // so it only opens the menu.
        pause = add(new El("pause", "Pause", K_TOP, "PAUSE", "", START, 0, 0, 0, GRAY, false, false, 34, 30, 18));
        more = add(new El("more", "Menu", K_TOP, "MENU", "", 0, 0, 0, 0, GRAY, false, false, 78, 30, 18));
        // Reads scale, opacity and visibility; positions are read later by placeDefaults once the
        // size is known.
        load();
    }

    /**
     * Scales the colour's alpha byte by dim, the global opacity and the current control's
     * drawAlpha; for example alpha 255, dim 1, opacity 0.85 and drawAlpha 0.5 give round(108.375)
     * = 108.
     */
    private int scaledAlpha(int color, float dim) {
        int a = (color >>> 24) & 0xFF;
        a = Math.round(a * dim * opacity * drawAlpha);
        return (a << 24) | (color & 0xFFFFFF);
    }

    /**
     * Returns its argument so the constructor can keep the reference or chain a setting onto it.
     */
    private El add(El e) { els.add(e); return e; }
    private static void hideByDefault(El e) { e.hiddenByDefault = true; }
    /**
     * The down variant is not set here; the constructor assigns it field by field where needed.
     */
    private static void swipe(El e, int upMod, int upTrig, String upName, int sideMod, int sideTrig, String sideName) {
        e.upMod = upMod; e.upTrig = upTrig; e.upName = upName;
        e.sideMod = sideMod; e.sideTrig = sideTrig; e.sideName = sideName;
    }
    /**
     * Linear search over the controls; an unknown id throws, which with the literal ids used in
     * the constructor would fail construction at once.
     */
    private El byId(String id) {
        for (El e : els) if (e.id.equals(id)) return e;
        throw new IllegalArgumentException(id);
    }

    /** The game's own preferences. */
    private SharedPreferences gamePrefs() {
        // Separate preferences file from this view's own layout file; only the
        // touch-with-controller flag is read and written here.
        return getContext().getSharedPreferences("naruto", Context.MODE_PRIVATE);
    }

    private float dp(float v) { return v * density; }
    /**
     * Replaces the alpha byte of c with a, which must lie in 0..255.
     */
    private static int alpha(int c, int a) { return (c & 0x00FFFFFF) | (a << 24); }

    /** Can this control be hidden? Pause, menu and the left stick can't. */
    private boolean canHide(El e) {
        // Editor toggle and hide are offered only for controls this returns true for;
        // drawEditorPanel empties the toggle rect otherwise.
        return e != pause && e != more && e != stick;
    }

    /** A finger on a control. */
    private static final class Touch {
        /**
         * sx/sy is the touch-down point; ox/oy the editor grab offset; pending means a swipe
         * decision is still open; done is set when the release timer fires and blocks any later
         * main press; mainOn and modOn say which parts collect should report.
         */
        float sx, sy, ox, oy;
        El el;
        boolean pending, done, mainOn, modOn;
        long mainSince;
        int variant;
    }

    /**
     * Checks run in a fixed order: hidden state, open menu, editor, the left stick, then ordinary
     * controls; each earlier case consumes the touch.
     */
    private void down(int pointer, float sx, float sy) {
        if (hidden) {                       // find it again, so "hide" is never a dead end
            if (eye.contains(sx, sy)) hidden = false;
            return;
        }
        // The tap that closes or uses the menu stores no Touch, so its matching up() finds nothing
        // and does nothing.
        if (menuOpen) { menuTap(sx, sy); return; }

        Touch t = new Touch(); t.sx = sx; t.sy = sy;
        El hit = hit(sx, sy);

        if (editing) { editDown(pointer, t, hit, sx, sy); return; }

        // The stick claims a finger within 1.35 radii of its centre that no other control took,
        // and only while no other finger already holds it.
        if ((hit == null || stick.off) && onStick(sx, sy) && !stickTaken()) {
            hit = stick;
            // The base snaps back to the stick's home position before the first deflection is
            // measured from it.
            stickBaseX = stick.x; stickBaseY = stick.y;
            stickMove(stick, sx, sy, true);
            // A second touch on the stick sprints while it comes quickly and
            // close to where the last one was released.
            stickDoubleRun = SystemClock.uptimeMillis() - stickUpAt < DOUBLE_TAP_MS
                    && Math.hypot(sx - stickUpX, sy - stickUpY) < dp(48);
        }
        // A touch on empty space is dropped without being stored.
        if (hit == null) return;

        // Storing the Touch before the timers below lets their callbacks check whether the finger
        // is still present.
        t.el = hit; hit.pressed = true; touches.put(pointer, t);

        if (hit == more) return;          // menu opens on release

        // The d-pad direction and the right stick are set from the touch-down point itself, so a
        // press with no movement already counts.
        if (hit.kind == K_DPAD) dpadDir = dpadFrom(hit, sx, sy);
        else if (hit.kind == K_RSTICK) stickMove(hit, sx, sy, false);
        else if (hit.kind == K_COMBO) {
            // The modifier goes out at once through send at the end of this method; the main
            // button follows 50ms later only if this same Touch is still among the live touches,
            // so a release within 50ms sends the modifier alone.
            handler.postDelayed(() -> {
                if (touches.indexOfValue(t) < 0) return;
                t.mainOn = true; send(); invalidate();
            }, COMBO_LEAD_MS);
        } else if (hit.swipes()) {
            // A swiping button presses nothing yet; the timer below commits a plain press if no
            // swipe was judged in time.
            t.pending = true;
            // The shot waits longer for a swipe than the passes do.
            long wait = hit.mask == X ? DECIDE_SHOT_MS : DECIDE_PASS_MS;
            handler.postDelayed(() -> {
                // done guards against a release timer that already ran; a swipe already judged has
                // cleared pending, so the timer is a no-op.
                if (t.pending && !t.done) { t.pending = false; mainNow(t); }
            }, wait);
        }
        // Reports the stick, d-pad or combo modifier set above; for an undecided swipe button
        // nothing changes yet, and send's change check then skips the call.
        send();
    }

    /** Presses the main button now and notes when. */
    private void mainNow(Touch t) {
        // Idempotent: the decision timer, swipeCheck's delayed call and up() may all reach here,
        // and only the first one that comes before release presses the button.
        if (t.done || t.mainOn) return;
        t.mainOn = true; t.mainSince = SystemClock.uptimeMillis();
        send(); invalidate();
    }

    /** Judges the swipe against what the button can actually become. */
    private void swipeCheck(Touch t, float x, float y) {
        // Judges direction from the touch-down point, not from the previous move.
        El el = t.el;
        float dx = x - t.sx, dy = y - t.sy;
        // Below 16dp of travel the decision stays open and the next move tries again.
        if (Math.hypot(dx, dy) < dp(SWIPE_DP)) return;
        int v = 0;
        // Up wins when the upward component exceeds 0.8 of the sideways one: dx 10, dy -20 gives
        // 20 > 8, so up; dx 20, dy -10 fails up and down and becomes side. A direction whose name
        // is null falls through, and if nothing fits the touch becomes a plain press.
        if (-dy > Math.abs(dx) * 0.8f && el.upName != null) v = 1;
        else if (dy > Math.abs(dx) * 0.8f && el.downName != null) v = 3;
        else if (Math.abs(dx) > Math.abs(dy) && el.sideName != null) v = 2;
        // Clearing pending stops move from calling this again for the same touch.
        t.pending = false;
        if (v == 0) { mainNow(t); return; }

        // Modifier first, main button a moment later.
        t.variant = v; t.modOn = true; el.showing = v;
        send();
        handler.postDelayed(() -> mainNow(t), COMBO_LEAD_MS);
    }

    /**
     * px/py is the finger position plus the grab offset, so the control keeps its place under the
     * finger instead of jumping to it.
     */
    private void editDrag(El el, float px, float py) {
        // Alignment guides: when the button is close to another one's line,
        // snap there and draw the line.
        guideX = guideY = -1;
        // For each axis the first visible control in list order within 7dp wins, and the dragged
        // control takes that exact coordinate.
        for (El o : els) {
            if (o == el || o.off) continue;
            if (guideX < 0 && Math.abs(o.x - px) < dp(7)) { px = o.x; guideX = px; }
            if (guideY < 0 && Math.abs(o.y - py) < dp(7)) { py = o.y; guideY = py; }
        }
        // Snap to a 4dp grid when no alignment guide fired on that axis
        float grid = dp(4f);
        // Example with density 2: the grid is 8px, so px 101 becomes round(12.625) * 8 = 104.
        if (guideX < 0) px = Math.round(px / grid) * grid;
        if (guideY < 0) py = Math.round(py / grid) * grid;
        // The clamp keeps the whole control inside the view: top keys by 20dp, round controls by
        // their radius.
        float pad = el.kind == K_TOP ? dp(20f) : radius(el);
        el.x = Math.max(pad, Math.min(getWidth() - pad, px));
        el.y = Math.max(pad, Math.min(getHeight() - pad, py));
        // The left stick's drawing base must follow its new position, since it is drawn from
        // stickBaseX/Y.
        if (el == stick) { stickBaseX = el.x; stickBaseY = el.y; }
    }

    /**
     * Editor panel drags and slider drags are not in touches, so they are finished first and
     * return before the touch lookup.
     */
    private void up(int pointer) {
        if (editing && pointer == panPointer) { panPointer = -1; savePanel(); return; }
        if (editing && pointer == edSliderPointer) {
            // The global opacity slider needs no save here, because setOpacity stores each change
            // as it happens.
            if ((edSlider == 1 || edSlider == 3) && selected != null) save(selected);
            edSlider = 0; edSliderPointer = -1; return;
        }
        Touch t = touches.get(pointer);
        touches.remove(pointer);
        if (t == null || t.el == null) return;
        El el = t.el;

        // In the editor a lifted finger saves the control it moved and clears the guides; nothing
        // is reported to the game.
        if (editing) { save(el); guideY = guideX = -1; return; }

        // Clears the pressed look; the buttons themselves may still be reported through lingering
        // below.
        el.pressed = false;

        // Only plain buttons with swipe variants get the delayed release; combos and other
        // controls release at once.
        if (el.kind == K_BUTTON && el.swipes()) {
            long now = SystemClock.uptimeMillis();
            // A finger lifted before any decision counts as a tap and presses the main button now.
            if (t.pending) { t.pending = false; mainNow(t); }
            // Release waits out whatever part of the hold floor is left.
            long end = t.mainOn ? Math.max(now, t.mainSince + MIN_HOLD_MS) : now + 160;
            // Keep the buttons asserted until then.
            lingering.add(t);
            // Setting done first keeps a still-pending mainNow from pressing again; removing the
            // touch from lingering lets the next send report the release.
            handler.postDelayed(() -> {
                t.done = true;
                lingering.remove(t);
                el.showing = 0; send();
                invalidate();
            }, end - now);
            // Reports the just-committed press while the touch sits in lingering.
            send();
            return;
        }

        // The menu opens when the touch's starting point still hits the menu key.
        if (el == more && hit(t.sx, t.sy) == more) menuOpen = true;
        else if (el.kind == K_STICK) {
            // Remember the release so a quick second touch can sprint; a
            // release that ends a double-tap run doesn't count.
            stickUpAt = stickDoubleRun ? 0 : SystemClock.uptimeMillis();
            // The release point is recorded as the stick base, so the 48dp double-tap distance in
            // down() is measured from the stick centre.
            stickUpX = stickBaseX; stickUpY = stickBaseY;
            stickDoubleRun = false;
            // Deflection returns to zero; the next send reports the centred stick and, without a
            // double-tap run, drops the sprint RB.
            stickDx = stickDy = 0f; stickBaseX = stick.x; stickBaseY = stick.y;
        } else if (el.kind == K_RSTICK) { rStickDx = rStickDy = 0f; }
        else if (el.kind == K_DPAD) dpadDir = 0;
        send();
    }

    /**
     * Looks for any live touch holding the left stick, which keeps a second finger from taking it
     * and decides whether stickMode can report a run.
     */
    private boolean stickTaken() {
        for (int i = 0; i < touches.size(); i++)
            if (touches.valueAt(i).el == stick) return true;
        return false;
    }

    /**
     * Deflection is the offset from the centre divided by the radius and clamped to the unit disc:
     * with r 100px, a finger 120px right and 160px up gives (1.2, -1.6), magnitude 2, scaled to
     * (0.6, -0.8).
     */
    private void stickMove(El s, float x, float y, boolean left) {
        // The left stick uses its tracked base, the right stick its own centre.
        float bx = left ? stickBaseX : s.x, by = left ? stickBaseY : s.y;
        float r = radius(s);
        float dx = (x - bx) / r, dy = (y - by) / r;
        float m = (float) Math.hypot(dx, dy);
        if (m > 1f) { dx /= m; dy /= m; }
        if (left) { stickDx = dx; stickDy = dy; } else { rStickDx = dx; rStickDy = dy; }
        send();
    }

    /**
     * Within 35% of the radius no direction is sent; outside, each direction covers a 135-degree
     * arc, so neighbouring arcs overlap into diagonals. Screen angles grow clockwise from the
     * right: 45 degrees gives RIGHT|DOWN, 10 gives RIGHT, -90 gives UP.
     */
    private int dpadFrom(El s, float x, float y) {
        float dx = x - s.x, dy = y - s.y;
        if (Math.hypot(dx, dy) < radius(s) * 0.35f) return 0;
        double deg = Math.toDegrees(Math.atan2(dy, dx));
        int d = 0;
        if (deg > -67.5 && deg < 67.5) d |= RIGHT;
        if (deg > 22.5 && deg < 157.5) d |= DOWN;
        if (deg > 112.5 || deg < -112.5) d |= LEFT;
        if (deg > -157.5 && deg < -22.5) d |= UP;
        return d;
    }

    /**
     * Only one finger at a time works the editor; further fingers are ignored here and left to the
     * pinch detector.
     */
    private void editDown(int pointer, Touch t, El hit, float x, float y) {
        if (touches.size() > 0 || panPointer >= 0 || edSliderPointer >= 0 || edPinch.isInProgress()) return;
        // Panel controls are tested in panel space; controls themselves use the raw screen point.
        float ex = toPanelX(x), ey = toPanelY(y);
        if (edDone.contains(ex, ey)) { setEditing(false); return; }
        // Restoring clears the selection first, so the card switches back to the global opacity
        // slider.
        if (edReset.contains(ex, ey)) { selected = null; resetLayout(); return; }
        // The toggle flips visibility only for controls canHide allows, and saves at once.
        if (selected != null && canHide(selected) && edToggle.contains(ex, ey)) {
            selected.off = !selected.off; save(selected); return;
        }
        // Sliders are 6dp-thin tracks, so their hit area is widened by 14dp on every side.
        float touchPad = dp(14f);
        if (selected != null && ex >= edSize.left - touchPad && ex <= edSize.right + touchPad
                && ey >= edSize.top - touchPad && ey <= edSize.bottom + touchPad) {
            // The knob jumps to the finger immediately; later moves go through the same sliderTo.
            edSlider = 1; edSliderPointer = pointer; sliderTo(ex); return;
        }
        if (selected != null && ex >= edAlpha.left - touchPad && ex <= edAlpha.right + touchPad
                && ey >= edAlpha.top - touchPad && ey <= edAlpha.bottom + touchPad) {
            edSlider = 3; edSliderPointer = pointer; sliderTo(ex); return;
        }
        // The global opacity slider exists only with nothing selected, matching what
        // drawEditorPanel shows.
        if (selected == null && ex >= edOpacity.left - touchPad && ex <= edOpacity.right + touchPad
                && ey >= edOpacity.top - touchPad && ey <= edOpacity.bottom + touchPad) {
            edSlider = 2; edSliderPointer = pointer; sliderTo(ex); return;
        }
        // A finger on the panel drags the panel.
        if (edCard.contains(ex, ey) || edBar.contains(ex, ey)) {
            // Grab offset from the panel's translation so dragging moves the panel with the finger
            // without a jump.
            panPointer = pointer; panGrabX = x - panX; panGrabY = y - panY; return;
        }
        // hit() skips the left stick, so it is picked here.
        if (hit == null && Math.hypot(x - stick.x, y - stick.y) < radius(stick)) hit = stick;
        // Tapping empty space remembers the previous selection for a later pinch.
        if (hit == null && selected != null) prevSelected = selected;
        // Tapping empty space deselects.
        selected = hit;
        if (hit != null) {
            // Remembers where the control sits relative to the finger for editDrag.
            t.el = hit; t.ox = hit.x - x; t.oy = hit.y - y;
            touches.put(pointer, t);
        }
    }

    /** Moves the active editor slider to a panel x coordinate. */
    private void sliderTo(float xPanel) {
        // p is the finger's fraction along the track, clamped to 0..1; Math.max(1, width) avoids
        // dividing by zero on an empty rect. Size maps to 0.5..2.0 (p 0.5 gives 1.25), the
        // control's opacity to 0..1 and the global opacity to 0.15..1.0.
        RectF r = edSlider == 1 ? edSize : edSlider == 3 ? edAlpha : edOpacity;
        float p = Math.max(0f, Math.min(1f, (xPanel - r.left) / Math.max(1f, r.width())));
        if (edSlider == 1 && selected != null) { selected.scale = 0.5f + p * 1.5f; }
        else if (edSlider == 3 && selected != null) selected.alpha = p;
        else if (edSlider == 2) setOpacity(0.15f + p * 0.85f);
    }

    /**
     * A null name clears the listener's readout; otherwise it gets the name, scale, hidden state
     * and whether the control may be hidden.
     */
    private void notifySelection() {
        if (selected == null) listener.onSelection(null, 1f, false, false);
        else listener.onSelection(selected.name, selected.scale, selected.off,
                canHide(selected));
    }

    private void move(int pointer, float x, float y) {
        // While the pinch runs every single-finger drag is suspended, matching the cleanup in
        // onScaleBegin.
        if (editing && edPinch.isInProgress()) return;   // pinch resizes panel/button
        if (editing && pointer == edSliderPointer) { sliderTo(toPanelX(x)); return; }
        if (editing && pointer == panPointer) {          // drag panel anywhere
            // Horizontal travel is limited to 45% of the width either way; the top is kept between
            // -20dp and 70dp above the bottom edge.
            panX = Math.max(-getWidth() * 0.45f, Math.min(getWidth() * 0.45f, x - panGrabX));
            panY = Math.max(-dp(20f), Math.min(getHeight() - dp(70f), y - panGrabY));
            return;
        }
        Touch t = touches.get(pointer);
        if (t == null || t.el == null) return;
        El el = t.el;
        // Editor drags reposition the control instead of sending input.
        if (editing) { editDrag(el, x + t.ox, y + t.oy); return; }
        if (el.kind == K_STICK) stickMove(el, x, y, true);
        else if (el.kind == K_RSTICK) stickMove(el, x, y, false);
        else if (el.kind == K_DPAD) { dpadDir = dpadFrom(el, x, y); send(); }
        else if (t.pending) swipeCheck(t, x, y);
    }

    /**
     * Buttons over 26dp radius get the primary layout with the sub-label inside; smaller ones show
     * it below.
     */
    private void drawButton(Canvas c, El e) {
        float r = radius(e) * (e.pressed ? 0.93f : 1f);
        neonDisc(c, e, r, false);
        neonLabel(c, e, r, r > dp(26f));
    }

    /**
     * Combos always use the inside layout and the dashed idle ring.
     */
    private void drawCombo(Canvas c, El e) {
        float r = radius(e) * (e.pressed ? 0.93f : 1f);
        neonDisc(c, e, r, true);
        neonLabel(c, e, r, true);
    }

    /**
     * Each arm is a key of half-width 0.62r centred 1.05r from the middle, with an
     * outward-pointing triangle; the pressed key turns light and its arrow dark.
     */
    private void drawDpad(Canvas c, El e) {
        float r = radius(e), arm = r * 0.62f;
        int[] bits = {UP, DOWN, LEFT, RIGHT};
        float[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            // Each arm is its own key with an arrow on it.
            float kx = e.x + dirs[i][0] * r * 1.05f, ky = e.y + dirs[i][1] * r * 1.05f;
            rect.set(kx - arm, ky - arm, kx + arm, ky + arm);
            boolean on = (dpadDir & bits[i]) != 0;
            glassKey(c, rect, dp(8f), on);
            path.reset();
            float dx = dirs[i][0], dy = dirs[i][1], len = arm * 0.45f;
            path.moveTo(kx + dx * len, ky + dy * len);
            // The two back corners of the triangle sit 0.6 of len behind the centre and len to
            // either side across the arm's direction.
            path.lineTo(kx - dx * len * 0.6f + dy * len, ky - dy * len * 0.6f + dx * len);
            path.lineTo(kx - dx * len * 0.6f - dy * len, ky - dy * len * 0.6f - dx * len);
            path.close();
            fill.setColor(scaledAlpha(on ? 0xFF0E1218 : 0xFFE8ECF1, 1f));
            c.drawPath(path, fill);
        }
    }

    /**
     * Rounded pill with radius half its height; pause draws two bars, any other top key three
     * dots.
     */
    private void drawTop(Canvas c, El e) {
        topRect(e, rect);
        float rr = rect.height() / 2f;
        glassKey(c, rect, rr, e.pressed);
        fill.setColor(scaledAlpha(e.pressed ? 0xFF0E1218 : 0xFFF4F6F8, 1f));
        float cx = rect.centerX(), cy = rect.centerY();
        if (e == pause) {
            c.drawRect(cx - dp(5f), cy - dp(6f), cx - dp(1.5f), cy + dp(6f), fill);
            c.drawRect(cx + dp(1.5f), cy - dp(6f), cx + dp(5f), cy + dp(6f), fill);
        } else {
            for (int i = -1; i <= 1; i++) c.drawCircle(cx + i * dp(6f), cy, dp(2f), fill);
        }
    }

    /** Curved arrow from (sx, sy) bending towards (qx, qy) and ending at (tx, ty). */
    private void arcArrow(Canvas c, float sx, float sy, float qx, float qy, float tx, float ty, float s) {
        path.reset();
        path.moveTo(sx, sy);
        path.quadTo(qx, qy, tx, ty);
        c.drawPath(path, ico);
        arrowHead(c, qx, qy, tx, ty, s * 0.36f);
    }

    /** Straight arrow from (sx, sy) to (tx, ty). */
    private void arrow(Canvas c, float sx, float sy, float tx, float ty, float s) {
        float head = s * 0.36f;
        double ang = Math.atan2(ty - sy, tx - sx);
        c.drawLine(sx, sy, (float) (tx - Math.cos(ang) * head * 0.5),
                (float) (ty - Math.sin(ang) * head * 0.5), ico);
        arrowHead(c, sx, sy, tx, ty, head);
    }

    /** Filled arrow head at (tx, ty), pointing away from (sx, sy). */
    private void arrowHead(Canvas c, float sx, float sy, float tx, float ty, float size) {
        double ang = Math.atan2(ty - sy, tx - sx);
        path.reset();
        path.moveTo(tx, ty);
        path.lineTo((float) (tx - Math.cos(ang - 0.55) * size),
                (float) (ty - Math.sin(ang - 0.55) * size));
        path.lineTo((float) (tx - Math.cos(ang + 0.55) * size),
                (float) (ty - size * Math.sin(ang + 0.55)));
        path.close();
        c.drawPath(path, icoFill);
    }

    /** Rectangle with the top-left and bottom-right corners cut off, into {@code path}. */
    private void chamferPath(RectF r, float cut) {
        path.reset();
        path.moveTo(r.left + cut, r.top);
        path.lineTo(r.right, r.top);
        path.lineTo(r.right, r.bottom - cut);
        path.lineTo(r.right - cut, r.bottom);
        path.lineTo(r.left, r.bottom);
        path.lineTo(r.left, r.top + cut);
        path.close();
    }

    static boolean isEditingNow() { return editingNow; }

    public float getOpacity() { return opacity; }

    public boolean isEditing() { return editing; }

    /**
     * Editor surfaces are not alpha-scaled, so the global opacity does not fade the panel.
     */
    private void glass(Canvas c, RectF r, float rx) {
        fill.setColor(0xF0151A22);
        c.drawRoundRect(r, rx, rx, fill);
        line.setStrokeWidth(dp(1f));
        line.setColor(0x2EFFFFFF);
        c.drawRoundRect(r, rx, rx, line);
    }

    /**
     * The unpressed branch borrows r for the highlight band and restores it before the outline, so
     * the caller's rect is unchanged on return.
     */
    private void glassKey(Canvas c, RectF r, float rx, boolean pressed) {
        if (pressed) {
            fill.setColor(scaledAlpha(0xEEF4F6F8, 1f));
            c.drawRoundRect(r, rx, rx, fill);
        } else {
            shade.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                    scaledAlpha(0xD83A465C, 1f), scaledAlpha(0xD80C121E, 1f), Shader.TileMode.CLAMP));
            c.drawRoundRect(r, rx, rx, shade);
            float top = r.top, bottom = r.bottom, left = r.left, right = r.right;
            float h = bottom - top, w = right - left;
            r.set(left + w * 0.08f, top + h * 0.06f, right - w * 0.08f, top + h * 0.48f);
            shade.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                    scaledAlpha(0x40FFFFFF, 1f), scaledAlpha(0x08FFFFFF, 1f), Shader.TileMode.CLAMP));
            c.drawRoundRect(r, rx * 0.8f, rx * 0.8f, shade);
            shade.setShader(null);
            r.set(left, top, right, bottom);
        }
        line.setStrokeWidth(dp(1f));
        line.setColor(scaledAlpha(0x5AFFFFFF, 1f));
        c.drawRoundRect(r, rx, rx, line);
    }

    /**
     * Running needs a finger on the stick plus either a deflection of at least 0.95 or a
     * double-tap start; send then adds RB.
     */
    private int stickMode() {
        if (!stickTaken()) return STICK_WALK;
        float mag = (float) Math.hypot(stickDx, stickDy);
        return (stickDoubleRun || mag >= STICK_RUN_AT) ? STICK_RUN : STICK_WALK;
    }

    /**
     * Linear blend per colour channel, keeping a's alpha: red 0x00 towards 0xFF at t 0.15 gives
     * round(38.25) = 38.
     */
    private static int mix(int a, int b, float t) {
        int ra = (a >> 16) & 0xFF, rb = (b >> 16) & 0xFF;
        int ga = (a >> 8) & 0xFF, gb = (b >> 8) & 0xFF;
        int ba = a & 0xFF, bb = b & 0xFF;
        return (a & 0xFF000000) | (Math.round(ra + (rb - ra) * t) << 16)
                | (Math.round(ga + (gb - ga) * t) << 8) | Math.round(ba + (bb - ba) * t);
    }

    /**
     * Round button: coloured glow, dark body with a coloured rim, inner rings
     * and a highlight on the upper half. Combos get a dashed ring while idle.
     */
    private void neonDisc(Canvas c, El e, float r, boolean ringed) {
        // Pressed state swaps the dark body for the button's colour and strengthens the glow and
        // rim.
        boolean pressed = e.pressed;

        // Blurred outer glow in the button's colour.
        glow.setStrokeWidth(r * 0.16f);
        glow.setColor(scaledAlpha(alpha(e.color, pressed ? 255 : 200), 1f));
        c.drawCircle(e.x, e.y, r, glow);

        // Body: dark centre while idle, the button's colour while pressed.
        int hi = pressed ? alpha(mix(e.color, 0xFFFFFFFF, 0.15f), 235) : alpha(0xFF080E1A, 150);
        int lo = pressed ? alpha(e.color, 235) : alpha(0xFF080E1A, 175);
        int rim = pressed ? alpha(mix(e.color, 0xFF080E1A, 0.45f), 240) : alpha(mix(e.color, 0xFF080E1A, 0.55f), 205);
        // Gradient stops at 0, 0.75 and 1 of the radius: centre tone, body tone, then the darkened
        // rim at the edge.
        shade.setShader(new RadialGradient(e.x, e.y, r, new int[]{scaledAlpha(hi, 1f), scaledAlpha(lo, 1f), scaledAlpha(rim, 1f)}, new float[]{0f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(e.x, e.y, r, shade);
        shade.setShader(null);
        // Edge ring in a lightened tone of the colour.
        line.setStrokeWidth(0.07f * r);
        line.setColor(scaledAlpha(mix(e.color, 0xFFFFFFFF, pressed ? 0.45f : 0.25f), 1f));
        // The dashed ring marks an idle combo; pressed combos get a solid ring like plain buttons.
        if (ringed && !pressed) line.setPathEffect(new DashPathEffect(new float[]{dp(5f), dp(3f)}, 0));
        c.drawCircle(e.x, e.y, r - 0.035f * r, line);
        line.setPathEffect(null);
        // Faint inner ring.
        line.setStrokeWidth(Math.max(dp(0.8f), r * 0.02f));
        line.setColor(scaledAlpha(alpha(e.color, 90), 1f));
        c.drawCircle(e.x, e.y, r * 0.88f, line);

        // Upper highlight.
        rect.set(e.x - r * 0.66f, e.y - r * 0.92f, e.x + r * 0.66f, e.y + r * 0.12f);
        shade.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                scaledAlpha(pressed ? 0x66FFFFFF : 0x48FFFFFF, 1f), scaledAlpha(0x00FFFFFF, 1f), Shader.TileMode.CLAMP));
        c.drawOval(rect, shade);
        shade.setShader(null);
    }

    /**
     * Icon over the name, both white with a dark shadow in the button's colour.
     * The sub-label sits inside the button when there is room, below it otherwise.
     */
    private void neonLabel(Canvas c, El e, float r, boolean primary) {
        // The shadow colour is the button's colour pulled 70% towards black, shared by the icon
        // and the label.
        int base = scaledAlpha(alpha(mix(e.color, 0xFF000000, 0.7f), 235), 1f);
        float baseBlur = Math.max(dp(1f), r * 0.03f);
        // Icon size is a fifth of the radius, and every icon coordinate in drawIcon is a multiple
        // of it.
        float s = r * 0.2f;   // icon size
        ico.setStrokeWidth(Math.max(dp(1.2f), s * 0.2f));
        ico.setColor(scaledAlpha(0xFFFFFFFF, 1f));
        icoFill.setColor(scaledAlpha(0xFFFFFFFF, 1f));
        ico.setShadowLayer(baseBlur, r * 0.025f, r * 0.045f, base);
        icoFill.setShadowLayer(baseBlur, r * 0.025f, r * 0.045f, base);
        drawIcon(c, iconOf(e), e.x, e.y - r * 0.45f, s);
        ico.clearShadowLayer();
        icoFill.clearShadowLayer();

        // Text is the smaller of 12dp and 0.28r, cut by 10% for labels longer than six characters
        // such as "LOFTED THROUGH".
        label.setTextSize(Math.min(dp(12f), r * 0.28f) * (e.label.length() > 6 ? 0.9f : 1f));
        label.setColor(scaledAlpha(0xFFFFFFFF, 1f));
        label.setShadowLayer(baseBlur, r * 0.025f, r * 0.045f, base);
        // Subtracting half of descent plus ascent moves the baseline so the text's box is centred
        // on the given y.
        c.drawText(e.label, e.x, e.y + r * 0.04f - (label.descent() + label.ascent()) / 2f, label);
        label.clearShadowLayer();

        // Controls with no sub-label end here.
        if (e.sub.isEmpty()) return;
        if (primary) {
            labelSub.setTextSize(label.getTextSize() * 0.62f);
            labelSub.setColor(scaledAlpha(0xCCFFFFFF, 1f));
            c.drawText(e.sub, e.x, e.y + r * 0.42f - (labelSub.descent() + labelSub.ascent()) / 2f, labelSub);
        } else {
            labelSub.setTextSize(dp(8.5f));
            labelSub.setColor(scaledAlpha(e.color, 1f));
            c.drawText(e.sub, e.x, e.y + r + dp(11f), labelSub);
        }
    }

    /**
     * Maps a control id to a drawIcon key; any other id yields the empty string, which drawIcon's
     * default case draws as nothing.
     */
    private static String iconOf(El e) {
        switch (e.id) {
            case "c_rasteiro": return "rasteiro";
            case "c_tabela": return "tabela";
            case "c_alta": return "alta";
            case "c_cavadinha": return "cavadinha";
            case "a": return "passe";
            case "b": return "lancar";
            case "x": return "chute";
            case "y": return "enfiada";
            case "lb": return "trocar";
            case "lt": return "manual";
            case "rb": return "correr";
            case "rt": return "refinado";
            case "c_colocado": return "colocado";
            default: return "";
        }
    }

    /** Draws the named icon centred at (x, y) with size s. */
    private void drawIcon(Canvas c, String name, float x, float y, float s) {
        // Each case draws with the shared ico (stroke) and icoFill (fill) paints, whose colour and
        // shadow neonLabel sets before the call.
        switch (name) {
            case "enfiada": {
                float a = s * 0.85f, b = s * 0.32f;
                c.drawLine(x, y - a, x, y - b, ico);
                c.drawLine(x, y + b, x, y + a, ico);
                arrow(c, x - a, y, x + s * 0.9f, y, s);
                break;
            }
            case "correr": {
                float[] offs = {-0.4f, 0.2f};
                for (float off : offs) {
                    path.reset();
                    float fx = x + (off - 0.25f) * s, h = s * 0.55f;
                    path.moveTo(fx, y - h);
                    path.lineTo(x + (off + 0.25f) * s, y);
                    path.lineTo(fx, y + h);
                    c.drawPath(path, ico);
                }
                break;
            }
            case "lancar": {
                float by = y + s * 0.45f;
                c.drawCircle(x - 0.72f * s, by, 0.18f * s, icoFill);
                arcArrow(c, x - s * 0.5f, y + s * 0.35f, x + s * 0.1f, y - 1.5f * s, x + s * 0.8f, by, s);
                break;
            }
            case "manual": {
                c.drawCircle(x, y, s * 0.6f, ico);
                c.drawCircle(x, y, s * 0.15f, icoFill);
                float a = s * 0.95f, b = s * 0.65f;
                c.drawLine(x, y - a, x, y - b, ico);
                c.drawLine(x, y + b, x, y + a, ico);
                break;
            }
            case "cavadinha": {
                float w = s * 0.25f, by = y + s * 0.75f;
                c.drawLine(x - w, by, x + w, by, ico);
                c.drawLine(x, y + s * 0.35f, x, by, ico);
                float a = s * 0.85f;
                arcArrow(c, x - a, y + s * 0.7f, x, y - 1.6f * s, x + a, y + s * 0.55f, s);
                break;
            }
            case "tabela": {
                float h = s * 0.5f, by = y + h, mx = x + 0.1f * s, ty = y - h;
                arrow(c, x - s * 0.8f, by, mx, ty, s);
                arrow(c, mx, ty, x + s * 0.85f, by, s);
                break;
            }
            case "trocar": {
                float a = s * 0.8f, lx = x - a, h = s * 0.35f, ty = y - h, rx = x + a;
                arrow(c, lx, ty, rx, ty, s);
                float by = y + h;
                arrow(c, rx, by, lx, by, s);
                break;
            }
            case "refinado": {
                path.reset();
                float a = s * 0.85f, by = y + s * 0.2f;
                path.moveTo(x - a, by);
                float ty = y - 0.3f * s;
                path.lineTo(x - s * 0.45f, ty);
                float mx = x - s * 0.05f;
                path.lineTo(mx, by);
                path.lineTo(x + s * 0.35f, ty);
                c.drawPath(path, ico);
                arrowHead(c, mx, by, x + a, y - s * 0.55f, s * 0.36f);
                break;
            }
            case "colocado": {
                path.reset();
                float px = x + s * 0.15f;
                path.moveTo(px, y + s * 0.7f);
                float h = s * 0.6f, ty = y - h;
                path.lineTo(px, ty);
                float w = s * 0.9f;
                path.lineTo(x + w, ty);
                c.drawPath(path, ico);
                arcArrow(c, x - w, y + h, x - s * 0.4f, y - w, x + h, y - 0.3f * s, s);
                break;
            }
            case "alta": {
                c.drawLine(x, y + s * 0.15f, x, y + s * 0.8f, ico);
                float a = s * 0.85f, by = y + s * 0.6f;
                arcArrow(c, x - a, by, x, y - 1.4f * s, x + a, by, s);
                break;
            }
            case "chute": {
                path.reset();
                float px = x - s * 0.15f, by = y + s * 0.7f;
                path.moveTo(px, by);
                float ty = y - s * 0.6f;
                path.lineTo(px, ty);
                float a = s * 0.85f, rx = x + a;
                path.lineTo(rx, ty);
                path.lineTo(rx, by);
                c.drawPath(path, ico);
                c.drawCircle(x + s * 0.35f, y + s * 0.05f, 0.22f * s, icoFill);
                float[] offs = {-0.15f, 0.05f, 0.25f};
                for (float off : offs) {
                    float ly = y + off * s;
                    c.drawLine(x - a, ly, x - s * 0.4f, ly, ico);
                }
                break;
            }
            case "passe":
                c.drawCircle(x - 0.68f * s, y, s * 0.2f, icoFill);
                arrow(c, x - 0.38f * s, y, x + s * 0.85f, y, s);
                break;
            case "rasteiro": {
                float a = s * 0.9f, gy = y + s * 0.6f;
                c.drawLine(x - a, gy, x + a, gy, ico);
                float by = y + s * 0.2f;
                arcArrow(c, x - s * 0.75f, by, x, y - s * 0.35f, x + s * 0.85f, by, s);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The knob moves 0.62r per unit of deflection and has radius 0.42r, so at full deflection its
     * edge reaches 1.04r, just past the ring.
     */
    private void drawStick(Canvas c, El e, float cx, float cy, float kx, float ky) {
        float r = radius(e);
        shade.setShader(new RadialGradient(cx, cy, r,
                new int[]{scaledAlpha(0x5A0A101C, 1f), scaledAlpha(0x820A101C, 1f), scaledAlpha(0xAF0A101C, 1f)},
                new float[]{0f, 0.8f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, shade);
        shade.setShader(null);
        // Only the left stick can show a run colour; the right stick always draws in walk style.
        int mode = e.kind == K_STICK ? stickMode() : STICK_WALK;
        int col = mode == STICK_RUN ? LIME : mode == STICK_FINE ? VIOLET : 0;
        if (mode != STICK_WALK) {
            glow.setStrokeWidth(dp(5f));
            glow.setColor(scaledAlpha(col, 1f));
            c.drawCircle(cx, cy, r, glow);
        }
        line.setStrokeWidth(dp(mode == STICK_WALK ? 1.4f : 2.6f));
        line.setColor(scaledAlpha(mode == STICK_WALK ? 0x96FFFFFF : col, 1f));
        c.drawCircle(cx, cy, r, line);
        line.setStrokeWidth(dp(1.2f));
        line.setColor(scaledAlpha(0x2DFFFFFF, 1f));
        c.drawCircle(cx, cy, 0.58f * r, line);

        // moved colours the knob outline blue whenever the stick is off centre without running.
        boolean moved = kx != 0f || ky != 0f;
        float knobX = cx + kx * r * 0.62f, knobY = cy + ky * r * 0.62f;
        float kr = 0.42f * r;
        // Knob shadow, then the knob itself.
        fill.setColor(scaledAlpha(0x8C000000, 1f));
        c.drawCircle(knobX, knobY + 0.12f * kr, 1.02f * kr, fill);
        shade.setShader(new RadialGradient(knobX - 0.25f * kr, knobY - 0.45f * kr, kr * 1.6f,
                new int[]{scaledAlpha(0xFAFFFFFF, 1f), scaledAlpha(0xFADDE3EC, 1f),
                        scaledAlpha(0xFA8A95A6, 1f), scaledAlpha(0xFA4A5260, 1f)},
                new float[]{0f, 0.35f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(knobX, knobY, kr, shade);
        shade.setShader(null);
        line.setStrokeWidth(dp(1.2f));
        // Outline priority: run colour, then the off-centre blue, then the idle dark grey.
        line.setColor(scaledAlpha(mode != STICK_WALK ? col : moved ? ACCENT_BLUE : 0xFF303640, 1f));
        c.drawCircle(knobX, knobY, kr, line);

        if (mode != STICK_WALK) {
            label.setTextSize(dp(12f));
            label.setColor(scaledAlpha(0xFFFFFFFF, 1f));
            label.setShadowLayer(dp(1f), dp(1f), dp(1.6f),
                    scaledAlpha(alpha(mix(col, 0xFF000000, 0.7f), 235), 1f));
            c.drawText(mode == STICK_RUN ? "SPRINT" : "FINESSE", cx, cy - r - dp(8f), label);
            label.clearShadowLayer();
        }
        // The right stick's caption appears only in the editor and only while it rests.
        if (e.kind == K_RSTICK && !moved && editing) {
            text.setTypeface(bold);
            text.setTextSize(dp(8.5f));
            text.setColor(scaledAlpha(0xFF8D96A3, 1f));
            c.drawText("DRIBBLES", cx, cy + r + dp(11f), text);
        }
    }

    /** Tag above a swiping button naming the variant being played. */
    private void drawSwipeTag(Canvas c, El e) {
        // The pill sits 30dp above the button's top edge, as wide as the text plus 11dp on each
        // side.
        float r = radius(e);
        if (e.showing == 0) return;
        String s = e.variantName(e.showing);
        label.setTextSize(dp(12.5f));
        float hw = label.measureText(s) / 2f + dp(11f);
        float ty = e.y - r - dp(30f);
        rect.set(e.x - hw, ty - dp(12f), e.x + hw, ty + dp(12f));
        glow.setStrokeWidth(dp(3f));
        glow.setColor(scaledAlpha(e.color, 1f));
        c.drawRoundRect(rect, dp(12f), dp(12f), glow);
        fill.setColor(scaledAlpha(0xE6080E1A, 1f));
        c.drawRoundRect(rect, dp(12f), dp(12f), fill);
        line.setStrokeWidth(dp(1.6f));
        line.setColor(scaledAlpha(e.color, 1f));
        c.drawRoundRect(rect, dp(12f), dp(12f), line);
        label.setColor(scaledAlpha(0xFFFFFFFF, 1f));
        c.drawText(s, e.x, ty - (label.descent() + label.ascent()) / 2f, label);
    }

    /** Selection frame, or a dashed outline, around a control in the editor; plus an OFF badge. */
    private void drawEditMark(Canvas c, El e) {
        // Top keys and the d-pad get rounded-rect frames; all other controls get circles.
        boolean sel = e == selected;
        boolean round = e.kind != K_TOP && e.kind != K_DPAD;
        float r;
        if (e.kind == K_TOP) {
            topRect(e, rect);
            r = rect.width() / 2f;
        } else {
            // The d-pad frame uses 1.7r plus 6dp because its keys reach 1.05r + 0.62r = 1.67r from
            // the centre.
            r = (e.kind == K_DPAD ? radius(e) * 1.7f : radius(e)) + dp(6f);
            rect.set(e.x - r, e.y - r, e.x + r, e.y + r);
        }
        if (sel) {
            line.setStrokeWidth(dp(7f));
            line.setColor(0x4035D07F);
            drawShape(c, round, r);
            line.setStrokeWidth(dp(2f));
            line.setColor(ACCENT);
            drawShape(c, round, r);
            fill.setColor(0xFFF4F6F8);
            float h = dp(3.5f);
            float[][] corners = {{rect.left, rect.top}, {rect.right, rect.top}, {rect.left, rect.bottom},
                    {rect.right, rect.bottom}};
            for (float[] p : corners)
                c.drawRoundRect(p[0] - h, p[1] - h, p[0] + h, p[1] + h, dp(1.5f), dp(1.5f), fill);
        } else {
            line.setStrokeWidth(dp(1.2f));
            line.setColor(0x66FFFFFF);
            line.setPathEffect(new DashPathEffect(new float[]{dp(5f), dp(4f)}, 0));
            drawShape(c, round, r);
            line.setPathEffect(null);
        }
        // The badge sits 10dp below the frame; rect is reused for it after the frame is drawn.
        if (e.off) {
            text.setTypeface(bold);
            text.setTextSize(dp(8.5f));
            float hw = text.measureText("OFF") / 2f + dp(6f);
            float ty = rect.bottom + dp(10f);
            rect.set(e.x - hw, ty - dp(8f), e.x + hw, ty + dp(8f));
            fill.setColor(0xE6E5534B);
            c.drawRoundRect(rect, dp(8f), dp(8f), fill);
            text.setColor(0xFFFFFFFF);
            c.drawText("OFF", e.x, ty - (text.descent() + text.ascent()) / 2f, text);
        }
    }

    /**
     * Draws around the shared rect that drawEditMark set just before.
     */
    private void drawShape(Canvas c, boolean round, float r) {
        if (round) c.drawCircle(rect.centerX(), rect.centerY(), r, line);
        else c.drawRoundRect(rect, dp(12f), dp(12f), line);
    }

    /**
     * Translating by the pan and then scaling about (width/2, 12dp) is exactly what toPanelX/Y
     * undo, so taps and drawings agree.
     */
    private void drawEditor(Canvas c) {
        int save = c.save();
        c.translate(panX, panY);
        c.scale(panS, panS, getWidth() / 2f, dp(12f));
        drawEditorPanel(c);
        c.restoreToCount(save);
    }

    /** Dimmed dotted grid behind the controls, plus the active alignment guides. */
    private void drawEditorBackdrop(Canvas c) {
        // Dims the game, lays a 24dp dot grid, then draws the active alignment guides as dashed
        // lines across the view.
        c.drawColor(0xA6070A0E);
        fill.setColor(0x1FFFFFFF);
        float step = dp(24f);
        for (float y = step; y < getHeight(); y += step)
            for (float x = step; x < getWidth(); x += step)
                c.drawCircle(x, y, dp(1f), fill);
        line.setStrokeWidth(dp(1.2f));
        line.setColor(0xCC35D07F);
        line.setPathEffect(new DashPathEffect(new float[]{dp(6f), dp(5f)}, 0));
        if (guideX >= 0) c.drawLine(guideX, 0, guideX, getHeight(), line);
        if (guideY >= 0) c.drawLine(0, guideY, getWidth(), guideY, line);
        line.setPathEffect(null);
    }

    /** Title bar with Restore/Done, and a card with the selection's settings or the global opacity. */
    private void drawEditorPanel(Canvas c) {
        // Every editor rect is recomputed here each frame in panel space, so editDown tests
        // against the layout last drawn.
        float w = getWidth();
        float bw = Math.min(w - dp(32f), dp(520f));
        edBar.set((w - bw) / 2f, dp(12f), (bw + w) / 2f, dp(58f));
        glass(c, edBar, dp(23f));
        float ix = edBar.left + dp(26f), cy = edBar.centerY();
        // Sliders icon.
        line.setStrokeWidth(dp(1.6f));
        line.setColor(0xFFF4F6F8);
        fill.setColor(ACCENT);
        for (int i = -1; i <= 1; i++) {
            float ly = cy + i * dp(6f);
            c.drawLine(ix - dp(9f), ly, ix + dp(9f), ly, line);
            float k = dp(4f);
            if (i != 0) k = -k;
            c.drawCircle(ix + k * (i == 1 ? -1 : 1), ly, dp(2.6f), fill);
        }
        text.setTextAlign(Paint.Align.LEFT);
        text.setTypeface(bold);
        text.setTextSize(dp(14f));
        text.setColor(0xFFF4F6F8);
        c.drawText("Customize controls", ix + dp(20f), cy - dp(2f), text);
        text.setTypeface(Typeface.DEFAULT);
        text.setTextSize(dp(10.5f));
        text.setColor(0xFF8D96A3);
        c.drawText("Drag the panel to move it \u00b7 pinch to resize", ix + dp(20f), cy + dp(13f), text);
        text.setTextAlign(Paint.Align.CENTER);
        // Done and Restore are right-aligned pills inside the title bar, Restore 8dp left of Done.
        edDone.set(edBar.right - dp(112f), edBar.top + dp(8f), edBar.right - dp(10f), edBar.bottom - dp(8f));
        edReset.set(edDone.left - dp(104f), edDone.top, edDone.left - dp(8f), edDone.bottom);
        pill(c, edReset, "Restore", false);
        pill(c, edDone, "Done", true);

        float cw = Math.min(w - dp(32f), dp(400f));
        boolean has = selected != null;
        // The card is 150dp high with a selection (name, toggle, two sliders) and 92dp without
        // (hint and global slider).
        float ch = dp(has ? 150f : 92f);
        edCard.set((w - cw) / 2f, edBar.bottom + dp(10f), (w + cw) / 2f, edBar.bottom + dp(10f) + ch);
        glass(c, edCard, dp(18f));
        float l = edCard.left + dp(18f), r = edCard.right - dp(18f), ty = edCard.top + dp(26f);
        if (has) {
            fill.setColor(selected.color);
            c.drawCircle(l + dp(5f), ty - dp(4f), dp(5f), fill);
            text.setTextAlign(Paint.Align.LEFT);
            text.setTypeface(bold);
            text.setTextSize(dp(14f));
            text.setColor(0xFFF4F6F8);
            c.drawText(selected.name, l + dp(18f), ty, text);
            text.setTextAlign(Paint.Align.CENTER);
            if (canHide(selected)) {
                edToggle.set(r - dp(42f), ty - dp(16f), r, ty + dp(6f));
                toggle(c, edToggle, !selected.off);
                text.setTextAlign(Paint.Align.RIGHT);
                text.setTypeface(Typeface.DEFAULT);
                text.setTextSize(dp(11f));
                text.setColor(GRAY);
                c.drawText(selected.off ? "Off" : "On", edToggle.left - dp(8f), ty, text);
                text.setTextAlign(Paint.Align.CENTER);
            } else {
                // An empty toggle rect stops editDown from flipping visibility of controls that
                // cannot be hidden.
                edToggle.setEmpty();
            }
            float sy = ty + dp(40f);
            edSize.set(l, sy, r, sy + dp(6f));
            // The knob position is the inverse of sliderTo's mapping: scale 1.25 gives (1.25 -
            // 0.5) / 1.5 = 0.5.
            slider(c, edSize, (selected.scale - 0.5f) / 1.5f, "Size", Math.round(selected.scale * 100f) + "%");
            float ay = sy + dp(46f);
            edAlpha.set(l, ay, r, ay + dp(6f));
            slider(c, edAlpha, selected.alpha, "This button's opacity",
                    selected.alpha < 0.01f ? "0% \u00b7 invisible, still active"
                            : Math.round(selected.alpha * 100f) + "%");
            // Emptying the global slider keeps editDown from starting it while a control is
            // selected.
            edOpacity.setEmpty();
        } else {
            edSize.setEmpty();
            edAlpha.setEmpty();
            edToggle.setEmpty();
            text.setTextAlign(Paint.Align.LEFT);
            text.setTypeface(Typeface.DEFAULT);
            text.setTextSize(dp(11.5f));
            text.setColor(GRAY);
            c.drawText("Tap a button to change its size and opacity.", l, ty - dp(4f), text);
            text.setTextAlign(Paint.Align.CENTER);
            float oy = ty + dp(30f);
            edOpacity.set(l, oy, r, oy + dp(6f));
            slider(c, edOpacity, (opacity - 0.15f) / 0.85f, "Opacity of all buttons",
                    Math.round(opacity * 100f) + "%");
        }
    }

    /** Group captions above the buttons that belong together. */
    private void drawGroups(Canvas c) {
        // Each caption centres over the union of its members' circles, 9dp above the highest top
        // edge; hidden members count only in the editor.
        String[] groups = {"PASSES", "SHOTS", "DRIBBLES"};
        for (String g : groups) {
            float maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, minX = Float.MAX_VALUE;
            for (El e : els) {
                if (g.equals(e.group) && (!e.off || editing)) {
                    float r = radius(e);
                    minX = Math.min(minX, e.x - r);
                    maxX = Math.max(maxX, e.x + r);
                    minY = Math.min(minY, e.y - r);
                }
            }
            // A group with no counted member draws no caption.
            if (minY == Float.MAX_VALUE) continue;
            float cx = (minX + maxX) / 2f, ty = minY - dp(9f);
            text.setTypeface(bold);
            text.setTextSize(dp(9f));
            text.setLetterSpacing(0.18f);
            text.setColor(scaledAlpha(0xB3FFFFFF, 1f));
            c.drawText(g, cx, ty, text);
            float hw = text.measureText(g) / 2f + dp(6f);
            line.setStrokeWidth(dp(1f));
            line.setColor(scaledAlpha(0x4DFFFFFF, 1f));
            float lx = cx - hw;
            c.drawLine(lx - dp(16f), ty - dp(3f), lx, ty - dp(3f), line);
            float rx = cx + hw;
            c.drawLine(rx, ty - dp(3f), rx + dp(16f), ty - dp(3f), line);
            text.setLetterSpacing(0f);
        }
    }

    private void drawMenu(Canvas c) {
        // The flag is reread on every frame the menu is open, so the badge follows the last
        // toggle.
        boolean withPad = gamePrefs().getBoolean(KEY_TOUCH_WITH_CONTROLLER, false);
        String[] names = {"Back", "Hide controls", "Edit controls", "Touch + gamepad", "Home screen"};
        String[] icons = {"voltar", "ocultar", "editar", "controle", "casa"};
        float w = dp(256f), rowH = dp(40f), headH = dp(30f), cut = dp(14f);
        // The menu hangs from the menu key: its left edge 19dp left of the key centre, its top
        // 22dp below it.
        float left = more.x - dp(19f), top = more.y + dp(22f);
        float right = left + w, headBottom = top + headH;
        // The box covers the header, five 40dp rows and a 10dp margin; menuTap dismisses taps
        // outside it.
        menuBox.set(left, top, right, headBottom + 5 * rowH + dp(10f));
        // Body.
        rect.set(left, top + 0.5f * headH, right, menuBox.bottom);
        chamferPath(rect, cut);
        shade.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                new int[]{0xF5123A84, 0xF50A2458, 0xF5051230}, null, Shader.TileMode.CLAMP));
        c.drawPath(path, shade);
        shade.setShader(null);
        line.setStrokeWidth(dp(1.6f));
        line.setColor(ACCENT_BLUE);
        c.drawPath(path, line);
        // Title tab.
        float tabW = dp(118f), slant = dp(10f);
        path.reset();
        path.moveTo(left + dp(10f) + slant, top);
        path.lineTo(left + dp(10f) + tabW, top);
        path.lineTo(left + dp(10f) + tabW - slant, headBottom);
        path.lineTo(left + dp(10f), headBottom);
        path.close();
        shade.setShader(new LinearGradient(0, top, 0, headBottom, new int[]{0xFFFFFFFF, 0xFFE4EAF2, 0xFFB9C4D3},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        c.drawPath(path, shade);
        shade.setShader(null);
        fill.setColor(0xFFF5C542);
        c.drawRect(left + dp(10f) + dp(1f), headBottom - dp(2.5f), left + dp(10f) + tabW - slant, headBottom, fill);
        label.setTextAlign(Paint.Align.LEFT);
        label.setTextSize(dp(15f));
        label.setColor(0xFF0A2458);
        float baseline = top + headH / 2f - (label.descent() + label.ascent()) / 2f;
        c.drawText("MENU", left + dp(10f) + slant + dp(8f), baseline, label);
        float menuW = label.measureText("MENU ");
        label.setColor(0xFFE0242F);
        label.setTextSize(dp(11f));
        c.drawText("PES 2013", left + dp(10f) + slant + dp(8f) + menuW, baseline, label);
        // Rows.
        float rowsTop = headBottom + dp(4f);
        // Row rectangles are stored for menuTap; their order must match names, icons and the
        // branches in menuTap.
        for (int i = 0; i < 5; i++) {
            menuRows[i].set(left, rowsTop + i * rowH, right, rowsTop + (i + 1) * rowH);
            float cy = menuRows[i].centerY();
            if (i > 0) {
                line.setStrokeWidth(dp(1f));
                line.setColor(0x334FB4FF);
                c.drawLine(left + dp(14f), menuRows[i].top, right - dp(14f), menuRows[i].top, line);
            }
            float ix = left + dp(28f);
            shade.setShader(new RadialGradient(ix - dp(3f), cy - dp(4f), dp(14f),
                    new int[]{0xFF5FC0FF, 0xFF1E6FD0, 0xFF0B3F8C}, new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(ix, cy, dp(12f), shade);
            shade.setShader(null);
            ico.setStrokeWidth(dp(1.6f));
            ico.setColor(0xFFFFFFFF);
            icoFill.setColor(0xFFFFFFFF);
            drawMenuIcon(c, icons[i], ix, cy, dp(6.5f));
            label.setTextSize(dp(14f));
            label.setColor(0xFFFFFFFF);
            label.setShadowLayer(dp(1f), dp(0.8f), dp(1.4f), 0xE6020A1C);
            c.drawText(names[i], left + dp(50f), cy - (label.descent() + label.ascent()) / 2f, label);
            label.clearShadowLayer();
            // Only the fourth row carries a state badge.
            if (i == 3) {
                // ON/OFF badge for "Touch + gamepad".
                String s = withPad ? "ON" : "OFF";
                labelSub.setTextAlign(Paint.Align.CENTER);
                labelSub.setTextSize(dp(9.5f));
                float hw = labelSub.measureText(s) / 2f + dp(8f);
                float bx = right - dp(14f) - hw;
                rect.set(bx - hw, cy - dp(9f), bx + hw, cy + dp(9f));
                fill.setColor(withPad ? 0xFFF5C542 : 0x40FFFFFF);
                c.drawRoundRect(rect, dp(9f), dp(9f), fill);
                labelSub.setColor(withPad ? 0xFF0A2458 : 0xFFDDE6F2);
                c.drawText(s, bx, cy - (labelSub.descent() + labelSub.ascent()) / 2f, labelSub);
            }
        }
        label.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Same drawing scheme as drawIcon, with the menu's own white paints and size.
     */
    private void drawMenuIcon(Canvas c, String name, float x, float y, float s) {
        switch (name) {
            case "ocultar": {
                float h = 0.55f * s;
                rect.set(x - s, y - h, x + s, y + h);
                c.drawOval(rect, ico);
                c.drawCircle(x, y, s * 0.25f, icoFill);
                float a = s * 0.9f;
                c.drawLine(x - a, y + a, x + a, y - a, ico);
                break;
            }
            case "editar": {
                float o = 0.4f * s, ty = y - o, lx = x - s, rx = x + s;
                c.drawLine(lx, ty, rx, ty, ico);
                float by = y + s * 0.45f;
                c.drawLine(lx, by, rx, by, ico);
                float kr = 0.28f * s;
                c.drawCircle(x + 0.35f * s, ty, kr, icoFill);
                c.drawCircle(x - o, by, kr, icoFill);
                break;
            }
            case "voltar": {
                path.reset();
                float a = s * 0.8f, rx = x + a;
                path.moveTo(rx, y + 0.7f * s);
                float h = s * 0.3f, ty = y - h;
                path.quadTo(rx, ty, x - h, ty);
                c.drawPath(path, ico);
                arrowHead(c, x + s * 0.4f, ty, x - s * 0.9f, ty, a);
                break;
            }
            case "controle": {
                rect.set(x - s, y - 0.55f * s, x + s, y + 0.6f * s);
                float rr = 0.5f * s;
                c.drawRoundRect(rect, rr, rr, ico);
                c.drawLine(x - 0.65f * s, y, x - s * 0.25f, y, ico);
                float vx = x - s * 0.45f, h = 0.2f * s;
                c.drawLine(vx, y - h, vx, y + h, ico);
                float dr = 0.12f * s;
                c.drawCircle(x + s * 0.4f, y - 0.1f * s, dr, icoFill);
                c.drawCircle(x + 0.62f * s, y + 0.15f * s, dr, icoFill);
                break;
            }
            case "casa": {
                path.reset();
                float ry = y - 0.05f * s;
                path.moveTo(x - s, ry);
                path.lineTo(x, y - 0.95f * s);
                path.lineTo(x + s, ry);
                c.drawPath(path, ico);
                path.reset();
                float hw = 0.65f * s, lx = x - hw, ty = y - s * 0.3f;
                path.moveTo(lx, ty);
                float by = y + 0.85f * s;
                path.lineTo(lx, by);
                float rx = x + hw;
                path.lineTo(rx, by);
                path.lineTo(rx, ty);
                c.drawPath(path, ico);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Any tap closes the menu; a tap outside the box does nothing else.
     */
    private void menuTap(float x, float y) {
        menuOpen = false;
        if (!menuBox.contains(x, y)) return;
        if (menuRows[0].contains(x, y)) {
            // Tap BACK straight to the game, then resend the current state.
            lastButtons = -1;
            // BACK goes straight to the listener, bypassing send's change check; lastButtons = -1
            // then forces the delayed send to report the full current state, which drops BACK
            // again 120ms later.
            listener.onState(BACK, 0, 0, 0, 0, 0, 0);
            handler.postDelayed(() -> { lastButtons = -1; send(); }, 120);
        } else if (menuRows[1].contains(x, y)) {
            // releaseAll lets go of every held input so nothing stays pressed while the controls
            // are hidden.
            hidden = true;
            releaseAll();
        } else if (menuRows[2].contains(x, y)) {
            setEditing(true);
        } else if (menuRows[3].contains(x, y)) {
            // The stored flag is flipped and written asynchronously; the toast describes the new
            // setting.
            boolean on = !gamePrefs().getBoolean(KEY_TOUCH_WITH_CONTROLLER, false);
            gamePrefs().edit().putBoolean(KEY_TOUCH_WITH_CONTROLLER, on).apply();
            Toast.makeText(getContext(),
                    on ? "Touch + gamepad: keep touch buttons visible when a gamepad is connected."
                            : "Gamepad only: hide touch buttons when a gamepad is connected.",
                    Toast.LENGTH_SHORT).show();
        } else if (menuRows[4].contains(x, y)) {
            openHome();
        }
    }

    /**
     * Primary pills are filled with the accent colour; secondary ones are translucent with an
     * outline.
     */
    private void pill(Canvas c, RectF r, String s, boolean primary) {
        float rr = r.height() / 2f;
        if (primary) {
            fill.setColor(ACCENT);
            c.drawRoundRect(r, rr, rr, fill);
        } else {
            fill.setColor(0x1AFFFFFF);
            c.drawRoundRect(r, rr, rr, fill);
            line.setStrokeWidth(dp(1f));
            line.setColor(0x40FFFFFF);
            c.drawRoundRect(r, rr, rr, line);
        }
        text.setTypeface(bold);
        text.setTextSize(dp(12.5f));
        text.setColor(primary ? 0xFF0B2E1A : 0xFFF4F6F8);
        c.drawText(s, r.centerX(), r.centerY() - (text.descent() + text.ascent()) / 2f, text);
    }

    /**
     * p is the knob's fraction of the track, expected in 0..1; title and value are drawn 9dp above
     * the track.
     */
    private void slider(Canvas c, RectF r, float p, String title, String value) {
        text.setTextAlign(Paint.Align.LEFT);
        text.setTypeface(bold);
        text.setTextSize(dp(11f));
        text.setColor(GRAY);
        c.drawText(title, r.left, r.top - dp(9f), text);
        text.setTextAlign(Paint.Align.RIGHT);
        text.setColor(0xFFF4F6F8);
        c.drawText(value, r.right, r.top - dp(9f), text);
        text.setTextAlign(Paint.Align.CENTER);
        float rr = r.height() / 2f;
        fill.setColor(0x26FFFFFF);
        c.drawRoundRect(r, rr, rr, fill);
        float kx = r.left + r.width() * p;
        rect.set(r.left, r.top, kx, r.bottom);
        fill.setColor(ACCENT);
        c.drawRoundRect(rect, rr, rr, fill);
        fill.setColor(0xFFF4F6F8);
        c.drawCircle(kx, r.centerY(), dp(9f), fill);
        line.setStrokeWidth(dp(2f));
        line.setColor(ACCENT);
        c.drawCircle(kx, r.centerY(), dp(9f), line);
    }

    /**
     * The knob sits at the right end when on and the left end when off.
     */
    private void toggle(Canvas c, RectF r, boolean on) {
        float rr = r.height() / 2f;
        fill.setColor(on ? ACCENT : 0x33FFFFFF);
        c.drawRoundRect(r, rr, rr, fill);
        fill.setColor(0xFFF4F6F8);
        c.drawCircle(on ? r.right - rr : r.left + rr, r.centerY(), rr - dp(3f), fill);
    }

    /**
     * Half-extents of 19dp by 15dp scaled by the control's scale; used for drawing, hit testing
     * and the edit frame.
     */
    private void topRect(El e, RectF out) {
        float w = dp(19f) * e.scale, h = dp(15f) * e.scale;
        out.set(e.x - w, e.y - h, e.x + w, e.y + h);
    }

    /**
     * Top keys return on the first rectangle hit (with a 4dp margin); round controls compete by
     * distance, and the nearest centre within 1.15r (1.9r for the d-pad) wins. The left stick is
     * skipped, as down() and editDown pick it separately.
     */
    private El hit(float x, float y) {
        El closest = null;
        float nearest = Float.MAX_VALUE;
        for (El e : els) {
            if (e.off && !editing) continue;
            if (e.kind == K_STICK) continue;
            if (e.kind == K_TOP) {
                topRect(e, rect); rect.inset(-dp(4f), -dp(4f));
                if (rect.contains(x, y)) return e;
            } else {
                float r = e.kind == K_DPAD ? radius(e) * 1.9f : radius(e) * 1.15f;
                float d = (float) Math.hypot(x - e.x, y - e.y);
                if (d < r && d < nearest) { nearest = d; closest = e; }
            }
        }
        return closest;
    }

    /**
     * Hides sibling views whose class name ends with ".ShadowPanel"; it runs posted after
     * attachment so the parent is in place.
     */
    private void hideEmblem() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child.getClass().getName().endsWith(".ShadowPanel")) child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stick's touch zone reaches 1.35 radii, wider than its drawn ring; a hidden stick takes
     * no touches.
     */
    private boolean onStick(float x, float y) {
        return !stick.off && Math.hypot(x - stick.x, y - stick.y) < radius(stick) * 1.35f;
    }

    /**
     * Example: size 40dp at density 2 and scale 1.5 gives 120px.
     */
    private float radius(El e) { return dp(e.size) * e.scale; }

    private void savePanel() {
        prefs.edit().putFloat("ed_x", panX).putFloat("ed_y", panY).putFloat("ed_s", panS).apply();
    }

    /**
     * Positions are stored as fractions of the view size so they survive other screen sizes;
     * Math.max(1, ...) avoids dividing by zero before layout. A centre at x 540 in a 1080px view
     * is stored as 0.5.
     */
    private void save(El e) {
        float w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        prefs.edit().putFloat(e.id + "_x", e.x / w).putFloat(e.id + "_y", e.y / h)
                .putFloat(e.id + "_s", e.scale).putFloat(e.id + "_a", e.alpha).putBoolean(e.id + "_off", e.off).apply();
    }

    /**
     * Stored layouts below version 4 lose their saved positions and visibility, so defaults apply,
     * while scale and opacity are kept; the version is then set to 4.
     */
    private void load() {
        int ver = prefs.getInt("layout_ver", 0);
        if (ver < 4) {
            SharedPreferences.Editor ed = prefs.edit();
            for (El e : els) ed.remove(e.id + "_x").remove(e.id + "_y").remove(e.id + "_off");
            ed.putInt("layout_ver", 4).apply();
        }
        for (El e : els) {
            e.scale = prefs.getFloat(e.id + "_s", 1f);
            e.alpha = prefs.getFloat(e.id + "_a", 1f);
            e.off = prefs.getBoolean(e.id + "_off", e.hiddenByDefault);
        }
    }

    /**
     * A saved pair is used only when both fractions are non-negative (missing keys read as -1);
     * otherwise the dp offsets apply. Example at density 2 in a 2000x1000 view: A (right, bottom,
     * 72, 74) lands at x 1856, y 852.
     */
    private void placeDefaults(int w, int h) {
        for (El e : els) {
            float sx = prefs.getFloat(e.id + "_x", -1f), sy = prefs.getFloat(e.id + "_y", -1f);
            if (sx >= 0 && sy >= 0) {       // saved positions are fractions = any screen
                e.x = sx * w; e.y = sy * h;
            } else {
                e.x = e.right ? w - dp(e.dx) : dp(e.dx);
                e.y = e.bottom ? h - dp(e.dy) : dp(e.dy);
            }
        }
        // The left stick's base follows its new place so the next frame draws it there.
        stickBaseX = stick.x; stickBaseY = stick.y;
    }

    /**
     * Inverse of drawEditor's transform: subtract the pan, undo the scale about the width centre
     * and the 12dp top.
     */
    private float toPanelX(float x) { return (x - panX - getWidth() / 2f) / panS + getWidth() / 2f; }
    private float toPanelY(float y) { return (y - panY - dp(12f)) / panS + dp(12f); }

    /** Maps -1..1 to a signed 16-bit axis value. */
    private static int axis(float a) {
        a = Math.max(-1f, Math.min(1f, a));
        return Math.round(a * 32767f);
    }

    /** Adds what one touch holds: out[0] buttons, out[1] LT, out[2] RT. */
    private static void collect(Touch t, int[] out) {
        El el = t.el;
        if (el == null) return;
        // Sticks and the d-pad report through their own fields in send, not through touches.
        if (el.kind == K_STICK || el.kind == K_RSTICK || el.kind == K_DPAD) return;
        // The menu key sends nothing to the game.
        if (el.kind == K_TOP && el.mask == 0) return;
        int mask, trig;
        boolean sendMain;
        if (el.kind == K_COMBO) {
            // A combo always holds its modifier and trigger; its main button waits for mainOn from
            // the 50ms timer.
            mask = el.mod; trig = el.modTrig; sendMain = t.mainOn;
        } else if (el.swipes()) {
            // Variant modifiers count only once swipeCheck set modOn; variant 3 is the down swipe.
            mask = t.modOn ? (t.variant == 1 ? el.upMod : t.variant == 2 ? el.sideMod : el.downMod) : 0;
            trig = t.modOn ? (t.variant == 1 ? el.upTrig : t.variant == 2 ? el.sideTrig : el.downTrig) : 0;
            // For an up variant with upAlone or a down variant with downAlone, the main button is
            // withheld and only the modifier is sent.
            boolean alone = t.modOn && (t.variant == 1 && el.upAlone
                    || t.variant == 3 && el.downAlone);
            sendMain = t.mainOn && !alone;
        } else {
            mask = el.mask; trig = el.trig; sendMain = true;
        }
        // Plain buttons send their mask on contact; pause sends START here.
        out[0] |= mask | (sendMain ? el.mask : 0);
        // Triggers are only flagged here; send turns a flag into a full 255 pull.
        if (trig == TRIG_LT) out[1] = 1;
        else if (trig == TRIG_RT) out[2] = 1;
    }

    /** Gathers buttons, triggers and sticks and reports them when anything changed. */
    private void send() {
        int[] s = new int[3];
        // The d-pad bits seed the button word, then each live and lingering touch adds its own.
        s[0] = dpadDir;
        for (int i = 0; i < touches.size(); i++) collect(touches.valueAt(i), s);
        for (Touch t : lingering) collect(t, s);
        // A running left stick holds RB.
        if (stickMode() == STICK_RUN) s[0] |= RB;

        // Only the low 16 bits are reported, which is also why -1 in lastButtons never matches.
        int buttons = s[0] & 0xFFFF;
        int leftTrig = s[1] != 0 ? 255 : 0;
        int rightTrig = s[2] != 0 ? 255 : 0;
        // Screen y grows downwards, so it is negated to make pushing up positive.
        int sx = axis(stickDx), sy = axis(-stickDy);
        int rx = axis(rStickDx), ry = axis(-rStickDy);

        // Stops here when nothing differs from the last report, so frequent calls from moves and
        // timers cost no listener call.
        if (buttons == lastButtons && sx == lastLX && sy == lastLY
                && rx == lastRX && ry == lastRY && leftTrig == lastLT && rightTrig == lastRT) return;
        lastButtons = buttons; lastLX = sx; lastLY = sy; lastRX = rx; lastRY = ry;
        lastLT = leftTrig; lastRT = rightTrig;
        listener.onState(buttons, sx, sy, rx, ry, leftTrig, rightTrig);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted so the sibling search runs after the view is attached to its parent.
        post(this::hideEmblem);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The pinch detector sees every event before dispatch so onScaleBegin can cancel
        // single-finger work.
        if (editing) edPinch.onTouchEvent(ev);
        int action = ev.getActionMasked(), idx = ev.getActionIndex(), id = ev.getPointerId(idx);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The action index gives the pointer that went down; its id keys the touches map.
                down(id, ev.getX(idx), ev.getY(idx)); break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer, so each is passed on; move ignores ids with
                // no stored touch.
                for (int i = 0; i < ev.getPointerCount(); i++) move(ev.getPointerId(i), ev.getX(i), ev.getY(i));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                up(id); break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture lets go of everything at once.
                releaseAll(); break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        invalidate(); return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        // While hidden only the eye is drawn; down() accepts nothing but a tap inside it.
        if (hidden) {
            fill.setColor(scaledAlpha(0xCC12161D, 1f));
            c.drawOval(eye, fill);
            line.setStrokeWidth(dp(1.4f)); line.setColor(scaledAlpha(0xFFE8ECF1, 1f));
            float ex = eye.centerX(), ey = eye.centerY();
            rect.set(ex - dp(9f), ey - dp(5f), ex + dp(9f), ey + dp(5f));
            c.drawOval(rect, line);
            c.drawCircle(ex, ey, dp(2.2f), line);
            return;
        }

        // The backdrop and group captions go first so controls paint over them.
        if (editing) { drawEditorBackdrop(c); drawGroups(c); }
        for (El e : els) {
            if (e.off && !editing) continue;
            // In the editor every control shows at least 30% so fully transparent ones can be
            // found, and hidden ones are dimmed further: alpha 0 while off gives 0.3 * 0.35 =
            // 0.105.
            drawAlpha = editing ? Math.max(e.alpha, 0.3f) : e.alpha;
            drawAlpha *= (editing && e.off) ? 0.35f : 1f;
            switch (e.kind) {
                case K_COMBO: drawCombo(c, e); break;
                case K_STICK: drawStick(c, e, stickBaseX, stickBaseY, stickDx, stickDy); break;
                case K_RSTICK: drawStick(c, e, e.x, e.y, rStickDx, rStickDy); break;
                case K_DPAD: drawDpad(c, e); break;
                case K_TOP: drawTop(c, e); break;
                default: drawButton(c, e); break;
            }
            // Reset so the edit mark, swipe tags, menu and editor are not faded by this control's
            // alpha.
            drawAlpha = 1f;
            if (editing) drawEditMark(c, e);
        }
        // Tags are drawn after all controls so they sit on top of neighbouring buttons.
        for (El e : els) if (e.showing != 0 && !editing) drawSwipeTag(c, e);
        if (menuOpen) drawMenu(c);
        if (editing) drawEditor(c);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Every size change re-places controls from their saved fractions or defaults.
        placeDefaults(w, h);
        float eyeSize = 22f * density;
        // The eye occupies a 44dp square 14dp from the top-left corner.
        eye.set(dp(14f), dp(14f), dp(14f) + eyeSize * 2, dp(14f) + eyeSize * 2);
    }

    /**
     * releaseAll runs before the mode changes so no input stays held into or out of the editor.
     */
    public void setEditing(boolean on) {
        if (on == editing) return;
        releaseAll();
        editing = on; editingNow = on; menuOpen = false; if (on) hidden = false;
        selected = null; prevSelected = null; edSlider = 0; edSliderPointer = -1;
        panPointer = -1; pinchTarget = 0; guideY = guideX = -1;
        // Hide the stats overlay while editing.
        if (getParent() instanceof ViewGroup) {
            // Siblings of the StatsOverlayView type are hidden while editing and shown again
            // afterwards.
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); i++)
                if (parent.getChildAt(i) instanceof StatsOverlayView)
                    parent.getChildAt(i).setVisibility(on ? View.GONE : View.VISIBLE);
        }
        invalidate();
    }

    public void setSelectedScale(float scale) {
        if (selected == null) return;
        // Clamped to the editor's 0.5..2.0 range and saved at once.
        selected.scale = Math.max(0.5f, Math.min(2f, scale));
        save(selected); invalidate();
    }
    public void setSelectedOff(boolean off) {
        if (selected == null || selected == pause || selected == more) return;
        // Saving and notifying at once keeps the stored layout and the listener's readout in step
        // with the change.
        selected.off = off; save(selected); notifySelection(); invalidate();
    }
    public void setOpacity(float o) {
        // Clamped to 0.15..1 and stored on every call, including each slider move.
        opacity = Math.max(0.15f, Math.min(1f, o));
        prefs.edit().putFloat("opacity", opacity).apply();
        invalidate();
    }

    /** Drops everything pressed and reports the released state. */
    public void releaseAll() {
        // Removing every callback drops pending press decisions, combo leads and release timers,
        // and lingering is cleared, so the send below reports nothing held.
        handler.removeCallbacksAndMessages(null);
        touches.clear(); lingering.clear();
        for (El e : els) { e.pressed = false; e.showing = 0; }
        stickDx = stickDy = rStickDx = rStickDy = 0f;
        stickBaseX = stick.x; stickBaseY = stick.y;
        dpadDir = 0;
        send(); invalidate();
    }

    /** Restores the shipped layout: button positions, sizes and visibility, opacity too. */
    public void resetLayout() {
        SharedPreferences.Editor ed = prefs.edit();
        // Every per-control key and the global opacity are removed; the writes from
        // MxPadrao.controles are queued in the same editor after the removals.
        for (El e : els) ed.remove(e.id + "_x").remove(e.id + "_y").remove(e.id + "_s")
                .remove(e.id + "_a").remove(e.id + "_off");
        ed.remove("opacity");
        MxPadrao.controles(ed);
        // apply updates the in-memory preferences at once, so the reads below already see the
        // restored values.
        ed.apply();
        for (El e : els) {
            e.scale = prefs.getFloat(e.id + "_s", 1f); e.alpha = prefs.getFloat(e.id + "_a", 1f);
            e.off = prefs.getBoolean(e.id + "_off", e.hiddenByDefault);
        }
        opacity = prefs.getFloat("opacity", 0.85f);
        // Positions come back from whatever fractions remain stored, or from the dp defaults.
        placeDefaults(getWidth(), getHeight());
        notifySelection(); invalidate();
    }

    private void openHome() {
        releaseAll();   // let go of every input, then bring up the launcher
        Intent i = new Intent(getContext(), LauncherActivity.class);
        i.putExtra("fromGame", true);
        // NEW_TASK allows starting from a non-Activity context; REORDER_TO_FRONT brings an
        // existing launcher instance forward instead of creating another.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(i);
    }

}
