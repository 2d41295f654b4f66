/*
 * Job 1: the real start, from the splash through the sound prompt and the logo sequence to the
 * title menu, with the four tables read and no image or table missing on the way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTitleMenu() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            GameHarness.start();
            assertTrue("sound prompt", GameHarness.waitState(38, 15000));
            GameHarness.press(-7); // no sound
            assertTrue("logo sequence", GameHarness.waitState(37, 2000) || GameScreen.canvasState == 1);
            assertTrue("title menu", GameHarness.waitState(1, 20000));
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("Exception"));
        assertEquals(0, GameScreen.soundLevel);
        assertTrue(GameScreen.itemProperties.length > 53);
        assertEquals(BattleScene.heroNames[1], Fighter.fighterNames[1]);
        assertTrue(Unit.names.length > 0);
        assertTrue(BattleScene.skillTotal > 0);
    }
}
