/*
 * Holds three static int counters that cinitclone sets to zero, also at class initialization.
 */
package classfile;

public final class CounterState
{
    static int count;
    static int index;
    static int offset;

    static {
        Static.regClass(2);
        cinitclone();
    }

    public static void cinitclone() {
        count = 0;
        index = 0;
        offset = 0;
    }
}
