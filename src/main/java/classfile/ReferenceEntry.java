/*
 * A constant-pool entry that points at other entries; the three ref kinds add a NameAndType index,
 * and write and toString emit that second index only for tags above 8, matching how the
 * constructor read it.
 */
package classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Tags 7 (Class) and 8 (String) hold one index; 9 to 11 (field and method refs) hold two.
public final class ReferenceEntry extends ConstantPoolEntry
{
    /**
     * Indexed by tag minus 7, so tag 7 gives Class and tag 11 gives InterfaceMethodref.
     */
    private static final String[] NAMES = { "Class", "String", "Fieldref", "Methodref", "InterfaceMethodref" };
    private final int tag;
    private final int index;
    private final int nameAndTypeIndex;

    ReferenceEntry(final DataInputStream in, final int tag) throws IOException {
        this.tag = tag;
        this.index = in.readUnsignedShort();
        // Tags 7 and 8 read no second index, and 0 marks it as absent.
        this.nameAndTypeIndex = tag > 8 ? in.readUnsignedShort() : 0;
    }

    @Override
    public final int getTag() {
        return this.tag;
    }

    @Override
    public final void write(final DataOutputStream out) throws IOException {
        out.writeByte(this.tag);
        out.writeShort(this.index);
        if (this.tag > 8) {
            out.writeShort(this.nameAndTypeIndex);
        }
    }

    @Override
    public final String toString() {
        // Tag 10 with indexes 4 and 12 prints "Methodref : 4 : 12".
        final StringBuffer sb = new StringBuffer(NAMES[this.tag - 7]).append(" : ").append(this.index);
        if (this.tag > 8) {
            sb.append(" : ").append(this.nameAndTypeIndex);
        }
        return sb.toString();
    }
}
