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

    static boolean waitBattle(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (BattleScene.state != state || GameScreen.canvasState != 15) {
            if (System.currentTimeMillis() > end) return false;
            GameHarness.sleep(20);
        }
        return true;
    }

    static void p(String m, GameScreen s) {
        System.out.println(m + " cs=" + GameScreen.canvasState + " bs=" + BattleScene.state + " prev=" + BattleScene.previousState
            + " actor=" + s.battle.actorIndex + " txt=" + s.messenger.text);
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
        for (int h = 0; h < 3; h++) { s.distributeBonus(h, 0); s.distributeBonus(h, 3); }
        GameScreen.hero.x = 28 * 16;
        GameScreen.hero.y = 12 * 16;
        GameHarness.press(-4);
        GameHarness.press(-4);
        GameHarness.sleep(1000);
        Unit w = s.messenger.findUnit("wolf1");
        GameScreen.hero.x = w.x;
        GameScreen.hero.y = w.y + 40;
        assertTrue(GameHarness.waitState(15, 10000));
        assertTrue(waitBattle(1, 10000));
        p("cmd", s);
        int a = s.battle.enemies[s.battle.actorIndex].id;
        int mp = GameScreen.statTable[a][1];
        GameScreen.statTable[a][1] = 0;
        GameHarness.press(-2);
        GameHarness.press(-5);
        p("magic", s);
        shot(s, "magic");
        GameHarness.press(-5);
        p("magic0", s);
        GameHarness.press(-7);
        p("back", s);
        GameScreen.statTable[a][1] = mp;
        GameHarness.press(-2);
        GameHarness.press(-5);
        p("magic again", s);
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-5);
        p("freeze chosen", s);
        shot(s, "cursor");
        GameHarness.press(-5);
        p("freeze target", s);
        for (int i = 0; i < 50 && BattleScene.state != 0; i++) {
            GameHarness.sleep(100);
            if (i % 5 == 0) { p("t" + i, s); }
            if (i == 3) shot(s, "effect");
        }
        System.out.println("mp " + mp + " -> " + GameScreen.statTable[a][1]);
        for (int k = 0; k < s.battle.partySize; k++) System.out.println("foe " + k + " " + s.battle.party[k].name + " hp " + s.battle.party[k].stats[0] + " st5 " + s.battle.party[k].statusTimers[5]);
        shot(s, "frozen");
        assertTrue(waitBattle(1, 20000));
        p("cmd2", s);
        GameHarness.press(-2);GameHarness.press(-2);GameHarness.press(-2);GameHarness.press(-2);
        GameHarness.press(-5);
        p("item", s);
        shot(s, "items");
        GameHarness.press(-5);
        p("item prompt", s);
        GameHarness.press(-5);
        p("item use", s);
        int before = GameScreen.cellValues[33];
        GameHarness.press(-5);
        p("item target", s);
        System.out.println("potions " + before + " -> " + GameScreen.cellValues[33]);
        assertTrue(waitBattle(1, 20000));
        p("cmd3", s);
        GameHarness.press(-2);GameHarness.press(-2);
        GameHarness.press(-5);
        p("skill", s);
        GameHarness.press(-2);
        GameHarness.press(-5);
        p("auto", s);
        for (int k = 0; k < s.battle.partySize; k++) s.battle.party[k].stats[0] = 3;
        for (int i = 0; i < 300 && GameScreen.canvasState == 15 && BattleScene.state != 15; i++) GameHarness.sleep(100);
        p("result", s);
        long e0 = GameScreen.characterExp[0][0];
        for (int i = 0; i < 30 && GameScreen.canvasState == 15; i++) {
            if (s.battle.resultMenu != null) System.out.println(java.util.Arrays.toString(s.battle.resultMenu.items));
            shot(s, "result" + i);
            GameHarness.press(-5);
        }
        p("after", s);
        System.out.println("exp " + e0 + " -> " + GameScreen.characterExp[0][0] + " lvl " + GameScreen.statTable[0][8] + " gold " + s.baseReward + " inBattle " + s.inBattle + " map " + s.currentMapName);
        shot(s, "map");
    }
}
