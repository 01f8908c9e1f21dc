import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step run right after aapt: gives every resource the id that R.java holds.
 *
 * Debian's aapt always makes attr the package's type 1, while R.java numbers its types from 1
 * with drawable. public.xml therefore puts each type one id higher, and this step drops the empty
 * attr type from resources.arsc and moves every type id, and every 0x7f reference in the table
 * and in the compiled XML files (the manifest included), down by one.
 *
 * Usage: java tools/ShiftIds.java resources.apk (rewritten in place)
 */
public class ShiftIds {

    public static void main(String[] args) throws IOException {
        Path apk = Path.of(args[0]).toAbsolutePath();
        List<ZipEntry> entries = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data;
                try (InputStream in = zip.getInputStream(entry)) {
                    data = in.readAllBytes();
                }
                if (entry.getName().equals("resources.arsc")) data = table(data);
                else if (entry.getName().endsWith(".xml")) data = xml(data);
                entries.add(entry);
                contents.add(data);
            }
        }
        Path out = Files.createTempFile(apk.getParent(), "shift", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out.toFile()))) {
            for (int i = 0; i < entries.size(); i++) {
                byte[] data = contents.get(i);
                ZipEntry entry = new ZipEntry(entries.get(i).getName());
                // Stored files stay stored: raw resources are opened by file descriptor.
                if (entries.get(i).getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCompressedSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        Files.move(out, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** An id of this package's type 2 or above moves down one type; anything else stays. */
    static int shift(int id) {
        return (id >>> 24) == 0x7f && ((id >>> 16) & 0xff) >= 2 ? id - 0x10000 : id;
    }

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Shifts the data of a Res_value at offset when it refers to a resource. */
    private static void value(ByteBuffer b, int offset) {
        int type = b.get(offset + 3) & 0xff;
        // TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE
        if (type == 1 || type == 2 || type == 7 || type == 8) {
            b.putInt(offset + 4, shift(b.getInt(offset + 4)));
        }
    }

    static byte[] xml(byte[] data) {
        ByteBuffer b = le(data);
        for (int at = b.getShort(2) & 0xffff; at < data.length; at += b.getInt(at + 4)) {
            // RES_XML_START_ELEMENT_TYPE: ResXMLTree_attrExt follows the node header.
            if ((b.getShort(at) & 0xffff) == 0x0102) {
                int ext = at + (b.getShort(at + 2) & 0xffff);
                int start = b.getShort(ext + 8) & 0xffff;
                int size = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) value(b, ext + start + i * size + 12);
            }
        }
        return data;
    }

    static byte[] table(byte[] data) {
        ByteBuffer b = le(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int header = b.getShort(2) & 0xffff;
        out.write(data, 0, header);
        for (int at = header; at < data.length; at += b.getInt(at + 4)) {
            int size = b.getInt(at + 4);
            if ((b.getShort(at) & 0xffff) == 0x0200) out.writeBytes(pack(data, at));
            else out.write(data, at, size);
        }
        byte[] result = out.toByteArray();
        le(result).putInt(4, result.length);
        return result;
    }

    private static byte[] pack(byte[] data, int at) {
        ByteBuffer b = le(data);
        int header = b.getShort(at + 2) & 0xffff;
        int end = at + b.getInt(at + 4);
        int typeStrings = at + b.getInt(at + 268);
        int keyStrings = at + b.getInt(at + 276);
        byte[] types = withoutFirst(data, typeStrings);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(types);
        body.write(data, keyStrings, b.getInt(keyStrings + 4));
        for (int c = keyStrings + b.getInt(keyStrings + 4); c < end; c += b.getInt(c + 4)) {
            int kind = b.getShort(c) & 0xffff;
            int size = b.getInt(c + 4);
            byte[] chunk = new byte[size];
            System.arraycopy(data, c, chunk, 0, size);
            if (kind == 0x0201 || kind == 0x0202) {
                if (chunk[8] == 1) continue;  // the empty attr type
                chunk[8]--;
                if (kind == 0x0201) entries(le(chunk));
            }
            body.writeBytes(chunk);
        }
        byte[] head = new byte[header];
        System.arraycopy(data, at, head, 0, header);
        ByteBuffer h = le(head);
        h.putInt(4, header + body.size());
        h.putInt(268, header);
        h.putInt(272, h.getInt(272) - 1);
        h.putInt(276, header + types.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /** Walks a ResTable_type's entries, shifting values, bag parents and bag values. */
    private static void entries(ByteBuffer t) {
        int header = t.getShort(2) & 0xffff;
        int count = t.getInt(12);
        int start = t.getInt(16);
        for (int i = 0; i < count; i++) {
            int offset = t.getInt(header + i * 4);
            if (offset == -1) continue;
            int e = start + offset;
            int size = t.getShort(e) & 0xffff;
            if ((t.getShort(e + 2) & 1) == 0) {
                value(t, e + size);
                continue;
            }
            t.putInt(e + 8, shift(t.getInt(e + 8)));
            int maps = t.getInt(e + 12);
            for (int m = 0; m < maps; m++) value(t, e + size + m * 12 + 4);
        }
    }

    /** The string pool at offset, less its first string (aapt's "attr"). */
    private static byte[] withoutFirst(byte[] data, int at) {
        ByteBuffer b = le(data);
        int header = b.getShort(at + 2) & 0xffff;
        int count = b.getInt(at + 8);
        boolean utf8 = (b.getInt(at + 16) & 0x100) != 0;
        int strings = at + b.getInt(at + 20);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int[] offsets = new int[count - 1];
        for (int i = 1; i < count; i++) {
            int s = strings + b.getInt(at + header + i * 4);
            offsets[i - 1] = text.size();
            text.write(data, s, encodedLength(b, s, utf8));
        }
        while (text.size() % 4 != 0) text.write(0);
        int stringsStart = header + offsets.length * 4;
        ByteBuffer pool = ByteBuffer.allocate(stringsStart + text.size()).order(ByteOrder.LITTLE_ENDIAN);
        pool.put(data, at, header);
        pool.putInt(4, pool.capacity());
        pool.putInt(8, count - 1);
        pool.putInt(12, 0);
        pool.putInt(20, stringsStart);
        pool.putInt(24, 0);
        pool.position(header);
        for (int o : offsets) pool.putInt(o);
        pool.put(text.toByteArray());
        return pool.array();
    }

    /** Bytes that one pool string takes: its lengths, its text and its terminator. */
    private static int encodedLength(ByteBuffer b, int s, boolean utf8) {
        if (utf8) {
            int p = s + ((b.get(s) & 0x80) != 0 ? 2 : 1);
            int bytes = b.get(p) & 0xff;
            if ((bytes & 0x80) != 0) {
                bytes = ((bytes & 0x7f) << 8) | (b.get(p + 1) & 0xff);
                p++;
            }
            return p + 1 + bytes + 1 - s;
        }
        int chars = b.getShort(s) & 0xffff;
        int p = s + 2;
        if ((chars & 0x8000) != 0) {
            chars = ((chars & 0x7fff) << 16) | (b.getShort(p) & 0xffff);
            p += 2;
        }
        return p + chars * 2 + 2 - s;
    }
}
