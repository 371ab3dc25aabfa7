/*
 * Keeps a shared list of registered class ids and, for each id, either reruns a class's static
 * setup or resets its static fields. regClass appends to the vector created in the static
 * initializer, and every Static instance passes that same vector to its Stack base. Both switches
 * use the same ids, 0 to 2, and ignore any other id.
 */
package classfile;

import java.util.Hashtable;
import java.util.Vector;

import lib.Stack;

// Registers classes and resets their static state.
public final class Static extends Stack
{
    private static Vector staticvector;
    private Hashtable table;
    private char[] keyChars;
    private char[] nameChars;
    private char[] descChars;
    private char[] valueChars;
    private char[] signatureChars;
    private char[] textChars;
    private char[] stringChars;
    private char[] dataChars;
    private char[] codeChars;
    private char[] labelChars;
    private char[] outputChars;
    private int countA;
    private int countB;
    private int offset;
    
    public Static() {
        super(Static.staticvector);
    }
    
    public static void regClass(final int classid) {
        // Ids are boxed as Integer and duplicates are not checked, so registering an id twice
        // stores it twice.
        Static.staticvector.addElement(new Integer(classid));
    }
    
    public final void cinitclones(final int classid) {
        switch (classid) {
            case 0: {
                InstanceCache.cinitclone();
                break;
            }
            case 1: {
                ResourceCache.cinitclone();
                break;
            }
            case 2: {
                CounterState.cinitclone();
                break;
            }
        }
    }
    
    /**
     * Id 1 nulls every listed ResourceCache field, and id 2 sets the three CounterState counters
     * to zero.
     */
    public final void clears(final int classid) {
        switch (classid) {
            case 0: {
                InstanceCache.instance = null;
                break;
            }
            case 1: {
                ResourceCache.names = null;
                ResourceCache.types = null;
                ResourceCache.values = null;
                ResourceCache.keys = null;
                ResourceCache.labels = null;
                ResourceCache.entries = null;
                ResourceCache.items = null;
                ResourceCache.buffers = null;
                ResourceCache.tables = null;
                ResourceCache.lists = null;
                ResourceCache.maps = null;
                break;
            }
            case 2: {
                CounterState.count = 0;
                CounterState.index = 0;
                CounterState.offset = 0;
                break;
            }
        }
    }
    
    static {
        Static.staticvector = new Vector();
    }
}
