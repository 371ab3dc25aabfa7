/*
 * Maps numeric class ids to the static setup and teardown of the zip classes and of this app's
 * classes, on top of lib.Stack. ClassUtil, M and rms add ids 5, 6 and 7 to the shared staticvector
 * through regClass in their static initializers. The constructor hands that vector to Stack.
 * cinitclones(id) runs a class's static setup again, and clears(id) nulls or zeroes its static
 * fields. Ids outside 0 to 7 do nothing in either method.
 */
package app.resize;

import f.cn.agrj.rsRk.zip.BytesDeflater;
import f.cn.agrj.rsRk.zip.CRC32;
import f.cn.agrj.rsRk.zip.Deflater;
import f.cn.agrj.rsRk.zip.DeflaterHuffman;
import f.cn.agrj.rsRk.zip.InflaterHuffmanTree;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import lib.Display;
import lib.Stack;

public final class Static extends Stack {

    private static Vector staticvector;

    private InflaterHuffmanTree inflaterLitTree;
    private InflaterHuffmanTree inflaterDistTree;
    private int[] intBuffer;
    private int intCount;
    private short[] shortBuffer;
    private short[] shortBuffer2;
    private byte[] byteBuffer;
    private byte[] byteBuffer2;
    private int byteCount;
    private int byteCount2;
    private int[] intBuffer2;
    private boolean flag;
    private M midlet;
    private Display display;
    private RecordStore recordStore;

    static {
        // Calling regClass first initializes Static itself, so the vector exists before the first
        // id is added.
        staticvector = new Vector();
    }

    public Static() {
        super(staticvector);
    }

    public static void regClass(int classid) {
        // The id is wrapped in an Integer because Vector holds only objects.
        staticvector.addElement(new Integer(classid));
    }

    public final void cinitclones(int classid) {
        switch (classid) {
            case 0:
                InflaterHuffmanTree.cinitclone();
                break;
            case 1:
                CRC32.cinitclone();
                break;
            case 2:
                Deflater.cinitclone();
                break;
            case 3:
                DeflaterHuffman.cinitclone();
                break;
            case 4:
                BytesDeflater.cinitclone();
                break;
            case 5:
                // This recreates ClassUtil's buffer and offset table and resets find.
                app.resize.ClassUtil.cinitclone();
                break;
            case 6:
                app.resize.M.cinitclone();
                break;
            case 7:
                // This opens the record store again and seeds it if it is empty.
                app.resize.rms.cinitclone();
                break;
        }
    }

    public final void clears(int classid) {
        switch (classid) {
            case 0:
                InflaterHuffmanTree.defLitLenTree = null;
                InflaterHuffmanTree.defDistTree = null;
                break;
            case 1:
                CRC32.crc_table = null;
                break;
            case 2:
                Deflater.num = 0;
                break;
            case 3:
                DeflaterHuffman.staticLCodes = null;
                DeflaterHuffman.staticDCodes = null;
                DeflaterHuffman.staticLLength = null;
                DeflaterHuffman.staticDLength = null;
                break;
            case 4:
                BytesDeflater.level = 0;
                BytesDeflater.bufSize = 0;
                break;
            case 5:
                // offset stays null until ClassUtil.cinitclone runs again, and notEqualReplace
                // reads it.
                app.resize.ClassUtil.offset = null;
                app.resize.ClassUtil.find = false;
                break;
            case 6:
                app.resize.M.m = null;
                app.resize.M.d = null;
                break;
            case 7:
                app.resize.rms.recordStore = null;
                break;
        }
    }

}
