/*
 * Job 5: title entry 6 asks once, entry 5 asks "确认退出" and then shows the end screen; the right
 * soft key goes back, the left soft key on the end screen ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.dobetter.client.GameMidlet;

public class QuitTest {

    @Test
    public void job5QuitAsksThenEndsMidlet() {
        GameScreen s = GameHarness.title();
        TitleMenuTest.open(s, 6);
        assertTrue(GameHarness.waitState(36, 1000));
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(1, 1000));
        TitleMenuTest.open(s, 5);
        assertTrue(GameHarness.waitState(34, 1000));
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(1, 1000));
        GameHarness.press(-5);
        assertTrue(GameHarness.waitState(34, 1000));
        GameHarness.press(-6);
        assertTrue(GameHarness.waitState(35, 1000));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        GameHarness.press(-6);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && System.currentTimeMillis() < end)
            GameHarness.sleep(50);
        assertTrue("MIDlet ended", !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }
}
