/*
 * The game's start: the MIDlet creates the GameScreen and shows it. exitGame ends it; quit visits
 * the game channel first.
 */
package com.dobetter.client;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ErrorLog;
import unnamed.GameScreen;

public class GameMidlet extends MIDlet {

    static GameMidlet instance;
    GameScreen screen;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the MIDlet once the game thread has left its loop. */
    public static void exitGame() {
        instance.notifyDestroyed();
    }

    /** Asks the phone to open the game channel's address, then ends the MIDlet. */
    public static void quit() {
        try {
            instance.platformRequest("http://wap.gamechannel.example");
        } catch (ConnectionNotFoundException e) {
            ErrorLog.logError(e);
        }
        exitGame();
    }
}
