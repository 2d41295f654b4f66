package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map read from /map<name>: a back layer drawn under the actors and a front layer over
 * them, both from the gameRes/tile strip, the tiles that block, and a script per tile. The file is
 * text, one item a line: tile W H, size COLUMNS ROWS, solid T T ..., script COLUMN ROW NAME,
 * then "back" and "front" each followed by ROWS lines of one character a tile (0-9, a-z: the tile
 * number in the strip, "." none).
 */
public class Backdrop {
    int tileWidth;
    int tileHeight;
    int columns;
    int rows;
    byte[] backTiles;
    byte[] frontTiles;
    boolean[] solid;
    Hashtable scripts;
    int pixelWidth;
    int pixelHeight;
    int viewWidth;
    int viewHeight;
    int scrollX;
    int scrollY;
    /** Set after a battle; the view is drawn again every frame anyway. */
    boolean dirty;
    /** Shake ticks left. */
    int shakeTicks;
    Image tileImage;

    Backdrop(String path, int viewWidth, int viewHeight, boolean loadImage) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        load(path, loadImage);
    }

    /** Reads the map; loadImage takes the tile strip again (after a battle released it). */
    void load(String path, boolean loadImage) {
        if (loadImage || tileImage == null) {
            tileImage = GameScreen.loadImage("tile", 1);
        }
        scripts = new Hashtable();
        solid = new boolean[36];
        try {
            String text = Animation2.readText(path);
            byte[] target = null;
            int row = 0;
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                start = end + 1;
                if (target != null && row < rows) {
                    for (int i = 0; i < columns && i < line.length(); i++) {
                        target[row * columns + i] = (byte) Character.digit(line.charAt(i), 36);
                    }
                    row++;
                    continue;
                }
                int[] v = Animation2.numbers(line);
                if (line.startsWith("tile")) {
                    tileWidth = v[0];
                    tileHeight = v[1];
                } else if (line.startsWith("size")) {
                    columns = v[0];
                    rows = v[1];
                    backTiles = new byte[columns * rows];
                    frontTiles = new byte[columns * rows];
                } else if (line.startsWith("solid")) {
                    for (int i = 0; i < v.length; i++) {
                        solid[v[i]] = true;
                    }
                } else if (line.startsWith("script")) {
                    scripts.put(new Integer(v[1] * columns + v[0]),
                            line.substring(line.lastIndexOf(' ') + 1));
                } else if (line.equals("back")) {
                    target = backTiles;
                    row = 0;
                } else if (line.equals("front")) {
                    target = frontTiles;
                    row = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;
    }

    boolean isWalkableTile(int index) {
        return index >= 0 && index < backTiles.length && (backTiles[index] < 0 || !solid[backTiles[index]]);
    }

    boolean isPassable(int x, int y) {
        return x >= 0 && y >= 0 && x < pixelWidth && y < pixelHeight
                && isWalkableTile(y / tileHeight * columns + x / tileWidth);
    }

    String scriptAt(int index) {
        return (String) scripts.get(new Integer(index));
    }

    void scroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    void paintBack(Graphics g, int x, int y) {
        paint(g, backTiles, x, y);
    }

    void paintFront(Graphics g, int x, int y) {
        paint(g, frontTiles, x, y);
    }

    /** Draws the tiles in view; while shaking the view jumps 3 pixels left and right. */
    void paint(Graphics g, byte[] cells, int x, int y) {
        if (cells == null) {
            return;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        if (shakeTicks > 0) {
            x += (shakeTicks & 1) == 0 ? 3 : -3;
        }
        int firstColumn = Math.max(0, scrollX / tileWidth);
        int firstRow = Math.max(0, scrollY / tileHeight);
        for (int row = firstRow; row < rows && row * tileHeight < scrollY + viewHeight; row++) {
            for (int col = firstColumn; col < columns && col * tileWidth < scrollX + viewWidth; col++) {
                int t = cells[row * columns + col];
                if (t >= 0) {
                    g.drawRegion(tileImage, t * tileWidth, 0, tileWidth, tileHeight, 0,
                            x + col * tileWidth - scrollX, y + row * tileHeight - scrollY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
