/*
 * Runs a full-screen game canvas and holds the game's shared state: screen size, camera offset,
 * the actor, bullet and effect lists, and a static cache of images and animations keyed by
 * resource path. Each menu opener builds and configures a Menu, then stores the previous state in
 * mode and the new one in canvasState. drawSoftKeys reads canvasState to choose the soft-key
 * labels. Image loaders fill fields before a screen is shown, and releaseImages nulls them so
 * ImageUtil can reclaim memory. Each frame, drawActors depth-sorts the actors and draws them
 * relative to the camera.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    /**
     * Holds the state to fall back to; most menu openers copy canvasState here before switching,
     * and others set a fixed value.
     */
    static byte mode;
    /**
     * Current screen state, assigned by each open method and switched on by drawSoftKeys; -1
     * matches none of its cases, so no soft keys show.
     */
    public static byte canvasState = -1;
    public static byte flag;

    public static final Font smallFont = Font.getFont(0, 0, 8);

    /**
     * Read once from smallFont and used for text layout in showItemDesc and drawSoftKeys.
     */
    static final int fontHeight = smallFont.getHeight();
    Thread gameThread;
    public static MusicPlayer musicPlayer;

    ObjectList spriteList = new ObjectList(20);

    
    byte defaultLevel = 1;
    byte dirState;
    byte level;
    static byte introStep;

    int frame;

    static int originY2;
    static int screenWidth;
    static int screenHeight;

    static int checksumSeedB = -2013265920;
    static int checksumSeed = -1996496004;

    int selectedRow;
    int cursorIndex;
    int animFrame2;
    int cooldown;
    int atk;

    int boxX;
    int boxY;
    int boxWidth;

    /**
     * In drawActors, circularIndex picks the frame within the current animation step, and
     * circularSize is set from that step's frame value.
     */
    byte circularIndex;
    byte circularSize;

    int boxHeight;

    boolean hasTarget;
    boolean inBattle;
    String alertText;
    String[] menuItems;
    String[] descriptionLines;
    private boolean confirmed;
    static final String[] soundLabels = new String[]{"\u97f3\u6548\uff1a"};
    static String[] slotLabels = new String[3];

    static final String[] shopButtons = new String[]{"购买", "说明", "返回"};


    int difficulty;

    byte itemIndex;

    int descScroll;
    String inputText;

    String[] itemNames;
    String[] hintTexts;
    String[] descLines;
    static String bgmPath;

    static Image digitImage;
    static Image imgFrame;

    static Image arrowLeftImage;
    Image cardIcons;
    Image cardFrame;
    Image barImage;
    Image roleHeadImage;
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

    static Image backgroundImage;
    static Image bgFrame;

    int centerX;
    int centerY;
    int scrollY;
    Image arrowLeft;

 
    static Unit hero;


    /**
     * Actors drawn each frame in depth order; releaseAll clears each one before emptying the list.
     */
    static ObjectList actorList = new ObjectList(40);
    /**
     * updatePositionHistory leaves entry 0 in place; every later entry is moved to one of the
     * hero's past positions.
     */
    static ObjectList effectPool = new ObjectList(3);
   
    static ObjectList bulletList = new ObjectList(20);
  
    static int cameraX;
    static int cameraY;

    Image battleBackground;
    Image heroFrame;

    Image headerImage;
    Image[] animFrames;
  


    static int colorWhite = 16777215;
    static int backgroundColor = 0;

    /**
     * History of hero positions with row 0 newest, each row holding x, y and direction; it needs
     * at least 4*(effectPool.size()-1)+1 rows.
     */
    int[][] cardGrid;



    byte alignment;
    byte anchor;

    
    /**
     * Stone ids by row and layer (3 rows, 5 layers); negative values mark empty layers.
     */
    byte[][] slotItems;
   

    int[] baseStats;

	static byte[] equipableItems;
	static int[] cellValues;
	static int[] dataB;
	
	/**
	 * Filled by computePoints with how many of each of the 18 stones are still unplaced.
	 */
	static int[] expTable = new int[18];
	
    /**
     * Copies baseStats, then takes one off for each placement in the 3x5 slotItems grid; e.g.
     * baseStats[5]=2 with stone 5 in two layers leaves expTable[5]=0. baseStats may not be longer
     * than 18.
     */
    void computePoints() {
        int v;

        for (int i = 0; i < baseStats.length; i++) {
            expTable[i] = baseStats[i];
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                v = slotItems[i][j];

                // Negative entries are empty layers and are skipped.
                if (v >= 0) {
                    expTable[v]--;
                }
            }
        }
    }
    
	Menu leftPanel;
    Menu infoPanel;
    Menu confirmMenu;
    Menu mainMenu;
    Menu confirmMenu2;
    Menu introMenu;
    Menu creditsMenu;
    Menu confirmMenu3;
    Menu endMenu;
    Menu equipMenu;

    BattleScene battle;
    public  static Hashtable imageCache = new Hashtable();
    
    boolean cutsceneOver;
    
    
    int descPerLine;
    int scrollMax;

    String lastMessage;
    String lastStatus;


    // <editor-fold defaultstate="collapsed" desc="资源加载">
    void releaseImages() {
    	// tileImage, roleHeadImage and arrowLeft are not cleared here, which is why loadMenuImages
    	// reloads them only when they are null.
    	cardIcons = null;
    	cardFrame = null;
        arrowStrip = null;
        imgScroll = null;
        imgFrame = null;
        bgFrame = null;
        attrWordImage = null;
        attrBgImage = null;
        imgBoots = null;
        buttonImage = null;
        barImage = null;
        imgShield = null;
        armBorderImage = null;
        dynFrameImage = null;
        armIconImage = null;
        buttonRowImage = null;
        iconsImage = null;
        digitImage = null;
        ImageUtil.releaseMemory();
    }

    void loadMenuImages() {
    	// Loads every menu image from /gameRes/ (type 1, not cached), resets alignment and sets
    	// dirState 0; loadPhaseImages later uses dirState to decide which extra images to load.
    	alignment = 0;

    	cardIcons = loadImage("menuword", 1);
    	cardFrame = loadImage("optionbg", 1);
        
        if (tileImage == null) {
            tileImage = loadImage("tile", 1);
        }
        
        if (roleHeadImage == null) {
            roleHeadImage = loadImage("rolehead", 1);
        }

        arrowStrip = loadImage("rolename", 1);
        imgScroll = loadImage("role", 1);
        digitImage = loadImage("num", 1);
        imgFrame = loadImage("sign", 1);
        bgFrame = loadImage("border", 1);
        attrWordImage = loadImage("attributeword", 1);
        attrBgImage = loadImage("attributeBG", 1);
        imgBoots = loadImage("stoneframe", 1);
        buttonImage = loadImage("uiicon", 1);
        barImage = loadImage("bar", 1);
        imgShield = loadImage("label", 1);
        armBorderImage = loadImage("armborder", 1);
        if (arrowLeft == null) {
        	arrowLeft = loadImage("arrow_l", 1);
        }
        dynFrameImage = loadImage("dynamicframe", 1);
        armIconImage = loadImage("armicon", 1);
        buttonRowImage = loadImage("word", 1);
        iconsImage = loadImage("magicstone", 1);

        mode = 18;
        canvasState = 7;
        dirState = 0;
    }

    void loadPhaseImages() {
        // Both centres are half of screenWidth minus 6; e.g. a width of 240 gives 117.
        centerX = centerY = (screenWidth - 6) >> 1;

        // Per-phase images are dropped first, so only those for the current dirState stay loaded.
        if (arrowLeftImage != null) {
            arrowLeftImage = null;
        }

    
        if (imgArmor != null) {
            imgArmor = null;
        }

        if (imgGloves != null) {
            imgGloves = null;
        }

        if (imgScrollIcon != null) {
            imgScrollIcon = null;
        }

        // dirState 3 also recomputes equipableItems and resets anchor to layer 0, dirState 4 loads
        // the system page images, and any other value loads nothing.
        switch (dirState) {
            case 3:

                equipableItems = collectValidCells();
                anchor = 0;
                imgScrollIcon = loadImage("propframe", 1);
                break;
            case 4:
            
                arrowLeftImage = loadImage("arrow_r", 1);
                imgArmor = loadImage("systemword", 1);
                imgGloves = loadImage("systemframe", 1);
                break;
        }
    }

    // </editor-fold>

    void openEquipMenu() {
        String[] labels = new String[]{"装备", "取消"};
        // Two buttons placed two thirds of the way down, below originY2; the width is the first
        // label's width plus 10 pixels. keepOpen is set before show.
        equipMenu = new Menu((Menu) null, labels, 0, originY2 + (screenHeight << 1) / 3, 2, 1, smallFont.stringWidth(labels[0]) + 10);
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
        this.infoPanel = new Menu((Menu)null, labels, 0, originY2 + 48, labels.length >= 4 ? 4 : labels.length, 1, 130);
        this.infoPanel.build();
        this.infoPanel.show();
        this.infoPanel.lockInput = true;
        this.showInfo(4);
        mode = 18;
        canvasState = 20;
    }
    
    
    void openTeamMenu() {
        // Refreshes slotLabels for all three save slots before the menu takes them as its labels.
        for (int slot = 0; slot < 3; ++slot) {
            this.loadSaveSlot(slot);
        }
        
        mainMenu = new Menu((Menu)null, slotLabels, 0, 0, 3, 1, 150);
        mainMenu.wrapCursor = true;


        mainMenu.prepare();
        mainMenu.build();
        mainMenu.show();
        mainMenu.lockInput = true;
        mode = canvasState;
        canvasState = 6;
    }

    void openSoundMenu() {
        confirmMenu = new Menu((Menu) null, soundLabels, 0, 0, 1, 1, 110);
        // Runs after the Menu is constructed and before prepare and build.
        updateVolumeLabel();
        confirmMenu.lockInput = true;
        confirmMenu.prepare();
        confirmMenu.build();
        confirmMenu.show();
        mode = canvasState;
        canvasState = 33;
    }

    void openSynthMenu() {
        String[] action2 = new String[]{"合成", "说明", "取消"};
        introMenu = new Menu((Menu) null, action2, 0, 0, 3, 1, 50);
        Object none = null;

        introMenu.prepare();
        introMenu.build();
        introMenu.show();
        introMenu.keepOpen = true;
        mode = 103;
        canvasState = 102;
    }

    void openFightMenu() {
        creditsMenu = new Menu((Menu) null, mainMenuLabels, 0, 0, 3, 1, 70);

        creditsMenu.prepare();
        creditsMenu.build();
        creditsMenu.show();
        creditsMenu.keepOpen = true;
        mode = 18;
        canvasState = 103;
    }

    void openStartMenu() {
        String[] labels = new String[2];
        labels[0] = "即时复活";
        labels[1] = "退出游戏";

        // Built but show() is not called here; difficulty is reset to 1 and inputText is cleared.
        this.endMenu = new Menu((Menu)null, labels, 0, 40, 2, 1, 100);
        this.endMenu.keepOpen = true;
        this.endMenu.build();
        canvasState = 116;
        this.difficulty = 1;
        this.inputText = "";
    }

    void openShopMenu() {
        // The shop, sell and encounter menus all reuse confirmMenu3 and state 115 with three
        // buttons at x 95, y 40; each call replaces the previous confirmMenu3.
        confirmMenu3 = new Menu((Menu) null, shopButtons, 95, 40, 3, 1, 50);


        confirmMenu3.keepOpen = true;
        confirmMenu3.build();
        canvasState = 115;
        inputText = "";
    }

    void openSellMenu() {

        confirmMenu3 = new Menu((Menu) null, elementBuyMenu, 95, 40, 3, 1, 50);

        confirmMenu3.keepOpen = true;
        confirmMenu3.build();
        canvasState = 115;
        inputText = "";
    }

    void openEncounterMenu() {
        // When cutsceneOver is true, the first option switches encounters off; otherwise it
        // switches them on.
        if (this.cutsceneOver) {

        	String[] labels = new String[]{"关闭遇敌开关", "说明", "返回"};

            this.confirmMenu3 = new Menu((Menu)null, labels, 95, 40, 3, 1, 50);


        } else {
            String[] labels = new String[]{"开启遇敌开关", "说明", "返回"};
            confirmMenu3 = new Menu((Menu)null, labels, 95, 40, 3, 1, 50);
        }

        confirmMenu3.keepOpen = true;
        confirmMenu3.build();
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
        descPerLine = (320 - fontHeight - 23) / fontHeight;
        if (descLines.length > descPerLine) {
            scrollMax = descLines.length / descPerLine;
        } else {
            scrollMax = 0;
        }
    }

    void openPickMenu() {
        for (int slot = 0; slot < 3; ++slot) {
            this.loadSaveSlot(slot);
        }

        // mode still holds the earlier state here, and a value of 1 widens the menu to 215 pixels;
        // mode is overwritten further down.
        if (mode == 1) {
            this.confirmMenu2 = new Menu((Menu)null, slotLabels, 0, 0, 3, 1, 215);
        } else {
            this.confirmMenu2 = new Menu((Menu)null, slotLabels, 0, 0, 3, 1, 150);
        }

        this.confirmMenu2.lockInput = true;
        this.confirmMenu2.wrapCursor = true;
        this.confirmMenu2.prepare();
        this.confirmMenu2.build();
        this.confirmMenu2.show();
        mode = canvasState;
        canvasState = 5;
    }

   void openMainMenu() {
        // One row per menuItems entry, so menuItems must be set before this call.
        this.leftPanel = new Menu((Menu)null, this.menuItems, 0, 40, this.menuItems.length, 1, 130);

        this.leftPanel.build();
        this.leftPanel.keepOpen = true;
		canvasState = 101;
	
    }

    /**
     * Keeps index i when property 2 is at most 3, dataB[i] is positive, and property 1 equals the
     * hero's job or 99. Property 2 must also equal anchor when anchor is below 4, or be 3 when
     * anchor is 4. Matches go into an 8-entry buffer and are copied to an exact-size array; null
     * means no match.
     */
    byte[] getAvailableSkills() {
    	refreshInventoryCopy();

        int v = getHero(alignment).job;
        int i;
        int sp = 0;
        byte[] result = null;
        Object none = null;
        byte[] tempBuffer = new byte[8];

        for (i = 0; i < cellValues.length; i++) {
            if (getCellProperty(i, 2) <= 3 && dataB[i] > 0 && (getCellProperty(i, 1) == v || getCellProperty(i, 1) == 99) && (getCellProperty(i, 2) == anchor && anchor < 4 || getCellProperty(i, 2) == 3 && anchor == 4)) {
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

    byte[] getSelectableSlots() {
        // Lists stones 0 to 17 that still have a free count and whose group of three (id/3) is not
        // on another layer of the row indexed by the hero's job. Layer anchor is skipped, so the
        // stone being replaced does not block its own group. Stone 7 is left out if another layer
        // holds 6, 7 or 8; null means none.
        int heroJob = getHero(alignment).job;
        int heroJobKey;
        int layer;
        int stoneID;
        boolean stoneLayerOk;

        computePoints();
        heroJobKey = 0;
        stoneID = 0;
        layer = 0;
        stoneLayerOk = false;
        byte[] result = null;
        Object none = null;
        byte[] stoneSlots2 = new byte[18];

        for (stoneID = 0; stoneID < 18; stoneID++) {
            if (expTable[stoneID] > 0) {
                stoneLayerOk = false;

                for (layer = 0; layer < 5; layer++) {
                    if (layer != anchor && slotItems[heroJob][layer] >= 0 && slotItems[heroJob][layer] / 3 == stoneID / 3) {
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
        for (i = cardGrid.length - 1; i > 0; i--) {
            cardGrid[i][0] = cardGrid[i - 1][0];
            cardGrid[i][1] = cardGrid[i - 1][1];
            cardGrid[i][2] = cardGrid[i - 1][2];
        }

        cardGrid[0][0] = hero.posX;
        cardGrid[0][1] = hero.posY;
        cardGrid[0][2] = hero.direction;

        // Follower i copies row i*4, so follower 2 stands where the hero was eight calls ago;
        // dirty marks the unit as changed.
        for (i = 1; i < effectPool.size(); i++) {
            Unit unit = (Unit) effectPool.get(i);
            unit.posX = cardGrid[i * 4][0];
            unit.posY = cardGrid[i * 4][1];
            unit.direction = (byte) cardGrid[i * 4][2];
            unit.dirty = true;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="移动">
    void updateActor(Unit unit) {
        // Keeps the current direction while canMove allows it; otherwise randomizeDirection(unit,
        // 1) chooses a new one.
        if (canMove(unit)) {
            unit.face(unit.direction);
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
		g.drawImage(img, x - clipX, y - clipY, 20);
	}
	
	void refreshScreen() {
		// serviceRepaints blocks until the pending paint finishes, so the screen is current when
		// this returns.
		repaint();
		serviceRepaints();
	}

	void playMusic(int id) {
		// Music plays only when introStep is positive; the current player is stopped and dropped
		// first, so only one player is held.
		if (introStep > 0) {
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
				if (battle.fieldMode) {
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
        Object none = null;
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
        Image fallback = Image.createImage(2, 2);
        return fallback;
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
    		if (((Animation2) act).images == null) {
    			((Animation2) act).images = new Image[arr.length];

    			for (int a = 0; a < arr.length; ++a) {
    				((Animation2) act).images[a] = loadImage(arr[a], 3);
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
            ((Unit) actorList.get(i)).clear();
        }

        actorList.clear();
        effectPool.clear();
    
        bulletList.clear();
        imageCache.clear();
        ImageUtil.releaseMemory();
    }

    void drawSoftKeys(Graphics g) {
    	// Both labels are reset on each call, so states not listed draw no soft keys.
    	lastMessage = null; //左软键信息;
    	lastStatus = null;
    	
        // The clip and positions assume a 240x320 screen.
        g.setClip(0, 0, 240, 320);
        switch (canvasState) {
        case 7:
        	lastStatus = "返回";
        	break;
        case 18:
        	lastMessage = "菜单";
            lastStatus = "任务";
            break;
        case 34:
        	lastStatus = "返回";
        	lastMessage = "确定";
            break;
        case 35:
        	lastStatus = "退出";
        	lastMessage = "确定";
            break;
        case 36:
        	lastStatus = "返回";
        	lastMessage = "确定";
            break;
        case 110:
        case 114:
        case 115:
        	lastMessage = "确定";
            lastStatus = "返回";
            break;
        case 127:
        	lastStatus = "返回";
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
       
        if (lastMessage != null) {
            g.drawString(lastMessage, 2, y - 2, 20);
        }

        if (lastStatus != null) {
            g.drawString(lastStatus, 240 - smallFont.stringWidth(lastStatus) - 2, y - 2, 20);
        }
        
        g.setColor(colorWhite);
        if (lastMessage != null) {
            g.drawString(lastMessage, 3, y - 1, 20);
        }

        if (lastStatus != null) {
            g.drawString(lastStatus, 240 - smallFont.stringWidth(lastStatus) - 1, y - 1, 20);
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
            // The depth key is posY plus sprite height, the actor's bottom edge; kind 7 is set to
            // -50, so it sorts first and is drawn under all other actors.
            positionBuffer[i] = ((Unit) actorList.get(i)).posY + ((Unit) actorList.get(i)).sprite.height;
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
            if (unit.kind == 4) {
                Object none = null;
            } else {
                if (isOnScreen(unit)) {
                    unit.draw(g, unit.posX + cameraX, unit.posY + cameraY);
                    if (unit.visible) {
                    	// Visible units get the shared bq animation, centred horizontally over the
                    	// sprite with its bottom at the top of the first part's frame. unit.frame
                    	// minus one picks the step, and circularIndex picks the frame within it.
                    	ani = loadActionAnim("bq", new String[]{"bq"});
                        k = cameraX + unit.posX + (unit.sprite.width >> 1) - (ani.width >> 1);
                        int v = cameraY + unit.posY - unit.sprite.parts[0].frame.height - ani.height;
                        int aniStep = unit.frame - 1;

                        circularSize = (byte)(ani.steps[aniStep].frame);
                        ani.draw(g, ani.steps[aniStep].frameIndices[circularIndex], k, v);
                    }
                }

                Object none = null;
            }
        }
    }
    // </editor-fold>

    public void paint(Graphics g) {
        // ImageUtil.releaseMemory runs after every paint.
        paint2(g);
        ImageUtil.releaseMemory();
    }

};
