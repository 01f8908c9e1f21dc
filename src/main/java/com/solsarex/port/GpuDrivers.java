package com.solsarex.port;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Custom GPU drivers (Adreno only) in AdrenoTools format: a driver
 * package is a folder holding a meta.json (name / description /
 * driverVersion / libraryName) plus the .so it names.
 */
public final class GpuDrivers {

    static final String TRIAL_MARKER = "gpu_driver_testing";

    private GpuDrivers() {}

    /** True on Qualcomm (Adreno) devices. */
    public static boolean adreno() {
        // SOC_MANUFACTURER exists only from API 31. Earlier devices rely on Build.HARDWARE
        // containing "qcom".
        String textModel = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MANUFACTURER : "";
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase();
        return "QTI".equalsIgnoreCase(textModel)
                || "Qualcomm".equalsIgnoreCase(textModel)
                || hardware.contains("qcom");
    }

    /**
     * Failures are ignored. A missing file gives no children, and its delete does nothing.
     */
    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteRecursively(c);
        }
        f.delete();
    }

    public static boolean supported() {
        return adreno();
    }

    /** The installed driver in the given folder, or null if absent or incomplete. */
    public static Driver find(Context c, String folder) {
        // Without this guard, an empty folder name would resolve to the driver root itself.
        if (folder == null || folder.isEmpty()) return null;
        return read(new File(root(c), folder));
    }

    static File root(Context c) {
        return new File(c.getFilesDir(), "gpu_drivers");
    }

    /** A parsed AdrenoTools meta.json. */
    public static final class Driver {
        /** Folder name under the driver root: the in-app handle. */
        public final String folder;
        public final String name;
        public final String description;
        public final String version;
        /** The .so's filename inside the folder. */
        public final String library;

        Driver(String folder, String name, String description, String version,
               String library) {
            this.folder = folder;
            this.name = name;
            this.description = description;
            this.version = version;
            this.library = library;
        }

        public String label() {
            return version.isEmpty() ? name : name + " (" + version + ")";
        }
    }

    /** Installed drivers, sorted by folder name. */
    public static List<Driver> installed(Context c) {
        List<Driver> out = new ArrayList<>();
        File[] folders = root(c).listFiles();
        if (folders == null) return out;
        // Sorting by path keeps the list order stable.
        Arrays.sort(folders);
        for (File f : folders) {
            Driver d = read(f);
            if (d != null) out.add(d);
        }
        return out;
    }

    /** null = not a complete AdrenoTools driver. */
    private static Driver read(File folder) {
        try {
            JSONObject meta = new JSONObject(readText(new File(folder, "meta.json")));
            // libraryName is required. The name falls back to the folder name, and the other
            // fields fall back to "".
            String library = meta.optString("libraryName", "");
            // the .so named by meta.json must really be present
            if (library.isEmpty() || !new File(folder, library).isFile()) return null;
            return new Driver(folder.getName(),
                    meta.optString("name", folder.getName()),
                    meta.optString("description", ""),
                    meta.optString("driverVersion", ""),
                    library);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Unpack a driver ZIP into the driver root. Throws on anything that
        isn't a driver, removing what was unpacked. */
    public static Driver install(Context c, Uri zip) throws IOException {
        File staging = new File(root(c), ".import");
        // Leftovers from an earlier failed import are cleared first so they cannot mix into this
        // one.
        deleteRecursively(staging);
        if (!staging.mkdirs()) throw new IOException("could not create the driver folder");
        try (InputStream in = c.getContentResolver().openInputStream(zip);
             ZipInputStream z = new ZipInputStream(in)) {
            byte[] buf = new byte[65536];
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // flatten: keep only each entry's base name
                String name = new File(e.getName()).getName();
                // skip empty and hidden names
                if (name.isEmpty() || name.startsWith(".")) continue;
                try (OutputStream out = new FileOutputStream(new File(staging, name))) {
                    int n;
                    while ((n = z.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
        } catch (IOException failed) {
            deleteRecursively(staging);
            throw failed;
        }
        // The package is checked before it gets a final name.
        Driver d = read(staging);
        if (d == null) {
            deleteRecursively(staging);
            throw new IOException("the ZIP is not an AdrenoTools driver "
                    + "(meta.json or the .so file is missing)");
        }
        // folder named from name and version; empty or dot-leading names
        // get a generated one instead
        String folder = (d.name + (d.version.isEmpty() ? "" : "-" + d.version))
                .replaceAll("[^A-Za-z0-9._-]+", "_");
        if (folder.isEmpty() || folder.startsWith(".")) {
            folder = "driver_" + System.currentTimeMillis();
        }
        File target = new File(root(c), folder);
        // A driver with the same folder name is replaced, and the target is cleared so renameTo
        // has no existing folder in its way.
        deleteRecursively(target);
        if (!staging.renameTo(target)) {
            deleteRecursively(staging);
            throw new IOException("could not install the driver");
        }
        // Re-reading from the final folder makes Driver.folder hold the new name.
        return read(target);
    }

    public static void remove(Context c, String folder) {
        // An empty name would delete the whole driver root.
        if (folder == null || folder.isEmpty()) return;
        deleteRecursively(new File(root(c), folder));
    }

    private static String readText(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // meta.json is decoded as UTF-8.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
