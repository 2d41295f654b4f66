/*
 * The text box of the game menu's descriptions, the task panel and the battle magic list. The
 * text is wrapped to the box width; when its lines are taller than the box, update() scrolls it
 * up by speed pixels a frame, holds at each end for a moment and starts over from the top.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Animation {

    String[] lines;
    int width;
    int height;
    int lineHeight;
    int speed;
    Font font;
    int offset;
    int wait;

    public Animation(String text, int width, int height, int lineHeight, int speed, Font font) {
        this.lines = GameScreen.wrapText(text, width);
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        this.speed = speed;
        this.font = font;
        this.wait = 20;
    }

    void update() {
        int overflow = lines.length * lineHeight - height;
        if (overflow <= 0) {
            return;
        }
        if (wait > 0) {
            --wait;
            if (wait == 0 && offset >= overflow) {
                offset = 0;
                wait = 20;
            }
            return;
        }
        offset += speed;
        if (offset >= overflow) {
            offset = overflow;
            wait = 20;
        }
    }

    // colour draws the text; shadow, unless -1, draws it once more one pixel down-right beneath.
    void draw(Graphics g, int x, int y, int colour, int shadow) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(x, y, width + 1, height + 1);
        g.setFont(font);
        for (int i = 0; i < lines.length; ++i) {
            int ly = y - offset + i * lineHeight;
            if (ly + lineHeight < y || ly > y + height) {
                continue;
            }
            if (shadow != -1) {
                g.setColor(shadow);
                g.drawString(lines[i], x + 1, ly + 1, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(colour);
            g.drawString(lines[i], x, ly, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(cx, cy, cw, ch);
    }
}
