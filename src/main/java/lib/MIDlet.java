package lib;

/**
 * The suite's MIDlet base: the host's MIDlet, so that the host starts and stops it.
 */
public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
