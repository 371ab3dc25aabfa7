package javay.microedition.lcdui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of a resized game's GameCanvas: the game draws through getGraphics at its original size,
 * and flushGraphics shows that picture scaled to the new size.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

    private final Image frame = Image.createImage(encode.size[0], encode.size[1]);

    protected GameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    protected Graphics getGraphics() {
        return frame.getGraphics();
    }

    public void flushGraphics() {
        encode.draw(frame, super.getGraphics());
        super.flushGraphics();
    }

    public void flushGraphics(int x, int y, int width, int height) {
        flushGraphics();
    }

    public int getWidth() {
        return encode.size[0];
    }

    public int getHeight() {
        return encode.size[1];
    }
}
