/*
 * Checks plain rules without screens. MxArquivos.conferir runs against a temporary folder built by
 * Screens.gameFolder and then altered file by file. Updater.compare runs on version strings, and a
 * sweep checks that every R field resolves to a resource of the matching type and name.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: the game folder check, version order and the resource ids. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void gameFolderCheck() throws Exception {
        File dir = Screens.gameFolder(temp.newFolder("PES"));
        // Every listed file at its listed size passes the check.
        assertTrue(MxArquivos.conferir(dir.getPath()).ok());

        // Names match whatever their case; a folder under a file's name does not count.
        assertTrue(new File(dir, "dt11.img").renameTo(new File(dir, "DT11.IMG")));
        assertTrue(new File(dir, "nxeart").delete());
        assertTrue(new File(dir, "nxeart").mkdir());
        // At 26,623 bytes, dt10.img is reported as incomplete, while a directory named nxeart
        // counts as missing.
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "dt10.img"), "rw")) {
            f.setLength(26_623);
        }
        MxArquivos.Resultado r = MxArquivos.conferir(dir.getPath());
        assertEquals(List.of("nxeart"), r.faltando);
        assertEquals(List.of("dt10.img"), r.incompletos);
        assertEquals("2 game files have problems", r.resumo());
        assertEquals("Missing file: nxeart.\nThis file is incomplete (copying was interrupted): "
                + "dt10.img.\n", r.detalhe());

        // With no folder at all, each of the 36 files is missing; detalhe names the first eight
        // and sums up the rest as 'and 28' (8 + 28 = 36).
        MxArquivos.Resultado none = MxArquivos.conferir(null);
        assertEquals(36, none.faltando.size());
        assertEquals("Missing files: default.xex, dt00_b.img, dt00_m.img, dt01.img, dt02.img, "
                + "dt03.img, dt04.img, dt05_b.img and 28.\n", none.detalhe());
        // With dt10.img gone as well, both files are missing, and two names are listed in full,
        // joined by a comma.
        assertTrue(new File(dir, "dt10.img").delete());
        assertEquals("Missing files: dt10.img, nxeart.\n",
                MxArquivos.conferir(dir.getPath()).detalhe());
        assertTrue(new File(dir, "nxeart").delete());
        // A regular file named nxeart at 352,256 bytes is accepted again. That leaves only
        // dt10.img missing, one problem, with the singular wording.
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "nxeart"), "rw")) {
            f.setLength(352_256);
        }
        assertEquals("1 game file has a problem", MxArquivos.conferir(dir.getPath()).resumo());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 10 beats 9. A leading v and the -fg-szr suffix are ignored,
        // absent parts count as zero, and an extra non-zero part makes a version newer.
        assertEquals(1, Updater.compare("1.10.0", "1.9.7"));
        assertEquals(-1, Updater.compare("0.3.2", "0.3.3-fg-szr"));
        assertEquals(0, Updater.compare("v0.3.3", "0.3.3-fg-szr"));
        assertEquals(0, Updater.compare("1.0", "1.0.0"));
        assertEquals(1, Updater.compare("0.3.3.1", "0.3.3"));
    }

    @Test
    public void everyResourceHasItsIdFromR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Robolectric's instrumentation adds fields of its own.
                if (!Modifier.isStatic(field.getModifiers())) continue;
                // getInt(null) reads the static value. Each id must map back to a resource whose
                // type is the nested class's name and whose entry is the field's name, so a
                // mismatched R fails here.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(field.getName(), res.getResourceEntryName(id));
            }
        }
        assertEquals("PES 2013 Moderno", res.getString(R.string.app_name));
    }
}
