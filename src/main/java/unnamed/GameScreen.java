/*
 * Declares the shared state of a full-screen game canvas: fonts, images, menus, object lists for
 * actors, effects and bullets, and fixed Chinese text tables for menus, shops, elemental stones
 * and experience-bonus prompts. Most of the state is static, so every instance reads and writes
 * the same score, hero, camera position and lists. Several tables run in parallel and are looked
 * up by the same index, so their order has to stay in step.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia FullCanvas, which draws over the whole display with no command area, and
 * implements Runnable so an instance can be passed to a Thread such as the gameThread field.
 */
public class GameScreen extends FullCanvas implements Runnable {

    boolean isRunning = false;
    static byte mode;
    /**
     * Starts at -1 before any screen state is assigned; it is public and static, so any class can
     * read or change it.
     */
    public static byte canvasState = -1;
    public static byte flag;
    /**
     * In Font.getFont(face, style, size), 0 is the system face with plain style; size 8 is
     * SIZE_SMALL, 0 is SIZE_MEDIUM and 16 is SIZE_LARGE.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font defaultFont = Font.getFont(0, 0, 0);
    public static final Font largeFont = Font.getFont(0, 0, 16);
    /**
     * Measured once when the class loads, so it is always the small font's line height, even for
     * text drawn in the larger fonts.
     */
    static final int fontHeight = smallFont.getHeight();
    Animation dialog;
    Thread gameThread;
    public static GameState activeSprite;
    ObjectList spriteList = new ObjectList(20);
    /**
     * Five slots, each set to -1 through a byte cast.
     */
    byte[] keyStates = {(byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1};
    byte dialogIndex;
    byte defaultLevel = 1;
    byte index;
    byte dirState;
    static byte introStep;
    int frame;
    public static int score;
    public static int comboCount;
    /**
     * Being final with no initializer, this must be assigned exactly once in every constructor;
     * the same holds for appName, appVersion and centerOffset.
     */
    final int canvasHeight;
    static int originX;
    static int originY2;
    static int screenWidth;
    static int screenHeight;
    static int counter;
    static int bottomMargin;
    static int checksumSeedA = -1996496005;
    static int checksumSeedB = -2013265920;
    static int checksumSeed = -1996496004;
    static int frameDelay;
    int scrollOffset;
    int marginY;
    int selectedRow;
    int offsetY;
    int previousIndex;
    int cursorIndex;
    int animFrame2;
    int cooldown;
    int atk;
    int boxX;
    int boxY;
    int boxWidth;
    byte circularIndex;
    byte circularSize;
    int boxHeight;
    boolean blocked;
    boolean hasTarget;
    boolean blockedByOther;
    boolean blocked2;
    boolean inBattle;
    boolean pageFlipped;
    boolean pressedCancel;
    boolean dirty;
    boolean canEscape;
    boolean scrollLocked;
    boolean flipped;
    boolean autoMove;
    boolean clearBackground;
    static boolean menuOpen;
    static boolean battleStart;
    static boolean downPressed;
    static boolean hasSave;
    public static String statusText;
    String alertText;
    String cardName;
    String infoText;
    String helpText;
    String currentMap;
    String[] menuItems;
    String[] descriptionLines;
    static String[] labels;
    static String[] helpLines;
    private boolean confirmed;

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
    static String noTaskText = "暂无任务";
    /**
     * Six pause-menu entries in order: continue, save, load, settings, hints, return to main menu.
     */
    final static String[] mainMenuLabels = { "继续游戏", "保存游戏", "读取游戏", "游戏设置", "天书指点", "返回主菜单" };
    final static String[] soundLabels = { "音效：" };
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
     * Three null entries until filled, one per save slot labelled in archimageSlotLabels.
     */
    static String[] slotLabels = new String[3];
    static String[] archimageSlotLabels = { "存档一：", "存档二：", "存档三：" };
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
    static final String[] shopItems = { "购买", "说明", "返回" };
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
    int selectedIndex;
    int difficulty;
    byte itemIndex;
    byte choice;
    int descScroll;
    String inputText;
    String[] itemNames;
    String[] hintTexts;
    final String appName;
    final String appVersion;
    String[] descLines;
    String buttonLeft;
    String buttonRight;
    String buttonOk;
    String buttonCancel;
    String buttonHelp;
    int savedScore;
    static String bgmPath;
    Image logoImage;
    Image coverImage;
    static Image imgBackground;
    static Image delImage;
    Image bgImage;
    static Image frameImage;
    static Image faceImage;
    static Image digitImage;
    static Image imgFrame;
    static Image arrowLeftImage;
    static Image arrowDown;
    static Image backImage;
    Image cardIcons;
    Image cardFrame;
    Image barImage;
    Image roleHeadImage;
    Image closeImage;
    Image arrowStrip;
    Image imgScroll;
    Image attrBgImage;
    Image attrWordImage;
    Image imgShield;
    Image armBorderImage;
    Image buttonImage;
    Image imgBoots;
    Image dynFrameImage;
    Image imgArmor;
    Image imgGloves;
    Image armIconImage;
    Image iconsImage;
    Image imgScrollIcon;
    Image buttonRowImage;
    static Image tileImage;
    static Image frameBorderImage;
    static Image bgFrame;
    static Image backgroundImage;
    int iconCount;
    final int centerOffset;
    int centerX;
    int centerY;
    int scrollX;
    int scrollY;
    static short[] shortTable;
    static int[][] cellAttributes;
    static short[][] cellProperties;
    int cameraMode;
    static byte colorIndex = 7;
    static byte itemColumns = 13;
    static byte rangeMin = 8;
    static int animFrame;
    Image imgFlagA;
    Image arrowLeft;
    Backdrop backdrop;
    static int menuLevel = 0;
    static Unit hero;
    /**
     * The static actor, effect and bullet lists are created once per class, not per instance, so
     * they outlive any single canvas.
     */
    static ObjectList actorList = new ObjectList(40);
    static ObjectList effectPool = new ObjectList(3);
    static ObjectList bulletList = new ObjectList(20);
    static int cameraX;
    static int cameraY;
    String currentMapName;
    static boolean bossMode;
    String hitName;
    String alertName;
    boolean collided;
    boolean shaking;
    boolean flashing;
    int rowCount;
    static boolean touchEnabled = false;
    static boolean keyLocked = false;
    Image gameLogoImage;
    Image iconImage;
    Image endImage;
    Image battleBackground;
    Image heroFrame;
    Image headerImage;
    Image[] animFrames;
    int[] indexList;
    public static int frameDuration = 40;
    public static int loopIndex = 0;
    long startTime;
    int[] levelValues;
    int[] levelSteps;
    int[] actionIds;
    int bufferLength;
    int[][] frameTable;
    public static boolean animating2 = true;
    int lastTileIndex;
    int savedCursorX;
    int cameraX2;
    int cameraY2;
    int originY;
    byte playerDirection;
    int lastX;
    int lastY;
    /**
     * One Random shared by all code through this static field.
     */
    static Random random = new Random();
    static final String[] defaultTags = { "r0" };
    static String[] itemNames2;
    static String[] itemDescriptions;
    /**
     * The colors are 0xRRGGBB values and are not final, so any code can reassign them at run time.
     */
    static int colorOrange = 0xff9126;
    static int colorGreen = 0x00ff00;
    static int colorBlue = 0x0000ff;
    static int colorWhite = 0xffffff;
    static int backgroundColor = 0x000000;
    static int colorYellow = 0xffff00;
    static int colorRed = 0xff0000;
    /**
     * The statTable, characterExp and byteTable arrays all have 3 as their first dimension and are
     * allocated when the class loads, with every element at zero.
     */
    static int[][] statTable = new int[3][9];
    static long[][] characterExp = new long[3][2];
    boolean[][] flagTable;
    String[] fileNames;
    int[] idList;
    int baseReward;
    int[][] cardGrid;
    byte alignment;
    byte anchor;
    int[][] buttonPositions;
    int[][] pageSizes;
    static byte[][] byteTable = new byte[3][5];
    byte[][] slotItems;
    int[] baseStats;
    byte[] dataBuffer;
    byte[] armorList;
    byte listIndex;
    static byte[] equipableItems;
    static int[] cellValues;
    static int[] dataB;
    /**
     * Eighteen zeroed entries allocated at class load; hpTable and mpTable stay null until
     * assigned.
     */
    static int[] expTable = new int[18];
    static byte[] itemRarity;
    static int[] hpTable;
    static int[] mpTable;

    int lastCardIndex;
    int frameCount;
    Image[] cardImages;
    boolean animating;
    int animTick;
    int animStep;
    int animMax;

    static int elapsedFrames = 0;
    /**
     * These Menu references start null, so each must be built before it is drawn or sent input.
     */
    Menu leftPanel;
    Menu infoPanel;
    Menu confirmMenu;

    Menu battleMenu;
    Menu mainMenu;
    Menu confirmMenu2;
    Menu introMenu;
    Menu creditsMenu;
    Menu stateI;

}
