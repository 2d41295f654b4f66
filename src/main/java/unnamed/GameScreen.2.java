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
package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor hands this object to a new Thread, so run() executes on that thread while the
 * platform delivers paint, key and visibility callbacks separately.
 */
public class GameScreen extends FullCanvas implements Runnable
{
    boolean isRunning = false;
    /**
     * Lifecycle marker: -1 until loadImages finishes, 0 after that, and 127 while the canvas is
     * hidden; hideNotify keeps the value from before hiding in flag.
     */
    public static byte canvasState = -1;
    public static byte flag;
    Thread gameThread;
    public static GameState activeSprite;
    ObjectList spriteList = new ObjectList(20);
    byte dialogIndex;
    byte defaultLevel = 1;
    byte level;
    static byte introStep;
    final int canvasHeight;
    static int originX;
    static int originY2;
    static int screenWidth;
    static int screenHeight;
    static int counter;
    static int bottomMargin;
    static int checksumSeed = -1996496004;
    static int frameDelay;
    int scrollOffset;
    int marginY;
    int offsetY;
    int boxX;
    String cardName;
    /**
     * Static and false unless some code sets it, so the constructor branch that fills buttonRight,
     * buttonCancel, buttonOk and buttonHelp runs only if it is set to true before a GameScreen is
     * built.
     */
    static boolean persistEnabled = false;
    int difficulty;
    String[] itemNames;
    String[] hintTexts;
    final String appName;
    final String appVersion;
    String buttonLeft;
    String buttonRight;
    String buttonOk;
    String buttonCancel;
    String buttonHelp;
    static String bgmPath;
    Image logoImage;
    static Image backImage;
    static Image tileImage;
    static Image bgFrame;
    final int centerOffset;
    int centerX;
    int centerY;
    /**
     * One short per record from spr.tbd, at the same index as the entries in Unit.names,
     * Unit.labels and Unit.descriptions.
     */
    static short[] shortTable;
    /**
     * Per-fighter int rows from fightSpr.tbd; column 0 comes before the fighter name in the file
     * and columns 1 to colorIndex - 1 come after it.
     */
    static int[][] cellAttributes;
    /**
     * Per-item short rows from item.tbd, itemColumns wide; column 0 is read before the item name
     * and the rest after it.
     */
    static short[][] cellProperties;
    /**
     * Item record count read first from item.tbd; it sets the size of every per-item array.
     */
    int cameraMode;
    /**
     * colorIndex, itemColumns and rangeMin are the column counts for the fighter, item and skill
     * tables. Each loader reads exactly that many numeric fields per record, so any change must
     * match the resource file's layout.
     */
    static byte colorIndex = 7;
    static byte itemColumns = 13;
    static byte rangeMin = 8;
    static int animFrame;
    Image gameLogoImage;
    Image battleBackground;
    Image heroFrame;
    Image headerImage;
    int[] indexList;
    /**
     * Public and static, but frameTable copies its value when the object is built, so changing it
     * later does not alter rows that already exist.
     */
    public static int frameDuration = 40;
    long startTime;
    int[] levelValues;
    int[] levelSteps;
    int[] actionIds;
    int bufferLength;
    int[][] frameTable;
    static String[] itemNames2;
    static String[] itemDescriptions;
    /**
     * Given 3 x skill-count size by loadSkillData, the same shape as battle.skillLists.
     */
    boolean[][] flagTable;
    int baseReward;
    int[][] cardGrid;
    int[][] buttonPositions;
    int[][] pageSizes;
    byte[][] slotItems;
    int[] baseStats;
    /**
     * cellValues, itemValues, itemRarity and hpTable are sized to the item count by loadItemData
     * but not filled there, so they start at zero.
     */
    static int[] cellValues;
    static int[] itemValues;
    static byte[] itemRarity;
    static int[] hpTable;
    Menu itemMenu;
    Menu confirmMenu3;
    Menu endMenu;
    Menu buyPanel;
    Menu equipMenu;
    DialogBox messenger;
    BattleScene battle;
    MenuGroup menuGroup;
    public static Hashtable imageCache = new Hashtable();
    boolean hasMore;
    boolean hasPermission;
    boolean hasEncounterSwitch;
    boolean cutsceneOver;
    static boolean isDebug = false;
    int releasedKey;
    int descPerLine;
    int cursorX;
    int scrollMax;
    static boolean fastMode;
    String lastMessage;
    String lastStatus;

