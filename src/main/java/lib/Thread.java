/*
 * Subclass of the platform Thread that only passes the target through.
 */
package lib;

public class Thread extends java.lang.Thread {

    public Thread(Runnable target) {
        super(target);
    }
}
