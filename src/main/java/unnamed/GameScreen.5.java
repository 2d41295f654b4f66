/*
 * Reads one frame of key input for a full-screen game canvas and moves the game between its
 * screens. stepState switches on the static screen code canvasState, tests the key predicates,
 * updates the Menu that belongs to that screen and assigns a new code that takes effect on the
 * next call. Screens share their progress through fields: the title cursor, help paging, shop
 * purchase tiers, sound level and return codes such as mode and flag. Each screen's Menu is opened
 * before its code is entered and set to null here when the screen is left, so a screen may only be
 * entered after its Menu has been created.
 */
package unnamed;

import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    boolean loading = false;
    /**
     * Screen code that states 5, 6 and 33 return to on confirm; the help screen sets it to 10
     * before it goes to the map.
     */
    static byte mode;
    /**
     * Screen code that stepState dispatches on. The initial -1 matches no case, so no input is
     * handled until other code assigns a real screen.
     */
    public static byte canvasState = -1;
    /**
     * Screen code that state 127 returns to when confirm is pressed.
     */
    public static byte flag;
    /**
     * The MIDP constants used are face 0 (system), style 0 (plain) and sizes 8, 0 and 16 (small,
     * medium, large).
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font defaultFont = Font.getFont(0, 0, 0);
    public static final Font largeFont = Font.getFont(0, 0, 16);
    Animation dialog;
    Thread gameThread;
    /**
     * Stopped, restarted and closed by the sound screen as introStep changes; that screen sets it
     * to null whenever introStep drops to 0.
     */
    public static GameState activeSprite;
    ObjectList spriteList = new ObjectList(20);
    /**
     * Count of revealed lines on the current help page: 0 before the reveal, then 2, or 1 when
     * only one help line is left.
     */
    byte dialogIndex;
    byte displayMode = 1;
    byte subState;
    /**
     * Sound level kept between 0 and 1 by the sound screen. State 38 sets it to 0 or 1 before
     * restartLevel. State 127 restarts music only when it is nonzero.
     */
    static byte introStep;
    int frameCounter;
    public static int score;
    public static int comboCount;
    final int canvasHeight;
    static int cameraX;
    static int cameraY;
    static int shadeColorLight = -1996496005;
    static int shadeColor = -2013265920;
    static int shadeColorAlt = -1996496004;
    int scrollOffset;
    int marginY;
    /**
     * Reset to 0 each time the help screen moves on to its next pair of lines.
     */
    int selectedRow;
    /**
     * Title cursor value from before the last up or down move.
     */
    int previousIndex;
    /**
     * Title menu cursor, kept in 0..6 by wrapping at both ends.
     */
    int cursorIndex;
    /**
     * State 11 ignores the action key while this is above zero.
     */
    int cooldown;
    /**
     * Index of the first help line on the current two-line page; it advances by 2 per page.
     */
    int cursorX;
    boolean hasTarget;
    boolean blockedByOther;
    boolean inBattle;
    /**
     * Tells whether the current help page has been revealed, so that the next action press moves
     * on to the next page instead.
     */
    boolean pageFlipped;
    boolean exitRequested;
    boolean canEscape;
    /**
     * This method only ever sets these four flags to true, when the map screen turns the hero to
     * directions 0, 1, 2 and 3 in turn. Clearing them is left to the code that reads them.
     */
    static boolean menuOpen;
    static boolean battleStart;
    static boolean downPressed;
    static boolean hasSave;
    String titleText;
    /**
     * Info text wrapped for state 3; the wrap happens when a title entry is chosen and the display
     * starts at scrollOffset 0.
     */
    String[] descriptionLines;
    /**
     * Help text that state 10 pages through two lines at a time.
     */
    static String[] helpLines;
    private boolean confirmed;
    /**
     * Shop entry chosen in state 114. State 115 switches on it to decide what each detail row
     * does.
     */
    int selectedIndex;
    int delayTicks;
    /**
     * Purchase chosen for state 110: 0-18 each map to one reward, and every other value changes
     * nothing except the screen code.
     */
    byte itemIndex;
    /**
     * Tier of shop entry 1: purchase 0 raises it to 1 and purchase 1 raises it to 2. At 2 the shop
     * refuses the entry.
     */
    byte choice;
    /**
     * Tier of shop entry 2, raised to 1 and 2 by purchases 2 and 3.
     */
    int goldBonus;
    String[] alertText;
    /**
     * The four button strings are used only as ServerVerifier.send arguments. Purchases 0-7 and 17
     * pass buttonOk, buttonLeft and buttonHelp. Purchases 8-16 and 18 pass buttonRight, buttonLeft
     * and buttonCancel.
     */
    String buttonLeft;
    String buttonRight;
    String buttonOk;
    String buttonCancel;
    String buttonHelp;
    Image closeImage;
    int labelOffset;
    static int stageIndex;
    static int selectOffset = 0;
    static Unit hero;
    /**
     * Holds Units carrying a roleId that indexes statTable rows; purchase 7 levels up each index
     * below its count.
     */
    static ObjectList effectPool = new ObjectList(3);
    /**
     * Holds Units whose timestamp is reset to the current time when the map is left with the
     * select key.
     */
    static ObjectList bulletList = new ObjectList(20);
    static int pauseIndex;
    /**
     * Compared with a Unit's targetName, and passed to DialogBox.findUnit, when the map screen
     * starts a conversation.
     */
    String hitName;
    long lastTime;
    /**
     * Three rows of nine stats, one row per roleId. Purchase 9 copies columns 6 and 7 into columns
     * 0 and 1 for every member.
     */
    static int[][] statTable = new int[3][9];
    /**
     * Tier of shop entry 4 (0, 1 or 2), raised by purchases 5 and 6; nothing shown here counts
     * frames with it.
     */
    static int elapsedFrames = 0;
    Menu leftPanel;
    Menu infoPanel;
    Menu confirmMenu;
    Menu mainMenu;
    Menu itemMenu;
    Menu introMenu;
    Menu creditsMenu;
    Menu shopMenu;
    Menu shopDetailMenu;
    Menu endMenu;
    Menu buyPanel;
    Menu confirmMenu3;
    DialogBox messenger;
    BattleScene battle;
    MenuGroup menuGroup;
    /**
     * Set by purchase 4. While it is true, shop entry 3 is refused.
     */
    boolean hasMore;
    /**
     * Shop entry 5 is refused until this is true.
     */
    boolean cutsceneOver;
    /**
     * Set by purchase 17. It makes shop entry 9 open the encounter menu, and makes detail row 0
     * toggle encounterEnabled instead of showing a description.
     */
    boolean hasPermission;
    boolean encounterEnabled;
    /**
     * Scroll position of the purchase result screen, moved one step per key and kept between 0 and
     * scrollMax.
     */
    int scrollY;
    int scrollMax;

    /**
     * Within a case, later key checks run after earlier ones have already changed fields. If
     * confirm and action or select are pressed in the same frame, the last canvasState assignment
     * wins.
     */
    void stepState() {
        // No input is consumed and no screen changes while DeviceCheck reports inactive.
        if (!DeviceCheck.isActive())
            return;

        switch (canvasState) {
            case 1: {
                // Up and down wrap over the seven title entries: up from 0 gives 6, and down from
                // 6 gives 0.
                if (isUpPressed()) {
                    previousIndex = cursorIndex;
                    cursorIndex--;
                    if (cursorIndex < 0)
                        cursorIndex = 6;

                } else if (isDownPressed()) {
                    previousIndex = cursorIndex;
                    cursorIndex++;
                    if (cursorIndex > 6)
                        cursorIndex = 0;

                }

                // The action key activates the entry under the cursor after this frame's move has
                // been applied.
                if (isAnyActionPressed()) {
                    switch (cursorIndex) {
                        case 0:
                            // Entry 0 starts stage 0 through enterStage.
                            enterStage(false, 0);
                            break;
                        case 1:
                            openPickMenu();
                            break;
                        case 2:
                        case 4:
                            // entries 2 and 4 show the first and second info text
                            descriptionLines = wrapText(infoTexts[(cursorIndex >> 1) - 1],
                                    240 - marginY);
                            // The text view starts at its top, with canEscape cleared and
                            // confirmed set, before handleSelect takes over in state 3.
                            scrollOffset = 0;
                            canEscape = false;
                            confirmed = true;
                            canvasState = 3;
                            break;
                        case 3:
                            openSoundMenu();
                            break;
                        case 5:
                            // Entries 5 and 6 lead to the two quit prompts: state 34 asks twice,
                            // state 36 asks once.
                            canvasState = 34;
                            break;
                        case 6:
                            canvasState = 36;
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 3: {
                handleSelect();
                break;
            }
            case 4: {
                onPause();
                break;
            }
            case 5: {
                // States 5 and 6 overlay a menu on the screen stored in mode; confirm returns to
                // it and keeps the Menu object.
                itemMenu.update();
                if (isConfirmPressed()) {
                    canvasState = mode;
                }
                break;
            }
            case 6: {
                mainMenu.update();
                if (isConfirmPressed()) {
                    canvasState = mode;
                }
                break;
            }
            case 7: {
                handleActionKey();
                break;
            }
            case 8: {
                handleBagKey();
                break;
            }
            case 9: {
                // The confirm menu is discarded on the way back to state 7, so it must be rebuilt
                // before state 9 is entered again.
                confirmMenu3.update();
                if (isConfirmPressed()) {
                    canvasState = 7;
                    confirmMenu3 = null;
                }
                break;
            }
            case 10: {
                if (isAnyActionPressed()) {
                    // First press reveals the current pair of help lines; a second press either
                    // turns the page or leaves help.
                    if (!pageFlipped) {
                        pageFlipped = true;
                        // For example, with 5 lines and cursorX at 4, only one line remains, so
                        // dialogIndex becomes 1.
                        if (helpLines.length - cursorX >= 2)
                            dialogIndex = 2;
                        else
                            dialogIndex = 1;

                    } else if (cursorX < helpLines.length - 2) {
                        // There are more pages while cursorX is below length minus 2. With 5
                        // lines, cursorX goes 0, 2, 4, and at 4 the next press leaves help.
                        pageFlipped = false;
                        cursorX = cursorX + 2;
                        dialogIndex = 0;

                        selectedRow = 0;
                    } else {
                        // On leaving help, the messenger is notified with event 3 unless the
                        // dialog screen mode is already 5.
                        mode = 10;
                        if (DialogBox.screenMode != 5)
                            messenger.notifyEvent(3);

                        // The help image is released and System.gc is requested so its memory can
                        // be reclaimed before the map draws.
                        closeImage = null;
                        canvasState = 18;
                        System.gc();
                    }
                }
                break;
            }
            case 11: {
                // goBack only runs once cooldown has reached zero or below; presses during the
                // cooldown are dropped.
                if (isAnyActionPressed()) {
                    if (cooldown <= 0)
                        goBack();
                }
                break;
            }
            case 12: {
                handleMenuKey();
                break;
            }
            case 15: {
                battle.tick();
                break;
            }
            case 18: {
                // Map input is handled only while DialogBox.screenMode is 5; in other modes this
                // state ignores keys.
                if (DialogBox.screenMode == 5) {
                    if (canScrollUp()) {
                        // Each direction key turns the hero and raises its flag. Several keys in
                        // one frame each apply, and the last direction set wins.
                        hero.setDirection(0);
                        menuOpen = true;
                    }
                    if (canScrollDown()) {
                        hero.setDirection(1);
                        battleStart = true;
                    }
                    if (isUpPressed()) {
                        hero.setDirection(2);
                        downPressed = true;
                    }
                    if (isDownPressed()) {
                        hero.setDirection(3);
                        hasSave = true;
                    }
                    // Select opens the game menu. loadMenuImages runs first, and every unit in
                    // bulletList has its timestamp restarted at this moment.
                    if (isSelectPressed()) {
                        loadMenuImages();
                        int i = 0;
                        while (i < bulletList.count) {
                            ((Unit) bulletList.get(i)).timestamp = System
                                    .currentTimeMillis();
                            i++;
                        }
                        // The break leaves the map case at once, so no confirm or talk handling
                        // runs in the frame that opens the menu.
                        canvasState = 7;
                        break;
                    }
                    if (isConfirmPressed()) {
                        openStoryMenu();
                    }
                    // Talking is allowed only when something is in front of the hero, shown by
                    // blockedByOther or hasTarget. The unit is looked up by hitName and nothing
                    // happens if it is not found.
                    if (isAnyActionPressed() && (blockedByOther || hasTarget)) {
                        Unit unit = messenger
                                .findUnit(hitName);
                        if (unit != null) {
                            // targetName is compared by reference, so this matches only when both
                            // fields hold the same String object. Such a unit is turned to
                            // direction 0 and moved from state 8 to state 5.
                            if (unit.state == 8
                                    && unit.targetName == hitName) {
                                unit.setDirection(0);
                                unit.state = 5;
                            }
                            if (unit.script != null) {
                                // Inside this block screenMode is already 5, so the unit always
                                // turns to face the hero's direction before its script runs.
                                if (DialogBox.screenMode == 5)
                                    unit.turnTo(hero.direction);
                                messenger.runScript(unit.script);
                            }
                        }
                    }
                }
                break;
            }
            case 20: {
                // infoPanel may already be null here, so the update is guarded; confirm drops both
                // the panel and the dialog animation.
                if (infoPanel != null)
                    infoPanel.update();
                if (isConfirmPressed()) {
                    infoPanel = null;
                    dialog = null;
                    canvasState = 18;
                }
                break;
            }
            case 33: {
                // Either key leaves the sound screen. mode 0 or -1 means it was opened before the
                // game started, so loadResources runs instead of returning to a screen.
                if (isConfirmPressed() || isAnyActionPressed()) {
                    confirmMenu = null;
                    if ((mode == 0) || (mode == -1)) {
                        loadResources();
                    } else {
                        canvasState = mode;
                    }
                }
                // Raising the level: from 0 it goes to 1 and playMusic(1) starts the track. From 1
                // it wraps to 0 and the active sound object is closed and set to null.
                if (isDownPressed() || canScrollUp()) {
                    if (introStep < 1) {
                        introStep++;
                        if (introStep == 1) {
                            playMusic(1);
                        } else {
                            // Only reached if introStep was negative before the increment; it then
                            // restarts the existing sound object.
                            activeSprite.stop();
                            activeSprite.start();
                        }
                    } else {
                        introStep = 0;
                        activeSprite.close();
                        activeSprite = null;
                    }
                    // Each change is saved with saveGameSettings and the on-screen label is
                    // refreshed; both run for the raise step and for the lower step below.
                    saveGameSettings();
                    updateVolumeLabel();
                }
                // Lowering the level: from 1 it drops to 0 and closes the active sound object. At
                // 0 it stays 0 but still calls playMusic(1).
                if (isUpPressed() || canScrollDown()) {
                    if (introStep > 0) {
                        introStep--;
                        if (introStep > 0) {
                            activeSprite.stop();
                            activeSprite.start();
                        } else {
                            activeSprite.close();
                            activeSprite = null;
                        }
                    } else {
                        introStep = 0;
                        playMusic(1);
                    }
                    saveGameSettings();
                    updateVolumeLabel();
                }
                break;
            }
            case 34: {
                if (isConfirmPressed()) {
                    canvasState = 1;
                }

                if (isAnyActionPressed()) {
                    canvasState = 35;
                }
                break;
            }
            case 35: {
                if (isConfirmPressed()) {
                    // Confirm on the final quit prompt only sets exitRequested; action stops the
                    // audio and quits the MIDlet directly.
                    exitRequested = true;
                }

                if (isAnyActionPressed()) {
                    GameMidlet.audio.stop();
                    GameMidlet.quit();
                }
                break;
            }
            case 36: {
                if (isConfirmPressed()) {
                    canvasState = 1;
                }

                if (isAnyActionPressed()) {
                    GameMidlet.audio.stop();
                    GameMidlet.quit();
                }
                break;
            }
            case 38: {
                // Restarting the level: confirm picks sound level 0 and select picks level 1
                // before restartLevel runs.
                if (isConfirmPressed()) {
                    introStep = 0;
                    restartLevel();
                }

                if (isSelectPressed()) {
                    introStep = 1;
                    restartLevel();
                }
                break;
            }
            case 101: {
                // The panel is updated every frame and set to null on confirm when the game
                // returns to the map.
                leftPanel.update();

                if (isConfirmPressed()) {
                    leftPanel = null;
                    canvasState = 18;
                }
                break;
            }
            case 102: {
                // The intro menu is followed by the credits menu. creditsMenu is opened on the
                // transition, so it must already exist when state 102 is confirmed.
                introMenu.update();
                if (isConfirmPressed()) {
                    introMenu = null;
                    canvasState = 103;
                    creditsMenu.open();
                }
                break;
            }
            case 103: {
                // Leaving the credits drops its Menu and returns to the map.
                creditsMenu.update();
                if (isConfirmPressed()) {
                    creditsMenu = null;
                    canvasState = 18;
                }
                break;
            }
            case 109: {
                // Last page of the three-page group; confirming it drops the page and returns to
                // the map.
                menuGroup.finalPage.update();
                if (isConfirmPressed()) {
                    menuGroup.finalPage = null;
                    canvasState = 18;
                }
                break;
            }
            case 110: {
                // result of a purchase request for the entry chosen in itemIndex
                if (isSelectPressed()) {
                    // canvasState is first set to 124, which has no handler here. Each known
                    // purchase then overwrites it with 18, except a successful purchase 9 and any
                    // unknown itemIndex.
                    canvasState = 124;
                    switch (itemIndex) {
                        case 0:
                            // Every purchase calls ServerVerifier.send and grants its reward only
                            // when that returns true. Every failure returns to the map with the
                            // same message.
                            if (ServerVerifier.send(buttonOk,
                                    buttonLeft,
                                    buttonHelp)) {
                                canvasState = 18;
                                // Success moves shop entry 1 from tier 0 to tier 1; purchase 1
                                // then sets tier 2, which the shop refuses.
                                choice = 1;
                                messenger
                                        .showMessage("\u7ecf\u9a8c\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 1:
                            if (ServerVerifier.send(buttonOk,
                                    buttonLeft,
                                    buttonHelp)) {
                                canvasState = 18;
                                choice = 2;
                                messenger
                                        .showMessage("\u7ecf\u9a8c\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76845\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 2:
                            if (ServerVerifier.send(buttonOk,
                                    buttonLeft,
                                    buttonHelp)) {
                                canvasState = 18;
                                // Purchases 2 and 3 raise the shop entry 2 tier to 1 and 2 in the
                                // same way.
                                goldBonus = 1;
                                messenger
                                        .showMessage("\u91d1\u94b1\u6389\u843d\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 3:
                            if (ServerVerifier.send(buttonOk,
                                    buttonLeft,
                                    buttonHelp)) {
                                canvasState = 18;
                                goldBonus = 2;
                                messenger
                                        .showMessage("\u91d1\u94b1\u6389\u843d\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76845\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 4:
                            if (ServerVerifier.send(buttonOk,
                                    buttonLeft,
                                    buttonHelp)) {
                                canvasState = 18;
                                // Unlocks shop entry 3 for good by setting hasMore; the shop
                                // refuses that entry from then on.
                                hasMore = true;
                                messenger
                                        .showMessage("\u6e38\u620f\u5df2\u7ecf\u53ef\u4ee5\u5373\u65f6\u5b58\u6863\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 5:
                            if (ServerVerifier.send(buttonOk,
                                    buttonLeft,
                                    buttonHelp)) {
                                canvasState = 18;
                                // Purchases 5 and 6 set the shop entry 4 tier to 1 and 2.
                                elapsedFrames = 1;
                                messenger
                                        .showMessage("\u6218\u529b\u83b7\u5f97\u4ee5\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a2\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 6:
                            if (ServerVerifier.send(buttonOk,
                                    buttonLeft,
                                    buttonHelp)) {
                                canvasState = 18;
                                elapsedFrames = 2;
                                messenger
                                        .showMessage("\u6218\u529b\u83b7\u5f97\u4ee5\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a5\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 7:
                            if (ServerVerifier.send(buttonOk,
                                    buttonLeft,
                                    buttonHelp)) {
                                canvasState = 18;
                                // Each party index gets two levelUp calls, so 3 members receive 6
                                // calls in all.
                                for (int i = 0; i < effectPool.count; i++) {
                                    levelUp(i);
                                    levelUp(i);
                                }

                                messenger
                                        .showMessage("\u5168\u89d2\u8272\u7b49\u7ea7\u63d0\u53472\u7ea7\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 8:
                            // From purchase 8 onward the second argument set, buttonRight and
                            // buttonCancel, is sent.
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                // Five separate random draws are added one at a time, so the same
                                // item number can be granted more than once.
                                for (int i = 0; i < 5; i++) {
                                    int itemNo = 0;
                                    itemNo = ImageUtil.randomInt(0, 47);
                                    messenger
                                            .addItem(itemNo, 1, false);

                                }
                                messenger
                                        .showMessage("\u5df2\u6210\u529f\u8d2d\u4e70\u300a\u9a91\u58eb\u300b\u5e78\u798f\u5927\u793c\u5305\uff0c\u5f97\u52305\u6837\u7269\u54c1\u8bf7\u67e5\u6536"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 9:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                // On success the stat columns are copied for each member's roleId
                                // and the battle resets. canvasState stays 124, and only the break
                                // stops execution from falling into case 10.
                                int num = 0;
                                for (int i = 0; i < effectPool.size(); i++) {
                                    num = ((Unit) effectPool.get(i)).roleId;
                                    statTable[num][0] = statTable[num][6];
                                    statTable[num][1] = statTable[num][7];
                                }
                                battle.resetBattle();
                                break;
                            } else {
                                // On failure the end script runs and the battle is exited. The
                                // method returns at once, so the confirm and scroll checks below
                                // are skipped this frame.
                                messenger
                                        .runScript("/end.s");
                                canvasState = 18;
                                battle.exitBattle();
                                endMenu = null;
                                return;
                            }
                        case 10:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                // Purchases 10-15 each add one equipment piece with ids 2, 5, 8,
                                // 11, 14 and 17, a step of 3 per purchase.
                                messenger.addEquipment(2, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 11:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                messenger.addEquipment(5, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 12:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                messenger.addEquipment(8, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 13:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                messenger.addEquipment(11, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 14:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                messenger.addEquipment(14, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 15:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                messenger.addEquipment(17, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 16:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                // The persisted tankNum counter is read, raised by 2 and written
                                // back. For example, a stored 3 becomes 5.
                                int tank = DialogBox
                                        .loadInt("tankNum");
                                tank = tank + 2;
                                DialogBox
                                        .saveInt("tankNum",
                                                tank);
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 17:
                            if (ServerVerifier.send(buttonOk,
                                    buttonLeft,
                                    buttonHelp)) {
                                canvasState = 18;
                                // Success sets hasPermission, which changes how shop entry 9
                                // behaves.
                                hasPermission = true;
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 18:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                // Grants 20000 gold with no confirmation message on success.
                                messenger.addGold(20000, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .showMessage("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Confirm on the result screen: for purchase 9 it ends the battle the same way a
                // failed purchase does; for any other purchase it goes back to the detail screen
                // 115.
                if (isConfirmPressed()) {
                    if (itemIndex == 9) {
                        messenger
                                .runScript("/end.s");
                        canvasState = 18;
                        battle.exitBattle();
                        endMenu = null;
                        return;
                    } else {
                        canvasState = 115;
                    }
                }

                // The scroll keys move scrollY by one per frame within 0..scrollMax.
                if (canScrollUp()) {
                    if (scrollY > 0)
                        scrollY--;
                }

                if (canScrollDown()) {
                    if (scrollY < scrollMax)
                        scrollY++;
                }
                break;
            }
            case 111: {
                menuGroup.firstPage.update();
                if (isConfirmPressed()) {
                    menuGroup.firstPage = null;
                    menuGroup.middlePage.open();
                    canvasState = 112;
                }
                break;
            }
            case 112: {
                menuGroup.middlePage.update();
                if (isConfirmPressed()) {
                    menuGroup.middlePage = null;
                    menuGroup.finalPage.open();
                    canvasState = 109;
                }
                break;
            }
            case 114: {
                if (isAnyActionPressed()) {
                    // The menu selection is cast to byte before it is stored in selectedIndex.
                    selectedIndex = (byte) shopMenu
                            .getSelection();
                    if (selectedIndex == 0) {
                        openStoryMenu();
                    } else {
                        // entries already bought to their highest level do nothing
                        if (selectedIndex == 1 && choice == 2) {
                            // The early returns also skip shopMenu.update for that frame, so the
                            // refused entry stays highlighted.
                            return;
                        }

                        if (selectedIndex == 2
                                && goldBonus == 2) {
                            return;
                        }

                        if (selectedIndex == 3 && hasMore) {
                            return;
                        }
                        if (selectedIndex == 4
                                && elapsedFrames == 2) {
                            return;
                        }

                        // Entry 5 is the reverse case: it is refused until cutsceneOver becomes
                        // true.
                        if (selectedIndex == 5 && !cutsceneOver) {
                            return;
                        }
                        // Entry 7 opens the sell menu. Entry 9 opens the encounter menu only once
                        // hasPermission is set; without it, entry 9 falls through to the normal
                        // detail menu like the other entries.
                        if (selectedIndex == 7) {
                            openSellMenu();
                        } else if (selectedIndex == 9 && hasPermission) {
                            openEncounterMenu();
                        } else {
                            openShopMenu();
                        }
                    }
                }

                // The shop menu is updated even in a frame where a sub-menu was just opened.
                // Confirm drops the shop and returns to the map.
                shopMenu.update();
                if (isConfirmPressed()) {
                    shopMenu = null;
                    canvasState = 18;
                }
                break;
            }
            case 115: {
                if (isAnyActionPressed()) {
                    // parm is the detail row. For most entries, row 0 shows a description, row 1
                    // shows an explanation and row 2 returns to the shop.
                    int parm = shopDetailMenu.getSelection();
                    // Description numbers by entry: entry 1 uses 0 or 1, entry 2 uses 2 or 3,
                    // entry 3 uses 4, entry 4 uses 5 or 6, entry 5 uses 7, entry 6 uses 8, entry 7
                    // uses 10-15, entry 8 uses 16, entry 9 uses 17 and entry 10 uses 18.
                    // Description 9 belongs to the end menu.
                    switch (selectedIndex) {
                        case 1:
                            switch (parm) {
                                case 0:
                                    // The description and message follow the current tier. Tier 2
                                    // shows nothing, but the shop already refuses entry 1 at that
                                    // tier.
                                    if (choice == 0) {
                                        showItemDesc(0);
                                    } else if (choice == 1) {
                                        showItemDesc(1);
                                    }
                                    break;
                                case 1:
                                    if (choice == 0) {
                                        messenger
                                                .showMessage("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u7ecf\u9a8c\u503c\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff01"
                                                        , 0, true, false);
                                    } else if (choice == 1) {
                                        messenger
                                                .showMessage("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u7ecf\u9a8c\u503c\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76845\u500d\uff01"
                                                        , 0, true, false);
                                    }
                                    break;
                                case 2:
                                    // Going back drops the detail menu and reopens the shop.
                                    shopDetailMenu = null;
                                    shopMenu.open();
                                    canvasState = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (parm) {
                                case 0:
                                    // At tier 0 or 1 the description and message follow goldBonus;
                                    // tier 2 is refused upstream in the same way.
                                    if (goldBonus == 0) {
                                        showItemDesc(2);
                                    } else if (goldBonus == 1) {
                                        showItemDesc(3);
                                    }
                                    break;
                                case 1:
                                    if (goldBonus == 0) {
                                        messenger
                                                .showMessage("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u91d1\u94b1\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff01"
                                                        , 0, true, false);
                                    } else if (goldBonus == 1) {
                                        messenger
                                                .showMessage("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u91d1\u94b1\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76845\u500d\uff01"
                                                        , 0, true, false);
                                    }
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.open();
                                    canvasState = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (parm) {
                                case 0:
                                    showItemDesc(4);
                                    break;
                                case 1:
                                    messenger
                                            .showMessage("\u5c06\u83b7\u5f97\u7684\u5373\u65f6\u5b58\u6863\u7684\u529f\u80fd\uff01"
                                                    , 0, true, false);
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.open();
                                    canvasState = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            // The entry 4 tier is kept in elapsedFrames, using the same 0, 1, 2
                            // pattern as entries 1 and 2.
                            switch (parm) {
                                case 0:
                                    if (elapsedFrames == 0) {
                                        showItemDesc(5);
                                    } else if (elapsedFrames == 1) {
                                        showItemDesc(6);
                                    }
                                    break;
                                case 1:
                                    if (elapsedFrames == 0) {
                                        messenger
                                                .showMessage("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u6218\u529b\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff01"
                                                        , 0, true, false);
                                    } else if (elapsedFrames == 1) {
                                        messenger
                                                .showMessage("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u6218\u529b\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76845\u500d\uff01"
                                                        , 0, true, false);
                                    }
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.open();
                                    canvasState = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (parm) {
                                case 0:
                                    showItemDesc(7);
                                    break;
                                case 1:
                                    messenger
                                            .showMessage("\u5c06\u5168\u4f53\u89d2\u8272\u7b49\u7ea7\u63d0\u53472\u7ea7"
                                                    , 0, true, false);
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.open();
                                    canvasState = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (parm) {
                                case 0:
                                    showItemDesc(8);
                                    break;
                                case 1:
                                    messenger
                                            .showMessage("\u8d2d\u4e70\u300a\u9a91\u58eb\u300b\u5e78\u798f\u5927\u793c\u5305\uff0c\u968f\u673a\u83b7\u5f975\u4ef6\u7269\u54c1\u9053\u5177"
                                                    , 0, true, false);
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.open();
                                    canvasState = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 7:
                            // Entry 7 has eight rows: six descriptions, one message on row 6, and
                            // the return on row 7.
                            switch (parm) {
                                case 0:
                                    showItemDesc(10);
                                    break;
                                case 1:
                                    showItemDesc(11);
                                    break;
                                case 2:
                                    showItemDesc(12);
                                    break;
                                case 3:
                                    showItemDesc(13);
                                    break;
                                case 4:
                                    showItemDesc(14);
                                    break;
                                case 5:
                                    showItemDesc(15);
                                    break;
                                case 6:
                                    messenger
                                            .showMessage("\u8d2d\u4e70\u9876\u7ea7\u9b54\u77f3\u4e00\u9897"
                                                    , 0, true, false);
                                    break;
                                case 7:
                                    shopDetailMenu = null;
                                    shopMenu.open();
                                    canvasState = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            switch (parm) {
                                case 0:
                                    showItemDesc(16);
                                    break;
                                case 1:
                                    messenger
                                            .showMessage("\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5c06\u5f97\u5230\u6728\u677f2\u5757"
                                                    , 0, true, false);
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.open();
                                    canvasState = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            // Entry 9 rows depend on hasPermission. Before purchase, row 0 is a
                            // description and row 1 a message. After purchase, row 0 toggles the
                            // switch and row 1 explains it.
                            switch (parm) {
                                case 0:
                                    if (hasPermission) {
                                        // toggle the encounter switch and update its menu label
                                        if (encounterEnabled) {
                                            // The toggle rewrites the shop's item 9 label to match
                                            // the new state, then returns to the shop so the new
                                            // label is shown.
                                            encounterEnabled = false;
                                            shopMenu.items[9] = "\u9047\u654c\u5f00\u5173(\u5df2\u5173\u95ed)";
                                        } else {
                                            encounterEnabled = true;
                                            shopMenu.items[9] = "\u9047\u654c\u5f00\u5173(\u5df2\u5f00\u542f)";
                                        }
                                        shopDetailMenu = null;
                                        shopMenu.open();
                                        canvasState = 114;
                                    } else {
                                        // Without the permission, description 17 offers the
                                        // purchase.
                                        showItemDesc(17);
                                    }
                                    break;
                                case 1:
                                    if (hasPermission) {
                                        messenger
                                                .showMessage("\u5f00\u542f\u9047\u654c\u5f00\u5173\u9047\u5230\u654c\u4eba\u5c06\u4e0d\u4f1a\u8fdb\u5165\u6218\u6597\uff0c\u5173\u95ed\u56de\u590d\u6b63\u5e38"
                                                        , 0, true, false);
                                    } else {
                                        messenger
                                                .showMessage("\u8d2d\u4e70\u9047\u654c\u5f00\u5173\u529f\u80fd"
                                                        , 0, true, false);
                                    }
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.open();
                                    canvasState = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            switch (parm) {
                                case 0:
                                    showItemDesc(18);
                                    break;
                                case 1:
                                    messenger
                                            .showMessage("\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5c06\u5f97\u523020000G"
                                                    , 0, true, false);
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.open();
                                    canvasState = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;

                    }
                }
                // A row in this frame may have set shopDetailMenu to null, so the update is
                // guarded.
                if (shopDetailMenu != null) {
                    shopDetailMenu.update();
                }

                // Confirm always returns to the shop from any detail row.
                if (isConfirmPressed()) {
                    shopDetailMenu = null;
                    shopMenu.open();
                    canvasState = 114;
                }
                break;
            }
            case 116: {
                if (isAnyActionPressed()) {
                    // Row 0 shows description 9. Row 1 runs the end script and exits the battle,
                    // then returns before the guarded update because endMenu is now null.
                    switch (endMenu.getSelection()) {
                        case 0:
                            showItemDesc(9);
                            break;
                        case 1:
                            messenger
                                    .runScript("/end.s");
                            canvasState = 18;
                            battle.exitBattle();
                            endMenu = null;
                            return;
                        default:
                            break;
                    }

                }
                // endMenu may have been cleared earlier in this frame, so the update is guarded.
                if (endMenu != null) {
                    endMenu.update();
                }
                break;
            }
            case 125: {
                if (isAnyActionPressed()) {
                    // Rows 0 and 1 show fixed explanations, row 2 adds score to a label, row 3
                    // puts comboCount between two fixed texts, and row 4 returns to the shop.
                    switch (buyPanel.getSelection()) {
                        case 0:
                            messenger
                                    .showMessage("\u5728\u6e38\u620f\u4e2d\u53d1\u9001\u4e94\u6b21\u77ed\u4fe1\u83b7\u5f971\u4e2aUI\u5e01\uff0c\u53d1\u900110\u6b21\u5f972\u4e2aUI\u5e01\uff0c20\u6b21\u5f9710\u4e2aUI\u5e01\uff0c50\u6b21\u5f97100\u4e2aUI\u5e01"
                                            , 0, true, false);
                            break;
                        case 1:
                            messenger
                                    .showMessage("\u5728\u6e38\u620f\u4e2d\u53ef\u4ee5\u4f7f\u7528UI\u5e01\u83b7\u5f97\u539f\u672c\u5fc5\u987b\u901a\u8fc7\u53d1\u9001\u77ed\u4fe1\u624d\u80fd\u83b7\u5f97\u7684\u5956\u52b1\uff0c\u4f7f\u7528\u65f6\u4e0d\u9700\u8981\u7279\u610f\u9009\u62e9\uff0c\u7cfb\u7edf\u4f1a\u4f18\u5148\u9009\u62e9\u6263\u9664UI\u5e01"
                                            , 0, true, false);
                            break;
                        case 2:
                            messenger
                                    .showMessage(new StringBuffer().append(
                                            "UI\u5e01\uff1a").append(score)
                                            .toString(), 0, true, false);
                            break;
                        case 3:
                            messenger
                                    .showMessage(new StringBuffer().append(
                                            "\u5df2\u53d1\u9001").append(
                                            comboCount).append("\u6761\u77ed\u4fe1")
                                            .toString(), 0, true, false);
                            break;
                        case 4:
                            // Row 4 and confirm both drop buyPanel and reopen the shop in state
                            // 114.
                            buyPanel = null;
                            shopMenu.open();
                            canvasState = 114;
                            break;
                        default:
                            break;
                    }
                }

                // buyPanel may have been set to null by row 4 this frame, so the update is
                // guarded.
                if (buyPanel != null) {
                    buyPanel.update();
                }
                if (isConfirmPressed()) {
                    buyPanel = null;
                    shopMenu.open();
                    canvasState = 114;
                }
                break;
            }
            case 127: {
                if (isConfirmPressed()) {
                    // Music restarts only when sound is on: track 2 while inBattle, otherwise
                    // track 1.
                    if (introStep != 0) {
                        if (inBattle) {
                            playMusic(2);
                        } else {
                            playMusic(1);
                        }
                    }
                    // Returns to the screen code stored in flag.
                    canvasState = flag;
                }
                break;
            }
            // Unhandled codes, such as the initial -1 and the 124 left by state 110, take no input
            // until other code changes canvasState.
            default:
                break;
        }
    }
}
