/*
 * Declares the shared state of a full-screen game canvas: fonts, images, menus, object lists for
 * actors, the party and beaten chasers, and fixed Chinese text tables for menus, shops, elemental stones
 * and experience-bonus prompts. Most of the state is static, so every instance reads and writes
 * the same score, hero, camera position and lists. Several tables run in parallel and are looked
 * up by the same index, so their order has to stay in step.
 */
/*
 * Sets up the game's full-screen canvas. The constructor fills the string and animation tables,
 * builds the dialog, battle and menu helpers, and starts the game thread. It then reads four
 * binary resource tables into static arrays shared with Unit, Fighter, Effect and BattleScene, and
 * loads the startup images. Each table loader reads a count followed by fixed-layout records whose
 * width comes from a static byte column count; on a read failure it prints the stack trace and
 * keeps whatever it had filled so far. A one-byte settings record lives in the GameSet record
 * store, and canvasState goes from -1 to 0 once loading finishes and to 127 while the canvas is
 * hidden.
 */
/*
 * Runs the game's main canvas: a thread loop in run calls stepState, then updateGame and
 * refreshScreen, and sleeps so each frame takes at least frameDelay milliseconds. The static
 * canvasState picks which branch updateGame and the draw helpers take, and it moves from loading
 * (-1) to menu (1) to stage setup (2) and on into world and battle states. Images, hero, actor and
 * respawn lists, score and tables are mostly static, so they outlive a single stage and are shared
 * across calls. loadResources must run before the menu drawing, and enterStage calls initGame,
 * which either starts the opening script or loads a save.
 */
/*
 * Runs the game's main canvas. It holds the shared state for hero rows 0 to 2 (stats, experience,
 * item slots, skills), grows their stats on level-up, moves the player into a map and reads input
 * through DeviceCheck. It also saves and restores the whole state in a record store. Column 8 of
 * statTable is the level, which calcUpgradeCost, levelUp and initCharacter all read. saveGame and
 * loadGame must write and read fields in exactly the same order, one record per store named
 * "knight" plus the slot index.
 */
/*
 * Reads one frame of key input for a full-screen game canvas and moves the game between its
 * screens. stepState switches on the static screen code canvasState, tests the key predicates,
 * updates the Menu that belongs to that screen and assigns a new code that takes effect on the
 * next call. Screens share their progress through fields: the title cursor, help paging, shop
 * purchase tiers, sound level and return codes such as returnState and stateBeforeHide. Each screen's Menu is opened
 * before its code is entered and set to null here when the screen is left, so a screen may only be
 * entered after its Menu has been created.
 */
/*
 * Runs a full-screen game canvas with its own thread. It handles menu events for the shop, save
 * slots, crafting, battle commands and equipping, plus the key input for the party status screens.
 * The code shares static state throughout: canvasState picks the active screen, and handlers
 * switch screens by assigning to it. partyMembers holds the party units, itemCounts holds item
 * counts by item id, statTable holds each hero job's stats, and equippedItems holds each job's
 * equipped items. Sub-menus set returnState, and goBack later uses it to restore the screen they came
 * from. loadSaveSlot walks a save record only to recover the saved name for a slot label.
 */
/*
 * Runs a full-screen game canvas and holds the game's shared state: screen size, camera offset,
 * the actor, respawn and party lists, and a static cache of images and animations keyed by
 * resource path. Each menu opener builds and configures a Menu, then stores the previous state in
 * returnState and the new one in canvasState. drawSoftKeys reads canvasState to choose the soft-key
 * labels. Image loaders fill fields before a screen is shown, and releaseImages nulls them so
 * ImageUtil can reclaim memory. Each frame, drawActors depth-sorts the actors and draws them
 * relative to the camera.
 */
/*
 * Draws every screen of the game on a fixed 240 by 320 canvas. What it paints depends on the
 * shared static canvasState and, in some states, on returnState, statusTab and inBattle. paint2 makes two
 * passes over canvasState: the first paints full-screen backgrounds (the backdrop with actors and
 * particle bursts, the exit and ending pages, the logo sequence, the sound prompt), and the
 * second lays menus and panels over them. Effect sprites and the battle scene are drawn between
 * the two passes, and soft keys and a white flash come last. The party-status helpers all place
 * the tab bar, portrait and stat column inside one panel rectangle given by originX, originY2,
 * screenWidth and screenHeight.
 */
/*
 * Draws the game's menu and inventory screens: equipment slot panels, four-cell scrolling item
 * strips, an item/quantity table, a two-button confirm bar, a vertical command menu, bars, framed
 * tiled panels and a message box that types its text out. Every method positions its output from
 * the shared screen origin (originX, originY2) and size, and draws frames cut from shared sprite
 * sheets. The selection fields cursorPos, statusTab, listIndex and pickListOpen decide which slot, row or
 * cursor is highlighted, and animFrame animates the cursors. drawTiledPanel is the common base:
 * drawStretchedFrame draws a border, then 16x16 tiles fill the inside. drawMessageBox changes its
 * own typing state on every call, so text only advances when it is repainted again and again.
 */
/*
 * Implements a full-screen Nokia canvas for a tile-based game: it draws numbers and panels, moves
 * the hero across a tile backdrop with the camera following, and applies equipment changes to
 * party stats. Hero movement runs handleKeys, then moveHero, then canMove, which tests tiles and
 * other actors. When the way is blocked, findFreeSide looks for a side to slide around.
 * setHeroDirection then steps the hero and recentres the camera. canMove leaves its results in
 * shared fields (bumpScriptPending, hasTarget, blockedByOther, collided, bumpedUnitName, hitName) that later
 * calls read. Equipping goes through fillSlot, which strips skills tied to the old item before
 * storing the new one.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.rms.RecordStore;
import com.dobetter.client.GameMidlet;
import javax.microedition.lcdui.Graphics;

/**
 * Extends the Nokia FullCanvas, which draws over the whole display with no command area, and
 * implements Runnable so an instance can be passed to a Thread such as the gameThread field.
 */
/**
 * The constructor hands this object to a new Thread, so run() executes on that thread while the
 * platform delivers paint, key and visibility callbacks separately.
 */
/**
 * Draws itself as a full-screen canvas and runs its own frame loop; the static fields such as
 * score, hero, actorList and statTable can be reached without an instance.
 */
