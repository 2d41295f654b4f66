package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A burst of particles over the map (falling leaves, driving rain): each particle starts at a
 * point, moves by its own speed every tick and lives a number of ticks; the burst is finished
 * when all have died. Particle k draws image (k + imageOffset) of the set, or a white dot without one.
 */
public class EffectSprite {
    Image[] images;
    int imageOffset;
    int[] x;
    int[] y;
    int[] dx;
    int[] dy;
    int[] life;
    boolean finished;

    EffectSprite(Image[] images, int count, int imageOffset) {
        this.images = images;
        this.imageOffset = imageOffset;
        x = new int[count];
        y = new int[count];
        dx = new int[count];
        dy = new int[count];
        life = new int[count];
    }

    void setup(int k, int px, int py, int speedX, int speedY, int ticks) {
        x[k] = px;
        y[k] = py;
        dx[k] = speedX;
        dy[k] = speedY;
        life[k] = ticks;
    }

    void update() {
        finished = true;
        for (int k = 0; k < life.length; k++) {
            if (life[k] > 0) {
                life[k]--;
                x[k] += dx[k];
                y[k] += dy[k];
                finished = false;
            }
        }
    }

    void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        for (int k = 0; k < life.length; k++) {
            if (life[k] > 0) {
                if (images != null && images.length > 0) {
                    g.drawImage(images[(k + imageOffset) % images.length], x[k], y[k], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.fillRect(x[k], y[k], 2, 2);
                }
            }
        }
    }
}
