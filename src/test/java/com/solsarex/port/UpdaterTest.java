package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.ReleaseServer;

/** The update check against the release server stand-in, at the address the build sets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class UpdaterTest {

    @ClassRule
    public static TemporaryFolder releases = new TemporaryFolder();

    private static HttpServer server;

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void serve() throws IOException {
        server = ReleaseServer.start(releases.getRoot(),
                URI.create(System.getProperty("updater.api")).getPort());
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @After
    public void clear() throws IOException {
        for (File tag : releases.getRoot().listFiles()) {
            for (File f : tag.listFiles()) Files.delete(f.toPath());
            Files.delete(tag.toPath());
        }
    }

    private static byte[] release(String tag, int size) throws IOException {
        File dir = releases.newFolder(tag);
        byte[] apk = new byte[size];
        new Random(size).nextBytes(apk);
        Files.write(new File(dir, "port-arm64.apk").toPath(), apk);
        Files.writeString(new File(dir, "notes.md").toPath(), "- Faster menus\n");
        return apk;
    }

    private static View banner(ActivityController<LauncherActivity> launcher) throws Exception {
        View root = launcher.get().getWindow().getDecorView();
        Screens.waitFor(() -> Screens.text(root, "NEW VERSION") != null);
        return root;
    }

    private static boolean downloading() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("updater-download"));
    }

    @Test
    public void bannerShowsOnlyANewerRelease() throws Exception {
        release("0.3.3", 1000);
        release("0.2.9", 1000);
        View root = Robolectric.buildActivity(LauncherActivity.class).setup().get()
                .getWindow().getDecorView();
        Thread.sleep(1000);
        Screens.idle(100);
        assertNull(Screens.text(root, "NEW VERSION"));

        release("0.10.0", 1000);
        root = banner(Robolectric.buildActivity(LauncherActivity.class).setup());
        assertNotNull(Screens.text(root, "NEW VERSION 0.10.0!"));
        assertNotNull(Screens.text(root, "Faster menus\nYour version: 0.3.3-fg-szr"));
    }

    /** Answers as the installer does, through what the update committed the session with. */
    private void answer(PackageInstaller installer, int session, int status, String message)
            throws Exception {
        IntentSender committed = ReflectionHelpers.getField(
                Shadow.extract(installer.openSession(session)), "statusReceiver");
        committed.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null);
        Screens.idle(100);
    }

    @Test
    public void updateDownloadsTheApkAndInstallsIt() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] apk = release("0.4.0", 300_000);
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        View root = banner(launcher);
        PackageInstaller installer = launcher.get().getPackageManager().getPackageInstaller();

        Screens.text(root, "UPDATE").performClick();
        Screens.waitFor(() -> !downloading() && installer.getAllSessions().size() == 1);
        Screens.idle(100);
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals(app.getPackageName(), session.getAppPackageName());
        answer(installer, session.getSessionId(), PackageInstaller.STATUS_FAILURE_STORAGE,
                "no space left");
        assertNotNull(Screens.text(root, "Installation failed: no space left"));

        // An APK this device cannot run is no signature conflict.
        Screens.text(root, "UPDATE").performClick();
        Screens.waitFor(() -> !downloading() && installer.getAllSessions().size() == 2);
        Screens.idle(100);
        answer(installer, installer.getAllSessions().get(1).getSessionId(),
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "INSTALL_FAILED_NO_MATCHING_ABIS");
        assertNotNull(Screens.text(root, "Installation failed: INSTALL_FAILED_NO_MATCHING_ABIS"));

        Screens.text(root, "UPDATE").performClick();
        Screens.waitFor(() -> !downloading() && installer.getAllSessions().size() == 3);
        Screens.idle(100);
        answer(installer, installer.getAllSessions().get(2).getSessionId(),
                PackageInstaller.STATUS_SUCCESS, null);
        assertNotNull(Screens.text(root, "Updated! Reopen the app."));
    }

    @Test
    public void updateAsksForTheInstallPermissionFirst() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        release("0.4.0", 1000);
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        View root = banner(launcher);
        Screens.text(root, "UPDATE").performClick();
        Screens.idle(100);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
        Intent settings = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(launcher.get().getPackageManager().getPackageInstaller().getAllSessions()
                .isEmpty());

        // Back from the setting with the permission, the update goes on by itself.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launcher.pause().resume();
        PackageInstaller installer = launcher.get().getPackageManager().getPackageInstaller();
        Screens.waitFor(() -> !downloading() && installer.getAllSessions().size() == 1);
    }
}
