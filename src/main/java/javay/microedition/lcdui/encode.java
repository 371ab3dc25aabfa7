package javay.microedition.lcdui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of a resized game's Canvas, whose paint is renamed pai_m: the game draws at the size it
 * was made for, and paint shows that picture scaled to the new size. /csjiloveu holds original
 * width, original height, new width and new height.
 */
public abstract class encode extends Canvas {

    static final int[] size = new int[4];

    static {
        try {
            DataInputStream in = new DataInputStream(encode.class.getResourceAsStream("/csjiloveu"));
            for (int i = 0; i < 4; i++) {
                size[i] = in.readInt();
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // A frame's pixels at the original and at the new size, shared by every draw.
    private static final int[] src = new int[size[0] * size[1]];
    private static final int[] dst = new int[size[2] * size[3]];

    private final Image frame = Image.createImage(size[0], size[1]);

    protected abstract void pai_m(Graphics g);

    protected void paint(Graphics g) {
        pai_m(frame.getGraphics());
        draw(frame, g);
    }

    public int getWidth() {
        return size[0];
    }

    public int getHeight() {
        return size[1];
    }

    /**
     * Draws an image of the original size at the new size, each pixel from its nearest source.
     */
    static synchronized void draw(Image image, Graphics g) {
        int w = size[0], h = size[1], nw = size[2], nh = size[3];
        image.getRGB(src, 0, w, 0, 0, w, h);
        for (int y = 0; y < nh; y++) {
            for (int x = 0; x < nw; x++) {
                dst[y * nw + x] = src[y * h / nh * w + x * w / nw];
            }
        }
        g.drawRGB(dst, 0, nw, 0, 0, nw, nh, false);
    }
}
