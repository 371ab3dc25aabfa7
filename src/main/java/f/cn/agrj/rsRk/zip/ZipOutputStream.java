package f.cn.agrj.rsRk.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Writes a zip file. Each entry is held until closeEntry, so that its local header carries its
 * sizes and CRC; close writes the central directory.
 */
public class ZipOutputStream {

    private final FileConnection fc;
    private final OutputStream out;
    private final Vector entries = new Vector();
    private int method = 8;
    private int offset;
    private ZipEntry entry;
    private ByteArrayOutputStream data;

    /**
     * Creates the file if it does not exist.
     */
    public ZipOutputStream(String fileUrl) throws IOException {
        fc = (FileConnection) Connector.open(fileUrl);
        if (!fc.exists()) {
            fc.create();
        }
        out = fc.openOutputStream();
    }

    public void setBufsize(int size) {
        BytesDeflater.bufSize = size;
    }

    public void setLevel(int level) {
        BytesDeflater.level = level;
    }

    /**
     * 8 deflates the entries that follow, 0 stores them.
     */
    public void setMethod(int method) {
        this.method = method;
    }

    public void putNextEntry(String name) {
        entry = new ZipEntry();
        entry.name = name;
        entry.method = method;
        data = new ByteArrayOutputStream();
    }

    public void write(byte[] b) throws IOException {
        data.write(b, 0, b.length);
    }

    public void closeEntry() throws IOException {
        byte[] raw = data.toByteArray();
        byte[] body = entry.method == 8 ? BytesDeflater.deflate(raw) : raw;
        entry.size = raw.length;
        entry.csize = body.length;
        entry.crc = CRC32.update(0, raw, 0, raw.length);
        entry.offset = offset;
        header(0x04034b50, entry);
        out.write(body);
        offset += body.length;
        entries.addElement(entry);
        data = null;
    }

    /**
     * Writes the current entry of in, read now if it has not been, under the name of entry.
     */
    public void copyEntry(ZipEntry entry, ZipInputStream in) throws IOException {
        putNextEntry(entry.name);
        write(in.getNextData());
        closeEntry();
    }

    public void close() throws IOException {
        int start = offset;
        for (int i = 0; i < entries.size(); i++) {
            header(0x02014b50, (ZipEntry) entries.elementAt(i));
        }
        int size = offset - start;
        le(0x06054b50, 4);
        le(0, 4);
        le(entries.size(), 2);
        le(entries.size(), 2);
        le(size, 4);
        le(start, 4);
        le(0, 2);
        out.close();
        fc.close();
    }

    /**
     * A local header, or with the central signature a central directory record.
     */
    private void header(int signature, ZipEntry e) throws IOException {
        boolean central = signature == 0x02014b50;
        byte[] name = e.name.getBytes("UTF-8");
        le(signature, 4);
        if (central) {
            le(20, 2);
        }
        le(20, 2);
        le(0, 2);
        le(e.method, 2);
        // 1980-01-01, 00:00.
        le(0x210000, 4);
        le(e.crc, 4);
        le(e.csize, 4);
        le(e.size, 4);
        le(name.length, 2);
        le(0, 2);
        if (central) {
            // Comment length, disk, internal and external attributes.
            le(0, 4);
            le(0, 2);
            le(0, 4);
            le(e.offset, 4);
        }
        out.write(name);
        offset += name.length;
    }

    private void le(int v, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            out.write(v >> (i << 3));
        }
        offset += n;
    }
}
