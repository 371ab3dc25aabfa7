/*
 * Holds nine static Vectors and two static Hashtables, which cinitclone replaces with new empty
 * ones, once at class initialization and again on every later call.
 */
package classfile;

import java.util.Hashtable;
import java.util.Vector;

public final class ResourceCache
{
    static Vector names;
    static Vector types;
    static Vector values;
    static Vector keys;
    static Vector labels;
    static Vector entries;
    static Vector items;
    static Vector buffers;
    static Hashtable tables;
    static Vector lists;
    static Hashtable maps;

    static {
        Static.regClass(1);
        cinitclone();
    }

    /**
     * A later call drops every element added since the previous call.
     */
    public static void cinitclone() {
        names = new Vector();
        types = new Vector();
        values = new Vector();
        keys = new Vector();
        labels = new Vector();
        entries = new Vector();
        items = new Vector();
        buffers = new Vector();
        tables = new Hashtable();
        lists = new Vector();
        maps = new Hashtable();
    }
}
