package unnamed;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ZzWorldShot {
    static void shot(GameScreen s, String name) throws Exception {
        Image img = Image.createImage(240, 320);
        s.paint(img.getGraphics());
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, rgb, 0, 240);
        javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/world/scratch/" + name + ".png"));
    }
    @Test
    public void shots() throws Exception {
        WorldTest.toTown();
        GameScreen s = WorldTest.s;
        shot(s, "town");
        s.keyPressed(-1); GameHarness.sleep(1500); s.keyReleased(-1); GameHarness.sleep(300);
        shot(s, "walked");
        Unit h = GameScreen.hero;
        h.x = 22 * 16; h.y = 20 * 16;
        WorldTest.hold(-1, 500);
        GameHarness.press(-5);
        GameHarness.waitState(10, 1000);
        GameHarness.sleep(1500);
        shot(s, "scholar");
        for (int i = 0; i < 300; i++) {
            if (GameScreen.canvasState == 10) GameHarness.press(-5);
            if (GameScreen.canvasState == 23) shot(s, "pan");
            if (GameScreen.canvasState == 11) { shot(s, "timed"); GameHarness.sleep(200); shot(s, "timed2"); break; }
            GameHarness.sleep(10);
        }
    }
}
