/*
 * Imports, validates, lists and deletes custom Vulkan driver libraries kept in per-driver folders
 * under the app's files directory. install stages the upload in a hidden ".import" folder and
 * sniffs its first bytes to treat it as a bare ELF library or a ZIP, which Coleta walks along with
 * any nested ZIPs. It then chooses one library, checks it with checkLibrary, writes a normalized
 * meta.json and renames the staging folder into place. installed, find and read rebuild Driver
 * records from each folder's meta.json, dropping folders whose named library file is absent.
 */
package com.solsarex.port;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class MxDrivers {
    /**
     * Nesting limit for ZIPs inside the upload: the outer ZIP is depth 0, so inner ZIPs are opened
     * at depths 1 and 2, and a ".zip" entry met at depth 2 is skipped because its name also fails
     * libraryName.
     */
    private static final int MAX_DEPTH = 2;
    /**
     * Cap on the combined bytes of every library written in one import, counted across nested ZIPs
     * through Coleta.total.
     */
    private static final long MAX_SIZE = 512L * 1024 * 1024;

    private MxDrivers() {
    }

    /**
     * Returns null when the file is an AArch64 Android shared library exporting a Vulkan entry
     * point, otherwise a short lowercase reason that install appends to the library name. The
     * whole file is memory-mapped, so every field is read by absolute offset without moving the
     * buffer position.
     */
    @Nullable
    static String checkLibrary(@NonNull File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
             FileChannel channel = raf.getChannel()) {
            // 64 bytes is the size of an ELF64 header; the upper bound keeps every offset within
            // the int indexes that ByteBuffer uses.
            if (channel.size() < 64 || channel.size() > Integer.MAX_VALUE)
                return "not a driver library.";
            ByteBuffer map = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
                    .order(ByteOrder.LITTLE_ENDIAN);
            // An AArch64 ELF starts with \x7fELF, class ELFCLASS64 and little-endian data.
            if (map.getInt(0) != 0x464C457F) return "not an ELF library.";
            // Byte 4 is the ELF class (2 means 64-bit) and byte 5 the data encoding (1 means
            // little-endian), matching the byte order set on the map.
            if (map.get(4) != 2 || map.get(5) != 1) return "not 64-bit.";
            if ((map.getShort(18) & 0xFFFF) != 183) return "not built for 64-bit ARM (AArch64).";
            // e_type sits at offset 16, and 3 is ET_DYN, the type of shared objects.
            if ((map.getShort(16) & 0xFFFF) != 3) return "not a shared library.";
            // ELF64 header fields: program header table offset at 32, entry size at 54 and entry
            // count at 56.
            long phOff = map.getLong(32);
            int phEntSize = map.getShort(54) & 0xFFFF;
            int phNum = map.getShort(56) & 0xFFFF;
            List<long[]> loads = new ArrayList<>();
            long dynOff = -1;
            long dynSize = 0;
            // Only PT_LOAD and PT_DYNAMIC entries are kept; with several PT_DYNAMIC entries the
            // last one wins.
            for (int i = 0; i < phNum; i++) {
                long ph = phOff + (long) i * phEntSize;
                // Each entry must fit inside the file, checked as 56 bytes from its start; with
                // phOff 64 and phEntSize 56, entry 2 starts at 176 and needs a file of at least
                // 232 bytes.
                if (ph < 0 || ph + 56 > map.limit()) return "corrupted headers.";
                int type = map.getInt((int) ph);
                // In an Elf64_Phdr, p_offset is at 8, p_vaddr at 16 and p_filesz at 32.
                if (type == /*PT_LOAD*/1)
                    // [vaddr, file offset, file size]
                    loads.add(new long[]{map.getLong((int) ph + 16), map.getLong((int) ph + 8),
                                         map.getLong((int) ph + 32)});
                else if (type == /*PT_DYNAMIC*/2) {
                    dynOff = map.getLong((int) ph + 8);
                    dynSize = map.getLong((int) ph + 32);
                }
            }
            // Without PT_DYNAMIC there is no dependency list or string table to inspect.
            if (dynOff < 0) return "no dynamic section found.";
            List<Long> needed = new ArrayList<>();
            long strtab = -1;
            long strsz = 0;
            // Each dynamic entry is a 16-byte tag/value pair; the walk ends at DT_NULL, the end of
            // the segment or the end of the file. DT_NEEDED values are string-table offsets, so
            // they are collected now and resolved only once DT_STRTAB, which may come later, is
            // known.
            for (long dyn = dynOff; dyn + 16 <= dynOff + dynSize && dyn + 16 <= map.limit();
                    dyn += 16) {
                long tag = map.getLong((int) dyn);
                long val = map.getLong((int) dyn + 8);
                if (tag == /*DT_NULL*/0) break;
                if (tag == /*DT_NEEDED*/1) needed.add(val);
                else if (tag == /*DT_STRTAB*/5) strtab = val;
                else if (tag == /*DT_STRSZ*/10) strsz = val;
            }
            // The string table is a virtual address: converted to a file offset through the load segments.
            long strOff = -1;
            // Example: a load segment at vaddr 0x10000, file offset 0xF000 and file size 0x8000
            // contains a string table at 0x10400, which maps to file offset 0xF400. If several
            // segments contain the address, the last one is used.
            for (long[] load : loads)
                if (strtab >= load[0] && strtab < load[0] + load[2])
                    strOff = strtab - load[0] + load[1];
            // Also catches a missing DT_STRTAB, since strtab then stays -1, no segment matches and
            // strOff stays -1.
            if (strOff < 0 || strOff + strsz > map.limit()) return "corrupted name table.";
            List<String> names = new ArrayList<>();
            // Each dependency name is read up to its terminating NUL.
            for (long n : needed) names.add(cString(map, (int) (strOff + n)));
            // glibc Linux build (Winlator/Mobox): it does not load on Android.
            if (names.contains("libc.so.6"))
                return "this is a Linux build (Turnip for Winlator/Mobox), which cannot load in this game. Use Turnip for Android (an AdrenoTools ZIP with meta.json).";
            // The Android C library is linked by this unversioned name, so a library without it is
            // not built for Android.
            if (!names.contains("libc.so")) return "not an Android library.";
            // The whole string table is scanned as text; ISO-8859-1 turns each byte into one char,
            // and requiring a NUL on both sides means only exact symbol names count, not longer
            // names containing them.
            byte[] table = new byte[(int) strsz];
            map.position((int) strOff);
            map.get(table);
            String symbols = new String(table, StandardCharsets.ISO_8859_1);
            boolean hasVulkan = symbols.contains("\0vk_icdGetInstanceProcAddr\0")
                    || symbols.contains("\0vkGetInstanceProcAddr\0")
                    || symbols.contains("\0HMI\0");
            return hasVulkan ? null : "not a Vulkan driver.";
        }
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete; failures are ignored
     * and a missing path is a no-op.
     */
    private static void deleteTree(@NonNull File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children) deleteTree(child);
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Rejects any name with a slash or a leading dot, so the lookup stays a direct child of the
     * root and never reaches ".import", "." or "..". Returns null for those and for folders read
     * cannot parse.
     */
    @Nullable
    static Driver find(@NonNull Context context, String folder) {
        if (folder == null || folder.isEmpty() || folder.contains("/") || folder.startsWith("."))
            return null;
        return read(new File(root(context), folder));
    }

    /**
     * The file name is passed on because it sets the library name for a bare .so and the fallback
     * driver name.
     */
    @NonNull
    static Driver install(@NonNull Context context, @NonNull File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return install(context, in, file.getName());
        }
    }

    /**
     * Synchronized because every call clears and reuses the same root/.import folder; two
     * concurrent imports would write into each other's staging files.
     */
    @NonNull
    static synchronized Driver install(@NonNull Context context, @NonNull InputStream in,
                                       String name) throws IOException {
        File root = root(context);
        if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("could not create the drivers folder.");
        File staging = new File(root, ".import");
        // Clears anything left by an earlier import that stopped before its cleanup.
        deleteTree(staging);
        if (!staging.mkdirs()) throw new IOException("could not create the temporary driver folder.");
        try {
            Coleta c = new Coleta(staging);
            // The mark covers the 4 magic bytes, so reset rewinds and saveLibrary or unzip then
            // reads the stream from its first byte. readUpTo is used because one read may return
            // fewer than 4 bytes.
            BufferedInputStream buffered = new BufferedInputStream(in, 65536);
            buffered.mark(8);
            byte[] magic = new byte[4];
            int m = readUpTo(buffered, magic);
            buffered.reset();
            // 0x7F 'E' 'L' 'F' marks an ELF file.
            if (m == 4 && (magic[0] & 0xFF) == 0x7F && magic[1] == 'E' && magic[2] == 'L'
                    && magic[3] == 'F') {
                // Loose .so file: a ".so" name is kept, anything else gets the default name.
                String lib = name.toLowerCase(Locale.ROOT).endsWith(".so")
                        ? safeName(name) : "libvulkan_freedreno.so";
                c.saveLibrary(lib, buffered);
            } else if (m == 4 && magic[0] == 'P' && magic[1] == 'K') {
                c.unzip(buffered, 0);
            } else if (m >= 2 && (magic[0] & 0xFF) == 0x1F && (magic[1] & 0xFF) == 0x8B
                    || m == 4 && magic[0] == '7' && magic[1] == 'z') {
                throw new IOException("this file is a TAR/7Z archive. Use an AdrenoTools driver ZIP, or extract it and repack it as a ZIP.");
            } else
                throw new IOException("the selected file is neither a driver ZIP nor a .so file.");
            // Also reached for a ZIP holding only meta.json or non-library entries.
            if (c.libraries.isEmpty())
                throw new IOException("the ZIP does not contain a driver library (.so file).");
            // First the library that meta.json says, if it is there...
            String meta = c.meta == null ? "" : c.meta.optString("libraryName", "");
            // Keeps only the part after the last slash, so "lib/arm64-v8a/libvulkan_x.so" becomes
            // "libvulkan_x.so"; with no slash, lastIndexOf gives -1 and the whole string stays.
            String declared = meta.substring(meta.lastIndexOf('/') + 1);
            // A declared name missing from the ZIP falls back to pick; only when pick also returns
            // null does the error below name the missing file.
            String library = !declared.isEmpty() && c.libraries.contains(declared)
                    ? declared : pick(c.libraries);
            if (library == null) {
                String why = declared.isEmpty()
                        ? "the ZIP contains multiple .so files but no meta.json specifying which to use."
                        : "meta.json requires " + declared + ", which is not in the ZIP.";
                throw new IOException(why + " Found: " + String.join(", ", c.libraries));
            }
            // Validate before installing.
            String defect = checkLibrary(new File(staging, library));
            if (defect != null) throw new IOException(library + " " + defect);
            // When the ZIP had a meta.json, metaJson is that same object and is edited in place.
            JSONObject metaJson = c.meta != null ? c.meta : new JSONObject();
            // Example: with no name in meta.json, an upload called "my_driver_v2.zip" becomes "my
            // driver v2"; the extension match ignores case.
            String driverName = metaJson.optString("name", "").trim();
            if (driverName.isEmpty()) {
                driverName = name.replaceAll("(?i)\\.(zip|so)$", "").replace('_', ' ').trim();
                if (driverName.isEmpty()) driverName = "Turnip driver";
            }
            // Any existing schemaVersion is kept, defaulting to 1; libraryName is rewritten as the
            // bare file name that read expects beside meta.json.
            metaJson.put("schemaVersion", metaJson.optInt("schemaVersion", 1));
            metaJson.put("name", driverName);
            metaJson.put("libraryName", library);
            if (!metaJson.has("description")) metaJson.put("description", "Imported from " + name);
            metaJson.put("importedFrom", name);
            // Coleta only parses meta.json and never writes it, so this indented copy is the only
            // meta.json in the folder.
            try (FileOutputStream out = new FileOutputStream(new File(staging, "meta.json"))) {
                out.write(metaJson.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            // Same driverVersion-then-packageVersion rule as read, so it is comparable with
            // Driver.version below.
            String version = metaJson.optString("driverVersion",
                    metaJson.optString("packageVersion", ""));
            // Reimporting the same driver version replaces it instead of duplicating.
            File target = null;
            // A match on name, version and library reuses that folder, which is deleted first so
            // the staging folder can be renamed to its path.
            for (Driver d : installed(context)) {
                if (d.name.equals(driverName) && d.version.equals(version)
                        && d.library.equals(library)) {
                    target = new File(root, d.folder);
                    deleteTree(target);
                    break;
                }
            }
            // Folder names use only driverVersion, not packageVersion.
            if (target == null)
                target = new File(root, uniqueFolder(root, driverName, metaJson.optString(
                        "driverVersion", "")));
            // After a successful rename the staging path no longer exists, so the finally block
            // has nothing left to delete.
            if (!staging.renameTo(target))
                throw new IOException("could not move the driver to its final folder.");
            // Reading the folder back confirms the written meta.json and library are usable before
            // reporting success.
            Driver d = read(target);
            if (d == null) {
                deleteTree(target);
                throw new IOException("the driver was copied, but its meta.json could not be read.");
            }
            return d;
        } catch (JSONException e) {
            throw new IOException("invalid meta.json: " + e.getMessage());
        } finally {
            // On any failure this removes the partial staging folder, including libraries already
            // extracted.
            deleteTree(staging);
        }
    }

    /**
     * Folders are sorted by path so the order is stable; hidden folders such as ".import" are
     * skipped, and folders read rejects are left out without an error.
     */
    @NonNull
    static List<Driver> installed(@NonNull Context context) {
        List<Driver> result = new ArrayList<>();
        File[] folders = root(context).listFiles();
        if (folders == null) return result;
        Arrays.sort(folders);
        for (File folder : folders) {
            if (!folder.isDirectory() || folder.getName().startsWith(".")) continue;
            Driver d = read(folder);
            if (d != null) result.add(d);
        }
        return result;
    }

    /**
     * Accepts names such as "libfoo.so" or "libfoo.so.1.2"; rejects "libfoo.SO", "libfoo.so.x" and
     * anything with spaces or slashes.
     */
    static boolean libraryName(@NonNull String name) {
        return name.matches("[A-Za-z0-9._+-]+\\.so(\\.[0-9]+)*");
    }

    /**
     * Reads bytes from offset up to the first NUL or the end of the buffer and decodes them as
     * UTF-8; an offset at or past the end yields an empty string.
     */
    @NonNull
    private static String cString(@NonNull ByteBuffer buffer, int offset) {
        int end = offset;
        while (end < buffer.limit() && buffer.get(end) != 0) end++;
        byte[] b = new byte[end - offset];
        for (int i = 0; i < b.length; i++) b[i] = buffer.get(offset + i);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Picks the one library whose name starts with "libvulkan" or "vulkan."; a second such name
     * returns null, and with none a lone library is taken. Example: ["libvulkan_a.so",
     * "libc++_shared.so"] gives "libvulkan_a.so", while ["libvulkan_a.so", "vulkan.b.so"] gives
     * null.
     */
    @Nullable
    static String pick(@NonNull List<String> libraries) {
        String chosen = null;
        for (String lib : libraries) {
            if (lib.startsWith("libvulkan") || lib.startsWith("vulkan.")) {
                if (chosen != null) return null;
                chosen = lib;
            }
        }
        if (chosen != null) return chosen;
        return libraries.size() == 1 ? libraries.get(0) : null;
    }

    /**
     * Any failure, such as a missing or malformed meta.json, yields null, so callers treat the
     * folder as not a driver. The name falls back to the folder name and the version to
     * packageVersion, as in install.
     */
    @Nullable
    private static Driver read(@NonNull File folder) {
        try {
            JSONObject m = new JSONObject(new String(readAll(new File(folder, "meta.json")),
                    StandardCharsets.UTF_8));
            String library = m.optString("libraryName", "");
            library = library.substring(library.lastIndexOf('/') + 1);
            if (library.isEmpty() || !new File(folder, library).isFile()) return null;
            return new Driver(folder.getName(), m.optString("name", folder.getName()),
                    m.optString("driverVersion", m.optString("packageVersion", "")),
                    m.optString("description", ""), m.optString("vendor", ""), library);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the file in 8 KB chunks until read reports end of stream.
     */
    @NonNull
    private static byte[] readAll(@NonNull File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked; the returned count is below
     * buffer.length only if the stream ended first.
     */
    private static int readUpTo(@NonNull InputStream in, @NonNull byte[] buffer)
            throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int r = in.read(buffer, total, buffer.length - total);
            if (r < 0) break;
            total += r;
        }
        return total;
    }

    /**
     * Same name guard as find; an invalid name is silently ignored, so deletion stays inside one
     * driver folder.
     */
    static void remove(@NonNull Context context, String folder) {
        if (folder != null && !folder.isEmpty() && !folder.contains("/") && !folder.startsWith("."))
            deleteTree(new File(root(context), folder));
    }

    /**
     * The folder is not created here; install creates it on first use, and installed returns an
     * empty list while it is absent.
     */
    @NonNull
    static File root(@NonNull Context context) {
        return new File(context.getFilesDir(), "gpu_drivers");
    }

    /**
     * Collapses each run of disallowed characters to one underscore, so "my driver (1).so" becomes
     * "my_driver_1_.so"; if the result still fails libraryName, as "Driver.SO" does, the default
     * name is used.
     */
    @NonNull
    private static String safeName(@NonNull String name) {
        String n = name.replaceAll("[^A-Za-z0-9._+-]+", "_");
        return libraryName(n) ? n : "libvulkan_freedreno.so";
    }

    /** Whether the device looks like it has a Qualcomm SoC. */
    static boolean supported() {
        // SOC_MANUFACTURER exists only from API 31, so older devices are judged by HARDWARE and
        // BOARD alone; BOARD matches when it starts with any listed prefix.
        String manufacturer = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MANUFACTURER : "";
        String hardware = Build.HARDWARE != null ? Build.HARDWARE.toLowerCase(Locale.ROOT) : "";
        String board = Build.BOARD != null ? Build.BOARD.toLowerCase(Locale.ROOT) : "";
        return "QTI".equalsIgnoreCase(manufacturer) || "Qualcomm".equalsIgnoreCase(manufacturer)
               || hardware.contains("qcom")
               || board.matches("(sun|pineapple|kalama|taro|lahaina|kona|canoe|niobe|cliffs|crow|parrot).*");
    }

    /**
     * Example: name "My Driver" with version "v2" gives "My Driver-v2", then "My_Driver-v2";
     * leading and trailing dots, underscores and hyphens are trimmed, the result is cut to 64
     * chars, and "-2", "-3" and so on are appended while that folder exists. The version is left
     * out when the name already contains it.
     */
    @NonNull
    private static String uniqueFolder(@NonNull File root, @NonNull String name,
                                       String version) {
        String base = name + (version.isEmpty() || name.contains(version) ? "" : "-" + version);
        base = base.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._-]+|[._-]+$", "");
        if (base.isEmpty()) base = "driver";
        if (base.length() > 64) base = base.substring(0, 64);
        String candidate = base;
        for (int i = 2; new File(root, candidate).exists(); i++) candidate = base + "-" + i;
        return candidate;
    }

    /** Ignores close() so the wrapped stream stays open. */
    private static final class NoClose extends FilterInputStream {
        NoClose(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }

    /** An installed driver, read from its meta.json. */
    static final class Driver {
        /**
         * Name of the driver's directory under root, the key that find and remove accept.
         */
        @NonNull final String folder;
        @NonNull final String name;
        @NonNull final String version;
        @NonNull final String description;
        @NonNull final String vendor;
        @NonNull final String library;

        Driver(@NonNull String folder, @NonNull String name, @NonNull String version,
               @NonNull String description, @NonNull String vendor, @NonNull String library) {
            this.folder = folder;
            this.name = name;
            this.version = version;
            this.description = description;
            this.vendor = vendor;
            this.library = library;
        }

        /**
         * Example: name "X" with version "1.2" gives "X (1.2)", while name "X 1.2" stays as is
         * because it already contains the version.
         */
        @NonNull
        String label() {
            return version.isEmpty() || name.contains(version)
                    ? name : name + " (" + version + ")";
        }
    }

    /** Collects the libraries and meta.json found while importing. */
    private static final class Coleta {
        /**
         * Shared copy buffer for library writes and meta.json reads, reused across nested ZIPs.
         */
        final byte[] buffer = new byte[64 * 1024];
        /**
         * Base names of saved libraries in extraction order; unzip checks it to skip repeats.
         */
        final List<String> libraries = new ArrayList<>();
        final File dir;
        /**
         * First valid meta.json met anywhere in the ZIP tree, or null if none.
         */
        JSONObject meta;
        /**
         * Running total of library bytes, checked against MAX_SIZE.
         */
        long total;

        Coleta(@NonNull File dir) {
            this.dir = dir;
        }

        /**
         * Copies the stream into dir/name until end of stream, which for a ZipInputStream is the
         * end of the current entry. Passing the limit throws with a partial file left, which
         * install's finally removes; the name is recorded only after a full copy.
         */
        void saveLibrary(@NonNull String name, @NonNull InputStream in) throws IOException {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    total += n;
                    if (total > MAX_SIZE)
                        throw new IOException("the libraries in the ZIP exceed 512 MB.");
                    out.write(buffer, 0, n);
                }
            }
            libraries.add(name);
        }

        void unzip(@NonNull InputStream raw, int depth) throws IOException {
            // NoClose keeps raw open even if this ZipInputStream is closed; for a nested ZIP, raw
            // is the parent ZipInputStream, whose current entry supplies the inner archive's
            // bytes.
            ZipInputStream zip = new ZipInputStream(new NoClose(raw));
            ZipEntry entry;
            boolean any = false;
            while ((entry = zip.getNextEntry()) != null) {
                any = true;
                if (entry.isDirectory()) continue;
                // Backslashes count as separators and only the base name is kept, so folders
                // inside the ZIP are flattened into dir.
                String path = entry.getName().replace('\\', '/');
                String base = path.substring(path.lastIndexOf('/') + 1);
                String lower = base.toLowerCase(Locale.ROOT);
                // Skips entries whose path ends in a separator, macOS "__MACOSX/" metadata and
                // "._" resource-fork files.
                if (base.isEmpty() || path.startsWith("__MACOSX/") || base.startsWith("._"))
                    continue;
                if (lower.equals("meta.json")) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        content.write(buffer, 0, n);
                        // The 1 MB cap is checked after each chunk, so up to one buffer more can
                        // be read before it throws.
                        if (content.size() > 1024 * 1024)
                            throw new IOException("meta.json is too large.");
                    }
                    // Only the first meta.json is parsed, after stripping byte-order marks; later
                    // ones are read and discarded.
                    if (meta == null) try {
                        meta = new JSONObject(content.toString("UTF-8").replace("\uFEFF", ""));
                    } catch (JSONException e) {
                        throw new IOException("the ZIP's meta.json is not valid JSON.");
                    }
                } else if (lower.endsWith(".zip") && depth < MAX_DEPTH) {
                    unzip(zip, depth + 1);
                } else if (libraryName(base) && !libraries.contains(base)) {
                    saveLibrary(base, zip);
                }
            }
            // any counts directory entries too, and an empty nested ZIP raises no error.
            if (!any && depth == 0)
                throw new IOException("the ZIP is empty or corrupted (download it again).");
        }
    }
}
