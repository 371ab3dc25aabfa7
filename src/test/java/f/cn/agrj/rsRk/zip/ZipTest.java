package f.cn.agrj.rsRk.zip;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

public class ZipTest {

    static File root;

    @BeforeClass
    public static void fileSystem() throws IOException {
        root = Files.createTempDirectory("zip").toFile();
        new File(root, "c").mkdir();
        HashMap<String, String> params = new HashMap<>();
        params.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(params);
    }

    /** Text that repeats, then noise: matches, literals and all three block types. */
    static byte[] sample(int n, long seed) {
        byte[] b = new byte[n];
        Random r = new Random(seed);
        for (int i = 0; i < n; i++) {
            // The first half steps through a 17-char text with small random jumps, giving repeats
            // to match; the second half is random bytes that barely compress.
            b[i] = i < n / 2 ? (byte) "abcdefghij klmnop".charAt((i * 7 + r.nextInt(3)) % 17) : (byte) r.nextInt();
        }
        return b;
    }

    static byte[] jdkJar(byte[] big, byte[] small) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(bytes);
        // A directory entry with no data, which the reader must give back with an empty body.
        jar.putNextEntry(new java.util.zip.ZipEntry("dir/"));
        jar.putNextEntry(new java.util.zip.ZipEntry("dir/big.bin"));
        jar.write(big);
        java.util.zip.ZipEntry stored = new java.util.zip.ZipEntry("small.txt");
        CRC32 crc = new CRC32();
        crc.update(small);
        // A STORED entry needs its size and CRC before its data is written.
        stored.setMethod(java.util.zip.ZipEntry.STORED);
        stored.setSize(small.length);
        stored.setCrc(crc.getValue());
        jar.putNextEntry(stored);
        jar.write(small);
        jar.close();
        return bytes.toByteArray();
    }

    @Test
    public void readsJdkJarByteForByte() throws IOException {
        byte[] big = sample(300000, 1), small = "hello".getBytes();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jdkJar(big, small)));
        // 40 KiB is far smaller than the 300000-byte entry, so its data crosses many buffer
        // refills.
        in.setBufsize(40 << 10);
        assertEquals("dir/", in.getNextEntry().name);
        assertEquals(0, in.getNextData().length);
        assertEquals("dir/big.bin", in.getNextEntry().name);
        assertArrayEquals(big, in.getNextData());
        assertEquals("small.txt", in.getNextEntry().name);
        assertArrayEquals(small, in.getNextData());
        // null marks the end of the entries.
        assertNull(in.getNextEntry());
        in.close();
    }

    @Test
    public void writesWhatJavaUtilZipReads() throws IOException {
        byte[] big = sample(200000, 2), small = "hello".getBytes();
        Files.write(new File(root, "c/in.jar").toPath(), jdkJar(big, small));
        ZipInputStream in = new ZipInputStream("file:///c/in.jar");
        ZipOutputStream out = new ZipOutputStream("file:///c/out.zip");
        out.setLevel(9);
        // Method 8 is deflate, and level 9 the strongest.
        out.setMethod(8);
        out.putNextEntry("first");
        out.write(big);
        out.closeEntry();
        // Skips the directory entry so that dir/big.bin is the one copied.
        in.getNextEntry();
        out.copyEntry(in.getNextEntry(), in);
        out.setLevel(0);
        ZipEntry e = in.getNextEntry();
        // Here the data is read first, so copyEntry must still copy small.txt after getNextData
        // took its bytes.
        in.getNextData();
        out.copyEntry(e, in);
        // Method 0 stores the data as it is.
        out.setMethod(0);
        out.putNextEntry("stored");
        out.write(small);
        out.closeEntry();
        out.close();
        in.close();
        ZipFile zip = new ZipFile(new File(root, "c/out.zip"));
        assertArrayEquals(big, zip.getInputStream(zip.getEntry("first")).readAllBytes());
        assertArrayEquals(big, zip.getInputStream(zip.getEntry("dir/big.bin")).readAllBytes());
        assertArrayEquals(small, zip.getInputStream(zip.getEntry("small.txt")).readAllBytes());
        assertArrayEquals(small, zip.getInputStream(zip.getEntry("stored")).readAllBytes());
        // Under three quarters of the input shows level 9 did compress the repeating half.
        assertTrue(zip.getEntry("first").getCompressedSize() < big.length * 3 / 4);
        zip.close();
    }

    /**
     * The timeout catches damage that makes reading loop.
     */
    @Test(timeout = 20000)
    public void damagedInputThrows() throws IOException {
        byte[] jar = jdkJar(sample(50000, 3), new byte[0]);
        // One byte is flipped at each offset; for offset 200 the stream is also cut there, ending
        // it inside the first entry.
        for (int at : new int[] {200, 5000, 20000, jar.length - 30}) {
            byte[] bad = jar.clone();
            bad[at] ^= 0x55;
            try {
                ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bad, 0, at < 300 ? at : bad.length));
                while (in.getNextEntry() != null) {
                    in.getNextData();
                }
                // Damage in the last 30 bytes may go unseen; any earlier damage must throw.
                if (at < jar.length - 30) {
                    fail("damage at " + at + " went unseen");
                }
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void staticResetRebuildsTables() {
        app.resize.Static registry = new app.resize.Static();
        // Clearing ids 1 and 3 drops crc_table; building them again restores the fixed values
        // checked below, such as literal 0's code length of 8 in the static table.
        registry.clears(1);
        registry.clears(3);
        assertNull(f.cn.agrj.rsRk.zip.CRC32.crc_table);
        assertTrue(registry.classes.contains(1));
        registry.cinitclones(1);
        registry.cinitclones(3);
        assertEquals(0x77073096, f.cn.agrj.rsRk.zip.CRC32.crc_table[1]);
        assertEquals(8, DeflaterHuffman.staticLLength[0]);
    }
}
