package f.cn.agrj.rsRk.zip;

/**
 * Deflates a whole entry at once. level 0 writes stored blocks; 1 to 9 one block of fixed
 * Huffman codes, trying more earlier matches the higher the level. bufSize is the size the
 * output buffer starts with.
 */
public final class BytesDeflater {

    public static int level;
    public static int bufSize;

    static {
        app.resize.Static.regClass(4);
        cinitclone();
    }

    public static void cinitclone() {
        level = 6;
        bufSize = 1 << 12;
    }

    public static byte[] deflate(byte[] b) {
        DeflaterHuffman out = new DeflaterHuffman(bufSize);
        if (level == 0) {
            int off = 0;
            do {
                int n = Math.min(b.length - off, 0xffff);
                out.bits(off + n == b.length ? 1 : 0, 3);
                out.align();
                out.bits(n, 16);
                out.bits(~n & 0xffff, 16);
                out.write(b, off, n);
                off += n;
            } while (off < b.length);
        } else {
            out.bits(3, 3);
            Deflater.deflate(b, 1 << level, out);
            out.literal(256);
        }
        return out.toByteArray();
    }
}
