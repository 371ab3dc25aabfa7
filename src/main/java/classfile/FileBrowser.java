/*
 * A MIDlet that lists file roots and folders, lets the user walk down into folders and back up
 * through "..", and parses a selected file as a class file to show its numbered constant pool in a
 * form. Commands all arrive in commandAction: a selection is handed to a DirectoryOpenTask run on
 * a lib.Thread, Back leaves the form for the list or goes up one folder, and Exit ends the MIDlet.
 * The current folder lives in path and is replaced only after its listing succeeds; any exception
 * is shown as one line of text in the form.
 */
package classfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.Form;
import lib.List;
import lib.MIDlet;

// Browses the file system and shows the constant pool of a selected class file.
public final class FileBrowser extends MIDlet implements CommandListener
{
    private final List list = new List("file:///", List.IMPLICIT);
    private final Form form = new Form("Constant pool");
    private String path = "file:///";

    public FileBrowser() {
        // One Back command serves both screens; commandAction tells them apart by the displayable.
        final Command back = new Command("Back", Command.BACK, 1);
        this.list.addCommand(back);
        this.list.addCommand(new Command("Exit", Command.EXIT, 2));
        this.list.setCommandListener(this);
        this.form.addCommand(back);
        this.form.setCommandListener(this);
    }

    @Override
    protected final void startApp() {
        openDirectory(this, "");
    }

    @Override
    protected final void pauseApp() {
    }

    @Override
    protected final void destroyApp(final boolean unconditional) {
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        // The selection's work runs on a new thread rather than inside this callback.
        if (command == List.SELECT_COMMAND) {
            new lib.Thread(new DirectoryOpenTask(this)).start();
        }
        else if (command.getCommandType() == Command.EXIT) {
            this.notifyDestroyed();
        }
        else if (displayable == this.form) {
            Display.getDisplay(this).setCurrent(this.list);
        }
        else {
            // Back on the list goes up one folder.
            openDirectory(this, "..");
        }
    }

    static String getSelection(final FileBrowser browser) {
        return browser.list.getString(browser.list.getSelectedIndex());
    }

    // ".." goes no higher than "file:///", the roots; on failure the current folder stays.
    static void openDirectory(final FileBrowser browser, final String name) {
        final String path = name.equals("..") ? browser.path.substring(0, Math.max(8, browser.path.lastIndexOf('/', browser.path.length() - 2) + 1)) : browser.path.concat(name);
        try {
            final Enumeration names;
            if (path.length() == 8) {
                names = FileSystemRegistry.listRoots();
            }
            else {
                final FileConnection connection = (FileConnection)Connector.open(path);
                names = connection.list();
                connection.close();
            }
            // The list is cleared only once the listing has succeeded, so a failure leaves the old
            // entries in place.
            browser.list.deleteAll();
            // ".." is offered everywhere except the roots list.
            if (path.length() > 8) {
                browser.list.append("..", null);
            }
            while (names.hasMoreElements()) {
                browser.list.append((String)names.nextElement(), null);
            }
            browser.path = path;
            browser.list.setTitle(path);
            Display.getDisplay(browser).setCurrent(browser.list);
        }
        catch (final Exception e) {
            show(browser, e.toString());
        }
    }

    // The pool is shown only once the whole file has been read.
    static void openSelectedFile(final FileBrowser browser) {
        try {
            final DataInputStream in = new DataInputStream(Connector.openInputStream(browser.path.concat(getSelection(browser))));
            final ConstantPoolEntry[] pool;
            try {
                // Every class file begins with the magic number 0xCAFEBABE.
                if (in.readInt() != 0xCAFEBABE) {
                    throw new IOException("Not a class file");
                }
                // Minor and major versions.
                in.readInt();
                // constant_pool_count is one more than the highest index and slot 0 is unused, so
                // a count of 10 gives entries 1 to 9.
                pool = new ConstantPoolEntry[in.readUnsignedShort()];
                for (int i = 1; i < pool.length; ++i) {
                    // readEntry throws on an unknown tag, which ends the parse.
                    pool[i] = readEntry(in);
                    // Long and Double take two slots.
                    i += pool[i].getTag() == 5 || pool[i].getTag() == 6 ? 1 : 0;
                }
                // Access flags, this, super, then the interface indexes.
                in.readFully(new byte[6]);
                // The interface count is followed by one two-byte index per interface.
                in.readFully(new byte[2 * in.readUnsignedShort()]);
                // Fields, then methods: access flags, name, descriptor, attributes.
                for (int k = 0; k < 2; ++k) {
                    for (int n = in.readUnsignedShort(); n > 0; --n) {
                        in.readFully(new byte[6]);
                        // Attributes are parsed through the pool because their names are pool
                        // indexes.
                        readAttributes(in, pool);
                    }
                }
                // The class's own attributes come last.
                readAttributes(in, pool);
            }
            finally {
                // The stream is closed whether or not parsing fails, and before anything is shown.
                in.close();
            }
            browser.form.deleteAll();
            for (int i = 1; i < pool.length; ++i) {
                // The slot after a Long or Double stays null and is skipped.
                if (pool[i] != null) {
                    // Each line reads like "4 Utf8 : Code".
                    browser.form.append(new StringBuffer().append(i).append(' ').append(pool[i]).append('\n').toString());
                }
            }
            Display.getDisplay(browser).setCurrent(browser.form);
        }
        catch (final Exception e) {
            show(browser, e.toString());
        }
    }

    /**
     * Maps tag 1 to Utf8Entry, 3 to IntConstantEntry, 4 to 6 to NumberEntry, 7 to 11 to
     * ReferenceEntry and 12 to NameAndTypeEntry; 0, 2 and anything above 12 throw.
     */
    static ConstantPoolEntry readEntry(final DataInputStream in) throws IOException {
        final int tag = in.readUnsignedByte();
        if (tag < 1 || tag == 2 || tag > 12) {
            throw new IOException("Bad constant tag ".concat(String.valueOf(tag)));
        }
        return tag == 1 ? new Utf8Entry(in) : tag == 3 ? new IntConstantEntry(in.readInt()) : tag < 7 ? new NumberEntry(in, tag)
                : tag < 12 ? new ReferenceEntry(in, tag) : new NameAndTypeEntry(in);
    }

    private static void readAttributes(final DataInputStream in, final ConstantPoolEntry[] pool) throws IOException {
        // An Exceptions attribute is read by the ExceptionsAttribute constructor; any other has
        // its length read and its whole body read, so the stream lands on the next attribute. An
        // index past the pool throws and the error is shown.
        for (int n = in.readUnsignedShort(); n > 0; --n) {
            final int nameIndex = in.readUnsignedShort();
            if (pool[nameIndex] instanceof Utf8Entry && ((Utf8Entry)pool[nameIndex]).value.equals("Exceptions")) {
                new ExceptionsAttribute(in, nameIndex);
            }
            else {
                final Attribute attribute = new Attribute(in, nameIndex);
                in.readFully(attribute.bytes = new byte[attribute.length]);
            }
        }
    }

    /**
     * Replaces whatever the form held with one line and shows it.
     */
    private static void show(final FileBrowser browser, final String line) {
        browser.form.deleteAll();
        browser.form.append(line);
        Display.getDisplay(browser).setCurrent(browser.form);
    }
}
