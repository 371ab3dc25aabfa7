/*
 * A Float, Long or Double constant-pool entry kept as raw bits in a long, written back in the same
 * width it was read and turned into a number only for display.
 */
package classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Tags 4 (Float), 5 (Long) and 6 (Double), kept as their raw bits.
public final class NumberEntry extends ConstantPoolEntry
{
    private final int tag;
    private final long bits;

    NumberEntry(final DataInputStream in, final int tag) throws IOException {
        this.tag = tag;
        // A Float's int bits are sign-extended into the long; casting back to int in write and
        // toString restores exactly the same 32 bits.
        this.bits = tag == 4 ? in.readInt() : in.readLong();
    }

    @Override
    public final int getTag() {
        return this.tag;
    }

    @Override
    public final void write(final DataOutputStream out) throws IOException {
        out.writeByte(this.tag);
        if (this.tag == 4) {
            out.writeInt((int)this.bits);
        }
        else {
            out.writeLong(this.bits);
        }
    }

    @Override
    public final String toString() {
        return this.tag == 4 ? "Float : ".concat(String.valueOf(Float.intBitsToFloat((int)this.bits))) : this.tag == 5 ? "Long : ".concat(String.valueOf(this.bits))
                : "Double : ".concat(String.valueOf(Double.longBitsToDouble(this.bits)));
    }
}
