/*
 * Computes the zip CRC-32: cinitclone builds a 256-entry table once, and update folds a byte range
 * into a running value one byte per table lookup.
 */
package f.cn.agrj.rsRk.zip;

/**
 * The CRC-32 of zip entries, computed through a table of the 256 byte values.
 */
public final class CRC32 {

    public static int[] crc_table;

    static {
        app.resize.Static.regClass(1);
        cinitclone();
    }

    public static void cinitclone() {
        crc_table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                // 0xedb88320 is the CRC-32 polynomial in reflected bit order, so the shift runs
                // toward the low bit.
                c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
            }
            crc_table[n] = c;
        }
    }

    public static int update(int crc, byte[] b, int off, int len) {
        // Inverting on the way in and out lets a result be passed back in to continue; starting
        // from 0 with no bytes returns 0.
        crc = ~crc;
        for (int i = off; i < off + len; i++) {
            crc = crc_table[(crc ^ b[i]) & 0xff] ^ (crc >>> 8);
        }
        return ~crc;
    }
}
