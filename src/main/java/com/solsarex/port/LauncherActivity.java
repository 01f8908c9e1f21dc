/*
 * Builds the launcher screen, keeps its choices in the "naruto" preferences and starts
 * NarutoActivity with the saved game folder. onCreate stacks a drawn background, a background
 * video, the menu framed by MxTv and an effects overlay, then starts the update check. The menu's
 * buttons lead to play(), chooseFolder(), drivers() and shareLogs(). The folder picker and the
 * driver file picker report back through onActivityResult, told apart by their request codes. The
 * ready flag comes from MxArquivos.conferir on the saved folder. It is set when a folder is chosen
 * and again on every resume, and play() opens the folder picker instead of the game while it is
 * false.
 */
package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: a menu shown on a TV over the animated field. It writes the settings that
 * NarutoActivity reads (the game folder, frame generation and stretch) and starts the game.
 */
public class LauncherActivity extends Activity {

    /**
     * Request code that routes the folder picker's result to folderChosen in onActivityResult.
     */
    private static final int REQUEST_FOLDER = 1;

    /**
     * Request code that routes the file picker's result to importDriver in onActivityResult.
     */
    private static final int REQUEST_DRIVER = 2;

    /**
     * Preference key for the trailer's sound toggle, read with a default of off.
     */
    private static final String KEY_SOUND = "trailer_sound";

    private SharedPreferences preferences;

    private ThemeBackgroundView background;

    private MxBgVideo video;

    private ThemeFx fx;

    private TitleView title;

    private ShadowBadgeView badge;

    private TrailerPanel trailer;

    private PlayButton play;

    /**
     * Created and started in onCreate, told of each resume in onResume and released in onDestroy.
     */
    private Updater updater;

    /**
     * Whether the saved game folder passed its last check; it gates play().
     */
    private boolean ready;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences file holds the game folder, frame generation, stretch, sound and
        // GPU driver keys.
        preferences = getSharedPreferences("naruto", Context.MODE_PRIVATE);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(MxUi.px(this, 14), MxUi.px(this, 6), MxUi.px(this, 14), MxUi.px(this, 12));

        title = new TitleView(this);
        title.setOnClickListener(v -> {
            title.spinUp();
            effect(ThemeFx.Fx.FLASH, title);
        });
        // The title's height follows its width, so its width is fixed for the column to fit.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            MxUi.px(this, 180), ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        column.addView(title, titleParams);
        badge = new ShadowBadgeView(this);
        column.addView(badge);

        // The trailer starts muted or with sound according to the saved toggle.
        trailer = new TrailerPanel(this, R.raw.trailer_jogo,
            preferences.getBoolean(KEY_SOUND, false), true);
        // Each toggle is saved at once, so the next start restores it.
        trailer.setListener(on -> {
            preferences.edit().putBoolean(KEY_SOUND, on).apply();
            effect(ThemeFx.Fx.NET, trailer);
        });
        column.addView(trailer, row(MxUi.px(this, 84)));
        column.addView(settingsCard(), row(ViewGroup.LayoutParams.WRAP_CONTENT));

