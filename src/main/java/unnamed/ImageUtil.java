/*
 * Image helpers: load reads a .p image (plain PNG bytes) from the resources and keeps it in a
 * cache until the cache is cleared; drawRegion draws a part of an image with a
 * Sprite transform (0 none, 1 flipped vertically, 2 mirrored, 3 turned 180, 5 turned 90, 6 turned
 * 270), the part cut to the image and kept inside its target cell; randomInt
 * draws a random number; textAnchor is the anchor text is drawn with.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtil {

    public static int textAnchor = Graphics.TOP | Graphics.LEFT;
    static Hashtable cache = new Hashtable();
    static Random random = new Random();
    static boolean freed;

    public static Image load(String path) throws IOException {
        Image img = (Image) cache.get(path);
        if (img == null) {
            InputStream in = ImageUtil.class.getResourceAsStream(path);
            if (in == null)
                throw new IOException("no image " + path);
            try {
                img = Image.createImage(in);
            } finally {
                in.close();
            }
            cache.put(path, img);
        }
        return img;
    }

    /** A random number from min up to, not including, max. */
    public static int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min));
    }

    /**
     * Draws the part (x, y, w, h) of img, cut to the image, with its top left at (dx, dy). Like
     * GameScreen.drawImageClipped, it sets the clip to its target, and the clip stays set.
     */
    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int dx, int dy) {
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        w = Math.min(w, img.getWidth() - x);
        h = Math.min(h, img.getHeight() - y);
        if (w > 0 && h > 0) {
            boolean turned = transform >= 4;
            g.setClip(dx, dy, turned ? h : w, turned ? w : h);
            g.drawRegion(img, x, y, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Drops the cached images when a stage or screen is left. */
    public static void clearCache() {
        cache.clear();
        freed = true;
    }

    /** Asks for a collection now. */
    public static void collectGarbage() {
        freed = false;
        System.gc();
    }

    /** Collects once after images were dropped; called after every paint. */
    public static void releaseMemory() {
        if (freed)
            collectGarbage();
    }
}
