/*
 * Tests ClassUtil's constant-pool replacement and search, and the reset of its offset table
 * through Static. Each check takes a fresh cls, since a same-length replacement edits the array it
 * is given. Results are read as ISO-8859-1, so each byte, length prefixes included, is one char
 * that contains and endsWith can match.
 */
package app.resize;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ClassUtilTest {

    /**
     * A class file's head: a pool of a MethodHandle, a MethodType, "paint", "paintAll", a Class, a
     * Long and an Integer, then "paint" as code.
     */
    static byte[] cls() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xCAFEBABE);
        out.writeInt(52);
        // Count 9 covers slots 1 to 8: seven entries, the Long taking two. The MethodHandle (tag
        // 15), MethodType (16) and Class (7) all point at slot 3, the Utf8 "paint".
        out.writeShort(9);
        out.writeByte(15);
        out.writeByte(6);
        out.writeShort(3);
        out.writeByte(16);
        out.writeShort(3);
        out.writeByte(1);
        out.writeUTF("paint");
        out.writeByte(1);
        out.writeUTF("paintAll");
        out.writeByte(7);
        out.writeShort(3);
        out.writeByte(5);
        out.writeLong(0x7061696e74L);
        out.writeByte(3);
        out.writeInt(0x7061696e);
        // Bytes past the pool, which every check expects to keep "paint".
        out.writeBytes("paint");
        return bytes.toByteArray();
    }

    static String text(byte[] b) {
        return new String(b, 0, b.length, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void sameLengthEditsInPlaceExactOrAll() throws IOException {
        byte[] in = cls();
        // Exact matching changes only the whole "paint", and as "pai_m" has the same length the
        // input array itself comes back.
        assertSame(in, ClassUtil.classReplace(in, "paint", "pai_m", false));
        assertTrue(ClassUtil.isFind());
        assertTrue(text(in).contains("\0\5pai_m\1\0\10paintAll") && text(in).endsWith("paint"));
        in = cls();
        // The three-argument form also rewrites inside "paintAll".
        ClassUtil.classReplace(in, "paint", "pai_m");
        assertTrue(text(in).contains("\0\5pai_m\1\0\10pai_mAll") && text(in).endsWith("paint"));
    }

    @Test
    public void otherLengthRebuildsEntries() throws IOException {
        byte[] in = cls();
        byte[] out = ClassUtil.classReplace(in, "paint", "draw", false);
        assertEquals(in.length - 1, out.length);
        assertTrue(text(out).contains("\0\4draw\1\0\10paintAll") && text(out).endsWith("paint"));
        // "drawing" grows each hit by two bytes, so the prefixes go from 5 to 7 and from 8 to 10
        // (octal 12).
        out = ClassUtil.classReplace(cls(), "paint".getBytes(), "drawing".getBytes(), true);
        assertTrue(text(out).contains("\0\7drawing\1\0\12drawingAll") && text(out).endsWith("paint"));
        assertTrue(ClassUtil.classSearch(out, "ingAll"));
        // False despite the tail's "paint", so the search covers only the pool.
        assertFalse(ClassUtil.classSearch(out, "paint"));
    }

    @Test
    public void missingShortOrDamaged() throws IOException {
        byte[] in = cls();
        assertNull(ClassUtil.classReplace(in, "absent", "other", true));
        assertFalse(ClassUtil.isFind());
        byte[] shortInput = {1, 2, 3};
        assertSame(shortInput, ClassUtil.classReplace(shortInput, "paint", "draw", true));
        // 27 bytes stop inside the length of "paintAll": the header's 10 bytes, the MethodHandle's
        // 4, the MethodType's 3 and the 8 of "paint" reach offset 25, leaving one of its two
        // length bytes.
        byte[] cut = java.util.Arrays.copyOf(in, 27);
        assertNull(ClassUtil.classReplace(cut, "paint", "x", true));
        assertEquals(in.length - 1, ClassUtil.classReplace(cls(), "paint", "draw", false).length);
        assertFalse(ClassUtil.classSearch(cut, "paintAll"));
        assertTrue(ClassUtil.bytesFind("abc".getBytes(), "bc".getBytes()));
        assertFalse(ClassUtil.bytesFind("abc".getBytes(), "cd".getBytes()));
    }

    @Test
    public void staticResetRebuildsOffsets() throws IOException {
        Static registry = new Static();
        // clears drops the offset table to null, and cinitclones allocates 0x4000 entries so that
        // replacement works again.
        registry.clears(5);
        assertNull(ClassUtil.offset);
        assertTrue(registry.classes.contains(5));
        registry.cinitclones(5);
        assertEquals(0x4000, ClassUtil.offset.length);
        assertNotNull(ClassUtil.classReplace(cls(), "paint", "draw", false));
    }
}
