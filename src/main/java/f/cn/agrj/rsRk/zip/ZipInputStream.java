/*
 * Reads a zip stream in order through its own byte buffer: getNextEntry parses a local header, and
 * getNextData decodes the entry body into a growing array, copying stored bytes or running
 * inflate, which handles stored, fixed and dynamic deflate blocks through InflaterHuffmanTree and
 * codes. Byte reads (read, le) and bit reads (bits) share the buffer position, so after a deflated
 * body the next header starts at the byte after the last bits used. Moving to the next entry
 * decodes the current body first if it has not been read, since that is how the stream reaches the
 * next header.
 */
package f.cn.agrj.rsRk.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads a zip file entry by entry from its local headers, inflating deflated entries. The
 * central directory is not needed: the first header that is not a local one ends the entries.
 */
public class ZipInputStream {

    // Order in which a dynamic block gives the code lengths of the code length alphabet.
    private static final byte[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2,
        14, 1, 15};

    private final InputStream in;
    private FileConnection fc;
    private byte[] buf = new byte[4096];
    /**
     * Bytes from pos up to lim are read but not yet consumed.
     */
    private int pos, lim;
    /**
     * Bit reservoir for bits: bitcnt counts its valid low bits, and it stays below 8 between
     * calls.
     */
    private int bitbuf, bitcnt;
    private ZipEntry entry;
    /**
     * The checked result of getNextData for the current entry, or null until it has been read.
     */
    private byte[] data;
    private byte[] out;
    private int outlen;

    public ZipInputStream(String fileUrl) throws IOException {
        fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
        in = fc.openInputStream();
    }

    public ZipInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Moves the unconsumed bytes to the start of the new buffer; with pos 100 and lim 4096, 3996
     * bytes move, so size must be at least lim - pos.
     */
    public void setBufsize(int size) {
        byte[] b = new byte[size];
        System.arraycopy(buf, pos, b, 0, lim - pos);
        lim -= pos;
        pos = 0;
        buf = b;
    }

    /**
     * Moves to the next entry, skipping the data of the current one if it was not read; null
     * after the last entry.
     */
    public ZipEntry getNextEntry() throws IOException {
        if (entry != null) {
            getNextData();
        }
        entry = null;
        data = null;
        // The end of input or any signature other than a local file header ends the entries; fill
        // runs only when the buffer is empty.
        if (pos == lim && !fill() || le(4) != 0x04034b50) {
            return null;
        }
        ZipEntry e = new ZipEntry();
        // Skips the version needed; the le(4) below skips modification time and date.
        le(2);
        e.flag = le(2);
        e.method = le(2);
        le(4);
        e.crc = le(4);
        e.csize = le(4);
        e.size = le(4);
        // The name and extra lengths both precede the name bytes, so both are read first.
        byte[] name = new byte[le(2)];
        int extra = le(2);
        for (int i = 0; i < name.length; i++) {
            name[i] = (byte) read();
        }
        while (extra-- > 0) {
            read();
        }
        // The name is decoded as UTF-8 whatever the flag bits say.
        e.name = new String(name, "UTF-8");
        return entry = e;
    }

    /**
     * The uncompressed bytes of the current entry, read and checked against its CRC once.
     */
    public byte[] getNextData() throws IOException {
        if (data == null) {
            // The starting capacity is the header size clamped to 1024 bytes through 1 MiB: a size
            // of 0, as with a trailing descriptor, starts at 1024, and put doubles it as needed.
            out = new byte[Math.min(Math.max(entry.size, 1024), 1 << 20)];
            outlen = 0;
            if (entry.method == 8) {
                inflate();
            } else if (entry.method == 0) {
                // Copies exactly entry.size bytes.
                while (outlen < entry.size) {
                    put(read());
                }
            } else {
                throw new IOException("unsupported method ".concat(String.valueOf(entry.method)));
            }
            // Flag bit 3 puts a data descriptor after the data; its signature is optional, so if
            // the first word is not the signature, that word is the CRC.
            if ((entry.flag & 8) != 0) {
                int crc = le(4);
                entry.crc = crc == 0x08074b50 ? le(4) : crc;
                entry.csize = le(4);
                entry.size = le(4);
            }
            data = new byte[outlen];
            System.arraycopy(out, 0, data, 0, outlen);
            out = null;
            // Checked only after the descriptor is read, so it uses the descriptor's CRC when
            // there is one.
            if (CRC32.update(0, data, 0, outlen) != entry.crc) {
                throw new IOException("CRC error in ".concat(entry.name));
            }
        }
        return data;
    }

    public void close() throws IOException {
        in.close();
        // fc is set only by the URL constructor.
        if (fc != null) {
            fc.close();
        }
    }

    private boolean fill() throws IOException {
        pos = 0;
        // read returns -1 at the end of input; it is clamped so that lim never goes negative.
        lim = Math.max(in.read(buf, 0, buf.length), 0);
        return lim > 0;
    }

    private int read() throws IOException {
        if (pos == lim && !fill()) {
            throw new EOFException();
        }
        return buf[pos++] & 0xff;
    }

