/*
 * Wraps an int constant by passing its value to the shared entry base.
 */
package classfile;

public final class IntConstantEntry extends ConstantEntry
{
    IntConstantEntry(final int value) {
        super(value);
    }
}
