/*
 * The shared test harness: starts the real GameMidlet once per JVM inside MicroEmulator without a
 * window (as org.microemu.app.Headless does, record stores in memory) and presses keys on its
 * canvas. Key codes: up -1, down -2, left -3, right -4, centre -5, left soft -6, right soft -7,
 * digits '0'..'9'.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameHarness {

    static GameScreen screen;
    static boolean answered;
    /** Set by a test that draws every screen the game reaches, so a drawing fault fails it. */
    static boolean drawEachPress;

    /** Starts the game the first time and returns its canvas. */
    public static synchronized GameScreen start() {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
                    "com.dobetter.client.GameMidlet" });
            for (int i = 0; i < 400 && screen == null; i++) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                if (m != null && Display.getDisplay(m).getCurrent() instanceof GameScreen)
                    screen = (GameScreen) Display.getDisplay(m).getCurrent();
                else
                    sleep(50);
            }
        }
        return screen;
    }

    /** Starts the game and, the first time, answers the sound prompt with no sound; waits for the title. */
    public static GameScreen title() {
        if (start() != null && !answered) {
            answered = true;
            assertTrue("sound prompt", waitState(38, 15000));
            press(-7);
            assertTrue("title menu", waitState(1, 20000));
        }
        return screen;
    }

    /** Reads text pages and closes messages until the map takes keys again. */
    public static void readAll() {
        for (int i = 0; i < 60 && !(GameScreen.canvasState == 18 && DialogBox.state == 5); i++) {
            // While a script runs on the map, the centre key would reach the map: wait instead.
            if (GameScreen.canvasState == 18 && DialogBox.state == 3)
                sleep(GameScreen.frameDelay);
            else
                press(-5);
        }
        assertEquals(18, GameScreen.canvasState);
        assertEquals(5, DialogBox.state);
    }

    /** Moves a list's cursor down the given number of rows, then chooses with the centre key. */
    public static void choose(int rows) {
        for (int i = 0; i < rows; i++) {
            press(-2);
        }
        press(-5);
    }

    /** Presses and releases a key, holding it long enough for stepState to see it once. */
    public static void press(int keyCode) {
        screen.keyPressed(keyCode);
        sleep(3 * GameScreen.frameDelay);
        screen.keyReleased(keyCode);
        sleep(2 * GameScreen.frameDelay);
        if (drawEachPress)
            screen.paint2(Image.createImage(240, 320).getGraphics());
    }

    /** Waits up to ms for GameScreen.canvasState to become state. */
    public static boolean waitState(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameScreen.canvasState != state) {
            if (System.currentTimeMillis() > end)
                return false;
            sleep(20);
        }
        return true;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
