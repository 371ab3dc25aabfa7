/*
 * Checks that classfile's pool entries and attributes write back exactly the bytes they read, that
 * NameAndType entries compare by their two indices, and that Static clears and rebuilds
 * ResourceCache's names.
 */
package classfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class EntryTest {

    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    public void entriesAndAttributesWriteBackWhatTheyRead() throws IOException {
        // Utf8 "h\u00e9", Integer, Float, Long, Double, String, Methodref, NameAndType; then an
        // Exceptions attribute and a plain one.
        byte[] expected = {1, 0, 3, 'h', -61, -87, 3, -1, -2, -3, -4, 4, 63, -64, 0, 0,
            5, 1, 2, 3, 4, 5, 6, 7, 8, 6, -65, -48, 0, 0, 0, 0, 0, 1, 8, 0, 1, 10, 0, 2, -1, -1, 12, 0, 4, -128, 5,
            0, 6, 0, 0, 0, 6, 0, 2, 0, 7, -1, -2, 0, 9, 0, 0, 0, 3, 1, 2, 3};
        DataInputStream in = in(expected);
        ByteArrayOutputStream actual = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(actual);
        for (int i = 0; i < 8; i++) {
            // readEntry reads the tag byte and returns the entry of that kind, which writes the
            // tag back before its body.
            FileBrowser.readEntry(in).write(out);
        }
        // The caller reads the name index and passes it in; the attribute reads its own length and
        // body.
        new ExceptionsAttribute(in, in.readUnsignedShort()).write(out);
        Attribute plain = new Attribute(in, in.readUnsignedShort());
        // A plain attribute leaves its body to the caller, which fills bytes with length bytes
        // before writing.
        in.readFully(plain.bytes = new byte[plain.length]);
        plain.write(out);
        assertArrayEquals(expected, actual.toByteArray());
    }

    @Test
    public void nameAndTypeEqualityFollowsIndices() throws IOException {
        NameAndTypeEntry read = new NameAndTypeEntry(in(new byte[] {0, 1, 0, 2}));
        // Equal indices give equal entries and hash codes; the same indices swapped do not.
        assertEquals(new NameAndTypeEntry(1, 2), read);
        assertEquals(new NameAndTypeEntry(1, 2).hashCode(), read.hashCode());
        assertNotEquals(new NameAndTypeEntry(2, 1), read);
    }

    @Test
    public void clearsThenCinitclonesRebuildsResourceCache() {
        Static registry = new Static();
        // clears(1) drops names to null and cinitclones(1) builds it again.
        registry.clears(1);
        assertNull(ResourceCache.names);
        registry.cinitclones(1);
        assertNotNull(ResourceCache.names);
    }
}