        play = new PlayButton(this);
        play.setOnClickListener(v -> play());
        column.addView(play, row(ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        // Width 0 with weight 1 splits the row into three equal buttons.
        buttons.addView(skewButton("GAME FOLDER", v -> chooseFolder()),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(skewButton("GPU DRIVER", v -> drivers()),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(skewButton("LOGS", v -> shareLogs()),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        column.addView(buttons, row(ViewGroup.LayoutParams.WRAP_CONTENT));

        // FitLayout scales the column down so it fits the TV's picture.
        FitLayout menu = new FitLayout(this);
        menu.addView(column);

        // Children draw in the order added, so fx, added last, draws its effects over the menu.
        FrameLayout root = new FrameLayout(this);
        background = new ThemeBackgroundView(this);
        root.addView(background, full());
        // The drawn scene shows through until the video draws a frame.
        video = new MxBgVideo(this, R.raw.trailer_jogo);
        root.addView(video, full());
        root.addView(new MxTv(this, menu, 16f / 9f), full());
        fx = new ThemeFx(this);
        root.addView(fx, full());
        setContentView(root);

        // Created after setContentView, with the root it is given.
        updater = new Updater(this, root);
        updater.check();
    }

    private static FrameLayout.LayoutParams full() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** A full-width row of the menu column. */
    private LinearLayout.LayoutParams row(int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, height);
        lp.topMargin = MxUi.px(this, 5);
        return lp;
    }

    private TextView caption(String text) {
        TextView t = MxUi.text(this, text, 11, ThemeStyle.TEXT_DIM, ThemeStyle.condensed());
        t.setLetterSpacing(0.1f);
        return t;
    }

    /** Frame generation and stretch, the two settings the game reads at start. */
    private View settingsCard() {
        // The card's padding adds the frame's own width to 8dp, so the chips and the switch sit
        // inside the drawn border.
        CardDrawable frame = new CardDrawable(getResources().getDisplayMetrics().density);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(frame);
        int inset = MxUi.px(this, 8) + Math.round(frame.frame());
        card.setPadding(inset, inset, inset, inset);

        card.addView(caption("FRAME GENERATION"));
        // The stored value is the frame multiplier and the chip index is one less. The default 1
        // selects chip 0, "1x (off)", and picking "3x" (index 2) stores 3.
        ChipGroup framegen = new ChipGroup(this, new String[]{"1x (off)", "2x", "3x"}, null,
            preferences.getInt("framegen_playing", 1) - 1);
        framegen.setListener(i -> {
            preferences.edit().putInt("framegen_playing", i + 1).apply();
            // The effect plays at the picked chip's centre rather than the group's middle.
            effect(ThemeFx.Fx.CHALK, framegen, framegen.chipCenterX(i));
        });
        card.addView(framegen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout stretchRow = new LinearLayout(this);
        stretchRow.setGravity(Gravity.CENTER_VERTICAL);
        stretchRow.addView(caption("STRETCH"),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ThemeSwitch stretch = new ThemeSwitch(this, preferences.getBoolean("stretch", false));
        stretch.setListener(on -> {
            preferences.edit().putBoolean("stretch", on).apply();
            effect(ThemeFx.Fx.WHISTLE, stretch);
        });
        stretchRow.addView(stretch);
        card.addView(stretchRow);
        return card;
    }

    private TextView skewButton(String text, View.OnClickListener action) {
        SkewDrawable skin = new SkewDrawable(getResources().getDisplayMetrics().density,
            new int[]{ThemeStyle.SURFACE, ThemeStyle.GUNMETAL}, ThemeStyle.BRASS,
            ThemeStyle.GRID_LIGHT, false);
        TextView button = MxUi.text(this, text, 11, ThemeStyle.TEXT, ThemeStyle.black());
        button.setGravity(Gravity.CENTER);
        button.setBackground(skin);
        // The end padding comes from the skin rather than a fixed 8dp, so the text clears the
        // skin's end edge.
        button.setPadding(MxUi.px(this, 8), MxUi.px(this, 8), skin.endRoom(), MxUi.px(this, 8));
        // Making the button focusable lets key navigation reach it.
        button.setFocusable(true);
        button.setOnClickListener(action);
        return button;
    }

    private void effect(ThemeFx.Fx kind, View at) {
        effect(kind, at, at.getWidth() / 2f);
    }

    /** Plays an effect at x (view-local) on the view's middle line. */
    private void effect(ThemeFx.Fx kind, View at, float x) {
        Rect shown = new Rect();
        Rect base = new Rect();
        at.getGlobalVisibleRect(shown);
        fx.getGlobalVisibleRect(base);
        // The menu is scaled to fit the TV, so x is scaled by the width the view is shown at.
        fx.play(kind, shown.left - base.left + x * shown.width() / Math.max(1, at.getWidth()),
            shown.exactCenterY() - base.top);
    }

    /**
     * With no valid folder, a tap leads to choosing one rather than starting the game.
     */
    private void play() {
        if (!ready) {
            chooseFolder();
            return;
        }
        play.rev();
        title.spinUp();
        background.rush();
        effect(ThemeFx.Fx.KICK, play);
        // A game left through its "Home screen" comes back instead of starting twice.
        startActivity(new Intent(this, NarutoActivity.class)
            .putExtra("gameDirectory", preferences.getString("gameDirectory", null))
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /**
     * After a trip to the permission screen the picker is not opened; the user taps again once
     * access is granted.
     */
    private void chooseFolder() {
        // The game reads its folder by path, which takes all-files access.
        if (!Environment.isExternalStorageManager()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
            return;
        }
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
    }

    /** A tree's document id is "volume:path"; "primary" is the external storage directory. */
    private static String folderPath(Uri tree) {
        String id = DocumentsContract.getTreeDocumentId(tree);
        int colon = id.indexOf(':');
        String volume = id.substring(0, colon);
        File base = volume.equals("primary") ? Environment.getExternalStorageDirectory()
            : new File("/storage", volume);
        return new File(base, id.substring(colon + 1)).getPath();
    }

    /**
     * The path is saved even when the check fails, so onResume checks the same folder again. A
     * failure shows the check's summary and detail with a "CHOOSE AGAIN" action that reopens the
     * picker.
     */
    private void folderChosen(String dir) {
        preferences.edit().putString("gameDirectory", dir).apply();
        MxArquivos.Resultado result = MxArquivos.conferir(dir);
        ready = result.ok();
        play.setReady(ready);
        if (ready) {
            effect(ThemeFx.Fx.GOAL, play);
            return;
        }
        effect(ThemeFx.Fx.CARD, play);
        MxAviso.show(this, result.resumo(), result.detalhe(), "CHOOSE AGAIN",
            this::chooseFolder, "CLOSE", null);
    }

    /** The chosen driver's folder; "" for the system driver, also when the chosen one is gone. */
    private String chosenDriver() {
        // A stored folder that MxDrivers.find no longer knows falls back to "".
        MxDrivers.Driver driver = MxDrivers.find(this, preferences.getString("gpu_driver", ""));
        return driver == null ? "" : driver.folder;
    }

    /**
     * Row 0 is the system driver and row i + 1 is installed driver i. The row whose folder matches
     * the saved choice starts checked; with two drivers and the second one chosen, checked is 2.
     */
    private void drivers() {
        if (!MxDrivers.supported()) {
            MxAviso.show(this, "GPU DRIVER",
                "Custom drivers need a Qualcomm Adreno GPU.", "OK", null, null, null);
            return;
        }
        List<MxDrivers.Driver> installed = MxDrivers.installed(this);
        String[] names = new String[installed.size() + 1];
        names[0] = "System driver";
        String chosen = chosenDriver();
        int checked = 0;
        for (int i = 0; i < installed.size(); i++) {
            names[i + 1] = installed.get(i).label();
            if (installed.get(i).folder.equals(chosen)) {
                checked = i + 1;
            }
        }
        // The native game reads the chosen folder from gpu_driver; empty is the system driver.
        AlertDialog dialog = new AlertDialog.Builder(this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("GPU driver")
            .setSingleChoiceItems(names, checked, (d, which) -> {
                // A tap saves the choice at once, with no confirm button. REMOVE is hidden while
                // the system row is picked.
                preferences.edit().putString("gpu_driver",
                    which == 0 ? "" : installed.get(which - 1).folder).apply();
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setVisibility(which == 0 ? View.GONE : View.VISIBLE);
            })
            .setPositiveButton("IMPORT", (d, which) -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"), REQUEST_DRIVER))
            .setNeutralButton("REMOVE", (d, which) -> {
                // Because every tap saves the choice, chosenDriver() here is the row currently
                // checked. The choice then falls back to the system driver.
                MxDrivers.remove(this, chosenDriver());
                preferences.edit().putString("gpu_driver", "").apply();
            })
            .show();
        // The dialog's buttons only exist once show() has run, so the first visibility is set
        // after it.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            .setVisibility(checked == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The display name is asked of the content resolver. When no row comes back, the URI's last
     * path segment is kept, and the name is later passed to install and shown in any error.
     */
    private void importDriver(Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor c = getContentResolver().query(uri,
            new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        }
        // The name is copied to an effectively final local for the thread's lambda.
        String file = name;
        // Unpacking and checking a driver takes a while, so it stays off the main thread.
        new Thread(() -> {
            // The install runs on the "driver-import" thread. Its success or failure is posted
            // back with runOnUiThread, because preferences, effects and notices are handled there.
            // A successful install also becomes the chosen driver.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                MxDrivers.Driver driver = MxDrivers.install(this, in, file);
                runOnUiThread(() -> {
                    preferences.edit().putString("gpu_driver", driver.folder).apply();
                    effect(ThemeFx.Fx.CONFETTI, play);
                    MxAviso.show(this, "GPU DRIVER", driver.label() + " is installed and chosen.",
                        "OK", null, null, null);
                });
            } catch (IOException e) {
                runOnUiThread(() -> {
                    effect(ThemeFx.Fx.CARD, play);
                    MxAviso.show(this, "GPU DRIVER", file + ": " + e.getMessage(), "OK", null,
                        null, null);
                });
            }
        }, "driver-import").start();
    }

    /**
     * Only names listed in LogProvider.LOGS that exist as files in the external files directory
     * are offered, each as a LogProvider URI.
     */
    private void shareLogs() {
        ArrayList<Uri> logs = new ArrayList<>();
        for (String name : LogProvider.LOGS) {
            if (new File(getExternalFilesDir(null), name).isFile()) {
                logs.add(LogProvider.uriFor(this, name));
            }
        }
        if (logs.isEmpty()) {
            MxAviso.show(this, "LOGS", "There are no logs yet: the game writes them as it runs.",
                "OK", null, null, null);
            return;
        }
        // The read grant lets the receiving app open the provider's URIs.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType("text/plain")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, logs)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, "Share logs"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a URI changes nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (requestCode == REQUEST_FOLDER) {
            folderChosen(folderPath(data.getData()));
        } else if (requestCode == REQUEST_DRIVER) {
            importDriver(data.getData());
        }
    }

    /**
     * Starts or stops the animation of all four animated views together.
     */
    private void setRunning(boolean running) {
        background.setRunning(running);
        title.setRunning(running);
        badge.setRunning(running);
        play.setRunning(running);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The folder is checked again: files may have been copied or removed meanwhile.
        ready = MxArquivos.conferir(preferences.getString("gameDirectory", null)).ok();
        play.setReady(ready);
        video.resume();
        trailer.resume();
        setRunning(true);
        updater.onResume();
    }

    @Override
    protected void onPause() {
        // Video, trailer and animations stop before super.onPause(), in the reverse order of
        // onResume.
        video.pause();
        trailer.pause();
        setRunning(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updater.release();
        super.onDestroy();
    }
}
