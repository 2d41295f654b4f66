/*
 * Runs the game's main canvas. It holds the shared state for hero rows 0 to 2 (stats, experience,
 * item slots, skills), grows their stats on level-up, moves the player into a map and reads input
 * through DeviceCheck. It also saves and restores the whole state in a record store. Column 8 of
 * statTable is the level, which calcUpgradeCost, levelUp and initCharacter all read. saveGame and
 * loadGame must write and read fields in exactly the same order, one record per store named
 * "knight" plus the slot index.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable
{

	static byte mode;
	/**
	 * Starts at -1; isSelectPressed and isConfirmPressed compare it against 127 and 10 to let keys
	 * through while bossMode is on.
	 */
	public static byte canvasState = -1;

	public static byte flag;

	public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static final Font defaultFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(0, 0, Font.SIZE_LARGE);
	static final int fontHeight = GameScreen.smallFont.getHeight();
	Dialog dialog;

	ObjectList spriteList = new ObjectList(20);


	byte defaultLevel = 1;

	int frame;

	public static int score;
	public static int comboCount;

	final int canvasHeight;

	static int originX, originY2;

	static int checksumSeed = -1996496004;

	int scrollOffset;
	int boxY;
	String cardName;

	String infoText;
	static String noTaskText = "\u6682\u65e0\u4efb\u52a1";
	byte choice;
	int descScroll;

	static Image bgFrame;
	static Image backgroundImage;


	int scrollX, scrollY;

	Backdrop backdrop;

	/**
	 * Shared player unit; enterMap adds it to both actorList and effectPool, and saves store its
	 * position and facing.
	 */
	static Unit hero;
	static ObjectList actorList = new ObjectList(40);

	static int cameraX, cameraY;

	String currentMapName;


	/**
	 * Its size is saved as the entry count; positions 1 to size-1 pair with fileNames and idList,
	 * and index 0 is never written.
	 */
	static ObjectList effectPool = new ObjectList(3);

	/**
	 * When set, the four direction checks answer false and select/confirm pass only in the listed
	 * canvas states.
	 */
	static boolean bossMode;

	int savedCursorX, cameraX2, cameraY2, originY;

	boolean animating;

	byte playerDirection;

	int lastX, lastY;

	static final String[] defaultTags = {"r0"};

	/**
	 * One row per hero index 0 to 2; column 8 is the level, columns 2 to 4 and 6 to 7 are scaled
	 * by growth, and 0 and 1 are reset to 6 and 7 after each recalculation.
	 */
	static int[][] statTable = new int[3][9];

	/**
	 * Per hero: [0] is reset to 0 on level-up and [1] receives the value from calcUpgradeCost.
	 */
	static long[][] characterExp = new long[3][2];

	boolean[][] flagTable;

	String[] fileNames;

	int[] idList;

	int baseReward;

	/**
	 * Indexed [0..8][hero]; saved and loaded as shorts, so only values in the short range survive
	 * a round trip.
	 */
	int[][] cardGrid;

	/**
	 * Five item slots per hero, each passed to applyItemBonus around every stat recalculation.
	 */
	static byte[][] byteTable = new byte[3][5];
	byte[][] slotItems;

	int[] baseStats;

	static int[] cellValues;

	int lastCardIndex;

	Image[] cardImages;


	static int elapsedFrames = 0;
	DialogBox messenger;
	BattleScene battle;
	boolean hasMore;
	boolean hasEncounterSwitch;

	static boolean isDebug = false;

	int releasedKey;

	static boolean fastMode;

	/**
	 * Resets the hero, then in fastMode gives it the action animation for tag r0, otherwise clears
	 * its active sprite; enterMap calls this after the backdrop is loaded.
	 */
	void initPlayerState()
	{
		hero.reset();
		if (GameScreen.fastMode)
		{
			hero.activeSprite = loadActionAnim("r0", defaultTags);
		}
		else
		{
			hero.clearActiveSprite();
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
	 * Adds each skill type whose skillLevel(i, 1) value lies within the last value % 3 + 1 numbers
	 * up to value: for value 5 (5 % 3 = 2) values 5, 4 and 3 qualify, for value 3 only 3. The
	 * three tests compare against different numbers, so one call adds a skill type at most once.
	 */
	void distributeBonus(int heroIdx, int value)
	{
		for (int i = 0; i < BattleScene.skillTypeCount; i++)
		{
			if (BattleScene.skillLevel(i, 1) == value)
			{
				battle.addSkill(heroIdx, (byte) i);
			}
			if (BattleScene.skillLevel(i, 1) == value - 1 && value % 3 > 0)
			{
				battle.addSkill(heroIdx, (byte) i);
			}
			if (BattleScene.skillLevel(i, 1) == value - 2 && value % 3 > 1)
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
			applyItemBonus(hero, GameScreen.byteTable[hero][i], -1);
		}

		int[] multipliers = new int[5];
		int divisor = 100;
		switch (hero)
		{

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
			applyItemBonus(hero, GameScreen.byteTable[hero][i], 1);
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
			applyItemBonus(heroIdx, GameScreen.byteTable[heroIdx][i], -1);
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
			applyItemBonus(heroIdx, GameScreen.byteTable[heroIdx][i], 1);
		}

		statTable[heroIdx][0] = statTable[heroIdx][6];
		statTable[heroIdx][1] = statTable[heroIdx][7];
	}

	/**
	 * Prepares a map: phase 4 while loading, camera and scroll reset, resources released and
	 * sprites cleared, then the hero is registered, the backdrop loaded and stored entries
	 * re-added. Always returns true.
	 */
	boolean enterMap(String mapName)
	{
		messenger.setPhase(4);
		scrollY = scrollX = cameraY = cameraX = 0;
		releaseAll();
		spriteList.clear();
		animating = false;
		lastCardIndex = cameraX = cameraY = 0;


		// Publishes hero 0's level to DialogBox under "level".
		DialogBox.setValue("level", statTable[0][8]);
		cardImages = null;
		currentMapName = DialogBox.defaultName;

		actorList.add(hero);

		effectPool.add(hero);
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
		if (fileNames != null)
		{
			// Starts at 1, matching saveGame and loadGame, which never store index 0; every entry
			// is placed at the hero's tile, e.g. posX 100 with tileWidth 16 gives column 6.
			int i = 1;
			while (i < fileNames.length)
			{
				messenger.addEntry(fileNames[i], idList[i], 1,
						hero.posX / backdrop.tileWidth,
						hero.posY / backdrop.tileHeight, null, 0, 0, 0);
				i++;
			}
		}

		initPlayerState();
		// Phase 3 marks loading finished.
		messenger.setPhase(3);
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
		isDebug = true;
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
			dos.writeShort(DialogBox.count);
			for (int i = 0; i < DialogBox.count; i++)
			{
				dos.writeInt(DialogBox.slots[i]);
			}
			dos.writeShort(cameraX);
			dos.writeShort(cameraY);
			dos.writeShort(hero.posX);
			dos.writeShort(hero.posY);
			dos.writeByte(hero.facing);
			dos.writeByte(defaultLevel);
			dos.writeUTF(noTaskText);
			dos.writeUTF(currentMapName);
			dos.writeInt(baseReward);
			// No length prefix here; loadGame reads cellValues.length ints, so the array size must
			// be the same when loading.
			for (int i = 0; i < cellValues.length; i++)
			{
				dos.writeInt(cellValues[i]);
			}
			// Per hero: five item bytes paired with slotItems, skill entries paired with flags,
			// the skill count, nine stats, two experience longs and nine card shorts.
			for (int j = 0; j < 3; j++)
			{
				for (int i = 0; i < 5; i++)
				{
					dos.writeByte(GameScreen.byteTable[j][i]);
					dos.writeByte(slotItems[j][i]);
				}
				for (int i = 0; i < BattleScene.skillTypeCount; i++)
				{
					dos.writeByte(battle.skillLists[j][i]);
					dos.writeBoolean(flagTable[j][i]);
				}
				dos.writeByte(battle.skillCounts[j]);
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
					dos.writeShort(cardGrid[i][j]);
				}
			}
			// The entry count goes first; the loop below writes entries 1 to size-1, so fileNames
			// and idList must be at least that long.
			dos.writeInt(GameScreen.effectPool.size);
			for (int i = 0; i < 18; i++)
			{
				dos.writeInt(baseStats[i]);
			}
			for (int i = 1; i < effectPool.size; i++)
			{
				dos.writeUTF(fileNames[i]);
				dos.writeInt(idList[i]);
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
			dos.writeBoolean(battle.autoBattle);
			dos.writeInt(battle.bonusA);
			dos.writeInt(battle.bonusB);
			dos.writeInt(battle.bonusC);
			dos.writeInt(battle.bonusD);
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
			DialogBox.menu.clear();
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
			hero.posX = dis.readShort();
			hero.posY = dis.readShort();
			hero.facing = dis.readByte();
			defaultLevel = dis.readByte();
			noTaskText = dis.readUTF();
			// Snapshots of camera, hero position and scroll are kept in savedCursorX, cameraX2,
			// cameraY2, originY, playerDirection, lastX and lastY.
			savedCursorX = cameraX;
			cameraX2 = cameraY;
			currentMapName = dis.readUTF();
			baseReward = dis.readInt();
			for (int i = 0; i < cellValues.length; i++)
			{
				cellValues[i] = dis.readInt();
			}
			for (int j = 0; j < 3; j++)
			{
				for (int i = 0; i < 5; i++)
				{
					GameScreen.byteTable[j][i] = dis.readByte();
					slotItems[j][i] = dis.readByte();
				}
				for (int i = 0; i < BattleScene.skillTypeCount; i++)
				{
					battle.skillLists[j][i] = dis.readByte();
					flagTable[j][i] = dis.readBoolean();
				}
				battle.skillCounts[j] = dis.readByte();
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
					cardGrid[i][j] = dis.readShort();
				}
			}
			int entryCount = dis.readInt();
			for (int i = 0; i < 18; i++)
			{
				baseStats[i] = dis.readInt();
			}
			// Arrays are sized by the stored count and index 0 stays empty, as enterMap's loop
			// expects.
			idList = new int[entryCount];
			fileNames = new String[entryCount];
			for (int i = 1; i < entryCount; i++)
			{
				fileNames[i] = dis.readUTF();
				idList[i] = dis.readInt();
			}
			scrollX = dis.readInt();
			scrollY = dis.readInt();
			cardName = infoText = dis.readUTF();
			boxY = dis.readInt();
			choice = dis.readByte();
			hasEncounterSwitch = dis.readBoolean();
			descScroll = dis.readInt();
			elapsedFrames = dis.readInt();
			fastMode = dis.readBoolean();
			hasMore = dis.readBoolean();
			frame = dis.readInt();
			battle.turnCount = dis.readInt();
			battle.autoBattle = dis.readBoolean();
			battle.bonusA = dis.readInt();
			battle.bonusB = dis.readInt();
			battle.bonusC = dis.readInt();
			battle.bonusD = dis.readInt();
			score = dis.readInt();
			comboCount = dis.readInt();

			cameraY2 = hero.posX;
			originY = hero.posY;
			playerDirection = hero.facing;
			lastX = scrollX;
			lastY = scrollY;

			// Shows the restored map name once every field is read.
			messenger.show(currentMapName);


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

}