    /**
     * Little-endian: the bytes 0x34 0x12 read as le(2) give 0x1234.
     */
    private int le(int n) throws IOException {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v |= read() << (i << 3);
        }
        return v;
    }

    /**
     * The next n bits of the deflate stream, first bit lowest.
     */
    int bits(int n) throws IOException {
        // Takes whole bytes only while too few bits are pending: with 3 pending and n = 5, one
        // byte is added, the low 5 of the 11 bits are returned and 6 remain. bits(0) returns 0 and
        // reads nothing.
        int v = bitbuf;
        while (bitcnt < n) {
            v |= read() << bitcnt;
            bitcnt += 8;
        }
        bitbuf = v >> n;
        bitcnt -= n;
        return v & ((1 << n) - 1);
    }

    private void put(int b) {
        // Doubles when full, so 1024 bytes grow to 2048.
        if (outlen == out.length) {
            byte[] o = new byte[outlen << 1];
            System.arraycopy(out, 0, o, 0, outlen);
            out = o;
        }
        out[outlen++] = (byte) b;
    }

    private void inflate() throws IOException {
        // Each entry's deflate data starts on a byte boundary, so leftover bits from earlier are
        // dropped.
        bitbuf = bitcnt = 0;
        int last;
        do {
            // BFINAL comes first, then the 2-bit BTYPE.
            last = bits(1);
            int type = bits(2);
            if (type == 0) {
                // A stored block starts at the next byte boundary; the reservoir holds only bits
                // of the partly used byte, so clearing it skips them.
                bitbuf = bitcnt = 0;
                int len = le(2);
                // NLEN must be the ones' complement of LEN: a LEN of 5 needs an NLEN of 0xfffa.
                if (len != (~le(2) & 0xffff)) {
                    throw new IOException("invalid stored block");
                }
                while (len-- > 0) {
                    put(read());
                }
            } else if (type == 1) {
                codes(InflaterHuffmanTree.defLitLenTree, InflaterHuffmanTree.defDistTree);
            } else if (type == 2) {
                // That gives 257 to 288 literal/length codes, 1 to 32 distance codes and 4 to 19
                // code length codes.
                int nlen = bits(5) + 257, ndist = bits(5) + 1, ncode = bits(4) + 4;
                // The first 19 slots first hold the code length code lengths; unsent ones stay 0,
                // and the loop below overwrites them after lencode has been built.
                byte[] lengths = new byte[nlen + ndist + 19];
                for (int i = 0; i < ncode; i++) {
                    lengths[ORDER[i]] = (byte) bits(3);
                }
                InflaterHuffmanTree lencode = new InflaterHuffmanTree(lengths, 0, 19);
                for (int i = 0; i < nlen + ndist;) {
                    int sym = lencode.decode(this), rep;
                    byte len = 0;
                    // 0 to 15 is a length itself; 16 repeats the previous length 3 to 6 times; 17
                    // writes 3 to 10 zeros and 18 writes 11 to 138.
                    if (sym < 16) {
                        lengths[i++] = (byte) sym;
                        continue;
                    } else if (sym == 16) {
                        if (i == 0) {
                            throw new IOException("repeat with no first length");
                        }
                        len = lengths[i - 1];
                        rep = 3 + bits(2);
                    } else {
                        rep = sym == 17 ? 3 + bits(3) : 11 + bits(7);
                    }
                    // A repeat may not run past the lengths that were announced.
                    if (i + rep > nlen + ndist) {
                        throw new IOException("too many lengths");
                    }
                    while (rep-- > 0) {
                        lengths[i++] = len;
                    }
                }
                // The literal/length tree takes the first nlen lengths and the distance tree the
                // next ndist.
                codes(new InflaterHuffmanTree(lengths, 0, nlen),
                        new InflaterHuffmanTree(lengths, nlen, ndist));
            } else {
                throw new IOException("invalid block type");
            }
        } while (last == 0);
    }

    private void codes(InflaterHuffmanTree lencode, InflaterHuffmanTree distcode) throws IOException {
        // 256 ends the block, values below it are literal bytes, and 257 to 285 are lengths.
        for (int sym; (sym = lencode.decode(this)) != 256;) {
            if (sym < 256) {
                put(sym);
                continue;
            }
            sym -= 257;
            if (sym >= 29) {
                throw new IOException("invalid length code");
            }
            // Symbol 269 gives index 12, so the length is 19 plus a 2-bit extra value.
            int len = InflaterHuffmanTree.LBASE[sym] + bits(InflaterHuffmanTree.LEXT[sym]);
            int d = distcode.decode(this);
            if (d >= 30) {
                throw new IOException("invalid distance code");
            }
            int dist = InflaterHuffmanTree.DBASE[d] + bits(InflaterHuffmanTree.DEXT[d]);
            // A distance may reach only as far back as this entry's output goes.
            if (dist > outlen) {
                throw new IOException("distance too far back");
            }
            // Copying one byte at a time lets a copy overlap its source: distance 1 with length 5
            // repeats the last byte five times.
            while (len-- > 0) {
                put(out[outlen - dist]);
            }
        }
    }
}
