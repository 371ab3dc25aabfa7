package f.cn.agrj.rsRk.zip;

/**
 * The LZ77 half of deflate: finds for each position the longest earlier match through hash
 * chains of three-byte prefixes, at most num bytes back.
 */
public final class Deflater {

    /** The window: how far back a match may start. */
    public static int num;

    static {
        app.resize.Static.regClass(2);
        cinitclone();
    }

    public static void cinitclone() {
        num = 1 << 15;
    }

    private static int hash(byte[] b, int i) {
        return ((b[i] & 0xff) << 10 ^ (b[i + 1] & 0xff) << 5 ^ (b[i + 2] & 0xff)) & 0x7fff;
    }

    /**
     * Writes b as literals and matches; chain bounds how many earlier positions are tried.
     */
    static void deflate(byte[] b, int chain, DeflaterHuffman out) {
        int len = b.length;
        int[] head = new int[1 << 15];
        int[] prev = new int[len];
        for (int i = 0; i < head.length; i++) {
            head[i] = -1;
        }
        for (int i = 0; i < len;) {
            int best = 0, dist = 0;
            if (i + 2 < len) {
                int h = hash(b, i);
                int max = Math.min(258, len - i);
                for (int j = head[h], c = chain; j >= 0 && i - j <= num && c-- > 0; j = prev[j]) {
                    int k = 0;
                    while (k < max && b[j + k] == b[i + k]) {
                        k++;
                    }
                    if (k > best) {
                        best = k;
                        dist = i - j;
                        if (k == max) {
                            break;
                        }
                    }
                }
            }
            if (best < 3) {
                best = 1;
                out.literal(b[i] & 0xff);
            } else {
                out.match(best, dist);
            }
            for (int end = i + best; i < end; i++) {
                if (i + 2 < len) {
                    int h = hash(b, i);
                    prev[i] = head[h];
                    head[h] = i;
                }
            }
        }
    }
}
