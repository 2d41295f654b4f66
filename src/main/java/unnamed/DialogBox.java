/*
 * The script runner (GameScreen's messenger). A script /<name>.s is plain UTF-8 text, one command a
 * line; "#" starts a comment and ":name" marks a label. state tells GameScreen who has control:
 * 3 runs the script from tick, 5 is free map control, any other value waits until GameScreen hands
 * control back with setState(3) (after text pages, a camera pan, a timed screen, a scripted move,
 * a map load, a battle). A command that opens another screen (a choice, a shop) pauses the script
 * until the map is back, since tick runs only on the map. It also keeps the game's named values (slots, saved by
 * saveGame), gives gold, items and magic stones, places and finds actors, and shows short messages
 * over any screen.
 *
 * Commands:
 *   say NAME|TEXT[|FACE]       text pages in the talk frame (state 10); FACE 0-3 a hero portrait
 *   ask TEXT|A|B...            choice menu (state 101); the answer goes to "optionIndex", then TEXT
 *   if NAME VALUE LABEL        jump to ":LABEL" when the value equals VALUE;  set NAME VALUE;  end
 *   run PATH                   go on with another script
 *   pos COL ROW                the hero's tile when the next map is entered
 *   map NAME                   enter /map<NAME>; the script holding this line is the map's script
 *   actor NAME ROW KIND COL ROW DIR [SCRIPT|- [CYCLE]]   an actor (ROW of /spr.tbd)
 *   join ID                    hero ID (its /spr.tbd row) joins the party
 *   gold N / item ID N / stone ID N
 *   task TEXT                  the task panel's text
 *   pan DX DY STEP / wait MS / shake TICKS / flash TICKS / particles MODE [COUNT IMAGE]
 *   move NAME DIR TICKS        a scripted walk (NAME "hero" for the hero); the script waits for it
 *   emote NAME STEP            the bubble over an actor (0 hides it)
 *   stop NAME                  a kind-1 actor stands still (no wandering or chasing)
 *   lock 0|1 (bossMode) / calm 0|1 (encountersDisabled) / info [TEXT]
 *   shop MODE / synth / sms / coins   item shop (MODE 0 gear, 1 potions), synthesis, SMS shop,
 *                              its UI-coin panel
 *   foes ID ID... / fight STAGE [BG [N]]   random-battle foes; a battle (0 random, else a fighter
 *                              id with N-1 random foes beside it) on the gameRes background BG
 *   title                      back to the title menu
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogBox {
    /** Names of the game's values, in the order of slots. */
    static final String[] slotNames = { "optionIndex", "level", "tankNum", "elder", "guard", "gift",
            "boss", "field", "merchant", "master", "stone" };
    static short slotCount = (short) slotNames.length;
    static int[] slots = new int[slotCount];
    static byte state = 5;
    static DialogBox instance;
    /** Lines of the running script. */
    static ObjectList scriptLines = new ObjectList(90);
    /** Short messages waiting for the one on screen. */
    static ObjectList messageQueue = new ObjectList(90);
    /** Path of the script that entered the current map; loadGame runs it again. */
    static String mapScriptPath;
    static final String noTask = GameScreen.noTaskText;

    GameScreen game;
    String scriptPath;
    int lineIndex;
    /** The short message on screen. */
    String text;
    boolean messageTop;
    boolean restoreSavedPosition;
    int startCol;
    int startRow;

    DialogBox(GameScreen game) {
        this.game = game;
        instance = this;
    }

    void reset() {
        scriptLines.clear();
        messageQueue.clear();
        lineIndex = 0;
        text = null;
        state = 5;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
        }
        game.partyNames = null;
        game.partyIds = null;
        game.particleMode = 0;
        GameScreen.bossMode = false;
        GameScreen.noTaskText = noTask;
    }

    void setState(int s) {
        state = (byte) s;
    }

    /** Starts the script at path; it runs from the next tick. */
    void runScript(String path) {
        try {
            String s = Animation2.readText(path);
            scriptLines.clear();
            int start = 0;
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || s.charAt(i) == '\n') {
                    scriptLines.add(s.substring(start, i).trim());
                    start = i + 1;
                }
            }
            scriptPath = path;
            lineIndex = 0;
            state = 3;
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
    }

    /** Runs the script until it waits, opens another screen or ends. */
    void tick() {
        if (GameScreen.canvasState == 18 && messageQueue.size() > 0) {
            String s = (String) messageQueue.get(0);
            messageQueue.removeAt(0);
            show(s, 0, false, false);
        }
        int screen = GameScreen.canvasState;
        while (state == 3 && GameScreen.canvasState == screen) {
            if (lineIndex >= scriptLines.size()) {
                state = 5;
                break;
            }
            String line = (String) scriptLines.get(lineIndex++);
            if (line.length() > 0 && line.charAt(0) != '#' && line.charAt(0) != ':') {
                run(line);
            }
        }
    }

    /** Runs the script that starts or continues a game, then leaves the loading screen. */
    void finish() {
        tick();
        if (GameScreen.canvasState == 2) {
            GameScreen.canvasState = 18;
        }
    }

    void run(String line) {
        int sp = line.indexOf(' ');
        String cmd = sp < 0 ? line : line.substring(0, sp);
        String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
        String[] a = split(arg, ' ');
        String[] t = split(arg, '|');
        Unit hero = GameScreen.hero;
        if (cmd.equals("say")) {
            game.speakerName = t[0];
            game.portraitIndex = -1;
            game.portraitImage = null;
            if (t.length > 2) {
                if (Character.isDigit(t[2].charAt(0))) {
                    game.portraitIndex = Integer.parseInt(t[2]);
                } else {
                    game.portraitImage = GameScreen.loadImage(t[2], 1);
                }
            }
            showText(t[1]);
        } else if (cmd.equals("ask")) {
            // Backing out of the menu leaves "optionIndex" at -1.
            setSlot("optionIndex", -1);
            game.askPrompt = t[0];
            game.menuItems = new String[t.length - 1];
            System.arraycopy(t, 1, game.menuItems, 0, t.length - 1);
            game.openChoiceMenu();
        } else if (cmd.equals("if")) {
            if (getSlot(a[0]) == Integer.parseInt(a[1])) {
                jump(a[2]);
            }
        } else if (cmd.equals("set")) {
            setSlot(a[0], Integer.parseInt(a[1]));
        } else if (cmd.equals("end")) {
            lineIndex = scriptLines.size();
        } else if (cmd.equals("run")) {
            runScript(a[0]);
        } else if (cmd.equals("pos")) {
            startCol = Integer.parseInt(a[0]);
            startRow = Integer.parseInt(a[1]);
        } else if (cmd.equals("map")) {
            mapScriptPath = scriptPath;
            GameScreen.mapPath = "/map" + a[0];
            game.enterMap(a[0]);
            if (restoreSavedPosition) {
                // A loaded game stands where it was saved.
                restoreSavedPosition = false;
                hero.x = game.savedHeroX;
                hero.y = game.savedHeroY;
                hero.direction = game.savedHeroDirection;
                GameScreen.cameraX = game.savedCameraX;
                GameScreen.cameraY = game.savedCameraY;
                game.scrollX = game.savedScrollX;
                game.scrollY = game.savedScrollY;
            } else {
                hero.x = startCol * game.backdrop.tileWidth;
                hero.y = startRow * game.backdrop.tileHeight;
                for (int i = 0; i < game.heroTrail.length; i++) {
                    game.heroTrail[i][0] = hero.x;
                    game.heroTrail[i][1] = hero.y;
                    game.heroTrail[i][2] = hero.direction;
                }
                game.centerCamera();
            }
            for (int i = 1; i < GameScreen.partyMembers.size(); i++) {
                Unit u = (Unit) GameScreen.partyMembers.get(i);
                u.x = hero.x;
                u.y = hero.y;
            }
        } else if (cmd.equals("actor")) {
            addActor(a[0], Integer.parseInt(a[1]), 0, Integer.parseInt(a[3]), Integer.parseInt(a[4]),
                    a.length > 6 && !a[6].equals("-") ? a[6] : null, Integer.parseInt(a[2]),
                    Integer.parseInt(a[5]), a.length > 7 ? Integer.parseInt(a[7]) : 0);
        } else if (cmd.equals("join")) {
            int n = game.partyNames == null ? 1 : game.partyNames.length;
            String[] names = new String[n + 1];
            int[] ids = new int[n + 1];
            if (game.partyNames != null) {
                System.arraycopy(game.partyNames, 0, names, 0, n);
                System.arraycopy(game.partyIds, 0, ids, 0, n);
            }
            ids[n] = Integer.parseInt(a[0]);
            names[n] = Unit.names[ids[n]];
            game.partyNames = names;
            game.partyIds = ids;
            if (game.backdrop != null) {
                addActor(names[n], ids[n], 1, hero.x / game.backdrop.tileWidth,
                        hero.y / game.backdrop.tileHeight, null, 0, 0, 0);
            }
        } else if (cmd.equals("gold")) {
            addGold(Integer.parseInt(a[0]), true);
        } else if (cmd.equals("item")) {
            addItem(Integer.parseInt(a[0]), Integer.parseInt(a[1]), true);
        } else if (cmd.equals("stone")) {
            addStones(Integer.parseInt(a[0]), Integer.parseInt(a[1]), true);
        } else if (cmd.equals("task")) {
            GameScreen.noTaskText = arg;
        } else if (cmd.equals("pan")) {
            game.panRemainingX = Integer.parseInt(a[0]);
            game.panRemainingY = Integer.parseInt(a[1]);
            game.panSpeed = Integer.parseInt(a[2]);
            GameScreen.canvasState = 23;
            state = 4;
        } else if (cmd.equals("wait")) {
            text = null;
            game.waitDuration = Integer.parseInt(a[0]);
            game.waitElapsed = 0;
            GameScreen.returnState = 18;
            GameScreen.canvasState = 11;
            state = 4;
        } else if (cmd.equals("shake")) {
            game.shaking = true;
            game.backdrop.shakeTicks = Integer.parseInt(a[0]);
        } else if (cmd.equals("flash")) {
            game.flashing = true;
            game.flashTicks = Integer.parseInt(a[0]);
        } else if (cmd.equals("particles")) {
            game.particleMode = Integer.parseInt(a[0]);
            if (game.particleMode > 0) {
                game.particleCount = Integer.parseInt(a[1]);
                game.particleImages = new Image[] { GameScreen.loadImage(a[2], 1) };
            }
        } else if (cmd.equals("move")) {
            Unit u = a[0].equals("hero") ? hero : findUnit(a[0]);
            u.frame = Integer.parseInt(a[1]);
            u.duration = Integer.parseInt(a[2]);
            u.ticks = 0;
            u.inScriptedMove = true;
            u.tag = a[0];
            game.awaitedMoverName = a[0];
            state = 4;
        } else if (cmd.equals("stop")) {
            findUnit(a[0]).frozen = true;
        } else if (cmd.equals("emote")) {
            Unit u = findUnit(a[0]);
            u.frame = Integer.parseInt(a[1]);
            u.bubbleVisible = u.frame > 0;
        } else if (cmd.equals("lock")) {
            GameScreen.bossMode = a[0].equals("1");
        } else if (cmd.equals("calm")) {
            game.encountersDisabled = a[0].equals("1");
        } else if (cmd.equals("info")) {
            game.infoText = arg.length() > 0 ? arg : null;
        } else if (cmd.equals("shop")) {
            game.menuGroup.open(Integer.parseInt(a[0]));
        } else if (cmd.equals("synth")) {
            game.openSynthStoneMenu();
        } else if (cmd.equals("sms")) {
            game.openSmsShop(false);
        } else if (cmd.equals("coins")) {
            game.openSmsShop(true);
        } else if (cmd.equals("foes")) {
            game.battle.enemyIds = new int[a.length];
            for (int i = 0; i < a.length; i++) {
                game.battle.enemyIds[i] = Integer.parseInt(a[i]);
            }
        } else if (cmd.equals("fight")) {
            game.battle.backgroundName = a.length > 1 ? a[1] : "fbg0";
            game.battle.foeCount = a.length > 2 ? Integer.parseInt(a[2]) : 1;
            game.battle.enter(Integer.parseInt(a[0]));
            game.playMusic(2);
        } else if (cmd.equals("title")) {
            GameScreen.canvasState = -1;
            ImageUtil.clearCache();
            game.resetGame(0);
        }
    }

    void jump(String label) {
        for (int i = 0; i < scriptLines.size(); i++) {
            if (((String) scriptLines.get(i)).equals(":" + label)) {
                lineIndex = i + 1;
            }
        }
    }

    static String[] split(String s, char c) {
        ObjectList parts = new ObjectList(8);
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == c) {
                if (c != ' ' || i > start) {
                    parts.add(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] r = new String[parts.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = (String) parts.get(i);
        }
        return r;
    }

    /** Shows text in the talk frame, page by page; the script goes on when it is closed. */
    void showText(String s) {
        if (s == null || s.length() == 0) {
            state = 3;
            return;
        }
        GameScreen.helpLines = GameScreen.wrapText(s, 220);
        game.pageStartLine = 0;
        game.revealPhase = 0;
        game.revealedChars = 0;
        game.pageRevealed = false;
        GameScreen.canvasState = 10;
        state = 4;
    }

    static int getSlot(String name) {
        for (int i = 0; i < slotCount; i++) {
            if (slotNames[i].equals(name)) {
                return slots[i];
            }
        }
        return 0;
    }

    static void setSlot(String name, int value) {
        for (int i = 0; i < slotCount; i++) {
            if (slotNames[i].equals(name)) {
                slots[i] = value;
            }
        }
    }

    void addGold(int n, boolean notify) {
        game.gold += n;
        if (notify) {
            show("\u5f97\u5230\u91d1\u94b1\uff1a" + n, 500, true, false);
        }
    }

    void addItem(int id, int n, boolean notify) {
        GameScreen.itemCounts[id] += n;
        if (notify) {
            show("\u5f97\u5230\uff1a" + GameScreen.itemNames2[id] + " x" + n, 500, true, false);
        }
    }

    /** Magic stones, counted in stoneCounts by element index. */
    void addStones(int id, int n, boolean notify) {
        game.stoneCounts[id] += n;
        if (notify) {
            show("\u5f97\u5230\uff1a" + GameScreen.elementNames[id] + " x" + n, 500, true, false);
        }
    }

    /** Places an actor at a tile; party 1 also makes it a party member. */
    Unit addActor(String name, int id, int party, int col, int row, String script, int kind, int dir, int cycle) {
        Unit u = new Unit(id);
        u.name = name;
        u.script = script;
        u.kind = kind;
        u.x = col * game.backdrop.tileWidth;
        u.y = row * game.backdrop.tileHeight;
        u.turn(dir);
        u.cycleLength = cycle;
        GameScreen.actorList.add(u);
        if (party == 1) {
            GameScreen.partyMembers.add(u);
        }
        return u;
    }

    Unit findUnit(String name) {
        for (int i = 0; i < GameScreen.actorList.size(); i++) {
            Unit u = (Unit) GameScreen.actorList.get(i);
            if (u.name != null && u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    /**
     * A short message: the timed screen (state 11) over the current one, which goBack restores
     * after time ms, or on the action key when time is 0. With queue set, a message that comes
     * while another is up waits for the map; top puts it at the top of the screen.
     */
    void show(String s, int time, boolean queue, boolean top) {
        if (GameScreen.canvasState == 11 && text != null && queue) {
            messageQueue.add(s);
            return;
        }
        if (GameScreen.canvasState != 11) {
            GameScreen.returnState = GameScreen.canvasState;
        }
        text = s;
        messageTop = top;
        game.waitDuration = time;
        game.waitElapsed = 0;
        GameScreen.canvasState = 11;
    }

    void paint(Graphics g) {
        if (GameScreen.canvasState != 11 || text == null || text.trim().length() == 0) {
            return;
        }
        String[] lines = GameScreen.wrapText(text, 200);
        int h = lines.length * GameScreen.fontHeight + 10;
        int y = messageTop ? 20 : 160 - h / 2;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(10, y, 220, h);
        g.setColor(0xffffff);
        g.drawRect(10, y, 219, h - 1);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 20, y + 5 + i * GameScreen.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
