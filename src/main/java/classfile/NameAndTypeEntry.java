/*
 * Holds a constant-pool entry that pairs a name index with a descriptor index, either read as two
 * unsigned shorts or built directly, and writes it back as tag 12 followed by both indexes.
 * Equality and hashing depend only on the class and the two indexes, so equal entries can be used
 * as map keys.
 */
package classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NameAndTypeEntry extends ConstantPoolEntry
{
    private final int nameIndex;
    private final int descriptorIndex;
    private final int hash;
    
    NameAndTypeEntry(final DataInputStream dataInputStream) throws IOException {
        this.nameIndex = dataInputStream.readUnsignedShort();
        this.descriptorIndex = dataInputStream.readUnsignedShort();
        // The hash is fixed at construction from the class hash and both indexes; multiplication
        // binds before XOR, so name 1 and descriptor 2 give (classHash*31) ^ 37 ^ 82.
        this.hash = ((this.getClass().hashCode() * 31) ^ this.nameIndex * 37) ^ this.descriptorIndex * 41;
    }
    
    NameAndTypeEntry(final int nameIndex, final int descriptorIndex) {
        this.nameIndex = nameIndex;
        this.descriptorIndex = descriptorIndex;
        this.hash = ((this.getClass().hashCode() * 31) ^ nameIndex * 37) ^ descriptorIndex * 41;
    }
    
    @Override
    public final int getTag() {
        return 12;
    }
    
    public final int getNameIndex() {
        return this.nameIndex;
    }
    
    public final int getDescriptorIndex() {
        return this.descriptorIndex;
    }
    
    @Override
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(12);
        dataOutputStream.writeShort(this.nameIndex);
        dataOutputStream.writeShort(this.descriptorIndex);
    }
    
    @Override
    public final int hashCode() {
        return this.hash;
    }
    
    @Override
    public final boolean equals(final Object o) {
        return o == this || (o instanceof NameAndTypeEntry && this.nameIndex == ((NameAndTypeEntry)o).nameIndex && this.descriptorIndex == ((NameAndTypeEntry)o).descriptorIndex);
    }
    
    @Override
    public final String toString() {
        // Lists the descriptor before the name.
        return new StringBuffer().append("NameAndType : descriptor=").append(this.descriptorIndex).append(" : name=").append(this.nameIndex).toString();
    }
}
