/*
 * A MIDlet that browses the device's file system and lets the user pick an archive. It writes a
 * copy with rewritten class files into an "encode" folder beside the original. List l shows roots,
 * folders and archives. Choosing an archive opens form, whose four fields hold the original and
 * new width and height. Mulai runs rsRkReplace, which passes each class entry through
 * ClassUtil.classReplace for three name pairs, then calls compressPackage to add entries from the
 * bundled /pak. path holds the current folder URL and is used by navigation, conversion and
 * saving. rms supplies the starting values and stores them again on exit.
 */
package app.resize;

import f.cn.agrj.rsRk.zip.ZipEntry;
import f.cn.agrj.rsRk.zip.ZipInputStream;
import f.cn.agrj.rsRk.zip.ZipOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import lib.Display;
import lib.Form;
import lib.List;
import lib.MIDlet;

public class M extends MIDlet implements CommandListener {

    public List l;
    Ticker ticker;
    /**
     * The archive name picked in the list. It is appended to path for both the input and the
     * output file.
     */
    String selectedName;
    /**
     * The entry name to reselect when the list is rebuilt after going up or refreshing.
     */
    String restoreName;
    StringBuffer path;
    Image zipIcon = img("/zi.");
    Image folder = img("/folder");
    Image driver = img("/driver");
    public Form form = new Form("Siap diubah     ");
    public Form result = new Form("Hasil ");
    public Gauge gauge;
    public Gauge memory;
    /**
     * These initial values come from rms, whose class initialization creates the store and its
     * defaults before the first read.
     */
    public TextField tf1 = new TextField("Lebar asli       ",
            rms.readOriginalWidth(), 512, TextField.ANY);
    public TextField tf2 = new TextField("Tinggi asli     ",
            rms.readOriginalHeight(), 512, TextField.ANY);
    public TextField tf3 = new TextField("Ubah lebar  ",
            rms.readNewWidth(), 512, TextField.ANY);
    public TextField tf4 = new TextField("Ubah tinggi",
            rms.readNewHeight(), 512, TextField.ANY);
    public Command cBack = new Command("Kembali", Command.BACK, 2),
            cExit = new Command("Keluar", Command.EXIT, 99),
            cOk = new Command("Mulai", Command.OK, 1),
            cShow = new Command("Lihat Hasil ", Command.SCREEN, 39),
            cUpdate = new Command("Segarkan", Command.SCREEN, 3);

    public static M m;
    public static Display d;
    /**
     * Tells the next initList to select restoreName. initList clears it when it finishes.
     */
    boolean upLevel;

    static {
        Static.regClass(6);
        cinitclone();
    }

    public M() {
        gauge = new Gauge("Proses..", false, 100, 1);
        memory = new Gauge("Memori Tersedia ", false, 100, 1);
        result.append(gauge);
        result.append(memory);
        result.addCommand(cBack);
        result.setCommandListener(this);

        ticker = new Ticker(rms.readPath());

        l = new List("Daftar file", List.IMPLICIT);
        l.setTicker(ticker);
        form.append(tf1);
        form.append(tf2);
        form.append(tf3);
        form.append(tf4);
        form.addCommand(cOk);
        form.addCommand(cBack);
        form.addCommand(cShow);
        form.setCommandListener(this);
        l.addCommand(cBack);
        l.addCommand(cExit);
        l.addCommand(cUpdate);
        l.setCommandListener(this);
        upLevel = false;
        path = new StringBuffer(rms.readPath());
        restoreName = "";
        // The first listing is built before m is set and before the list is shown.
        initList(path.toString());

        m = this;
        Display.getDisplay(m).setCurrent(l);
    }

