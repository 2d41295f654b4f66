/*
 * Jobs 19-21: a battle started by a chasing wolf on the field (magic, target cursor, item, skill,
 * auto, foes' turns, status, victory with its pages and level-up, escape) and the boss as a
 * fixed battle from a script; defeat with the revive offer (refused by the billing stand-in) and
 * quit, both through the end script back to the title; magic outside battle from the attributes
 * tab.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /** Battle states seen while waiting, by number. */
    static boolean[] seen = new boolean[20];

    /** A new game on the town map, from the title or (through the end script) from anywhere. */
    static GameScreen newGame() {
        GameScreen s = GameHarness.title();
        if (GameScreen.canvasState != 1) {
            s.messenger.runScript("/end.s");
            for (int i = 0; i < 10 && GameScreen.canvasState != 1; i++) {
                GameHarness.press(-5);
            }
        }
        assertTrue(GameHarness.waitState(1, 20000));
        GameHarness.press(-5);
        assertTrue(GameHarness.waitState(10, 5000));
        GameHarness.readAll();
        return s;
    }

    /** Walks out of the town's east gate and lets wolf1 catch the hero. */
    static void caughtByWolf(GameScreen s, String wolf) {
        if (s.currentMapName.equals("/town.s")) {
            GameScreen.hero.x = 28 * 16;
            GameScreen.hero.y = 12 * 16;
            GameHarness.press(-4);
            GameHarness.press(-4);
            GameHarness.sleep(500);
            assertEquals("/field.s", s.currentMapName);
        }
        // The wolf, on open ground two tiles above the hero, comes for him.
        Unit w = s.messenger.findUnit(wolf);
        w.x = 5 * 16;
        w.y = 13 * 16;
        GameScreen.hero.x = 5 * 16;
        GameScreen.hero.y = 15 * 16;
        assertTrue("the wolf catches the hero", GameHarness.waitState(15, 10000));
        assertTrue(s.inBattle);
    }

    /** Waits for a battle state (1 = a member's command menu), noting every state passed. */
    static boolean waitBattle(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (BattleScene.state != state || GameScreen.canvasState != 15) {
            if (System.currentTimeMillis() > end)
                return false;
            seen[BattleScene.state] = true;
            GameHarness.sleep(10);
        }
        return true;
    }

    /** Moves the item list's cursor to the item. */
    static void pickItem(GameScreen s, int item) {
        for (int i = 0; i < 10 && GameScreen.bagItems[s.cursorPos] != item; i++)
            GameHarness.press(-2);
        assertEquals(item, GameScreen.bagItems[s.cursorPos]);
    }

    static int actor(GameScreen s) {
        return s.battle.heroes[s.battle.actorIndex].id;
    }

    @Test
    public void job19Battle() {
        GameScreen s = newGame();
        for (int h = 0; h < 3; h++) {
            s.addStoneSkills(h, 0); // heal
            s.addStoneSkills(h, 3); // ice arrow, freeze
        }
        caughtByWolf(s, "wolf1");
        assertTrue(s.battle.randomEncounter);
        assertTrue(s.battle.foeCount >= 2);
        for (int k = 0; k < s.battle.foeCount; k++) {
            assertTrue(s.battle.foes[k].id == 3 || s.battle.foes[k].id == 4);
            s.battle.foes[k].stats[4] = 30;
        }

        // Magic without MP.
        assertTrue(waitBattle(1, 20000));
        int a = actor(s);
        int mp = GameScreen.statTable[a][1];
        GameScreen.statTable[a][1] = 0;
        GameHarness.choose(1);
        assertEquals(6, BattleScene.state);
        GameHarness.press(-5);
        assertTrue(s.messenger.text.startsWith("\u6cd5\u529b\u4e0d\u8db3"));
        GameHarness.press(-7);
        assertTrue(waitBattle(1, 2000));
        // Magic with MP: freeze (row 2) on the foe under the target cursor.
        GameScreen.statTable[a][1] = mp;
        GameHarness.choose(1);
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertEquals("target cursor", 2, BattleScene.state);
        int target = s.battle.targetIndex;
        int hp = s.battle.foes[target].stats[0];
        GameHarness.press(-5);
        assertTrue(waitBattle(0, 10000));
        assertEquals(mp - 7, GameScreen.statTable[a][1]);
        assertEquals("frozen", 5, s.battle.foes[target].statusTimers[5]);
        assertTrue(seen[7] && seen[8]);
        assertTrue(s.battle.foes[target].stats[0] < hp);

        // Attack: the cursor moves to another foe.
        assertTrue(waitBattle(1, 20000));
        GameHarness.choose(0);
        assertEquals(2, BattleScene.state);
        int first = s.battle.targetIndex;
        GameHarness.press(-2);
        target = s.battle.targetIndex;
        assertTrue(target != first);
        hp = s.battle.foes[target].stats[0];
        GameHarness.press(-5);
        assertTrue(waitBattle(0, 10000));
        assertTrue(s.battle.foes[target].stats[0] < hp);

        // Item: a potion on a member.
        assertTrue(waitBattle(1, 20000));
        int potions = GameScreen.itemCounts[33];
        GameHarness.choose(4);
        assertEquals(18, BattleScene.state);
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.press(-5);
        assertEquals(potions - 1, GameScreen.itemCounts[33]);

        // The party potion: one for everyone, and the turn ends.
        assertTrue(waitBattle(1, 20000));
        int partyPotions = GameScreen.itemCounts[34];
        GameHarness.choose(4);
        pickItem(s, 34);
        GameHarness.press(-5);
        GameHarness.press(-5);
        assertTrue("the turn ends", BattleScene.state != 18);
        assertEquals(partyPotions - 1, GameScreen.itemCounts[34]);

        // Skill needs full energy; auto then fights on alone.
        assertTrue(waitBattle(1, 20000));
        GameHarness.choose(2);
        assertEquals("\u80fd\u91cf\u4e0d\u8db3", s.messenger.text);
        GameHarness.press(-5);
        assertTrue("foes took turns", seen[10] || seen[11] || seen[13]);
        assertTrue("damage on the party", seen[9]);
        int gold = s.gold;
        int shards = 0;
        for (int k = 48; k < 54; k++) {
            shards += GameScreen.itemCounts[k];
        }
        int maxHp = GameScreen.statTable[0][6];
        GameScreen.characterExp[0][0] = GameScreen.characterExp[0][1] - 1;
        GameHarness.choose(1);
        assertTrue(s.battle.autoAttack);
        for (int k = 0; k < s.battle.foeCount; k++) {
            s.battle.foes[k].stats[0] = 1;
        }

        // Victory: the pages, then the map.
        assertTrue(waitBattle(15, 30000));
        boolean goldLine = false;
        boolean levelLine = false;
        for (int i = 0; i < 10 && GameScreen.canvasState == 15; i++) {
            GameHarness.sleep(300);
            if (s.battle.resultMenu != null) {
                String[] lines = s.battle.resultMenu.items;
                for (int k = 0; k < lines.length; k++) {
                    goldLine |= lines[k].startsWith("\u5f97\u5230\u91d1\u94b1");
                    levelLine |= lines[k].indexOf("\u5347\u7ea7\u81f3") >= 0;
                }
            }
            GameHarness.press(-5);
        }
        assertTrue(goldLine && levelLine);
        assertTrue(GameHarness.waitState(18, 5000));
        assertFalse(s.inBattle);
        assertEquals("/field.s", s.currentMapName);
        assertTrue(s.gold > gold);
        for (int k = 48; k < 54; k++) {
            shards -= GameScreen.itemCounts[k];
        }
        assertTrue("loot", shards < 0);
        assertEquals(2, GameScreen.statTable[0][8]);
        assertTrue(GameScreen.statTable[0][6] > maxHp);

        // The other wolf: a draught raises a member's attack and defence; leaving a random
        // battle works (or fails with its message) and takes the raise away.
        GameScreen.itemCounts[38] = 1;
        int[][] stats = new int[3][];
        for (int k = 0; k < 3; k++) {
            stats[k] = GameScreen.statTable[k].clone();
        }
        caughtByWolf(s, "wolf2");
        assertTrue(waitBattle(1, 30000));
        GameHarness.choose(4);
        pickItem(s, 38);
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.press(-5);
        boolean raised = false;
        for (int k = 0; k < 3; k++) {
            raised |= GameScreen.statTable[k][2] > stats[k][2];
        }
        assertTrue(raised);
        for (int i = 0; i < 10 && s.inBattle; i++) {
            assertTrue(waitBattle(1, 30000));
            GameHarness.choose(5);
            if (s.inBattle) {
                assertEquals(GameScreen.rollbackMessages[0], s.messenger.text);
                GameHarness.press(-5);
            }
        }
        assertEquals(18, GameScreen.canvasState);
        for (int k = 0; k < 3; k++) {
            assertEquals(stats[k][2], GameScreen.statTable[k][2]);
            assertEquals(stats[k][3], GameScreen.statTable[k][3]);
        }

        // The boss: a fixed battle from its script, no way out.
        Unit boss = s.messenger.findUnit("boss");
        GameScreen.hero.x = boss.x;
        GameScreen.hero.y = boss.y + 20;
        GameHarness.press(-1);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitState(10, 3000));
        for (int i = 0; i < 5 && GameScreen.canvasState != 15; i++) {
            GameHarness.press(-5);
        }
        assertEquals(15, GameScreen.canvasState);
        assertFalse(s.battle.randomEncounter);
        assertEquals(1, s.battle.foeCount);
        assertEquals(5, s.battle.foes[0].id);
        assertTrue(waitBattle(1, 30000));
        GameHarness.choose(5);
        assertEquals(GameScreen.rollbackMessages[1], s.messenger.text);
        GameHarness.press(-5);
        s.battle.foes[0].stats[0] = 1;
        GameHarness.choose(1);
        assertTrue(waitBattle(15, 20000));
        assertTrue(GameHarness.waitState(10, 10000));
        GameHarness.readAll();
        assertFalse(s.inBattle);
    }

    /** Loses a random battle: the party cannot act and falls at the first blows. */
    static void lose(GameScreen s) {
        caughtByWolf(s, "wolf1");
        for (int i = 0; i < 3; i++) {
            GameScreen.statTable[i][0] = 1;
            GameScreen.statTable[i][4] = 0;
        }
        for (int k = 0; k < s.battle.foeCount; k++) {
            s.battle.foes[k].stats[4] = 100;
        }
        assertTrue(waitBattle(15, 30000));
        assertTrue(GameHarness.waitState(116, 10000));
    }

    @Test
    public void job20Defeat() {
        GameScreen s = newGame();
        lose(s);
        // Revive: the SMS notice, then the billing stand-in refuses and the end script runs.
        GameHarness.press(-5);
        assertEquals(110, GameScreen.canvasState);
        GameHarness.press(-6);
        assertFalse(s.inBattle);
        for (int i = 0; i < 10 && GameScreen.canvasState != 1; i++) {
            GameHarness.press(-5);
        }
        assertEquals("title", 1, GameScreen.canvasState);

        // Quit: the end script at once.
        s = newGame();
        lose(s);
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertFalse(s.inBattle);
        for (int i = 0; i < 10 && GameScreen.canvasState != 1; i++) {
            GameHarness.press(-5);
        }
        assertEquals("title", 1, GameScreen.canvasState);
    }

    @Test
    public void job21FieldMagic() {
        GameScreen s = newGame();
        s.addStoneSkills(0, 0); // heal
        s.addStoneSkills(0, 3); // ice arrow, freeze
        GameScreen.statTable[0][0] = 10;
        int mp = GameScreen.statTable[0][1];
        GameHarness.press(-6);
        assertEquals(7, GameScreen.canvasState);
        GameHarness.press(-5);
        GameHarness.press(-5);
        assertEquals("magic menu", 12, GameScreen.canvasState);
        // Heal: 60 HP for 10 MP.
        GameHarness.press(-5);
        assertEquals(70, GameScreen.statTable[0][0]);
        assertEquals(mp - 10, GameScreen.statTable[0][1]);
        // The ice arrow is for battle: its description shows.
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertEquals(Effect.effectInfo[3], s.messenger.text);
        GameHarness.press(-5);
        assertEquals(12, GameScreen.canvasState);
        // The next member has no magic.
        GameHarness.press(-4);
        assertEquals("\u65e0\u53ef\u7528\u9b54\u6cd5", s.messenger.text);
        GameHarness.press(-5);
        GameHarness.press(-7);
        assertEquals(7, GameScreen.canvasState);
    }
}