    /**
     * Steps run in a fixed order: the helpers are built first, the static layout values are set
     * next, and then the thread starts. The resource loaders run after that, and canvasState
     * becomes 0 only when the last one, loadImages, returns.
     */
    public GameScreen()
    {
        canvasHeight = 2;
        scrollOffset = 0;
        marginY = 60;
        offsetY = 0;
        boxX = 0;
        cardName = "";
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
        // levelValues and actionIds are read by index into frameTable below, so they must be
        // assigned before it.
        levelValues = new int[] {
            16, 14, 5, 1, -3, -2, 2
        }
;
        levelSteps = new int[] {
            16, 12, 2, -8, -12
        }
;
        actionIds = new int[] {
            18, 15, -2, 0
        }
;
        bufferLength = 72;
        // 34 rows; each one holds three pairs taken from levelValues or actionIds, then a seventh
        // value. That seventh value is frameDuration (40) in every row except the first (500) and
        // the last (1000). Rows 3 and 10, counting from 0, carry an extra eighth value (2 and 1).
        // For example, row 1 works out to {2, 5, 0, 5, 1, 5, 40} because levelValues[2] is 5.
        frameTable = new int[][] {
            {
                2, levelValues[6], 0, levelValues[6], 1, levelValues[6], 500
            }, {
                2, levelValues[2], 0, levelValues[2], 1, levelValues[2], frameDuration
            }, {
                2, levelValues[1], 0, levelValues[1], 1, levelValues[1], frameDuration
            }, {
                2, levelValues[0], 0, levelValues[0], 1, levelValues[0], frameDuration, 2
            }, {
                -1, actionIds[0], -1, actionIds[0], -1, actionIds[0], frameDuration
            }, {
                -1, actionIds[0], 5, actionIds[0], -1, actionIds[0], frameDuration
            }, {
                -1, actionIds[0], 5, actionIds[1], -1, actionIds[0], frameDuration
            }, {
                -1, actionIds[0], 5, actionIds[2], -1, actionIds[0], frameDuration
            }, {
                -1, actionIds[0], 5, actionIds[3], -1, actionIds[0], frameDuration
            }, {
                -1, actionIds[0], 5, actionIds[0], -1, actionIds[0], frameDuration
            }, {
                -1, actionIds[0], 5, actionIds[1], 5, actionIds[0], frameDuration, 1
            }, {
                -1, actionIds[0], 5, actionIds[2], 5, actionIds[1], frameDuration
            }, {
                5, actionIds[0], 5, actionIds[3], 5, actionIds[2], frameDuration
            }, {
                5, actionIds[1], 5, actionIds[0], 5, actionIds[3], frameDuration
            }, {
                5, actionIds[2], 5, actionIds[1], 5, actionIds[0], frameDuration
            }, {
                5, actionIds[3], 5, actionIds[2], 5, actionIds[1], frameDuration
            }, {
                5, actionIds[0], 5, actionIds[3], 5, actionIds[2], frameDuration
            }, {
                5, actionIds[1], 5, actionIds[0], 5, actionIds[3], frameDuration
            }, {
                5, actionIds[2], 2, levelValues[0], 5, actionIds[0], frameDuration
            }, {
                5, actionIds[3], 2, levelValues[1], 5, actionIds[1], frameDuration
            }, {
                5, actionIds[0], 2, levelValues[2], 5, actionIds[2], frameDuration
            }, {
                5, actionIds[1], 2, levelValues[3], 5, actionIds[3], frameDuration
            }, {
                5, actionIds[2], 2, levelValues[4], 5, actionIds[0], frameDuration
            }, {
                5, actionIds[3], 2, levelValues[5], 5, actionIds[1], frameDuration
            }, {
                3, levelValues[0], 2, levelValues[6], 5, actionIds[2], frameDuration
            }, {
                3, levelValues[1], 2, levelValues[6], 5, actionIds[3], frameDuration
            }, {
                3, levelValues[2], 2, levelValues[6], 5, actionIds[0], frameDuration
            }, {
                3, levelValues[3], 2, levelValues[6], 5, actionIds[1], frameDuration
            }, {
                3, levelValues[4], 2, levelValues[6], 5, actionIds[2], frameDuration
            }, {
                3, levelValues[5], 2, levelValues[6], 5, actionIds[3], frameDuration
            }, {
                4, levelValues[0], 2, levelValues[6], 3, levelValues[6], frameDuration
            }, {
                4, levelValues[1], 2, levelValues[6], 3, levelValues[6], frameDuration
            }, {
                4, levelValues[2], 2, levelValues[6], 3, levelValues[6], frameDuration
            }, {
                4, levelValues[6], 2, levelValues[6], 3, levelValues[6], 1000
            }
        }
;
        baseReward = 500;
        cardGrid = new int[9][3];
        buttonPositions = new int[5][2];
        pageSizes = new int[5][2];
        slotItems = new byte[3][5];
        baseStats = new int[18];
        hasMore = true;
        hasPermission = true;
        hasEncounterSwitch = false;
        cutsceneOver = false;
        releasedKey = 0;
        messenger = new DialogBox(this);
        // battle has to exist before loadSkillData runs, because that loader assigns
        // battle.skillLists.
        battle = new BattleScene(this);
        menuGroup = new MenuGroup(this);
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
        long l1 = System.currentTimeMillis();
        return (l1 - l) / 1000L;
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
                introStep = 0;
                bytearrayinputstream = null;
            } else
            {
                introStep = 0;
            }
            recordstore.closeRecordStore();
            if(introStep > 0)
                playMusic(1);
        }
        catch(Exception exception)
        {
            ErrorLog.logError(exception);
        }
    }

    /**
     * Writes introStep as a single byte into record 1, overwriting it when the store already has a
     * record and adding it otherwise, so the store never grows past one record.
     */
    void saveGameSettings()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("GameSet", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeByte(introStep);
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
        // The 127 check makes repeated hide events harmless: a second call does not overwrite flag
        // with 127, so the state from before the first hide is kept.
        if(canvasState != 127)
        {
            flag = canvasState;
            canvasState = 127;
            // activeSprite is released and cleared only when introStep is nonzero; with introStep
            // at 0 it stays in place through the hide.
            if(introStep != 0 && activeSprite != null)
            {
                activeSprite.release();
                activeSprite = null;
            }
        }
    }

    /**
     * Does nothing, so canvasState stays 127 after the canvas returns until other code changes it,
     * and flag still holds the earlier state.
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
            cameraMode = datainputstream.readInt();
            // All arrays are allocated before any record is read, so a truncated file leaves the
            // tail entries null or zero; the catch prints the trace and does not throw.
            cellProperties = new short[cameraMode][itemColumns];
            itemNames2 = new String[cameraMode];
            itemDescriptions = new String[cameraMode];
            cellValues = new int[cameraMode];
            itemValues = new int[cameraMode];
            itemRarity = new byte[cameraMode];
            hpTable = new int[cameraMode];
            for(int i = 0; i < cameraMode; i++)
            {
                cellProperties[i][0] = datainputstream.readShort();
                itemNames2[i] = datainputstream.readUTF();
                for(int k = 1; k < itemColumns; k++)
                    cellProperties[i][k] = datainputstream.readShort();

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
     * stored at the same index in shortTable, Unit.names, Unit.labels and Unit.descriptions.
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
            shortTable = new short[i];
            Unit.names = new String[i];
            Unit.labels = new String[i];
            Unit.descriptions = new String[i];
            for(int j = 0; j < i; j++)
            {
                shortTable[j] = datainputstream.readShort();
                Unit.names[j] = datainputstream.readUTF();
                Unit.labels[j] = datainputstream.readUTF();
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
     * Layout of fightSpr.tbd: an int count, then for each fighter an int, a UTF name, colorIndex -
     * 1 more ints (6 with colorIndex at 7), and two UTF strings that go into fighterTypes and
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
            cellAttributes = new int[Fighter.fighterCount][colorIndex];
            Fighter.fighterNames = new String[Fighter.fighterCount];
            Fighter.fighterTypes = new String[Fighter.fighterCount];
            Fighter.fighterDescs = new String[Fighter.fighterCount];
            for(int i = 0; i < Fighter.fighterCount; i++)
            {
                cellAttributes[i][0] = datainputstream.readInt();
                Fighter.fighterNames[i] = datainputstream.readUTF();
                for(int k = 1; k < colorIndex; k++)
                    cellAttributes[i][k] = datainputstream.readInt();

                Fighter.fighterTypes[i] = datainputstream.readUTF();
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
     * Layout of skill.tbd: an int count, then for each skill a short, a UTF name, rangeMin - 1
     * more shorts (7 with rangeMin at 8), and three UTF strings that go into effectInfo,
     * effectTypes and effectExtra.
     */
    void loadSkillData()
    {
        DataInputStream datainputstream;
        datainputstream = null;
        try
        {
            datainputstream = new DataInputStream(getClass().getResourceAsStream("/skill.tbd"));
            BattleScene.skillTotal = datainputstream.readInt();
            BattleScene.skillData = new short[BattleScene.skillTotal][rangeMin];
            // Needs battle to be built already, which the constructor guarantees. skillLists and
            // flagTable each get three rows with one column per skill.
            battle.skillLists = new byte[3][BattleScene.skillTotal];
            flagTable = new boolean[3][BattleScene.skillTotal];
            Effect.effectNames = new String[BattleScene.skillTotal];
            Effect.effectInfo = new String[BattleScene.skillTotal];
            Effect.effectTypes = new String[BattleScene.skillTotal];
            Effect.effectExtra = new String[BattleScene.skillTotal];
            for(int i = 0; i < BattleScene.skillTotal; i++)
            {
                BattleScene.skillData[i][0] = datainputstream.readShort();
                Effect.effectNames[i] = datainputstream.readUTF();
                for(int k = 1; k < rangeMin; k++)
                    BattleScene.skillData[i][k] = datainputstream.readShort();

                Effect.effectInfo[i] = datainputstream.readUTF();
                Effect.effectTypes[i] = datainputstream.readUTF();
                Effect.effectExtra[i] = datainputstream.readUTF();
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
}
