/*
 * Checks a release server for a newer build of the installed app and, if that build has an APK
 * asset, slides a card onto the given FrameLayout offering the update. check() queries on a
 * background thread and posts show() to the main thread. The UPDATE pill calls start(), which may
 * first send the user to the unknown-sources setting and pick up again through onResume(); it then
 * downloads on another thread and hands the file to install(). install() posts listen(), whose
 * receiver turns PackageInstaller status broadcasts into text on the same card, and release()
 * unregisters that receiver.
 */
package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comprobador de actualizaciones del port: consulta las releases del repo y,
 * si hay una versión más nueva que la instalada con un APK adjunto, muestra un
 * banner (CardDrawable) que descarga el APK en segundo plano, muestra el
 * progreso en la misma tarjeta y luego lanza el instalador.
 */
final class Updater {

    /**
     * Shared by install(), which aims its PendingIntent at this action, and listen(), which
     * filters on it; the install result only arrives if both use the same string.
     */
    private static final String ACTION_STATUS = "com.solsarex.pes2013.INSTALL_STATUS";
    /**
     * Inserted into the releases path in check() as "/repos/" + REPO + "/releases".
     */
    static final String REPO = "example-user/pes-2013-port-nativo";
    /** The release server; the updater.api property points it elsewhere. */
    static final String API = System.getProperty("updater.api", "https://api.github.com");

    private final Activity act;
    private final FrameLayout root;
    /**
     * Carries UI updates from the check and download threads back to the main looper, the only
     * thread that may touch these views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Non-null while a card is on screen; show() refuses to add a second card while it is set.
     */
    private View banner;
    /**
     * line, bar and buttons are created by show() and stay null until then, which is why fail()
     * checks line before using them.
     */
    private TextView line;
    private ProgressBar bar;
    private LinearLayout buttons;
    /**
     * Registered at most once by listen() and cleared by release().
     */
    private BroadcastReceiver receiver;
    /**
     * True from the moment a download starts until fail(); it blocks a second start() and keeps
     * hide() from closing the card. A successful install leaves it set, so the card stays up.
     */
    private boolean busy;
    /**
     * Set when the user leaves for the permission screen; onResume() consumes it.
     */
    private boolean waitingPermission;
    /**
     * Written by check() on its worker thread before it posts show(); read by show(), start() and
     * download().
     */
    private String tag, notes, apkUrl;
    /**
     * Asset size reported by the release, or 0 if none was given. It is the progress total when
     * the server sends no length, and the final size check.
     */
    private long apkSize;

    Updater(Activity activity, FrameLayout root) {
        this.act = activity;
        this.root = root;
    }

    /**
     * Compara versiones como tuplas numéricas (semver): "1.10.0" > "1.9.7".
     */
    static int compare(String newVersion, String currentVersion) {
        // Keeps only digits and dots, so "v1.10.0" becomes "1.10.0"; a tag with no digits reduces
        // to a single empty part.
        String[] newParts = newVersion.replaceAll("[^0-9.]", "").split("\\.");
        String[] currentParts = currentVersion.replaceAll("[^0-9.]", "").split("\\.");
        // Missing or empty parts count as 0, so "1.2" equals "1.2.0". Example: compare("v1.10.0",
        // "1.9.7") ties at 1, then 10 > 9 at index 1, returning 1.
        for (int i = 0; i < Math.max(newParts.length, currentParts.length); i++) {
            int newNumber = i < newParts.length && !newParts[i].isEmpty()
                    ? Integer.parseInt(newParts[i]) : 0;
            int currentNumber = i < currentParts.length && !currentParts[i].isEmpty()
                    ? Integer.parseInt(currentParts[i]) : 0;
            if (newNumber != currentNumber) {
                return newNumber < currentNumber ? -1 : 1;
            }
        }
        return 0;
    }

