/*
 * Jobs 2, 3, 4 and 14 (from the title): the title menu, its two text screens, the sound setting
 * and the load picker, each reached from the real start and left back on the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every test starts from the real title screen and ends by pressing -7 and waiting for state 1, so
 * each one leaves the game back on the title.
 */
public class TitleMenuTest {

    /** Moves the title cursor to entry and opens it with the centre key. */
    static void open(GameScreen s, int entry) {
        open(s, entry, true);
    }

    /**
     * Key -4 moves the cursor one entry forward and wraps from the last entry, 6, to 0, so the
     * loop reaches any entry from any start. With press false the cursor is only placed and
     * nothing is opened.
     */
    static void open(GameScreen s, int entry, boolean press) {
        while (s.cursorIndex != entry)
            GameHarness.press(-4);
        if (press)
            GameHarness.press(-5);
    }

    /** The game thread may still be busy with the music player after a press. */
    static boolean settled(java.util.function.BooleanSupplier done) {
        // Polls every 50 ms for up to 5 s and then checks once more, so a result that becomes true
        // right at the deadline still counts.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            GameHarness.sleep(50);
        return done.getAsBoolean();
    }

    @Test
    public void job2TitleCursorWrapsAndOpens() {
        GameScreen s = GameHarness.title();
        open(s, 0, false);
        // From entry 0, -3 wraps back to the last entry, 6, and -4 brings it forward to 0 again.
        // The digit keys '6' and '4' move the cursor the same way.
        GameHarness.press(-3);
        assertEquals(6, s.cursorIndex);
        GameHarness.press(-4);
        assertEquals(0, s.cursorIndex);
        GameHarness.press('6');
        assertEquals(1, s.cursorIndex);
        GameHarness.press('4');
        // After '4' the cursor is on 0 again, so -3 wraps it to entry 6, which opens state 36.
        GameHarness.press(-3);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitState(36, 1000));
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(1, 1000));
    }

    @Test
    public void job3TextScrollsInThenByKeys() {
        GameScreen s = GameHarness.title();
        open(s, 2);
        assertTrue(GameHarness.waitState(3, 1000));
        // The screen keeps the text wrapped at width 180, so its sixth line must match a fresh
        // wrap of the same text.
        assertEquals(GameScreen.wrapText(GameScreen.infoTexts[0], 180)[5], s.descriptionLines[5]);
        // A text may start with a line break.
        assertEquals("\u4e00", GameScreen.wrapText("\n\u4e00", 180)[1]);
        long end = System.currentTimeMillis() + 20000;
        while (!s.autoScrollDone && System.currentTimeMillis() < end)
            GameHarness.sleep(50);
        // Auto-scroll moves the text upward, so the offset ends below zero. Key -1 then moves it
        // back down, raising the offset.
        assertTrue("scrolled to its end", s.autoScrollDone && s.scrollOffset < 0);
        int offset = s.scrollOffset;
        GameHarness.press(-1);
        assertTrue(s.scrollOffset > offset);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(1, 1000));
        open(s, 4);
        assertTrue(GameHarness.waitState(3, 1000));
        assertEquals(GameScreen.wrapText(GameScreen.infoTexts[1], 180).length, s.descriptionLines.length);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(1, 1000));
    }

    @Test
    public void job4SoundSettingTogglesAndIsKept() {
        GameScreen s = GameHarness.title();
        open(s, 3);
        assertTrue(GameHarness.waitState(33, 1000));
        assertTrue(s.soundMenu.items[0].endsWith(GameScreen.onOffLabels[0]));
        GameHarness.press(-1);
        assertTrue(settled(() -> s.soundMenu.items[0].endsWith(GameScreen.onOffLabels[1])));
        assertEquals(1, GameScreen.soundLevel);
        assertNotNull("music plays", s.musicPlayer);
        // The static level is cleared before reloading, so a 1 here can only come from the saved
        // setting.
        GameScreen.soundLevel = 0;
        s.loadGameSettings();
        assertEquals("read back from GameSet", 1, GameScreen.soundLevel);
        GameHarness.press(-2);
        assertTrue(settled(() -> s.soundMenu.items[0].endsWith(GameScreen.onOffLabels[0])));
        assertEquals(0, GameScreen.soundLevel);
        assertNull("music stopped", s.musicPlayer);
        assertEquals(33, GameScreen.canvasState);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(1, 1000));
    }

    @Test
    public void job14LoadPickerFromTitle() {
        GameScreen s = GameHarness.title();
        open(s, 1);
        assertTrue(GameHarness.waitState(5, 1000));
        assertEquals("存档一： 没有存档", s.loadSlotMenu.items[0]);
        GameHarness.press(-5); // an empty slot: nothing happens
        assertEquals(5, GameScreen.canvasState);
        GameHarness.press(-2);
        assertEquals(1, s.loadSlotMenu.getSelected());
        // From slot 1, one -1 press goes to slot 0 and the next wraps to the last slot, 2.
        GameHarness.press(-1);
        GameHarness.press(-1);
        assertEquals("wraps", 2, s.loadSlotMenu.getSelected());
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(1, 1000));
    }
}
