/*
 * A floating, draggable on-screen stats panel built from per-frame numbers passed to setValues
 * plus system readings of memory, thermal zones, battery and thermal status, all taken on each
 * setValues call. lines() turns those readings into labelled rows, measure() sizes the panel from
 * them, and onDraw paints either a tall plate with an FPS badge and bar rows or a single compact
 * strip. Size, style, opacity, item visibility and position all live in the shared
 * SharedPreferences. Pinching rewrites the scale, dragging moves and saves the position, and a
 * long press opens the settings dialog, whose callback re-runs applySize().
 */
package com.solsarex.port;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StatsOverlayView extends View {

    /**
     * Preference keys: size is an index into SIZES, style 1 selects the compact strip, background
     * and opacity are percentages, and scale is the pinch multiplier.
     */
    static final String KEY_SIZE = "stats_size";
    static final String KEY_STYLE = "stats_style";
    static final String KEY_BACKGROUND = "stats_background";
    static final String KEY_SCALE = "stats_scale";
    static final String KEY_OPACITY = "stats_opacity";
    /**
     * Saved left and top of the view, written only after a drag.
     */
    private static final String KEY_X = "stats_x";
    private static final String KEY_Y = "stats_y";

    /** Chaves dos itens; ITEM_NAMES traz os rótulos na mesma ordem. */
    static final String[] ITEM_KEYS = {
        "fps", "frametime", "gpu", "gpuclock", "gputemp",
        "cpu", "cpuclock", "cputemp", "ram",
        "battery", "battemp", "power", "thermal", "clock"
    };

    static final String[] ITEM_NAMES = {
        "FPS", "FRAME TIME", "GPU %", "GPU CLOCK", "GPU TEMP.",
        "CPU %", "CPU CLOCK", "CPU TEMP.", "RAM",
        "BATTERY %", "BATTERY TEMP.", "POWER (W)", "THERMAL STATUS", "TIME"
    };

    /** Itens desligados por padrão. */
    private static final String[] OFF_BY_DEFAULT = {"power", "thermal", "clock"};

    /**
     * Items default to shown except those in OFF_BY_DEFAULT, so "power" reads false until the user
     * turns on the stored "stats_item_power" flag.
     */
    static boolean itemOn(SharedPreferences prefs, String key) {
        boolean def = true;
        for (String off : OFF_BY_DEFAULT) if (off.equals(key)) def = false;
        return prefs.getBoolean("stats_item_" + key, def);
    }

    // Tamanhos base (multiplicados pela menor dimensão da tela em unit()).
    static final float[] SIZES = {0.8f, 1.0f, 1.25f, 1.5f};

    // Paleta
    private static final int NAVY = 0xFF0A2458;
    private static final int GOLD = 0xFFF5C542;
    private static final int PES_RED = 0xFFE0242F;
    private static final int ACCENT = 0xFF3FB8FF;
    private static final int C_GPU = 0xFF3FD8A0; // verde-água
    private static final int C_CPU = 0xFF4F9BFF; // azul
    private static final int C_RAM = 0xFFB18CFF; // violeta
    private static final int C_BAT = 0xFFFFC547; // âmbar

    private final SharedPreferences prefs;
    private final float density;

    private final Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final RectF scratch = new RectF();
    private final Path shape = new Path();

    // Leituras do sistema.
    private final ActivityManager activityManager;
    private final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    /**
     * -1 marks a reading not taken yet or unavailable; lines() skips rows whose reading fails its
     * own positive or non-negative check.
     */
    private float ramPercent = -1, ramUsedGb = -1;
    private float cpuTemp = -1, gpuTemp = -1, battery = -1, batTemp = -1, watts = -1;
    private int thermal = -1;
    /**
     * Per-frame numbers as lines() reads them: 0 FPS, 1 CPU %, 2 CPU clock in MHz, 3 GPU %, 4 GPU
     * clock in MHz, 5 frame multiplication factor, 6 target FPS.
     */
    private float[] values;

    private final List<File> cpuZones = new ArrayList<>();
    private final List<File> gpuZones = new ArrayList<>();
    /**
     * Set on the first temperature read so /sys/class/thermal is listed only once; later calls
     * reuse the zone lists.
     */
    private boolean zonesScanned;

    private static final long LONG_PRESS_MS = 550;
    private final ScaleGestureDetector pinch;
    /**
     * Touch state for one gesture, reset on each ACTION_DOWN; scaling blocks both dragging and the
     * long press.
     */
    private boolean dragging, moved, scaling, longPressed;
    private float downX, downY, touchOffsetX, touchOffsetY;
    private final float touchSlop;
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the posted long press.
     */
    private final Runnable longPress = this::onLongPress;

    private static final float SLANT = 0.6f; // inclinação do crachá FPS, em unidades

    public StatsOverlayView(Context context, SharedPreferences prefs) {
        super(context);
        this.prefs = prefs;
        MxPadrao.semearMonitor(context, prefs);
        this.activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.density = context.getResources().getDisplayMetrics().density;
        // Movement under 8 dp from the press point still counts as a tap or long press, not a
        // drag.
        this.touchSlop = 8f * density;

        rim.setStyle(Paint.Style.STROKE);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeJoin(Paint.Join.ROUND);

        // Fonte "sans-serif-condensed" com peso máximo e itálico; as variation
        // settings reforçam o efeito em fontes variáveis.
        Typeface condensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        Typeface bold = Typeface.create(condensed, 900, true);
        for (Paint paint : new Paint[]{big, label, value, outline}) {
            paint.setTypeface(bold);
            paint.setFontVariationSettings("'wght' 900, 'wdth' 75, 'ital' 1");
        }

        // Pinça = tamanho.
        this.pinch = new ScaleGestureDetector(context,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector d) {
                    scaling = true;
                    removeCallbacks(longPress);
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    // The pinch factor multiplies the stored scale and is clamped to 0.5–2.5, e.g.
                    // 1.2 × 1.5 = 1.8 is saved, while 2.0 × 1.5 = 3.0 becomes 2.5.
                    float novo = Math.max(0.5f, Math.min(2.5f, scale() * d.getScaleFactor()));
                    prefs.edit().putFloat(KEY_SCALE, novo).apply();
                    applySize();
                    return true;
                }
            });
    }

    // ── Escala / unidade ───────────────────────────────────────────────────────

    private float unit() {
        // One layout unit is 1/40 of the shorter screen side times the size preset and pinch
        // scale; a 1080×2400 screen with preset 1 and scale 1 gives 27 px. Out-of-range size
        // indices are clamped to 0–3.
        int idx = Math.max(0, Math.min(SIZES.length - 1, prefs.getInt(KEY_SIZE, 1)));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (Math.min(dm.widthPixels, dm.heightPixels) / 40.0f) * SIZES[idx] * scale();
    }

    private float scale() {
        return prefs.getFloat(KEY_SCALE, 1.0f);
    }

    private boolean compact() {
        return prefs.getInt(KEY_STYLE, 0) == 1;
    }

    private int textAlpha() {
        // Maps the 0–100 opacity percentage to a 0–255 alpha, e.g. 50 → round(127.5) = 128.
        return Math.round(prefs.getInt(KEY_OPACITY, 100) * 2.55f);
    }

    private int backgroundAlpha() {
        // Background alpha is the background percentage of the text alpha, so it can never exceed
        // it; background 50 with opacity 100 gives round(12750 / 100) = 128.
        return Math.round(prefs.getInt(KEY_BACKGROUND, 100) * textAlpha() / 100f);
    }

    private void textSizes(float u) {
        float bigSize = u * 2.6f;
        big.setTextSize(bigSize);
        label.setTextSize(u * 0.95f);
        value.setTextSize(u * 1.05f);
        // The compact strip is only 2.4 units tall, so the FPS number shrinks from 2.6 to 1.5
        // units to fit.
        if (compact()) big.setTextSize(u * 1.5f);
    }

    private boolean on(String key) {
        return itemOn(prefs, key);
    }

    // ── Dados ──────────────────────────────────────────────────────────────────

    public void setValues(float[] v) {
        // A null array hides the view and skips system reads; otherwise readings are refreshed
        // before the size is recomputed, so every call re-measures and redraws.
        values = v;
        if (v != null) readSystem();
        setVisibility(v != null && prefs.getBoolean("menu_stats", true)
            && !TouchControlsView.isEditingNow() ? VISIBLE : GONE);
        applySize();
    }

    private float valueAt(int i) {
        // Indices past the end of the array read as -1, the same "missing" value used for other
        // readings.
        return values != null && values.length > i ? values[i] : -1;
    }

    private void readSystem() {
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            if (memoryInfo.totalMem > 0) {
                // Used memory is total minus available, e.g. 8 GiB total with 3 GiB available
                // gives 5.0 GB and 62.5 %.
                float used = memoryInfo.totalMem - memoryInfo.availMem;
                ramPercent = used * 100f / memoryInfo.totalMem;
                ramUsedGb = used / (1024f * 1024f * 1024f);
            }
        }
        readTemperatures();
        try {
            // Registering with a null receiver only returns the last sticky battery broadcast;
            // nothing stays registered.
            Intent intent = getContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int lvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scl = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Level is scaled to a percentage, e.g. level 45 of scale 100 → 45.
                battery = lvl >= 0 ? lvl * 100f / scl : -1;
                int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                // The battery extra is in tenths of a degree, so 312 becomes 31.2 °C.
                batTemp = temp != Integer.MIN_VALUE ? temp / 10f : -1;
                int volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                // Potência = corrente × tensão; a corrente é instantânea.
                BatteryManager bm = (BatteryManager)
                    getContext().getSystemService(Context.BATTERY_SERVICE);
                long micro = bm != null
                    ? bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                    : Long.MIN_VALUE;
                // Long.MIN_VALUE and zero both mean the current is unavailable, and the power
                // reading is then reset to -1.
                if (micro != Long.MIN_VALUE && micro != 0 && volt > 0) {
                    // Alguns kernels entregam µA, outros mA.
                    double amps = Math.abs(micro) > 20000
                        ? Math.abs(micro) / 1_000_000.0 : Math.abs(micro) / 1000.0;
                    // Readings above 20000 are taken as µA, others as mA; with the voltage in mV,
                    // 1 500 000 µA at 3900 mV gives 1.5 A × 3.9 V = 5.85 W.
                    watts = (float) (amps * volt / 1000.0);
                } else {
                    watts = -1;
                }
            }
        } catch (RuntimeException ignored) {
        }
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // Thermal status comes from PowerManager; lines() clamps it to the SHUTDOWN level when
        // picking a word.
        thermal = pm != null ? pm.getCurrentThermalStatus() : -1;
    }

    /**
     * Acha as zonas de calor da CPU e da GPU uma única vez, pelo prefixo do
     * arquivo "type" de cada zona em /sys/class/thermal.
     */
    private void readTemperatures() {
        if (!zonesScanned) {
            zonesScanned = true;
            // Each zone directory's "type" file names the sensor; matching zones keep a reference
            // to their "temp" file for later reads.
            File[] zones = new File("/sys/class/thermal").listFiles();
            if (zones != null) for (File zone : zones) {
                String type = readLine(new File(zone, "type"));
                if (type == null) continue;
                // Só CPU e GPU.
                if (type.startsWith("cpu-") || type.startsWith("cpuss")) {
                    cpuZones.add(new File(zone, "temp"));
                } else if (type.startsWith("gpuss") || type.startsWith("gpu")) {
                    gpuZones.add(new File(zone, "temp"));
                }
            }
        }
        cpuTemp = hottest(cpuZones);
        gpuTemp = hottest(gpuZones);
    }

    /**
     * Returns the highest parsable reading, or -1 when no file reads; values over 1000 are taken
     * as millidegrees, so "45000" becomes 45.0 and "45" stays 45.
     */
    private static float hottest(List<File> zones) {
        float hottest = -1;
        for (File zone : zones) {
            String text = readLine(zone);
            if (text == null) continue;
            try {
                float temp = Float.parseFloat(text.trim());
                if (temp > 1000) temp /= 1000f;
                hottest = Math.max(hottest, temp);
            } catch (NumberFormatException ignored) {
            }
        }
        return hottest;
    }

    /**
     * Returns only the first line, and null on any read error, so a missing or unreadable sensor
     * file is skipped.
     */
    private static String readLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    // ── Conteúdo (o que mostrar, nos dois estilos) ─────────────────────────────

    private static final class Line {
        /**
         * A row to draw: label on the left, value on the right, and a colour used for the label,
         * for the bar fill, and, when level is -2, for the value text too.
         */
        final String label, value;
        final float level; // 0..1 → barrinha; -2 → valor na cor da linha; outros <0 → sem barrinha
        final int color;

        Line(String label, String value, float level, int color) {
            this.label = label;
            this.value = value;
            this.level = level;
            this.color = color;
        }
    }

    /**
     * Badge number colour by FPS: 55 and up navy, 40–54 amber, below 40 red.
     */
    private static int fpsTabColor(float fps) {
        return fps >= 55 ? NAVY : fps >= 40 ? 0xFFB06E00 : 0xFFD02030;
    }

    /**
     * Same 55 / 40 thresholds as the badge, mapped to the accent, amber and light red.
     */
    private static int fpsColor(float fps) {
        return fps >= 55 ? ACCENT : fps >= 40 ? C_BAT : 0xFFFF5D5D;
    }

    /**
     * Builds rows in a fixed order from the per-frame array and the last system readings; GPU, CPU
     * and battery items share one row each, and a group row is dropped when none of its enabled
     * parts has a reading.
     */
    private List<Line> lines() {
        List<Line> out = new ArrayList<>();
        float fps = valueAt(0);
        float factor = valueAt(5);
        // FPS real, fator de multiplicação e o alvo resultante.
        if (on("fps") && factor > 1.0f) {
            // The REAL row appears only when frames are multiplied, i.e. the factor exceeds 1.
            float target = valueAt(6);
            // Sem alvo informado, estima pelo FPS real vezes o fator.
            if (target <= 0 && fps > 0) target = fps * factor;
            // E.g. FPS 30, factor 2 and no target gives "30 FPS ×2 → 60".
            out.add(new Line("REAL", Math.round(fps) + " FPS ×" + Math.round(factor)
                + " → " + Math.round(target), -1, ACCENT));
        }
        // Requiring more than 0.5 FPS avoids dividing by zero; 60 FPS shows "16.7 ms".
        if (on("frametime") && fps > 0.5f) {
            out.add(new Line("FRAME", String.format(Locale.US, "%.1f ms", 1000f / fps),
                -1, 0));
        }
        if (on("gpu") || on("gpuclock") || on("gputemp")) {
            StringBuilder t = new StringBuilder();
            if (on("gpu") && valueAt(3) >= 0) t.append(Math.round(valueAt(3))).append("%  ");
            if (on("gpuclock") && valueAt(4) > 0) t.append(Math.round(valueAt(4))).append(" MHz  ");
            if (on("gputemp") && gpuTemp > 0) t.append(Math.round(gpuTemp)).append("°C");
            // The bar follows GPU % only when that item is on; a missing -1 reading gives level
            // -0.01, which draws no bar. trim() drops the trailing separator spaces.
            if (t.length() > 0) out.add(new Line("GPU", t.toString().trim(),
                on("gpu") ? valueAt(3) / 100f : -1, C_GPU));
        }
        if (on("cpu") || on("cpuclock") || on("cputemp")) {
            StringBuilder t = new StringBuilder();
            if (on("cpu") && valueAt(1) >= 0) t.append(Math.round(valueAt(1))).append("%  ");
            if (on("cpuclock") && valueAt(2) > 0)
                t.append(String.format(Locale.US, "%.2f GHz  ", valueAt(2) / 1000f));
            if (on("cputemp") && cpuTemp > 0) t.append(Math.round(cpuTemp)).append("°C");
            if (t.length() > 0) out.add(new Line("CPU", t.toString().trim(),
                on("cpu") ? valueAt(1) / 100f : -1, C_CPU));
        }
        if (on("ram") && ramUsedGb >= 0)
            out.add(new Line("RAM", String.format(Locale.US, "%.1f GB", ramUsedGb),
                ramPercent / 100f, C_RAM));
        if (on("battery") || on("battemp") || on("power")) {
            StringBuilder t = new StringBuilder();
            if (on("battery") && battery >= 0) t.append(Math.round(battery)).append("%  ");
            if (on("battemp") && batTemp > 0)
                t.append(String.format(Locale.US, "%.0f°C  ", batTemp));
            if (on("power") && watts > 0)
                t.append(String.format(Locale.US, "%.1f W", watts));
            if (t.length() > 0) out.add(new Line("BAT", t.toString().trim(),
                on("battery") ? battery / 100f : -1, C_BAT));
        }
        if (on("thermal") && thermal >= 0) {
            // THERMAL_STATUS_SHUTDOWN is the highest platform status, so the index stays within
            // the seven entries below; negative statuses never get here.
            int status = Math.min(thermal, PowerManager.THERMAL_STATUS_SHUTDOWN);
            String word = new String[]{"NORMAL", "LIGHT", "MODERATE", "HIGH",
                "CRITICAL", "EMERGENCY", "TURNING OFF"}[status];
            int tint = new int[]{C_GPU, 0xFFB8E34A, C_BAT, 0xFFFF8A33,
                0xFFFF4D4D, 0xFFFF4D4D, 0xFFFF4D4D}[status];
            // Level -2 draws no bar and colours the status word with the tint.
            out.add(new Line("HEAT", word, -2, tint));
        }
        if (on("clock")) {
            out.add(new Line("TIME",
                new SimpleDateFormat("HH:mm", Locale.US).format(new Date()), -1, 0));
        }
        return out;
    }

    // ── Medidas ────────────────────────────────────────────────────────────────

    private boolean measure(List<Line> lines) {
        // Sets the text sizes first, since every width below is measured with the resized paints.
        float u = unit();
        textSizes(u);
        float pad = 0.7f * u;
        boolean fpsOn = on("fps");
        // With no FPS badge and no rows the box is emptied and false returned, so onDraw paints
        // nothing and the preferred size falls to 1 × 1.
        if (!fpsOn && lines.isEmpty()) {
            box.setEmpty();
            return false;
        }
        float w, h;
        // Compact width is the badge, a 0.2-unit gap, then the strip's lead-in and every "label
        // value" pair plus 0.9 units of spacing; height is fixed at 2.4 units.
        if (compact()) {
            float fw = fpsOn ? fpsTabWidth(u) + 0.2f * u : 0;
            float rest = 0;
            if (!lines.isEmpty()) {
                rest += pad + 0.6f * u;
                for (Line line : lines)
                    rest += label.measureText(line.label + " ")
                        + value.measureText(line.value) + 0.9f * u;
            }
            w = fw + rest;
            h = 2.4f * u;
        } else {
            float maxContent = 0;
            // Every row is measured with the "HEAT " label width as a common label column, plus
            // its value width.
            for (Line line : lines)
                maxContent = Math.max(maxContent,
                    label.measureText("HEAT ") + value.measureText(line.value));
            if (fpsOn) maxContent = Math.max(maxContent,
                big.measureText(fpsText()) + label.measureText(" FPS"));
            // The plate is at least 9 units wide plus padding on both sides.
            w = Math.max(maxContent, 9f * u) + 2 * pad;
            // Height is padding, 2.9 units for the badge, and 1.75 units per row; at u = 27 with
            // the badge and three rows that is 37.8 + 78.3 + 141.75 = 257.85 px.
            h = 2 * pad + (fpsOn ? 2.9f * u : 0) + lines.size() * 1.75f * u;
        }
        box.set(0, 0, w, h);
        return true;
    }

    private String fpsText() {
        float fps = valueAt(0);
        // A negative FPS shows "--" instead of a number.
        return fps >= 0 ? Integer.toString(Math.round(fps)) : "--";
    }

    private float fpsTabWidth(float u) {
        // Width covers the slant and text inset at the left (1.1 units), the number, " FPS" and
        // 0.6 units at the right; onDraw and measure both rely on this same width.
        return 1.1f * u + big.measureText(fpsText()) + label.measureText(" FPS") + 0.6f * u;
    }

    // ── Pintura ────────────────────────────────────────────────────────────────

    @Override
    protected void onDraw(Canvas canvas) {
        // Before any setValues the view draws nothing; measure() refreshes box for this frame.
        if (values == null) return;
        List<Line> lines = lines();
        if (!measure(lines)) return;
        float u = unit();
        float pad = 0.7f * u;
        int ta = textAlpha();
        int ba = backgroundAlpha();
        boolean fpsOn = on("fps");

        float cursor = 0;

        if (compact()) {
            if (fpsOn) {
                // The compact badge fills the full strip height from the left edge.
                drawFpsTab(canvas, 0, 0, box.height(), u, ta);
                cursor = fpsTabWidth(u) + 0.2f * u;
            }
            if (lines.isEmpty()) return;

            // Faixa escura dos valores, logo depois do crachá de FPS.
            float start = fpsOn ? cursor - SLANT * u - 0.2f * u : 0;
            // The dark strip starts under the badge's slanted right edge and is skipped entirely
            // when the background alpha is 0.
            if (ba > 0) {
                float top = box.height() * 0.1f, bottom = box.height() * 0.9f;
                // The strip spans 10–90 % of the height and is slanted at 0.8 of the badge skew.
                slanted(start, top, box.width(), bottom, SLANT * u * 0.8f);
                plate.setShader(new LinearGradient(0, top, 0, bottom,
                    new int[]{0xFF1C4FA8, NAVY, 0xFF051230}, null, Shader.TileMode.CLAMP));
                plate.setAlpha(ba);
                canvas.drawPath(shape, plate);
                rim.setShader(null);
                rim.setColor(0xFF7FD0FF);
                rim.setAlpha(ba);
                rim.setStrokeWidth(0.12f * u);
                // A thin highlight along the strip's top edge, starting after the slant.
                canvas.drawLine(start + SLANT * u * 0.8f, top + 0.06f * u,
                    box.width(), top + 0.06f * u, rim);
            }

            // Text starts past both the badge and the strip's slanted edge, plus a 0.3-unit gap.
            float tx = Math.max(cursor, start + SLANT * u) + 0.3f * u;
            // Adding 0.36 of the text size to the midpoint roughly centres the text vertically on
            // its baseline.
            float y = box.height() / 2f + value.getTextSize() * 0.36f;
            for (Line line : lines) {
                // A row colour of 0 means none, and the label falls back to gold.
                label.setColor(line.color != 0 ? line.color : GOLD);
                label.setAlpha(ta);
                outlined(canvas, line.label + " ", tx, y, label, 0.16f * u);
                tx += label.measureText(line.label + " ");
                // Values are white except for level -2 rows, which take the row colour.
                value.setColor(line.level == -2 ? line.color : Color.WHITE);
                value.setAlpha(ta);
                outlined(canvas, line.value, tx, y, value, 0.16f * u);
                tx += value.measureText(line.value) + 0.9f * u;
            }
            return;
        }

        // Placa — vidro escuro com borda dupla em degradê.
        if (ba > 0) {
            // The plate path has its top-left and bottom-right corners cut by 1.1 units.
            chamfered(box, 1.1f * u);
            plate.setShader(new LinearGradient(0, 0, 0, box.height(),
                new int[]{0xE6123A84, 0xE60A2458, 0xE6051230}, null, Shader.TileMode.CLAMP));
            plate.setAlpha(ba);
            canvas.drawPath(shape, plate);

            rim.setStrokeWidth(0.16f * u);
            rim.setShader(new LinearGradient(0, 0, 0, box.height(),
                new int[]{0xFF9FDCFF, 0xFF1EA0FF, 0xFF0B3F8C}, null, Shader.TileMode.CLAMP));
            rim.setAlpha(ba);
            scratch.set(box);
            // The rim is inset by half its 0.16-unit stroke so the stroke stays inside the view
            // bounds.
            scratch.inset(0.08f * u, 0.08f * u);
            chamfered(scratch, 1.05f * u);
            canvas.drawPath(shape, rim);
        }

        // Crachá de FPS no topo da placa
        if (fpsOn) {
            // The badge sits 0.6 of the padding from the top-left and is 2.4 units tall.
            float top = pad * 0.6f;
            drawFpsTab(canvas, top, top, top + 2.4f * u, u, ta);
            // Rows start below the badge, matching the 2.9 units reserved for it in measure().
            cursor = 2.9f * u + pad;
        } else {
            cursor = pad;
        }

        float right = box.width() - pad;
        for (Line line : lines) {
            // Each row's baseline is 1.15 units into its 1.75-unit slot, leaving room below for
            // the bar.
            float baseline = cursor + 1.15f * u;
            label.setColor(line.color != 0 ? line.color : GOLD);
            label.setAlpha(ta);
            outlined(canvas, line.label, pad, baseline, label, 0.16f * u);
            value.setColor(line.level == -2 ? line.color : Color.WHITE);
            value.setAlpha(ta);
            // Values are right-aligned to the inner right edge.
            outlined(canvas, line.value, right - value.measureText(line.value), baseline, value, 0.16f * u);

            // Barrinha: trilho discreto + preenchimento da cor da métrica.
            if (line.level >= 0) {
                float by = baseline + 0.3f * u;
                float bh = 0.22f * u;
                bar.setColor(0x66000000);
                // The track is drawn at 40 % of the text alpha behind the fill.
                bar.setAlpha(Math.round(ta * 0.4f));
                scratch.set(pad, by, right, by + bh);
                canvas.drawRoundRect(scratch, bh / 2, bh / 2, bar);
                bar.setColor(line.color);
                bar.setAlpha(ta);
                // Level is clamped to 0–1 before scaling the fill, so 0.625 covers 62.5 % of the
                // track.
                scratch.set(pad, by, pad + (right - pad) * Math.max(0f, Math.min(1f, line.level)), by + bh);
                canvas.drawRoundRect(scratch, bh / 2, bh / 2, bar);
            }
            cursor += 1.75f * u;
        }
    }

    /** Crachá dos frames: paralelogramo inclinado com faixa dourada na base. */
    private void drawFpsTab(Canvas canvas, float left, float top, float bottom,
                           float u, int ta) {
        // Draws the badge body, then a gold band along its bottom, then the number and " FPS";
        // plate, bar and shape are shared, so each path is drawn right after it is built.
        float skew = SLANT * u;
        float right = left + fpsTabWidth(u);
        slanted(left, top, right, bottom, skew);
        plate.setShader(new LinearGradient(0, top, 0, bottom,
            new int[]{0xFFFFFFFF, 0xFFE4EAF2, 0xFFB9C4D3},
            new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
        plate.setAlpha(ta);
        canvas.drawPath(shape, plate);
        bar.setColor(GOLD);
        bar.setAlpha(ta);
        float h = bottom - top;
        float bandH = 0.16f * u;
        // Scaling the skew by bandH / h keeps the band's slanted ends parallel to the badge's
        // sides, and its right end sits on the badge's right edge.
        float bandSkew = skew * bandH / h;
        slanted(left, bottom - bandH, right - skew + bandSkew, bottom, bandSkew);
        canvas.drawPath(shape, bar);

        float baseline = (top + bottom) / 2f + big.getTextSize() * 0.36f;
        float tx = left + skew + 0.4f * u;
        // The paints can carry a shader from other drawing, so it is cleared before a solid colour
        // is set.
        big.setShader(null);
        big.setColor(fpsTabColor(valueAt(0)));
        big.setAlpha(ta);
        canvas.drawText(fpsText(), tx, baseline, big);
        tx += big.measureText(fpsText());
        label.setShader(null);
        label.setColor(PES_RED);
        label.setAlpha(ta);
        canvas.drawText(" FPS", tx, baseline, label);
    }

    /**
     * Builds a parallelogram in the shared path, with the top edge shifted right by skew.
     */
    private void slanted(float left, float top, float right, float bottom, float skew) {
        shape.reset();
        shape.moveTo(left + skew, top);
        shape.lineTo(right, top);
        shape.lineTo(right - skew, bottom);
        shape.lineTo(left, bottom);
        shape.close();
    }

    /**
     * Draws a dark stroke pass first and the fill over it, giving outlined text at the fill's size
     * and alpha.
     */
    private void outlined(Canvas canvas, String text, float x, float y, Paint fill, float stroke) {
        outline.setTextSize(fill.getTextSize());
        outline.setStrokeWidth(stroke);
        outline.setColor(0xFF020A1C);
        outline.setAlpha(fill.getAlpha());
        canvas.drawText(text, x, y, outline);
        canvas.drawText(text, x, y, fill);
    }

    /**
     * Builds in the shared path a rectangle with the top-left and bottom-right corners cut by the
     * given amount.
     */
    private void chamfered(RectF r, float cut) {
        shape.reset();
        shape.moveTo(r.left + cut, r.top);
        shape.lineTo(r.right, r.top);
        shape.lineTo(r.right, r.bottom - cut);
        shape.lineTo(r.right - cut, r.bottom);
        shape.lineTo(r.left, r.bottom);
        shape.lineTo(r.left, r.top + cut);
        shape.close();
    }

    // ── Toque: arrastar, pinça e menu ──────────────────────────────────────────

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The pinch detector sees every event first, so a second finger can start scaling
        // mid-gesture.
        pinch.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                moved = false;
                scaling = false;
                longPressed = false;
                downX = e.getRawX();
                downY = e.getRawY();
                // The offset between the finger and the view's top-left keeps the grab point fixed
                // while dragging.
                touchOffsetX = e.getRawX() - getX();
                touchOffsetY = e.getRawY() - getY();
                // The long press fires after 550 ms unless movement, a second finger, or release
                // cancels it.
                postDelayed(longPress, LONG_PRESS_MS);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging && !scaling && e.getPointerCount() == 1) {
                    // A drag begins once either axis passes the slop; from then on the view
                    // follows the finger and the long press is cancelled.
                    if (Math.abs(e.getRawX() - downX) > touchSlop
                        || Math.abs(e.getRawY() - downY) > touchSlop) {
                        moved = true;
                        removeCallbacks(longPress);
                    }
                    if (moved) {
                        setX(e.getRawX() - touchOffsetX);
                        setY(e.getRawY() - touchOffsetY);
                        clampToParent();
                    }
                }
                return true;
            // A second finger switches to scaling, which also stops drag moves until the next
            // ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
                scaling = true;
                removeCallbacks(longPress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                // Position is saved only after a real drag, so taps and pinches leave the stored
                // position unchanged.
                if (moved)
                    prefs.edit().putFloat(KEY_X, getX()).putFloat(KEY_Y, getY()).apply();
                dragging = false;
                scaling = false;
                return true;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void onLongPress() {
        // Opens settings only if the finger is still down, has not moved past the slop, and no
        // pinch started.
        if (dragging && !moved && !scaling) {
            longPressed = true;
            MxStatsSettings.show(getContext(), prefs, this::settingsChanged);
        }
    }

    void settingsChanged() {
        applySize();
    }

    // ── Layout do host ─────────────────────────────────────────────────────────

    private void applySize() {
        // Layout params exist only once the view is attached to a parent; until then only a redraw
        // is requested.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            int w = preferredWidth(), h = preferredHeight();
            if (lp.width != w || lp.height != h) {
                lp.width = w;
                lp.height = h;
                setLayoutParams(lp);
                // Clamping is posted so it runs after the new size is laid out and getWidth
                // reflects it.
                post(this::clampToParent);
            }
        }
        invalidate();
    }

    public int preferredWidth() {
        // measure() also resizes the text paints and overwrites box as a side effect; the size is
        // at least 1 px.
        measure(lines());
        return Math.max(1, Math.round(box.width()));
    }

    public int preferredHeight() {
        measure(lines());
        return Math.max(1, Math.round(box.height()));
    }

    public void restorePosition() {
        // The stored -1 defaults mean no saved position, so the view keeps its current place but
        // is still clamped.
        float x = prefs.getFloat(KEY_X, -1f);
        float y = prefs.getFloat(KEY_Y, -1f);
        if (x >= 0 && y >= 0) {
            setX(x);
            setY(y);
        }
        clampToParent();
    }

    private void clampToParent() {
        if (!(getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) getParent();
        // A parent width of 0 means it has not been laid out yet, so clamping waits.
        if (parent.getWidth() == 0) return;
        // Keeps the view inside the parent; if the view is wider than the parent, max(0, …) pins
        // it to the left edge.
        setX(Math.max(0, Math.min(getX(), parent.getWidth() - getWidth())));
        setY(Math.max(0, Math.min(getY(), parent.getHeight() - getHeight())));
    }
}