    /** Descarga el APK reportando progreso en la barra de la misma tarjeta. */
    private void download(File destination) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(apkUrl).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("User-Agent", "PES2013Port");
        // Prefers the server's Content-Length and falls back to apkSize; if neither is positive,
        // no progress is posted.
        long total = connection.getContentLengthLong() > 0
                ? connection.getContentLengthLong() : apkSize;
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536];
            long done = 0, shown = 0;
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
                done += read;
                // Posts only after more than total/200 new bytes, which caps updates at about 200.
                // For a 50,000,000-byte file the step is 250,000 bytes, roughly every fourth 64
                // KiB read.
                if (total > 0 && done - shown > total / 200) {
                    // A final copy for the lambda, since done keeps changing on this thread.
                    long now = done;
                    shown = now;
                    main.post(() -> {
                        // Scaled to the bar's max of 1000 in long arithmetic; 25,000,000 of
                        // 50,000,000 gives 500.
                        bar.setProgress((int) (now * 1000 / total));
                        line.setText("Downloading " + tag + "... "
                                + mb(now) + " of " + mb(total));
                    });
                }
            }
        } finally {
            connection.disconnect();
        }
        // Runs only when the release reported a size. A mismatch throws, so start() reports a
        // failure and install() is never reached.
        if (apkSize > 0 && destination.length() != apkSize) {
            throw new IOException("tamanho");
        }
    }

    private float dp(float value) {
        return ThemeStyle.dp(act, value);
    }

    /**
     * Resets busy and brings the buttons back so the user can retry or dismiss; if show() never
     * ran, only the flag changes.
     */
    private void fail(String message) {
        busy = false;
        if (line == null) {
            return;
        }
        line.setText(message);
        bar.setVisibility(View.GONE);
        buttons.setVisibility(View.VISIBLE);
    }

    /**
     * Primer renglón útil del cuerpo de la release, sin el markdown de las
     * secciones.
     */
    private static String firstLine(String body) {
        // Returns the first line that is non-empty after markdown symbols are stripped and the
        // text is trimmed. "- **Faster** menus" becomes "Faster menus". Longer than 110 characters
        // is cut to 107 plus "...", exactly 110.
        for (String raw : body.split("\n")) {
            String clean = raw.replaceAll("[#*_`>]", "").trim();
            if (clean.startsWith("- ")) {
                clean = clean.substring(2);
            }
            if (!clean.isEmpty()) {
                return clean.length() > 110 ? clean.substring(0, 107) + "..." : clean;
            }
        }
        return "";
    }

    /**
     * Reads the whole response into memory and decodes it as UTF-8. An HTTP error status makes
     * getInputStream() throw, and check() swallows that.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setRequestProperty("User-Agent", "PES2013Port");
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[16384];
            int read;
            while ((read = input.read(data)) > 0) {
                buffer.write(data, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Retrae el banner si sigue en pantalla y no hay una descarga en curso. */
    private void hide() {
        // A card that is downloading cannot be dismissed; with no card, nothing happens.
        if (banner == null || busy) {
            return;
        }
        // banner is cleared before the exit animation, so show() may add a new card while the old
        // one is still sliding out; the old view is removed when the animation ends.
        View closing = banner;
        banner = null;
        closing.animate()
                .translationY(-closing.getHeight() - dp(30)).rotation(3)
                .setDuration(300).withEndAction(() -> root.removeView(closing))
                .start();
    }

    /**
     * Manda el APK nuevo al instalador vía PackageInstaller; el resultado de la
     * sesión llega al receptor registrado en listen().
     */
    private void install(File apk) throws Exception {
        // Opens a full-install session for this app's own package and declares the APK size up
        // front.
        PackageInstaller installer = act.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(act.getPackageName());
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        // The session is closed by try-with-resources after commit. On a write error it is
        // abandoned first and the exception goes on to start()'s catch.
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream source = new FileInputStream(apk);
                 OutputStream sink = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = source.read(buffer)) > 0) {
                    sink.write(buffer, 0, read);
                }
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(sink);
            } catch (Exception e) {
                session.abandon();
                throw e;
            }
            // Registration is posted to the main thread; a receiver registered without a handler
            // also runs there, which is where it edits the card.
            main.post(this::listen);
            Intent intent = new Intent(ACTION_STATUS).setPackage(act.getPackageName());
            // FLAG_MUTABLE lets the installer add its status extras to the intent. Using sessionId
            // as the request code gives each session its own PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            PendingIntent callback = PendingIntent.getBroadcast(act, sessionId, intent, flags);
            session.commit(callback.getIntentSender());
        }
    }

    /** Versión instalada. */
    private String installedVersion() {
        // Falls back to "0" when lookup fails, so any numbered tag compares as newer.
        try {
            return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    private void listen() {
        // Keeps a single receiver across repeated install attempts.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                // The system needs the user's approval, so the confirmation activity it supplies
                // is launched; NEW_TASK is added because it comes from a broadcast.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        act.startActivity(confirm);
                    }
                    line.setText("Confirm installation on the Android screen.");
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    line.setText("Updated! Reopen the app.");
                } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    fail("Installation canceled.");
                } else {
                    String message = intent.getStringExtra(
                            PackageInstaller.EXTRA_STATUS_MESSAGE);
                    String text = "Installation failed" + (message != null
                            ? ": " + message : ".");
                    // A signature conflict gets a specific explanation in place of the system's
                    // message.
                    if (status == PackageInstaller.STATUS_FAILURE_CONFLICT) {
                        text = "Android rejected the update: the installed app uses a "
                                + "different signature. Uninstall it and install the new APK.";
                    }
                    fail(text);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_STATUS);
        // From API 33 the receiver is registered with the not-exported flag; older versions use
        // the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            act.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            act.registerReceiver(receiver, filter);
        }
    }

    /**
     * Binary megabytes with one decimal and a decimal comma: 52,428,800 bytes gives "50,0 MB".
     * Locale.ROOT guarantees a dot for replace() to swap.
     */
    private static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0).replace('.', ',');
    }

    /** Botón abultado que se encoge un instante al pulsarlo. */
    private TextView pill(String text, boolean update, View.OnClickListener action) {
        TextView pill = new TextView(act);
        pill.setText(text);
        pill.setTypeface(ThemeStyle.black());
        pill.setTextColor(update ? ThemeStyle.INK : ThemeStyle.TEXT);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(px(14), px(7), px(14), px(7));
        GradientDrawable skin = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                update ? new int[]{ThemeStyle.NEON_HOT, ThemeStyle.NEON_DEEP}
                        : new int[]{ThemeStyle.SURFACE, ThemeStyle.GUNMETAL});
        skin.setCornerRadius(dp(20));
        skin.setStroke(px(1.5f), update ? 0xFF2E5A08 : ThemeStyle.GRID_LIGHT);
        pill.setBackground(skin);
        pill.setFocusable(true);
        // The press animation shrinks to 0.9 over 70 ms and springs back over 160 ms; the action
        // runs at once, not after the animation.
        pill.setOnClickListener(view -> {
            view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(70)
                    .withEndAction(() -> view.animate().scaleX(1).scaleY(1)
                            .setDuration(160).start())
                    .start();
            action.onClick(view);
        });
        return pill;
    }

    /**
     * Converts dp to whole pixels by rounding the value from dp().
     */
    private int px(float dp) {
        return Math.round(dp(dp));
    }

    /**
     * Builds the card from the fields check() set: title, notes line, hidden progress bar and the
     * two pills.
     */
    private void show() {
        // Skips the card if the activity is closing or one is already shown.
        if (act.isFinishing() || banner != null) {
            return;
        }
        CardDrawable frame = new CardDrawable(
                act.getResources().getDisplayMetrics().density);
        frame.setLit(1);
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(frame);
        // Adds the drawable's frame width to every padding so the content sits inside the frame.
        int insetValue = Math.round(frame.frame());
        int inset = px(12) + insetValue;
        card.setPadding(inset, px(7) + insetValue, inset, px(9) + insetValue);
        card.setClickable(true);

        TextView title = new TextView(act);
        title.setText("NEW VERSION " + tag.toLowerCase() + "!");
        title.setTypeface(ThemeStyle.black());
        title.setTextColor(ThemeStyle.BRASS);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setLetterSpacing(0.05f);
        title.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        card.addView(title);

        line = new TextView(act);
        line.setTypeface(ThemeStyle.medium());
        line.setTextColor(ThemeStyle.TEXT);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        line.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        // Release notes, or a fallback, followed by the installed version and the size when it is
        // known.
        line.setText((notes.isEmpty() ? "A port update is available." : notes)
                + "\nYour version: " + installedVersion()
                + (apkSize > 0 ? " · download size: " + mb(apkSize) : ""));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lineParams.topMargin = px(2);
        card.addView(line, lineParams);

        bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        // Matches the 0..1000 scale used by download().
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(ThemeStyle.BRASS));
        bar.setProgressBackgroundTintList(
                ColorStateList.valueOf(ThemeStyle.GUNMETAL));
        bar.setVisibility(View.GONE);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, px(8));
        barParams.topMargin = px(6);
        card.addView(bar, barParams);

        buttons = new LinearLayout(act);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        // LATER only hides the card; UPDATE starts the download flow.
        buttons.addView(pill("LATER", false, view -> hide()));
        TextView update = pill("UPDATE", true, view -> start());
        LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        updateParams.leftMargin = px(8);
        buttons.addView(update, updateParams);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = px(7);
        card.addView(buttons, buttonsParams);

        // 380 dp wide, centered at the top of root.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                px(380), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        cardParams.topMargin = px(10);
        root.addView(card, cardParams);
        banner = card;

        // Entra desde arriba, inclinada, con un leve rebote.
        card.setTranslationY(-dp(220));
        card.setRotation(-4);
        // Waits 900 ms, then drops in over 650 ms with an overshoot of 1.6.
        card.animate().translationY(0).rotation(0).setStartDelay(900)
                .setDuration(650).setInterpolator(new OvershootInterpolator(1.6f)).start();
    }

    /**
     * Inicia la descarga e instalación. El permiso "instalar apps desconocidas"
     * se pide con un aviso breve que explica el porqué.
     */
    private void start() {
        // Ignores taps while a download is under way.
        if (busy) {
            return;
        }
        // Without install permission nothing downloads. OPEN sets waitingPermission before
        // leaving, so onResume() can resume; CANCEL does nothing.
        if (!act.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(act,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Allow update installation")
                    .setMessage("Android will open this app's \"Install unknown "
                            + "apps\" setting. Enable it and return: the update will "
                            + "continue automatically.")
                    .setPositiveButton("OPEN", (dialog, button) -> {
                        waitingPermission = true;
                        act.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + act.getPackageName())));
                    })
                    .setNegativeButton("CANCEL", null)
                    .show();
            return;
        }
        // busy is set on the main thread before the worker starts, so a quick second tap is
        // already blocked.
        busy = true;
        buttons.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        line.setText("Downloading " + tag + "...");
        // A fixed name in the cache directory, overwritten on each attempt.
        File apk = new File(act.getCacheDir(), "update.apk");
        new Thread(() -> {
            try {
                download(apk);
                main.post(() -> line.setText("Opening installer..."));
                install(apk);
            } catch (Exception e) {
                main.post(() -> fail("Could not download the update ("
                        + e.getClass().getSimpleName()
                        + "). Check your internet connection and try again."));
            }
        }, "updater-download").start();
    }

    /**
     * Recorre las últimas releases (sin borradores): si la primera ya no es más
     * nueva que la instalada, termina; si lo es y trae un APK (preferiblemente
     * arm64), muestra el banner.
     */
    void check() {
        // The network lookup runs off the main thread; only show() is posted back.
        new Thread(() -> {
            try {
                JSONArray releases = new JSONArray(
                        get(API + "/repos/" + REPO + "/releases?per_page=10"));
                // Releases are scanned in the order returned, skipping drafts.
                for (int i = 0; i < releases.length(); i++) {
                    JSONObject release = releases.getJSONObject(i);
                    if (release.optBoolean("draft")) {
                        continue;
                    }
                    String version = release.optString("tag_name");
                    // The first non-draft that is not newer ends the scan. A newer release with no
                    // APK lets the scan go on: installed 1.4 with [1.6 without APK, 1.5 with APK]
                    // shows 1.5.
                    if (compare(version, installedVersion()) <= 0) {
                        return;
                    }
                    JSONArray assets = release.optJSONArray("assets");
                    String url = null;
                    long size = 0;
                    for (int j = 0; assets != null && j < assets.length(); j++) {
                        JSONObject asset = assets.getJSONObject(j);
                        String name = asset.optString("name").toLowerCase();
                        // Names are compared lowercased. The first ".apk" asset is taken, then
                        // replaced by any later one containing "arm64", so the last such match
                        // wins.
                        if (name.endsWith(".apk") && (url == null || name.contains("arm64"))) {
                            url = asset.optString("browser_download_url");
                            size = asset.optLong("size");
                        }
                    }
                    // All four fields are written before show() is posted, so show() reads
                    // complete values on the main thread.
                    if (url != null) {
                        tag = version;
                        apkUrl = url;
                        apkSize = size;
                        notes = firstLine(release.optString("body"));
                        main.post(this::show);
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }, "updater").start();
    }

    /**
     * Acts only after the OPEN path. If the permission is still off, the flag is cleared and
     * nothing else happens.
     */
    void onResume() {
        if (waitingPermission) {
            waitingPermission = false;
            if (act.getPackageManager().canRequestPackageInstalls()) {
                start();
            }
        }
    }

    /**
     * Unregisters the receiver and ignores failures such as a receiver that was never registered.
     * Clearing it lets listen() register again later.
     */
    void release() {
        if (receiver != null) {
            try {
                act.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiver = null;
        }
    }
}
