/*
 * Gives read-only access to a fixed set of log files in the app's external files directory through
 * content URIs built by uriFor. openFile and query both resolve the URI through fileFor. fileFor
 * accepts the URI's last path segment only when it exactly matches a name in LOGS and that file
 * exists. Insert, delete and update change nothing.
 */
package com.solsarex.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Read-only content URIs for the app's log files under its own authority.
 *
 * Only the listed log files are servable; arbitrary paths would let a
 * caller read anything the UID can read.
 */
public class LogProvider extends ContentProvider {
    /**
     * Any other name makes fileFor throw FileNotFoundException.
     */
    static final String[] LOGS = {
            "naruto.log", "xenia.log", "plume_stderr.log",
            "shadowzero.txt", "gpu_caps.txt",
    };

    /**
     * The name becomes the last path segment, which is the only part fileFor checks.
     */
    static Uri uriFor(Context c, String name) {
        return Uri.parse("content://" + c.getPackageName() + AUTHORITY_SUFFIX + "/" + name);
    }

    static final String AUTHORITY_SUFFIX = ".logs";

    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        for (String l : LOGS) {
            if (l.equals(name)) {
                File f = new File(getContext().getExternalFilesDir(null), l);
                if (f.isFile()) return f;
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        // Gives the display name and size that receivers of a shared URI ask for. An unknown or
        // absent log yields an empty cursor rather than an error.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File f = fileFor(uri);
            c.addRow(new Object[]{f.getName(), f.length()});
        } catch (FileNotFoundException ignored) {}
        return c;
    }

    /**
     * Every URI is reported as plain text, including the .txt entries.
     */
    @Override public String getType(Uri uri) { return "text/plain"; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
