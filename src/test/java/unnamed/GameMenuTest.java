package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameMenuTest {

    static GameScreen s;

    static void toMap() {
        if (s != null)
            return;
        s = GameHarness.start();
        assertTrue(GameHarness.waitState(38, 15000));
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(1, 20000));
        GameHarness.press(-5);
        assertTrue(GameHarness.waitState(10, 5000));
        for (int i = 0; i < 40 && !(GameScreen.canvasState == 18 && DialogBox.state == 5); i++)
            GameHarness.press(-5);
        assertEquals(18, GameScreen.canvasState);
    }

    static void draw() {
        Image img = Image.createImage(240, 320);
        s.paint2(img.getGraphics());
    }

    @Test
    public void explore() {
        toMap();
        GameHarness.press(-6);
        assertTrue(GameHarness.waitState(7, 2000));
        draw();
        for (int t = 0; t < 5; t++) {
            System.err.println("tab " + s.dirState); Shot.save(s, "tab"+t+"a");
            GameHarness.press(-5);
            draw();
            GameHarness.press(-4);
            Shot.save(s, "tab"+t+"b");
            GameHarness.press(-2);
            draw();
            GameHarness.press(-7);
            draw();
            GameHarness.press(-4);
            draw();
        }
    }
}
