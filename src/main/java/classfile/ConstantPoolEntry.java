/*
 * Base of constant-pool entries, each reporting its tag and writing itself back.
 */
package classfile;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ConstantPoolEntry
{
    public abstract int getTag();

    public abstract void write(final DataOutputStream out) throws IOException;
}
