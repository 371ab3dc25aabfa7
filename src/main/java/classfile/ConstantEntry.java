/*
 * An Integer constant-pool entry (tag 3) holding one int; it writes itself back as the tag byte
 * and then the value, and equality goes by that value alone.
 */
package classfile;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ConstantEntry extends ConstantPoolEntry
{
    private final int value;

    ConstantEntry(final int value) {
        this.value = value;
    }

    @Override
    public final int getTag() {
        return 3;
    }

    @Override
    public final void write(final DataOutputStream out) throws IOException {
        out.writeByte(3);
        // DataOutputStream writes big-endian, so value 1 goes out as the bytes 03 00 00 00 01.
        out.writeInt(this.value);
    }

    @Override
    public final int hashCode() {
        return (this.getClass().hashCode() * 31) ^ this.value * 37;
    }

    @Override
    public final boolean equals(final Object o) {
        return o == this || (o instanceof ConstantEntry && this.value == ((ConstantEntry)o).value);
    }

    @Override
    public final String toString() {
        return "Integer : value=".concat(String.valueOf(this.value));
    }
}
