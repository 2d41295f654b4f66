/*
 * Jobs 7, 8 and 10 on the town map from the real start: walking (walls block, the hero sidesteps
 * round a wall's end, the camera and the party follow), scripts run by a tile, by bumping into a
 * kind-1 actor and by talking, a wandering actor, and the scholar's scripted screens (help pages,
 * camera pan, timed screen, shake, flash, particles).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    static GameScreen s;

    /** A new game from the title, its opening read, the hero in town. */
    static void toTown() {
        if (s == null) {
            s = GameHarness.title();
            GameHarness.press(-5);
            assertTrue(GameHarness.waitState(10, 5000));
            GameHarness.readAll();
        }
        assertEquals(18, GameScreen.canvasState);
    }

    static void hold(int key, long ms) {
        s.keyPressed(key);
        GameHarness.sleep(ms);
        s.keyReleased(key);
        GameHarness.sleep(3 * GameScreen.frameDelay);
    }

    @Test
    public void t1Walk07() {
        toTown();
        Unit h = GameScreen.hero;
        Unit follower = (Unit) GameScreen.partyMembers.get(1);
        assertEquals(15 * 16, h.x);
        assertEquals(18 * 16, h.y);
        // A wall (row 15, columns 10-15) lies ahead; its right end is open.
        boolean sidestepped = false;
        boolean through = false;
        s.keyPressed(-1);
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end;) {
            int x = h.x;
            int y = h.y;
            sidestepped |= y == 16 * 16 && x > 15 * 16;
            through |= y < 16 * 16 && x < 16 * 16;
            GameHarness.sleep(10);
        }
        s.keyReleased(-1);
        GameHarness.sleep(3 * GameScreen.frameDelay);
        assertTrue("sidestep", sidestepped);
        assertFalse("through the wall", through);
        assertTrue(h.y < 15 * 16);
        // The camera keeps the hero centred within the 480x400 map.
        assertEquals(-Math.min(240, Math.max(0, h.x + 8 - 120)), GameScreen.cameraX);
        assertEquals(-Math.min(80, Math.max(0, h.y + 8 - 160)), GameScreen.cameraY);
        // The first member stands where the hero was four steps ago.
        assertEquals(h.x, follower.x);
        assertEquals(h.y + 4 * h.speed, follower.y);
    }

    @Test
    public void t2Screens10() {
        toTown();
        // Stand below the scholar (kind 3), walk into him and talk.
        Unit h = GameScreen.hero;
        h.x = 22 * 16;
        h.y = 20 * 16;
        hold(-1, 500);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitState(10, 1000));
        assertEquals("\u5b66\u8005", s.speakerName);
        boolean pan = false, timed = false, shake = false, flash = false, particles = false;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && !(GameScreen.canvasState == 18 && DialogBox.state == 5);) {
            pan |= GameScreen.canvasState == 23 && GameScreen.cameraX != -Math.min(240, h.x + 8 - 120);
            timed |= GameScreen.canvasState == 11;
            shake |= s.shaking && s.backdrop.shakeTicks > 0;
            flash |= s.flashing;
            particles |= s.spriteList.size() > 0;
            if (GameScreen.canvasState == 10) {
                GameHarness.press(-5);
            } else {
                GameHarness.sleep(10);
            }
        }
        assertTrue(pan);
        assertTrue(timed);
        assertTrue(shake);
        assertTrue(flash);
        assertTrue(particles);
        assertEquals(18, GameScreen.canvasState);
    }

    @Test
    public void t3Scripts08() {
        toTown();
        Unit h = GameScreen.hero;
        Unit child = s.messenger.findUnit("child");
        int cx = child.x;
        int cy = child.y;
        GameHarness.sleep(2000);
        assertTrue("the child wanders", child.x != cx || child.y != cy);
        // A wanderer keeps its heading until its turn comes up, one time in four or so.
        Unit wanderer = new Unit(0);
        int turnedUp = 0;
        for (int i = 0; i < 20; i++) {
            wanderer.turn(2);
            s.randomizeDirection(wanderer, 4);
            turnedUp += wanderer.direction == 0 ? 1 : 0;
        }
        assertTrue(turnedUp < 10);

        // The signboard tile runs its script when the hero steps on it.
        h.x = 7 * 16;
        h.y = 12 * 16;
        hold(-3, 800);
        assertEquals(10, GameScreen.canvasState);
        assertEquals("\u544a\u793a", s.speakerName);
        GameHarness.readAll();

        // The east exit leads to the field, where a wolf (kind 1) chases the hero and its
        // bump runs its script: a battle.
        h.x = 27 * 16;
        h.y = 12 * 16;
        hold(-4, 1000);
        assertEquals("/field.s", s.currentMapName);
        Unit wolf = s.messenger.findUnit("wolf1");
        h.x = wolf.x;
        h.y = wolf.y + 56;
        int wy = wolf.y;
        assertTrue(GameHarness.waitState(15, 5000));
        assertTrue(wolf.y > wy);
        assertEquals("wolf1", s.bumpedUnitName);
    }
}
