package lib;

import java.util.Vector;

/**
 * Base of each package's Static: holds the ids that the package's classes registered as they
 * loaded. clears(id) empties the static state of the class with that id, and cinitclones(id)
 * builds it anew.
 */
public abstract class Stack {

    public final Vector classes;

    protected Stack(Vector classes) {
        this.classes = classes;
    }

    public abstract void cinitclones(int classid);

    public abstract void clears(int classid);
}
