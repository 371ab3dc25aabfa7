/*
 * Holds one static Object, made anew each time cinitclone runs, including at class initialization.
 */
package classfile;

public final class InstanceCache
{
    static Object instance;

    static {
        Static.regClass(0);
        cinitclone();
    }

    public static void cinitclone() {
        instance = new Object();
    }
}
