/*
 * Job 22: hiding the game (another screen made current) pauses it on "暂停" and drops the music;
 * the right soft key resumes the screen it left, with music again as sound is on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void job22HideShowsPauseAndResumes() {
        GameScreen s = GameHarness.start();
        assertTrue(GameHarness.waitState(38, 15000));
        GameHarness.press(-6); // sound on
        assertTrue(GameHarness.waitState(1, 20000));
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("other"));
        assertTrue(GameHarness.waitState(127, 2000));
        assertNull(s.musicPlayer);
        display.setCurrent(s);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(1, 1000));
        assertEquals(1, GameScreen.soundLevel);
        assertNotNull(s.musicPlayer);
    }
}
