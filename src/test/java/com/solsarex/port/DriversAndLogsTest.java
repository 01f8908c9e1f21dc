/*
 * Tests, under Robolectric, the launcher's GPU driver dialog and import, MxDrivers' library checks
 * and install rules, and log sharing through LogProvider. elf() builds small ELF64 libraries whose
 * single fields can be varied, and zip() packs them with an optional meta.json in a temporary
 * folder. importFile() drives the dialog's IMPORT button, hands the picked file back as the
 * picker's result and waits for the notice that ends the import. The first test depends on its
 * order: the driver dialog only opens after the hardware is set to "qcom", and the later steps
 * expect the one driver installed earlier.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class DriversAndLogsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Application context whose preferences, files and content resolver the assertions inspect.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A small ELF64 shared library: one load segment over the whole file, a dynamic section that
     * needs the given C library, and a string table holding the given symbol.
     */
    static byte[] elf(int bits, int machine, int type, String libc, String symbol) {
        // The leading "\0" keeps offset 0 as the empty string, so libc starts at offset 1. With
        // "libc.so" and "vkGetInstanceProcAddr" the table is 1 + 7 + 1 + 21 + 1 = 31 bytes.
        byte[] strings = ("\0" + libc + "\0" + symbol + "\0").getBytes(StandardCharsets.US_ASCII);
        // The layout is a 64-byte header, two 56-byte program headers, a dynamic section of four
        // 16-byte entries, then the strings. Here dynamic = 176 and table = 240, so the file above
        // is 271 bytes.
        int dynamic = 64 + 2 * 56;
        int table = dynamic + 4 * 16;
        ByteBuffer b = ByteBuffer.allocate(table + strings.length).order(ByteOrder.LITTLE_ENDIAN);
        // The ELF magic number comes first. bits goes in the class byte, and the next two bytes
        // are set to 1.
        b.putInt(0, 0x464C457F).put(4, (byte) bits).put(5, (byte) 1).put(6, (byte) 1);
        b.putShort(16, (short) type).putShort(18, (short) machine).putInt(20, 1);
        // The program headers start at 64 and are 56 bytes each, two of them.
        b.putLong(32, 64).putShort(52, (short) 64).putShort(54, (short) 56).putShort(56, (short) 2);
        // The first program header is the load segment from offset 0 with the whole buffer as its
        // file size.
        b.putInt(64, 1).putLong(72, 0).putLong(80, 0).putLong(96, b.capacity());
        // The second points at the dynamic section. Its address equals its file offset, as in the
        // load segment, so addresses in the dynamic entries are also file offsets.
        b.putInt(120, 2).putLong(128, dynamic).putLong(136, dynamic).putLong(152, 4 * 16);
        // The entries are: needed library at string offset 1, string table at table, string table
        // size. The fourth entry stays zero and ends the list.
        b.putLong(dynamic, 1).putLong(dynamic + 8, 1);
        b.putLong(dynamic + 16, 5).putLong(dynamic + 24, table);
        b.putLong(dynamic + 32, 10).putLong(dynamic + 40, strings.length);
        b.position(table);
        b.put(strings);
        return b.array();
    }

    /**
     * These arguments pass checkLibrary. The tests below change one of them at a time to get each
     * rejection.
     */
    static byte[] driver() {
        return elf(2, 183, 3, "libc.so", "vkGetInstanceProcAddr");
    }

    private File file(String name, byte[] content) throws IOException {
        File f = new File(temp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    /** A ZIP with an optional meta.json, then each library given as a name and its bytes. */
    private File zip(String name, String meta, Object... libraries) throws IOException {
        File f = new File(temp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            if (meta != null) {
                out.putNextEntry(new ZipEntry("meta.json"));
                out.write(meta.getBytes(StandardCharsets.UTF_8));
            }
            for (int i = 0; i < libraries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) libraries[i]));
                out.write((byte[]) libraries[i + 1]);
            }
        }
        return f;
    }

    /**
     * The button is found by its text. When drivers are unsupported, a notice appears instead of
     * the dialog, and the latest dialog returned may be an older one.
     */
    private static AlertDialog openDrivers(Activity launcher) {
        Screens.text(launcher.getWindow().getDecorView(), "GPU DRIVER").performClick();
        Screens.idle(50);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The reset makes the next latest dialog the newly opened one. The picker's answer goes
     * through onActivityResult into importDriver's thread, and the wait ends on the notice for
     * either outcome.
     */
    private static void importFile(Activity launcher, File file) throws InterruptedException {
        ShadowAlertDialog.reset();
        openDrivers(launcher).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(50);
        ShadowActivity screen = shadowOf(launcher);
        Intent ask = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ask.getAction());
        screen.receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screens.waitFor(() -> Screens.notice().contains(file.getName()) || Screens.notice()
                .contains("installed and chosen"));
    }

    @Test
    public void importChoosesAndRemovesADriver() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        openDrivers(launcher);
        // Robolectric's default hardware is not "qcom", so the dialog is refused with the Adreno
        // notice.
        assertTrue(Screens.notice().contains("need a Qualcomm Adreno GPU"));

        ShadowBuild.setHardware("qcom");
        // The meta.json name and driverVersion give the label "Turnip (24.1)".
        importFile(launcher, zip("turnip_v24.1.zip",
                "{\"name\":\"Turnip\",\"driverVersion\":\"24.1\",\"libraryName\":\"libvulkan_freedreno.so\"}",
                "lib/libvulkan_freedreno.so", driver()));
        assertTrue(Screens.notice().contains("Turnip (24.1) is installed and chosen."));
        String folder = MxDrivers.installed(app).get(0).folder;
        assertEquals(folder, app.getSharedPreferences("naruto", Context.MODE_PRIVATE)
                .getString("gpu_driver", null));

        // A refused import keeps the installed count at one, and the first notice names the file
        // as neither a ZIP nor a .so.
        importFile(launcher, file("notes.txt", "not a driver".getBytes(StandardCharsets.UTF_8)));
        assertTrue(Screens.notice().contains("neither a driver ZIP nor a .so file"));
        // "libc.so.6" as the needed library is reported as a Linux build.
        importFile(launcher, file("libvulkan_linux.so",
                elf(2, 183, 3, "libc.so.6", "vkGetInstanceProcAddr")));
        assertTrue(Screens.notice().contains("this is a Linux build"));
        assertEquals(1, MxDrivers.installed(app).size());

        AlertDialog dialog = openDrivers(launcher);
        // Row 1 is the one installed driver, since row 0 is the system driver, so REMOVE is shown.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screens.idle(50);
        assertTrue(MxDrivers.installed(app).isEmpty());
        assertEquals("", app.getSharedPreferences("naruto", Context.MODE_PRIVATE)
                .getString("gpu_driver", null));
        // With the system row checked again, REMOVE is hidden when the dialog reopens.
        assertEquals(View.GONE, openDrivers(launcher).getButton(AlertDialog.BUTTON_NEUTRAL)
                .getVisibility());
    }

    @Test
    public void logsAreSharedThroughTheProvider() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = launcher.getWindow().getDecorView();
        Screens.text(root, "LOGS").performClick();
        Screens.idle(50);
        // Before any log file exists, sharing shows a notice instead of starting an activity.
        assertTrue(Screens.notice().contains("no logs yet"));

        File dir = app.getExternalFilesDir(null);
        Files.writeString(new File(dir, "naruto.log").toPath(), "game started");
        Files.writeString(new File(dir, "gpu_caps.txt").toPath(), "adreno 740");
        Screens.text(root, "LOGS").performClick();
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> logs = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // Both files are shared, naruto.log first, each as a content URI under the package name
        // plus ".logs".
        assertEquals(2, logs.size());
        assertEquals("content://" + app.getPackageName() + ".logs/naruto.log",
                logs.get(0).toString());
        try (InputStream in = app.getContentResolver().openInputStream(logs.get(1))) {
            assertEquals("adreno 740", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A name not in LogProvider.LOGS is refused with FileNotFoundException even when it looks
        // like an app file.
        try {
            app.getContentResolver().openInputStream(LogProvider.uriFor(app, "shared_prefs.xml"));
            fail("only the listed logs are served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void libraryChecksNameWhatIsWrong() throws Exception {
        // checkLibrary returns null on success and otherwise a reason. Ten bytes are too short
        // even to be a driver library, while a hundred zero bytes fail the ELF check.
        assertNull(MxDrivers.checkLibrary(file("ok.so", driver())));
        assertEquals("not a driver library.", MxDrivers.checkLibrary(file("tiny.so", new byte[10])));
        assertEquals("not an ELF library.", MxDrivers.checkLibrary(file("zero.so", new byte[100])));
        // Each case changes one field from driver(): class 1, machine 62, type 2, a musl libc,
        // then a non-Vulkan symbol.
        assertEquals("not 64-bit.", MxDrivers.checkLibrary(
                file("arm32.so", elf(1, 183, 3, "libc.so", "vkGetInstanceProcAddr"))));
        assertEquals("not built for 64-bit ARM (AArch64).", MxDrivers.checkLibrary(
                file("x86.so", elf(2, 62, 3, "libc.so", "vkGetInstanceProcAddr"))));
        assertEquals("not a shared library.", MxDrivers.checkLibrary(
                file("exe.so", elf(2, 183, 2, "libc.so", "vkGetInstanceProcAddr"))));
        assertEquals("not an Android library.", MxDrivers.checkLibrary(
                file("musl.so", elf(2, 183, 3, "libc.musl.so", "vkGetInstanceProcAddr"))));
        assertEquals("not a Vulkan driver.", MxDrivers.checkLibrary(
                file("gl.so", elf(2, 183, 3, "libc.so", "glGetString"))));
        // Only a whole symbol name counts, not one that merely ends like it.
        assertEquals("not a Vulkan driver.", MxDrivers.checkLibrary(
                file("fake.so", elf(2, 183, 3, "libc.so", "my_vkGetInstanceProcAddr"))));
    }

    @Test
    public void installRules() throws Exception {
        // A loose library keeps a .so name; the same driver imported again replaces itself.
        MxDrivers.Driver loose = MxDrivers.install(app, file("my turnip.so", driver()));
        assertEquals("my_turnip.so", loose.library);
        assertEquals("my turnip", loose.name);
        // Importing the same file again leaves one driver, not two.
        MxDrivers.install(app, file("my turnip.so", driver()));
        assertEquals(1, MxDrivers.installed(app).size());

        // Sixty-four zero bytes, gzipped, are refused as a TAR/7Z archive.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(new byte[64]);
        }
        assertRefused(gz.toByteArray(), "driver.tar.gz", "TAR/7Z archive");
        assertRefused(Files.readAllBytes(zip("two.zip", null, "libvulkan_a.so", driver(),
                "libvulkan_b.so", driver()).toPath()), "two.zip", "multiple .so files");
        // meta.json names libvulkan_b.so, but the message shows the ZIP's only library,
        // libvulkan_a.so, was the one checked and rejected.
        assertRefused(Files.readAllBytes(zip("meta.zip", "{\"libraryName\":\"libvulkan_b.so\"}",
                "libvulkan_a.so", elf(2, 183, 3, "libc.so", "glGetString")).toPath()),
                "meta.zip", "libvulkan_a.so not a Vulkan driver.");
        assertRefused(Files.readAllBytes(zip("bad.zip", "{broken", "libvulkan_a.so", driver())
                .toPath()), "bad.zip", "meta.json is not valid JSON");
        // None of the refused archives added a driver, and find returns null for ".." and
        // ".import".
        assertEquals(1, MxDrivers.installed(app).size());
        assertTrue(MxDrivers.find(app, "..") == null && MxDrivers.find(app, ".import") == null);
    }

    /**
     * The actual message is passed as the assertion's text, so a wrong reason shows what was
     * thrown.
     */
    private void assertRefused(byte[] content, String name, String why) {
        try {
            MxDrivers.install(app, new ByteArrayInputStream(content), name);
            fail(name + " was installed");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(why));
        }
    }
}
