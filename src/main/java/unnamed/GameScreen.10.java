/*
 * Implements a full-screen Nokia canvas for a tile-based game: it draws numbers and panels, moves
 * the hero across a tile backdrop with the camera following, and applies equipment changes to
 * party stats. Hero movement runs handleKeys, then moveHero, then canMove, which tests tiles and
 * other actors. When the way is blocked, findFreeSide looks for a side to slide around.
 * setHeroDirection then steps the hero and recentres the camera. canMove leaves its results in
 * shared fields (blocked2, hasTarget, blockedByOther, collided, alertName, hitName) that later
 * calls read. Equipping goes through fillSlot, which strips skills tied to the old item before
 * storing the new one.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    static byte mode;
    public static byte canvasState = -1;
    public static byte flag;
    public static final Font smallFont = Font.getFont(0, 0, 8);

    Animation dialog;
    public static GameState activeSprite;
    ObjectList spriteList = new ObjectList(20);
    byte[] keyStates = { -1, -1, -1, -1, -1 };
    byte stateCode;
    static byte soundIndex;
    public static int score;
    static int originX;
    static int originY2;
    static int screenWidth;
    static int screenHeight;

    static int checksumSeedA = -1996496005;
    static int checksumSeed = -1996496004;
    int scrollOffset;

    int boxWidth;
    int boxHeight;
    boolean blocked;
    boolean hasTarget;
    boolean blockedByOther;
    boolean blocked2;
    boolean autoMove;
    /**
     * handleKeys reads these four flags as direction requests 0, 3, 2 and 1, in that order, so
     * only the first true one is acted on.
     */
    static boolean menuOpen;
    static boolean battleStart;
    static boolean downPressed;
    static boolean hasSave;
    public static String statusText;
    String alertText;
    String infoText;
    String[] menuItems;
    String[] descriptionLines;
    private boolean confirmed;
    static String noTaskText = "暂无任务";
    static final String[] soundLabels = { "音效：" };
    static final String[] onOffLabels = { "关", "开" };
    Image logoImage;
    Image bgImage;
    static Image frameImage;
    static Image faceImage;
    static Image digitImage;
    static Image imgFrame;
    static Image bgFrame;
    static Image backgroundImage;
    int scrollX;
    int scrollY;
    /**
     * cellAttributes and cellProperties are indexed [cell][column] and read only through the two
     * getters below, which do no bounds checks.
     */
    static int[][] cellAttributes;
    static short[][] cellProperties;
    int cameraMode;

    static int animFrame;
    Backdrop backdrop;
    static int menuLevel = 0;
    static Unit hero;
    static ObjectList actorList = new ObjectList(40);
    static ObjectList effectPool = new ObjectList(3);
    /**
     * Holds the negated top-left corner of the 240x320 view, set by centerCamera; isOnScreen
     * compares against the absolute values.
     */
    static int cameraX;
    static int cameraY;
    String hitName;
    String alertName;
    boolean collided;

    static boolean keyLocked = false;
    Image iconImage;
    /**
     * Tile under the hero's centre on the last moveHero call, so a tile script fires only when the
     * hero enters a new tile.
     */
    int lastTileIndex;
    static Random random = new Random();
    static String[] itemNames2;
    static String[] itemDescriptions;
    /**
     * Rows are party slots and columns are stats; applyItemBonus caps column 0 at column 6 and
     * column 1 at column 7.
     */
    static int[][] statTable = new int[3][9];
    byte alignment;
    byte anchor;

    static byte[][] byteTable = new byte[3][5];
    byte[][] slotItems;
    byte[] dataBuffer;
    byte[] armorList;
    byte listIndex;

    static byte[] equipableItems;

    static int[] cellValues;
    static int[] dataB;

    static int[] expTable = new int[18];
    Menu leftPanel;
    Menu infoPanel;
    Menu confirmMenu;
    DialogBox messenger;

    BattleScene battle;
    MenuGroup menuGroup;

    /**
     * Emptied by resetGame after all other resources are dropped.
     */
    public static Hashtable imageCache = new Hashtable();
    boolean cutsceneOver;

    // flag 1 draws with the second set of digit glyphs; too many digits are drawn as placeholder symbols
    int drawNumber(Graphics gc, long num, int x, int y, int maxLen, int flag) {
        // Negative values are clamped to zero, so they draw as a single 0.
        if (num < 0)
            num = 0;

        int xPos = 0;
        // The digit strip holds 20 equal glyphs, two sets of ten, so each glyph is a twentieth of
        // its width.
        int digitW = digitImage.getWidth() / 20;
        int digitH = digitImage.getHeight();
        int i = 1;
        // Slot 0 ends up as the leading digit and slot 1 as its place value; for 305 the loop
        // leaves {3, 100} and i = 3.
        long[] numUnit = { num, 1 };

        while (numUnit[0] > 9) {
            i++;
            numUnit[0] /= 10;
            numUnit[1] *= 10;
        }
        if (i > maxLen) {
            for (int j = 0; j < maxLen; j++) {
                drawSymbol(gc, x + digitW * j, y, 3);
            }
        } else {
            for (int j = 0; j < i; j++) {
                if (j == 0) {
                    drawImageClipped(gc, digitImage, x, y,
                            (int) (flag == 1 ? (numUnit[0] + 10) * digitW : numUnit[0] * digitW),
                            0, digitW, digitH);
                } else {
                    // Each pass drops the place value by ten before extracting a digit: for 305
                    // this gives 305/10%10 = 0, then 305/1%10 = 5.
                    numUnit[1] = numUnit[1] / 10;
                    drawImageClipped(gc, digitImage, x + digitW * j, y,
                            (int) (flag == 1 ? (num / numUnit[1] % 10 + 10) * digitW
                                    : num / numUnit[1] % 10 * digitW),
                            0, digitW, digitH);
                }
            }
        }
        // The full digit count is returned even when only maxLen placeholders were drawn, so
        // callers advance by the true width.
        return i * digitW;
    }

    /**
     * imgFrame holds four equal-width symbols side by side; the width is returned so callers can
     * advance x past the symbol.
     */
    int drawSymbol(Graphics gc, int x, int y, int index) {
        int _w = imgFrame.getWidth() / 4;
        int _h = imgFrame.getHeight();
        drawImageClipped(gc, imgFrame, x, y, index * _w, 0, _w, _h);
        return _w;
    }

    void drawNumberPair(Graphics gc, int num1, int num2, int x, int y, int maxLen, int flag) {
        int xPos = drawNumber(gc, num1, x, y, maxLen, flag);
        // The second number starts after the first number plus symbol 0, which is drawn between
        // them.
        drawNumber(gc, num2, x + xPos + drawSymbol(gc, x + xPos, y, 0), y, maxLen, flag);
    }

    // Draws num1 / num2 as a percentage with flag1 decimal digits
    void drawRatio(Graphics gc, long num1, long num2, int x, int y, int flag1, int flag2) {
        long rate = num1 * 100;
        int xPos = 0;
        int f = 1;
        int _flag_1 = flag1;
        while (_flag_1 > 0) {
            _flag_1--;
            f *= 10;
        }
        // A zero denominator yields 0 for both parts instead of dividing. Example: 1/3 with flag1
        // = 2 gives rate 100, intPart 33 and decPart 100%3*100/3 = 33.
        int intPart = (int) (num2 == 0 ? 0 : rate / num2);
        int decPart = (int) (num2 == 0 ? 0 : rate % num2 * f / num2);
        xPos = drawNumber(gc, intPart, x, y, 3, flag2);
        // When the fraction is zero, symbol 2 and the decimal digits are left out, so only the
        // integer and symbol 1 are drawn.
        int size2 = decPart == 0 ? 0 : drawSymbol(gc, x + xPos, y, 2);
        xPos += size2 + (decPart == 0 ? 0 : drawNumber(gc, decPart, x + xPos + size2, y, flag1, flag2));
        drawSymbol(gc, x + xPos, y, 1);
    }

    void drawIdle(Graphics gc) {
    }

    /**
     * infoPanel is drawn first, so the tiled frame and dialog text drawn after it cover it
     * wherever they overlap.
     */
    void drawInfoPanel2(Graphics gc) {
        if (infoPanel != null) {
            infoPanel.draw(gc);
        }
        int textStartX = originX + 5;
        int textStartY = originY2 + 110 + 20;
        int panelX = originX;
        int panelY = originY2 + 110 + 15;
        int panelW = screenWidth;
        int panelH = 80;
        int tileSize = 5;
        drawTiledPanel(gc, bgFrame, panelX, panelY, panelW, panelH, tileSize, false);
        if (dialog != null)
            dialog.draw(gc, textStartX, textStartY, 854531, 11249244);
    }

    /**
     * Called each tick; when no flag is set, the hero is neither turned nor moved.
     */
    void handleKeys() {
        if (menuOpen) {
            moveHero(0);
        } else if (hasSave) {
            moveHero(3);
        } else if (downPressed) {
            moveHero(2);
        } else if (battleStart) {
            moveHero(1);
        }
    }

    void moveHero(int direction) {
        // The hero is turned before testing, because canMove and findFreeSide both read
        // hero.direction.
        hero.turn(direction);
        int tileIdx = tileIndexAt(hero.x + hero.sprite.width / 2, hero.y + hero.sprite.height / 2);
        String name = backdrop.scriptAt(tileIdx);

        // Tile scripts run only in DialogBox.gameMode 5, and only on the first call after the
        // centre moves to a different tile.
        if ((lastTileIndex != tileIdx) && (DialogBox.gameMode == 5)) {
            if (name != null) {
                messenger.show("/" + name);
            }
        }
        lastTileIndex = tileIdx;

        hero.nextDirection = direction;
        boxWidth = 0;
        byte newHead = -1;

        // On success the hero is turned back to nextDirection, the requested heading, after the
        // step direction is recorded.
        if (canMove(hero)) {
            blocked = false;
            newHead = hero.direction;
            boxWidth++;
            hero.turn(hero.nextDirection);
        } else {
            // A sidestep is only tried on a plain obstacle: no script tile, no hit target and no
            // conversation pending.
            if (name == null && !hasTarget && !blocked2) {
                // The blocked latch computes the free side once per blockage and reuses boxHeight
                // until a normal step clears it.
                if (!blocked) {
                    boxHeight = findFreeSide();
                    blocked = true;
                }
            } else {
                boxHeight = -1;
            }
            if (boxHeight == -1) {
                hero.turn(hero.nextDirection);
            } else {
                // The hero is turned toward the free side and tested again; if that way is also
                // blocked, newHead stays -1 and nothing moves.
                hero.turn(boxHeight);
                if (canMove(hero)) {
                    newHead = hero.direction;
                }
            }
        }
        if (newHead != -1) {
            setHeroDirection(newHead);
            updatePositionHistory();
        }
    }

    // Probes the tiles beside the hero for a side it can slip around an obstacle; -1 if none
    int findFreeSide() {
        // Direction codes follow canMove: 0 up, 1 down, 2 left, 3 right.
        int reach = 32;
        // Moving vertically, each side is probed at 16 and 32 px out, both on the centre row and
        // half of reach ahead; left (2) wins over right (3) when both are open.
        if ((hero.direction == 0) || (hero.direction == 1)) {
            boolean aheadLeftFar = backdrop.isPassable((hero.x + hero.sprite.width / 2 - reach),
                    (hero.y + hero.sprite.height / 2 - ((hero.direction == 0) ? (reach / 2) : (-(reach / 2)))));
            boolean aheadLeftNear = backdrop.isPassable((hero.x + hero.sprite.width / 2 - reach / 2),
                    (hero.y + hero.sprite.height / 2 - ((hero.direction == 0) ? (reach / 2) : (-(reach / 2)))));
            boolean aheadRightFar = backdrop.isPassable((hero.x + hero.sprite.width / 2 + reach),
                    (hero.y + hero.sprite.height / 2 - ((hero.direction == 0) ? (reach / 2) : (-(reach / 2)))));
            boolean aheadRightNear = backdrop.isPassable((hero.x + hero.sprite.width / 2 + reach / 2),
                    (hero.y + hero.sprite.height / 2 - ((hero.direction == 0) ? (reach / 2) : (-(reach / 2)))));

            boolean leftFar = backdrop.isPassable((hero.x + hero.sprite.width / 2 - reach),
                    (hero.y + hero.sprite.height / 2));
            boolean leftNear = backdrop.isPassable((hero.x + hero.sprite.width / 2 - reach / 2),
                    (hero.y + hero.sprite.height / 2));
            boolean rightFar = backdrop.isPassable((hero.x + hero.sprite.width / 2 + reach),
                    (hero.y + hero.sprite.height / 2));
            boolean rightNear = backdrop.isPassable((hero.x + hero.sprite.width / 2 + reach / 2),
                    (hero.y + hero.sprite.height / 2));

            if (aheadLeftFar && leftFar && aheadLeftNear && leftNear) {
                return 2;
            } else if (aheadRightFar && rightFar && aheadRightNear && rightNear) {
                return 3;
            } else {
                return (-1);
            }
        } else if ((hero.direction == 2) || (hero.direction == 3)) {
            // Moving horizontally, the same pattern probes above and below, half of reach ahead in
            // the facing direction; up (0) is preferred over down (1).
            boolean aheadUpFar = backdrop
                    .isPassable((hero.x + hero.sprite.width / 2 + ((hero.direction == 3) ? (reach / 2) : (-(reach / 2)))),
                            (hero.y + hero.sprite.height / 2 - reach));
            boolean aheadUpNear = backdrop
                    .isPassable((hero.x + hero.sprite.width / 2 + ((hero.direction == 3) ? (reach / 2) : (-(reach / 2)))),
                            (hero.y + hero.sprite.height / 2 - reach / 2));
            boolean aheadDownFar = backdrop
                    .isPassable((hero.x + hero.sprite.width / 2 + ((hero.direction == 3) ? (reach / 2) : (-(reach / 2)))),
                            (hero.y + hero.sprite.height / 2 + reach));
            boolean aheadDownNear = backdrop
                    .isPassable((hero.x + hero.sprite.width / 2 + ((hero.direction == 3) ? (reach / 2) : (-(reach / 2)))),
                            (hero.y + hero.sprite.height / 2 + reach / 2));
            boolean upFar = backdrop.isPassable((hero.x + hero.sprite.width / 2),
                    (hero.y + hero.sprite.height / 2 - reach));
            boolean upNear = backdrop.isPassable((hero.x + hero.sprite.width / 2),
                    (hero.y + hero.sprite.height / 2 - reach / 2));
            boolean downFar = backdrop.isPassable((hero.x + hero.sprite.width / 2),
                    (hero.y + hero.sprite.height / 2 + reach));
            boolean downNear = backdrop.isPassable((hero.x + hero.sprite.width / 2),
                    (hero.y + hero.sprite.height / 2 + reach / 2));

            if (aheadUpFar && upFar && aheadUpNear && upNear) {
                return 0;
            } else if (aheadDownFar && downFar && aheadDownNear && downNear) {
                return 1;
            } else {
                return (-1);
            }
        }
        return (-1);
    }

    boolean canMove(Unit unit) {
        // The hero cannot move while a conversation started by a collision is still pending.
        if ((unit == hero) && blocked2){
            return false;
        }
        // collided is reset on every call, so it only reports tile blocking from the latest test;
        // an out-of-bounds move returns false with collided still false.
        collided = false;
        int cost = 0;
        int newX = unit.x, newY = unit.y;

        switch (unit.direction) {
            case 0:
                newY = unit.y - unit.speed;
                break;
            case 1:
                newY = unit.y + unit.speed;
                break;
            case 2:
                newX = unit.x - unit.speed;
                break;
            case 3:
                newX = unit.x + unit.speed;
                break;
        }
        int w = unit.sprite.width, h = unit.sprite.height;
        // The test is strict, so the moved sprite must lie wholly inside the map and cannot touch
        // its left or top edge at 0.
        if ((newX > 0) && (newY > 0) && (newX + w < backdrop.pixelWidth)
                && (newY + h < backdrop.pixelHeight)) {
            // Nine probe points are tested (edge midpoints, corners and centre), and any
            // unwalkable tile stops the move.
            if (!isWalkable(tileIndexAt(newX + unit.sprite.width / 2, newY))) {
                collided = true;
                return false;
            }
            if (!isWalkable(tileIndexAt(newX + unit.sprite.width / 2, newY + unit.sprite.height))) {
                collided = true;
                return false;
            }
            if (!isWalkable(tileIndexAt(newX, newY + unit.sprite.height / 2))) {
                collided = true;
                return false;
            }
            if (!isWalkable(tileIndexAt(newX + unit.sprite.width, newY + unit.sprite.height / 2))) {
                collided = true;
                return false;
            }
            if (!isWalkable(tileIndexAt(newX, newY))) {
                collided = true;
                return false;
            }
            if (!isWalkable(tileIndexAt(newX + unit.sprite.width, newY))) {
                collided = true;
                return false;
            }
            if (!isWalkable(tileIndexAt(newX + unit.sprite.width, newY + unit.sprite.height))) {
                collided = true;
                return false;
            }
            if (!isWalkable(tileIndexAt(newX, newY + unit.sprite.height))) {
                collided = true;
                return false;
            }
            if (!isWalkable(tileIndexAt(newX + unit.sprite.width / 2, newY + unit.sprite.height / 2))) {
                collided = true;
                return false;
            } else {
                // The unit itself is skipped, and so are actors of kind 0 (unless it is the hero)
                // and of kinds 4, 5 and 7.
                for (int index = 0; index < actorList.size(); index++) {
                    Unit tmp = (Unit) actorList.get(index);
                    if (!tmp.equals(unit)
                            && (tmp.kind != 0 || tmp.equals(hero))
                            && tmp.kind != 4
                            && tmp.kind != 5
                            && tmp.kind != 7) {
                        if (tmp.overlaps(newX, newY, unit.sprite.width,
                                unit.sprite.height)) {
                            if (unit.equals(hero)) {
                                // Bumping a kind-1 actor in gameMode 5 starts its script once and
                                // sets blocked2, which freezes the hero until something clears it.
                                if (tmp.kind == 1
                                        && (!blocked2)
                                        && (DialogBox.gameMode == 5)
                                        && !cutsceneOver) {
                                    blocked2 = true;
                                    tmp.talked = true;
                                    alertName = tmp.name;
                                    messenger.show(tmp.script);
                                }
                                // Kinds 2 and 3 are recorded as the hero's target; any overlap
                                // with the hero stops the move whatever the kind.
                                if ((tmp.kind == 2)
                                        || (tmp.kind == 3)) {
                                    hasTarget = true;
                                    hitName = tmp.name;
                                }
                                tmp = null;
                                return false;
                            } else if ((unit.kind == 1)
                                    || (unit.kind == 3)
                                    || (unit.kind == 6)) {
                                if (tmp.equals(hero)) {
                                    if ((unit.kind == 1)
                                            && !blocked2 && (DialogBox.gameMode == 5)
                                            && !cutsceneOver) {
                                        blocked2 = true;
                                        unit.talked = true;
                                        alertName = unit.name;
                                        messenger.show(unit.script);
                                    } else {
                                        // Any other kind touching the hero sets blockedByOther
                                        // with its name, and so does a kind-1 unit when no
                                        // conversation can start.
                                        blockedByOther = true;
                                        hitName = unit.name;
                                    }
                                }
                                tmp = null;
                                return false;
                            }
                        }

                        tmp = null;
                    }
                }

                // A successful move clears the flag belonging to the mover, so hero and non-hero
                // moves clear different flags.
                if (unit == hero) {
                    hasTarget = false;
                } else {
                    blockedByOther = false;
                }
                return true;
            }
        } else {
            return false;
        }
    }

    void updateVolumeLabel() {
        // soundIndex must be 0 or 1 to index onOffLabels; the label is rewritten before being
        // copied into the first confirmMenu item.
        String str = "" + onOffLabels[soundIndex];
        soundLabels[0] = "音量：";
        confirmMenu.items[0] = soundLabels[0] + str;
    }

    void randomizeDirection(Unit unit, int percent) {
        // nextInt() can be negative, so the remainder ranges over ±(percent-1) and only exactly 0
        // triggers a turn; a percent of 0 throws ArithmeticException.
        int flag = random.nextInt() % percent;

        int newHead = 0;
        if (flag == 0) {
            // newHead starts at 0, so the loop runs only when the unit already faces 0; for any
            // other direction the unit is turned to 0.
            while (newHead == unit.direction) {
                newHead = Math.abs(random.nextInt()) % 4;
            }
        }
        unit.turn(newHead);
    }

    boolean isWalkable(int tileIndex) {
        return backdrop.isWalkableTile(tileIndex);
    }

    /**
     * Row-major index: with 16-px tiles and 20 columns, (40, 35) gives column 2, row 2 and index
     * 42. Points off the map are not checked here.
     */
    int tileIndexAt(int x, int y) {
        int tileCol = x / backdrop.tileWidth;
        int tileRow = y / backdrop.tileHeight;
        return tileRow * backdrop.columns + tileCol;
    }

    void updateBounds(Unit unit) {
        int index = 0;
        // Frame 0's bounds are always used, whatever frame the sprite is showing.
        unit.boundsWidth = unit.sprite.frames[index].bounds.width;
        unit.boundsHeight = unit.sprite.frames[index].bounds.height;
        unit.boundsX = unit.x + unit.sprite.frames[index].bounds.x;
        unit.boundsY = unit.y + unit.sprite.frames[index].bounds.y;
    }

    boolean isOnScreen(Unit unit) {
        updateBounds(unit);
        return ((unit.boundsX + unit.boundsWidth > Math.abs(cameraX))
                && (unit.boundsY + unit.boundsHeight > Math.abs(cameraY))
                && (unit.boundsX < Math.abs(cameraX) + 240)
                && (unit.boundsY < Math.abs(cameraY) + 320));
    }

    /**
     * Example: a hero at x 100 with width 16 gives 108-120 = -12, which is clamped to 0. The upper
     * clamp runs first, so a map narrower than the screen ends at 0.
     */
    void centerCamera() {
        int newCameraX = hero.x + hero.sprite.width / 2 - 240 / 2;
        int newCameraY = hero.y + hero.sprite.height / 2 - 320 / 2;
        if (newCameraX > backdrop.pixelWidth - 240) {
            newCameraX = backdrop.pixelWidth - 240;
        }
        if (newCameraX < 0) {
            newCameraX = 0;
        }
        if (newCameraY > backdrop.pixelHeight - 320) {
            newCameraY = backdrop.pixelHeight - 320;
        }
        if (newCameraY < 0) {
            newCameraY = 0;
        }
        cameraX = -newCameraX;
        cameraY = -newCameraY;
    }

    void setHeroDirection(int direction) {
        // The camera is recentred after every step, so it always follows the hero.
        hero.move(direction);
        centerCamera();
    }

    void showInfo(int type) {
        // alignment selects the shown actor, and its partyIndex picks the row in byteTable and
        // slotItems.
        Unit actor = (Unit) effectPool.get(alignment);
        int memberId = actor.partyIndex;
        switch (type) {
            case 0:
                break;
            case 1:
                // When autoMove is set, the text describes the inventory entry at listIndex with
                // its count after "X". Otherwise it describes the item equipped at anchor, and a
                // negative entry leaves dialog unchanged.
                if (autoMove) {
                    dialog = new Animation(itemNames2[(dataBuffer[listIndex])] +
                            "X" + dataB[(dataBuffer[listIndex])] + "; " +
                            itemDescriptions[(dataBuffer[listIndex])],
                            78, 40, smallFont.getHeight(), 1, smallFont);
                } else if (byteTable[memberId][anchor] >= 0) {
                    dialog = new Animation(itemNames2[(byteTable[memberId][anchor])] + "; " +
                            itemDescriptions[(byteTable[memberId][anchor])], 78, 40,
                            smallFont.getHeight(), 1, smallFont);
                }
                break;
            case 2:
                if (autoMove) {
                    dialog = new Animation(elementNames[(armorList[listIndex])] + "X" + expTable[(armorList[listIndex])] + "; " +
                            elementDescs[(armorList[listIndex])], 78, 40, smallFont.getHeight(), 1,
                            smallFont);
                } else if (slotItems[memberId][anchor] >= 0) {
                    dialog = new Animation(elementNames[(slotItems[memberId][anchor])] + "; " +
                            elementDescs[(slotItems[memberId][anchor])], 78, 40, smallFont.getHeight(), 1,
                            smallFont);
                }
                break;
            case 3:
                if (equipableItems != null) {
                    dialog = new Animation(itemDescriptions[equipableItems[anchor]], screenWidth - 50, 65,
                            smallFont.getHeight(), 1, smallFont);
                }
                break;
            case 4:
                if (noTaskText != null) {
                    dialog = new Animation(noTaskText, screenWidth - 10, 70, smallFont.getHeight(), 1, smallFont);
                }
                break;
        }
    }

    void resetGame(int type) {
        switch (type) {
            case 0:
            case 1:
                // Types 0 and 1 drop screen references before ImageUtil.release, so released
                // images are no longer reachable from this canvas.
                leftPanel = null;
                infoPanel = null;
                menuGroup.topEntries = null;
                menuGroup.middleEntries = null;
                menuGroup.bottomEntries = null;
                bgImage = null;
                infoText = null;
                faceImage = null;
                frameImage = null;

                backdrop = null;
                ImageUtil.release();
                // Only type 0 stops activeSprite and calls loadResources; every other type except
                // 0 and 1 just restarts the battle.
                if (type == 0) {
                    if (activeSprite != null) {
                        activeSprite.stop();
                    }
                    loadResources();
                }
                releaseImages();
                releaseAll();
                DialogBox.session.reset();
                messenger.lineIndex = 0;
                menuLevel = 0;
                messenger.text = " ";

                imageCache.clear();
                break;
            default:
                battle.restart();
                break;
        }
    }

    void fillSlot(int slot) {
        // Skills tied to the item currently equipped are removed before it is overwritten with
        // armorList[listIndex].
        markAffected(slot, slotItems[slot][anchor]);
        slotItems[slot][anchor] = armorList[listIndex];
        // Flag 10 is set to 2 only when it is still 0, so later equips leave it unchanged.
        if (DialogBox.getFlag(DialogBox.flagIds[10]) == 0) {
            DialogBox.setFlag(DialogBox.flagIds[10], 2);
        }
        distributeBonus(slot, slotItems[slot][anchor]);
    }

    void markAffected(int slot, int itemIndex) {
        for (int i = 0; i < BattleScene.SKILL_COUNT; i++) {
            if (BattleScene.getSkillData(i, 1) == itemIndex)
                battle.removeSkill(slot, (byte) i);
            // Items appear to come in groups of three, and a higher item also clears the skills of
            // lower items in its group. Example: item 5 (5%3 = 2) clears skills keyed 5, 4 and 3,
            // while item 3 clears only 3. An empty slot of -1 matches only skills keyed -1.
            if ((BattleScene.getSkillData(i, 1) == itemIndex - 1) && (itemIndex % 3 > 0))
                battle.removeSkill(slot, (byte) i);
            if ((BattleScene.getSkillData(i, 1) == itemIndex - 2) && (itemIndex % 3 > 1))
                battle.removeSkill(slot, (byte) i);
        }
    }

    void applyItemBonus(int slot, int itemId, int addon) {
        // Out-of-range ids, such as an empty slot's -1, change nothing.
        if ((itemId < 0) || (itemId >= cellValues.length)) {
            return;
        }
        // Properties 7 to 11 feed stats 6, 7, 2, 3 and 4, scaled by addon, so a negative addon
        // subtracts. Only positive properties are applied.
        if (getCellProperty(itemId, 7) > 0) {
            statTable[slot][6] += addon * getCellProperty(itemId, 7);
        }
        if (getCellProperty(itemId, 8) > 0) {
            statTable[slot][7] += addon * getCellProperty(itemId, 8);
        }
        if (getCellProperty(itemId, 9) > 0) {
            statTable[slot][2] += addon * getCellProperty(itemId, 9);
        }
        if (getCellProperty(itemId, 10) > 0) {
            statTable[slot][3] += addon * getCellProperty(itemId, 10);
        }
        if (getCellProperty(itemId, 11) > 0) {
            statTable[slot][4] += addon * getCellProperty(itemId, 11);
        }

        // keep current values within their new maximums
        if (statTable[slot][0] > statTable[slot][6]) {
            statTable[slot][0] = statTable[slot][6];
        }
        if (statTable[slot][1] > statTable[slot][7]) {
            statTable[slot][1] = statTable[slot][7];
        }
    }

    static int getCellProperty(int cellNo, int magic) {
        return cellProperties[cellNo][magic];
    }

    static int getCellAttribute(int cellNo, int attribute) {
        return cellAttributes[cellNo][attribute];
    }

    byte[] collectValidCells() {
        int count = 0;
        byte[] bytes = new byte[cellValues.length];
        for (int i = 0; i < cellValues.length; i++) {
            // A cell is kept when property 2 is above 3 and its count in cellValues is positive;
            // indices are narrowed to byte.
            if ((getCellProperty(i, 2) > 3) && (cellValues[i] > 0)) {
                bytes[count] = (byte) i;
                count++;
            }
        }
        if (count > 0) {
            byte[] result = new byte[count];
            for (int i = 0; i < count; i++) {
                result[i] = bytes[i];
            }
            return result;
        } else {
            // Returns null rather than an empty array when nothing qualifies, so callers must
            // check for null.
            return null;
        }
    }

    void restartLevel() {
        // With sound on (index 1), music track 3 plays in mode 0 and track 1 otherwise. With sound
        // off, the player is closed and dropped.
        if (soundIndex == 1) {
            if (mode == 0) {
                playMusic(3);
            } else {
                playMusic(1);
            }
        } else {
            if (activeSprite != null) {
                activeSprite.close();
            }
            activeSprite = null;
        }
        // The state change is made before the settings are saved, whichever sound branch ran.
        canvasState = 37;

        saveGameSettings();
    }

    void drawSoundPrompt(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        // keyLocked suppresses the title, so only the black screen, prompt and icon art are drawn.
        if (!keyLocked) {
            drawTitle(g);
        }
        // The icon is loaded once and kept in iconImage for later frames.
        if (iconImage == null) {
            iconImage = loadImage("soundask", 4);
        }
        g.setColor(-1);
        g.drawString("是否开启音效",
                240 - smallFont.stringWidth("是否开启音效") >> 1,
                320 - iconImage.getHeight() - 30, 0);
        int x = 0;
        // The icon's top 5 rows are repeated every 40 px across the width as a divider.
        for (x = 0; x <= 240; x += 40) {
            ImageUtil.drawRegion(g, iconImage, 0, 0, iconImage.getWidth(), 5, 0, x, 320 - iconImage.getHeight() - 10);
        }
        // The icon's lower 22 rows are split into halves: the left half goes at the bottom-left
        // corner and the right half at the bottom-right, each 2 px from the edge.
        ImageUtil.drawRegion(g, iconImage, 0, 5, iconImage.getWidth() >> 1, 22, 0, 2, 320 - iconImage.getHeight());

        ImageUtil.drawRegion(g, iconImage, iconImage.getWidth() >> 1, 5, iconImage.getWidth() >> 1, 22, 0, 240 - iconImage.getWidth() / 2 - 2,
                320 - iconImage.getHeight());
    }
}
