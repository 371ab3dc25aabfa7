package f.cn.agrj.rsRk.zip;

import java.io.IOException;

/**
 * A canonical Huffman code of deflate, decoded bit by bit: count[len] codes have length len, and
 * symbol lists the symbols in code order. The fixed trees of block type 1 are shared.
 */
public final class InflaterHuffmanTree {

    public static InflaterHuffmanTree defLitLenTree;
    public static InflaterHuffmanTree defDistTree;

    // Base values and extra bits of the length codes 257 to 285 and of the distance codes.
    static final int[] LBASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43,
        51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    static final int[] LEXT = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4,
        4, 5, 5, 5, 5, 0};
    static final int[] DBASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385,
        513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    static final int[] DEXT = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
        10, 11, 11, 12, 12, 13, 13};

    private final int[] count = new int[16];
    private final short[] symbol;

    static {
        app.resize.Static.regClass(0);
        cinitclone();
    }

    public static void cinitclone() {
        byte[] lengths = new byte[288];
        for (int i = 0; i < 288; i++) {
            lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
        defLitLenTree = new InflaterHuffmanTree(lengths, 0, 288);
        for (int i = 0; i < 30; i++) {
            lengths[i] = 5;
        }
        defDistTree = new InflaterHuffmanTree(lengths, 0, 30);
    }

    /**
     * Builds the code of n symbols whose code lengths stand at lengths[off] on.
     */
    InflaterHuffmanTree(byte[] lengths, int off, int n) {
        symbol = new short[n];
        int[] offs = new int[16];
        for (int s = 0; s < n; s++) {
            count[lengths[off + s]]++;
        }
        for (int len = 1; len < 15; len++) {
            offs[len + 1] = offs[len] + count[len];
        }
        for (int s = 0; s < n; s++) {
            if (lengths[off + s] != 0) {
                symbol[offs[lengths[off + s]]++] = (short) s;
            }
        }
    }

    int decode(ZipInputStream in) throws IOException {
        int code = 0, first = 0, index = 0;
        for (int len = 1; len < 16; len++) {
            code |= in.bits(1);
            int c = count[len];
            if (code - first < c) {
                return symbol[index + code - first];
            }
            index += c;
            first = (first + c) << 1;
            code <<= 1;
        }
        throw new IOException("invalid Huffman code");
    }
}
