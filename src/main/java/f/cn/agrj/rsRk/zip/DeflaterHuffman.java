/*
 * Packs deflate output into a byte buffer, lowest bit first: bits queues values, literal and match
 * look up the fixed codes that cinitclone builds, and match also writes the extra bits for length
 * and distance using InflaterHuffmanTree's base tables. write copies raw bytes and toByteArray
 * pads the last byte.
 */
package f.cn.agrj.rsRk.zip;

import java.io.ByteArrayOutputStream;

/**
 * Writes the bits of a deflate stream, symbols in the fixed Huffman codes of block type 1. The
 * static tables hold those codes bit-reversed, ready to be written first bit lowest.
 */
public final class DeflaterHuffman {

    public static short[] staticLCodes;
    public static short[] staticDCodes;
    public static byte[] staticLLength;
    public static byte[] staticDLength;

    private final ByteArrayOutputStream out;
    private int bitbuf, bitcnt;

    static {
        app.resize.Static.regClass(3);
        cinitclone();
    }

    public static void cinitclone() {
        staticLCodes = new short[288];
        staticLLength = new byte[288];
        for (int i = 0; i < 288; i++) {
            // Fixed code lengths: symbols 0 to 143 take 8 bits from 0x30, 144 to 255 take 9 bits
            // from 0x190, 256 to 279 take 7 bits from 0, and 280 to 287 take 8 bits from 0xc0.
            int len = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
            int code = i < 144 ? 0x30 + i : i < 256 ? 0x190 + i - 144 : i < 280 ? i - 256 : 0xc0 + i - 280;
            // Huffman codes go out highest bit first while bits packs from the low end, so they
            // are stored reversed: 0x30 (00110000) becomes 0x0c.
            staticLCodes[i] = reverse(code, len);
            staticLLength[i] = (byte) len;
        }
        staticDCodes = new short[30];
        staticDLength = new byte[30];
        for (int i = 0; i < 30; i++) {
            // A fixed distance code is simply its number in 5 bits.
            staticDCodes[i] = reverse(i, 5);
            staticDLength[i] = 5;
        }
    }

    private static short reverse(int code, int len) {
        int r = 0;
        // For example, reverse(6, 3) turns 110 into 011, which is 3.
        for (int i = 0; i < len; i++, code >>= 1) {
            r = (r << 1) | (code & 1);
        }
        return (short) r;
    }

    DeflaterHuffman(int size) {
        out = new ByteArrayOutputStream(size);
    }

    void bits(int value, int n) {
        // value must fit in n bits; the loop leaves fewer than 8 bits pending after each call.
        bitbuf |= value << bitcnt;
        bitcnt += n;
        while (bitcnt >= 8) {
            out.write(bitbuf);
            bitbuf >>>= 8;
            bitcnt -= 8;
        }
    }

    /**
     * Pads to a whole byte, as a stored block and the end of the stream need.
     */
    void align() {
        // A pending bitcnt of 3 adds 5 zero bits, and 0 adds none.
        bits(0, (8 - bitcnt) & 7);
    }

    /**
     * These bytes bypass the bit buffer, so a caller must align first.
     */
    void write(byte[] b, int off, int len) {
        out.write(b, off, len);
    }

    void literal(int c) {
        bits(staticLCodes[c], staticLLength[c]);
    }

    void match(int len, int dist) {
        // Walks down from the top entry to the largest base not above the value: length 20 picks
        // index 12 (base 19), giving symbol 269 and extra value 1 in 2 bits; distance 100 picks
        // base 97, giving extra value 3 in 5 bits.
        int l = 28, d = 29;
        while (InflaterHuffmanTree.LBASE[l] > len) {
            l--;
        }
        literal(257 + l);
        bits(len - InflaterHuffmanTree.LBASE[l], InflaterHuffmanTree.LEXT[l]);
        while (InflaterHuffmanTree.DBASE[d] > dist) {
            d--;
        }
        bits(staticDCodes[d], staticDLength[d]);
        bits(dist - InflaterHuffmanTree.DBASE[d], InflaterHuffmanTree.DEXT[d]);
    }

    byte[] toByteArray() {
        // The final partial byte is padded with zeros so that it is written.
        align();
        return out.toByteArray();
    }
}
