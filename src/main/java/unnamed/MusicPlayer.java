/*
 * Plays a MIDI resource through the phone's media API: new MusicPlayer(path, loops) makes the
 * player (loops -1 repeats for ever), play starts it from the beginning, stop pauses it, start
 * goes on, close and release free it. A phone without sound only logs the failure.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {

    Player player;

    public MusicPlayer(String name, int loops) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
            player.setLoopCount(loops);
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.setMediaTime(0);
                player.start();
            }
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
    }

    public void start() {
        try {
            if (player != null)
                player.start();
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
    }

    public void stop() {
        try {
            if (player != null)
                player.stop();
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
    }

    public void close() {
        if (player != null)
            player.close();
        player = null;
    }

    /** Stops the music and frees the player, as when the phone hides the game. */
    public void release() {
        stop();
        close();
    }
}
