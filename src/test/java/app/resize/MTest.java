/*
 * Runs the M MIDlet headless in MicroEmulator over a temporary home whose c root holds a jar built
 * from this file's demo classes. The jobs run in name order because each starts on the screen and
 * fields the previous one left. job3 writes the resized jar, job6 loads it to check the scaled
 * drawing, and job7 restarts the MIDlet to read back what exit saved.
 */
package app.resize;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Drives the resizer as MicroEmulator runs it, one test a job, in the order a user goes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MTest {

    /** A game's canvas: paint fills the top left quarter of the screen it was made for. */
    public static class DemoCanvas extends Canvas {
        /**
         * In the resized class, getWidth and getHeight give the original 240 by 320, so the block
         * is 120 by 160 before scaling.
         */
        protected void paint(Graphics g) {
            g.setColor(0xff0000);
            g.fillRect(0, 0, getWidth() / 2, getHeight() / 2);
        }
    }

    /**
     * Uses nothing from lcdui, so job3 expects it copied byte for byte.
     */
    public static class Plain {
    }

    /**
     * Draws through getGraphics and flushGraphics, the calls the javay GameCanvas takes over.
     */
    public static class DemoGameCanvas extends GameCanvas {
        public DemoGameCanvas() {
            super(false);
        }

        public void draw() {
            getGraphics().fillRect(0, 0, getWidth(), getHeight());
            flushGraphics();
        }
    }

    /**
     * The file-backed record store keeps fields and folder across job7's restart, and the system
     * loader is the test's own, so M.m here is the running MIDlet's field.
     */
    static final String[] START = {"--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file",
        "--appclassloader", "system", "app.resize.M"};
    static File c;
    static M m;

    @BeforeClass
    public static void start() throws Exception {
        // MicroEmulator keeps file system roots under .microemulator/filesystem in the user's
        // home, so c and e become the roots c/ and e/.
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        new File(c, "games").mkdir();
        // job2's listings leave this plain file out while game.jar and new.zip show.
        new File(c, "notes.txt").createNewFile();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(c, "games/game.jar")));
        // Class bytes come from target/test-classes, so the test classes must be compiled first.
        for (String name : new String[] {"MTest$DemoCanvas", "MTest$DemoGameCanvas", "MTest$Plain"}) {
            jar.putNextEntry(new JarEntry("app/resize/" + name + ".class"));
            jar.write(Files.readAllBytes(new File("target/test-classes/app/resize/" + name + ".class").toPath()));
        }
        jar.putNextEntry(new JarEntry("res/level.txt"));
        jar.write("level 1".getBytes());
        jar.close();
        org.microemu.app.Headless.main(START);
        // The MIDlet starts after main returns, so wait until it has set M.m.
        waitFor(() -> M.m != null);
        m = M.m;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 600 tries of 50 ms give each wait about 30 seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 600);
            Thread.sleep(50);
        }
    }

    static void showing(Displayable d) throws InterruptedException {
        waitFor(() -> Display.getDisplay(m).getCurrent() == d);
    }

    /** The list's entries by name, the selected one marked with a star. */
    static String items() {
        // A TreeMap sorts by name so the text does not depend on list order; "*c/ e/" means c/ is
        // selected.
        java.util.TreeMap<String, String> names = new java.util.TreeMap<>();
        for (int i = 0; i < m.l.size(); i++) {
            names.put(m.l.getString(i), m.l.isSelected(i) ? "*" : "");
        }
        StringBuilder s = new StringBuilder();
        names.forEach((name, mark) -> s.append(mark).append(name).append(' '));
        return s.toString().trim();
    }

    static void select(String name) {
        for (int i = 0; i < m.l.size(); i++) {
            if (m.l.getString(i).equals(name)) {
                // Marks the entry, then sends the list's select command as a device would.
                m.l.setSelectedIndex(i, true);
                m.commandAction(List.SELECT_COMMAND, m.l);
                return;
            }
        }
        fail(name + " not in " + items());
    }

    static String text(Form f) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof StringItem) {
                s.append(((StringItem) f.get(i)).getText());
            }
        }
        return s.toString();
    }

    static String mulai() throws InterruptedException {
        // OK starts the resize; the result form fills until it shows "Selesai." or an exception.
        m.commandAction(m.cOk, m.form);
        showing(m.result);
        waitFor(() -> text(m.result).contains("Selesai.") || text(m.result).contains("Exception"));
        return text(m.result);
    }

    @Test
    public void job1StartShowsRootsAndSavedFields() throws Exception {
        // The first screen is the root list with the first root selected, the ticker holding the
        // current URL and the fields holding default original and new sizes.
        showing(m.l);
        assertEquals("Daftar file", m.l.getTitle());
        assertEquals("*c/ e/", items());
        assertEquals("file:///", m.l.getTicker().getString());
        assertEquals("240 320 176 220", m.tf1.getString() + " " + m.tf2.getString() + " "
                + m.tf3.getString() + " " + m.tf4.getString());
    }

    @Test
    public void job2BrowseInUpAndRefresh() throws Exception {
        select("c/");
        // Inside a folder the list starts with "/..." to go up, selected on entry.
        assertEquals("*/... games/", items());
        select("games/");
        assertEquals("file:///c/games/", m.l.getTicker().getString());
        assertEquals("*/... game.jar", items());
        // Going up selects the folder just left.
        select("/...");
        assertEquals("/... *games/", items());
        // Back on the list goes up too, here from c/ to the roots.
        m.commandAction(m.cBack, m.l);
        assertEquals("*c/ e/", items());
        select("c/");
        select("games/");
        select("game.jar");
        m.commandAction(m.cBack, m.form);
        new File(c, "games/new.zip").createNewFile();
        // The refresh rereads the folder, adding new.zip while game.jar stays selected.
        m.commandAction(m.cUpdate, m.l);
        assertEquals("/... *game.jar new.zip", items());
    }

    @Test
    public void job3ResizeWritesJar() throws Exception {
        select("game.jar");
        showing(m.form);
        // Only the new size changes; the original stays 240 by 320.
        m.tf3.setString("120");
        m.tf4.setString("160");
        String shown = mulai();
        // Each rewritten class gets a line ending in " Ok", and the result ends with the output
        // URL in an encode folder beside the source jar.
        assertTrue(shown, shown.contains("app/resize/MTest$DemoCanvas.class Ok\n"));
        assertTrue(shown, shown.contains("app/resize/MTest$DemoGameCanvas.class Ok\n"));
        assertTrue(shown, shown.contains("Replace2/4A\nfile:///c/games/encode/game.jar"));
        ZipFile out = new ZipFile(new File(c, "games/encode/game.jar"));
        String canvas = new String(out.getInputStream(out.getEntry("app/resize/MTest$DemoCanvas.class")).readAllBytes(), "ISO-8859-1");
        // The superclass is now javay's encode and paint is renamed pai_m, with neither old name
        // left.
        assertTrue(canvas.contains("javay/microedition/lcdui/encode") && canvas.contains("pai_m"));
        assertFalse(canvas.contains("javax/microedition/lcdui/Canvas") || canvas.contains("paint"));
        assertArrayEquals(Files.readAllBytes(new File("target/test-classes/app/resize/MTest$Plain.class").toPath()),
                out.getInputStream(out.getEntry("app/resize/MTest$Plain.class")).readAllBytes());
        assertEquals("level 1", new String(out.getInputStream(out.getEntry("res/level.txt")).readAllBytes()));
        assertNotNull(out.getEntry("javay/microedition/lcdui/GameCanvas.class"));
        // csjiloveu holds four ints in the order encode reads them: original width and height,
        // then the new ones.
        DataInputStream sizes = new DataInputStream(out.getInputStream(out.getEntry("csjiloveu")));
        assertEquals("240 320 120 160", sizes.readInt() + " " + sizes.readInt() + " " + sizes.readInt() + " " + sizes.readInt());
        out.close();
    }

    @Test
    public void job3SizeNotANumberShowsException() throws Exception {
        m.commandAction(m.cBack, m.result);
        showing(m.form);
        m.tf1.setString("wide");
        // A size that is not a number shows the exception; after 240 is restored the next run
        // finishes, so a failed run blocks no later one.
        assertTrue(mulai().contains("java.lang.NumberFormatException"));
        m.tf1.setString("240");
        assertTrue(mulai().contains("Selesai."));
    }

    @Test
    public void job4FormsNavigate() throws Exception {
        m.commandAction(m.cBack, m.result);
        showing(m.form);
        // cShow opens the result form, and the two backs return to the form and then the list.
        m.commandAction(m.cShow, m.form);
        showing(m.result);
        m.commandAction(m.cBack, m.result);
        showing(m.form);
        m.commandAction(m.cBack, m.form);
        showing(m.l);
    }

    @Test
    public void job6ResizedGameDrawsScaled() throws Exception {
        // Child first for javay classes and this file's nested classes, so they come from the
        // resized jar rather than target/test-classes; all else goes to the parent.
        ClassLoader game = new URLClassLoader(new URL[] {new File(c, "games/encode/game.jar").toURI().toURL()},
                getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("javay.") && !name.startsWith("app.resize.MTest$")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        Class<?> canvasClass = game.loadClass("app.resize.MTest$DemoCanvas");
        assertEquals("javay.microedition.lcdui.encode", canvasClass.getSuperclass().getName());
        Canvas canvas = (Canvas) canvasClass.getDeclaredConstructor().newInstance();
        assertEquals(240, canvas.getWidth());
        Image screen = Image.createImage(120, 160);
        // paint is declared protected on encode, the superclass, so it is reached by reflection.
        Method paint = canvasClass.getSuperclass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, screen.getGraphics());
        int[] pixel = new int[1];
        // The 240 by 320 frame is red in its 120 by 160 top left quarter; scaled to 120 by 160
        // that becomes 60 by 80, so (59, 79) is red and (61, 81) is not.
        screen.getRGB(pixel, 0, 1, 59, 79, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
        screen.getRGB(pixel, 0, 1, 61, 81, 1, 1);
        assertNotEquals(0xff0000, pixel[0] & 0xffffff);
        Class<?> gameCanvasClass = game.loadClass("app.resize.MTest$DemoGameCanvas");
        assertEquals("javay.microedition.lcdui.GameCanvas", gameCanvasClass.getSuperclass().getName());
        // draw fills the 240 by 320 frame and flushGraphics scales it; the check is that nothing
        // throws.
        gameCanvasClass.getMethod("draw").invoke(gameCanvasClass.getDeclaredConstructor().newInstance());
    }

    @Test
    public void job7ExitSavesForNextStart() throws Exception {
        // Change a field and go up to c/ before exit, so the restart shows whether both were
        // saved.
        m.tf2.setString("400");
        select("/...");
        m.commandAction(m.cExit, m.l);
        org.microemu.app.Headless.main(START);
        // The restart makes a new instance, so wait until M.m differs from the old one.
        waitFor(() -> M.m != m);
        m = M.m;
        showing(m.l);
        assertEquals("file:///c/", m.l.getTicker().getString());
        assertEquals("240 400 120 160", m.tf1.getString() + " " + m.tf2.getString() + " "
                + m.tf3.getString() + " " + m.tf4.getString());
        assertEquals("*/... games/", items());
        // Ids 0 to 7 were registered in Static as their classes loaded.
        assertTrue(new Static().classes.containsAll(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7)));
    }
}
