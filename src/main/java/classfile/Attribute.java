package classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The constructor reads only the length; the reader of a plain attribute fills bytes.
public class Attribute
{
    private final int nameIndex;
    final int length;
    byte[] bytes;

    Attribute(final DataInputStream in, final int nameIndex) throws IOException {
        this.nameIndex = nameIndex;
        this.length = in.readInt();
    }

    public void write(final DataOutputStream out) throws IOException {
        out.writeShort(this.nameIndex);
        out.writeInt(this.length);
        if (this.bytes != null) {
            out.write(this.bytes);
        }
    }
}
