package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {

    static void readAll() {
        for (int i = 0; i < 40 && !(GameScreen.canvasState == 18 && DialogBox.state == 5); i++) {
            GameHarness.press(-5);
        }
    }

    static void shot(GameScreen s, String name) {
        try {
            javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
            s.paint(img.getGraphics());
            int[] rgb = new int[240 * 320];
            img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
            b.setRGB(0, 0, 240, 320, rgb, 0, 240);
            javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/battle/" + name + ".png"));
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Test
    public void explore() {
        GameScreen s = GameHarness.start();
        assertTrue(GameHarness.waitState(38, 15000));
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(1, 20000));
        GameHarness.press(-5);
        assertTrue(GameHarness.waitState(10, 5000));
        readAll();
        // to the field
        GameScreen.hero.x = 28 * 16;
        GameScreen.hero.y = 12 * 16;
        GameHarness.press(-4);
        GameHarness.press(-4);
        GameHarness.sleep(1000);
        System.out.println("map " + s.currentMapName + " state " + GameScreen.canvasState + " hero " + GameScreen.hero.x + "," + GameScreen.hero.y);
        Unit w = s.messenger.findUnit("wolf1");
        System.out.println("wolf " + w.x + "," + w.y + " kind " + w.kind);
        GameScreen.hero.x = w.x;
        GameScreen.hero.y = w.y + 40;
        for (int i = 0; i < 100 && GameScreen.canvasState != 15; i++) GameHarness.sleep(100);
        System.out.println("state " + GameScreen.canvasState + " inBattle " + s.inBattle + " bstate " + BattleScene.state);
        for (int i = 0; i < 100; i++) {
            GameHarness.sleep(100);
            System.out.println("t" + i + " bstate " + BattleScene.state + " prog " + java.util.Arrays.toString(s.battle.enemyProgress) + " " + java.util.Arrays.toString(s.battle.partyProgress));
            if (BattleScene.state == 1) break;
        }
        shot(s, "menu");
        GameHarness.press(-5); // attack
        System.out.println("after attack bstate " + BattleScene.state);
        shot(s, "target");
        GameHarness.press(-5);
        for (int i = 0; i < 60; i++) {
            GameHarness.sleep(100);
            System.out.println("t" + i + " bstate " + BattleScene.state + " hp " + s.battle.party[0].stats[0] + "," + s.battle.party[1].stats[0] + " dmg " + s.battle.damage);
            if (BattleScene.state == 8) shot(s, "dmg");
            if (BattleScene.state == 1) break;
        }
        shot(s, "after");
    }
}
