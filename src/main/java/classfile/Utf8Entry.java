package classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Utf8Entry extends ConstantPoolEntry
{
    final String value;

    // Class files store strings in the modified UTF-8 that readUTF and writeUTF use.
    Utf8Entry(final DataInputStream in) throws IOException {
        this.value = in.readUTF();
    }

    @Override
    public final int getTag() {
        return 1;
    }

    @Override
    public final void write(final DataOutputStream out) throws IOException {
        out.writeByte(1);
        out.writeUTF(this.value);
    }

    @Override
    public final String toString() {
        return "Utf8 : ".concat(this.value);
    }
}
