package f.cn.agrj.rsRk.zip;

/**
 * One entry of a zip file: its name and what its local and central headers hold.
 */
public class ZipEntry {

    public String name;
    int flag;
    int method;
    int crc;
    int csize;
    int size;
    int offset;
}
