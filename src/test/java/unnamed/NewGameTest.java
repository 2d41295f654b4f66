/*
 * Jobs 6 and 9: a new game runs the opening script (text pages, the party joining, the town map);
 * a talk to the elder asks a question through the choice menu, backing out of it is a refusal,
 * and the answer changes the task that the task panel shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    static GameScreen s;

    /** Walks into the elder from below, talks, and reads on until his question is up. */
    static void askElder() {
        GameScreen.hero.x = 20 * 16;
        GameScreen.hero.y = 9 * 16;
        GameHarness.press(-1);
        GameHarness.press(-5);
        assertTrue("elder talks", GameHarness.waitState(10, 2000));
        assertEquals("\u6751\u957f", s.speakerName);
        for (int i = 0; i < 10 && GameScreen.canvasState != 101; i++) {
            GameHarness.press(-5);
        }
        assertEquals("choice menu", 101, GameScreen.canvasState);
        assertEquals(2, s.menuItems.length);
    }

    @Test
    public void job06NewGameReachesTown() {
        s = GameHarness.title();
        // Title entry 0: the opening lines come first.
        GameHarness.press(-5);
        assertTrue("opening text", GameHarness.waitState(10, 5000));
        assertTrue(GameScreen.helpLines.length > 0);
        GameHarness.readAll();
        assertNotNull(s.backdrop);
        assertEquals("/town.s", s.currentMapName);
        assertEquals(15 * 16, GameScreen.hero.x);
        assertEquals(18 * 16, GameScreen.hero.y);
        assertEquals(3, GameScreen.partyMembers.size());
        assertNotNull(s.messenger.findUnit("elder"));
        assertEquals(1, GameScreen.itemCounts[0]);
    }

    @Test
    public void job09aBackingOutRefuses() {
        String task = GameScreen.noTaskText;
        askElder();
        GameHarness.press(-7);
        GameHarness.readAll();
        assertEquals(-1, DialogBox.getSlot("optionIndex"));
        assertEquals(0, DialogBox.getSlot("elder"));
        assertEquals(task, GameScreen.noTaskText);
    }

    @Test
    public void job09bChoiceSetsTask() {
        int gold = s.gold;
        askElder();
        GameHarness.press(-5); // the first answer
        GameHarness.readAll();
        assertEquals(0, DialogBox.getSlot("optionIndex"));
        assertEquals(1, DialogBox.getSlot("elder"));
        assertEquals(gold + 500, s.gold);
        assertEquals(200, GameScreen.itemCounts[48]);
        // The right soft key on the map shows the task the elder gave.
        GameHarness.press(-7);
        assertTrue("task panel", GameHarness.waitState(20, 2000));
        assertTrue(GameScreen.noTaskText.indexOf("\u539f\u91ce") >= 0);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(18, 2000));
    }
}