public class GameScreen extends FullCanvas implements Runnable {
    boolean isRunning = false;
    /**
     * Screen code that states 5, 6 and 33 return to on confirm; the help screen sets it to 10
     * before it goes to the map.
     */
    /**
     * Screen to return to when a sub-menu closes. goBack treats 112, 6 and 9 specially and copies
     * any other value straight into canvasState.
     */
    /**
     * Holds the state to fall back to; most menu openers copy canvasState here before switching,
     * and others set a fixed value.
     */
    /**
     * Sub-state read alongside canvasState; paint2 checks the values 1, 7 and 9 to decide which
     * overlays to draw in states 33, 11 and 12.
     */
    static byte returnState;
    /**
     * Starts at -1 before any screen state is assigned; it is public and static, so any class can
     * read or change it.
     */
    /**
     * Lifecycle marker: -1 until loadImages finishes, 0 after that, and 127 while the canvas is
     * hidden; hideNotify keeps the value from before hiding in stateBeforeHide.
     */
    /**
     * Starts at -1 and is set to 1 by loadResources, to 2 by initGame, to 38 after the splash count
     * and to 18 once a state-23 scroll ends.
     */
    /**
     * Starts at -1; isSelectPressed and isConfirmPressed compare it against 127 and 10 to let keys
     * through while bossMode is on.
     */
    /**
     * Screen code that stepState dispatches on. The initial -1 matches no case, so no input is
     * handled until other code assigns a real screen.
     */
    /**
     * Current screen state, starting at -1. Every handler changes screens only by writing this
     * field.
     */
    /**
     * Current screen state, assigned by each open method and switched on by drawSoftKeys; -1
     * matches none of its cases, so no soft keys show.
     */
    /**
     * Chooses the current screen in both switches of paint2; -1 matches no case, so only effect
     * sprites, soft keys and any battle or flash are drawn.
     */
    /**
     * drawItemTable stretches the table body below the third row only when this equals 7.
     */ // 画面状态
    public static byte canvasState = -1;
    /**
     * Screen code that state 127 returns to when confirm is pressed.
     */
    public static byte stateBeforeHide;
    /**
     * In Font.getFont(face, style, size), 0 is the system face with plain style; size 8 is
     * SIZE_SMALL, 0 is SIZE_MEDIUM and 16 is SIZE_LARGE.
     */
    /**
     * MIDP constants: system face, plain style, small size; fontHeight below is cached once from it
     * for all layout maths.
     */
    /**
     * The MIDP constants used are face 0 (system), style 0 (plain) and sizes 8, 0 and 16 (small,
     * medium, large).
     */
    // 游戏画面
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font defaultFont = Font.getFont(0, 0, 0);
    public static final Font largeFont = Font.getFont(0, 0, 16);
    /**
     * Measured once when the class loads, so it is always the small font's line height, even for
     * text drawn in the larger fonts.
     */
    /**
     * Read once from smallFont and used for text layout in showItemDesc and drawSoftKeys.
     */
    /**
     * Static field read through a null cast; Java resolves it by the declared type, so nothing is
     * dereferenced. Used to place text one or two lines above the bottom edge.
     */
    // 字体高度
    static final int fontHeight = smallFont.getHeight();
    Animation descriptionBox;
    Thread gameThread;
    /**
     * Holds the EffectSprite bursts added in paint2; every entry is painted after the first
     * switch, over the backdrop layers.
     */
    ObjectList spriteList = new ObjectList(20);
    /**
     * Five slots, each set to -1 through a byte cast.
     */
    byte[] keyStates = {-1, -1, -1, -1, -1};
    /**
     * Count of revealed lines on the current help page: 0 before the reveal, then 2, or 1 when
     * only one help line is left.
     */
    /**
     * Typing phase of drawMessageBox: 0 types the first line, 1 types the second, 2 shows both in
     * full.
     */
    byte revealPhase;
    byte defaultLevel = 1;
    byte index;
    /**
     * Tab index on the status screen, cycled through 0..4 in handleActionKey. Tab 1 works with
     * equipChoices and tab 2 with stoneChoices, both in the key handler and in the equip menu branch of
     * onMenuEvent.
     */
    /**
     * Index of the selected tab in the party panel: 0 to 3 show the status page with tab-specific
     * content, and 4 shows the menu instead.
     */
    /**
     * Chooses which slot panel shows the cursorPos cursor: 1 for drawEquipSlots, 2 for drawStoneSlots.
     */
    byte statusTab;
    /**
     * Sound level kept between 0 and 1 by the sound screen. State 38 sets it to 0 or 1 before
     * applySoundChoice. State 127 restarts music only when it is nonzero.
     */
    static byte soundLevel;
    int frame;
    public static int score;
    public static int comboCount;
    /**
     * Being final with no initializer, this must be assigned exactly once in every constructor;
     * the same holds for appName, appVersion and centerOffset.
     */
    final int canvasHeight;
    /**
     * originX, originY2, screenWidth and screenHeight form the panel rectangle that every
     * party-status helper draws inside.
     */
    // 起点X坐标
    static int originX = 0;
    // 起点Y坐标
    static int originY2 = 0;
    // 屏幕宽度
    static int screenWidth;
    // 屏幕高度
    static int screenHeight;
    static int counter;
    static int bottomMargin;
    /**
     * Milliseconds per frame for run; the same value is also subtracted from timed actors' timeLeft
     * and added to waitElapsed in state 11.
     */
    static int frameDelay;
    int scrollOffset;
    int wrapMargin;
    /**
     * Reset to 0 each time the help screen moves on to its next pair of lines.
     */
    /**
     * Number of characters of the current help line already shown by drawMessageBox; reset to 0 when
     * a line is complete.
     */
    int revealedChars;
    int offsetY;
    /**
     * Title cursor value from before the last up or down move.
     */
    int previousIndex;
    /**
     * Title menu cursor, kept in 0..6 by wrapping at both ends.
     */
    int cursorIndex;
    /**
     * Vertical offset added to the page-done arrow in drawMessageBox.
     */
    int pageArrowOffset = 0;
    /**
     * State 11 ignores the action key while this is above zero.
     */
    int waitDuration;
    int waitElapsed;
    /**
     * Index in helpLines of the first line of the current message page.
     */
    int pageStartLine;
    int boxY;
    int heroStepCount;
    /**
     * markerFrame steps 0..markerFrameCount-1 and wraps once per world tick.
     */
    /**
     * In drawActors, markerFrame picks the frame within the current animation step, and
     * markerFrameCount is set from that step's frame value.
     */
    byte markerFrame;
    byte markerFrameCount;
    int sidestepDirection;
    boolean blocked;
    boolean hasTarget;
    boolean blockedByOther;
    boolean bumpScriptPending;
    boolean inBattle;
    /**
     * Tells whether the current help page has been revealed, so that the next action press moves
     * on to the next page instead.
     */
    // 显示文字是否已经全部显示
    boolean pageRevealed;
    boolean pressedCancel;
    boolean quitRequested;
    boolean autoScrollDone;
    boolean scrollLocked;
    /**
     * drawMenu draws the pointer beside the selected entry only while this is true.
     */
    boolean tabEntered;
    /**
     * When true, the strips draw their selection cursor and drawItemTable adds the button bar.
     */
    boolean pickListOpen;
    boolean clearBackground;
    /**
     * This method only ever sets these four flags to true, when the map screen turns the hero to
     * directions 0, 1, 2 and 3 in turn. Clearing them is left to the code that reads them.
     */
    /**
     * handleKeys reads these four flags as direction requests 0, 3, 2 and 1, in that order, so
     * only the first true one is acted on.
     */
    static boolean walkUpRequested;
    static boolean walkDownRequested;
    static boolean walkLeftRequested;
    static boolean walkRightRequested;
    public static String mapPath;
    String askPrompt;
    String slotInfoText;
    String infoText;
    String speakerName;
    String awaitedMoverName;
    String[] menuItems;
    /**
     * Info text wrapped for state 3; the wrap happens when a title entry is chosen and the display
     * starts at scrollOffset 0.
     */
    String[] descriptionLines;
    static String[] labels;
    /**
     * Help text that state 10 pages through two lines at a time.
     */
    // 分行显示的文字
    static String[] helpLines;
    private boolean fromTitleMenu;
    /**
     * Two newline-separated pages: index 0 gives the story introduction and the controls, and
     * index 1 gives the company information. The leading blank lines push each page's text down
     * from the top.
     */
    final static String[] infoTexts = {
            " \n\n\n\n-游戏简介:   \n 卡瑞恩帝国的王子杰里在和邻国的战斗中失踪了,"
                    + "一个年纪长相和王子相似的人——贝拉达·斯特恩,为了调查父亲被杀的真相他假扮王子去了王宫，"
                    + "在王都里展开了一连串的调查，真相慢慢的浮出水面，而他的真正身份也在这一刻被揭穿。"
                    + "王子的命运究竟如何呢？快进入《战骑组合之无敌年代》的游戏世界吧。 \n" + "- 操作方法 -\n" + "人物移动：\n"
                    + "    导航键 及 2,4,6,8键\n" + "\n" + "游戏菜单及确定：\n" + "    左软键\n" + "\n" + "取消：\n" + "  右软键\n" + "\n"
                    + "对话：\n" + "数字键5及确定键",
            " \n\n\n" + "- 公司信息 -\n" + "\n" + "名称:示例游戏公司\n" + "简称:示例游戏\n" + "客服邮箱： service@studio.example\n"
                    + "客服电话：010-55500000", };
    static String noTaskText = "\u6682\u65e0\u4efb\u52a1";
    /**
     * Six pause-menu entries in order: continue, save, load, settings, hints, return to main menu.
     */
    final static String[] mainMenuLabels = { "继续游戏", "保存游戏", "读取游戏", "游戏设置", "天书指点", "返回主菜单" };
    final static String[] soundLabels = new String[]{"\u97f3\u6548\uff1a"};
    final static String[] tabLabels = { "属性", "物品", "技能", "任务", "系统" };
    /**
     * Index 0 is "off" and index 1 is "on", so a setting stored as 0 or 1 can index this array
     * directly.
     */
    final static String[] onOffLabels = { "关", "开" };
    final static String[] suitTexts = { "天罡套装集齐！\n属性增加！", "云霞套装集齐！\n属性增加！", "御风套装集齐！\n属性增加！" };
    /**
     * Eighteen names grouped as six elements times three tiers (base, middle, top), in the order
     * earth, water, fire, metal, light, dark. The index is element*3 + tier; for example water (1)
     * at the middle tier (1) gives 1*3+1 = 4, which is 水之意.
     */
    final static String[] elementNames = { "地之本", "地之意", "地之极", "水之本", "水之意", "水之极", "火之本", "火之意",
            "火之极", "金之本", "金之意", "金之极", "光之本", "光之意", "光之极", "暗之本", "暗之意", "暗之极" };
    /**
     * Parallel to elementNames, one description per index, and each gives that stone's shard cost
     * for synthesis. Inserting or reordering an entry here without the same change to elementNames
     * makes names and descriptions disagree.
     */
    final static String[] elementDescs = {
            "初级的地属性魔石，具有低级的属性能力。可以由100个地属性的魔石晶体碎片合成。",
            "中级的地属性魔石，中等属性能力，由1枚地之本和320个地属性的魔石晶体碎片合成。",
            "高级的地属性魔石，具有较高的属性能力，由1枚地之意和600个地属性的魔石晶体碎片合成。",
            "初级的水属性魔石，具有低级的属性能力。可以由100个水属性的魔石晶体碎片合成。",
            "中级的水属性魔石，中等属性能力，由1枚水之本和320个水属性的魔石晶体碎片合成。",
            "高级的水属性魔石，具有较高的属性能力，由1枚水之意和600个水属性的魔石晶体碎片合成。",
            "初级的火属性魔石，具有低级的属性能力。可以由100个火属性的魔石晶体碎片合成。",
            "中级的火属性魔石，中等属性能力，由1枚火之本和320个火属性的魔石晶体碎片合成。",
            "高级的火属性魔石，具有较高的属性能力，由1枚火之意和600个火属性的魔石晶体碎片合成。",
            "初级的金属性魔石，具有低级的属性能力。可以由100个金属性的魔石晶体碎片合成。",
            "中级的金属性魔石，中等属性能力，由1枚金之本和320个金属性的魔石晶体碎片合成。",
            "高级的金属性魔石，具有较高的属性能力，由1枚金之意和600个金属性的魔石晶体碎片合成。",
            "初级的光属性魔石，具有低级的属性能力。可以由230个光属性的魔石晶体碎片合成。",
            "中级的光属性魔石，中等属性能力，由1枚光之本和500个光属性的魔石晶体碎片合成。",
            "高级的光属性魔石，具有较高的属性能力，由1枚光之意和1000个光属性的魔石晶体碎片合成。",
            "初级的暗属性魔石，具有低级的属性能力。可以由300个暗属性的魔石晶体碎片合成。",
            "中级的暗属性魔石，中等属性能力，由1枚暗之本和700个暗属性的魔石晶体碎片合成。",
            "高级的暗属性魔石，具有较高的属性能力，由1枚暗之意和1200个暗属性的魔石晶体碎片合成。",

    };
    /**
     * Same element order as elementNames, so the shard for stone index i is at i/3; for example
     * 4/3 = 1 gives the water shard.
     */
    final static String[] shardNames = { "地属性魔石碎片", "水属性魔石碎片", "火属性魔石碎片", "金属性魔石碎片", "光属性魔石碎片", "暗属性魔石碎片", };
    /**
     * Three null entries until filled, one per save slot labelled in archiveLabels.
     */
    /**
     * One display label per save slot, written by loadSaveSlot.
     */
    static String[] slotLabels = new String[3];
    final static String[] equipmentItems = { "购买装备", "卖出装备" };
    final static String[] potionItems = { "购买道具", "卖出道具" };
    /**
     * The buy and sell option arrays both put the action at 0, the description at 1 and cancel at
     * 2, so one handler can serve both by index.
     */
    static final String[] buyOptionTexts = { "购买", "说明", "取消" };
    static final String[] sellOptionTexts = { "卖出", "说明", "取消" };
    static final String[] equipOptionTexts = { "选择装备", "卸下装备" };
    /**
     * Index 0 says the retreat failed, and index 1 says retreat is not allowed.
     */
    static final String[] rollbackMessages = { "撤退失败！", "无法撤退！" };
    /**
     * Index 0 is the double-experience option and index 1 the quadruple one; smsText2 and
     * setExpSuccessText use the same indices for the matching prompt and confirmation.
     */
    static final String[] battleExpPurchaseOptions = { "双倍战斗经验奖励", "四倍战斗经验奖励" };
    static final String[] uiCoinPurchaseOptions = { "如何获得UI币", "UI币的作用", "UI币数量", "已发送短信", "返回" };
    /**
     * The SMS shop's rows (state 114), in the order state 115 switches on; entry 9 is the
     * encounter switch, whose label state 115 rewrites.
     */
    static final String[] smsShopItems = { "剧情及任务", "经验倍数", "金钱倍数", "即时存档", "战力倍数", "全员升两级", "随机礼包", "顶级魔石", "道具补给", "\u9047\u654c\u5f00\u5173(\u5df2\u5173\u95ed)", "金币20000G" };
    /**
     * Entries 0–5 are the top-tier stones in the shardNames element order, followed by description
     * at 6 and back at 7.
     */
    static final String[] elementPurchaseOptions = { "购买地之极", "购买水之极", "购买火之极", "购买金之极", "购买光之极", "购买暗之极", "说明", "返回", };
    static final String[] goddessOptions = { "永久开启御剑飞仙", "说明", "暂不开启" };
    static final String[] chooseRegion = { "进入", "说明", "离开" };
    static final String[] smsText2 = { "发送2条短信将战斗获得的经验值调整为初始设定值的2倍！", "发送一条短信将战斗获得的经验值调整为初始设定值的4倍！", };
    final static String[] setExpSuccessText = { "经验已调整为初始设定值的2倍，请继续游戏", "经验已调整为初始设定值的4倍，请继续游戏", };
    static boolean loadPersistedData = false;
    /**
     * Shop entry chosen in state 114. State 115 switches on it to decide what each detail row
     * does.
     */
    int selectedIndex;
    int difficulty;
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
    int descScroll;
    String inputText;
    String[] itemNames;
    String[] hintTexts;
    final String appName;
    final String appVersion;
    String[] descLines;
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
    int savedScore;
    static String bgmPath;
    Image logoImage;
    Image coverImage;
    static Image loadingImage;
    static Image delImage;
    Image bgImage;
    static Image frameImage;
    static Image faceImage;
    static Image digitImage;
    static Image imgFrame;
    static Image arrowRightImage;
    static Image arrowDown;
    static Image backImage;
    Image menuWordImage;
    Image optionBgImage;
    // 边缘条
    Image barImage;
    Image roleHeadImage;
    Image portraitImage;
    Image roleNameImage;
    Image roleImage;
    Image attrBgImage;
    Image attrWordImage;
    Image labelImage;
    Image armBorderImage;
    Image buttonImage;
    Image stoneFrameImage;
    Image dynFrameImage;
    Image systemWordImage;
    Image systemFrameImage;
    Image armIconImage;
    Image magicStoneImage;
    Image propFrameImage;
    Image buttonRowImage;
    // 瓷砖图片
    static Image tileImage;
    static Image talkFrameImage;
    // 边框背景
    static Image bgFrame;
    /**
     * Values 0 to 3 pick a portrait frame in drawMessageBox; any other value shows portraitImage
     * instead, if it is loaded.
     */
    int portraitIndex;
    final int centerOffset;
    int centerX;
    int centerY;
    int scrollX;
    /**
     * Scroll position of the purchase result screen, moved one step per key and kept between 0 and
     * scrollMax.
     */
    int scrollY;
    /**
     * One short per record from spr.tbd, at the same index as the entries in Unit.names,
     * Unit.spriteNames and Unit.descriptions.
     */
    static short[] unitSpeeds;
    /**
     * Per-fighter int rows from fightSpr.tbd; column 0 comes before the fighter name in the file
     * and columns 1 to fighterColumns - 1 come after it.
     */
    /**
     * fighterAttributes and itemProperties are indexed [cell][column] and read only through the two
     * getters below, which do no bounds checks.
     */
    static int[][] fighterAttributes;
    /**
     * Per-item short rows from item.tbd, itemColumns wide; column 0 is read before the item name
     * and the rest after it.
     */
    static short[][] itemProperties;
    /**
     * Item record count read first from item.tbd; it sets the size of every per-item array.
     */
    int itemCount;
    /**
     * fighterColumns, itemColumns and skillColumns are the column counts for the fighter, item and skill
     * tables. Each loader reads exactly that many numeric fields per record, so any change must
     * match the resource file's layout.
     */
    static byte fighterColumns = 7;
    static byte itemColumns = 13;
    static byte skillColumns = 8;
    /**
     * Frame counter read by the particle spawner, the loading-screen highlight and the blinking
     * frame in drawCharacterSelect.
     */
    /**
     * Cursor frames use animFrame / 3 as the frame column, so each frame lasts three ticks;
     * drawItemTable also uses animFrame % 4 to bob its arrows.
     */ // 动画帧
    static int animFrame;
    Image optionImage;
    Image arrowLeft;
    Backdrop backdrop;
    static int menuLevel = 0;
    /**
     * Shared player unit; enterMap adds it to both actorList and partyMembers, and saves store its
     * position and facing.
     */
    static Unit hero;
    /**
     * The static actor, party and respawn lists are created once per class, not per instance, so
     * they outlive any single canvas.
     */
    /**
     * Actors drawn each frame in depth order; releaseAll clears each one before emptying the list.
     */
    static ObjectList actorList = new ObjectList(40);
    /**
     * Its size is saved as the entry count; positions 1 to size-1 pair with partyNames and partyIds,
     * and index 0 is never written.
     */
    /**
     * Holds Units carrying an id that indexes statTable rows; purchase 7 levels up each index
     * below its count.
     */
    /**
     * Party units. getHero and selectedMember index into it, and its count bounds every hero cursor.
     */
    /**
     * updatePositionHistory leaves entry 0 in place; every later entry is moved to one of the
     * hero's past positions.
     */
    static ObjectList partyMembers = new ObjectList(3);
    /**
     * Holds Units whose timestamp is reset to the current time when the map is left with the
     * select key.
     */
    /**
     * Each unit's timer is replaced by the current time minus itself on leaving the status screen,
     * which switches the value between a start timestamp and an elapsed duration.
     */
    static ObjectList respawnQueue = new ObjectList(20);
    /**
     * Holds the negated top-left corner of the 240x320 view, set by centerCamera; isOnScreen
     * compares against the absolute values.
     */
    static int cameraX;
    static int cameraY;
    String currentMapName;
    /**
     * When set, the four direction checks answer false and select/confirm pass only in the listed
     * canvas states.
     */
    static boolean bossMode;
    /**
     * Compared with a Unit's targetName, and passed to DialogBox.findUnit, when the map screen
     * starts a conversation.
     */
    String hitName;
    String bumpedUnitName;
    boolean collided;
    boolean shaking;
    boolean flashing;
    int rowCount;
    static boolean touchEnabled = false;
    static boolean keyLocked = false;
    Image gameLogoImage;
    Image soundAskImage;
    Image endImage;
    Image battleBackground;
    Image heroFrame;
    Image headerImage;
    Image[] animFrames;
    int[] indexList;
    /**
     * Public and static, but frameTable copies its value when the object is built, so changing it
     * later does not alter rows that already exist.
     */
    public static int frameDuration = 40;
    /**
     * Row of frameTable drawn by drawLogoSequence; rows past 33 are never drawn.
     */
    public static int loopIndex = 0;
    long startTime;
    int[] logoYOffsets;
    int[] levelSteps;
    int[] logoImageKeys;
    int bufferLength;
    /**
     * Column 6 of each row is the per-frame sleep used by the state-37 sequence, and loopIndex
     * selects the row.
     */
    /**
     * Each row holds three pairs, one per logo slot: a frame code (-1 for an empty slot) and
     * then either a y offset or a logo image key.
     */
    int[][] frameTable;
    /**
     * When false, drawLogoSequence calls loadResources on every paint.
     */
    public static boolean logoPlaying = true;
    /**
     * Tile under the hero's centre on the last moveHero call, so a tile script fires only when the
     * hero enters a new tile.
     */
    int lastTileIndex;
    int savedCameraX;
    int savedCameraY;
    int savedHeroX;
    int savedHeroY;
    byte savedHeroDirection;
    int savedScrollX;
    int savedScrollY;
    /**
     * One Random shared by all code through this static field.
     */
    static Random random = new Random();
    static final String[] defaultTags = { "r0" };
    // 物品名称
    static String[] itemNames2;
    static String[] itemDescriptions;
    /**
     * The colors are 0xRRGGBB values and are not final, so any code can reassign them at run time.
     */
    static int colorOrange = 0xff9126;
    static int colorGreen = 0x00ff00;
    static int colorBlue = 0x0000ff;
    // 白色
    static int colorWhite = 0xffffff;
    static int backgroundColor = 0x000000;
    static int colorYellow = 0xffff00;
    static int colorRed = 0xff0000;
    /**
     * The statTable, characterExp and equippedItems arrays all have 3 as their first dimension and are
     * allocated when the class loads, with every element at zero.
     */
    /**
     * One row per hero index 0 to 2; column 8 is the level, columns 2 to 4 and 6 to 7 are scaled
     * by growth, and 0 and 1 are reset to 6 and 7 after each recalculation.
     */
    /**
     * Three rows of nine stats, one row per Unit id. Purchase 9 copies columns 6 and 7 into columns
     * 0 and 1 for every member.
     */
    /**
     * Nine stats per hero job. Entries 0 and 1 are current values capped by entries 6 and 7. Entry
     * 8 is compared with an item's requirement before equipping.
     */
    /**
     * Stat values for each of three classes: columns 0 to 5 fill the first six stat rows, 6 and 7
     * are the second numbers paired with rows 0 and 1, and 8 is the number beside the portrait
     * shield.
     */
    /**
     * Rows are party slots and columns are stats; applyItemBonus caps column 0 at column 6 and
     * column 1 at column 7.
     */
    static int[][] statTable = new int[3][9];
    /**
     * Per hero: [0] is reset to 0 on level-up and [1] receives the value from calcUpgradeCost.
     */
    /**
     * For each class, a pair of values drawn as a ratio in the seventh stat row.
     */
    static long[][] characterExp = new long[3][2];
    /**
     * Given 3 x skill-count size by loadSkillData, the same shape as battle.skillLists.
     */
    boolean[][] skillLearned;
    String[] partyNames;
    int[] partyIds;
    /**
     * Money checked against shop prices before a purchase.
     */
    /**
     * Gold amount shown in the shop overlay and in the box under the stat column.
     */
    int gold;
    /**
     * Indexed [0..8][hero]; saved and loaded as shorts, so only values in the short range survive
     * a round trip.
     */
    /**
     * History of hero positions with row 0 newest, each row holding x, y and direction; it needs
     * at least 4*(partyMembers.size()-1)+1 rows.
     */
    int[][] heroTrail;
    /**
     * Index of the party member being shown; getHero maps it to a member whose id picks
     * the stat rows and portrait cells.
     */
    byte selectedMember;
    /**
     * Selected index shared by the slot panels, the item table and the menu.
     */
    byte cursorPos;
    /**
     * Rebuilt on every drawEquipSlots call as five {x, y} pairs.
     */
    int[][] equipSlotPositions;
    /**
     * Holds the five {x, y} slot positions that drawStoneSlots computes.
     */
    int[][] stoneSlotPositions;
    /**
     * Five item slots per hero, each passed to applyItemBonus around every stat recalculation.
     */
    /**
     * Five equipped item ids per hero job. A negative value marks an empty slot.
     */
    /**
     * Indexed [slot][position], where slot comes from the hero's id and is also the
     * roleImage frame; a value of 0 or more is an armIconImage icon index, and a negative value
     * shows a placeholder.
     */
    static byte[][] equippedItems = new byte[3][5];
    /**
     * Second set of five item ids per hero job, checked by moveEquipCursor on tab 2. A negative
     * value means empty.
     */
    /**
     * Stone ids by row and layer (3 rows, 5 layers); negative values mark empty layers.
     */
    /**
     * Indexed [slot][position] like equippedItems, but its icons come from magicStoneImage; negative entries
     * leave the slot empty.
     */
    byte[][] placedStones;
    int[] stoneCounts;
    /**
     * Icon indices shown in the strip drawn by drawItemGrid.
     */
    byte[] equipChoices;
    /**
     * Icon indices shown in the strip drawn by drawOwnedList.
     */
    byte[] stoneChoices;
    /**
     * Selected position in the four-cell strips; up to 3 the strip is unscrolled, from 4 on it is
     * shown in the last cell.
     */
    byte listIndex;
    /**
     * Each entry indexes both itemNames2 and itemCounts, giving one table row.
     */
    static byte[] bagItems;
    /**
     * itemCounts, spareItemCounts, shopItemIds and shopPrices are sized to the item count by loadItemData
     * but not filled there, so they start at zero.
     */
    /**
     * Item counts indexed by item id. Entries from 48 on hold the shard amounts that craftItem
     * spends.
     */
    static int[] itemCounts;
    /**
     * Counts of owned items that are not equipped, rebuilt by refreshInventoryCopy.
     */
    static int[] spareItemCounts;
    /**
     * Eighteen zeroed entries allocated at class load; shopPrices and potionShopIds stay null until
     * assigned.
     */
    /**
     * Filled by countFreeStones with how many of each of the 18 stones are still unplaced.
     */
    static int[] freeStoneCounts = new int[18];
    /**
     * Maps a shop row index to the item id that the row sells.
     */
    static byte[] shopItemIds;
    /**
     * Price per shop row, indexed like shopItemIds. Buying pays this amount and selling refunds the
     * full amount.
     */
    static int[] shopPrices;
    static int[] potionShopIds;
    int lastCardIndex;
    /**
     * Number of particles in each burst; it is passed to EffectSprite and bounds the setup loops.
     */
    int particleCount;
    Image[] particleImages;
    boolean animating;
    int panRemainingX;
    int panRemainingY;
    int panSpeed;
    /**
     * Tier of shop entry 4 (0, 1 or 2), raised by purchases 5 and 6; nothing shown here counts
     * frames with it.
     */
    static int elapsedFrames = 0;
    /**
     * These Menu references start null, so each must be built before it is drawn or sent input.
     */
    Menu choiceMenu;
    Menu storyMenu;
    Menu soundMenu;
    Menu battleMenu;
    Menu saveSlotMenu;
    Menu loadSlotMenu;
    Menu synthActionMenu;
    Menu synthStoneMenu;
    Menu listMenu;
    /**
     * Toggled between 0 and 1 while tab 3 is in list mode. Only 0 uses the chosen item when the
     * action key is pressed.
     */
    /**
     * In drawButtonBar, 0 gives the left button frame 6 and 1 gives the right button frame 7; any
     * other value shows both buttons in their plain frames.
     */
    byte promptChoice;
    /**
     * Static and false unless some code sets it, so the constructor branch that fills buttonRight,
     * buttonCancel, buttonOk and buttonHelp runs only if it is set to true before a GameScreen is
     * built.
     */
    static boolean persistEnabled = false;
    Menu itemMenu;
    Menu endMenu;
    Menu buyPanel;
    Menu equipMenu;
    DialogBox messenger;
    BattleScene battle;
    MenuGroup menuGroup;
    /**
     * Emptied by resetGame after all other resources are dropped.
     */
    public static Hashtable imageCache = new Hashtable();
    /**
     * Set by purchase 4. While it is true, shop entry 3 is refused.
     */
    /**
     * When false, option 2 on tab 4 is skipped by the cursor in both directions.
     */
    /**
     * When false, drawMenu hides entry 2 and moves the entries below it up one row.
     */
    boolean hasMore;
    /**
     * Set by purchase 17. It makes shop entry 9 open the encounter menu, and makes detail row 0
     * toggle encountersDisabled (the no-encounter switch) instead of showing a description.
     */
    boolean hasPermission;
    boolean hasEncounterSwitch;
    /**
     * Shop entry 5 is refused until this is true.
     */
    boolean encountersDisabled;
    static boolean keyReleasePending = false;
    int releasedKey;
    int noticeLinesPerPage;
    /**
     * Page of the purchase notice (state 110) that drawNoticePages shows, 0..scrollMax.
     */
    int noticePage;
    int scrollMax;
    static boolean fastMode;
    String leftSoftKeyLabel;
    String rightSoftKeyLabel;
    /**
     * Steps run in a fixed order: the helpers are built first, the static layout values are set
     * next, and then the thread starts. The resource loaders run after that, and canvasState
     * becomes 0 only when the last one, loadImages, returns.
     */
    public GameScreen()
    {
        canvasHeight = 2;
        scrollOffset = 0;
        wrapMargin = 60;
        offsetY = 0;
        pageStartLine = 0;
        slotInfoText = "";
        difficulty = 1;
        // Escaped string tables; itemNames and hintTexts each hold 19 entries.
        itemNames = new String[]{
            "\u5f00\u542f2\u500d\u7ecf\u9a8c", "\u5f00\u542f5\u500d\u7ecf\u9a8c", "\u5f00\u542f2\u500d\u91d1\u94b1\u6389\u843d", "\u5f00\u542f5\u500d\u91d1\u94b1\u6389\u843d", "\u5f00\u542f\u5373\u65f6\u5b58\u6863", "\u5f00\u542f2\u500d\u6218\u529b\u83b7\u5f97", "\u5f00\u542f5\u500d\u6218\u529b\u83b7\u5f97", 
            "\u5168\u89d2\u8272\u7b49\u7ea7\u63d0\u53472\u7ea7", "\u8d2d\u4e70\u300a\u9a91\u58eb\u300b\u5e78\u798f\u5927\u793c\u5305", "\u77ed\u4fe1\u590d\u6d3b", "\u8d2d\u4e70\u5730\u4e4b\u6781", "\u8d2d\u4e70\u6c34\u4e4b\u6781", "\u8d2d\u4e70\u706b\u4e4b\u6781", "\u8d2d\u4e70\u91d1\u4e4b\u6781", 
            "\u8d2d\u4e70\u5149\u4e4b\u6781", "\u8d2d\u4e70\u6697\u4e4b\u6781", "\u8d2d\u4e70\u6728\u677f", "\u8d2d\u4e70\u9047\u654c\u5f00\u5173\u529f\u80fd", "\u8d2d\u4e70\u91d1\u5e01"
        }
;
        hintTexts = new String[]{
            "\u5347\u7ea7\u592a\u6162\u5417\uff1f\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d\uff0c\u9a6c\u4e0a\u5c06\u6218\u6597\u7ecf\u9a8c\u503c\u8c03\u6574\u52302\u500d\uff01", "\u5347\u7ea7\u592a\u6162\u5417\uff1f\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d\uff0c\u9a6c\u4e0a\u5c06\u6218\u6597\u7ecf\u9a8c\u503c\u8c03\u6574\u52305\u500d\uff01", "\u8d5a\u53d6\u7684\u91d1\u94b1\u592a\u5c11\u5417\uff1f\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d\uff0c\u5373\u523b\u5c06\u91d1\u94b1\u6389\u843d\u503c\u8c03\u6574\u52302\u500d\uff01", 
            "\u8d5a\u53d6\u7684\u91d1\u94b1\u592a\u5c11\u5417\uff1f\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d\uff0c\u5373\u523b\u5c06\u91d1\u94b1\u6389\u843d\u503c\u8c03\u6574\u52305\u500d\uff01\uff01", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d\uff0c\u5c06\u5f00\u542f\u5373\u65f6\u5b58\u6863\u7684\u529f\u80fd", "\u5347\u7ea7\u5f88\u6162\u5417\uff1f\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d\uff0c\u5373\u523b\u5c06\u6218\u6597\u6218\u529b\u503c\u8c03\u6574\u52302\u500d\uff01", 
            "\u5347\u7ea7\u5f88\u6162\u5417\uff1f\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d\uff0c\u5373\u523b\u5c06\u6218\u6597\u6218\u529b\u503c\u8c03\u6574\u52305\u500d\uff01", "\u5feb\u901f\u5347\u7ea7\u7684\u5999\u8ba1\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d\uff0c\u6240\u6709\u89d2\u8272\u7acb\u523b\u63d0\u53472\u7ea7\uff01", "\u8981\u5f97\u5230\u66f4\u591a\u9053\u5177\u5417\uff1f\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d\uff0c\u968f\u673a\u5f97\u52305\u4e2a\u7269\u54c1\u9053\u5177", 
            "\u5168\u4f53\u961f\u5458\u6ee1\u72b6\u6001\u590d\u6d3b\u7ee7\u7eed\u6218\u6597", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d,\u5f97\u5230\u5730\u4e4b\u6781", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d,\u5f97\u5230\u6c34\u4e4b\u6781", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d,\u5f97\u5230\u706b\u4e4b\u6781", 
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d,\u5f97\u5230\u91d1\u4e4b\u6781", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d,\u5f97\u5230\u5149\u4e4b\u6781", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d,\u5f97\u5230\u6697\u4e4b\u6781", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d,\u5f97\u5230\u6728\u677f2\u5757", 
            "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d,\u9047\u654c\u5f00\u5173\u529f\u80fd\u53ef\u968f\u65f6\u8bbe\u7f6e\u662f\u5426\u6218\u6597", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u79d8\u7c4d,\u5f97\u5230\u91d1\u5e01\uff0820000G\uff09"
        }
;
        appName = "\u4fe1\u606f\u8d391\u5143/\u6761\uff08\u6b64\u5904\u5171\u9700\u53d11\u6761\uff0c\u5408\u8ba11\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5ba2\u670d\uff1a0000-00000000";
        appVersion = "\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u6b64\u5904\u5171\u9700\u53d11\u6761\uff0c\u5408\u8ba12\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5ba2\u670d\uff1a0000-00000000";
        buttonLeft = "";
        buttonRight = "";
        buttonOk = "";
        buttonCancel = "";
        buttonHelp = "";
        battleBackground = null;
        heroFrame = null;
        headerImage = null;
        indexList = new int[] {
            35, 88, 140
        }
;
        startTime = 0L;
        // logoYOffsets and logoImageKeys are read by index into frameTable below, so they must be
        // assigned before it.
        logoYOffsets = new int[] {
            16, 14, 5, 1, -3, -2, 2
        }
;
        levelSteps = new int[] {
            16, 12, 2, -8, -12
        }
;
        logoImageKeys = new int[] {
            18, 15, -2, 0
        }
;
        bufferLength = 72;
        // 34 rows; each one holds three pairs taken from logoYOffsets or logoImageKeys, then a seventh
        // value. That seventh value is frameDuration (40) in every row except the first (500) and
        // the last (1000). Rows 3 and 10, counting from 0, carry an extra eighth value (2 and 1).
        // For example, row 1 works out to {2, 5, 0, 5, 1, 5, 40} because logoYOffsets[2] is 5.
        frameTable = new int[][] {
            {
                2, logoYOffsets[6], 0, logoYOffsets[6], 1, logoYOffsets[6], 500
            }, {
                2, logoYOffsets[2], 0, logoYOffsets[2], 1, logoYOffsets[2], frameDuration
            }, {
                2, logoYOffsets[1], 0, logoYOffsets[1], 1, logoYOffsets[1], frameDuration
            }, {
                2, logoYOffsets[0], 0, logoYOffsets[0], 1, logoYOffsets[0], frameDuration, 2
            }, {
                -1, logoImageKeys[0], -1, logoImageKeys[0], -1, logoImageKeys[0], frameDuration
            }, {
                -1, logoImageKeys[0], 5, logoImageKeys[0], -1, logoImageKeys[0], frameDuration
            }, {
                -1, logoImageKeys[0], 5, logoImageKeys[1], -1, logoImageKeys[0], frameDuration
            }, {
                -1, logoImageKeys[0], 5, logoImageKeys[2], -1, logoImageKeys[0], frameDuration
            }, {
                -1, logoImageKeys[0], 5, logoImageKeys[3], -1, logoImageKeys[0], frameDuration
            }, {
                -1, logoImageKeys[0], 5, logoImageKeys[0], -1, logoImageKeys[0], frameDuration
            }, {
                -1, logoImageKeys[0], 5, logoImageKeys[1], 5, logoImageKeys[0], frameDuration, 1
            }, {
                -1, logoImageKeys[0], 5, logoImageKeys[2], 5, logoImageKeys[1], frameDuration
            }, {
                5, logoImageKeys[0], 5, logoImageKeys[3], 5, logoImageKeys[2], frameDuration
            }, {
                5, logoImageKeys[1], 5, logoImageKeys[0], 5, logoImageKeys[3], frameDuration
            }, {
                5, logoImageKeys[2], 5, logoImageKeys[1], 5, logoImageKeys[0], frameDuration
            }, {
                5, logoImageKeys[3], 5, logoImageKeys[2], 5, logoImageKeys[1], frameDuration
            }, {
                5, logoImageKeys[0], 5, logoImageKeys[3], 5, logoImageKeys[2], frameDuration
            }, {
                5, logoImageKeys[1], 5, logoImageKeys[0], 5, logoImageKeys[3], frameDuration
            }, {
                5, logoImageKeys[2], 2, logoYOffsets[0], 5, logoImageKeys[0], frameDuration
            }, {
                5, logoImageKeys[3], 2, logoYOffsets[1], 5, logoImageKeys[1], frameDuration
            }, {
                5, logoImageKeys[0], 2, logoYOffsets[2], 5, logoImageKeys[2], frameDuration
            }, {
                5, logoImageKeys[1], 2, logoYOffsets[3], 5, logoImageKeys[3], frameDuration
            }, {
                5, logoImageKeys[2], 2, logoYOffsets[4], 5, logoImageKeys[0], frameDuration
            }, {
                5, logoImageKeys[3], 2, logoYOffsets[5], 5, logoImageKeys[1], frameDuration
            }, {
                3, logoYOffsets[0], 2, logoYOffsets[6], 5, logoImageKeys[2], frameDuration
            }, {
                3, logoYOffsets[1], 2, logoYOffsets[6], 5, logoImageKeys[3], frameDuration
            }, {
                3, logoYOffsets[2], 2, logoYOffsets[6], 5, logoImageKeys[0], frameDuration
            }, {
                3, logoYOffsets[3], 2, logoYOffsets[6], 5, logoImageKeys[1], frameDuration
            }, {
                3, logoYOffsets[4], 2, logoYOffsets[6], 5, logoImageKeys[2], frameDuration
            }, {
                3, logoYOffsets[5], 2, logoYOffsets[6], 5, logoImageKeys[3], frameDuration
            }, {
                4, logoYOffsets[0], 2, logoYOffsets[6], 3, logoYOffsets[6], frameDuration
            }, {
                4, logoYOffsets[1], 2, logoYOffsets[6], 3, logoYOffsets[6], frameDuration
            }, {
                4, logoYOffsets[2], 2, logoYOffsets[6], 3, logoYOffsets[6], frameDuration
            }, {
                4, logoYOffsets[6], 2, logoYOffsets[6], 3, logoYOffsets[6], 1000
            }
        }
;
        gold = 500;
        heroTrail = new int[9][3];
        equipSlotPositions = new int[5][2];
        stoneSlotPositions = new int[5][2];
        placedStones = new byte[3][5];
        stoneCounts = new int[18];
        hasMore = true;
        hasPermission = true;
        hasEncounterSwitch = false;
        encountersDisabled = false;
        releasedKey = 0;
        messenger = new DialogBox(this);
        // battle has to exist before loadSkillData runs, because that loader assigns
        // battle.skillLists.
        battle = new BattleScene(this);
        menuGroup = new MenuGroup(this);
        Menu.game = this;
        // These static layout values are set again each time a GameScreen is built, replacing any
        // values an earlier instance left; the screen is laid out as 176 x 208.
        counter = 56;
        bottomMargin = 96;
        originX = 32;
        originY2 = 56;
        screenWidth = 176;
        screenHeight = 208;
        // (176 >> 1) - 3 = 85. The same value goes into the final centerOffset and the changeable
        // centerX and centerY.
        int i = (screenWidth >> 1) - 3;
        centerOffset = i;
        centerY = i;
        centerX = i;
        // Runs only when persistEnabled is already true; it chooses between two sets of button
        // strings.
        if(persistEnabled)
            try
            {
                if(isRunning)
                {
                    buttonRight = "10000000000";
                    buttonCancel = "";
                } else
                {
                    buttonRight = "1060000000";
                    buttonCancel = "APP_CODE_PLACEHOLDER";
                    buttonOk = "106000000";
                    buttonHelp = "SERVICE_CODE_PLACEHOLDER";
                }
            }
            catch(Exception exception)
            {
                // A failure here is only logged, and construction goes on.
                ErrorLog.logError(exception);
            }
        frameDelay = 80;
        // The thread starts before the tables and images below are loaded, while canvasState is
        // still -1.
        gameThread = new Thread(this);
        gameThread.start();
        loadItemData();
        loadSpriteData();
        loadFightSpriteData();
        loadSkillData();
        loadImages();
    }
    /**
     * Whole seconds since l, truncated: a start time 2500 ms ago gives 2.
     */
    long elapsedSeconds(long l)
    {
        return (System.currentTimeMillis() - l) / 1000L;
    }
    /**
     * Opening with createIfNecessary set to true means the first run creates an empty store and
     * takes the else branch. Any RecordStore or stream error is logged instead of thrown.
     */
    void loadGameSettings()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("GameSet", true);
            if(recordstore.getNumRecords() > 0)
            {
                // Record IDs in a new store start at 1, so the first record written by
                // saveGameSettings is read back here as ID 1.
                byte[] record = recordstore.getRecord(1);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                soundLevel = datainputstream.readByte();
                bytearrayinputstream = null;
            } else
            {
                soundLevel = 0;
            }
            recordstore.closeRecordStore();
            if(soundLevel > 0)
                playMusic(1);
        }
        catch(Exception exception)
        {
            ErrorLog.logError(exception);
        }
    }
    /**
     * Writes soundLevel as a single byte into record 1, overwriting it when the store already has a
     * record and adding it otherwise, so the store never grows past one record.
     */
    void saveGameSettings()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("GameSet", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeByte(soundLevel);
            byte[] bytes = bytearrayoutputstream.toByteArray();
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, bytes, 0, bytes.length);
            else
                recordstore.addRecord(bytes, 0, bytes.length);
            recordstore.closeRecordStore();
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch(Exception exception)
        {
            ErrorLog.logError(exception);
        }
    }
    public void hideNotify()
    {
        // The 127 check makes repeated hide events harmless: a second call does not overwrite stateBeforeHide
        // with 127, so the state from before the first hide is kept.
        if(canvasState != 127)
        {
            stateBeforeHide = canvasState;
            canvasState = 127;
            // musicPlayer is released and cleared only when soundLevel is nonzero; with soundLevel
            // at 0 it stays in place through the hide.
            if(soundLevel != 0 && musicPlayer != null)
            {
                musicPlayer.release();
                musicPlayer = null;
            }
        }
    }
    /**
     * Does nothing, so canvasState stays 127 after the canvas returns until other code changes it,
     * and stateBeforeHide still holds the earlier state.
     */
    public void showNotify()
    {
    }
    /**
     * Layout of item.tbd: an int count, then for each item a short, a UTF name, itemColumns - 1
     * more shorts and a UTF description. With itemColumns at 13, that is 13 shorts and two strings
     * per record.
     */
    void loadItemData()
    {
        DataInputStream datainputstream;
        datainputstream = null;
        try
        {
            // If the count read fails, no new arrays are allocated and the static tables keep
            // their earlier values, which are null on first construction.
            datainputstream = new DataInputStream(getClass().getResourceAsStream("/item.tbd"));
            itemCount = datainputstream.readInt();
            // All arrays are allocated before any record is read, so a truncated file leaves the
            // tail entries null or zero; the catch prints the trace and does not throw.
            itemProperties = new short[itemCount][itemColumns];
            itemNames2 = new String[itemCount];
            itemDescriptions = new String[itemCount];
            itemCounts = new int[itemCount];
            spareItemCounts = new int[itemCount];
            shopItemIds = new byte[itemCount];
            shopPrices = new int[itemCount];
            for(int i = 0; i < itemCount; i++)
            {
                itemProperties[i][0] = datainputstream.readShort();
                itemNames2[i] = datainputstream.readUTF();
                for(int k = 1; k < itemColumns; k++)
                    itemProperties[i][k] = datainputstream.readShort();

                itemDescriptions[i] = datainputstream.readUTF();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            // The stream is closed whether or not the reads succeeded; the other three loaders
            // follow the same pattern.
            try
            {
                if(datainputstream != null)
                {
                    datainputstream.close();
                    datainputstream = null;
                }
            }
            catch(IOException closeError)
            {
                closeError.printStackTrace();
            }
        }
    }
    /**
     * Layout of spr.tbd: an int count, then for each sprite one short and three UTF strings,
     * stored at the same index in unitSpeeds, Unit.names, Unit.spriteNames and Unit.descriptions.
     */
    void loadSpriteData()
    {
        DataInputStream datainputstream;
        datainputstream = null;
        try
        {
            datainputstream = new DataInputStream(getClass().getResourceAsStream("/spr.tbd"));
            int i = datainputstream.readInt();
            // These arrays are static, so each load replaces them for every user of Unit and of
            // this class.
            unitSpeeds = new short[i];
            Unit.names = new String[i];
            Unit.spriteNames = new String[i];
            Unit.descriptions = new String[i];
            for(int j = 0; j < i; j++)
            {
                unitSpeeds[j] = datainputstream.readShort();
                Unit.names[j] = datainputstream.readUTF();
                Unit.spriteNames[j] = datainputstream.readUTF();
                Unit.descriptions[j] = datainputstream.readUTF();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                if(datainputstream != null)
                {
                    datainputstream.close();
                    datainputstream = null;
                }
            }
            catch(IOException closeError)
            {
                closeError.printStackTrace();
            }
        }
    }
    /**
     * Layout of fightSpr.tbd: an int count, then for each fighter an int, a UTF name, fighterColumns -
     * 1 more ints (6 with fighterColumns at 7), and two UTF strings that go into fighterAnimNames and
     * fighterDescs.
     */
    void loadFightSpriteData()
    {
        DataInputStream datainputstream;
        datainputstream = null;
        try
        {
            datainputstream = new DataInputStream(getClass().getResourceAsStream("/fightSpr.tbd"));
            // The count is stored on Fighter before the arrays are sized, so Fighter.fighterCount
            // is set even if reading stops partway through.
            Fighter.fighterCount = datainputstream.readInt();
            fighterAttributes = new int[Fighter.fighterCount][fighterColumns];
            Fighter.fighterNames = new String[Fighter.fighterCount];
            Fighter.fighterAnimNames = new String[Fighter.fighterCount];
            Fighter.fighterDescs = new String[Fighter.fighterCount];
            for(int i = 0; i < Fighter.fighterCount; i++)
            {
                fighterAttributes[i][0] = datainputstream.readInt();
                Fighter.fighterNames[i] = datainputstream.readUTF();
                for(int k = 1; k < fighterColumns; k++)
                    fighterAttributes[i][k] = datainputstream.readInt();

                Fighter.fighterAnimNames[i] = datainputstream.readUTF();
                Fighter.fighterDescs[i] = datainputstream.readUTF();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                if(datainputstream != null)
                {
                    datainputstream.close();
                    datainputstream = null;
                }
            }
            catch(IOException closeError)
            {
                closeError.printStackTrace();
            }
        }
    }
    /**
     * Layout of skill.tbd: an int count, then for each skill a short, a UTF name, skillColumns - 1
     * more shorts (7 with skillColumns at 8), and three UTF strings that go into effectInfo,
     * effectImageNames and effectAnimNames.
     */
    void loadSkillData()
    {
        DataInputStream datainputstream;
        datainputstream = null;
        try
        {
            datainputstream = new DataInputStream(getClass().getResourceAsStream("/skill.tbd"));
            BattleScene.skillTotal = datainputstream.readInt();
            BattleScene.skillData = new short[BattleScene.skillTotal][skillColumns];
            // Needs battle to be built already, which the constructor guarantees. skillLists and
            // skillLearned each get three rows with one column per skill.
            battle.skillLists = new byte[3][BattleScene.skillTotal];
            skillLearned = new boolean[3][BattleScene.skillTotal];
            Effect.effectNames = new String[BattleScene.skillTotal];
            Effect.effectInfo = new String[BattleScene.skillTotal];
            Effect.effectImageNames = new String[BattleScene.skillTotal];
            Effect.effectAnimNames = new String[BattleScene.skillTotal];
            for(int i = 0; i < BattleScene.skillTotal; i++)
            {
                BattleScene.skillData[i][0] = datainputstream.readShort();
                Effect.effectNames[i] = datainputstream.readUTF();
                for(int k = 1; k < skillColumns; k++)
                    BattleScene.skillData[i][k] = datainputstream.readShort();

                Effect.effectInfo[i] = datainputstream.readUTF();
                Effect.effectImageNames[i] = datainputstream.readUTF();
                Effect.effectAnimNames[i] = datainputstream.readUTF();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                if(datainputstream != null)
                {
                    datainputstream.close();
                    datainputstream = null;
                }
            }
            catch(IOException closeError)
            {
                closeError.printStackTrace();
            }
        }
    }
    /**
     * Fetches the startup images through loadImage, each by a name and a numeric argument, then
     * resets animFrame and picks the background music resource.
     */
    void loadImages()
    {
        logoImage = loadImage("flogo", 4);
        gameLogoImage = loadImage("gamelogo", 4);
        backImage = loadImage("back", 0);
        tileImage = loadImage("tile", 1);
        bgFrame = loadImage("bgframe", 1);
        animFrame = 0;
        bgmPath = "/main.mid";
        // Because this is set last, canvasState goes from -1 to 0 only after every table and image
        // load has been attempted.
        canvasState = 0;
    }
    /**
     * While flashing is set, even values of this counter whiten the whole screen and odd values
     * leave it alone, which gives a blink.
     */
    int flashTicks;
   /**
    * Drops the intro and battle images so they can be collected, then loads each menu image only
    * if it is still null, so repeated calls load nothing twice. Music can be started twice here,
    * once for soundLevel 1 and again when returnState is non-zero. The method ends in state 1 with cursor
    * and frame counters at zero.
    */
   void loadResources() {
      this.logoImage = null;
      this.gameLogoImage = null;
      this.battleBackground = null;
      this.animFrames = null;
      this.heroFrame = null;
      this.headerImage = null;
      this.soundAskImage = null;
      keyLocked = true;
      bgmPath = "/main.mid";
      if (soundLevel == 1) {
         this.playMusic(1);
      }

      if (this.coverImage == null) {
         this.coverImage = this.loadImage("cover", 0);
      }

      if (this.optionImage == null) {
         this.optionImage = this.loadImage("option", 0);
      }

      if (this.arrowLeft == null) {
         this.arrowLeft = this.loadImage("arrow_l", 1);
      }

      if (talkFrameImage == null) {
         talkFrameImage = this.loadImage("talkframe", 1);
      }

      if (bgFrame == null) {
         bgFrame = this.loadImage("bgframe", 1);
      }

      if (arrowDown == null) {
         arrowDown = this.loadImage("arrow_d", 1);
      }

      if (tileImage == null) {
         tileImage = this.loadImage("tile", 1);
      }

      if (backImage == null) {
         backImage = this.loadImage("back", 0);
      }

      if (returnState != 0) {
         this.playMusic(1);
      }

      animFrame = 0;
      this.scrollLocked = false;
      this.cursorIndex = 0;
      // Set last, after every image the menu draws has been assigned.
      canvasState = 1;
   }
   /**
    * Frees the menu images and resets ImageUtil, holding state -1 during setup. A true fromSave
    * continues from the save in slot. Otherwise a new 90-entry message queue is made, the messenger
    * is set to state 3 (running), text scrolling is reset and a fresh game starts. Both paths end in
    * initGame, which leaves canvasState at 2.
    */
   void enterStage(boolean fromSave, int slot) {
      this.scrollLocked = false;
      canvasState = -1;
      this.coverImage = null;
      this.optionImage = null;
      this.arrowLeft = null;
      ImageUtil.clearCache();
      if (fromSave) {
         this.initGame(fromSave, slot);
      } else {
         DialogBox.messageQueue = new ObjectList(90);
         this.messenger.setState(3);
         this.scrollOffset = 0;
         this.autoScrollDone = false;
         this.initGame(false, 0);
         animFrame = 0;
      }

   }
   /**
    * Bonuses fire only when the count lands exactly on 5, 10, 20 or 50, for +1, +2, +10 and +100.
    * A run from 0 to 20 therefore adds 1+2+10=13, and counts past 50 add nothing more until
    * comboCount is reset elsewhere.
    */
   public static void updateCombo() {
      ++comboCount;
      if (comboCount == 50) {
         score += 100;
      } else if (comboCount == 20) {
         score += 10;
      } else if (comboCount == 10) {
         score += 2;
      } else if (comboCount == 5) {
         ++score;
      }

   }
   /**
    * Loops until quitRequested is set, then exits the MIDlet. Only updateGame and refreshScreen are timed,
    * so stepState's cost is not subtracted. With frameDelay 50 and 12 ms of work, the thread
    * sleeps 38 ms; slower frames do not sleep at all.
    */
   public void run() {
      while(!this.quitRequested) {
         long elapsed;
         this.stepState();
         // One-shot flag: it is cleared immediately, and all pending key and menu flags are wiped
         // along with it.
         if (keyReleasePending) {
            keyReleasePending = false;
            DeviceCheck.setReleasedKey(this.releasedKey);
            DeviceCheck.clearInput();
            this.blocked = false;
            walkLeftRequested = false;
            walkRightRequested = false;
            walkDownRequested = false;
            walkUpRequested = false;
            this.releasedKey = 0;
         }

         long frameStart = System.currentTimeMillis();
         this.updateGame();
         this.refreshScreen();
         elapsed = System.currentTimeMillis() - frameStart;
         // keep a steady frame rate
         if (elapsed < frameDelay) {
            try {
               Thread.sleep(frameDelay - elapsed);
            } catch (Exception e) {
            }
         }
      }

      GameMidlet.exitGame();
   }
   /**
    * Advances one frame. It ticks dialogs first, then the shared world (beaten chasers, actors) when the
    * state allows it, then per-state counters, effects, shake and flash.
    */
   void updateGame() {
      if (this.descriptionBox != null) {
         this.descriptionBox.update();
      }

      // Only these states advance the messenger's own timing.
      switch(canvasState) {
      case 0:
      case 2:
      case 15:
      case 18:
         this.messenger.tick();
         break;
      default:
         break;
      }

      // The world ticks only above state 9, outside battle, and not in states 11, 20, 110, 114 or
      // 115.
      if (canvasState > 9 && !this.inBattle && canvasState != 114 && canvasState != 115 && canvasState != 110 && canvasState != 11 && canvasState != 20) {
         int i;
         for(i = 0; i < respawnQueue.size; ++i) {
            Unit queued = (Unit)respawnQueue.get(i);
            // Chasers queued over 30 seconds ago are set back to kind 1 with age 0 before they leave respawnQueue.
            if (this.elapsedSeconds(queued.timestamp + queued.age) > 30L) {
               queued.kind = 1;
               queued.age = 0L;
               respawnQueue.removeAt(i--);
            }
         }

         // animFrame cycles 0,1,2,3 in world states; the per-state switch below may change it
         // further.
         animFrame = animFrame < 3 ? animFrame + 1 : 0;
         if (this.markerFrame < this.markerFrameCount - 1) {
            this.markerFrame = (byte)(this.markerFrame + 1);
         } else {
            this.markerFrame = 0;
         }

         // Selection is cleared every tick, so only actors marked again this frame use animate
         // instead of render at the end of the loop.
         for(i = 0; i < actorList.size(); ++i) {
            ((Unit)actorList.get(i)).movedThisTick = false;
         }

         // Player input is read only in state 18 with DialogBox.state 5, when the hero is not type 4
         // and no boss is active.
         if (canvasState == 18 && DialogBox.state == 5 && hero.kind != 4 && !bossMode) {
            this.handleKeys();
         }

         for(i = 0; i < actorList.size(); ++i) {
            Unit actor = (Unit)actorList.get(i);
            if (actor.timed) {
               // Counts down by frameDelay and clamps at 0, clearing timed. For example, timeLeft
               // 120 with frameDelay 50 gives 70, then 20, then 0.
               if (actor.timeLeft >= frameDelay) {
                  actor.timeLeft -= frameDelay;
               } else {
                  actor.timeLeft = 0;
                  actor.timed = false;
               }
            }

            if (actor.inScriptedMove) {
               // Because of the post-increment, a scripted move lasts duration+1 ticks. Type 0
               // drives the hero, and others turn and step only if canMove allows it. When the
               // move ends on the actor whose tag matches awaitedMoverName, the messenger reopens.
               if (actor.ticks++ <= actor.duration) {
                  if (actor.kind == 0) {
                     this.moveHero(actor.frame);
                  } else {
                     actor.turn(actor.frame);
                     if (this.canMove(actor)) {
                        actor.move(actor.direction);
                     }
                  }
               } else {
                  actor.inScriptedMove = false;
                  if (actor.tag.equals(this.awaitedMoverName)) {
                     this.messenger.setState(3);
                  }
               }
            } else {
               // Unfrozen type-1 actors move to a preset target when ready. Otherwise they chase a
               // nearby hero during phase 5, or turn randomly when randomInt(0,10) returns 0, or
               // else just update.
               if (actor.kind == 1 && !actor.frozen) {
                  if (actor.hasUnreachedTarget()) {
                     actor.turnToward(actor.targetX, actor.targetY);
                     this.updateActor(actor);
                  } else if (actor.isNear(hero) && actor.canChase(hero) && DialogBox.state == 5 && !this.bumpScriptPending && !this.encountersDisabled) {
                     // chase the hero's centre every waitMax ticks
                     if (actor.waitCounter >= actor.waitMax) {
                        actor.waitCounter = 0;
                        // The target is the hero's sprite centre; with frameWidth 24 the x becomes
                        // x+12.
                        actor.turnToward(hero.x + (hero.sprite.frameWidth >> 1), hero.y + (hero.sprite.frameHeight >> 1));
                     } else {
                        ++actor.waitCounter;
                     }

                     this.updateActor(actor);
                  } else if (ImageUtil.randomInt(0, 10) == 0) {
                     actor.turn(ImageUtil.randomInt(0, 4));
                  } else {
                     this.updateActor(actor);
                  }
               }

               // Type-6 actors update every tick and pick a new direction from 4 each time
               // cycleTick reaches cycleLength; a cycleLength of 0 disables this.
               if (actor.kind == 6 && actor.cycleLength > 0) {
                  this.updateActor(actor);
                  ++actor.cycleTick;
                  if (actor.cycleTick >= actor.cycleLength) {
                     actor.cycleTick = 0;
                     randomizeDirection(actor, 4);
                  }
               }
            }

            if (actor.movedThisTick && actor.kind != 4) {
               actor.animate(actor.direction);
            } else {
               actor.updateIdleFrame(actor.direction);
            }
         }
      }

      switch(canvasState) {
      case 0:
         // The splash counts 30 frames, then loads settings and jumps to state 38.
         if (animFrame < 30) {
            if (animFrame == 30) {
               this.logoImage = this.loadImage("flogo", 4);
            }

            ++animFrame;
         } else {
            this.loadGameSettings();
            canvasState = 38;
         }
         break;
      case 1:
      // States 1 and 8 loop animFrame 0..8; state 2 below loops 0..13.
      case 8:
         if (animFrame < 8) {
            ++animFrame;
         } else {
            animFrame = 0;
         }
         break;
      case 2:
         animFrame = animFrame < 13 ? animFrame + 1 : 0;
         break;
      case 7:
         if (this.tabEntered) {
            animFrame = animFrame == 5 ? 0 : animFrame + 1;
         }

         // statusTab 1 or 3 slides centerX toward 0, and 2 or 3 slides centerY, by 20 a tick and
         // clamped at 0. For example, 45 becomes 25, then 5, then 0.
         if (this.statusTab == 1 || this.statusTab == 3) {
            if (this.centerX >= 20) {
               this.centerX -= 20;
            } else {
               this.centerX = 0;
            }
         }

         if (this.statusTab == 2 || this.statusTab == 3) {
            if (this.centerY >= 20) {
               this.centerY -= 20;
            } else {
               this.centerY = 0;
            }
         }
         break;
      case 10:
         if (canvasState == 10 && this.pageArrowOffset++ > 3) {
            this.pageArrowOffset = 0;
         }
         break;
      case 11:
         // Accumulates milliseconds, using 50 when frameDelay is 1. With waitDuration 1000 and
         // frameDelay 100, goBack runs on the 10th tick; a waitDuration of 0 never triggers it.
         this.waitElapsed += frameDelay == 1 ? 50 : frameDelay;
         if (this.waitDuration > 0 && this.waitElapsed >= this.waitDuration) {
            goBack();
         }
         break;
      case 15:
         this.battle.updateFrame();
         break;
      case 23:
         // scroll the view by up to panSpeed per tick until both offsets reach zero
         if (this.panRemainingX == 0 && this.panRemainingY == 0) {
            // With both offsets consumed, control returns to state 18 and the messenger resumes.
            this.messenger.setState(3);
            canvasState = 18;
         } else {
            if (this.panRemainingX > 0) {
               // The view and camera move together so they stay aligned. For example, panRemainingX 25
               // with panSpeed 10 steps 10, 10, then the last 5, moving scrollX and cameraX by -25
               // in total; negative values move the other way.
               if (this.panRemainingX >= this.panSpeed) {
                  this.panRemainingX -= this.panSpeed;
                  this.scrollX -= this.panSpeed;
                  cameraX -= this.panSpeed;
               } else {
                  this.scrollX -= this.panRemainingX;
                  cameraX -= this.panRemainingX;
                  this.panRemainingX = 0;
               }
            }

            if (this.panRemainingX < 0) {
               if (this.panRemainingX <= -this.panSpeed) {
                  this.panRemainingX += this.panSpeed;
                  this.scrollX += this.panSpeed;
                  cameraX += this.panSpeed;
               } else {
                  this.scrollX -= this.panRemainingX;
                  cameraX -= this.panRemainingX;
                  this.panRemainingX = 0;
               }
            }

            if (this.panRemainingY > 0) {
               if (this.panRemainingY >= this.panSpeed) {
                  this.panRemainingY -= this.panSpeed;
                  this.scrollY -= this.panSpeed;
                  cameraY -= this.panSpeed;
               } else {
                  this.scrollY -= this.panRemainingY;
                  cameraY -= this.panRemainingY;
                  this.panRemainingY = 0;
               }
            }

            if (this.panRemainingY < 0) {
               if (this.panRemainingY <= -this.panSpeed) {
                  this.panRemainingY += this.panSpeed;
                  this.scrollY += this.panSpeed;
                  cameraY += this.panSpeed;
               } else {
                  this.scrollY -= this.panRemainingY;
                  cameraY -= this.panRemainingY;
                  this.panRemainingY = 0;
               }
            }
         }
         break;
      case 37:
         // Plays the logo sequence inside this call, repainting synchronously, so the run loop is
         // blocked until it ends. Each frame sleeps its table delay, then pads to frameDuration
         // since the previous frame. logoPlaying stays false afterwards, so the sequence plays
         // once.
         this.loadLogoImages();

         while(logoPlaying) {
            this.repaint();
            this.serviceRepaints();

            try {
               Thread.sleep(this.frameTable[loopIndex][6]);
            } catch (Exception e) {
            }

            ++loopIndex;
            // The first pass only records a start time, so no padding happens there.
            if (this.startTime == 0L) {
               this.startTime = System.currentTimeMillis();
            } else {
               long elapsed = System.currentTimeMillis() - this.startTime;
               if (elapsed < frameDuration) {
                  try {
                     Thread.sleep(frameDuration - elapsed);
                  } catch (Exception e) {
                  }
               }

               this.startTime = System.currentTimeMillis();
            }

            if (loopIndex >= this.frameTable.length) {
               logoPlaying = false;
            }
         }
      }

      // Finished effects are dropped and the rest advance one step.
      for(int i = 0; i < spriteList.size(); ++i) {
         if (((EffectSprite)spriteList.get(i)).finished) {
            spriteList.removeAt(i--);
         } else {
            ((EffectSprite)spriteList.get(i)).update();
         }
      }

      // Shake lasts until the backdrop's shakeTicks reaches 0, and flash lasts until flashTicks does.
      if (this.shaking) {
         if (this.backdrop.shakeTicks > 0) {
            --this.backdrop.shakeTicks;
         } else {
            this.shaking = false;
         }
      }

      if (this.flashing) {
         if (this.flashTicks > 0) {
            --this.flashTicks;
         } else {
            this.flashing = false;
         }
      }

   }
   /**
    * Draws the text four times, offset one pixel left, right, up and down, in the outline colour
    * with the TOP|LEFT anchor (20). It then draws the centre copy in textColor using
    * ImageUtil.textAnchor.
    */
   static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, Font font) {
      g.setClip(x - 1, y - 1, font.stringWidth(text) + 2, font.getHeight() + 2);
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(textColor);
      g.drawString(text, x, y, ImageUtil.textAnchor);
   }
   /**
    * Lays out a 240x320 screen: the cover, the option row for cursorIndex centred 25 px above the
    * bottom, and two arrows either side. With a 100 px wide strip, optionX=70, so the arrows sit near
    * x 36 and 191. They swing 3 px inward or outward every 5 frames.
    */
   void drawOptionMenu(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      int optionWidth = this.optionImage.getWidth();
      // the option image holds 7 rows stacked vertically
      int rowHeight = this.optionImage.getHeight() / 7;
      // Subtraction binds tighter than the shift, so this is (240-width)/2.
      int optionX = 240 - optionWidth >> 1;
      int optionY = 320 - rowHeight - 25;
      int leftArrowX = optionX - 34;
      int rightArrowX = optionX + optionWidth + 21;
      ImageUtil.drawRegion(g, this.optionImage, optionWidth - optionWidth >> 1, this.cursorIndex * rowHeight, optionWidth, rowHeight, 0, 240 - optionWidth >> 1, optionY);
      if (animFrame % 10 < 5) {
         leftArrowX -= 3;
         rightArrowX += 3;
      } else {
         leftArrowX += 3;
         rightArrowX -= 3;
      }

      ImageUtil.drawRegion(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 0, leftArrowX, optionY + (rowHeight - this.arrowLeft.getHeight() >> 1));
      ImageUtil.drawRegion(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 2, rightArrowX, optionY + (rowHeight - this.arrowLeft.getHeight() >> 1));
   }
   /**
    * Clears to black and centres the string in white; (240-width)>>1 and (320-fontHeight)>>1 give
    * the top-left corner.
    */
   void drawSendingMessage(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.setClip(0, 0, 240, 320);
      g.drawString("发送中...", 240 - smallFont.stringWidth("发送中...") >> 1, 320 - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
   }
   void drawNoticePages(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);

      for(int i = 0; i < this.descLines.length; ++i) {
         int lineY = 20 + i * fontHeight - this.noticeLinesPerPage * fontHeight * this.noticePage;
         if (lineY >= 20 && lineY <= 320 - (fontHeight << 1) - 4) {
            g.drawString(this.descLines[i], 20, lineY, Graphics.TOP | Graphics.LEFT);
         }
      }

      if (this.noticePage < this.scrollMax) {
         ImageUtil.drawRegion(g, arrowDown, 0, 0, 13, 13, 0, 121, 320 - fontHeight);
      }

      if (this.noticePage > 0) {
         ImageUtil.drawRegion(g, arrowDown, 0, 0, 13, 13, 1, 106, 320 - fontHeight);
      }

   }
   /**
    * Scrolls inside the draw call, so the speed follows the repaint rate. Until autoScrollDone is set,
    * the text auto-scrolls 3 px per draw while its bottom passes 257, the height of the clip
    * below.
    */
   private void drawTextScroll(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      int textX = 28;
      int clipTop = 30;
      int clipMargin = 63;
      drawTiledPanel(g, bgFrame, 0, 0, 240, 320, 3, false);
      int scrollStep = 3;
      // auto-scroll until the end is shown, then scroll by keys
      if (!this.autoScrollDone) {
         if (!this.scrollLocked) {
            // For example, 20 lines at fontHeight 16 span 400 px, so the text scrolls until offset
            // -144, where 256 < 257 sets autoScrollDone. scrollLocked pauses this.
            if (this.descriptionLines.length * (fontHeight + 4) + this.scrollOffset >= 257) {
               this.scrollOffset -= scrollStep;
            } else {
               this.autoScrollDone = true;
            }
         }
      } else if (canScrollUp()) {
         if (this.scrollOffset < 0) {
            this.scrollOffset += scrollStep;
         }
      } else if (canScrollDown() && this.descriptionLines.length * (fontHeight + 4) + this.scrollOffset >= 257) {
         this.scrollOffset -= scrollStep;
      }

      g.setColor(16777215);
      g.setClip(0, clipTop, 240, 320 - clipMargin);

      int i;
      for(i = 0; i < this.descriptionLines.length; ++i) {
         int lineY = i * (fontHeight + 4) + 30;
         g.drawString(this.descriptionLines[i], textX, lineY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
      }

      this.drawBackButton(g);
      if (this.autoScrollDone) {
         // The upper arrow shows when text is hidden above, and the lower arrow when text is
         // hidden below.
         if (this.scrollOffset < 0) {
            ImageUtil.drawRegion(g, arrowDown, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 1, (240 - arrowDown.getWidth()) / 2, 10);
         }

         if (this.descriptionLines.length * (fontHeight + 4) + this.scrollOffset >= 257) {
            g.drawImage(arrowDown, (240 - arrowDown.getWidth()) / 2, 300, Graphics.TOP | Graphics.LEFT);
         }
      }

   }
   /**
    * Clips a 25 px bottom band and right-aligns the back image 10 px from the edge.
    */
   void drawBackButton(Graphics g) {
      g.setClip(0, 320 - 25, 240, backImage.getHeight());
      g.drawImage(backImage, 240 - backImage.getWidth() - 10, 320 - 25, Graphics.TOP | Graphics.LEFT);
   }
   private void handleSelect() {
      // On key 10 the image cache is reset, then with fromTitleMenu set it returns to state 1, and
      // otherwise it goes to state 7.
      if (DeviceCheck.isPressed(10, true)) {
         ImageUtil.clearCache();
         if (this.fromTitleMenu) {
            canvasState = 1;
         } else {
            canvasState = 7;
         }
      }

   }
   private void onPause() {
   }
   // splits text into lines no wider than the given width, breaking at '\n' too
   static String[] wrapText(String text, int maxWidth) {
      // Sums character widths; when the sum reaches maxWidth or a newline appears, the text since the
      // last cut becomes a line, and the current character starts the next one. With width 30 and
      // 8 px characters, "ABCDE" gives "ABC" and "DE". An empty string returns an empty array.
      int lineWidth = 0;
      int lineStart = 0;
      int lineEnd = 0;
      int lineCount = 0;
      ObjectList pieces = new ObjectList(90);

      int i;
      for(i = 0; i < text.length(); ++i) {
         lineWidth += smallFont.charWidth(text.charAt(i));
         if (lineWidth >= maxWidth || text.charAt(i) == '\n') {
            lineEnd = i;
            pieces.add(new String(text.substring(lineStart, lineEnd)));
            lineStart = i;
            ++lineCount;
            lineWidth = 0;
         }
      }

      // Appends the tail after the last cut, skipping that cut's newline.
      if (lineEnd < text.length()) {
         if (text.charAt(lineEnd) == '\n') {
            ++lineEnd;
         }

         pieces.add(new String(text.substring(lineEnd, text.length())));
      }

      String[] lines = new String[pieces.size()];

      for(i = 0; i < pieces.size(); ++i) {
         lines[i] = (String)pieces.get(i);
         // Every piece but the last loses a leading newline carried over from its cut.
         if (i != pieces.size() - 1 && lines[i].length() > 0 && lines[i].charAt(0) == '\n') {
            lines[i] = lines[i].substring(1, lines[i].length());
         }
      }

      return lines;
   }
   /**
    * Sets up state 2 with a new type-0 hero and the camera at the origin, loading the shared
    * images only once. A new game fills the three stat rows and clears the skill and slot tables,
    * then loads the opening script. A continue loads save slot, and both paths end with
    * messenger.finish.
    */
   void initGame(boolean fromSave, int slot) {
      this.endImage = null;
      if (loadingImage == null) {
         loadingImage = this.loadImage("loading", 0);
      }

      if (delImage == null) {
         delImage = this.loadImage("del", 0);
      }

      canvasState = 2;
      animFrame = 0;
      // Tells the messenger whether progress comes from a save.
      this.messenger.restoreSavedPosition = fromSave;
      hero = new Unit(0);
      hero.kind = 0;
      if (faceImage == null) {
         faceImage = this.loadImage("face", 1);
      }

      if (this.roleHeadImage == null) {
         this.roleHeadImage = this.loadImage("rolehead", 1);
      }

      cameraY = 0;
      cameraX = 0;
      int shopCount = 0;

      byte b;
      // Collects ids 33..47 whose property 4 is 0, so shopItemIds must hold up to 15 entries.
      // potionShopIds is then sized to the count exactly, and is left unchanged when none match.
      for(int itemId = 33; itemId <= 47; ++itemId) {
         if (this.getCellProperty(itemId, 4) == 0) {
            b = (byte)itemId;
            shopItemIds[shopCount] = b;
            ++shopCount;
         }
      }

      if (shopCount > 0) {
         potionShopIds = new int[shopCount];

         for(int i = 0; i < shopCount; ++i) {
            potionShopIds[i] = shopItemIds[i];
         }
      }

      this.messenger.reset();
      if (!fromSave) {
         this.choice = 0;
         this.encountersDisabled = false;
         this.hasEncounterSwitch = false;
         fastMode = false;
         this.descScroll = 0;
         elapsedFrames = 0;

         int heroId;
         for(heroId = 0; heroId < 3; ++heroId) {
            // Columns 0 and 6 both take attribute 2, columns 1 and 7 take attribute 3, columns
            // 2..4 take attributes 4..6, and column 8 starts at 1.
            statTable[heroId][6] = statTable[heroId][0] = this.getCellAttribute(heroId, 2);
            statTable[heroId][7] = statTable[heroId][1] = this.getCellAttribute(heroId, 3);
            statTable[heroId][2] = this.getCellAttribute(heroId, 4);
            statTable[heroId][3] = this.getCellAttribute(heroId, 5);
            statTable[heroId][4] = this.getCellAttribute(heroId, 6);
            statTable[heroId][8] = 1;
            // No experience yet, and the level-1 cost to reach the next level.
            characterExp[heroId][0] = 0;
            characterExp[heroId][1] = this.calcUpgradeCost(heroId);
         }

         for(heroId = 0; heroId < 3; ++heroId) {
            for(int skill = 0; skill < BattleScene.skillTotal; ++skill) {
               // Every skill slot and skill count for the three rows is set to -1, and no skill
               // is owned.
               this.battle.skillLists[heroId][skill] = -1;
               this.skillLearned[heroId][skill] = false;
            }

            this.battle.lastSkillIndex[heroId] = -1;
         }

         for(heroId = 0; heroId < 3; ++heroId) {
            for(b = 0; b < 5; ++b) {
               // equippedItems and placedStones get -1 in all 5 slots of each row.
               equippedItems[heroId][b] = -1;
               this.placedStones[heroId][b] = -1;
            }
         }

         this.messenger.runScript("/start.s");
      } else {
         this.loadGame(slot);
      }

      this.messenger.finish();
   }
   static {
      // Static defaults. statTable is 3x9 and equippedItems is 3x5 to match the loops in initGame, and
      // logoPlaying starts true so state 37 plays its sequence once.
      menuLevel = 0;
      actorList = new ObjectList(40);
      respawnQueue = new ObjectList(20);
      keyLocked = false;
      frameDuration = 40;
      loopIndex = 0;
      logoPlaying = true;
      statTable = new int[3][9];
      equippedItems = new byte[3][5];
      elapsedFrames = 0;
      keyReleasePending = false;
   }
	/**
	 * Resets the hero, then in fastMode gives it the action animation for tag r0, otherwise clears
	 * its active sprite; enterMap calls this after the backdrop is loaded.
	 */
	void initPlayerState()
	{
		hero.reset();
		if (GameScreen.fastMode)
		{
			hero.overrideSprite = loadActionAnim("r0", defaultTags);
		}
		else
		{
			hero.clearOverrideSprite();
		}
	}
	// Experience needed to reach the next level, by the hero's current level.
	long calcUpgradeCost(int heroIdx)
	{
		long cost;
		// Levels 0 and 1 are fixed; from 2 the cost follows a rising curve in bands, each closed
		// by a fixed value at 9, 19 and 29.
		if (statTable[heroIdx][8] == 0)
		{
			cost = 100;
		}
		else if (statTable[heroIdx][8] == 1)
		{
			cost = 200;
		}
		else
		{
			if (statTable[heroIdx][8] < 9)
			{
				// Integer math, evaluated left to right: level 2 gives 400 + 480/8 = 460, level 8
				// gives 400 + 1200/2 = 1000.
				cost =
						400
								+ 120 * (2 + statTable[heroIdx][8])
								/ (10 - statTable[heroIdx][8]);
			}
			else if (statTable[heroIdx][8] == 9)
			{
				cost = 1300;
			}
			else
			{
				if (statTable[heroIdx][8] < 19)
				{
					// Level 10 gives 700 + 15600/10 = 2260; level 18 gives 700 + 25200/2 = 13300.
					cost =
							700
									+ 1200 * (3 + statTable[heroIdx][8])
									/ (20 - statTable[heroIdx][8]);
				}
				else if (statTable[heroIdx][8] == 19)
				{
					cost = 15500;
				}
				else
				{
					if (statTable[heroIdx][8] < 29)
					{
						// Level 20 gives 1000 + 80000/10 = 9000.
						cost =
								1000 + 4000 * statTable[heroIdx][8]
										/ (30 - statTable[heroIdx][8]);
					}
					else if (statTable[heroIdx][8] == 29)
					{
						cost = 170000;
					}
					else if (statTable[heroIdx][8] <= 49)
					{
						// Level 30 gives 10000 + 800000/20 = 50000; level 49 gives 10000 +
						// 1180000/1 = 1190000.
						cost =
								10000 + 20000 * (10 + statTable[heroIdx][8])
										/ (50 - statTable[heroIdx][8]);
					}
					else
					{
						// Level 50 gives 10000 + 4800000/1 = 4810000; the product is computed in
						// int before widening to long.
						cost =
								10000 + 80000 * (10 + statTable[heroIdx][8])
										/ (51 - statTable[heroIdx][8]);
					}
				}
			}
		}
		return cost;
	}
	/**
	 * Adds each skill type whose skillValue(i, 1) value lies within the last value % 3 + 1 numbers
	 * up to value: for value 5 (5 % 3 = 2) values 5, 4 and 3 qualify, for value 3 only 3. The
	 * three tests compare against different numbers, so one call adds a skill type at most once.
	 */
	void addStoneSkills(int heroIdx, int value)
	{
		for (int i = 0; i < BattleScene.skillTotal; i++)
		{
			if (BattleScene.skillValue(i, 1) == value)
			{
				battle.addSkill(heroIdx, (byte) i);
			}
			if (BattleScene.skillValue(i, 1) == value - 1 && value % 3 > 0)
			{
				battle.addSkill(heroIdx, (byte) i);
			}
			if (BattleScene.skillValue(i, 1) == value - 2 && value % 3 > 1)
			{
				battle.addSkill(heroIdx, (byte) i);
			}
		}
	}
	/**
	 * Rebuilds a hero's stats from scratch for its current level; the first escaped name picks
	 * index 1, the second index 2, anything else 0.
	 */
	void initCharacter(String name)
	{
		int hero = 0;
		if (name.equals("\u5df4\u7279"))
		{
			hero = 1;
		}
		if (name.equals("\u5361\u62c9"))
		{
			hero = 2;
		}

		// Calls with -1 here and 1 at the end bracket the growth below, keeping the item
		// adjustment outside the scaling.
		for (int i = 0; i < 5; i++)
		{
			applyItemBonus(hero, GameScreen.equippedItems[hero][i], -1);
		}

		int[] multipliers = new int[5];
		int divisor = 100;
		switch (hero)
		{
			case 0:
				multipliers[0] = 105;
				multipliers[1] = 104;
				multipliers[2] = 106;
				multipliers[3] = 104;
				multipliers[4] = 103;
				break;
						case 1:
							multipliers[0] = 103;
							multipliers[1] = 107;
							multipliers[2] = 107;
							multipliers[3] = 102;
							multipliers[4] = 104;
							break;
						case 2:
							multipliers[0] = 102;
							multipliers[1] = 106;
							multipliers[2] = 106;
							multipliers[3] = 103;
							multipliers[4] = 102;
							break;
			default:
				break;
		}
		// Base values come from getCellAttribute columns 2 to 6; 0 and 1 start equal to 6 and 7.
		statTable[hero][6] = statTable[hero][0] = getCellAttribute(hero, 2);
		statTable[hero][7] = statTable[hero][1] = getCellAttribute(hero, 3);
		statTable[hero][2] = getCellAttribute(hero, 4);
		statTable[hero][3] = getCellAttribute(hero, 5);
		statTable[hero][4] = getCellAttribute(hero, 6);

		int levelCap = statTable[hero][8];
		if (statTable[hero][8] > 39)
		{
			levelCap = 39;
		}
		// One growth step per level from 2 to min(level, 39), truncating each time: a base of 100
		// with multiplier 103 becomes 103 at level 2 and 10609/100 = 106 at level 3.
		for (int i = 2; i <= levelCap; i++)
		{
			statTable[hero][6] = statTable[hero][6] * multipliers[0] / divisor;
			statTable[hero][7] = statTable[hero][7] * multipliers[1] / divisor;
			statTable[hero][2] = statTable[hero][2] * multipliers[2] / divisor;
			statTable[hero][3] = statTable[hero][3] * multipliers[3] / divisor;
			statTable[hero][4] = statTable[hero][4] * multipliers[4] / divisor;
		}
		// Levels 40 to 49 add 1% each.
		if (statTable[hero][8] > 39)
		{
			for (int i = 0; i < 5; i++)
			{
				multipliers[i] = 101;
			}
			int startLevel = 40;
			int endLevel = statTable[hero][8];
			if (statTable[hero][8] > 49)
			{
				endLevel = 49;
			}
			int level = startLevel;
			while (level <= endLevel)
			{
				statTable[hero][6] = statTable[hero][6] * multipliers[0] / divisor;
				statTable[hero][7] = statTable[hero][7] * multipliers[1] / divisor;
				statTable[hero][2] = statTable[hero][2] * multipliers[2] / divisor;
				statTable[hero][3] = statTable[hero][3] * multipliers[3] / divisor;
				statTable[hero][4] = statTable[hero][4] * multipliers[4] / divisor;
				level++;
			}
		}
		// From level 50 each step is *108/105, about 2.9%, with no upper bound on the level.
		if (statTable[hero][8] > 49)
		{
			for (int i = 0; i < 5; i++)
			{
				multipliers[i] = 108;
			}
			divisor = 105;
			int startLevel = 50;
			int endLevel = statTable[hero][8];
			int level = startLevel;
			while (level <= endLevel)
			{
				statTable[hero][6] = statTable[hero][6] * multipliers[0] / divisor;
				statTable[hero][7] = statTable[hero][7] * multipliers[1] / divisor;
				statTable[hero][2] = statTable[hero][2] * multipliers[2] / divisor;
				statTable[hero][3] = statTable[hero][3] * multipliers[3] / divisor;
				statTable[hero][4] = statTable[hero][4] * multipliers[4] / divisor;
				level++;
			}
		}
		for (int i = 0; i < 5; i++)
		{
			applyItemBonus(hero, GameScreen.equippedItems[hero][i], 1);
		}

		// Refills 0 and 1 from the recalculated 6 and 7.
		statTable[hero][0] = statTable[hero][6];
		statTable[hero][1] = statTable[hero][7];
	}
	/**
	 * Advances one level and applies only that level's growth step, whereas initCharacter replays
	 * every step.
	 */
	void levelUp(int heroIdx)
	{

		// The cost is taken before the increment, so it is computed from the level being left.
		characterExp[heroIdx][1] = calcUpgradeCost(heroIdx);

		characterExp[heroIdx][0] = 0;
		statTable[heroIdx][8]++;

		int[] multipliers =
		new int[5];

		for (int i = 0; i < 5; i++)
		{
			applyItemBonus(heroIdx, GameScreen.equippedItems[heroIdx][i], -1);
		}

		int divisor = 100;
		// The new level picks the band: under 40 per-hero percentages, 40 to 49 1%, 50 to 59
		// *108/105.
		if (statTable[heroIdx][8] < 40)
		{
			switch (heroIdx)
			{
			case 0:
				multipliers[0] = 105;
				multipliers[1] = 104;
				multipliers[2] = 106;
				multipliers[3] = 104;
				multipliers[4] = 103;
				break;
							case 1:
								multipliers[0] = 103;
								multipliers[1] = 107;
								multipliers[2] = 107;
								multipliers[3] = 102;
								multipliers[4] = 104;
								break;
							case 2:
								multipliers[0] = 103;
								multipliers[1] = 106;
								multipliers[2] = 108;
								multipliers[3] = 103;
								multipliers[4] = 102;
								break;
			}

		}
		else if (statTable[heroIdx][8] < 50)
		{
			for (int i = 0; i < 5; i++)
			{
				multipliers[i] = 101;
			}
		}
		else if (statTable[heroIdx][8] < 60)
		{
			for (int i = 0; i < 5; i++)
			{
				multipliers[i] = 108;
			}
			divisor = 105;
		}
		// Example: 200 at 105 becomes 210; under 108/105 it becomes 21600/105 = 205.
		statTable[heroIdx][6] =
				statTable[heroIdx][6] * multipliers[0] / divisor;
		statTable[heroIdx][7] =
				statTable[heroIdx][7] * multipliers[1] / divisor;
		statTable[heroIdx][2] =
				statTable[heroIdx][2] * multipliers[2] / divisor;
		statTable[heroIdx][3] =
				statTable[heroIdx][3] * multipliers[3] / divisor;
		statTable[heroIdx][4] =
				statTable[heroIdx][4] * multipliers[4] / divisor;

		for (int i = 0; i < 5; i++)
		{
			applyItemBonus(heroIdx, GameScreen.equippedItems[heroIdx][i], 1);
		}

		statTable[heroIdx][0] = statTable[heroIdx][6];
		statTable[heroIdx][1] = statTable[heroIdx][7];
	}
	/**
	 * Prepares a map: messenger state 4 while loading, camera and scroll reset, resources released and
	 * sprites cleared, then the hero is registered, the backdrop loaded and stored entries
	 * re-added. Always returns true.
	 */
	boolean enterMap(String mapName)
	{
		messenger.setState(4);
		scrollY = scrollX = cameraY = cameraX = 0;
		releaseAll();
		spriteList.clear();
		animating = false;
		lastCardIndex = cameraX = cameraY = 0;


		// Publishes hero 0's level to DialogBox under "level".
		DialogBox.setSlot("level", statTable[0][8]);
		particleImages = null;
		currentMapName = DialogBox.mapScriptPath;

		actorList.add(hero);

		partyMembers.add(hero);
		// The first call builds the 240x320 backdrop; later calls reuse it and only load the new
		// map file.
		if (backdrop == null)
		{
			backdrop =
					new Backdrop("/map" + mapName, 240, 320, true);
		}
		else
		{
			backdrop.load("/map" + mapName, false);
		}
		if (partyNames != null)
		{
			// Starts at 1, matching saveGame and loadGame, which never store index 0; every entry
			// is placed at the hero's tile, e.g. x 100 with tileWidth 16 gives column 6.
			int i = 1;
			while (i < partyNames.length)
			{
				messenger.addActor(partyNames[i], partyIds[i], 1,
						hero.x / backdrop.tileWidth,
						hero.y / backdrop.tileHeight, null, 0, 0, 0);
				i++;
			}
		}

		initPlayerState();
		// State 3: loading is finished and the script goes on.
		messenger.setState(3);
		return true;
	}
	@Override
	public void keyPressed(int keyCode)
	{
		// Records the press, then has DeviceCheck update immediately.
		DeviceCheck.press(keyCode);
		DeviceCheck.update();
	}
	public void keyReleased(int keyCode)
	{
		keyReleasePending = true;
		releasedKey = keyCode;
	}
	public static boolean isSelectPressed()
	{
		// Key 9 counts unless bossMode is on, in which case only canvas states 127 and 10 accept
		// it.
		if (DeviceCheck.isPressed(9, true)
				&& (!bossMode || canvasState == 127 || canvasState == 10))
		{
			return true;

		}
		return false;
	}
	public static boolean isConfirmPressed()
	{
		// With bossMode on, key 10 passes only in canvas state 127.
		if (DeviceCheck.isPressed(10, true)
				&& (!bossMode || canvasState == 127))
		{
			return true;
		}
		return false;
	}
	public static boolean isAnyActionPressed()
	{
		// True when select (with its bossMode rule) or key 4 or 16 is pressed; keys 4 and 16
		// ignore bossMode.
		return !isSelectPressed() && !DeviceCheck.isPressed(4, true) && !DeviceCheck.isPressed(16, true) ? false : true;
	}
	public static boolean canScrollUp()
	{
		// True only when key 0 or 13 is pressed and bossMode is off; the next three follow the
		// same pattern with 1/19, 2/15 and 3/17.
		return !DeviceCheck.isPressed(0, true) && !DeviceCheck.isPressed(13, true) || bossMode ? false : true;
	}
	public static boolean canScrollDown()
	{
		return !DeviceCheck.isPressed(1, true) && !DeviceCheck.isPressed(19, true) || bossMode ? false : true;
	}
	public static boolean isUpPressed()
	{
		return !DeviceCheck.isPressed(2, true) && !DeviceCheck.isPressed(15, true) || bossMode ? false : true;
	}
	public static boolean isDownPressed()
	{
		return !DeviceCheck.isPressed(3, true) && !DeviceCheck.isPressed(17, true) || bossMode ? false : true;
	}
	// The record layout written here must match the order read in loadGame.
	void saveGame(int index)
	{
		try
		{
			// Removes the previous store so the new one holds a single record, which loadGame
			// reads as record 1.
			RecordStore.deleteRecordStore("knight" + index);


			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The slot count precedes the slots so loadGame knows how many ints to read.
			dos.writeShort(DialogBox.slotCount);
			for (int i = 0; i < DialogBox.slotCount; i++)
			{
				dos.writeInt(DialogBox.slots[i]);
			}
			dos.writeShort(cameraX);
			dos.writeShort(cameraY);
			dos.writeShort(hero.x);
			dos.writeShort(hero.y);
			dos.writeByte(hero.direction);
			dos.writeByte(defaultLevel);
			dos.writeUTF(noTaskText);
			dos.writeUTF(currentMapName);
			dos.writeInt(gold);
			// No length prefix here; loadGame reads itemCounts.length ints, so the array size must
			// be the same when loading.
			for (int i = 0; i < itemCounts.length; i++)
			{
				dos.writeInt(itemCounts[i]);
			}
			// Per hero: five item bytes paired with placedStones, skill entries paired with flags,
			// the skill count, nine stats, two experience longs and nine heroTrail shorts.
			for (int j = 0; j < 3; j++)
			{
				for (int i = 0; i < 5; i++)
				{
					dos.writeByte(GameScreen.equippedItems[j][i]);
					dos.writeByte(placedStones[j][i]);
				}
				for (int i = 0; i < BattleScene.skillTotal; i++)
				{
					dos.writeByte(battle.skillLists[j][i]);
					dos.writeBoolean(skillLearned[j][i]);
				}
				dos.writeByte(battle.lastSkillIndex[j]);
				// statTable rows have 9 entries, matching the fixed 9 reads in loadGame.
				for (int i = 0; i < statTable[j].length; i++)
				{
					dos.writeInt(statTable[j][i]);
				}
				for (int i = 0; i < characterExp[j].length; i++)
				{
					dos.writeLong(characterExp[j][i]);
				}
				for (int i = 0; i < 9; i++)
				{
					dos.writeShort(heroTrail[i][j]);
				}
			}
			// The entry count goes first; the loop below writes entries 1 to size-1, so partyNames
			// and partyIds must be at least that long.
			dos.writeInt(GameScreen.partyMembers.size);
			for (int i = 0; i < 18; i++)
			{
				dos.writeInt(stoneCounts[i]);
			}
			for (int i = 1; i < partyMembers.size; i++)
			{
				dos.writeUTF(partyNames[i]);
				dos.writeInt(partyIds[i]);
			}
			dos.writeInt(scrollX);
			dos.writeInt(scrollY);
			dos.writeUTF(infoText);
			dos.writeInt(boxY);
			dos.writeByte(choice);
			dos.writeBoolean(hasEncounterSwitch);
			dos.writeInt(descScroll);
			dos.writeInt(elapsedFrames);
			dos.writeBoolean(fastMode);
			dos.writeBoolean(hasMore);
			dos.writeInt(frame);
			dos.writeInt(battle.turnCount);
			dos.writeBoolean(battle.autoAttack);
			dos.writeInt(battle.savedMaxHp);
			dos.writeInt(battle.savedAttack);
			dos.writeInt(battle.savedDefense);
			dos.writeInt(battle.savedSpeed);
			dos.writeInt(score);
			dos.writeInt(comboCount);

			// Opened only after all data is serialized; with create set, openRecordStore makes the
			// store deleted above.
			RecordStore store =
					RecordStore.openRecordStore("knight" + index, true);
			byte[] line = baos.toByteArray();
			store.addRecord(line, 0, line.length);
			store.closeRecordStore();
			baos.close();
			dos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			messenger.show("保存失败", 0, true, false);
			return;
		}
		messenger.show("\u6e38\u620f\u5df2\u4fdd\u5b58", 0, true, false);
	}
	/**
	 * Restores a slot written by saveGame; an empty store sets DialogBox.state to 3 and returns
	 * with nothing changed.
	 */
	void loadGame(int index)
	{
		try
		{
			RecordStore store =
					RecordStore.openRecordStore("knight" + index, true);
			if (store.getNumRecords() <= 0)
			{
				DialogBox.state = 3;
				store.closeRecordStore();
				return;
			}
			// State 5 covers the load; menu and cache are cleared and the screen redrawn before
			// reading.
			DialogBox.state = 5;
			DialogBox.scriptLines.clear();
			ResourceCache.clear();
			messenger.text = " ";
			refreshScreen();
			byte[] line = store.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(line);
			DataInputStream dis = new DataInputStream(bais);
			// DialogBox.slots must have room for the stored count.
			short size = dis.readShort();
			for (int i = 0; i < size; i++)
			{
				DialogBox.slots[i] = dis.readInt();
			}
			cameraX = dis.readShort();
			cameraY = dis.readShort();
			hero.x = dis.readShort();
			hero.y = dis.readShort();
			hero.direction = dis.readByte();
			defaultLevel = dis.readByte();
			noTaskText = dis.readUTF();
			// Snapshots of camera, hero position and scroll are kept in savedCameraX, savedCameraY,
			// savedHeroX, savedHeroY, savedHeroDirection, savedScrollX and savedScrollY.
			savedCameraX = cameraX;
			savedCameraY = cameraY;
			currentMapName = dis.readUTF();
			gold = dis.readInt();
			for (int i = 0; i < itemCounts.length; i++)
			{
				itemCounts[i] = dis.readInt();
			}
			for (int j = 0; j < 3; j++)
			{
				for (int i = 0; i < 5; i++)
				{
					GameScreen.equippedItems[j][i] = dis.readByte();
					placedStones[j][i] = dis.readByte();
				}
				for (int i = 0; i < BattleScene.skillTotal; i++)
				{
					battle.skillLists[j][i] = dis.readByte();
					skillLearned[j][i] = dis.readBoolean();
				}
				battle.lastSkillIndex[j] = dis.readByte();
				for (int i = 0; i < 9; i++)
				{
					statTable[j][i] = dis.readInt();
				}
				for (int i = 0; i < 2; i++)
				{
					characterExp[j][i] = dis.readLong();
				}
				for (int i = 0; i < 9; i++)
				{
					heroTrail[i][j] = dis.readShort();
				}
			}
			int entryCount = dis.readInt();
			for (int i = 0; i < 18; i++)
			{
				stoneCounts[i] = dis.readInt();
			}
			// Arrays are sized by the stored count and index 0 stays empty, as enterMap's loop
			// expects.
			partyIds = new int[entryCount];
			partyNames = new String[entryCount];
			for (int i = 1; i < entryCount; i++)
			{
				partyNames[i] = dis.readUTF();
				partyIds[i] = dis.readInt();
			}
			scrollX = dis.readInt();
			scrollY = dis.readInt();
			slotInfoText = infoText = dis.readUTF();
			boxY = dis.readInt();
			choice = dis.readByte();
			hasEncounterSwitch = dis.readBoolean();
			descScroll = dis.readInt();
			elapsedFrames = dis.readInt();
			fastMode = dis.readBoolean();
			hasMore = dis.readBoolean();
			frame = dis.readInt();
			battle.turnCount = dis.readInt();
			battle.autoAttack = dis.readBoolean();
			battle.savedMaxHp = dis.readInt();
			battle.savedAttack = dis.readInt();
			battle.savedDefense = dis.readInt();
			battle.savedSpeed = dis.readInt();
			score = dis.readInt();
			comboCount = dis.readInt();

			savedHeroX = hero.x;
			savedHeroY = hero.y;
			savedHeroDirection = hero.direction;
			savedScrollX = scrollX;
			savedScrollY = scrollY;

			// Shows the restored map name once every field is read.
			messenger.runScript(currentMapName);


			dis.close();
			line = null;
			bais = null;
			dis = null;
			store.closeRecordStore();
			store = null;
			ResourceCache.clear();
			// Returns to state 3 after the store is closed.
			DialogBox.state = 3;
		}
		catch (Exception ex)
		{
		}
	}
	/**
	 * Opening with create set makes an empty store for an unused slot, so this reports false
	 * rather than failing; any exception also gives false.
	 */
	boolean hasSave(int index)
	{
		boolean exist = false;
		try
		{
			RecordStore store =
					RecordStore.openRecordStore("knight" + index, true);
			if (store.getNumRecords() > 0)
			{
				exist = true;
			}
			else
			{
				exist = false;
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
		return exist;
	}
    boolean loading = false;
    byte displayMode = 1;
    byte subState;
    int frameCounter;
    static int shadeColorLight = -1996496005;
    static int shadeColor = -2013265920;
    static int shadeColorAlt = -1996496004;
    /**
     * When true, a lost battle offers the revive and quit menu instead of running the end script.
     */
    static boolean retryAllowed = true;
    String titleText;
    int delayTicks;
    /**
     * Tier of shop entry 2, raised to 1 and 2 by purchases 2 and 3.
     */
    int goldBonus;
    int labelOffset;
    static int stageIndex;
    static int selectOffset = 0;
    static int pauseIndex;
    long lastTime;
    Menu shopMenu;
    Menu shopDetailMenu;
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
                            openLoadMenu();
                            break;
                        case 2:
                        case 4:
                            // entries 2 and 4 show the first and second info text
                            descriptionLines = wrapText(infoTexts[(cursorIndex >> 1) - 1],
                                    240 - wrapMargin);
                            // The text view starts at its top, with autoScrollDone cleared and
                            // fromTitleMenu set, before handleSelect takes over in state 3.
                            scrollOffset = 0;
                            autoScrollDone = false;
                            fromTitleMenu = true;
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
                // States 5 and 6 overlay a menu on the screen stored in returnState; confirm returns to
                // it and keeps the Menu object.
                loadSlotMenu.update();
                if (isConfirmPressed()) {
                    canvasState = returnState;
                }
                break;
            }
            case 6: {
                saveSlotMenu.update();
                if (isConfirmPressed()) {
                    canvasState = returnState;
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
                // The equip menu is discarded on the way back to state 7, so it must be rebuilt
                // before state 9 is entered again.
                equipMenu.update();
                if (isConfirmPressed()) {
                    canvasState = 7;
                    equipMenu = null;
                }
                break;
            }
            case 10: {
                if (isAnyActionPressed()) {
                    // First press reveals the current pair of help lines; a second press either
                    // turns the page or leaves help.
                    if (!pageRevealed) {
                        pageRevealed = true;
                        // For example, with 5 lines and pageStartLine at 4, only one line remains, so
                        // revealPhase becomes 1.
                        if (helpLines.length - pageStartLine >= 2)
                            revealPhase = 2;
                        else
                            revealPhase = 1;

                    } else if (pageStartLine < helpLines.length - 2) {
                        // There are more pages while pageStartLine is below length minus 2. With 5
                        // lines, pageStartLine goes 0, 2, 4, and at 4 the next press leaves help.
                        pageRevealed = false;
                        pageStartLine = pageStartLine + 2;
                        revealPhase = 0;

                        revealedChars = 0;
                    } else {
                        // On leaving help, the messenger's script goes on (state 3) unless its
                        // state is already 5.
                        returnState = 10;
                        if (DialogBox.state != 5)
                            messenger.setState(3);

                        // The help image is released and System.gc is requested so its memory can
                        // be reclaimed before the map draws.
                        portraitImage = null;
                        canvasState = 18;
                        System.gc();
                    }
                }
                break;
            }
            case 11: {
                // goBack only runs once waitDuration has reached zero or below; presses during the
                // wait are dropped.
                if (isAnyActionPressed()) {
                    if (waitDuration <= 0)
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
                // Map input is handled only while DialogBox.state is 5; in other modes this
                // state ignores keys.
                if (DialogBox.state == 5) {
                    if (canScrollUp()) {
                        // Each direction key turns the hero and raises its flag. Several keys in
                        // one frame each apply, and the last direction set wins.
                        hero.turn(0);
                        walkUpRequested = true;
                    }
                    if (canScrollDown()) {
                        hero.turn(1);
                        walkDownRequested = true;
                    }
                    if (isUpPressed()) {
                        hero.turn(2);
                        walkLeftRequested = true;
                    }
                    if (isDownPressed()) {
                        hero.turn(3);
                        walkRightRequested = true;
                    }
                    // Select opens the game menu. loadMenuImages runs first, and every unit in
                    // respawnQueue has its timestamp restarted at this moment.
                    if (isSelectPressed()) {
                        loadMenuImages();
                        int i = 0;
                        while (i < respawnQueue.size) {
                            ((Unit) respawnQueue.get(i)).timestamp = System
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
                                unit.turn(0);
                                unit.state = 5;
                            }
                            if (unit.script != null) {
                                // Inside this block DialogBox.state is already 5, so the unit always
                                // turns to face the hero's direction before its script runs.
                                if (DialogBox.state == 5)
                                    unit.turnOpposite(hero.direction);
                                messenger.runScript(unit.script);
                            }
                        }
                    }
                }
                break;
            }
            case 20: {
                // storyMenu may already be null here, so the update is guarded; confirm drops both
                // the panel and the descriptionBox.
                if (storyMenu != null)
                    storyMenu.update();
                if (isConfirmPressed()) {
                    storyMenu = null;
                    descriptionBox = null;
                    canvasState = 18;
                }
                break;
            }
            case 33: {
                // Either key leaves the sound screen. returnState 0 or -1 means it was opened before the
                // game started, so loadResources runs instead of returning to a screen.
                if (isConfirmPressed() || isAnyActionPressed()) {
                    soundMenu = null;
                    if ((returnState == 0) || (returnState == -1)) {
                        loadResources();
                    } else {
                        canvasState = returnState;
                    }
                }
                // Raising the level: from 0 it goes to 1 and playMusic(1) starts the track. From 1
                // it wraps to 0 and the active sound object is closed and set to null.
                if (isDownPressed() || canScrollUp()) {
                    if (soundLevel < 1) {
                        soundLevel++;
                        if (soundLevel == 1) {
                            playMusic(1);
                        } else {
                            // Only reached if soundLevel was negative before the increment; it then
                            // restarts the existing sound object.
                            musicPlayer.stop();
                            musicPlayer.start();
                        }
                    } else {
                        soundLevel = 0;
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                    // Each change is saved with saveGameSettings and the on-screen label is
                    // refreshed; both run for the raise step and for the lower step below.
                    saveGameSettings();
                    updateVolumeLabel();
                }
                // Lowering the level: from 1 it drops to 0 and closes the active sound object. At
                // 0 it stays 0 but still calls playMusic(1).
                if (isUpPressed() || canScrollDown()) {
                    if (soundLevel > 0) {
                        soundLevel--;
                        if (soundLevel > 0) {
                            musicPlayer.stop();
                            musicPlayer.start();
                        } else {
                            musicPlayer.close();
                            musicPlayer = null;
                        }
                    } else {
                        soundLevel = 0;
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
                    // Confirm on the final quit prompt ends the run loop, which then exits the
                    // MIDlet; action stops the audio and quits the MIDlet directly.
                    quitRequested = true;
                }

                if (isAnyActionPressed()) {
                    if (musicPlayer != null) {
                        musicPlayer.stop();
                    }
                    GameMidlet.quit();
                }
                break;
            }
            case 36: {
                if (isConfirmPressed()) {
                    canvasState = 1;
                }

                if (isAnyActionPressed()) {
                    if (musicPlayer != null) {
                        musicPlayer.stop();
                    }
                    GameMidlet.quit();
                }
                break;
            }
            case 38: {
                // The sound prompt: confirm picks sound level 0 and select picks level 1
                // before applySoundChoice runs.
                if (isConfirmPressed()) {
                    soundLevel = 0;
                    applySoundChoice();
                }

                if (isSelectPressed()) {
                    soundLevel = 1;
                    applySoundChoice();
                }
                break;
            }
            case 101: {
                // The panel is updated every frame and set to null on confirm when the game
                // returns to the map.
                choiceMenu.update();

                if (isConfirmPressed()) {
                    choiceMenu = null;
                    canvasState = 18;
                }
                break;
            }
            case 102: {
                // The synthesis action menu is followed by the stone list. synthStoneMenu is opened on the
                // transition, so it must already exist when state 102 is confirmed.
                synthActionMenu.update();
                if (isConfirmPressed()) {
                    synthActionMenu = null;
                    canvasState = 103;
                    synthStoneMenu.show();
                }
                break;
            }
            case 103: {
                // Leaving the stone list drops its Menu and returns to the map.
                synthStoneMenu.update();
                if (isConfirmPressed()) {
                    synthStoneMenu = null;
                    canvasState = 18;
                }
                break;
            }
            case 109: {
                // The shop's buy/sell tab list; the back key drops it and returns to the map.
                menuGroup.tabMenu.update();
                if (isConfirmPressed()) {
                    menuGroup.tabMenu = null;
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
                                        .show("\u7ecf\u9a8c\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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
                                        .show("\u7ecf\u9a8c\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76845\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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
                                        .show("\u91d1\u94b1\u6389\u843d\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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
                                        .show("\u91d1\u94b1\u6389\u843d\u5df2\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76845\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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
                                        .show("\u6e38\u620f\u5df2\u7ecf\u53ef\u4ee5\u5373\u65f6\u5b58\u6863\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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
                                        .show("\u6218\u529b\u83b7\u5f97\u4ee5\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a2\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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
                                        .show("\u6218\u529b\u83b7\u5f97\u4ee5\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a5\u500d\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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
                                for (int i = 0; i < partyMembers.size; i++) {
                                    levelUp(i);
                                    levelUp(i);
                                }

                                messenger
                                        .show("\u5168\u89d2\u8272\u7b49\u7ea7\u63d0\u53472\u7ea7\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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
                                        .show("\u5df2\u6210\u529f\u8d2d\u4e70\u300a\u9a91\u58eb\u300b\u5e78\u798f\u5927\u793c\u5305\uff0c\u5f97\u52305\u6837\u7269\u54c1\u8bf7\u67e5\u6536"
                                                , 0, true, false);
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 9:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                // On success the stat columns are copied for each member's id
                                // and the battle resets. canvasState stays 124, and only the break
                                // stops execution from falling into case 10.
                                int num = 0;
                                for (int i = 0; i < partyMembers.size(); i++) {
                                    num = ((Unit) partyMembers.get(i)).id;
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
                                messenger.addStones(2, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 11:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                messenger.addStones(5, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 12:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                messenger.addStones(8, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 13:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                messenger.addStones(11, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 14:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                messenger.addStones(14, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
                                                , 0, true, false);
                            }
                            break;
                        case 15:
                            if (ServerVerifier.send(buttonRight,
                                    buttonLeft,
                                    buttonCancel)) {
                                canvasState = 18;
                                messenger.addStones(17, 1, false)
                                ;
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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
                                        .getSlot("tankNum");
                                tank = tank + 2;
                                DialogBox
                                        .setSlot("tankNum",
                                                tank);
                            } else {
                                canvasState = 18;
                                messenger
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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
                                        .show("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01"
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

                // The scroll keys move the page drawNoticePages shows, noticePage, by one per frame
                // within 0..scrollMax.
                if (canScrollUp()) {
                    if (noticePage > 0)
                        noticePage--;
                }

                if (canScrollDown()) {
                    if (noticePage < scrollMax)
                        noticePage++;
                }
                break;
            }
            case 111: {
                menuGroup.actionMenu.update();
                if (isConfirmPressed()) {
                    menuGroup.actionMenu = null;
                    menuGroup.itemMenu.show();
                    canvasState = 112;
                }
                break;
            }
            case 112: {
                menuGroup.itemMenu.update();
                if (isConfirmPressed()) {
                    menuGroup.itemMenu = null;
                    menuGroup.tabMenu.show();
                    canvasState = 109;
                }
                break;
            }
            case 114: {
                if (isAnyActionPressed()) {
                    // The menu selection is cast to byte before it is stored in tabIndex.
                    selectedIndex = (byte) shopMenu
                            .getSelected();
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

                        // Entry 5 is the reverse case: it is refused until encountersDisabled becomes
                        // true.
                        if (selectedIndex == 5 && !encountersDisabled) {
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
                    int parm = shopDetailMenu.getSelected();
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
                                                .show("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u7ecf\u9a8c\u503c\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff01"
                                                        , 0, true, false);
                                    } else if (choice == 1) {
                                        messenger
                                                .show("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u7ecf\u9a8c\u503c\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76845\u500d\uff01"
                                                        , 0, true, false);
                                    }
                                    break;
                                case 2:
                                    // Going back drops the detail menu and reopens the shop.
                                    shopDetailMenu = null;
                                    shopMenu.show();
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
                                                .show("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u91d1\u94b1\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff01"
                                                        , 0, true, false);
                                    } else if (goldBonus == 1) {
                                        messenger
                                                .show("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u91d1\u94b1\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76845\u500d\uff01"
                                                        , 0, true, false);
                                    }
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.show();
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
                                            .show("\u5c06\u83b7\u5f97\u7684\u5373\u65f6\u5b58\u6863\u7684\u529f\u80fd\uff01"
                                                    , 0, true, false);
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.show();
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
                                                .show("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u6218\u529b\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76842\u500d\uff01"
                                                        , 0, true, false);
                                    } else if (elapsedFrames == 1) {
                                        messenger
                                                .show("\u5c06\u6218\u6597\u83b7\u5f97\u7684\u6218\u529b\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76845\u500d\uff01"
                                                        , 0, true, false);
                                    }
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.show();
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
                                            .show("\u5c06\u5168\u4f53\u89d2\u8272\u7b49\u7ea7\u63d0\u53472\u7ea7"
                                                    , 0, true, false);
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.show();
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
                                            .show("\u8d2d\u4e70\u300a\u9a91\u58eb\u300b\u5e78\u798f\u5927\u793c\u5305\uff0c\u968f\u673a\u83b7\u5f975\u4ef6\u7269\u54c1\u9053\u5177"
                                                    , 0, true, false);
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.show();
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
                                            .show("\u8d2d\u4e70\u9876\u7ea7\u9b54\u77f3\u4e00\u9897"
                                                    , 0, true, false);
                                    break;
                                case 7:
                                    shopDetailMenu = null;
                                    shopMenu.show();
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
                                            .show("\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5c06\u5f97\u5230\u6728\u677f2\u5757"
                                                    , 0, true, false);
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.show();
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
                                        if (encountersDisabled) {
                                            // The toggle rewrites the shop's item 9 label to match
                                            // the new state, then returns to the shop so the new
                                            // label is shown.
                                            encountersDisabled = false;
                                            shopMenu.items[9] = "\u9047\u654c\u5f00\u5173(\u5df2\u5173\u95ed)";
                                        } else {
                                            encountersDisabled = true;
                                            shopMenu.items[9] = "\u9047\u654c\u5f00\u5173(\u5df2\u5f00\u542f)";
                                        }
                                        shopDetailMenu = null;
                                        shopMenu.show();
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
                                                .show("\u5f00\u542f\u9047\u654c\u5f00\u5173\u9047\u5230\u654c\u4eba\u5c06\u4e0d\u4f1a\u8fdb\u5165\u6218\u6597\uff0c\u5173\u95ed\u56de\u590d\u6b63\u5e38"
                                                        , 0, true, false);
                                    } else {
                                        messenger
                                                .show("\u8d2d\u4e70\u9047\u654c\u5f00\u5173\u529f\u80fd"
                                                        , 0, true, false);
                                    }
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.show();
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
                                            .show("\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5c06\u5f97\u523020000G"
                                                    , 0, true, false);
                                    break;
                                case 2:
                                    shopDetailMenu = null;
                                    shopMenu.show();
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
                    shopMenu.show();
                    canvasState = 114;
                }
                break;
            }
            case 116: {
                if (isAnyActionPressed()) {
                    // Row 0 shows description 9. Row 1 runs the end script and exits the battle,
                    // then returns before the guarded update because endMenu is now null.
                    switch (endMenu.getSelected()) {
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
                    switch (buyPanel.getSelected()) {
                        case 0:
                            messenger
                                    .show("\u5728\u6e38\u620f\u4e2d\u53d1\u9001\u4e94\u6b21\u77ed\u4fe1\u83b7\u5f971\u4e2aUI\u5e01\uff0c\u53d1\u900110\u6b21\u5f972\u4e2aUI\u5e01\uff0c20\u6b21\u5f9710\u4e2aUI\u5e01\uff0c50\u6b21\u5f97100\u4e2aUI\u5e01"
                                            , 0, true, false);
                            break;
                        case 1:
                            messenger
                                    .show("\u5728\u6e38\u620f\u4e2d\u53ef\u4ee5\u4f7f\u7528UI\u5e01\u83b7\u5f97\u539f\u672c\u5fc5\u987b\u901a\u8fc7\u53d1\u9001\u77ed\u4fe1\u624d\u80fd\u83b7\u5f97\u7684\u5956\u52b1\uff0c\u4f7f\u7528\u65f6\u4e0d\u9700\u8981\u7279\u610f\u9009\u62e9\uff0c\u7cfb\u7edf\u4f1a\u4f18\u5148\u9009\u62e9\u6263\u9664UI\u5e01"
                                            , 0, true, false);
                            break;
                        case 2:
                            messenger
                                    .show(new StringBuffer().append(
                                            "UI\u5e01\uff1a").append(score)
                                            .toString(), 0, true, false);
                            break;
                        case 3:
                            messenger
                                    .show(new StringBuffer().append(
                                            "\u5df2\u53d1\u9001").append(
                                            comboCount).append("\u6761\u77ed\u4fe1")
                                            .toString(), 0, true, false);
                            break;
                        case 4:
                            // Row 4 and confirm both drop buyPanel and reopen the shop in state
                            // 114.
                            buyPanel = null;
                            shopMenu.show();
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
                    shopMenu.show();
                    canvasState = 114;
                }
                break;
            }
            case 127: {
                if (isConfirmPressed()) {
                    // Music restarts only when sound is on: track 2 while inBattle, otherwise
                    // track 1.
                    if (soundLevel != 0) {
                        if (inBattle) {
                            playMusic(2);
                        } else {
                            playMusic(1);
                        }
                    }
                    // Returns to the screen code stored in stateBeforeHide.
                    canvasState = stateBeforeHide;
                }
                break;
            }
            // Unhandled codes, such as the initial -1 and the 124 left by state 110, take no input
            // until other code changes canvasState.
            default:
                break;
        }
    }
    static String[] archiveLabels = {"存档一：","存档二：","存档三："};
   /**
    * Only event type 0 is handled. The source menu is matched by identity, and each branch either
    * breaks or returns, so at most one branch runs per event.
    */
   void onMenuEvent(Object source, int eventType, int selection) {
      switch(eventType) {
                  case 0:
                     // The tab menu picks between the buy list (index 0) and the sell list, then
                     // rebuilds the rows.
                     if(source == menuGroup.tabMenu) {
                        menuGroup.tabIndex = selection;
                        menuGroup.refreshList();
                        break;
                     }

                     if(source == menuGroup.itemMenu) {
                        menuGroup.itemIndex = menuGroup.itemMenu.getSelected();
                        menuGroup.openActionMenu();
                        break;
                     }

                     if(source == menuGroup.actionMenu) {
                        switch(selection) {
                        case 0:
                           menuGroup.actionMenu = null;
                           canvasState = 112;
                           // tabIndex 0 is the buy list; any other value sells the chosen
                           // item.
                           if(menuGroup.tabIndex == 0) {
                              // The purchase is refused when the price exceeds the money held. For
                              // example, 150 against a price of 200 gives -50.
                              if(gold - shopPrices[menuGroup.itemIndex] < 0) {
                                 messenger.show("真遗憾，钱不够！", 0, true, false);
                                 break;
                              }

                              int itemKind = getCellProperty(shopItemIds[menuGroup.itemIndex], 2);
                              // Stack limits depend on shopType. In shopType 0, kind-9 items may
                              // reach 3 (refused once more than 2 are held) and other kinds only
                              // 1. In shopType 1 the limit is 20.
                              if(menuGroup.shopType == 0 && (itemKind == 9 && itemCounts[shopItemIds[menuGroup.itemIndex]] > 2 || itemKind != 9 && itemCounts[shopItemIds[menuGroup.itemIndex]] > 0) || menuGroup.shopType == 1 && itemCounts[shopItemIds[menuGroup.itemIndex]] > 19) {
                                 messenger.show("数量已满！", 0, true, false);
                                 break;
                              }

                              messenger.addGold(-shopPrices[menuGroup.itemIndex], false);
                              messenger.addItem(shopItemIds[menuGroup.itemIndex], 1, false);
                              messenger.show("购买成功！", 0, true, false);
                           } else {
                              // Selling refunds the full listed price and lowers the count
                              // directly, with no check here that any are held.
                              messenger.addGold(shopPrices[menuGroup.itemIndex], false);
                              --itemCounts[shopItemIds[menuGroup.itemIndex]];
                              messenger.show("卖出成功！", 0, true, false);
                           }
                           break;
                        case 1:
                           messenger.show(itemDescriptions[shopItemIds[menuGroup.itemIndex]], 0, true, false);
                           break;
                        case 2:
                           menuGroup.actionMenu = null;
                           menuGroup.itemMenu.reset();
                           canvasState = 112;
                        }

                        return;
                     }

                     // A slot loads only when hasSave reports a save. The screen is then torn down
                     // before enterStage starts from that slot.
                     if(source == loadSlotMenu) {
                        if(hasSave(selection)) {
                           releaseImages();
                           loadSlotMenu = null;
                           releaseAll();
                           enterStage(true, selection);
                        }

                        return;
                     }

                     // Saves into the chosen slot and frees the menu images.
                     if(source == saveSlotMenu) {
                        saveGame(selection);
                        releaseImages();
                        return;
                     }

                     // The chosen option is stored under "optionIndex" before the alert text is
                     // shown, so the dialog can read it afterwards.
                     if(source == choiceMenu) {
                        int optionIndex = choiceMenu.getSelected();
                        choiceMenu = null;
                        canvasState = 18;
                        DialogBox.setSlot("optionIndex", optionIndex);
                        messenger.showText(askPrompt);
                        return;
                     }

                     if(source == synthStoneMenu) {
                        openSynthMenu();
                        return;
                     }

                     // Actions in this menu apply to the element highlighted in synthStoneMenu, which
                     // must therefore still exist.
                     if(source == synthActionMenu) {
                        int elementIndex = synthStoneMenu.getSelected();
                        switch(synthActionMenu.getSelected()) {
                        case 0:
                           craftItem(elementIndex);
                           break;
                        case 1:
                           messenger.show(elementNames[elementIndex] + ":" + elementDescs[elementIndex], 0, true, false);
                           break;
                        case 2:
                           synthActionMenu = null;
                           synthStoneMenu.reset();
                           canvasState = 103;
                        }

                        return;
                     }

                     if(source == battle.commandMenu) {
                        battle.handleCommand(selection);
                        return;
                     }

                     // The menu is closed and state 7 restored before acting, so every branch
                     // below returns to the status screen.
                     if(source == equipMenu) {
                        int heroJob = getHero(selectedMember).id;
                        equipMenu = null;
                        canvasState = 7;
                        switch(selection) {
                        case 0:
                           if(statusTab == 1) {
                              // Equipping requires the hero's stat 8 to reach the item's property
                              // 6. Otherwise a level message is shown and nothing changes.
                              if(statTable[heroJob][8] >= getCellProperty(equipChoices[listIndex], 6)) {
                                 // The old item's bonus is removed (-1) before the swap and the
                                 // new item's bonus added (+1), so the stats never count both
                                 // items at once.
                                 applyItemBonus(heroJob, equippedItems[heroJob][cursorPos], -1);
                                 equippedItems[heroJob][cursorPos] = equipChoices[listIndex];
                                 applyItemBonus(heroJob, equippedItems[heroJob][cursorPos], 1);
                              } else {
                                 messenger.show("等级不足无法装备", 0, true, false);
                              }

                              equipChoices = null;
                           } else if(statusTab == 2) {
                              fillSlot(heroJob);
                              stoneChoices = null;
                           }

                           // Leaves list mode with the cursor back at the first row.
                           listIndex = 0;
                           pickListOpen = false;
                        default:
                        }
                     }
              default:
      }
   }
   /**
    * Restores the screen a sub-menu was opened from, based on returnState, and resets that screen's menu
    * so its cursor state starts over.
    */
   void goBack() {
      if(this.battle.magicMenu != null) {
         this.battle.magicMenu.reset();
         this.battle.magicMenu.confirmable = true;
      }

      this.battleMenu = null;
      this.waitElapsed = 0;
      // The messenger is moved to state 3 only outside battle.
      if(!this.inBattle) {
         this.messenger.setState(3);
      }

      ImageUtil.clearCache();
      if(returnState == 112) {
         // The buy tab keeps its list. The sell tab drops the detail menu and rebuilds the list,
         // because selling changes counts.
         if(this.menuGroup.tabIndex == 0) {
            canvasState = 112;
            this.menuGroup.itemMenu.reset();
         } else {
            this.menuGroup.itemMenu = null;
            canvasState = 109;
            this.menuGroup.refreshList();
         }
      } else if(returnState == 6) {
         this.saveSlotMenu = null;
         canvasState = 18;
      } else if(returnState == 9) {
         this.equipMenu = null;
         canvasState = 7;
      } else {
         // Any other returnState becomes the screen state directly. For 115, 125, 111, 102 and 103 the
         // matching menu is reset, so those menus must exist whenever returnState holds one of those
         // values.
         canvasState = returnState;
         if(returnState == 115) {
            this.shopDetailMenu.reset();
         }

         if(returnState == 125) {
            this.buyPanel.reset();
         }

         if(returnState == 111) {
            this.menuGroup.actionMenu.reset();
         }

         if(returnState == 102) {
            this.synthActionMenu.reset();
         }

         if(returnState == 103) {
            this.synthStoneMenu.reset();
         }

      }
   }
   // Reads past the stored game data to build the slot label from the saved name.
   private void loadSaveSlot(int slot) {
      // Any failure while reading is swallowed, leaving slotLabels[slot] unchanged for that slot.
      try {
         // The store is created if it does not exist, so a slot never saved to ends up as an empty
         // store and gets the no-save label.
         RecordStore store = RecordStore.openRecordStore("knight" + slot, true);
         if(store.getNumRecords() <= 0) {
            slotLabels[slot] = archiveLabels[slot] + " " + "没有存档";
            store.closeRecordStore();
            return;
         }

         byte[] record = store.getRecord(1);
         ByteArrayInputStream stream = new ByteArrayInputStream(record);
         DataInputStream dataStream = new DataInputStream(stream);
         // The record begins with a count followed by that many ints. Every read below must follow
         // the record layout exactly, or the name is taken from the wrong offset.
         short count = dataStream.readShort();

         int i;
         for(i = 0; i < count; ++i) {
            dataStream.readInt();
         }

         dataStream.readShort();
         dataStream.readShort();
         dataStream.readShort();
         dataStream.readShort();
         dataStream.readByte();
         dataStream.readByte();
         dataStream.readUTF();
         dataStream.readUTF();
         dataStream.readInt();

         // Skips one int per entry of itemCounts, so the current array length must match the
         // length at the time the record was written.
         for(i = 0; i < itemCounts.length; ++i) {
            dataStream.readInt();
         }

         // Skips one block per hero: five byte pairs, a byte and boolean per skill slot, one byte,
         // the stat ints, two longs and nine shorts.
         for(i = 0; i < 3; ++i) {
            int j;
            for(j = 0; j < 5; ++j) {
               dataStream.readByte();
               dataStream.readByte();
            }

            for(j = 0; j < BattleScene.skillTotal; ++j) {
               dataStream.readByte();
               dataStream.readBoolean();
            }

            dataStream.readByte();

            for(j = 0; j < statTable[i].length; ++j) {
               dataStream.readInt();
            }

            dataStream.readLong();
            dataStream.readLong();

            for(j = 0; j < 9; ++j) {
               dataStream.readShort();
            }
         }

         // This count comes before the 18 ints but governs the loop after them. That loop starts
         // at 1, so it skips nameCount - 1 string and int pairs.
         int nameCount = dataStream.readInt();

         for(i = 0; i < 18; ++i) {
            dataStream.readInt();
         }

         for(i = 1; i < nameCount; ++i) {
            dataStream.readUTF();
            dataStream.readInt();
         }

         dataStream.readInt();
         dataStream.readInt();
         // slotInfoText and savedScore stay set on the instance from whichever slot was read last.
         this.slotInfoText = dataStream.readUTF();
         slotLabels[slot] = archiveLabels[slot] + "  " + this.slotInfoText;
         this.savedScore = dataStream.readInt();
         dataStream.readByte();
         dataStream.readBoolean();
         dataStream.readBoolean();
         dataStream.readBoolean();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.readBoolean();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.close();
         store.closeRecordStore();
         record = null;
         stream.close();
         stream = null;
         dataStream.close();
         dataStream = null;
         ImageUtil.clearCache();
      } catch (Exception ignored) {
      }

   }
   /**
    * The cast assumes every partyMembers entry is a Unit, and index must be below the pool size.
    */
   Unit getHero(int index) {
      return (Unit)partyMembers.get(index);
   }
   /**
    * The element index splits into a shard type (index / 3) and a tier (index % 3). The cost
    * depends on the tier and on whether the index is below 12, below 16, or higher. For example,
    * index 13 gives shard type 4 and tier 1, so the cost is 500, taken from itemCounts[52].
    */
   void craftItem(int elementIndex) {
      int shardType = elementIndex / 3;
      int tier = elementIndex % 3;
      int cost = 0;
      switch(tier) {
      case 0:
         if(elementIndex < 12) {
            cost = 100;
         } else if(elementIndex < 16) {
            cost = 230;
         } else {
            cost = 300;
         }
         break;
      case 1:
         if(elementIndex < 12) {
            cost = 320;
         } else if(elementIndex < 16) {
            cost = 500;
         } else {
            cost = 700;
         }
         break;
      case 2:
         if(elementIndex < 12) {
            cost = 600;
         } else if(elementIndex < 16) {
            cost = 1000;
         } else {
            cost = 1200;
         }
      }

      // countFreeStones runs before the checks. The check for a lower-tier element reads freeStoneCounts,
      // while the element consumed comes from stoneCounts.
      this.countFreeStones();
      if(itemCounts[48 + shardType] >= cost) {
         // Tier 0 only spends shards. Higher tiers also consume one element of the index just
         // below.
         if(tier == 0) {
            itemCounts[48 + shardType] -= cost;
            ++stoneCounts[elementIndex];
            this.messenger.show("合成了一枚" + elementNames[elementIndex], 0, true, false);
         } else if(freeStoneCounts[elementIndex - 1] > 0) {
            itemCounts[48 + shardType] -= cost;
            --stoneCounts[elementIndex - 1];
            ++stoneCounts[elementIndex];
            this.messenger.show("合成了一枚" + elementNames[elementIndex], 0, true, false);
         } else {
            this.messenger.show("合成" + elementNames[elementIndex] + "需要消耗一枚" + elementNames[elementIndex - 1], 0, true, false);
         }
      } else {
         this.messenger.show(shardNames[shardType] + "数量不足！", 0, true, false);
      }

   }
   /**
    * Up and down cycle the hero with wraparound and reopen the magic menu for that hero. With
    * three heroes, pressing up at 0 moves to 2.
    */
   void handleMenuKey() {
      if(isUpPressed()) {
         --this.selectedMember;
         if(this.selectedMember < 0) {
            this.selectedMember = (byte)(partyMembers.size() - 1);
         }

         this.battle.openMagicMenu(this.selectedMember);
      } else if(isDownPressed()) {
         ++this.selectedMember;
         if(this.selectedMember >= partyMembers.size()) {
            this.selectedMember = 0;
         }

         this.battle.openMagicMenu(this.selectedMember);
      }

      if(this.battle.magicMenu != null) {
         // Confirm closes the magic menu, resets the hero cursor and reloads the regular menu
         // images. The action key is read before the menu's update, which would take it.
         if(isConfirmPressed()) {
            releaseImages();
            this.selectedMember = 0;
            this.battle.magicMenu = null;
            ImageUtil.clearCache();
            loadMenuImages();
         } else {
            if(this.battle.magicMenu.confirmable && isAnyActionPressed()) {
               // The skill id is looked up from the current hero's job and the selected row.
               // Skill field 1 of 0 (the first stone group) means the skill is used; any other value
               // shows its description.
               this.battle.currentSkill = this.battle.skillLists[((Unit)partyMembers.get(this.selectedMember)).id][this.battle.magicMenu.getSelected()];
               if(BattleScene.skillValue(this.battle.currentSkill, 1) == 0) {
                  this.battle.useSkill(this.battle.currentSkill);
               } else {
                  this.messenger.show(Effect.effectInfo[this.battle.currentSkill], 0, true, false);
               }
            }
            this.battle.magicMenu.update();
         }
      }
   }
   /**
    * Shows details for the slot under the cursor when it holds an item, and otherwise clears any
    * open detail box.
    */
   void moveEquipCursor(int tab) {
      int heroJob = getHero(this.selectedMember).id;
      if(tab == 1) {
         if(equippedItems[heroJob][this.cursorPos] >= 0) {
            this.showInfo(tab);
         } else if(this.descriptionBox != null) {
            this.descriptionBox = null;
         }
      } else if(tab == 2) {
         if(this.placedStones[heroJob][this.cursorPos] >= 0) {
            this.showInfo(tab);
         } else if(this.descriptionBox != null) {
            this.descriptionBox = null;
         }
      }

   }
   /**
    * Works on two levels. When tabEntered is false, keys move along the tab bar, enter a tab, or
    * leave the screen. When tabEntered is true, keys act inside the chosen tab, and pickListOpen marks
    * that a pick list is open.
    */
   void handleActionKey() {
      if(!this.tabEntered) {
         if(isUpPressed()) {
            // Tabs wrap, so pressing up from 0 goes to 4 and pressing down from 4 goes to 0.
            if(this.statusTab == 0) {
               this.statusTab = 4;
            } else {
               --this.statusTab;
            }
            this.loadTabImages();
         } else if(isDownPressed()) {
            if(this.statusTab == 4) {
               this.statusTab = 0;
            } else {
               ++this.statusTab;
            }
            this.loadTabImages();
         } else if(isAnyActionPressed()) {
            this.tabEntered = true;
            this.cursorPos = 0;
            if(this.statusTab > 0 && this.statusTab < 3) {
               this.showInfo(this.statusTab);
            }
         } else if(isConfirmPressed()) {
            // Both coordinates become half of the width less 6. For example, a width of 176 gives
            // 85.
            this.centerX = this.centerY = screenWidth - 6 >> 1;
            releaseImages();
            canvasState = 18;

            // Toggles each unit's timer as described at the field, on the way back to state 18.
            for(int i = 0; i < respawnQueue.size; ++i) {
               Unit unit = (Unit)respawnQueue.get(i);
               unit.timer = System.currentTimeMillis() - unit.timer;
            }
         }
      } else {
         // Confirm first closes an open pick list. Only without one does it return to the tab bar.
         if(isConfirmPressed()) {
            if(!this.pickListOpen) {
               this.tabEntered = false;
               this.descriptionBox = null;
               animFrame = 0;
               this.cursorPos = 0;
            } else {
               this.pickListOpen = false;
               this.equipChoices = null;
               this.stoneChoices = null;
               this.listIndex = 0;
            }
         }

         // The hero cursor stops at 0 rather than wrapping. Inside a pick list, up moves the list
         // row instead.
         if(isUpPressed()) {
            switch(this.statusTab) {
            case 0:
               if(this.selectedMember > 0) {
                  --this.selectedMember;
               }
               break;
            case 1:
            case 2:
               if(!this.pickListOpen) {
                  if(this.selectedMember > 0) {
                     --this.selectedMember;
                     this.moveEquipCursor(this.statusTab);
                  }
               } else if(this.listIndex > 0) {
                  --this.listIndex;
                  this.showInfo(this.statusTab);
               }
               break;
            // On tab 3 with a list open, both up and down flip level between its two values.
            case 3:
               if(this.pickListOpen) {
                  this.promptChoice = (byte)(this.promptChoice == 0?1:0);
               }
            }
         } else if(isDownPressed()) {
            switch(this.statusTab) {
            case 0:
            case 1:
            case 2:
               if(!this.pickListOpen) {
                  if(this.selectedMember < partyMembers.size - 1) {
                     ++this.selectedMember;
                     this.moveEquipCursor(this.statusTab);
                  }
               } else {
                  // The last row comes from the open list for the tab: equipChoices on tab 1 and
                  // stoneChoices on tab 2. Otherwise it stays 0, so the row cannot move.
                  int lastIndex = 0;
                  if(this.statusTab == 1) {
                     lastIndex = this.equipChoices.length - 1;
                  }

                  if(this.statusTab == 2) {
                     lastIndex = this.stoneChoices.length - 1;
                  }

                  if(this.listIndex < lastIndex) {
                     ++this.listIndex;
                     this.showInfo(this.statusTab);
                  }
               }
               break;
            case 3:
               if(this.pickListOpen) {
                  this.promptChoice = (byte)(this.promptChoice == 0?1:0);
               }
            }
         } else if(this.canScrollUp()) {
            // On tabs 1 and 2 the scroll keys cycle the five slots with wraparound. Tab 3 clamps
            // within the item list. Tab 4 cycles six options.
            switch(this.statusTab) {
            case 1:
            case 2:
               if(!this.pickListOpen) {
                  if(this.cursorPos == 0) {
                     this.cursorPos = 4;
                  } else {
                     --this.cursorPos;
                  }
                  this.moveEquipCursor(this.statusTab);
               }
               break;
            case 3:
               if(!this.pickListOpen && bagItems != null) {
                  if(this.cursorPos > 0) {
                     --this.cursorPos;
                  } else {
                     this.cursorPos = 0;
                  }
               }
               break;
            case 4:
               if(this.cursorPos == 0) {
                  this.cursorPos = 5;
               } else {
                  --this.cursorPos;
               }
               // Skips option 2 when hasMore is false. For example, pressing up from 3 lands on 2
               // and is moved on to 1.
               if(!this.hasMore && this.cursorPos == 2) {
                  this.cursorPos = 1;
               }
            }
         } else if(this.canScrollDown()) {
            switch(this.statusTab) {
            case 1:
            case 2:
               if(!this.pickListOpen) {
                  if(this.cursorPos == 4) {
                     this.cursorPos = 0;
                  } else {
                     ++this.cursorPos;
                  }
                  this.moveEquipCursor(this.statusTab);
               }
               break;
            case 3:
               if(!this.pickListOpen && bagItems != null) {
                  // The cursor is clamped at the last usable item rather than wrapping.
                  if(this.cursorPos < bagItems.length - 1) {
                     ++this.cursorPos;
                  } else {
                     this.cursorPos = (byte)(bagItems.length - 1);
                  }
               }
               break;
            case 4:
               if(this.cursorPos == 5) {
                  this.cursorPos = 0;
               } else {
                  ++this.cursorPos;
               }
               // In the downward direction, moving from 1 to the skipped option 2 continues on to
               // 3.
               if(!this.hasMore && this.cursorPos == 2) {
                  this.cursorPos = 3;
               }
            }
         } else if(isAnyActionPressed()) {
            switch(this.statusTab) {
            case 0:
               // The attributes tab opens the member's magic menu (state 12, drawn by drawMagicMenu).
               this.battle.openMagicMenu(this.selectedMember);
               break;
            case 1:
               if(!this.pickListOpen) {
                  // A null result means nothing can be equipped, so list mode is entered only when
                  // a list exists.
                  this.equipChoices = this.listEquipChoices();
                  if(this.equipChoices != null) {
                     this.pickListOpen = true;
                     this.showInfo(this.statusTab);
                  } else {
                     this.messenger.show("没有可以装备的武器或防具", 0, true, false);
                  }
               } else {
                  this.openEquipMenu();
               }
               break;
            case 2:
               if(!this.pickListOpen) {
                  this.stoneChoices = this.listStoneChoices();
                  if(this.stoneChoices != null) {
                     this.pickListOpen = true;
                     this.showInfo(this.statusTab);
                  } else {
                     this.messenger.show("没有可以装备的魔石", 0, true, false);
                  }
               } else {
                  this.openEquipMenu();
               }
               break;
            case 3:
               if(!this.pickListOpen) {
                  if(bagItems != null) {
                     this.pickListOpen = true;
                     this.promptChoice = 0;
                     this.showInfo(3);
                  }
               } else {
                  this.pickListOpen = false;
                  byte item;
                  switch(this.promptChoice) {
                  case 0:
                     // Ids from 48 up, the range craftItem uses for shards, are refused. Kinds 5
                     // and 7 are applied to every party member at once, while other kinds switch
                     // canvasState to 8 instead of using the item here.
                     item = bagItems[this.cursorPos];
                     if(item < 48) {
                        if(getCellProperty(item, 2) != 5 && getCellProperty(item, 2) != 7) {
                           canvasState = 8;
                        } else {
                           // applyItemUse lowers the count once per call, so each later call first
                           // gets it back: one item serves the whole party.
                           for(int i = 0; i < partyMembers.size; ++i) {
                              if(i > 0) {
                                 ++itemCounts[item];
                              }
                              this.applyItemUse(((Unit)partyMembers.get(i)).id, item);
                           }
                        }
                     } else {
                        this.messenger.show("无法使用", 0, true, false);
                     }
                  }
               }
               break;
            case 4:
               switch(this.cursorPos) {
               case 0:
                  releaseImages();
                  this.tabEntered = false;
                  canvasState = 18;

                  for(int i = 0; i < respawnQueue.size; ++i) {
                     Unit unit = (Unit)respawnQueue.get(i);
                     unit.timer = System.currentTimeMillis() - unit.timer;
                  }
                  break;
               case 1:
                  this.tabEntered = false;
                  this.openLoadMenu();
                  this.cursorPos = 0;
                  break;
               case 2:
                  this.tabEntered = false;
                  this.openSaveMenu();
                  this.cursorPos = 0;

                  for(int i = 0; i < respawnQueue.size; ++i) {
                     Unit unit = (Unit)respawnQueue.get(i);
                     unit.timer = System.currentTimeMillis() - unit.timer;
                  }
                  break;
               case 3:
                  this.openSoundMenu();
                  break;
               case 4:
                  // Wraps the first info text to 240 minus wrapMargin and opens state 3 scrolled to
                  // the top.
                  this.descriptionLines = wrapText(infoTexts[0], 240 - this.wrapMargin);
                  this.scrollOffset = 0;
                  this.autoScrollDone = false;
                  canvasState = 3;
                  this.fromTitleMenu = false;
                  break;
               case 5:
                  this.tabEntered = false;
                  // Clears the screen state and the image cache before resetGame(0) runs.
                  canvasState = -1;
                  this.cursorPos = 0;
                  ImageUtil.clearCache();
                  this.resetGame(0);
               }
            }
         }
      }

   }
   /**
    * The hero cursor moves without wrapping. The action key uses the item under cursorPos on that
    * hero, and confirm returns to state 7.
    */
   void handleBagKey() {
      if(isUpPressed()) {
         if(this.selectedMember > 0) {
            --this.selectedMember;
         }
      } else if(isDownPressed()) {
         if(this.selectedMember < partyMembers.size - 1) {
            ++this.selectedMember;
         }
      } else if(isAnyActionPressed()) {
         byte item = bagItems[this.cursorPos];
         this.applyItemUse(getHero(this.selectedMember).id, item);
      } else if(isConfirmPressed()) {
         canvasState = 7;
      }

   }
   /**
    * Kinds 4 and 5 add flat amounts from properties 7 and 8. Kinds 6 and 7 add a percentage of the
    * maximum in stats 6 and 7; for example, property 7 of 30 with a maximum of 400 restores 120.
    * Both results are then capped at the maximum.
    */
   void applyItemUse(int heroJob, int item) {
      if(getCellProperty(item, 2) == 4 || getCellProperty(item, 2) == 5) {
         statTable[heroJob][0] += getCellProperty(item, 7);
         statTable[heroJob][1] += getCellProperty(item, 8);
      }

      if(getCellProperty(item, 2) == 6 || getCellProperty(item, 2) == 7) {
         statTable[heroJob][0] += getCellProperty(item, 7) * statTable[heroJob][6] / 100;
         statTable[heroJob][1] += getCellProperty(item, 8) * statTable[heroJob][7] / 100;
      }

      if(statTable[heroJob][0] > statTable[heroJob][6]) {
         statTable[heroJob][0] = statTable[heroJob][6];
      }

      if(statTable[heroJob][1] > statTable[heroJob][7]) {
         statTable[heroJob][1] = statTable[heroJob][7];
      }

      // Outside battle the status screen is restored. Inside battle the effect is passed on to the
      // battle scene.
      if(!this.inBattle) {
         canvasState = 7;
      } else {
         this.battle.applyItemEffect(heroJob, item);
      }

      --itemCounts[item];
      // When an item runs out, the usable list is rebuilt and the cursor is clamped to its new
      // last row. A null list leaves the cursor unchanged.
      if(itemCounts[item] <= 0) {
         bagItems = this.listBagItems();
         if(bagItems != null && this.cursorPos > bagItems.length - 1) {
            this.cursorPos = (byte)(bagItems.length - 1);
         }
      }

   }
   /**
    * Copies the owned counts, then subtracts one for each item equipped in equippedItems. For example,
    * owning 2 of an item with one hero wearing it leaves 1. Items in placedStones are not subtracted.
    */
   void refreshInventoryCopy() {
      for(int i = 0; i < spareItemCounts.length; ++i) {
         spareItemCounts[i] = itemCounts[i];
      }

      for(int hero = 0; hero < 3; ++hero) {
         for(int slot = 0; slot < 5; ++slot) {
            if(equippedItems[hero][slot] >= 0) {
               --spareItemCounts[equippedItems[hero][slot]];
            }
         }
      }

   }
    /**
     * Stopped, restarted and closed by the sound screen as soundLevel changes; that screen sets it
     * to null whenever soundLevel drops to 0.
     */
    public static MusicPlayer musicPlayer;
    static final String[] shopButtons = new String[]{"购买", "说明", "返回"};
	
    /**
     * Copies stoneCounts, then takes one off for each placement in the 3x5 placedStones grid; e.g.
     * stoneCounts[5]=2 with stone 5 in two layers leaves freeStoneCounts[5]=0. stoneCounts may not be longer
     * than 18.
     */
    void countFreeStones() {
        int v;

        for (int i = 0; i < stoneCounts.length; i++) {
            freeStoneCounts[i] = stoneCounts[i];
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                v = placedStones[i][j];

                // Negative entries are empty layers and are skipped.
                if (v >= 0) {
                    freeStoneCounts[v]--;
                }
            }
        }
    }
    // <editor-fold defaultstate="collapsed" desc="资源加载">
    void releaseImages() {
    	// tileImage, roleHeadImage and arrowLeft are not cleared here, which is why loadMenuImages
    	// reloads them only when they are null.
    	menuWordImage = null;
    	optionBgImage = null;
        roleNameImage = null;
        roleImage = null;
        imgFrame = null;
        bgFrame = null;
        attrWordImage = null;
        attrBgImage = null;
        stoneFrameImage = null;
        buttonImage = null;
        barImage = null;
        labelImage = null;
        armBorderImage = null;
        dynFrameImage = null;
        armIconImage = null;
        buttonRowImage = null;
        magicStoneImage = null;
        digitImage = null;
        ImageUtil.releaseMemory();
    }
    void loadMenuImages() {
    	// Loads every menu image from /gameRes/ (type 1, not cached), resets selectedMember and sets
    	// statusTab 0; loadTabImages later uses statusTab to decide which extra images to load.
    	selectedMember = 0;

    	menuWordImage = loadImage("menuword", 1);
    	optionBgImage = loadImage("optionbg", 1);
        
        if (tileImage == null) {
            tileImage = loadImage("tile", 1);
        }
        
        if (roleHeadImage == null) {
            roleHeadImage = loadImage("rolehead", 1);
        }

        roleNameImage = loadImage("rolename", 1);
        roleImage = loadImage("role", 1);
        digitImage = loadImage("num", 1);
        imgFrame = loadImage("sign", 1);
        bgFrame = loadImage("border", 1);
        attrWordImage = loadImage("attributeword", 1);
        attrBgImage = loadImage("attributeBG", 1);
        stoneFrameImage = loadImage("stoneframe", 1);
        buttonImage = loadImage("uiicon", 1);
        barImage = loadImage("bar", 1);
        labelImage = loadImage("label", 1);
        armBorderImage = loadImage("armborder", 1);
        if (arrowLeft == null) {
        	arrowLeft = loadImage("arrow_l", 1);
        }
        dynFrameImage = loadImage("dynamicframe", 1);
        armIconImage = loadImage("armicon", 1);
        buttonRowImage = loadImage("word", 1);
        magicStoneImage = loadImage("magicstone", 1);

        returnState = 18;
        canvasState = 7;
        statusTab = 0;
    }
    void loadTabImages() {
        // Both centres are half of screenWidth minus 6; e.g. a width of 240 gives 117.
        centerX = centerY = (screenWidth - 6) >> 1;

        // Per-phase images are dropped first, so only those for the current statusTab stay loaded.
        if (arrowRightImage != null) {
            arrowRightImage = null;
        }

    
        if (systemWordImage != null) {
            systemWordImage = null;
        }

        if (systemFrameImage != null) {
            systemFrameImage = null;
        }

        if (propFrameImage != null) {
            propFrameImage = null;
        }

        // statusTab 3 also recomputes bagItems and resets cursorPos to layer 0, statusTab 4 loads
        // the system page images, and any other value loads nothing.
        switch (statusTab) {
            case 3:

                bagItems = listBagItems();
                cursorPos = 0;
                propFrameImage = loadImage("propframe", 1);
                break;
            case 4:
            
                arrowRightImage = loadImage("arrow_r", 1);
                systemWordImage = loadImage("systemword", 1);
                systemFrameImage = loadImage("systemframe", 1);
                break;
        }
    }
    // </editor-fold>

    void openEquipMenu() {
        String[] labels = new String[]{"装备", "取消"};
        // Two buttons placed two thirds of the way down, below originY2; the width is the first
        // label's width plus 10 pixels. keepOpen is set before show.
        equipMenu = new Menu(null, labels, 0, originY2 + (screenHeight << 1) / 3, 2, 1, smallFont.stringWidth(labels[0]) + 10);
        equipMenu.build();
        equipMenu.keepOpen = true;
        equipMenu.show();
        canvasState = 9;
    }
    // <editor-fold defaultstate="collapsed" desc="logo图片加载">
    private void loadLogoImages() {
    	// battleBackground serves as the loaded flag, so logo0 to logo5, logo51 and logo52 are
    	// read from /logo/ only once.
    	if (battleBackground == null) {
    		battleBackground = loadImage("bg", 4);
    		animFrames = new Image[6];

            for (int idx = 0; idx < 6; ++idx) {
            	animFrames[idx] = loadImage(new StringBuffer().append("logo").append(idx).toString(), 4);
            }

            heroFrame = loadImage("logo51", 4);
            headerImage = loadImage("logo52", 4);
        }
    }
    // </editor-fold>

    void openStoryMenu() {
        String[] labels = new String[this.defaultLevel];
        labels[0] = "剧情及任务";

        // At most four rows show at a time; input is locked after show, and then showInfo(4) runs.
        this.storyMenu = new Menu(null, labels, 0, originY2 + 48, labels.length >= 4 ? 4 : labels.length, 1, 130);
        this.storyMenu.build();
        this.storyMenu.show();
        this.storyMenu.lockInput = true;
        this.showInfo(4);
        returnState = 18;
        canvasState = 20;
    }
    
    
    void openSaveMenu() {
        // Refreshes slotLabels for all three save slots before the menu takes them as its labels.
        for (int slot = 0; slot < 3; ++slot) {
            this.loadSaveSlot(slot);
        }
        
        saveSlotMenu = new Menu(null, slotLabels, 0, 0, 3, 1, 150);
        saveSlotMenu.wrapCursor = true;


        saveSlotMenu.centerOnScreen();
        saveSlotMenu.build();
        saveSlotMenu.show();
        saveSlotMenu.lockInput = true;
        returnState = canvasState;
        canvasState = 6;
    }
    void openSoundMenu() {
        soundMenu = new Menu(null, soundLabels, 0, 0, 1, 1, 110);
        // Runs after the Menu is constructed and before prepare and build.
        updateVolumeLabel();
        soundMenu.lockInput = true;
        soundMenu.centerOnScreen();
        soundMenu.build();
        soundMenu.show();
        returnState = canvasState;
        canvasState = 33;
    }
    void openSynthMenu() {
        String[] action2 = new String[]{"合成", "说明", "取消"};
        synthActionMenu = new Menu(null, action2, 0, 0, 3, 1, 50);

        synthActionMenu.centerOnScreen();
        synthActionMenu.build();
        synthActionMenu.show();
        synthActionMenu.keepOpen = true;
        returnState = 103;
        canvasState = 102;
    }
    void openSynthStoneMenu() {
        synthStoneMenu = new Menu(null, elementNames, 0, 0, 3, 1, 70);

        synthStoneMenu.centerOnScreen();
        synthStoneMenu.build();
        synthStoneMenu.show();
        synthStoneMenu.keepOpen = true;
        returnState = 18;
        canvasState = 103;
    }
    void openReviveMenu() {
        String[] labels = new String[2];
        labels[0] = "即时复活";
        labels[1] = "退出游戏";

        // Built but show() is not called here; difficulty is reset to 1 and inputText is cleared.
        this.endMenu = new Menu(null, labels, 0, 40, 2, 1, 100);
        this.endMenu.keepOpen = true;
        this.endMenu.build();
        canvasState = 116;
        this.difficulty = 1;
        this.inputText = "";
    }
    void openShopMenu() {
        // The shop, sell and encounter menus all reuse shopDetailMenu and state 115 with three
        // buttons at x 95, y 40; each call replaces the previous shopDetailMenu.
        shopDetailMenu = new Menu(null, shopButtons, 95, 40, 3, 1, 50);


        shopDetailMenu.keepOpen = true;
        shopDetailMenu.build();
        canvasState = 115;
        inputText = "";
    }
    void openSmsShop(boolean coinPanel) {
        // The SMS shop (state 114); with coinPanel its UI-coin panel (state 125) is shown first and
        // leads back into the shop.
        shopMenu = new Menu(null, smsShopItems, 0, 40, 6, 1, 150);
        shopMenu.build();
        if (coinPanel) {
            buyPanel = new Menu(null, uiCoinPurchaseOptions, 0, 40, 5, 1, 150);
            buyPanel.build();
            buyPanel.show();
            canvasState = 125;
        } else {
            shopMenu.show();
            canvasState = 114;
        }
    }
    void openSellMenu() {

        shopDetailMenu = new Menu(null, elementPurchaseOptions, 95, 40, 3, 1, 50);

        shopDetailMenu.keepOpen = true;
        shopDetailMenu.build();
        canvasState = 115;
        inputText = "";
    }
    void openEncounterMenu() {
        // When encountersDisabled is true, the first option switches encounters off; otherwise it
        // switches them on.
        if (this.encountersDisabled) {

        	String[] labels = new String[]{"关闭遇敌开关", "说明", "返回"};

            this.shopDetailMenu = new Menu(null, labels, 95, 40, 3, 1, 50);


        } else {
            String[] labels = new String[]{"开启遇敌开关", "说明", "返回"};
            shopDetailMenu = new Menu(null, labels, 95, 40, 3, 1, 50);
        }

        shopDetailMenu.keepOpen = true;
        shopDetailMenu.build();
        canvasState = 115;
        inputText = "";
    }
    void showItemDesc(int index) {
    	canvasState = 110;
        itemIndex = (byte)index;

        // Items below 8 and item 17 get one fixed notice and all others get the second; both texts
        // are wrapped to 200 pixels.
        if (itemIndex < 8 || itemIndex == 17) {
            descLines = wrapText((new StringBuffer()).append(itemNames[itemIndex]).append("\n\n").append(hintTexts[itemIndex]).append("信息费2元/条（此处共需发1条，合计2元），不含通信费。客服：0123-45678900").toString(), 200);
        } else {
            descLines = wrapText((new StringBuffer()).append(itemNames[itemIndex]).append("\n\n").append(hintTexts[itemIndex]).append("信息费1元/条（此处共需发1条，合计1元），不含通信费。客服：0123-45678900").toString(), 200);
        }

        // Lines per page are the 320-pixel height minus one text line and 23 pixels; e.g.
        // fontHeight 16 gives (320-16-23)/16 = 17. scrollMax counts extra pages by integer
        // division, so 40 lines give 2.
        noticeLinesPerPage = (320 - fontHeight - 23) / fontHeight;
        if (descLines.length > noticeLinesPerPage) {
            scrollMax = descLines.length / noticeLinesPerPage;
        } else {
            scrollMax = 0;
        }
    }
    void openLoadMenu() {
        for (int slot = 0; slot < 3; ++slot) {
            this.loadSaveSlot(slot);
        }

        // mode still holds the earlier state here, and a value of 1 widens the menu to 215 pixels;
        // mode is overwritten further down.
        if (returnState == 1) {
            this.loadSlotMenu = new Menu(null, slotLabels, 0, 0, 3, 1, 215);
        } else {
            this.loadSlotMenu = new Menu(null, slotLabels, 0, 0, 3, 1, 150);
        }

        this.loadSlotMenu.lockInput = true;
        this.loadSlotMenu.wrapCursor = true;
        this.loadSlotMenu.centerOnScreen();
        this.loadSlotMenu.build();
        this.loadSlotMenu.show();
        returnState = canvasState;
        canvasState = 5;
    }
   void openChoiceMenu() {
        // One row per menuItems entry, so menuItems must be set before this call.
        this.choiceMenu = new Menu(null, this.menuItems, 0, 40, this.menuItems.length, 1, 130);

        this.choiceMenu.build();
        this.choiceMenu.keepOpen = true;
		canvasState = 101;
	
    }
    /**
     * Keeps index i when property 2 is at most 3, spareItemCounts[i] is positive, and property 1 equals the
     * hero's job or 99. Property 2 must also equal cursorPos when cursorPos is below 4, or be 3 when
     * cursorPos is 4. Matches go into an 8-entry buffer and are copied to an exact-size array; null
     * means no match.
     */
    byte[] listEquipChoices() {
    	refreshInventoryCopy();

        int v = getHero(selectedMember).id;
        int i;
        int sp = 0;
        byte[] result = null;
        byte[] tempBuffer = new byte[8];

        for (i = 0; i < itemCounts.length; i++) {
            if (getCellProperty(i, 2) <= 3 && spareItemCounts[i] > 0 && (getCellProperty(i, 1) == v || getCellProperty(i, 1) == 99) && (getCellProperty(i, 2) == cursorPos && cursorPos < 4 || getCellProperty(i, 2) == 3 && cursorPos == 4)) {
                tempBuffer[sp] = (byte)i;
                sp++;
            }
        }

        if (sp > 0) {
            result = new byte[sp];

            for (i = 0; i < sp; i++) {
                result[i] = tempBuffer[i];
            }
        }

        return result;
    }
    byte[] listStoneChoices() {
        // Lists stones 0 to 17 that still have a free count and whose group of three (id/3) is not
        // on another layer of the row indexed by the hero's job. Layer cursorPos is skipped, so the
        // stone being replaced does not block its own group. Stone 7 is left out if another layer
        // holds 6, 7 or 8; null means none.
        int heroJob = getHero(selectedMember).id;
        int heroJobKey;
        int layer;
        int stoneID;
        boolean stoneLayerOk;

        countFreeStones();
        heroJobKey = 0;
        stoneID = 0;
        layer = 0;
        stoneLayerOk = false;
        byte[] result = null;
        byte[] stoneSlots2 = new byte[18];

        for (stoneID = 0; stoneID < 18; stoneID++) {
            if (freeStoneCounts[stoneID] > 0) {
                stoneLayerOk = false;

                for (layer = 0; layer < 5; layer++) {
                    if (layer != cursorPos && placedStones[heroJob][layer] >= 0 && placedStones[heroJob][layer] / 3 == stoneID / 3) {
                        stoneLayerOk = true;
                    }
                }

                if (!stoneLayerOk) {
                    stoneSlots2[heroJobKey] = (byte)stoneID;
                    heroJobKey++;
                }
            }
        }

        if (heroJobKey > 0) {
            result = new byte[heroJobKey];

            for (stoneID = 0; stoneID < heroJobKey; stoneID++) {
                result[stoneID] = stoneSlots2[stoneID];
            }
        }

        return result;
    }
    
    // <editor-fold defaultstate="collapsed" desc="移动坐标">
    void updatePositionHistory() {
        int i;

        // Shifts every row down one place, dropping the oldest, then writes the hero's current
        // position into row 0.
        for (i = heroTrail.length - 1; i > 0; i--) {
            heroTrail[i][0] = heroTrail[i - 1][0];
            heroTrail[i][1] = heroTrail[i - 1][1];
            heroTrail[i][2] = heroTrail[i - 1][2];
        }

        heroTrail[0][0] = hero.x;
        heroTrail[0][1] = hero.y;
        heroTrail[0][2] = hero.direction;

        // Follower i copies row i*4, so follower 2 stands where the hero was eight calls ago;
        // dirty marks the unit as changed.
        for (i = 1; i < partyMembers.size(); i++) {
            Unit unit = (Unit) partyMembers.get(i);
            unit.x = heroTrail[i * 4][0];
            unit.y = heroTrail[i * 4][1];
            unit.direction = (byte) heroTrail[i * 4][2];
            unit.followedTrail = true;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="移动">
    void updateActor(Unit unit) {
        // Keeps the current direction while canMove allows it; otherwise randomizeDirection(unit,
        // 1) chooses a new one.
        if (canMove(unit)) {
            unit.move(unit.direction);
        } else {
            randomizeDirection(unit, 1);
        }
    }
    // </editor-fold>

  //裁剪绘制;
	public static void drawImageClipped(Graphics g, Image img, int x, int y, int clipX, int clipY, int width, int height) {
		// The clip is the destination rectangle, and the image is offset by clipX, clipY so that
		// region falls inside it. Anchor 20 is TOP|LEFT, and the clip stays set after return.
		g.setClip(x, y, width, height);
		g.drawImage(img, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
	}
	
	void refreshScreen() {
		// serviceRepaints blocks until the pending paint finishes, so the screen is current when
		// this returns.
		repaint();
		serviceRepaints();
	}
	void playMusic(int id) {
		// Music plays only when soundLevel is positive; the current player is stopped and dropped
		// first, so only one player is held.
		if (soundLevel > 0) {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer = null;
			}
			String bgmName = null;
			switch (id) {
			case 1:
				bgmName = bgmPath;
				break;
			case 2:
				if (battle.randomEncounter) {
					bgmName = "/ft.mid";
				} else {
					bgmName = "/ft.mid";
				}
				break;
			case 3:
				bgmName = "/logo.mid";
				break;
			}
			
			// The logo track passes a count of 1; all other tracks pass -1.
			if (id == 3) {
				musicPlayer = new MusicPlayer(bgmName, 1);
				
			}else{
				musicPlayer = new MusicPlayer(bgmName, -1);
			}
			musicPlayer.play();
		}
	}
    
    public static Image loadImage(String name, int type) {
        String pathName = null;
        // Names are lower-cased before use. type picks the path: 0 root, 1 /gameRes/, 2 a /map
        // prefix with no extension, 3 /action/, 4 /logo/; e.g. ("Tile", 1) gives /gameRes/tile.p.
        String imgName = name.toLowerCase();

        try {
        	Image img = null;
        	switch (type) {
        	
        	case 0:
        		pathName = "/" + imgName + ".p";
        		break;

        	case 1:
        		pathName = "/gameRes/" + imgName + ".p";
        		break;

        	case 2:
        		pathName = "/map" + imgName;
        		break;

        	case 3:
        		pathName = "/action/" + imgName + ".p";
        		break;

        	case 4:
        		pathName = "/logo/" + imgName + ".p";
        		break;
        	}
        	
        	// A cached image is reused; an unknown type leaves pathName null, Hashtable throws,
        	// and the placeholder below is returned.
        	if (imageCache.containsKey(pathName)) {
        		img = (Image) imageCache.get(pathName);
        		if (img == null) {
        			img = ImageUtil.load(pathName);
        			imageCache.put(pathName, img);
        		}
        	} else {
        		img = ImageUtil.load(pathName);
        		// only action images are kept in the cache
        		if (type == 3) {
        			imageCache.put(pathName, img);
        		}
        	}
        	return img;
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        // On any failure the stack trace is printed and callers get a blank 2x2 image instead of
        // an exception.
        return Image.createImage(2, 2);
    }
    
    //加载动画;
    static Animation2 loadActionAnim(String name, String[] arr) {
    	// The name is not lower-cased here. A cached animation whose images were dropped reloads
    	// them through loadImage type 3, one for each name in arr.
    	String pathName = "/action/" + name + ".a";
    	Animation2 act;
    	//是否包含 路径;
    	if (imageCache.containsKey(pathName)) {
    		act = (Animation2) imageCache.get(pathName);
    		if (act.images == null) {
    			act.images = new Image[arr.length];

    			for (int a = 0; a < arr.length; ++a) {
    				act.images[a] = loadImage(arr[a], 3);
    			}
    		}
    	} else {
    		act = Animation2.load(pathName, arr);
    		imageCache.put(pathName, act);
    	}

    	return act;
    }
    
    /** 释放所有资源 **/
    static void releaseAll() {
        // Every actor is cleared before the lists are emptied, and the shared cache is emptied
        // too, so later loads read the resources again.
        for (int i = 0; i < actorList.size(); i++) {
            ((Unit) actorList.get(i)).releaseSprites();
        }

        actorList.clear();
        partyMembers.clear();
    
        respawnQueue.clear();
        imageCache.clear();
        ImageUtil.releaseMemory();
    }
    void drawSoftKeys(Graphics g) {
    	// Both labels are reset on each call, so states not listed draw no soft keys.
    	leftSoftKeyLabel = null; //左软键信息;
    	rightSoftKeyLabel = null;
    	
        // The clip and positions assume a 240x320 screen.
        g.setClip(0, 0, 240, 320);
        switch (canvasState) {
        case 7:
        	rightSoftKeyLabel = "返回";
        	break;
        case 18:
        	leftSoftKeyLabel = "菜单";
            rightSoftKeyLabel = "任务";
            break;
        case 34:
        	rightSoftKeyLabel = "返回";
        	leftSoftKeyLabel = "确定";
            break;
        case 35:
        	rightSoftKeyLabel = "退出";
        	leftSoftKeyLabel = "确定";
            break;
        case 36:
        	rightSoftKeyLabel = "返回";
        	leftSoftKeyLabel = "确定";
            break;
        case 110:
        case 114:
        case 115:
        	leftSoftKeyLabel = "确定";
            rightSoftKeyLabel = "返回";
            break;
        case 127:
        	rightSoftKeyLabel = "返回";
            break;
        }

        int y = 320 - fontHeight;
        if(inBattle)
        {
        	// In battle the labels are raised 35 pixels.
        	y = 320 - fontHeight - 35;
        }
        // Each label is drawn twice: first in backgroundColor one pixel up and left, then in
        // white, which gives a shadow.
        g.setColor(backgroundColor);
       
        if (leftSoftKeyLabel != null) {
            g.drawString(leftSoftKeyLabel, 2, y - 2, Graphics.TOP | Graphics.LEFT);
        }

        if (rightSoftKeyLabel != null) {
            g.drawString(rightSoftKeyLabel, 240 - smallFont.stringWidth(rightSoftKeyLabel) - 2, y - 2, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setColor(colorWhite);
        if (leftSoftKeyLabel != null) {
            g.drawString(leftSoftKeyLabel, 3, y - 1, Graphics.TOP | Graphics.LEFT);
        }

        if (rightSoftKeyLabel != null) {
            g.drawString(rightSoftKeyLabel, 240 - smallFont.stringWidth(rightSoftKeyLabel) - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        }
    }
  
    // <editor-fold defaultstate="collapsed" desc="人物绘制">
    void drawActors(Graphics g) {
        int[] positionBuffer = new int[actorList.size()];
        int[] indexBuffer = new int[actorList.size()];
        Unit unit;
        Animation2 ani;
        int i;

        for (i = 0; i < positionBuffer.length; i++) {
            // The depth key is y plus sprite height, the actor's bottom edge; kind 7 is set to
            // -50, so it sorts first and is drawn under all other actors.
            positionBuffer[i] = ((Unit) actorList.get(i)).y + ((Unit) actorList.get(i)).sprite.height;
            if (((Unit) actorList.get(i)).kind == 7) {
                positionBuffer[i] = -50;
            }
            indexBuffer[i] = i;
        }

        int a;
        int b;
        int k;

        // selection sort by depth so that lower actors are drawn last
        for (i = 0; i < actorList.size() - 1; i++) {
            // Each pass swaps the smallest remaining key and its index into place i; e.g. keys 90,
            // 40, 70 become 40, 70, 90.
            k = positionBuffer[i];
            a = indexBuffer[i];
            b = i;

            for (int j = i + 1; j < actorList.size(); j++) {
                if (positionBuffer[j] < k) {
                    k = positionBuffer[j];
                    a = indexBuffer[j];
                    b = j;
                }
            }

            positionBuffer[b] = positionBuffer[i];
            positionBuffer[i] = k;
            indexBuffer[b] = indexBuffer[i];
            indexBuffer[i] = a;
        }

        for (i = 0; i < indexBuffer.length; i++) {
            unit = (Unit) actorList.get(indexBuffer[i]);

            // Kind 4 is never drawn; other actors are drawn only when isOnScreen, at world
            // position plus camera offset.
            if (unit.kind != 4) {
                if (isOnScreen(unit)) {
                    unit.draw(g, unit.x + cameraX, unit.y + cameraY);
                    if (unit.bubbleVisible) {
                    	// Visible units get the shared bq animation, centred horizontally over the
                    	// sprite with its bottom at the top of the first part's frame. unit.frame
                    	// minus one picks the step, and markerFrame picks the frame within it.
                    	ani = loadActionAnim("bq", new String[]{"bq"});
                        k = cameraX + unit.x + (unit.sprite.width >> 1) - (ani.width >> 1);
                        int v = cameraY + unit.y - unit.sprite.parts[0].region.height - ani.height;
                        int aniStep = unit.frame - 1;

                        markerFrameCount = (byte)(ani.steps[aniStep].frameCount);
                        ani.draw(g, ani.steps[aniStep].frameIndices[markerFrame], k, v);
                    }
                }
            }
        }
    }
    // </editor-fold>

    public void paint(Graphics g) {
        // ImageUtil.releaseMemory runs after every paint.
        paint2(g);
        ImageUtil.releaseMemory();
    }
    /**
     * Values of 0 or less spawn no particles; 1 and 2 select the two burst shapes built in paint2.
     */
    int particleMode;
    static boolean altPortrait;
    /**
     * Paints one frame, and the order matters because later layers cover earlier ones: state
     * backgrounds, then effect sprites, then the battle (which first blacks out the screen), then
     * state overlays, then soft keys and the flash.
     */
    public void paint2(Graphics g) {
        g.setFont(smallFont);

        // Moves the backdrop opposite to the camera before either of its layers is drawn, so both
        // layers use the same offset this frame.
        if (backdrop != null) {
            backdrop.scroll(-cameraX, -cameraY);
        }

        switch (canvasState) {
            case 1:
                drawOptionMenu(g);
                break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 18:
            case 23:
            case 33:
            case 101:
            case 102:
            case 103:
            case 109:
            case 111:
            case 112:
            case 114:
            case 115:
            case 116:
            case 125:
                // The backdrop scene is skipped during battle, whose own paint covers the screen,
                // and in state 33 while mode is 1.
                if (!inBattle && (canvasState != 33 || returnState != 1)) {
                    // every 8th frame spawn a new burst of particles
                    if (particleMode > 0 && animFrame % 8 == 0) {
                        byte b;
                        int i, j, k, m;
                        EffectSprite effectSprite = new EffectSprite(particleImages, particleCount, 0);
                        i = 0;
                        j = 0;
                        if (particleMode == 1)
                            for (k = 0; k < particleCount; k++) {
                                // m is 0 to 239 and b is 0 to 3, so a quarter of the particles get
                                // x -63 to 0, a quarter get 240 to 303, and half get m itself.
                                m = Math.abs(random.nextInt() % 240);
                                b = (byte) Math.abs(random.nextInt() % 4);

                                if (b == 0) {
                                    i = m = -1 * Math.abs(random.nextInt() % 64);
                                } else if (b == 3) {
                                    i = m = Math.abs(random.nextInt() % 64) + 240;
                                } else {
                                    i = m;
                                }

                                // The third argument is -59 to -1 (nextInt() % 30 spans -29 to 29)
                                // and the fourth is -1 to -3. For example, k = 2 with m = 100 and
                                // b = 1 passes 100 as the second argument for slot 2.
                                effectSprite.setup(k, i, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, 160);
                            }
                        else if (particleMode == 2) {
                            // Every particle gets 240 as its second argument, a third value from
                            // -320 to 319, a fourth of -6 or -7, and a fifth that alternates 4 and
                            // 3 with k.
                            for (k = 0; k < particleCount; k++)
                                effectSprite.setup(k, 240, -320 + Math.abs(random.nextInt() % 640), -(Math.abs(random.nextInt() % 2) + 6), 4 - k % 2, 160);
                        }

                        spriteList.add(effectSprite);
                    }

                    // Clears to black every frame, so the backdrop layers need not cover the whole
                    // screen.
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);

                    if (backdrop != null) {
                        backdrop.paintBack(g, 0, 0);
                    }

                    drawActors(g);

                    if (backdrop != null) {
                        backdrop.paintFront(g, 0, 0);
                    }

                    if (infoText != null) {
                        // Right-aligned 3 pixels from the right edge at y 2; a text 60 pixels wide
                        // starts at x 177.
                        drawOutlinedText(g, infoText, 240 - smallFont.stringWidth(infoText) - 3, 2, 0, 16776960, smallFont);
                    }
                }
                break;
            case 34:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                // 240 - w >> 1 means (240 - w) / 2, since subtraction binds tighter than shift, so
                // the text is centred; a 64-pixel string starts at x 88.
                g.drawString("确认退出", 240 - smallFont.stringWidth("确认退出") >> 1, 160, 0);
                drawSoftKeys(g);
                break;
            case 35:
                if (endImage == null) {
                    // Loaded on first show and kept. Cases 35 and 36 share this field, so
                    // whichever screen appears first decides which loadImage argument is used for
                    // both.
                    endImage = loadImage("last", 4);
                }

                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(endImage, 240 - endImage.getWidth() >> 1, 320 - endImage.getHeight() >> 1, 0);
                g.setColor(16777215);
                g.drawString("更多精彩游戏", 240 - smallFont.stringWidth("更多精彩游戏") >> 1, 130, 0);
                g.drawString("尽在游戏频道", 240 - smallFont.stringWidth("更多精彩游戏") >> 1, 160, 0);
                g.drawString("wap.gamechannel.example", 240 - smallFont.stringWidth("wap.gamechannel.example") >> 1, 190, 0);

                drawSoftKeys(g);
                break;
            case 36:
                if (endImage == null) {
                    endImage = loadImage("last", 1);
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(endImage, 240 - endImage.getWidth() >> 1, 320 - endImage.getHeight() >> 1, 0);
                g.setColor(16777215);
                g.drawString("你确定访问游戏频道", 240 - smallFont.stringWidth("你确定访问游戏频道") >> 1, 130, 0);
                g.drawString("并退出游戏吗？", 240 - smallFont.stringWidth("并退出游戏吗？") >> 1, 160, 0);

                drawSoftKeys(g);
                break;
            case 37:
                drawLogoSequence(g);
                break;
            case 38:
                drawSoundPrompt(g);
                break;
            default:
                break;
        }

        // Painted after the background pass so the sprites sit over the backdrop, but before the
        // battle and the overlays.
        for (int b = 0; b < spriteList.size(); b++)
            ((EffectSprite) spriteList.get(b)).paint(g);

        // The battle fills the screen black first, so the backdrop, the effect sprites and the
        // first-pass drawing are hidden while inBattle is set.
        if (inBattle) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);

            battle.paint(g);
        }

        switch (canvasState) {
            case 0:
                drawTitle(g);
                break;

            case 2:
                drawLoadingScreen(g);
                break;

            case 3:
                drawTextScroll(g);
                break;

            case 5:
                loadSlotMenu.draw(g);
                drawBackButton(g);
                break;

            case 6:
                saveSlotMenu.draw(g);
                drawBackButton(g);
                break;

            case 7:
            case 8:
            case 9:
                drawInfoPanel(g);
                if (equipMenu != null) {
                    equipMenu.draw(g);
                }
                break;

            case 10:
                drawMessageBox(g, 270, 50);
                break;

            case 11:
            case 12:
                // The idle layer is drawn only outside battle and only once the battle scene has a
                // magic menu.
                if (this.battle.magicMenu != null && !this.inBattle) {
                    drawMagicMenu(g);
                }

                if (returnState == 7) {
                    drawInfoPanel(g);
                }

                if (returnState == 9) {
                    drawInfoPanel(g);
                    this.equipMenu.draw(g);
                }

                if (this.battleMenu != null) {
                    // clearBackground blanks the screen under the battle menu; the menu itself is
                    // drawn only when labels holds entries.
                    if (this.clearBackground) {
                        g.setColor(0);
                        g.setClip(0, 0, 240, 320);
                        g.fillRect(0, 0, 240, 320);
                    }

                    if (labels.length > 0) {
                        this.battleMenu.draw(g);
                    }
                }
                break;

            case 20:
                drawInfoPanel2(g);
                drawBackButton(g);
                break;

            case 33:
                this.soundMenu.draw(g);
                drawBackButton(g);
                break;

            case 101:
                if (this.choiceMenu != null) {
                    this.choiceMenu.draw(g);
                }
                break;

            case 102:
                this.synthActionMenu.draw(g);
                break;

            case 103:
                this.synthStoneMenu.draw(g);
                break;

            case 109:
                this.menuGroup.tabMenu.draw(g);
                break;

            case 110:
                drawNoticePages(g);
                break;

            case 111:
            case 112: {
                this.menuGroup.itemMenu.draw(g);

                if (this.menuGroup.actionMenu != null) {
                    this.menuGroup.actionMenu.draw(g);
                }
                g.setColor(colorYellow);

                String str = "当前持有" + this.gold + "G";
                // Anchor 20 is TOP|LEFT; the text ends 6 pixels from the right edge, and its top
                // is fontHeight + 3 above the bottom.
                g.drawString(str, 240 - smallFont.stringWidth(str) - 6, 320 - fontHeight - 3, Graphics.TOP | Graphics.LEFT);
                break;
            }

            case 114:
                if (this.shopMenu != null) {
                    this.shopMenu.draw(g);
                }
                break;

            case 115:
                // The input line is hidden when the first confirm item equals either of these two
                // literal labels, leaving only the menu.
                if (this.shopDetailMenu != null && !this.shopDetailMenu.items[0].equals("关闭遇敌开关") && !this.shopDetailMenu.items[0].equals("开启遇敌开关")) {
                    drawOutlinedText(g, this.inputText, 240 - smallFont.stringWidth(this.inputText) >> 1, 320 - (fontHeight << 1) - 5, 0, 16776960, smallFont);
                }

                if (this.shopDetailMenu != null) {
                    this.shopDetailMenu.draw(g);
                }
                break;

            case 116:
                // Centred horizontally, with its top two font heights plus 5 pixels above the
                // bottom edge.
                drawOutlinedText(g, this.inputText, 240 - smallFont.stringWidth(this.inputText) >> 1, 320 - (fontHeight << 1) - 5, 0, 16776960, smallFont);

                if (this.endMenu != null) {
                    this.endMenu.draw(g);
                }
                break;

            case 124:
                drawSendingMessage(g);
                break;

            case 125:
                if (this.buyPanel != null) {
                    this.buyPanel.draw(g);
                }
                break;

            case 127:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);

                g.drawString("暂停", 110, 160, 0);
                drawSoftKeys(g);
                break;

            default:
                break;
        }

        // Always drawn after the state overlays, so the soft keys stay above them; only the flash
        // can cover them.
        drawSoftKeys(g);
        messenger.paint(g);
        if (this.flashing && this.flashTicks % 2 == 0) {
            g.setColor(16777215);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
        }
    }
    /**
     * Draws one step of the logo sequence: row loopIndex of frameTable supplies up to three
     * slots, each placed at x indexList[slot] + 32 and around y 155, over the centred battle
     * background.
     */
    private void drawLogoSequence(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(this.battleBackground, 240 - this.battleBackground.getWidth() >> 1, 320 - this.battleBackground.getHeight() >> 1, 0);

        if (!logoPlaying) {
            loadResources();
        }

        int b1 = 32;
        int b2 = 55;
        // Stops after three slots and draws nothing once loopIndex is past 33, which keeps the row
        // index inside frameTable.
        for (int b3 = 0; b3 < 3 && loopIndex <= 33; b3++) {
            if (this.frameTable[loopIndex][b3 * 2] != -1) {
                int b4 = this.indexList[b3];

                // Codes 3 and 4 borrow the x of slot 0 and slot 2 in place of the slot's own x.
                if (this.frameTable[loopIndex][b3 * 2] == 3) {
                    b4 = this.indexList[0];
                } else if (this.frameTable[loopIndex][b3 * 2] == 4) {
                    b4 = this.indexList[2];
                }

                // Code 5 treats the second value as an action id: the first id draws heroFrame,
                // the second draws animFrames[5], the third draws headerImage, and an id matching
                // none draws nothing.
                if (this.frameTable[loopIndex][b3 * 2] == 5) {
                    // Shifts slots 1 and 2 one pixel left for the hero and header images, which
                    // are anchored horizontally centred at the top (1|0x10).
                    int[] anArr = {0, -1, -1};

                    if (this.frameTable[loopIndex][b3 * 2 + 1] == this.logoImageKeys[0]) {
                        g.drawImage(this.heroFrame, b4 + anArr[b3] + b1, 73 + b2, 1 | 0x10);
                    } else if (this.frameTable[loopIndex][b3 * 2 + 1] == this.logoImageKeys[1]) {
                        g.drawImage(this.animFrames[this.frameTable[loopIndex][b3 * 2]], b4 + b1, 100 + b2, 3);
                    } else if (this.frameTable[loopIndex][b3 * 2 + 1] == this.logoImageKeys[2]) {
                        g.drawImage(this.headerImage, b4 + anArr[b3] + b1, 72 + b2, 1 | 0x10);
                    }
                } else {
                    // Other codes index animFrames and use the second value as a y offset. For
                    // example, slot 1 with code 0 and value 10 draws animFrames[0] centred at x
                    // indexList[1] + 32, y 165.
                    g.drawImage(this.animFrames[this.frameTable[loopIndex][b3 * 2]], b4 + b1, this.frameTable[loopIndex][b3 * 2 + 1] + 100 + b2, 3);
                }
            }
        }
    }
    /**
     * Fills the screen with backgroundColor. Only once logoImage is loaded, it draws that image
     * near the top, 5 pixels right of centre, and gameLogoImage centred horizontally. The second
     * image's y comes from logoImage's height, (320 - h) / 2 + 30, so a 100-pixel logo puts it at
     * y 140.
     */
    void drawTitle(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 240, 320);

        if (this.logoImage != null) {
            g.drawImage(this.logoImage, (240 - this.logoImage.getWidth()) / 2 + 5, 5, Graphics.TOP | Graphics.LEFT);

            g.drawImage(this.gameLogoImage, (240 - this.gameLogoImage.getWidth()) / 2, (320 - this.logoImage.getHeight()) / 2 + 30, Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * Treats loadingImage as a strip of seven equal cells drawn side by side and centred. The
     * cell whose index is animFrame / 2 sits 5 pixels higher than the rest; for example, animFrame
     * 6 raises cell 3.
     */
    void drawLoadingScreen(Graphics g) {
        int i = loadingImage.getWidth() / 7;
        int j = loadingImage.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int k;
        for (k = 0; k < 7; k++)
            drawImageClipped(g, loadingImage, (240 - loadingImage.getWidth() >> 1) + k * i, (320 - j >> 1) + ((k == animFrame >> 1) ? 0 : 5), k * i, 0, i, j);
        // Only on frames 3, 8 and 12 do one, two or three delImage copies appear after the seventh
        // cell, just below the strip; on every other frame there are none.
        if (animFrame == 3) {
            k = 1;
        } else if (animFrame == 8) {
            k = 2;
        } else if (animFrame == 12) {
            k = 3;
        } else {
            k = 0;
        }

        // The copies are spaced by the image width plus 2 pixels, starting 2 pixels past the
        // strip.
        for (byte b = 0; b < k; b++)
            drawImageClipped(g, delImage, (240 - loadingImage.getWidth() >> 1) + 7 * i + 2 + b * (delImage.getWidth() + 2), (320 + j >> 1) + 3, 0, 0, delImage
                    .getWidth(), delImage.getHeight());
    }
    /**
     * Content top for the active tab: the panel top plus the icon row, two bar heights, the frame,
     * seven stat rows and 18 pixels of padding.
     */
    void drawInfoPanel(Graphics g) {
        int i = originY2 + this.menuWordImage.getHeight() + this.barImage.getHeight() * 2 + bgFrame.getHeight() + this.attrBgImage.getHeight() * 7 + 13 + 5;

        // The tab bar and the page background go first, so the page is drawn over them.
        drawTabBar(g);
        // Tabs 0 to 3 share the portrait, the stat column and a frame beneath them; the tab then
        // picks the grid, the owned list or the table, and tab 0 adds no extra content.
        if (statusTab < 4) {
            drawCharacterSelect(g);
            drawStatColumn(g);

            drawFrame(g, originX + 3, originY2 + this.optionBgImage.getHeight() + this.barImage.getHeight() + bgFrame.getHeight() + this.attrBgImage.getHeight() * 7 + 13 + 2, screenWidth - 6, false);


            switch (statusTab) {
                case 1:
                    drawItemGrid(g, i);
                    break;
                case 2:
                    drawOwnedList(g, i);
                    break;
                case 3:
                    drawItemTable(g, i + 2, 2);
                    break;
            }

            // A nonzero centerX or centerY each adds a row of slots at the content top.
            if (centerX != 0)
                drawStoneSlots(g, 0, i, 4);
            if (centerY != 0) {
                drawEquipSlots(g, 0, i, 4);
            }
        }
        // Tab 4 draws only the tab bar and the menu.
        if (statusTab == 4) {
            drawMenu(g);
        }
    }
    /**
     * Draws five tabs centred across the panel. optionBgImage holds two halves (left for the selected
     * tab, right for the others), menuWordImage holds twelve cells (cell b when selected, b + 5
     * otherwise), and barImage holds three cells for the strip under the tabs. With screenWidth
     * 240 and 40-pixel halves, the tabs start at originX + 20.
     */
    void drawTabBar(Graphics g) {
        int i = this.menuWordImage.getWidth() / 12;
        int j = this.menuWordImage.getHeight();
        int k = this.optionBgImage.getWidth() >> 1;
        int m = this.optionBgImage.getHeight();
        int n = originX + (screenWidth - k * 5 >> 1);
        int i1 = originY2 + 1;
        // Icons are centred inside each tab cell.
        int i2 = n + (k - i >> 1);
        int i3 = i1 + (m - j >> 1);
        int i4 = this.barImage.getWidth() / 3;
        int i5 = this.barImage.getHeight();
        // Bar cell 2 caps both ends of the strip, once at the panel's left edge with transform 2
        // and once flush with its right edge.
        ImageUtil.drawRegion(g, this.barImage, i4 << 1, 0, i4, i5, 2, originX, i1 + m);
        ImageUtil.drawRegion(g, this.barImage, i4 << 1, 0, i4, i5, 0, originX + screenWidth - i4, i1 + m);
        // Top of the page area, just below the tab frames and the bar.
        int i6 = originY2 + i5 + m;
        // The page background fills from there to the panel bottom; it is stretched for the status
        // tabs and tiled for the menu tab.
        if (statusTab < 4) {
            drawStretchedFrame(g, bgFrame, originX, i6, screenWidth, originY2 + screenHeight - i6, true);
        } else {
            drawTiledPanel(g, bgFrame, originX, i6, screenWidth, originY2 + screenHeight - i6, 3, true);
        }

        for (byte b = 0; b < 5; b++) {
            if (statusTab == b) {
                ImageUtil.drawRegion(g, this.optionBgImage, 0, 0, k, m, 0, n + b * k, i1);
                ImageUtil.drawRegion(g, this.menuWordImage, b * i, 0, i, j, 0, i2 + b * k, i3);
                // Under the selected tab, the bar uses cell 0 (transform 2 on its left copy) when
                // tabEntered is set, and otherwise the plain cell 1 that every other tab uses.
                if (this.tabEntered) {
                    ImageUtil.drawRegion(g, this.barImage, 0, 0, i4, i5, 2, n + b * k, i1 + m);
                    ImageUtil.drawRegion(g, this.barImage, 0, 0, i4, i5, 0, n + b * k + i4, i1 + m);
                } else {

                    ImageUtil.drawRegion(g, this.barImage, i4, 0, i4, i5, 0, n + b * k, i1 + m);
                    ImageUtil.drawRegion(g, this.barImage, i4, 0, i4, i5, 0, n + b * k + i4, i1 + m);
                }
            } else {

                ImageUtil.drawRegion(g, this.optionBgImage, k, 0, k, m, 0, n + b * k, i1);
                ImageUtil.drawRegion(g, this.menuWordImage, (b + 5) * i, 0, i, j, 0, i2 + b * k, i3);

                ImageUtil.drawRegion(g, this.barImage, i4, 0, i4, i5, 0, n + b * k, i1 + m);
                ImageUtil.drawRegion(g, this.barImage, i4, 0, i4, i5, 0, n + b * k + i4, i1 + m);
            }
        }
    }
    /**
     * Builds the right-hand column: seven rows of attrBgImage, each labelled with one of seven
     * attrWordImage cells and with its value starting at i2, plus a gold box underneath showing
     * gold.
     */
    void drawStatColumn(Graphics g) {
        int i = this.attrBgImage.getWidth();
        int j = this.attrBgImage.getHeight();
        int k = originX + screenWidth - i - 5;
        int m = originY2 + this.optionBgImage.getHeight() + this.barImage.getHeight() + 5;
        int n = this.attrWordImage.getWidth() / 7;
        int i1 = this.attrWordImage.getHeight();
        int i2 = k + n + 3;
        // Backing panel sized for the seven rows, the gold box and margins.
        drawTiledPanel(g, null, k - 4, m - 2, i + 6, j * 7 + 20, 1, false);

        drawTiledPanel(g, null, k, m + j * 7 + 1, i, 14, 3, false);

        g.setColor(0);
        // Clip and rounded outline for the 14-pixel gold box below the last row.
        g.setClip(k, m + j * 7 + 1, i, 15);

        g.drawRoundRect(k, m + j * 7 + 1, i - 1, 14, 2, 2);

        // Draws labelImage from 2 pixels left of its middle to its right edge; drawCharacterSelect
        // draws the remaining left part.
        drawImageClipped(g, this.labelImage, k + 1, m + j * 7 + 2, (this.labelImage.getWidth() >> 1) - 2, 0, (this.labelImage.getWidth() >> 1) + 2, this.labelImage.getHeight());

        drawNumber(g, this.gold, i2, m + j * 7 + 4, 8, 1);
        int i3;
        for (i3 = 0; i3 < 7; i3++) {
            drawImageClipped(g, this.attrBgImage, k, m + j * i3, 0, 0, i, j);
            ImageUtil.drawRegion(g, this.attrWordImage, i3 * n, 0, n, i1, 0, k + 1, m + j * i3 + 1);
            int i4 = m + j * i3 + 3;
            // Rows 0 and 1 pair their value with column i3 + 6, so row 1 shows columns 1 and 7.
            // Rows 2 to 5 show a single number, and row 6 shows the characterExp pair as a ratio.
            if (i3 < 2) {
                drawNumberPair(g, statTable[(getHero(this.selectedMember)).id][i3], statTable[(getHero(this.selectedMember)).id][i3 + 6], i2, i4, 4, 0);
            } else if (i3 < 6) {
                drawNumber(g, statTable[(getHero(this.selectedMember)).id][i3], i2, i4, 5, 0);
            } else {

                drawRatio(g, characterExp[(getHero(this.selectedMember)).id][0], characterExp[(getHero(this.selectedMember)).id][1], i2, i4, 2, 0);
            }
        }
    }
    /**
     * Draws the portrait block in the left half of the panel: the portrait cell, the shield with
     * statTable column 8, a roleNameImage cell chosen by class, and the browse arrows.
     */
    void drawCharacterSelect(Graphics g) {
        int i = (getHero(this.selectedMember)).id;
        // roleHeadImage has four cells and the class picks one, except that class 0 uses cell 3
        // when altPortrait is set.
        int j = this.roleHeadImage.getWidth() / 4;
        int k = this.roleHeadImage.getHeight();
        // The portrait is centred in the left half of the panel.
        int m = originX + ((screenWidth >> 1) - j >> 1);
        int n = originY2 + this.barImage.getHeight() + this.optionBgImage.getHeight() + bgFrame.getHeight();
        drawTiledPanel(g, null, originX + 3, n - 5, (screenWidth >> 1) - 3, 100, 3, false);

        drawTiledPanel(g, bgFrame, m - 3, n - 3, j + 6, k + 6, 0, false);

        drawImageClipped(g, this.roleHeadImage, m, n, altPortrait && i == 0 ? (3 * j) : (i * j), 0, j, k);
        // The shield sits at the portrait's lower-right corner, 2 pixels above its bottom.
        int i1 = m + j - this.labelImage.getWidth();
        int i2 = n + k - 2 - this.labelImage.getHeight();
        drawImageClipped(g, this.labelImage, i1, i2, 0, 0, (this.labelImage.getWidth() >> 1) - 2, this.labelImage.getHeight());
        drawNumber(g, statTable[(getHero(this.selectedMember)).id][8], i1 + (this.labelImage.getWidth() >> 1) + 2, i2 + this.labelImage.getHeight() - digitImage.getHeight(), 2, 1);
        // roleNameImage holds three cells, one per class, centred under the portrait 5 pixels below
        // it; the arrows sit 2 pixels outside it and are vertically centred on it.
        int i3 = m + (j - this.roleNameImage.getWidth() / 3 >> 1);
        int i4 = n + k + 5;
        int i5 = i3 - 2 - this.arrowLeft.getWidth();
        int i6 = i3 + this.roleNameImage.getWidth() / 3 + 2;
        int i7 = i4 + (this.roleNameImage.getHeight() - this.arrowLeft.getHeight() >> 1);
        drawImageClipped(g, this.roleNameImage, i3, i4, (getHero(this.selectedMember)).id * this.roleNameImage.getWidth() / 3, 0, this.roleNameImage.getWidth() / 3, this.roleNameImage
                .getHeight());

        // arrows show that more party members lie to the left or right
        if (this.selectedMember > 0) {
            ImageUtil.drawRegion(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 0, i5, i7);
        }
        // The right arrow shows only while selectedMember is below partyMembers.size - 1; with three
        // members it shows for 0 and 1.
        if (this.selectedMember < partyMembers.size - 1) {
            ImageUtil.drawRegion(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 2, i6, i7);
        }
        // In state 8 a highlight frame is drawn over the block while animFrame is 0 to 2.
        if (canvasState == 8 && animFrame / 3 == 0) {
            drawStretchedFrame(g, bgFrame, originX + 2, n - 6, (screenWidth >> 1) - 2, 98, false);
        }
    }
  /**
   * A nonzero param gives an absolute offset from originX; with 0 the panel is shifted by
   * centerOffset - centerX and also gets its header card (frame 10 of 12 in menuWordImage). Slots 1
   * and 3 form the left column, and 0, 2 and 4 the right column on the three-quarter line. Slot 0
   * sits 22 pixels above the others.
   */
  void drawStoneSlots(Graphics gc, int param, int startY, int fillTile) {
    int left;
    if (param != 0) {
      left = param + originX;
    } else {
      left = originX - centerX + centerOffset;
    }
    int cardWidth = menuWordImage.getWidth() / 12;
    int cardX = left + (screenWidth >> 1) + 2;
    int width = stoneFrameImage.getWidth() >> 1;
    int height = stoneFrameImage.getHeight();
    drawTiledPanel(gc, bgFrame, left + (screenWidth >> 1), startY - 2, (screenWidth >> 1) - 3, originY2 + screenHeight - startY, fillTile, false);
    if (param == 0) {
      drawImageClipped(gc, menuWordImage, cardX, startY, cardWidth * 10, 0, cardWidth, menuWordImage.getHeight());
    }
    // Every slot row and cursor below is read for the hero chosen by selectedMember.
    int slot = getHero(selectedMember).id;
    int iconWidth = 16;
    int iconHeight = 16;
    int iconColumns = magicStoneImage.getWidth() / iconWidth;
    for (int i = 0; i < 5; i++) {
      if (i != 1 && i != 3) {
        stoneSlotPositions[i][0] = left + (screenWidth >> 2) * 3;
      } else {
        stoneSlotPositions[i][0] = left + (screenWidth >> 1) + 4;
      }
      if (i == 0) {
        stoneSlotPositions[i][1] = startY + menuWordImage.getHeight() - 9;
      } else {
        if (i < 3) {
          stoneSlotPositions[i][1] = startY + menuWordImage.getHeight() + 13;
        } else {
          stoneSlotPositions[i][1] = startY + menuWordImage.getHeight() + 35;
        }
      }
      drawImageClipped(gc, stoneFrameImage, stoneSlotPositions[i][0], stoneSlotPositions[i][1], 0, 0, width, height);
      drawImageClipped(gc, stoneFrameImage, stoneSlotPositions[i][0] + width + 5, stoneSlotPositions[i][1], width, 0, width, height);
      if (statusTab == 2 && cursorPos == i) {
        // dynFrameImage holds square frames side by side, so the frame width equals its height.
        drawImageClipped(gc, dynFrameImage, stoneSlotPositions[i][0] + width + 2, stoneSlotPositions[i][1] - 3, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      }
      // Icons sit in a grid of 16-pixel cells: with a 128-pixel-wide sheet there are 8 columns,
      // and icon 10 is read from (32, 16).
      if (placedStones[slot][i] >= 0) {
        drawImageClipped(gc, magicStoneImage, stoneSlotPositions[i][0] + width + 5, stoneSlotPositions[i][1], iconWidth * (placedStones[slot][i] % iconColumns), iconHeight * (placedStones[slot][i] / iconColumns), iconWidth, iconHeight);
      }
    }
  }
  /**
   * Left-half strip showing four stoneChoices icons, using the stoneFrameImage height as the cell size, with
   * a description panel below that holds descriptionBox.
   */
  void drawOwnedList(Graphics gc, int startY) {
    int height = stoneFrameImage.getHeight();
    int x = originX + 3;
    int width = (screenWidth >> 1) - 3;
    int height2 = originY2 + screenHeight - startY;
    int iconColumns = magicStoneImage.getWidth() / height;
    drawTiledPanel(gc, bgFrame, x, startY - 2, width, height2, 2, false);
    for (int i = 0; i < 4; i++) {
      drawImageClipped(gc, stoneFrameImage, x + i * height + 10, startY + 4, height, 0, height, height);
      if (stoneChoices != null) {
        // Up to index 3 the first four items are shown; after that the window ends at listIndex,
        // so listIndex 6 shows items 3 to 6. The scrolled branch needs listIndex to be below
        // stoneChoices.length.
        if (listIndex < 4) {
          if (i < stoneChoices.length) {
            drawImageClipped(gc, magicStoneImage, x + i * height + 10, startY + 4, stoneChoices[i] % iconColumns * height, stoneChoices[i] / iconColumns * height, height, height);
          }
        } else {
          drawImageClipped(gc, magicStoneImage, x + i * height + 10, startY + 4, stoneChoices[listIndex - 3 + i] % iconColumns * height, stoneChoices[listIndex - 3 + i] / iconColumns * height, height, height);
        }
        // Each scroll arrow is drawn inside the loop, so it is repainted at the same spot for each
        // of the four cells.
        if (listIndex > 0) {
          ImageUtil.drawRegion(gc, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 0, x + 1, startY + 4 + (height - arrowLeft.getHeight() >> 1));
        }
        if (listIndex < stoneChoices.length - 1) {
          ImageUtil.drawRegion(gc, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 2, x + 4 * height + 11, startY + 4 + (height - arrowLeft.getHeight() >> 1));
        }
      }
    }
    // Once the strip scrolls, the cursor stays on the last cell.
    if (pickListOpen) {
      if (listIndex < 4) {
        drawImageClipped(gc, dynFrameImage, x + listIndex * height + 7, startY + 1, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      } else {
        drawImageClipped(gc, dynFrameImage, x + 3 * height + 7, startY + 1, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      }
    }
    drawTiledPanel(gc, bgFrame, x + 4, startY + 6 + height, width - 8, height2 - 12 - height, 3, false);
    if (descriptionBox != null) {
      descriptionBox.draw(gc, x + 5, startY + 10 + height, -1, 0);
    }
  }
  /**
   * Five-slot panel on the left half, drawn around a scroll image that stands for the hero's
   * current slot. With param 0 the offset uses centerY - centerOffset, and the header card is
   * frame 11 of menuWordImage.
   */
  void drawEquipSlots(Graphics gc, int param, int startY, int fillTile) {
    int left;
    if (param != 0) {
      left = param + originX;
    } else {
      left = param + originX + centerY - centerOffset;
    }
    int cardWidth = menuWordImage.getWidth() / 12;
    int cardX = left + (screenWidth >> 1) - cardWidth - 2;
    int width = buttonImage.getWidth() / 10;
    int height = buttonImage.getHeight();
    drawTiledPanel(gc, bgFrame, left + 3, startY - 2, (screenWidth >> 1) - 3, originY2 + screenHeight - startY, fillTile, false);
    if (param == 0) {
      drawImageClipped(gc, menuWordImage, cardX, startY, cardWidth * 11, 0, cardWidth, menuWordImage.getHeight());
    }
    int slot = getHero(selectedMember).id;
    int w = roleImage.getWidth() / 3;
    int h2 = roleImage.getHeight();
    int x = left + (screenWidth >> 2) - (w >> 1);
    int y = startY + menuWordImage.getHeight();
    drawImageClipped(gc, roleImage, x, startY + menuWordImage.getHeight(), slot * w, 0, w, h2);
    int width2 = stoneFrameImage.getWidth() >> 1;
    int height3 = stoneFrameImage.getHeight();
    // 五个格子围绕卷轴排列：左两个、右两个、下方一个
    equipSlotPositions[0][0] = equipSlotPositions[1][0] = x - width2 - 5;
    equipSlotPositions[3][0] = equipSlotPositions[4][0] = x + w + 5;
    equipSlotPositions[0][1] = equipSlotPositions[3][1] = y + 2;
    equipSlotPositions[1][1] = equipSlotPositions[4][1] = y + 5 + height3;
    equipSlotPositions[2][0] = x + (w - width2 >> 1);
    equipSlotPositions[2][1] = y + 6 + (height3 << 1);
    int iconWidth = 16;
    int iconHeight = 16;
    int iconColumns = armIconImage.getWidth() / iconWidth;
    for (int i = 0; i < 5; i++) {
      drawImageClipped(gc, stoneFrameImage, equipSlotPositions[i][0], equipSlotPositions[i][1], width2, 0, width2, height3);
      if (equippedItems[slot][i] >= 0) {
        drawImageClipped(gc, armIconImage, equipSlotPositions[i][0], equipSlotPositions[i][1], iconWidth * (equippedItems[slot][i] % iconColumns), iconHeight * (equippedItems[slot][i] / iconColumns), iconWidth, iconHeight);
      } else {
        // Empty slots show placeholders from buttonImage frames 6, 7 and 8; slots 3 and 4 both use
        // frame 9.
        int frame;
        if (i == 0) {
          frame = 6;
        } else if (i == 1) {
          frame = 7;
        } else if (i == 2) {
          frame = 8;
        } else {
          frame = 9;
        }
        drawImageClipped(gc, buttonImage, equipSlotPositions[i][0] + 4, equipSlotPositions[i][1] + 4, width * frame, 0, width, height);
      }
      if (statusTab == 1 && cursorPos == i) {
        drawImageClipped(gc, dynFrameImage, equipSlotPositions[i][0] - 3, equipSlotPositions[i][1] - 3, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      }
    }
  }
  /**
   * Works like drawOwnedList, but on the right half, for equipChoices, with armIconImage icons and
   * half the stoneFrameImage width as the cell size.
   */
  void drawItemGrid(Graphics gc, int startY) {
    int slotSize = stoneFrameImage.getWidth() >> 1;
    int height = stoneFrameImage.getHeight();
    int x = originX + (screenWidth >> 1);
    int width = (screenWidth >> 1) - 3;
    int height2 = originY2 + screenHeight - startY;
    int iconColumns = armIconImage.getWidth() / slotSize;
    drawTiledPanel(gc, bgFrame, x, startY - 2, width, height2, 2, false);
    for (int i = 0; i < 4; i++) {
      drawImageClipped(gc, stoneFrameImage, x + i * slotSize + 10, startY + 4, slotSize, 0, slotSize, slotSize);
      if (equipChoices != null) {
        if (listIndex < 4) {
          if (i < equipChoices.length) {
            drawImageClipped(gc, armIconImage, x + i * slotSize + 10, startY + 4, equipChoices[i] % iconColumns * slotSize, equipChoices[i] / iconColumns * slotSize, slotSize, slotSize);
          }
        } else {
          drawImageClipped(gc, armIconImage, x + i * slotSize + 10, startY + 4, equipChoices[listIndex - 3 + i] % iconColumns * slotSize, equipChoices[listIndex - 3 + i] / iconColumns * slotSize, slotSize, slotSize);
        }
        if (listIndex > 0) {
          ImageUtil.drawRegion(gc, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 0, x + 1, startY + 4 + (slotSize - arrowLeft.getHeight() >> 1));
        }
        if (listIndex < equipChoices.length - 1) {
          ImageUtil.drawRegion(gc, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 2, x + 4 * slotSize + 11, startY + 4 + (slotSize - arrowLeft.getHeight() >> 1));
        }
      }
    }
    if (pickListOpen) {
      if (listIndex < 4) {
        drawImageClipped(gc, dynFrameImage, x + listIndex * slotSize + 7, startY + 1, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      } else {
        drawImageClipped(gc, dynFrameImage, x + 3 * slotSize + 7, startY + 1, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      }
    }
    drawTiledPanel(gc, bgFrame, x + 4, startY + 6 + height, width - 8, height2 - 12 - height, 3, false);
    if (descriptionBox != null) {
      descriptionBox.draw(gc, x + 5, startY + 10 + height, -1, 0);
    }
  }
  /**
   * Two-column table, item name and count, with a red title row and rows body rows. cursorPos selects
   * a row, and once it passes the last visible row the list scrolls to keep it at the bottom.
   */
  void drawItemTable(Graphics gc, int startY, int rows) {
    int w = propFrameImage.getWidth() >> 1;
    int h = propFrameImage.getHeight();
    int titleX = originX + 3 + (w - smallFont.stringWidth("物品") >> 1);
    int countTitleX = originX + (screenWidth + w - smallFont.stringWidth("数量") >> 1);
    int textOffset = 3;
    drawImageClipped(gc, propFrameImage, originX + 3, startY, w, 0, w, h);
    drawImageClipped(gc, propFrameImage, originX + 3 + w, startY, w, 0, w, h);
    drawOutlinedText(gc, "物品", titleX, startY + textOffset, -1, 16711680, smallFont);
    drawOutlinedText(gc, "数量", countTitleX, startY + textOffset, -1, 16711680, smallFont);
    // Each row is two tiles, so 2 * rows tiles are drawn, alternating left and right columns.
    for (int i = 0; i < rows << 1; i++) {
      drawImageClipped(gc, propFrameImage, originX + 3 + i % 2 * w, startY + (i / 2 + 1) * h, 0, 0, w, h);
    }
    // The highlight tile follows cursorPos until the last row, then stays there.
    if (cursorPos < rows - 1) {
      drawImageClipped(gc, propFrameImage, originX + 3, startY + h * (cursorPos + 1), w, 0, w, h);
    } else {
      drawImageClipped(gc, propFrameImage, originX + 3, startY + h * rows, w, 0, w, h);
    }
    if (canvasState == 7) {
      int fillHeight = screenHeight + originY2 - (startY + 3 * h);
      drawImageClipped(gc, propFrameImage, originX + 3, startY + 3 * h, 0, 0, w, fillHeight);
      drawImageClipped(gc, propFrameImage, originX + 3 + w, startY + 3 * h, 0, 0, w, fillHeight);
    }
    if (bagItems != null) {
      for (int i = 0; i < rows; i++) {
        String name;
        String count;
        // With rows 3 and anchor 5, the window starts at 5 - 2 = 3 and shows items 3, 4 and 5.
        if (cursorPos < rows - 1) {
          name = itemNames2[bagItems[i]];
          count = itemCounts[bagItems[i]] + "";
        } else {
          name = itemNames2[bagItems[cursorPos - (rows - 1) + i]];
          count = itemCounts[bagItems[cursorPos - (rows - 1) + i]] + "";
        }
        int nameX = name == null ? 0 : (w - smallFont.stringWidth(name) >> 1) + 3;
        int countX = screenWidth + w - smallFont.stringWidth(count) >> 1;
        if (name != null) {
          drawOutlinedText(gc, name, originX + nameX, startY + textOffset + (1 + i) * h, -1, 0, smallFont);
        }
        if (count != null) {
          drawOutlinedText(gc, count, originX + countX, startY + textOffset + (1 + i) * h, -1, 0, smallFont);
        }
        // Stops early when there are fewer items than rows; it compares the loop index, not the
        // scrolled index.
        if (i == bagItems.length - 1) {
          break;
        }
      }
      // The up arrow appears only when at least one item is hidden above. Both arrows move 3
      // pixels between animFrame phases.
      if (cursorPos >= rows) {
        ImageUtil.drawRegion(gc, arrowDown, 0, 0, 13, 13, 1, 114, animFrame % 4 < 2 ? startY + textOffset + h + 3 : startY + textOffset + h);
      }
      if (bagItems.length > rows && cursorPos < bagItems.length - 1) {
        ImageUtil.drawRegion(gc, arrowDown, 0, 0, 13, 13, 0, 114, animFrame % 4 < 2 ? startY + textOffset + rows * h : startY + textOffset + rows * h + 3);
      }
      if (pickListOpen) {
        drawButtonBar(gc, originY2 + 50);
      }
    }
  }
  /**
   * Panel 85 pixels high that shows descriptionBox text, with two buttons 68 pixels below its top, taken
   * from an eight-frame sheet in buttonRowImage.
   */
  void drawButtonBar(Graphics gc, int param) {
    int x = originX + 20;
    int rw = screenWidth - 40;
    drawTiledPanel(gc, bgFrame, x, param, rw, 85, 3, false);
    if (descriptionBox != null) {
      descriptionBox.draw(gc, x + 5, param + 5, -1, 0);
    }
    int buttonWidth = buttonRowImage.getWidth() >> 3;
    int h = buttonRowImage.getHeight();
    param += 68;
    drawImageClipped(gc, buttonRowImage, x + 10, param, promptChoice == 0 ? buttonWidth * 6 : buttonWidth << 1, 0, buttonWidth, h);
    x = x + rw - 10 - buttonWidth;
    drawImageClipped(gc, buttonRowImage, x, param, promptChoice == 1 ? buttonWidth * 7 : buttonWidth * 3, 0, buttonWidth, h);
  }
  /**
   * Six entries stacked with a 2-pixel gap. Each background is systemFrameImage drawn twice, the second
   * time with transform 2, so the pair is 2w wide and centred on the screen.
   */
  void drawMenu(Graphics gc) {
    int top = barImage.getHeight() + optionBgImage.getHeight() + 4;
    int w = systemFrameImage.getWidth();
    int h = systemFrameImage.getHeight();
    int w2 = systemWordImage.getWidth() / 6;
    int h2 = systemWordImage.getHeight();
    int menuX = originX + (screenWidth >> 1) - w;
    // Starts at half the space left under the bar and card frame, then moves up three entries plus
    // 5 pixels, which centres six rows.
    int menuY = originY2 + top + (screenHeight - top >> 1) - h * 3 - 5;
    int labelX = menuX + w - (w2 >> 1);
    int labelY = menuY + (h - h2 >> 1);
    int w3 = arrowRightImage.getWidth();
    int h3 = arrowRightImage.getHeight();
    int arrowX = labelX - w3 - 2;
    int arrowY = menuY + (h - h3 >> 1);
    int skipped = 0;
    for (int j = 0; j < 6; j++) {
      // skipped stays 1 for the rest of the loop, and anchor is still compared with j, so anchor
      // values keep their meaning when entry 2 is hidden.
      if (!hasMore && j == 2) {
        skipped = 1;
      } else {
        ImageUtil.drawRegion(gc, systemFrameImage, 0, 0, w, h, 0, menuX, menuY + (j - skipped) * (h + 2));
        ImageUtil.drawRegion(gc, systemFrameImage, 0, 0, w, h, 2, menuX + w, menuY + (j - skipped) * (h + 2));
        ImageUtil.drawRegion(gc, systemWordImage, w2 * j, 0, w2, h2, 0, labelX, labelY + (j - skipped) * (h + 2));
        if (cursorPos == j && tabEntered) {
          ImageUtil.drawRegion(gc, arrowRightImage, 0, 0, w3, h3, 0, arrowX, arrowY + (j - skipped) * (h + 2));
        }
      }
    }
  }
  /**
   * Bar built from the three-segment barImage: segment 2 caps both ends and segment 1 repeats
   * between them. Transforms 5 and 6 turn it vertical.
   */
  void drawFrame(Graphics gc, int startX, int startY, int length, boolean vertical) {
    int segment = barImage.getWidth() / 3;
    int barHeight = barImage.getHeight();
    // Rounds up: length 50 with segment 16 gives count 4, middle pieces at 16 and 32, and the end
    // cap at 34, which overlaps the last middle piece.
    int count = length / segment;
    if (count * segment < length) {
      ++count;
    }
    int transform = 0;
    if (vertical) {
      transform = 5;
    }
    ImageUtil.drawRegion(gc, barImage, segment << 1, 0, segment, barHeight, vertical ? 6 : 2, startX, startY);

    for (int j = 1; j < count - 1; j++) {
      ImageUtil.drawRegion(gc, barImage, segment, 0, segment, barHeight, transform, vertical ? startX : startX + j * segment, vertical ? startY + j * segment : startY);
    }

    ImageUtil.drawRegion(gc, barImage, segment << 1, 0, segment, barHeight, transform, vertical ? startX : startX + length - segment, vertical ? startY + length - segment : startY);
  }
  /**
   * hotspotX and hotspotY are the panel's width and height, and length is the column of tileImage
   * used as the fill tile.
   */
  static void drawTiledPanel(Graphics gc, Image bgImage, int startX, int startY, int hotspotX, int hotspotY, int length, boolean vertical) {
    int x = startX + 3;
    int y = startY + 3;
    int w = hotspotX - 6;
    int h = hotspotY - 6;
    if (bgImage != null) {
      // talkFrameImage has a thicker edge, so the inset grows from 3 to 4 pixels on each side.
      if (talkFrameImage != null && bgImage.equals(talkFrameImage)) {
        x = startX + 4;
        y = startY + 4;
        w = hotspotX - 8;
        h = hotspotY - 8;
      }
      drawStretchedFrame(gc, bgImage, startX, startY, hotspotX, hotspotY, vertical);
    } else {
      x = startX;
      y = startY;
      w = hotspotX;
      h = hotspotY;
    }
    int tileWidth = 16;
    int tileHeight = 16;
    // Column and row counts are rounded up; the last ones are cut to fit, so a width of 50 gives 4
    // columns with the last one 2 pixels wide.
    int columns = w / tileWidth;
    int rows = h / tileHeight;
    if (columns * tileWidth < w) {
      ++columns;
    }
    if (rows * tileHeight < h) {
      ++rows;
    }
    // 用16x16的瓷砖铺满内部区域，最后一行/列裁剪
    for (int i = 0; i < columns * rows; i++) {
      int column = i % columns;
      int row = i / columns;
      int cellWidth = tileWidth;
      int cellHeight = tileHeight;
      if (column == columns - 1) {
        cellWidth = w - (columns - 1) * tileWidth;
      }
      if (row == rows - 1) {
        cellHeight = h - (rows - 1) * tileHeight;
      }
      ImageUtil.drawRegion(gc, tileImage, length * tileWidth, 0, cellWidth, cellHeight, 0, x + column * tileWidth, y + row * tileHeight);
    }
  }
  /**
   * The image holds two frames: the left one is a corner and the right one an edge. Nothing is
   * drawn unless the rectangle is larger than one frame in both directions.
   */
  static void drawStretchedFrame(Graphics gc, Image image, int startX, int startY, int widthReduction, int heightReduction, boolean vertical) {
    int w = image.getWidth() / 2;
    int h = image.getHeight();
    if (widthReduction > w && heightReduction > h) {
      int flag = widthReduction / w;
      int i;
      // Edge pieces run from index 1 to width / w - 1; the corners drawn afterwards cover the ends
      // and any gap left by rounding down.
      for (i = 1; i < flag; i++) {
        ImageUtil.drawRegion(gc, image, w, 0, w, h, 0, startX + w * i, startY);
        ImageUtil.drawRegion(gc, image, w, 0, w, h, 3, startX + w * i, startY + heightReduction - h);
      }

      flag = heightReduction / h;
      for (i = 1; i < flag; i++) {
        ImageUtil.drawRegion(gc, image, w, 0, w, h, 6, startX, startY + h * i);
        ImageUtil.drawRegion(gc, image, w, 0, w, h, 5, startX + widthReduction - w, startY + h * i);
      }

      // The same corner frame, drawn with transforms 0, 2, 1 and 3, fills the four corners.
      ImageUtil.drawRegion(gc, image, 0, 0, w, h, 0, startX, startY);
      ImageUtil.drawRegion(gc, image, 0, 0, w, h, 2, startX + widthReduction - w, startY);
      ImageUtil.drawRegion(gc, image, 0, 0, w, h, 1, startX, startY + heightReduction - h);
      ImageUtil.drawRegion(gc, image, 0, 0, w, h, 3, startX + widthReduction - w, startY + heightReduction - h);
      // Also places backImage over both bottom corners.
      if (vertical) {
        ImageUtil.drawRegion(gc, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, startX, startY + heightReduction - backImage.getHeight());
        ImageUtil.drawRegion(gc, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 2, startX + widthReduction - backImage.getWidth(), startY + heightReduction - backImage.getHeight());
      }
    }
  }
  /**
   * param is the top of the box and width its height; the box fills a 240-pixel-wide screen. Each
   * call shows one more character, so the caller must keep repainting for the text to finish. The
   * method leaves the clip set to the text area.
   */
  void drawMessageBox(Graphics gc, int param, int width) {
    drawOutlinedText(gc, speakerName, 10, param - 2 - fontHeight, colorWhite, 0, smallFont);
    // Portrait frames are a quarter of the sheet width. The bottom 14 pixels are dropped, and the
    // frame is moved down to match.
    if (portraitIndex >= 0 && portraitIndex < 4) {
      drawImageClipped(gc, roleHeadImage, 240 - roleHeadImage.getWidth() / 4 - 5, param - roleHeadImage.getHeight() + 14, portraitIndex * roleHeadImage.getWidth() / 4, 0, roleHeadImage.getWidth() / 4, roleHeadImage.getHeight() - 14);
    } else if (portraitImage != null) {
      gc.setClip(240 - portraitImage.getWidth(), param - portraitImage.getHeight(), portraitImage.getWidth(), portraitImage.getHeight());
      gc.drawImage(portraitImage, 240 - portraitImage.getWidth(), param - portraitImage.getHeight(), 0);
    }

    drawTiledPanel(gc, talkFrameImage, 0, param, 240, width, 4, false);
    if (pageRevealed) {
      gc.setClip(225, 300 + pageArrowOffset, arrowDown.getWidth(), arrowDown.getHeight());
      gc.drawImage(arrowDown, 225, 300 + pageArrowOffset, Graphics.TOP | Graphics.LEFT);
    }
    int textX = 10;
    // Centres two lines of fontHeight + 2 inside the box height.
    int textY = param + (width - (fontHeight + 2 << 1) >> 1) + 1;
    gc.setClip(textX, textY, 240, 50);
    gc.setColor(-1);
    // 逐字显示两行文字
    if (revealPhase == 0) {
      if (revealedChars <= helpLines[pageStartLine].length() - 1) {
        ++revealedChars;
        gc.drawString(helpLines[pageStartLine].substring(0, revealedChars), textX, textY, Graphics.TOP | Graphics.LEFT);
      } else {
        // After a line is complete, the phase moves to 1 in the same call, so the first line is
        // still drawn in full this frame.
        ++revealPhase;
        revealedChars = 0;
      }
    }

    if (revealPhase == 1) {
      gc.drawString(helpLines[pageStartLine], textX, textY, Graphics.TOP | Graphics.LEFT);
      // When fewer than two lines remain, the page ends after one line and the second phase is
      // never reached.
      if (helpLines.length - pageStartLine < 2) {
        pageRevealed = true;
        return;
      }
      if (revealedChars <= helpLines[pageStartLine + 1].length() - 1) {
        ++revealedChars;
        gc.drawString(helpLines[pageStartLine + 1].substring(0, revealedChars), textX, textY + fontHeight, Graphics.TOP | Graphics.LEFT);
      } else {
        ++revealPhase;
        revealedChars = 0;
      }
    }

    // Both lines are complete; pageRevealed is set so the page-done arrow is shown on the next
    // call.
    if (revealPhase == 2) {
      pageRevealed = true;

      for (int line = 0; line < 2; ++line) {
        gc.drawString(helpLines[pageStartLine + line], textX, textY + line * fontHeight, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
    byte stateCode;
    // flag 1 draws with the second set of digit glyphs; too many digits are drawn as placeholder symbols
    int drawNumber(Graphics gc, long num, int x, int y, int maxLen, int flag) {
        // Negative values are clamped to zero, so they draw as a single 0.
        if (num < 0)
            num = 0;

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
        int symbolWidth = imgFrame.getWidth() / 4;
        drawImageClipped(gc, imgFrame, x, y, index * symbolWidth, 0, symbolWidth, imgFrame.getHeight());
        return symbolWidth;
    }
    void drawNumberPair(Graphics gc, int num1, int num2, int x, int y, int maxLen, int flag) {
        int xPos = drawNumber(gc, num1, x, y, maxLen, flag);
        // The second number starts after the first number plus symbol 0, which is drawn between
        // them.
        drawNumber(gc, num2, x + xPos + drawSymbol(gc, x + xPos, y, 0), y, maxLen, flag);
    }
    // Draws num1 / num2 as a percentage with the given number of decimal digits
    void drawRatio(Graphics gc, long num1, long num2, int x, int y, int decimals, int flag) {
        long rate = num1 * 100;
        int scale = 1;
        int digitsLeft = decimals;
        while (digitsLeft > 0) {
            digitsLeft--;
            scale *= 10;
        }
        // A zero denominator yields 0 for both parts instead of dividing. Example: 1/3 with decimals
        // = 2 gives rate 100, intPart 33 and decPart 100%3*100/3 = 33.
        int intPart = (int) (num2 == 0 ? 0 : rate / num2);
        int decPart = (int) (num2 == 0 ? 0 : rate % num2 * scale / num2);
        int xPos = drawNumber(gc, intPart, x, y, 3, flag);
        // When the fraction is zero, symbol 2 and the decimal digits are left out, so only the
        // integer and symbol 1 are drawn.
        int size2 = decPart == 0 ? 0 : drawSymbol(gc, x + xPos, y, 2);
        // The decimal digits keep their leading zeros: with decimals = 2, a decPart of 3 draws 03.
        for (int p = scale / 10; decPart != 0 && decPart < p; p /= 10) {
            size2 += drawNumber(gc, 0, x + xPos + size2, y, 1, flag);
        }
        xPos += size2 + (decPart == 0 ? 0 : drawNumber(gc, decPart, x + xPos + size2, y, decimals, flag));
        drawSymbol(gc, x + xPos, y, 1);
    }
    /**
     * The magic menu outside battle (state 12, and the messages over it) with the attributes
     * panel of the member it belongs to.
     */
    void drawMagicMenu(Graphics gc) {
        drawInfoPanel(gc);
        battle.magicMenu.draw(gc);
    }
    /**
     * storyMenu is drawn first, so the tiled frame and descriptionBox text drawn after it cover it
     * wherever they overlap.
     */
    void drawInfoPanel2(Graphics gc) {
        if (storyMenu != null) {
            storyMenu.draw(gc);
        }
        int textStartX = originX + 5;
        int textStartY = originY2 + 110 + 20;
        int panelX = originX;
        int panelY = originY2 + 110 + 15;
        int panelW = screenWidth;
        int panelH = 80;
        int tileSize = 5;
        drawTiledPanel(gc, bgFrame, panelX, panelY, panelW, panelH, tileSize, false);
        if (descriptionBox != null)
            descriptionBox.draw(gc, textStartX, textStartY, 854531, 11249244);
    }
    /**
     * Called each tick; when no flag is set, the hero is neither turned nor moved.
     */
    void handleKeys() {
        if (walkUpRequested) {
            moveHero(0);
        } else if (walkRightRequested) {
            moveHero(3);
        } else if (walkLeftRequested) {
            moveHero(2);
        } else if (walkDownRequested) {
            moveHero(1);
        }
    }
    void moveHero(int direction) {
        // The hero is turned before testing, because canMove and findFreeSide both read
        // hero.direction.
        hero.turn(direction);
        int tileIdx = tileIndexAt(hero.x + hero.sprite.width / 2, hero.y + hero.sprite.height / 2);
        String name = backdrop.scriptAt(tileIdx);

        // Tile scripts run only in DialogBox.state 5, and only on the first call after the
        // centre moves to a different tile.
        if ((lastTileIndex != tileIdx) && (DialogBox.state == 5)) {
            if (name != null) {
                messenger.runScript("/" + name);
            }
        }
        lastTileIndex = tileIdx;

        hero.nextDirection = direction;
        heroStepCount = 0;
        byte newHead = -1;

        // On success the hero is turned back to nextDirection, the requested heading, after the
        // step direction is recorded.
        if (canMove(hero)) {
            blocked = false;
            newHead = hero.direction;
            heroStepCount++;
            hero.turn(hero.nextDirection);
        } else {
            // A sidestep is only tried on a plain obstacle: no script tile, no hit target and no
            // conversation pending.
            if (name == null && !hasTarget && !bumpScriptPending) {
                // The blocked latch computes the free side once per blockage and reuses sidestepDirection
                // until a normal step clears it.
                if (!blocked) {
                    sidestepDirection = findFreeSide();
                    blocked = true;
                }
            } else {
                sidestepDirection = -1;
            }
            if (sidestepDirection == -1) {
                hero.turn(hero.nextDirection);
            } else {
                // The hero is turned toward the free side and tested again; if that way is also
                // blocked, newHead stays -1 and nothing moves.
                hero.turn(sidestepDirection);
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
        if ((unit == hero) && bumpScriptPending){
            return false;
        }
        // collided is reset on every call, so it only reports tile blocking from the latest test;
        // an out-of-bounds move returns false with collided still false.
        collided = false;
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
                                // Bumping a kind-1 actor in DialogBox.state 5 starts its script once and
                                // sets bumpScriptPending, which freezes the hero until something clears it.
                                if (tmp.kind == 1
                                        && (!bumpScriptPending)
                                        && (DialogBox.state == 5)
                                        && !encountersDisabled) {
                                    bumpScriptPending = true;
                                    tmp.talked = true;
                                    bumpedUnitName = tmp.name;
                                    messenger.runScript(tmp.script);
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
                                            && !bumpScriptPending && (DialogBox.state == 5)
                                            && !encountersDisabled) {
                                        bumpScriptPending = true;
                                        unit.talked = true;
                                        bumpedUnitName = unit.name;
                                        messenger.runScript(unit.script);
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
        // soundLevel must be 0 or 1 to index onOffLabels; the label is rewritten before being
        // copied into the first soundMenu item.
        String str = "" + onOffLabels[soundLevel];
        soundLabels[0] = "音量：";
        soundMenu.items[0] = soundLabels[0] + str;
    }
    void randomizeDirection(Unit unit, int percent) {
        // nextInt() can be negative, so the remainder ranges over ±(percent-1) and only exactly 0
        // triggers a turn; a percent of 0 throws ArithmeticException.
        int flag = random.nextInt() % percent;

        int newHead = unit.direction;
        if (flag == 0) {
            // newHead starts at the unit's heading, so a turn always picks another direction;
            // otherwise the unit keeps its heading.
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
        // selectedMember selects the shown actor, and its id picks the row in equippedItems and
        // placedStones.
        int memberId = ((Unit) partyMembers.get(selectedMember)).id;
        switch (type) {
            case 0:
                break;
            case 1:
                // When pickListOpen is set, the text describes the inventory entry at listIndex with
                // its count after "X". Otherwise it describes the item equipped at anchor, and a
                // negative entry leaves descriptionBox unchanged.
                if (pickListOpen) {
                    descriptionBox = new Animation(itemNames2[(equipChoices[listIndex])] +
                            "X" + spareItemCounts[(equipChoices[listIndex])] + "; " +
                            itemDescriptions[(equipChoices[listIndex])],
                            78, 40, fontHeight, 1, smallFont);
                } else if (equippedItems[memberId][cursorPos] >= 0) {
                    descriptionBox = new Animation(itemNames2[(equippedItems[memberId][cursorPos])] + "; " +
                            itemDescriptions[(equippedItems[memberId][cursorPos])], 78, 40,
                            fontHeight, 1, smallFont);
                }
                break;
            case 2:
                if (pickListOpen) {
                    descriptionBox = new Animation(elementNames[(stoneChoices[listIndex])] + "X" + freeStoneCounts[(stoneChoices[listIndex])] + "; " +
                            elementDescs[(stoneChoices[listIndex])], 78, 40, fontHeight, 1,
                            smallFont);
                } else if (placedStones[memberId][cursorPos] >= 0) {
                    descriptionBox = new Animation(elementNames[(placedStones[memberId][cursorPos])] + "; " +
                            elementDescs[(placedStones[memberId][cursorPos])], 78, 40, fontHeight, 1,
                            smallFont);
                }
                break;
            case 3:
                if (bagItems != null) {
                    descriptionBox = new Animation(itemDescriptions[bagItems[cursorPos]], screenWidth - 50, 65,
                            fontHeight, 1, smallFont);
                }
                break;
            case 4:
                if (noTaskText != null) {
                    descriptionBox = new Animation(noTaskText, screenWidth - 10, 70, fontHeight, 1, smallFont);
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
                choiceMenu = null;
                storyMenu = null;
                menuGroup.tabMenu = null;
                menuGroup.itemMenu = null;
                menuGroup.actionMenu = null;
                bgImage = null;
                infoText = null;
                faceImage = null;
                frameImage = null;

                backdrop = null;
                ImageUtil.clearCache();
                // Only type 0 stops musicPlayer and calls loadResources; every other type except
                // 0 and 1 just restarts the battle.
                if (type == 0) {
                    if (musicPlayer != null) {
                        musicPlayer.stop();
                    }
                    loadResources();
                }
                releaseImages();
                releaseAll();
                DialogBox.instance.reset();
                messenger.lineIndex = 0;
                menuLevel = 0;
                messenger.text = " ";

                imageCache.clear();
                break;
            default:
                battle.resetBattle();
                break;
        }
    }
    void fillSlot(int slot) {
        // Skills tied to the item currently equipped are removed before it is overwritten with
        // stoneChoices[listIndex].
        removeStoneSkills(slot, placedStones[slot][cursorPos]);
        placedStones[slot][cursorPos] = stoneChoices[listIndex];
        // Flag 10 is set to 2 only when it is still 0, so later equips leave it unchanged.
        if (DialogBox.getSlot(DialogBox.slotNames[10]) == 0) {
            DialogBox.setSlot(DialogBox.slotNames[10], 2);
        }
        addStoneSkills(slot, placedStones[slot][cursorPos]);
    }
    void removeStoneSkills(int slot, int itemIndex) {
        for (int i = 0; i < BattleScene.skillTotal; i++) {
            if (BattleScene.skillValue(i, 1) == itemIndex)
                battle.removeSkill(slot, (byte) i);
            // Items appear to come in groups of three, and a higher item also clears the skills of
            // lower items in its group. Example: item 5 (5%3 = 2) clears skills keyed 5, 4 and 3,
            // while item 3 clears only 3. An empty slot of -1 matches only skills keyed -1.
            if ((BattleScene.skillValue(i, 1) == itemIndex - 1) && (itemIndex % 3 > 0))
                battle.removeSkill(slot, (byte) i);
            if ((BattleScene.skillValue(i, 1) == itemIndex - 2) && (itemIndex % 3 > 1))
                battle.removeSkill(slot, (byte) i);
        }
    }
    void applyItemBonus(int slot, int itemId, int addon) {
        // Out-of-range ids, such as an empty slot's -1, change nothing.
        if ((itemId < 0) || (itemId >= itemCounts.length)) {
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
        return itemProperties[cellNo][magic];
    }
    static int getCellAttribute(int cellNo, int attribute) {
        return fighterAttributes[cellNo][attribute];
    }
    byte[] listBagItems() {
        int count = 0;
        byte[] bytes = new byte[itemCounts.length];
        for (int i = 0; i < itemCounts.length; i++) {
            // A cell is kept when property 2 is above 3 and its count in itemCounts is positive;
            // indices are narrowed to byte.
            if ((getCellProperty(i, 2) > 3) && (itemCounts[i] > 0)) {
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
    void applySoundChoice() {
        // With sound on (index 1), music track 3 plays in mode 0 and track 1 otherwise. With sound
        // off, the player is closed and dropped.
        if (soundLevel == 1) {
            if (returnState == 0) {
                playMusic(3);
            } else {
                playMusic(1);
            }
        } else {
            if (musicPlayer != null) {
                musicPlayer.close();
            }
            musicPlayer = null;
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
        // The icon is loaded once and kept in soundAskImage for later frames.
        if (soundAskImage == null) {
            soundAskImage = loadImage("soundask", 4);
        }
        g.setColor(-1);
        g.drawString("是否开启音效",
                240 - smallFont.stringWidth("是否开启音效") >> 1,
                320 - soundAskImage.getHeight() - 30, 0);
        int x = 0;
        // The icon's top 5 rows are repeated every 40 px across the width as a divider.
        for (x = 0; x <= 240; x += 40) {
            ImageUtil.drawRegion(g, soundAskImage, 0, 0, soundAskImage.getWidth(), 5, 0, x, 320 - soundAskImage.getHeight() - 10);
        }
        // The icon's lower 22 rows are split into halves: the left half goes at the bottom-left
        // corner and the right half at the bottom-right, each 2 px from the edge.
        ImageUtil.drawRegion(g, soundAskImage, 0, 5, soundAskImage.getWidth() >> 1, 22, 0, 2, 320 - soundAskImage.getHeight());

        ImageUtil.drawRegion(g, soundAskImage, soundAskImage.getWidth() >> 1, 5, soundAskImage.getWidth() >> 1, 22, 0, 240 - soundAskImage.getWidth() / 2 - 2,
                320 - soundAskImage.getHeight());
    }
}