    public static Image img(final String img) {
        try {
            return Image.createImage(img);
        } catch (Exception ex) {
            return null;
        }
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    /**
     * Saves the four fields and the current folder so the next launch starts from them.
     */
    public void destroyApp(boolean unconditional) {
        rms.save(tf1.getString(), tf2.getString(),
                tf3.getString(), tf4.getString(),
                path.toString());
    }

    public void commandAction(Command c, Displayable d) {
        if (d == form) {
            if (c == cBack) {
                Display.getDisplay(m).setCurrent(l);
            } else if (c == cOk) {
                // Clearing and re-adding the two gauges gives each run a fresh log under them.
                result.deleteAll();
                result.append(gauge);
                result.append(memory);
                Display.getDisplay(m).setCurrent(result);
                // The conversion is handed to lib.Thread as a Runnable, so commandAction returns
                // once it is started.
                new lib.Thread(new Runnable() {
                    public void run() {
                        rsRkReplace();
                    }
                }).start();

            } else if (c == cShow) {
                Display.getDisplay(m).setCurrent(result);
            }
        } else if (d == l) {
            if (c == List.SELECT_COMMAND) {
                int i = l.getSelectedIndex();
                restoreName = l.getString(i);
                // This is tested before i == 0. In the root listing, index 0 is a drive such as
                // "E:/", which ends in '/' and is entered. In a folder listing, index 0 is "/...",
                // which does not end in '/' and so goes up.
                if (l.getString(i).endsWith("/")) {
                    path.append(l.getString(i));
                    initList(path.toString());
                    ticker.setString(path.toString());
                } else if (i == 0) {
                    upLevel();
                } else {
                    Display.getDisplay(m).setCurrent(form);
                    // rsRkReplace reads this name when Mulai is pressed.
                    selectedName = l.getString(i);
                }
            } else if (c == cExit) {
                rms.save(tf1.getString(),
                        tf2.getString(), tf3.getString(),
                        tf4.getString(), path.toString());
                notifyDestroyed();
            } else if (c == cBack) {
                upLevel();
            } else if (c == cUpdate) {
                // Setting upLevel makes the refreshed list keep the entry last picked.
                upLevel = true;
                initList(path.toString());
            }
        } else if (d == result) {
            Display.getDisplay(m).setCurrent(form);
        }
    }

    public void upLevel() {
        // The first delete chain below changes path itself, so this copy is used to put it back.
        StringBuffer buffer = new StringBuffer(path.toString());
        if (path.toString().endsWith("//")) {
            return;
        }
        restoreName = path
                .delete(path.length() - 1, path.length())
                .delete(0, (path.toString().lastIndexOf('/') + 1)).toString()
                .concat("/");
        path.delete(0, path.length()).append(buffer.toString());
        path.delete(path.length() - 1, path.length()).delete(
                (path.toString().lastIndexOf('/') + 1), path.length());
        if (!path.toString().endsWith("//")) {

            ticker.setString(path.toString());
            upLevel = true;
            initList(path.toString());
        } else {
            ticker.setString(path.toString());
            upLevel = true;
            initList("file:///");
        }
    }

    public void initList(String path) {
        Enumeration files;
        FileConnection fc = null;
        String temp = "";
        int index = 0;
        int selected = 0;
        try {
            if (!path.equals("file:///")) {
                fc = (FileConnection) Connector.open(path);
                files = fc.list();
                fc.close();

                l.deleteAll(); // Cleanup what may be left on the list
                // "/..." takes index 0, so folder entries start at index 1.
                l.append("/...", null);
            } else {
                files = FileSystemRegistry.listRoots(); // Identify paths
                l.deleteAll();
                // The roots have no "/..." before them, so the first one has index 0.
                index = -1;
            }
            while (files.hasMoreElements()) {
                temp = files.nextElement().toString();
                // index follows the entry's position in l. It is raised for each name and lowered
                // again for plain files that are not shown. For example, "a.txt" then "b.jar"
                // leaves b.jar at 1.
                index++;
                if (temp.endsWith(".jar") || temp.endsWith(".zip")
                        || temp.endsWith("_jar")) {
                    l.append(temp, zipIcon);
                } else if (temp.endsWith(":/")) {
                    l.append(temp, driver);
                } else if (temp.endsWith("/")) {
                    l.append(temp, folder);
                } else {
                    index--;
                }
                if (upLevel && temp.equals(restoreName)) {
                    selected = index;
                }
            }

        } catch (Exception e) {
        }
        // A failure is swallowed. If Connector.open fails, the list keeps its old entries, and the
        // selection falls back to 0 unless a match was found.
        l.setSelectedIndex(selected, true);
        upLevel = false;
        System.gc();
    }

    private void rsRkReplace() {
        try {
            // The source archive is the current folder plus the chosen name.
            ZipInputStream zis = new ZipInputStream(path.toString().concat(selectedName));
            result.append(path.toString().concat(selectedName).concat("\n"));
            // 40 << 10 gives 40960-byte buffers for reading and writing.
            zis.setBufsize(40 << 10);
            newdir(path.toString().concat("encode/"));
            // Any earlier output with the same name is removed before the new archive is opened.
            delete(path.toString().concat("encode/").concat(selectedName));
            ZipOutputStream zos = new ZipOutputStream(path.toString().concat("encode/").concat(selectedName));
            zos.setBufsize(40 << 10);
            zos.setLevel(9);
            // Method 8 is the zip deflate method, and level 9 is its strongest compression.
            zos.setMethod(8);
            // src and des are matched by index. Each class is tried against all three pairs in
            // turn.
            String[] src = {
                "javax/microedition/lcdui/game/GameCanvas",
                "javax/microedition/lcdui/Canvas", "paint"
            };
            String[] des = {"javay/microedition/lcdui/GameCanvas",
                "javay/microedition/lcdui/encode", "pai_m"};
            ZipEntry ze = null;
            byte data[] = null;
            gauge.setMaxValue(100);
            int sum = 0, count = 0, zipcount = 0;
            while ((ze = zis.getNextEntry()) != null) {
                // Total memory is the gauge's maximum and free memory its value.
                memory.setMaxValue((int) Runtime.getRuntime().totalMemory());
                memory.setValue((int) Runtime.getRuntime().freeMemory());
                zipcount++;
                data = zis.getNextData();

                if (ze.name.endsWith(".class")) {
                    // The gauge counts class entries from 0 to 99 and wraps. It is not a true
                    // percentage.
                    gauge.setValue(sum++);
                    if (sum == 100) {
                        sum = 0;
                    }
                    boolean find = false;
                    for (int i = 0; i < src.length; i++) {
                        // classReplace returns null whenever it sets find to false, so this copy
                        // becomes data again in that case.
                        byte backup[] = new byte[data.length];
                        System.arraycopy(data, 0, backup, 0, data.length);
                        // With all false, only constants that equal a source name in full are
                        // replaced.
                        data = ClassUtil.classReplace(data, src[i], des[i], false);
                        if (!ClassUtil.isFind()) {
                            data = new byte[backup.length];
                            System.arraycopy(backup, 0, data, 0, backup.length);
                        } else {
                            find = true;
                        }
                    }
                    // Every class entry is written, changed or not. Only changed ones are counted
                    // and logged.
                    zos.putNextEntry(ze.name);
                    zos.write(data);
                    zos.closeEntry();
                    if (find) {
                        count++;
                        result.append(ze.name.concat(" Ok\n"));
                    }
                } else {
                    // Non-class entries are copied across by copyEntry.
                    zos.copyEntry(ze, zis);
                }
            }
            zis.close();
            gauge.setValue(100);
            // Shows changed classes over total entries, then the output path.
            result.append("Replace".concat(String.valueOf(count)).concat("/").concat(String.valueOf(zipcount)).concat("A").concat("\n").concat(path.toString()).concat("encode/").concat(selectedName));
            System.gc();
            // compressPackage adds the bundled entries and closes zos.
            compressPackage(zos);
        } catch (Exception e) {
            result.append(e.toString().concat("\n").concat(String.valueOf(e.getMessage())));
        }
        System.gc();
    }

    public void compressPackage(Object o) {
        try {

            result.append(" Embedded in the package ...");
            // /pak is a zip resource inside this MIDlet's own jar.
            ZipInputStream zis = new ZipInputStream(this.getClass().getResourceAsStream("/pak"));
            ZipOutputStream zos = (ZipOutputStream) o;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // Class entries from /pak are copied unchanged. Other entries are skipped, except
                // the one named below.
                if (ze.name.endsWith(".class")) {
                    zos.copyEntry(ze, zis);
                    result.append(ze.name.concat(" Ok\n"));
                } else if (ze.name.equals("csjiloveu")) {
                    zos.putNextEntry("csjiloveu");
                    ByteArrayOutputStream dataout = new ByteArrayOutputStream();
                    DataOutputStream datadata = new DataOutputStream(dataout);
                    datadata.writeInt(Integer.parseInt(tf1.getString()));
                    datadata.writeInt(Integer.parseInt(tf2.getString()));
                    datadata.writeInt(Integer.parseInt(tf3.getString()));
                    datadata.writeInt(Integer.parseInt(tf4.getString()));

                    zos.write(dataout.toByteArray());
                    dataout.close();
                    datadata.close();
                    zos.closeEntry();
                    result.append(" Ok\n");
                }

            }
            zis.close();
            // Closing finishes the output archive.
            zos.close();
            result.append(" Selesai.    ");
        } catch (Exception e) {
            result.append(e + "\n".concat(String.valueOf(e.getMessage())));
        }
    }

    /**
     * Creates the folder only when it is missing. Errors are shown in result.
     */
    public void newdir(String newdir) {
        try {
            FileConnection con = (FileConnection) Connector.open(newdir);
            if (!con.exists()) {
                con.mkdir();
            }
            con.close();
        } catch (Exception e) {
            result.append(e.toString().concat("\n").concat(String.valueOf(e.getMessage())));
        }
    }

    /**
     * Removes the file if it exists. Errors are shown in result.
     */
    public void delete(String path) {
        try {
            FileConnection fc = (FileConnection) Connector.open(path);
            if (fc.exists()) {
                fc.delete();
            }
            fc.close();
        } catch (Exception e) {
            result.append(e.toString().concat("\n").concat(String.valueOf(e.getMessage())));
        }

    }

    public static void cinitclone() {
    }

}
