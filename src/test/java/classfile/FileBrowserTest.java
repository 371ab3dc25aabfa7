/*
 * Starts the FileBrowser MIDlet in MicroEmulator with a temporary home, then drives its list by
 * sending select commands and polls the current screen until its title and lines match. The one
 * test walks into folders and back, opens a compiled class to see its constant pool, and opens a
 * text file to see the error shown for it.
 */
package classfile;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs FileBrowser in MicroEmulator, with a fresh home for the file system roots.
public class FileBrowserTest {

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    private static FileBrowser browser;

    // Opened in the emulator: no string concatenation, which javac 9+ turns into invokedynamic.
    static final class Sample {
        private int field;

        long read() throws Exception {
            // 40000 lies beyond the short range an instruction can carry inline, so javac puts it
            // in the pool as an Integer, and 5000000000L goes in as a Long.
            return field + 40000 + 5000000000L;
        }
    }

    @BeforeClass
    public static void start() {
        // The emulator keeps file system roots under this home, so the test gets fresh c/ and e/
        // roots.
        System.setProperty("user.home", HOME.getRoot().getPath());
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--rms", "memory",
                "--appclassloader", "system", "classfile.FileBrowser"});
        // Headless.main has started the MIDlet, which MIDletBridge hands back as the current one.
        browser = (FileBrowser) MIDletBridge.getCurrentMIDlet();
    }

    private static String[] lines(Displayable d) {
        // Form items are taken to be StringItems only.
        String[] lines = new String[d instanceof List ? ((List) d).size() : ((Form) d).size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = d instanceof List ? ((List) d).getString(i) : ((StringItem) ((Form) d).get(i)).getText();
        }
        return lines;
    }

    // Waits for the screen with this title to show each part.
    private static String[] waitFor(String title, String... parts) throws InterruptedException {
        // Polls every 20 ms for up to 40 seconds; the lines joined with "|" must contain each
        // part, so a part may match any piece of a line.
        for (int ms = 0; ms < 40000; ms += 20, Thread.sleep(20)) {
            Displayable d = Display.getDisplay(browser).getCurrent();
            String[] lines = d != null && title.equals(d.getTitle()) ? lines(d) : new String[0];
            if (Arrays.stream(parts).allMatch(String.join("|", lines)::contains)) {
                return lines;
            }
        }
        throw new AssertionError(title + Arrays.toString(parts));
    }

    private static void select(List list, String name) {
        // Selects the entry by its shown name, then sends the list's select command.
        list.setSelectedIndex(Arrays.asList(lines(list)).indexOf(name), true);
        browser.commandAction(List.SELECT_COMMAND, list);
    }

    @Test
    public void browsesFoldersAndShowsConstantPools() throws Exception {
        waitFor("file:///", "c/", "e/");
        List list = (List) Display.getDisplay(browser).getCurrent();
        File c = new File(HOME.getRoot(), ".microemulator/filesystem/c");
        new File(c, "sub").mkdir();
        // A real class file, compiled from Sample above.
        Files.copy(getClass().getResourceAsStream("FileBrowserTest$Sample.class"), new File(c, "T.class").toPath());
        Files.write(new File(c, "notes.txt").toPath(), "plain text".getBytes("UTF-8"));

        select(list, "c/");
        // Inside a folder the first line is "..", which leads back up.
        assertEquals("..", waitFor("file:///c/", "sub/")[0]);
        select(list, "sub/");
        waitFor("file:///c/sub/", "..");
        select(list, "..");
        waitFor("file:///c/", "T.class");
        select(list, "T.class");
        // Opening the class replaces the list with its constant pool, one line per entry.
        waitFor("Constant pool", "NameAndType : ", "Integer : value=40000");
        select(list, "notes.txt");
        // A file that is not a class shows a single line holding the IOException.
        assertEquals(1, waitFor("Constant pool", "java.io.IOException: ").length);
    }
}
