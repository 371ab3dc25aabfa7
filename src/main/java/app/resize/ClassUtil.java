/*
 * Searches and rewrites the UTF-8 constants in a Java class file's constant pool. classSearch and
 * classReplace both read the pool count at byte offset 8 and then step over each entry by a size
 * chosen from its tag. Each UTF-8 body goes to bytesFind, equalReplace or notEqualReplace. A
 * replacement of equal length is written straight into the input array. Any other length rebuilds
 * the class in the shared outBuffer, with a new two-byte length before each changed constant. The
 * static find flag and offset table are shared by all calls, so isFind reports only the most
 * recent classReplace.
 */
package app.resize;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class ClassUtil {

    static {
 // Registers id 5 in the shared registry in Static before the statics below are set up.
 app.resize.Static.regClass(5);
 cinitclone();
    }

    // 常量池类型定义
    private final static int UTF8 = 1;
    /**
     * Tag values come from the class file format. LONG and DOUBLE entries take two pool indices
     * each.
     */
    private final static int LONG = 5;
    private final static int DOUBLE = 6;
    private final static int CLASS = 7;
    private final static int STR = 8;
    private final static int METHOD_HANDLE = 15;
    private final static int METHOD_TYPE = 16;
    // 替换结果缓冲区与字符串偏移
    private static ByteArrayOutputStream outBuffer;
    /**
     * Holds the start positions of matches found by notEqualReplace. It starts with 0x4000 slots
     * and is swapped for a doubled array when it fills.
     */
    public static int[] offset;
    /**
     * classReplace resets this at the start of each call that passes its length check, then sets
     * it when at least one constant changes.
     */
    public static boolean find;

    public static void cinitclone() {
    
        // Collects the rebuilt class during an unequal-length replacement. It is reset after the
        // result is taken or after a failure.
        outBuffer = new ByteArrayOutputStream();
    
        offset = new int[0x4000];
    
        find = false;
    
    }

    /**
     * 替换字符串. See classReplace(input,src.getBytes("utf-8"),des.getBytes("utf-8"), replace)
     *
     * @param replace true表示替换所有包含该串的常量, false只替换与该串完全相同的常量
     */
    public static byte[] classReplace(byte input[], String src, String des,
            boolean replace) {
        try {
            // Plain UTF-8 matches the pool's modified UTF-8 for text that has no NUL and no
            // characters outside the BMP.
            return classReplace(input, src.getBytes("utf-8"),
                    des.getBytes("utf-8"), replace);
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * 替换字符串. See classReplace(input,src,des,true)
     */
    public static byte[] classReplace(byte input[], String src, String des) {
        return classReplace(input, src, des, true);
    }

    public static boolean isFind() {
        return find;
    }

    /**
     * 查询一个字符串是否在class中存在
     *
     */
    public static boolean classSearch(byte input[], String str) {
        try {
            return classSearch(input, str.getBytes("utf-8"));
        } catch (UnsupportedEncodingException ex) {
            return false;
        }
    }

    /**
     * 查询一个字符串是否在class中存在
     *
     */
    public static boolean classSearch(byte input[], byte src[]) {
        // Ten bytes cover the four-byte magic, the four-byte version and the two-byte pool count.
        // Shorter input cannot hold a pool.
        if (input.length < src.length || input.length < 10) {
            return false;
        }
        int length = src.length;
        try {
            int byteoff = 8, ret = 0, count;
            // The pool count is big-endian and sits right after magic and version. Pool indices
            // run from 1 to count-1, which sets the loop bounds.
            count = (input[byteoff++] & 0xff) << 8 | (input[byteoff++] & 0xff);
            for (int i = 1; i < count; i++) {
                switch (input[byteoff]) {
                    case UTF8: {
                        byteoff++;
                        ret = (input[byteoff++] & 0xff) << 8
                                | (input[byteoff++] & 0xff);
                        // The body is copied out so a match can only lie inside this one constant,
                        // never across two entries.
                        byte b[] = new byte[ret];
                        System.arraycopy(input, byteoff, b, 0, ret);

                        if (bytesFind(b, src)) {
                            return true;
                        }
                    }
                    break;
                    case CLASS:
                    case STR:
                    case METHOD_TYPE:
                        // These entries are the tag plus a two-byte index.
                        ret = 3;
                        break;
                    case METHOD_HANDLE:
                        // Tag, a reference kind byte and a two-byte index.
                        ret = 4;
                        break;
                    case DOUBLE:
                    case LONG:
                        // The extra pool slot is skipped. The entry is the tag plus eight bytes.
                        i++;
                        ret = 9;
                        break;
                    default:
                        // Any other tag is sized as the tag plus four bytes, the layout of
                        // integers, floats and member references.
                        ret = 5;
                }
                // For UTF-8, byteoff is already past the tag and length, and ret is the body
                // length, so this lands on the next tag.
                byteoff += ret;
            }
        } catch (Exception ex1) {
        }
        // This is reached when no UTF-8 constant contains src, and also when a malformed pool runs
        // off the array and the exception is swallowed.
        return false;
    }

    /**
     * 查询一个串是否存在另一串中
     * @param input 查询的源串
     * @param src 查询的目标串
     * @return 如果在input找到src返回true,否则返回false
     */
    public static boolean bytesFind(byte[] input, byte[] src) {
        // This is a naive search. Stopping i at len - comparelen keeps input[i + j] in range. For
        // example, "int" in "paint" tests i = 0..2 and matches at 2.
        int comparelen = src.length, len = input.length;
        if (len < comparelen) {
            return false;
        }
        for (int i = 0, j; i < len && i <= len - comparelen; i++) {
            for (j = 0; j < comparelen; j++) {
                if (input[i + j] != src[j]) {
                    break;
                }
            }
            if (j == comparelen) {
                return true;
            }
        }
        return false;
    }

    /**
     * 替换字符串
     * @param input 原串
     * @param src 替换的目标串
     * @param des 替换的新串
     * @return 成功返回数组,失败返回null
     */
    private static byte[] notEqualReplace(byte[] input, byte[] src, byte[] des,
            int boff, int len) {
        // The scan covers only the body [boff, boff + len) of one constant inside the whole class
        // array.
        int comparelen = src.length, num = 0;
        int off[] = offset;
        if (len >= comparelen) {
            int end = boff + len - comparelen + 1, i, j, max;

            max = off.length;
            for (i = boff; i < end; i++) {
                for (j = 0; j < comparelen; j++) {
                    if (input[i + j] != src[j]) {
                        break;
                    }
                }
                if (j == comparelen) {
                    off[num++] = i;
                    // Jumping past the match keeps matches from overlapping. With src "aa" in
                    // "aaa", only offset 0 is recorded.
                    i += comparelen - 1;
                    if (num == max) {
                        // The table doubles when full, and the old offsets are copied over. offset
                        // then points at the larger array for later calls.
                        off = new int[max << 1];
                        System.arraycopy(offset, 0, off, 0, max);
                        offset = off;
                        max = off.length;
                    }
                }
            }
        }
        if (num > 0) {
            int copylen = des.length;
            // Each match changes the size by the difference in lengths. For example, a 40-byte
            // body equal to "javax/microedition/lcdui/game/GameCanvas", replaced by the 35-byte
            // "javay/microedition/lcdui/GameCanvas", gives 40 + (35 - 40) * 1 = 35.
            byte data[] = new byte[len + (copylen - comparelen) * num];
            int off2 = 0;
            int sourceoff = boff;
            for (int i = 0; i < num; i++) {
                int k = off[i];
                // This copies the unchanged bytes between the previous match and this one.
                if (k > sourceoff) {
                    int cplen = k - sourceoff;
                    System.arraycopy(input, sourceoff, data, off2, cplen);
                    off2 += cplen;
                }
                System.arraycopy(des, 0, data, off2, copylen);

                off2 += copylen;
                sourceoff = k + comparelen;
            }
            // This copies whatever follows the last match up to the end of the body.
            if (sourceoff < boff + len) {
                System.arraycopy(input, sourceoff, data, off2, boff + len - sourceoff);
            }
            return data;
        }
        // Null means no match, and the caller leaves this constant untouched.
        return null;
    }

    /**
     * 原地替换等长字符串
     * @param input 原串
     * @param src 替换的目标串
     * @param des 替换的新串
     * @return 有替换返回true,否则返回false
     */
    private static boolean equalReplace(byte[] input, byte[] src, byte[] des,
            int boff, int len) {
        int comparelen = src.length;
        boolean find = false;
        if (len >= comparelen) {
            int end = boff + len - comparelen + 1, i, j;

            for (i = boff; i < end; i++) {
                for (j = 0; j < comparelen; j++) {
                    if (input[i + j] != src[j]) {
                        break;
                    }
                }
                if (j == comparelen) {
                    find = true;
                    // des overwrites the match in the caller's array. The scan then moves on by
                    // one byte, so later positions are compared against bytes already replaced.
                    System.arraycopy(des, 0, input, i, comparelen);
                }
            }
        }
        return find;
    }

    /**
     *
     * @param input byte[] 原始字节码
     * @param src byte[] 被替换字符串
     * @param des byte[] 替换字符串
     * @param all boolean true表示全部替换
     * @return byte[] 替换后的字节码, 未找到时返回null
     */
    public static byte[] classReplace(byte input[], byte src[], byte des[],
            boolean all) {

        // Equal lengths allow in-place edits. Any other length needs the rebuilt copy in
        // outBuffer.
        boolean equal = src.length == des.length;
        if (input.length < src.length || input.length < 10) {
            // Input that is too short comes back unchanged, not null, and find keeps its earlier
            // value.
            return input;
        }
        find = false;
        // writeoff marks the first input byte not yet copied into outBuffer.
        int cplen = src.length, writeoff = 0, byteoff = 8, ret = 0, count;
        try {
            count = (input[byteoff++] & 0xff) << 8 | (input[byteoff++] & 0xff);
            for (int i = 1; i < count; i++) {
                switch (input[byteoff]) {
                    case UTF8: {
                        byteoff++;
                        ret = (input[byteoff++] & 0xff) << 8
                                | (input[byteoff++] & 0xff);

                        // A body shorter than src cannot contain it.
                        if (ret >= cplen) {
                            if (equal) {
                                // When all is false, only a constant exactly as long as src is
                                // considered, so a match there means the whole constant equals
                                // src.
                                if ((ret == cplen || all)
                                        && equalReplace(input, src, des, byteoff, ret)) {
                                    find = true;
                                }
                            } else if (ret == cplen || all) {

                                byte data[] = notEqualReplace(input, src, des,
                                        byteoff, ret);
                                if (data != null) {
                                    find = true;
                                    // This copies everything from writeoff up to the old two-byte
                                    // length field. byteoff already points past that field, hence
                                    // the -2.
                                    outBuffer.write(input, writeoff,
                                            byteoff - 2 - writeoff);
                                    int len = data.length;
                                    // The new length is written big-endian. write(int) keeps only
                                    // the low byte, so a length of 300 gives bytes 1 and 44.
                                    outBuffer.write(len >> 8);
                                    outBuffer.write(len);
                                    outBuffer.write(data);
                                    // The old body is skipped, so the next copy starts right after
                                    // it.
                                    writeoff = byteoff + ret;
                                }
                            }
                        }
                    }
                    break;
                    case CLASS:
                    case STR:
                    case METHOD_TYPE:
                        ret = 3;
                        break;
                    case METHOD_HANDLE:
                        ret = 4;
                        break;
                    case DOUBLE:
                    case LONG:
                        i++;
                        ret = 9;
                        break;
                    default:
                        ret = 5;
                }
                byteoff += ret;
            }
        } catch (Exception ex1) {
            // Null on malformed data. With equal lengths, edits already made stay in input; with
            // other lengths, the partly rebuilt class is dropped so the next call starts empty.
            outBuffer.reset();
            return null;
        }
        if (find) {
            if (!equal) {
                // This appends the untouched tail after the last changed constant, which holds the
                // rest of the pool and everything after it.
                outBuffer.write(input, writeoff, input.length - writeoff);
                input = outBuffer.toByteArray();
                outBuffer.reset();
            }
            return input;
        }
        // Null means no constant changed, even though an equal-length call may have run its scans.
        return null;
    }
}
