/*
 * Reads and writes a list of constant-pool class indexes that follow the common attribute header.
 * The count and each index are kept as unsigned 16-bit values, so the fields written match those
 * read.
 */
package classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ExceptionsAttribute extends Attribute
{
    private int count;
    private int[] exceptionIndexes;
    
    ExceptionsAttribute(final DataInputStream dataInputStream, final int nameIndex) throws IOException {
        super(dataInputStream, nameIndex);
        // The count is read first and sizes the array, and write loops on count, so the two must
        // stay in step.
        this.count = dataInputStream.readUnsignedShort();
        this.exceptionIndexes = new int[this.count];
        for (int i = 0; i < this.count; ++i) {
            this.exceptionIndexes[i] = dataInputStream.readUnsignedShort();
        }
    }
    
    @Override
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        super.write(dataOutputStream);
        dataOutputStream.writeShort(this.count);
        for (int i = 0; i < this.count; ++i) {
            dataOutputStream.writeShort(this.exceptionIndexes[i]);
        }
    }
}
