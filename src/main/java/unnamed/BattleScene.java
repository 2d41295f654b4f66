/*
 * Runs a gauge-driven battle between the party in heroes, built from GameScreen.partyMembers, and
 * up to three fighters in foes, from setup through rewards to teardown. enter builds the fighters
 * and loads images. After that, updateFrame moves the numeric state machine on by one step each
 * frame: state 0 fills the turn gauges, and other states move attackers, play spell effects or
 * page the results. tick reads keys for the menu states. paint draws the scene, and in the hit
 * states 8 and 9 it also applies the HP change. setState stores the old state in previousState,
 * and later states read it to decide where to go next. Party HP, MP, energy and level live in
 * GameScreen.statTable, while foes keep their stats in their own Fighter, so most formulas exist
 * in two mirrored forms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene {

	/**
	 * Multiplier flag for experience: computeResult multiplies exp by 10 only while this is
	 * exactly 1.
	 */
	int expBoost;
	/**
	 * Multiplier flag for gold: computeResult multiplies gold by 10 when this is 1, and the
	 * constructor starts it at 0.
	 */
	int goldBoost;
	/**
	 * Current battle state, which updateFrame, tick and paint all switch on. Apart from enter and
	 * resetBattle, it changes only through setState, which keeps previousState and frameCount in
	 * step with it.
	 */
	static byte state;
	/**
	 * State held before the last setState. moveCursor uses 1, 6 or 18 to know which menu targeting
	 * came from, and states 8 and 9 use 4, 7, 11, 13 or 17 to choose the follow-up state.
	 */
	static byte previousState;
	/**
	 * Screen positions for slots 0..2. Foe slots sit upper-left and hero slots lower-right. A
	 * slot index must stay below 3.
	 */
	static int[][] foePositions = { { 64, 90 }, { 24, 110 }, { 104, 70 } };
	/**
	 * Each hero slot is its foe slot shifted by (+102, +64): 64 + 102 = 166 and 90 + 64 = 154. The
	 * fixed movement formulas in updateFrame depend on this layout.
	 */
	static int[][] heroPositions = { { 166, 154 }, { 126, 174 }, { 206, 134 } };
	/**
	 * Full turn gauge. heroProgress and foeProgress climb toward it, and paintTimeline maps 0..300
	 * onto 100 px of track.
	 */
	final int gaugeMax = 300;
	static int sharedCounter;
	/**
	 * The six labels fill commandMenu, which initCommandMenu lays out as six rows. handleCommand
	 * acts on commands 0..5, so adding or reordering labels needs matching cases there.
	 */
	final static String[] battleMenuLabels = { "\u653b\u51fb", "\u9b54\u6cd5", "\u6280\u80fd",
			"\u81ea\u52a8", "\u7269\u54c1", "\u9003\u8dd1" };

	/**
	 * Known skills per unit id, packed from index 0 up to lastSkillIndex. magicTurn and setState
	 * read the entry at the magic menu's highlighted row.
	 */
	byte[][] skillLists;
	/**
	 * Per unit id, the index of the last filled entry in skillLists. skillNames returns null when
	 * it is negative, and the constructor sizes it for ids 0..2.
	 */
	byte[] lastSkillIndex;
	byte targetType;
	/**
	 * skillData row of the action in progress. prepareSkill, updateAnim, paintEffect and
	 * applySkillEffects all switch on it, so a new skill id needs a case in each.
	 */
	int currentSkill;
	int phase;
	/**
	 * Slot of the fighter now acting: an index into heroes in hero states and into foes in foe
	 * states 10 to 13.
	 */
	int actorIndex;
	/**
	 * Slot being hit, in foes or heroes depending on the state and targetOwnSide. In targetAll
	 * hits, the paint methods walk it across every living slot.
	 */
	int targetIndex;
	/**
	 * Turn gauge per hero slot, 0..gaugeMax. It is zeroed when that hero's action ends, and
	 * quartered by the auto command.
	 */
	int[] heroProgress;
	/**
	 * Always three entries, one per foe slot, so slots filled later by skill 24 already have a
	 * gauge.
	 */
	int[] foeProgress;
	int aliveHeroCount;
	int aliveFoeCount;
	/**
	 * Skill ids the stage fighter may roll in enemyTurn. It must be nonempty whenever skillChance
	 * is positive, because its length is the modulus.
	 */
	int[] monsterSkills;
	int chosenIndex;
	/**
	 * Number of used foe slots, 1..3. enter sets it to 2 or 3 for random encounters and keeps the
	 * caller's value for fixed stages. Skill 24 raises it to 3.
	 */
	int foeCount;
	/**
	 * Item index granted on a win. -1, which enter sets for random encounters, makes computeResult
	 * draw a material instead.
	 */
	int rewardSlot;
	int lastBossGold;
	private int healCount;
	int skillChance;
	int lowHpPercent;
	int healAmount;
	/**
	 * Heal script of the stage fighter. 1 casts skill 4 when its own HP is low. 2 casts skill 7
	 * when any living foe is low. Both need healAmount > 0 and stop after maxHeals heals.
	 */
	int triggerMode;
	int maxHeals;
	/**
	 * When positive, the battle ends once turnCount reaches it. setState checks this as state 0 is
	 * left right after a foe's retreat (12) or spell (13).
	 */
	int escapeTurns;
	int turnCount;
	/**
	 * When positive, it replaces the sum of the foes' expGain in computeResult. exitBattle resets
	 * it to 0.
	 */
	int expOverride;
	/**
	 * Id of the stage fighter placed in foes[0] for fixed stages, or 0 for random encounters.
	 * enemyTurn, finishBattle and computeResult compare against it.
	 */
	int bossId;
	/**
	 * Amount of the current hit, or of a hero-side heal. paintHeroHit also shows it as the healed
	 * amount.
	 */
	int damage;
	/**
	 * Stats kept across fights of stage 4. enter records them on the first fight. Once
	 * restoreStats is set, enter writes them back, and computeResult raises them by 10/5/4/1
	 * percent after each win.
	 */
	int savedMaxHp;
	int savedAttack;
	int savedDefense;
	int savedSpeed;
	/**
	 * When true, enter restores stage 4's stats from the saved fields instead of recording them.
	 */
	boolean restoreStats;
	/**
	 * Frames since the last setState. Effect timing, hit splitting and the result paging at
	 * 60/40/20 all read it, and setState resets it to 0.
	 */
	private int frameCount;
	/**
	 * Last frame of the current spell effect, set by prepareSkill. updateFrame runs updateAnim
	 * while frameCount is at or below it.
	 */
	private int animEnd;

	static Image fightMenuIcon;
	Image scheduleImage;
	Image signImage;
	Image backgroundImage;
	/**
	 * Four status icons. Index k - 3 matches statusTimers slot k for k = 3..6.
	 */
	Image[] stateImages;

	/**
	 * Pool of fighter ids for randomly chosen foe slots. It must be nonempty before enter or
	 * before skill 24 runs.
	 */
	int[] enemyIds;
	int[] goldCollectible;
	int[] savedFieldJ;
	int[] savedFieldK;
	/**
	 * When true, pageDialogText goes to state 13 instead of rebuilding the command menu.
	 */
	boolean escaped = false;
	/**
	 * In hero states, true aims at heroes. In state 13 the meaning flips and true aims at foes.
	 */
	boolean targetOwnSide;
	boolean randomEncounter;
	boolean battleWon;
	/**
	 * Set by the energy command (2). rollDamage triples damage while it is on. Fighters without an
	 * overlay keep it through the approach in state 3, which enters state 17 on arrival.
	 */
	boolean powerMode = false;
	/**
	 * The flash flags choose the colour of paint's full-screen fill when hideBackground is set,
	 * checked in the order background, red, white. Skill effects toggle them, and clearFlags turns
	 * them off.
	 */
	boolean flashWhite;
	boolean flashBackground;
	boolean flashRed;
	boolean hideBackground;
	private boolean criticalHit;
	static boolean battleFlag;
	/**
	 * healing, damaging and targetAll describe the current action. loadSkillTargeting, pickTarget,
	 * handleCommand and enemyTurn set them, and rollDamage and the paint hit methods read them.
	 */
	private boolean healing;
	private boolean damaging;
	private boolean targetAll;
	/**
	 * Set when either side is wiped out or escapeTurns runs out. State 0 then calls computeResult
	 * instead of filling gauges.
	 */
	boolean battleOver;
	/**
	 * Skips the command menu: each hero turn becomes pickTarget's random basic attack until tick
	 * sees the cancel key.
	 */
	boolean autoAttack;

	static int skillTotal;
	static short[][] skillData;
	/**
	 * Messages shown as the last result page after a win. computeResult copies them into
	 * messageLines and clears the queue.
	 */
	static ObjectList messageQueue = new ObjectList(3);
	private String[] messageLines;
	private String[] rewardLines;
	private String[] levelUpLines;
	String dummyText;
	String spareText;
	String endMessage;
	/**
	 * Resource name of the battle background. It must be set before enter whenever backgroundImage
	 * is null, since exitBattle drops the image.
	 */
	String backgroundName;
	static final String[] playerKeys = { "player0" };

	Menu commandMenu;
	Menu magicMenu;
	Menu resultMenu;
	/**
	 * foes and foeSprites always have three slots. Only the first foeCount are filled unless skill
	 * 24 adds fighters.
	 */
	Fighter[] foes;
	static Fighter[] heroes;
	/**
	 * Overlay fighter per hero slot. It stays null when hasOverlay is false, so every use is
	 * guarded by that flag.
	 */
	Fighter[] heroSprites;
	Fighter[] foeSprites;

	/**
	 * One effect per slot for the area skills 7, 8, 13 and 20. singleEffect serves every other
	 * skill.
	 */
	Effect[] groupEffects;
	Effect singleEffect;
	GameScreen game;
	static String[] heroNames = { "\u8d1d\u62c9\u8fbe", "\u5df4\u7279", "\u5361\u62c9" };
	boolean skipEnergyGain = false;
	/**
	 * Landing point for effects that fly, such as skills 0, 2, 10, 11 and 16. prepareSkill's local
	 * targetX and targetY shadow these fields and copy into them.
	 */
	int targetX;
	int targetY;
	/**
	 * Per-frame flight step of skill 0's projectile, computed once at frame 75 in updateAnim.
	 */
	int moveDX;
	int moveDY;
	/**
	 * Last highlighted row of the magic menu. magicTurn rebuilds the description box only when the
	 * row changes.
	 */
	int magicIndex;

	/**
	 * expBoost 1 makes computeResult multiply exp by 10. lastBossGold seeds the stage fighter's 20% gold
	 * chain.
	 */
	public BattleScene(GameScreen game) {
		goldBoost = 0;
		expBoost = 1;
		// Three entries, one per unit id, which skillNames and addSkill index directly.
		lastSkillIndex = new byte[3];
		goldCollectible = new int[5];
		this.game = game;
		lastBossGold = 100;
	}

	/**
	 * Sets up a battle. stage 0 is a random encounter against 2 or 3 random fighters. Any other
	 * value fixes foes[0] to Fighter(stage) and keeps the foeCount set before the call.
	 */
	void enter(int stage) {
		// inBattle switches skillNames and openMagicMenu to their battle behaviour, and exitBattle
		// clears it.
		game.inBattle = true;

		// Each image loads only when it is null, so a reference kept from an earlier battle is
		// reused. exitBattle nulls most of them, so most reload on the next enter.
		if (fightMenuIcon == null) {
			fightMenuIcon = GameScreen.loadImage("fightmenu", 1);
		}
		if (backgroundImage == null) {
			backgroundImage = GameScreen.loadImage(backgroundName, 1);
		}

		if (game.roleHeadImage == null) {
			game.roleHeadImage = GameScreen.loadImage("rolehead", 1);
		}
		if (signImage == null) {
			signImage = GameScreen.loadImage("fightsign", 1);
		}
		if (scheduleImage == null) {
			scheduleImage = GameScreen.loadImage("schedule", 1);
		}

		if (GameScreen.digitImage == null) {
			GameScreen.digitImage = GameScreen.loadImage("num", 1);
		}
		if (GameScreen.imgFrame == null) {
			GameScreen.imgFrame = GameScreen.loadImage("sign", 1);
		}
		if (game.attrWordImage == null) {
			game.attrWordImage = GameScreen.loadImage("attributeword", 1);
		}
		if (GameScreen.bgFrame == null) {
			GameScreen.bgFrame = GameScreen.loadImage("bgframe", 1);
		}
		if (stateImages == null) {
			stateImages = new Image[4];
			for (int i = 0; i < 4; i++) {
				stateImages[i] = GameScreen.loadImage("state" + i, 1);
			}
		}

		phase = 0;

		escaped = false;

		battleFlag = false;

		game.messenger.setState(4);
		// heroes mirrors partyMembers, which may hold at most 3 units because heroPositions has 3
		// rows. fieldJ and fieldK are saved by index for exitBattle.
		int unitCount = GameScreen.partyMembers.size();
		savedFieldJ = new int[unitCount];
		savedFieldK = new int[unitCount];
		heroProgress = new int[unitCount];
		aliveHeroCount = unitCount;
		heroes = new Fighter[unitCount];
		heroSprites = new Fighter[unitCount];
		// For each party unit: save fieldJ and fieldK for exitBattle, reset the unit, and evict
		// its cached action files so the new Fighter reads them again.
		for (int idx = 0; idx < unitCount; idx++) {
			Unit unit = (Unit) GameScreen.partyMembers.get(idx);
			savedFieldJ[idx] = unit.fieldJ;
			savedFieldK[idx] = unit.fieldK;
			unit.reset();
			GameScreen.imageCache.remove("/action/r" + idx + ".p");
			GameScreen.imageCache.remove("/action/r" + idx + ".a");
			// In fastMode, slot 0 becomes fighter id 0 with the player0 animation, and the r3
			// files are evicted as well.
			if (GameScreen.fastMode && idx == 0) {
				GameScreen.imageCache.remove("/action/r3.p");
				GameScreen.imageCache.remove("/action/r3.a");
				heroes[0] = new Fighter(0);
				heroes[0].anim = GameScreen.loadActionAnim("player0", playerKeys);
			} else {
				heroes[idx] = new Fighter(unit.id);
			}
			if (heroes[idx].hasOverlay) {
				// The overlay fighter's id is overlayBase + overlayNum - 1, so overlayNum starts at
				// 1.
				heroSprites[idx] = new Fighter(Fighter.overlayBase + heroes[idx].overlayNum - 1);
			}
			// Heroes start on their home slot. States 5 and 12 walk attackers back to these same
			// coordinates.
			heroes[idx].x = heroPositions[idx][0];
			heroes[idx].y = heroPositions[idx][1];
			heroProgress[idx] = 0;
		}

		if (stage == 0) {
			rewardSlot = -1;
			bossId = 0;
			randomEncounter = true;
			// nextInt() % 2 is -1, 0 or 1, and its absolute value is 0 or 1, so a random encounter
			// has 2 or 3 foes.
			foeCount = Math.abs(GameScreen.random.nextInt() % 2) + 2;
		} else {
			randomEncounter = false;
			bossId = stage;
			// Fixed stages use a 25% low-HP threshold for the stage fighter's heal script.
			lowHpPercent = 25;
		}

		aliveFoeCount = foeCount;
		// Foe arrays always hold three slots, so skill 24 can fill empty ones later without
		// reallocating.
		foes = new Fighter[3];
		foeSprites = new Fighter[3];
		for (int idx = 0; idx < foeCount; idx++) {
			// Slot 0 of a fixed stage is the stage fighter, and every other slot draws from
			// enemyIds. The absolute value of nextInt() % n lies in 0..n-1, so any pool entry can
			// come up.
			if (idx != 0 || randomEncounter) {
				int enemyIdx = Math.abs(GameScreen.random.nextInt() % enemyIds.length);
				foes[idx] = new Fighter(enemyIds[enemyIdx]);
			} else {
				foes[0] = new Fighter(bossId);
				// Only stage 4 keeps stats between fights. The first fight records them, and later
				// fights restore the grown values.
				if (bossId == 0x04) {
					if (!restoreStats) {
						savedMaxHp = foes[0].stats[6];
						savedAttack = foes[0].stats[2];
						savedDefense = foes[0].stats[3];
						savedSpeed = foes[0].stats[4];
					} else {
						// Both current HP (stats[0]) and max HP (stats[6]) take savedMaxHp, so the
						// restored fighter starts at full health.
						foes[0].stats[6] = foes[0].stats[0] = savedMaxHp;
						foes[0].stats[2] = savedAttack;
						foes[0].stats[3] = savedDefense;
						foes[0].stats[4] = savedSpeed;
					}
				}
			}
			foes[idx].x = foePositions[idx][0];
			foes[idx].y = foePositions[idx][1];
			if (foes[idx].hasOverlay) {
				foeSprites[idx] = new Fighter(Fighter.overlayBase + foes[idx].overlayNum - 1);
			}
		}

		// Foe gauges start at 0, while heroProgress is zeroed per hero in the loop above.
		foeProgress = new int[3];
		game.messenger.setState(2);
		// Canvas state 15 is the battle screen, and battle state 0 starts gauge filling on the
		// next updateFrame.
		GameScreen.canvasState = 15;
		state = 0;
		game.backdrop.backTiles = null;
		game.backdrop.frontTiles = null;
	}

	/**
	 * Turns off all four flash flags, so the next paint draws the normal background again.
	 */
	void clearFlags() {
		flashWhite = false;
		flashRed = false;
		flashBackground = false;
		hideBackground = false;
	}

	/**
	 * Builds the six-row command menu against the right edge. The icon sheet stacks six icons, so
	 * each row is a sixth of its height plus 6 px. The cursor wraps around.
	 */
	void initCommandMenu() {
		commandMenu = new Menu(null, battleMenuLabels, 240 - fightMenuIcon.getWidth(), 15, 6, 1,
				fightMenuIcon.getWidth() + 10);
		commandMenu.rowHeight = fightMenuIcon.getHeight() / 6 + 6;
		commandMenu.resetCursor();
		commandMenu.wrapCursor = true;
	}

	/**
	 * Draws one frame: background or flash fill, the timeline, foes and heroes with status icons,
	 * the party panels, then the overlay for the current state. In states 8 and 9 the overlay
	 * methods also change HP, so those outcomes depend on paint running each frame.
	 */
	void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, backgroundImage.getHeight());
		// The colour chosen here is used only by the fillRect below, and only when hideBackground
		// is true.
		if (flashBackground)
			graphics.setColor(GameScreen.backgroundColor);
		else if (flashRed) {
			graphics.setColor(GameScreen.colorRed);
		} else if (flashWhite) {
			graphics.setColor(GameScreen.colorWhite);
		}
		if (!hideBackground) {
			graphics.drawImage(backgroundImage, 0, 0, 0);
		} else {
			graphics.fillRect(0, 0, 240, 320);
		}
		graphics.setFont(GameScreen.smallFont);
		paintTimeline(graphics);
		// In state 11 the striking foe and its hero target are skipped here and drawn after all
		// others, so the strike appears in front.
		for (int idx = 0; idx < foeCount; idx++) {
			if (state == 11 && idx == actorIndex) {
				continue;
			}
			// A dead foe stays drawn until its death animation sets actionDone.
			if (!foes[idx].dead || !foes[idx].actionDone) {
				foes[idx].draw(graphics);
				// statusTimers slots 3..6 map to stateImages 0..3, drawn above the top of the
				// sprite's first part.
				for (int k = 3; k < 7; k++) {
					if (foes[idx].statusTimers[k] > 0) {
						paintStatusIcon(graphics, k - 3, foes[idx].x, foes[idx].y
								- foes[idx].anim.parts[0].region.height);
					}
				}
			}
			if (foes[idx].hasOverlay) {
				if (foes[idx].animState == 3) {
					foeSprites[idx].draw(graphics);
				}
			}
		}
		// Heroes are drawn even when dead. Status icons are hidden for dead heroes only.
		for (int idx = 0; idx < heroes.length; idx++) {
			if (state == 11 && idx == targetIndex) {
				continue;
			}
			heroes[idx].draw(graphics);
			for (int k = 3; k < 7; k++) {
				if (heroes[idx].statusTimers[k] > 0 && !heroes[idx].dead) {
					paintStatusIcon(graphics, k - 3, heroes[idx].x,
							heroes[idx].y - heroes[idx].anim.parts[0].region.height);
				}
			}
			if (heroes[idx].hasOverlay) {
				// Hero overlays show during anim state 3 (basic strike) and 6 (power strike). Foe
				// overlays show only in state 3.
				if (heroes[idx].animState == 3 || heroes[idx].animState == 6) {
					heroSprites[idx].draw(graphics);
				}
			}
		}
		if (state == 11) {
			heroes[targetIndex].draw(graphics);
			foes[actorIndex].draw(graphics);
			if (foes[actorIndex].hasOverlay) {
				if (foes[actorIndex].animState == 3) {
					foeSprites[actorIndex].draw(graphics);
				}
			}
		}
		paintParty(graphics);

		switch (state) {
		case 1:
			commandMenu.draw(graphics);
			break;
		case 2:
			// The down arrow sits centred over the chosen slot, just above its sprite, on
			// whichever side targetOwnSide selects.
			if (targetOwnSide) {
				GameScreen.drawImageClipped(graphics, GameScreen.arrowDown,
						heroPositions[targetIndex][0] - (GameScreen.arrowDown.getWidth() >> 1),
						heroPositions[targetIndex][1] - heroes[targetIndex].anim.parts[0].region.height
								- GameScreen.arrowDown.getHeight(), 0, 0,
						GameScreen.arrowDown.getWidth(), GameScreen.arrowDown.getHeight());
			} else {
				GameScreen.drawImageClipped(graphics, GameScreen.arrowDown,
						foePositions[targetIndex][0] - (GameScreen.arrowDown.getWidth() >> 1),
						foePositions[targetIndex][1] - foes[targetIndex].anim.parts[0].region.height
								- GameScreen.arrowDown.getHeight(), 0, 0,
						GameScreen.arrowDown.getWidth(), GameScreen.arrowDown.getHeight());
			}
			break;
		case 4:
			// On a critical hit the screen flashes white on frames 1 and 4, the only values below
			// 5 with frameCount % 3 == 1.
			if (criticalHit) {
				if (frameCount < 5 && frameCount % 3 == 1) {
					graphics.setColor(GameScreen.colorWhite);
					graphics.setClip(0, 0, 240, 320);
					graphics.fillRect(0, 0, 240, 320);
				}
			}
			break;
		case 6:
			magicMenu.draw(graphics);
			GameScreen.drawTiledPanel(graphics, GameScreen.bgFrame, 120, 115, 110, 100, 3, false);
			if (game.descriptionBox != null) {
				game.descriptionBox.draw(graphics, 125, 125, 0xffff, -1);
			}
			break;
		case 7:
		case 13:
			paintEffect(graphics, state);
			break;
		case 8:
			paintFoeHit(graphics);
			break;
		case 9:
			paintHeroHit(graphics);
			break;
		case 15:
			if (resultMenu != null) {
				resultMenu.visible = true;
				resultMenu.draw(graphics);
			}
			break;
		case 18:
			paintItemList(graphics);
			break;
		default:
			break;
		}

		// The auto-attack hint blinks, visible 5 of every 10 frames. Subtraction binds tighter
		// than >>, so x is (240 - width) / 2.
		if (autoAttack) {
			if (frameCount % 10 < 5) {
				String text = "\u53f3\u8f6f\u952e\u53d6\u6d88\u81ea\u52a8\u653b\u51fb";
				GameScreen.drawOutlinedText(graphics, text, 240 - GameScreen.smallFont.stringWidth(text) >> 1, 320
						- GameScreen.fontHeight - 32, -1, GameScreen.colorRed, GameScreen.smallFont);
			}
		}
	}

	/**
	 * The frame height fits seven prop-frame rows plus 6 px. drawItemTable draws inside it, 3 px
	 * below the top.
	 */
	void paintItemList(Graphics graphics) {
		GameScreen.drawStretchedFrame(graphics, GameScreen.bgFrame, GameScreen.originX, GameScreen.originY2,
				GameScreen.screenWidth, 7 * game.propFrameImage.getHeight() + 6, false);
		game.drawItemTable(graphics, GameScreen.originY2 + 3, 6);
	}

	/**
	 * Centres icon index on x, with its bottom edge 5 px above y. The clip is set to the icon's
	 * rectangle.
	 */
	void paintStatusIcon(Graphics graphics, int index, int x, int y) {
		int width = stateImages[index].getWidth();
		int height = stateImages[index].getHeight();
		int left = x - (width >> 1);
		int top = y - height - 5;
		graphics.setClip(left, top, width, height);
		graphics.drawImage(stateImages[index], left, top, 0);
	}

	/**
	 * Shows and applies a hit or heal on foes during state 8. HP moves by a quarter of the amount
	 * on each frame below 5, and by the remainder on frames from 5 on: damage 30 gives animStep 7,
	 * four steps of 7, then 2.
	 */
	void paintFoeHit(Graphics graphics) {
		String text = "";
		int color = 0;
		if (healing) {
			text = "+" + healAmount;
			color = GameScreen.colorGreen;
		}
		// If both flags were set, the damage text and colour win because they are assigned last.
		if (damaging) {
			text = "-" + damage;
			color = GameScreen.colorRed;
		}
		int textWidth = GameScreen.smallFont.stringWidth(text) >> 1;
		int animStep = damage / 4;
		if (healing) {
			animStep = healAmount / 4;
		}
		for (int idx = 0; idx < foeCount; idx++) {
			if (!foes[idx].dead) {
				// With targetAll, targetIndex is reassigned to each living slot in turn, so one
				// paint applies the step to every living foe.
				if (targetAll)
					targetIndex = idx;
				int textX = foePositions[targetIndex][0] - textWidth;
				int textY = foePositions[targetIndex][1] - foes[targetIndex].anim.parts[0].region.height;
				GameScreen.drawOutlinedText(graphics, text, textX, textY - frameCount, -1, color,
						GameScreen.smallFont);
				if (healing) {
					if (frameCount < 5)
						foes[targetIndex].stats[0] += animStep;
					else
						foes[targetIndex].stats[0] += (healAmount - (animStep * 4));
	
					if (foes[targetIndex].stats[0] > foes[targetIndex].stats[6]) {
						foes[targetIndex].stats[0] = (foes[targetIndex].stats[6]);
					}
				}
	
				if (damaging) {
					// A foe with disabledAttack absorbs this hit: the flag clears and HP is
					// untouched, but the attacker still gains energy.
					if (!foes[targetIndex].dead && foes[targetIndex].disabledAttack) {
						foes[targetIndex].disabledAttack = false;
						// Energy gain depends on GameScreen.elapsedFrames: 0 gives +5, 1 gives
						// +10, 2 gives +25, and any other value adds nothing. The total is capped
						// at 100.
						if (GameScreen.elapsedFrames == 0) {
							GameScreen.statTable[heroes[actorIndex].id][5] += 5;
						} else if (GameScreen.elapsedFrames == 1) {
							GameScreen.statTable[heroes[actorIndex].id][5] += 10;
						} else if (GameScreen.elapsedFrames == 2) {
							GameScreen.statTable[heroes[actorIndex].id][5] += 25;
						}
						if (GameScreen.statTable[heroes[actorIndex].id][5] > 100) {
							GameScreen.statTable[heroes[actorIndex].id][5] = 100;
						}
					} else {
						if (frameCount < 5)
							foes[targetIndex].stats[0] -= animStep;
						else {
							foes[targetIndex].stats[0] -= (damage - (animStep * 4));
							// skipEnergyGain is set by the power strike (state 17), which has just
							// emptied the energy. Skipping here keeps that strike from refilling
							// it.
							if (skipEnergyGain) {
								skipEnergyGain = false;
							} else {
								if (GameScreen.elapsedFrames == 0) {
									GameScreen.statTable[heroes[actorIndex].id][5] += 5;
								} else if (GameScreen.elapsedFrames == 1) {
									GameScreen.statTable[heroes[actorIndex].id][5] += 10;
								} else if (GameScreen.elapsedFrames == 2) {
									GameScreen.statTable[heroes[actorIndex].id][5] += 25;
								}
								if (GameScreen.statTable[heroes[actorIndex].id][5] > 100) {
									GameScreen.statTable[heroes[actorIndex].id][5] = 100;
								}
							}
						}
	
						// dead is checked first, so aliveFoeCount drops only once per fighter even
						// though this runs on every paint.
						if (!foes[targetIndex].dead && foes[targetIndex].stats[0] <= 0) {
							foes[targetIndex].dead = true;
							foes[targetIndex].setAnimState(7);
							aliveFoeCount--;
						}
					}
					foes[targetIndex].setAnimState(5);
				}
				// The HP bar scales to width + 10 px: width 30 at 50 of 100 HP gives 20 px.
				// stats[6] is max HP and must be nonzero.
				int barWidth = ((foes[targetIndex].anim.width + 10) * foes[targetIndex].stats[0])
						/ foes[targetIndex].stats[6];
				// The HP bar has a yellow rounded outline 8 px tall and a red fill, clipped to the
				// outline's box.
				graphics.setColor(0x00ffff00);
				graphics.setClip(foePositions[targetIndex][0] - (foes[targetIndex].anim.width >> 1) - 6,
						textY - 8, (foes[targetIndex].anim.width + 12), 8);
				graphics.drawRoundRect(foePositions[targetIndex][0] - (foes[targetIndex].anim.width >> 1) - 6,
						textY - 8, (foes[targetIndex].anim.width + 11), 7, 3, 3);
				graphics.setColor(0x00ff0000);
				graphics.fillRoundRect(foePositions[targetIndex][0] - (foes[targetIndex].anim.width >> 1)
						- 5, textY - 7, barWidth, 6, 2, 2);
				// aliveFoeCount counts living members of foes. When it reaches 0 the battle is won.
				if (aliveFoeCount <= 0) {
					battleWon = true;
					battleOver = true;
					return;
				}
				// A single-target hit stops after the first living member, keeping the targetIndex
				// chosen during targeting. With targetAll, targetIndex walks over every living
				// member.
				if (!targetAll) {
					return;
				}
			}
		}
	}

	/**
	 * Mirror of paintFoeHit for heroes in state 9. A heal adds damage, the amount prepareSkill
	 * rolled, and a hit gives the target +3, +6 or +15 energy by elapsedFrames, capped at 100.
	 */
	void paintHeroHit(Graphics graphics) {
		String text = "";
		int color = GameScreen.colorRed;

		if (healing) {
			text = "+" + damage;
			color = GameScreen.colorGreen;
		}
		if (damaging) {
			text = "-" + damage;
		}

		// Same per-frame split as paintFoeHit. HP here is written to GameScreen.statTable by
		// fighter id, which outlives this scene.
		int animStep = damage / 4;
		int textWidth = GameScreen.smallFont.stringWidth(text) >> 1;

		for (int idx = 0; idx < heroes.length; idx++) {
			if (!heroes[idx].dead) {
				if (targetAll)
					targetIndex = idx;
				GameScreen.drawOutlinedText(graphics, text, heroPositions[targetIndex][0] - textWidth,
						heroPositions[targetIndex][1] - heroes[targetIndex].anim.parts[0].region.height
								- frameCount, -1, color, GameScreen.smallFont);

				if (damaging) {
					// disabledAttack lets a hero absorb one hit. Unlike paintFoeHit, no energy is
					// gained on that path.
					if (!heroes[targetIndex].dead && heroes[targetIndex].disabledAttack) {
						heroes[targetIndex].disabledAttack = false;
					} else {
						if (frameCount < 5)
							GameScreen.statTable[heroes[targetIndex].id][0] -= animStep;
						else {
							GameScreen.statTable[heroes[targetIndex].id][0] -= (damage - (animStep * 4));
							if (GameScreen.elapsedFrames == 0) {
								GameScreen.statTable[heroes[targetIndex].id][5] += 3;
							} else if (GameScreen.elapsedFrames == 1) {
								GameScreen.statTable[heroes[targetIndex].id][5] += 6;
							} else if (GameScreen.elapsedFrames == 2) {
								GameScreen.statTable[heroes[targetIndex].id][5] += 15;
							}
							if (GameScreen.statTable[heroes[targetIndex].id][5] > 100) {
								GameScreen.statTable[heroes[targetIndex].id][5] = 100;
							}
						}
						// HP is clamped to 0, and aliveHeroCount drops once per fighter.
						if (!heroes[targetIndex].dead
								&& GameScreen.statTable[heroes[targetIndex].id][0] <= 0) {
							GameScreen.statTable[heroes[targetIndex].id][0] = 0;
							heroes[targetIndex].dead = true;
							heroes[targetIndex].setAnimState(7);
							aliveHeroCount--;
						}
					}
					heroes[targetIndex].setAnimState(5);
				}
				if (healing) {
					if (frameCount < 5) {
						GameScreen.statTable[heroes[targetIndex].id][0] += animStep;
					} else {
						GameScreen.statTable[heroes[targetIndex].id][0] += (damage - (animStep * 4));
					}
					if (GameScreen.statTable[heroes[targetIndex].id][0] > GameScreen.statTable[heroes[targetIndex].id][6]) {
						GameScreen.statTable[heroes[targetIndex].id][0] = (GameScreen.statTable[heroes[targetIndex].id][6]);
					}
				}

				// Skill 22 sets the target's stat 1, the value magicTurn compares with skillCost,
				// to 0.
				if (currentSkill == 22) {
					if (frameCount < 5) {
						GameScreen.statTable[heroes[targetIndex].id][1] = 0;
					} else {
						GameScreen.statTable[heroes[targetIndex].id][1] = 0;
					}
				}

				// Once every member of heroes is down the battle ends. battleWon stays false, so
				// computeResult takes the loss path.
				if (aliveHeroCount <= 0) {
					aliveHeroCount = 0;
					battleOver = true;
					return;
				}

				if (!targetAll)
					return;
			}
		}
	}

	/**
	 * Rolls the amount and builds the effect sprites for skillId before state 7 or 13 plays them.
	 * It first evicts cached effect art and releases the previous effects, then sets animEnd, the
	 * last frame updateAnim runs before applySkillEffects.
	 */
	void prepareSkill(int skillId) {
		if (damaging) {
			int type = 0;

			// Foe spells in state 13 go through rollDamage's type 1 branch. Hero spells use the
			// level-scaled skillDamage.
			if (state == 13) {
				type = 1;
			}
			rollDamage(type);
		} else if (healing) {
			// A heal is skillDamage times 96..104 percent, since nextInt() % 5 is -4..4: power 50
			// yields 48 to 52.
			damage = (skillDamage(skillId, heroes[actorIndex].id) * (100 + GameScreen.random.nextInt() % 5) / 100);
		}
		// Both the image and animation files of every effect are evicted, so the new Effect
		// objects load fresh data.
		for (int k = 0; k < Effect.effectAnimNames.length; k++) {
			GameScreen.imageCache.remove("/action/" + Effect.effectImageNames[k] + ".p");
			GameScreen.imageCache.remove("/action/" + Effect.effectAnimNames[k] + ".a");
		}

		if (singleEffect != null) {
			singleEffect.release();
			singleEffect = null;
		}

		if (groupEffects != null) {
			for (int k = 0; k < groupEffects.length; k++) {
				groupEffects[k].release();
			}
			groupEffects = null;
		}

		// Area skills aim at slot 0 for the lookup below. The paint hit methods then walk every
		// living slot themselves.
		if (targetAll) {
			targetIndex = 0;
		}

		int targetX;
		int targetY;
		Fighter fighter;
		// In state 13 the caster is in foes, so targetOwnSide points the other way from state 7:
		// true means a member of foes.
		if (state == 13) {
			if (targetOwnSide) {
				fighter = foes[targetIndex];
				targetX = foePositions[targetIndex][0];
				targetY = foePositions[targetIndex][1] - fighter.anim.parts[0].region.height;
			} else {
				fighter = heroes[targetIndex];
				targetX = heroPositions[targetIndex][0];
				targetY = heroPositions[targetIndex][1];
			}

		} else if (targetOwnSide) {
			fighter = heroes[targetIndex];
			targetX = heroPositions[targetIndex][0];
			targetY = heroPositions[targetIndex][1] - fighter.anim.parts[0].region.height;
		} else {
			fighter = foes[targetIndex];
			targetX = foePositions[targetIndex][0];
			targetY = foePositions[targetIndex][1];
		}

		// Most single-target effects sit on the target. Skills 7, 8, 13 and 20 create one effect
		// per slot. Skills 0, 2, 10, 11 and 16 start at a fixed point or the caster and fly to
		// this.targetX and this.targetY in updateAnim.
		switch (skillId) {
		case 0:
			if (singleEffect == null) {
				singleEffect = new Effect(0, 2);
			}
			// The fixed end of 84 frames covers updateAnim's marks at 37, 55, 75 and 78 for skill
			// 0.
			animEnd = 84;
			singleEffect.x = 115;
			singleEffect.y = 135;
			this.targetX = targetX;
			this.targetY = targetY;
			break;
		case 1:
			if (singleEffect == null) {
				singleEffect = new Effect(1, 0);
			}

			// For frame-driven effects animEnd is the last index of animation step 0, so the
			// effect plays through once.
			animEnd = singleEffect.animation.steps[0].frameCount - 1;
			singleEffect.animIndex = 0;
			singleEffect.x = targetX;
			singleEffect.y = targetY;
			break;
		case 2:
			if (singleEffect == null) {
				// Skill 2 uses a different effect variant and start point depending on whether a
				// hero (7) or a foe (13) casts it.
				if (state == 7) {
					singleEffect = new Effect(0, 11);
					singleEffect.x = 100;
					singleEffect.y = 100;
				} else {
					singleEffect = new Effect(0, 12);
					singleEffect.x = 140;
					singleEffect.y = 150;
				}
			}
			// Skill 2 ends on the last frame of step 11 rather than step 0.
			animEnd = singleEffect.animation.steps[11].frameCount - 1;
			this.targetX = targetX;
			this.targetY = targetY;
			break;
		case 3:
		case 4:
		case 14:
		case 15:
		case 17:
			if (singleEffect == null) {
				singleEffect = new Effect(skillId, 0);
			}

			animEnd = singleEffect.animation.steps[0].frameCount - 1;
			singleEffect.animIndex = 0;
			singleEffect.x = targetX;
			singleEffect.y = targetY;
			break;
		case 5:
			if (singleEffect == null) {
				singleEffect = new Effect(5, 0);
			}

			animEnd = singleEffect.animation.steps[0].frameCount - 1;
			singleEffect.animIndex = 0;
			singleEffect.x = targetX;
			singleEffect.y = targetY;
			break;
		case 6:
			if (singleEffect == null) {
				singleEffect = new Effect(6, 0);
			}

			animEnd = singleEffect.animation.steps[0].frameCount - 1;
			singleEffect.animIndex = 0;
			singleEffect.x = targetX;
			singleEffect.y = targetY + 30;
			break;
		case 7:
			// Skill 7 is placed on the caster's own side, foes in state 13 and heroes otherwise,
			// while skills 8, 13 and 20 are placed on the opposite side.
			groupEffects = new Effect[3];

			for (int k = 0; k < 3; k++) {
				groupEffects[k] = new Effect(4, 0);
				groupEffects[k].animIndex = 0;
				if (state == 13) {
					groupEffects[k].x = foePositions[k][0];
					groupEffects[k].y = foePositions[k][1] - fighter.anim.parts[0].region.height;
				} else {
					groupEffects[k].x = heroPositions[k][0];
					groupEffects[k].y = heroPositions[k][1] - fighter.anim.parts[0].region.height;
				}
			}
			animEnd = groupEffects[0].animation.steps[0].frameCount - 1;
			break;
		case 8:
			groupEffects = new Effect[3];

			for (int k = 0; k < 3; k++) {
				groupEffects[k] = new Effect(8, 0);
				groupEffects[k].animIndex = 0;
				if (state == 7) {
					groupEffects[k].x = foePositions[k][0];
					groupEffects[k].y = foePositions[k][1];
				} else {
					groupEffects[k].x = heroPositions[k][0];
					groupEffects[k].y = heroPositions[k][1];
				}
			}

			animEnd = groupEffects[0].animation.steps[0].frameCount - 1;
			break;
		case 9:
			if (singleEffect == null) {
				singleEffect = new Effect(9, 0);
			}

			animEnd = singleEffect.animation.steps[0].frameCount - 1;
			singleEffect.animIndex = 0;
			singleEffect.x = targetX;
			singleEffect.y = targetY;
			break;
		case 10:
			if (singleEffect == null) {
				singleEffect = new Effect(10, 0);
			}
			// 15 frames cover skill 10's switches at frames 7, 10 and 11 in updateAnim.
			animEnd = 15;
			singleEffect.x = 100;
			singleEffect.y = 135;
			this.targetX = targetX;
			this.targetY = targetY;
			break;
		case 11:
			if (singleEffect == null) {
				singleEffect = new Effect(11, 0);
			}

			// Skill 11 starts on the caster's slot and jumps to the target at frame 8, within its
			// 22 frames.
			animEnd = 22;
			if (state == 7) {
				singleEffect.x = heroPositions[actorIndex][0];
				singleEffect.y = heroPositions[actorIndex][1];
			} else {
				singleEffect.x = foePositions[actorIndex][0];
				singleEffect.y = foePositions[actorIndex][1];
			}
			this.targetX = targetX;
			this.targetY = targetY;
			break;
		case 12:
			if (singleEffect == null) {
				singleEffect = new Effect(12, 0);
			}

			animEnd = singleEffect.animation.steps[0].frameCount - 1;
			singleEffect.x = targetX;
			singleEffect.y = targetY;
			break;
		case 13:
			groupEffects = new Effect[3];

			for (int k = 0; k < 3; k++) {
				groupEffects[k] = new Effect(12, 0);
				groupEffects[k].animIndex = 0;
				if (state == 7) {
					groupEffects[k].x = foePositions[k][0];
					groupEffects[k].y = foePositions[k][1];
				} else {
					groupEffects[k].x = heroPositions[k][0];
					groupEffects[k].y = heroPositions[k][1];
				}
			}
			animEnd = groupEffects[0].animation.steps[0].frameCount - 1;
			break;
		case 16:
			if (singleEffect == null) {
				singleEffect = new Effect(16, 0);
			}
			// 54 frames leave room for skill 16's jump to the target at frame 47.
			animEnd = 54;
			singleEffect.x = 100;
			singleEffect.y = 135;
			this.targetX = targetX;
			this.targetY = targetY;
			break;
		case 18:
			if (singleEffect == null) {
				singleEffect = new Effect(18, 0);
			}

			animEnd = singleEffect.animation.steps[0].frameCount - 1;
			singleEffect.x = targetX;
			singleEffect.y = targetY;
			break;
		case 19:
			if (singleEffect == null) {
				singleEffect = new Effect(skillId, 0);
			}

			animEnd = singleEffect.animation.steps[0].frameCount - 1;
			singleEffect.x = targetX;
			// Skill 19 moves down by the target's first-part height from the point computed above.
			singleEffect.y = targetY + fighter.anim.parts[0].region.height;
			break;
		case 20:
			groupEffects = new Effect[3];
			for (int k = 0; k < 3; k++) {
				groupEffects[k] = new Effect(20, 0);
				groupEffects[k].animIndex = 0;
				if (state == 7) {
					groupEffects[k].x = foePositions[k][0];
					groupEffects[k].y = foePositions[k][1];
				} else {
					groupEffects[k].x = heroPositions[k][0];
					groupEffects[k].y = heroPositions[k][1];
				}
			}
			animEnd = groupEffects[0].animation.steps[0].frameCount - 1;
			break;
		case 21:
			if (singleEffect == null) {
				if (state == 7)
					singleEffect = new Effect(skillId, 0);
				else {
					singleEffect = new Effect(skillId, 1);
				}
			}
			animEnd = singleEffect.animation.steps[0].frameCount - 1;
			singleEffect.x = targetX;
			singleEffect.y = targetY;
			break;
		case 22:
			if (singleEffect == null)
				singleEffect = new Effect(22, 0);

			animEnd = singleEffect.animation.steps[0].frameCount - 1;
			singleEffect.animIndex = 0;
			singleEffect.x = targetX;
			singleEffect.y = targetY;
			break;
		case 23:
			// Skill 23 reuses effect 20's art as a single effect.
			if (singleEffect == null)
				singleEffect = new Effect(20, 0);

			animEnd = singleEffect.animation.steps[0].frameCount - 1;
			singleEffect.animIndex = 0;
			singleEffect.x = targetX;
			singleEffect.y = targetY;
			break;
		case 24:
			// Fills the empty slots of foes up to 3 with random dead fighters, which play anim
			// state 6. applySkillEffects then brings every dead member of slots 1 and 2 back at
			// full HP.
			if (foeCount == 1) {
				for (int k = 1; k < 3; k++) {
					foes[k] = new Fighter(this.enemyIds[ImageUtil.randomInt(0, this.enemyIds.length)]);
					foes[k].x = foePositions[k][0];
					foes[k].y = foePositions[k][1];
					foes[k].dead = true;
					if (foes[k].hasOverlay) {
						foeSprites[k] = new Fighter(Fighter.overlayBase + foes[k].overlayNum - 1);
					}
					foeProgress[k] = 0;
				}
			} else if (foeCount == 2) {
				foes[2] = new Fighter(this.enemyIds[ImageUtil.randomInt(0, this.enemyIds.length)]);
				foes[2].x = foePositions[2][0];
				foes[2].y = foePositions[2][1];
				foes[2].dead = true;
				if (foes[2].hasOverlay) {
					foeSprites[2] = new Fighter(Fighter.overlayBase + foes[2].overlayNum - 1);
				}
				foeProgress[2] = 0;
			}
			for (int k = 1; k < 3; k++) {
				if (foes[k].dead) {
					foes[k].setAnimState(6);
				}
			}
			// 12 frames of the revive animation; applySkillEffects then clears dead on slots 1 and
			// 2.
			animEnd = 12;
			aliveFoeCount = 3;
			// From here the scene treats foes as full: foeCount and aliveFoeCount both become 3.
			foeCount = 3;
			break;
		default:
			break;
		}
	}

	/**
	 * Advances the effect for currentSkill by one frame while frameCount is at or below animEnd.
	 * Most cases step frameIndex up to animEnd and copy it into frameCount, so the effect's last
	 * frame ends the phase. Skills 0, 2, 10, 11 and 16 instead use updateFrame's own frameCount
	 * count and change animation at fixed frames.
	 */
	private void updateAnim() {
		switch (currentSkill) {
		case 0:
			singleEffect.frameIndex += 1;
			// Skill 0's projectile rises 3 px per frame from frame 37, looping frames 0..6. It
			// switches to anim 5 at frame 55.
			if (frameCount == 37) {
				singleEffect.setAnim(4);
			}
			if (singleEffect.animIndex == 4) {
				if (singleEffect.frameIndex == 7)
					singleEffect.frameIndex = 0;
				singleEffect.y -= 3;
			}
			if (frameCount == 55) {
				singleEffect.setAnim(5);
			}
			if (singleEffect.animIndex == 5) {
				// At frame 75 the flight vector is set to a third of the remaining distance, so it
				// covers the gap over frames 76 to 78; from 115 to x 166 that is 17 px per frame.
				// After frame 78 it snaps onto the target.
				if (frameCount == 75) {
					if (state == 7) {
						int[] yOffsets = { 70, 100, 40 };
						moveDX = (targetX - singleEffect.x) / 3;
						// yOffsets holds per-slot vertical offsets for the flight, indexed by
						// targetIndex (0..2).
						moveDY = (targetY - singleEffect.y - yOffsets[targetIndex]) / 3;
					} else {
						int[] yOffsets = { 160, 180, 120 };
						moveDX = (targetX - singleEffect.x) / 3;
						moveDY = (targetY - singleEffect.y - yOffsets[targetIndex]) / 3;
					}
				}
				if (frameCount > 75) {
					singleEffect.x += moveDX;
					singleEffect.y -= moveDY;
				}
				if (singleEffect.animIndex == 5) {
					if (singleEffect.frameIndex == 2) {
						singleEffect.frameIndex = 0;
					}
				}
				if (frameCount > 78 && singleEffect.animIndex == 5) {
					singleEffect.setAnim(6);
					singleEffect.x = targetX;
					singleEffect.y = targetY;
				}
			}
			break;
		case 1:
			if (singleEffect.frameIndex < animEnd) {
				singleEffect.frameIndex += 1;
				frameCount = singleEffect.frameIndex;
			}
			break;
		case 2:
			if (singleEffect.frameIndex < animEnd) {
				singleEffect.frameIndex += 1;
			}
			break;
		case 3:
		case 4:
		case 14:
		case 15:
		case 17:
			if (singleEffect.frameIndex < animEnd) {
				singleEffect.frameIndex += 1;
				frameCount = singleEffect.frameIndex;
			}
			break;
		case 5:
			if (singleEffect.frameIndex < animEnd) {
				// Skill 5 advances one frame every second call and skill 6 every third, so they
				// last twice and three times as long.
				singleEffect.subTick += 1;
				if (singleEffect.subTick % 2 == 0) {
					singleEffect.frameIndex += 1;
				}
				// Each call spent on frame 7 nudges the effect 5 px to the right.
				if (singleEffect.frameIndex == 7) {
					singleEffect.x += 5;
					singleEffect.y += 0;
				}
				frameCount = singleEffect.frameIndex;
			}
			break;
		case 6:
			if (singleEffect.frameIndex < animEnd) {
				singleEffect.subTick += 1;
				if (singleEffect.subTick % 3 == 0) {
					singleEffect.frameIndex += 1;
				}
				frameCount = singleEffect.frameIndex;
			}
			break;
		case 7:
			// Area effects advance together. frameCount takes the last slot's frame index, and all
			// three share the same animEnd.
			for (int k = 0; k < 3; k++) {
				if (groupEffects[k].frameIndex < animEnd) {
					groupEffects[k].frameIndex += 1;
					frameCount = groupEffects[k].frameIndex;
				}
			}
			break;
		case 8:
			for (int k = 0; k < 3; k++) {
				if (groupEffects[k].frameIndex < animEnd) {
					groupEffects[k].frameIndex += 1;
					frameCount = groupEffects[k].frameIndex;
				}
			}
			break;
		case 9:
			if (singleEffect.frameIndex < animEnd) {
				singleEffect.frameIndex += 1;
				frameCount = singleEffect.frameIndex;
			}
			break;
		case 10:
			singleEffect.frameIndex += 1;
			// Skill 10 picks its mid animation by side at frame 7, jumps to the target at frame
			// 10, and plays its impact from frame 11.
			if (frameCount == 7) {
				if (state == 13) {
					singleEffect.setAnim(4);
				} else {
					singleEffect.setAnim(1);
				}
			}
			if (frameCount == 10) {
				singleEffect.setAnim(2);
				singleEffect.x = targetX;
				singleEffect.y = targetY;
			}
			if (frameCount == 11) {
				singleEffect.setAnim(3);
			}
			break;
		case 11:
			singleEffect.frameIndex += 1;
			if (frameCount == 8) {
				if (state == 13) {
					singleEffect.setAnim(2);
				} else {
					singleEffect.setAnim(1);
				}
				singleEffect.x = targetX;
				singleEffect.y = targetY;
			}
			break;
		case 12:
			if (singleEffect.frameIndex < animEnd) {
				singleEffect.frameIndex += 1;
				frameCount = singleEffect.frameIndex;
			}
			break;
		case 13:
			for (int k = 0; k < 3; k++) {
				if (groupEffects[k].frameIndex < animEnd) {
					groupEffects[k].frameIndex += 1;
					frameCount = groupEffects[k].frameIndex;
				}
			}
			break;
		case 16:
			singleEffect.frameIndex += 1;
			if (frameCount == 47) {
				singleEffect.setAnim(1);
				singleEffect.x = targetX;
				singleEffect.y = targetY;
			}
			break;
		case 18:
		case 19:
		case 21:
			if (singleEffect.frameIndex < animEnd) {
				singleEffect.frameIndex += 1;
				frameCount = singleEffect.frameIndex;
			}
			break;
		case 20:
			for (int k = 0; k < 3; k++) {
				if (groupEffects[k].frameIndex < animEnd) {
					groupEffects[k].frameIndex += 1;
					frameCount = groupEffects[k].frameIndex;
				}
			}
			break;
		case 22:
			if (singleEffect.frameIndex < animEnd) {
				singleEffect.frameIndex += 1;
				frameCount = singleEffect.frameIndex;
			}
			break;
		case 23:
			if (singleEffect.frameIndex < animEnd) {
				singleEffect.frameIndex += 1;
				frameCount = singleEffect.frameIndex;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs once when an effect ends. It applies buffs, ailments or revivals for currentSkill to
	 * the same fighter prepareSkill aimed at, then hands off to the hit display or ends the turn.
	 */
	void applySkillEffects(int turnState) {
		frameCount = 0;
		// One roll serves every ailment check below. A smaller threshold gives a smaller chance.
		int ailmentRoll = ImageUtil.randomInt(1, 100);
		Fighter fighter;
		if (state == 13) {
			if (targetOwnSide) {
				fighter = foes[targetIndex];
			} else {
				fighter = heroes[targetIndex];
			}
		} else if (targetOwnSide) {
			fighter = heroes[targetIndex];
		} else {
			fighter = foes[targetIndex];
		}

		switch (currentSkill) {
		case 0:
			// Skills whose paintEffect sets flash flags clear them here, so the screen returns to
			// normal before the hit display.
			clearFlags();
			break;
		case 1:
			// Status ailments never land on foes[0] in a fixed stage (randomEncounter false), which
			// is Fighter(bossId). A lower threshold on ailmentRoll means a rarer ailment.
			if (ailmentRoll <= 7 && (randomEncounter || fighter != foes[0])) {
				fighter.statusTimers[3] = 5;
			}
			break;
		case 2:
			clearFlags();
			break;
		case 6:
			// pendingBuffs records the amount added, so tickHeroStatus/B can subtract it when
			// statusTimers runs out. In state 7 the target's stat lives in statTable by id; in
			// state 13 it lives in fighter.stats.
			fighter.pendingBuffs[1] = 3;
			if (state == 7)
				GameScreen.statTable[fighter.id][3] += 3;
			else {
				fighter.stats[3] += 3;
			}
			fighter.statusTimers[1] = 3;
			break;
		case 9:
			fighter.pendingBuffs[0] = 3;
			if (state == 7)
				GameScreen.statTable[fighter.id][2] += 3;
			else {
				fighter.stats[2] += 3;
			}
			fighter.statusTimers[0] = 3;
			break;
		case 10:
			clearFlags();
			break;
		case 12:
			if (ailmentRoll <= 10 && (randomEncounter || fighter != foes[0])) {
				fighter.statusTimers[4] = 5;
			}
			break;
		case 14:
			clearFlags();
			break;
		case 15:
			clearFlags();
			if (ailmentRoll <= 10 && (randomEncounter || fighter != foes[0])) {
				fighter.statusTimers[6] = 5;
			}
			break;
		case 16:
			clearFlags();
			break;
		case 19:
			fighter.pendingBuffs[1] = 10;
			if (state == 7)
				GameScreen.statTable[fighter.id][3] += 10;
			else {
				fighter.stats[3] += 10;
			}
			// Skill 19 gives +10 of stat 3, kept for 9 turns instead of 3.
			fighter.statusTimers[1] = 9;
			break;
		case 20:
			// Skill 20 may set statusTimers slot 5 on the whole opposite side at once. The stage
			// fighter in foes[0] is spared.
			if (ailmentRoll <= 7) {
				if (state == 13) {
					for (int k = 0; k < heroes.length; k++) {
						heroes[k].statusTimers[5] = 5;
					}
				} else {
					for (int k = 0; k < foeCount; k++) {
						if (randomEncounter || k != 0) {
							foes[k].statusTimers[5] = 5;
						}
					}
				}
			}
			clearFlags();
			break;
		case 21:
			// Skill 21 raises stats 2, 3 and 4 by 3 each for 9 turns, recording each amount so the
			// tick methods can remove it.
			for (int k = 0; k < 3; k++) {
				fighter.pendingBuffs[k] = 3;
				if (state == 7)
					GameScreen.statTable[fighter.id][k + 2] += 3;
				else {
					fighter.stats[k + 2] += 3;
				}
				fighter.statusTimers[k] = 9;
			}
			break;
		case 23:
			if (randomEncounter || fighter != foes[0]) {
				fighter.statusTimers[5] = 5;
			}
			clearFlags();
			break;
		case 24:
			// Every dead fighter in slots 1 and 2 returns with full HP and its idle animation.
			for (int k = 1; k < 3; k++) {
				if (foes[k].dead) {
					foes[k].dead = false;
					foes[k].stats[0] = foes[k].stats[6];
					foes[k].setAnimState(0);
				}
			}
			break;
		default:
			break;
		}

		// After the effect, a healing action goes to green numbers and a damaging one
		// to red numbers. Anything else ends the turn at once with the caster's gauge emptied:
		// heroProgress for state 7, foeProgress for state 13.
		switch (turnState) {
		case 7:
			if (healing)
				setState(9);
			else if (damaging)
				setState(8);
			else {
				heroProgress[actorIndex] = 0;
				setState(0);
			}
			break;
		case 13:
			if (healing)
				setState(8);
			else if (damaging || currentSkill == 22) {
				// currentSkill 22 goes to paintHeroHit too, where it zeroes the target's stat 1.
				setState(9);
			} else {
				foeProgress[actorIndex] = 0;
				setState(0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs from paint every frame. The flash flags set here stay on until applySkillEffects calls
	 * clearFlags for the same currentSkill.
	 */
	private void paintEffect(Graphics graphics, int turnState) {
		switch (currentSkill) {
		case 0:
			flashBackground = true;
			hideBackground = true;
			singleEffect.draw(graphics);
			break;
		case 1:
			singleEffect.draw(graphics);
			break;
		case 2:
			flashBackground = true;
			hideBackground = true;
			singleEffect.draw(graphics);
			break;
		case 3:
		case 4:
		case 17:
			singleEffect.draw(graphics);
			break;
		case 5:
			singleEffect.draw(graphics);
			break;
		case 6:
			singleEffect.draw(graphics);
			break;
		case 7:
			// Skill 7 is drawn on the caster's side, matching where prepareSkill placed it. The
			// other area skills are drawn on the opposite side.
			if (state == 13) {
				for (int k = 0; k < foeCount; k++) {
					if (!foes[k].dead) {
						groupEffects[k].draw(graphics);
					}
				}
			} else {
				for (int k = 0; k < heroes.length; k++) {
					if (!heroes[k].dead) {
						groupEffects[k].draw(graphics);
					}
				}
			}
			break;
		case 8:
			if (state == 7) {
				for (int k = 0; k < foeCount; k++) {
					if (!foes[k].dead) {
						groupEffects[k].draw(graphics);
					}
				}
			} else {
				for (int k = 0; k < heroes.length; k++) {
					if (!heroes[k].dead) {
						groupEffects[k].draw(graphics);
					}
				}
			}
			break;
		case 9:
			singleEffect.draw(graphics);
			break;
		case 10:
			flashBackground = true;
			hideBackground = true;
			singleEffect.draw(graphics);
			break;
		case 11:
			singleEffect.draw(graphics);
			break;
		case 12:
			singleEffect.draw(graphics);
			break;
		case 13:
			if (state == 7) {
				for (int k = 0; k < foeCount; k++) {
					if (!foes[k].dead) {
						groupEffects[k].draw(graphics);
					}
				}
			} else {
				for (int k = 0; k < heroes.length; k++) {
					if (!heroes[k].dead) {
						groupEffects[k].draw(graphics);
					}
				}
			}
			break;
		case 14:
			singleEffect.draw(graphics);
			// After frame 2, skill 14 hides the background and alternates the fill between
			// background colour (even frames) and red (odd frames).
			if (frameCount > 2) {
				hideBackground = true;
				if (frameCount % 2 == 0) {
					flashBackground = true;
					flashRed = false;
				} else {
					flashRed = true;
					flashBackground = false;
				}
			}
			break;
		case 15:
			singleEffect.draw(graphics);
			// Skill 15 cycles through four frames: normal background, background-colour fill, red
			// fill, white fill.
			if (frameCount % 4 == 0) {
				hideBackground = false;
			} else {
				hideBackground = true;
			}
			if (frameCount % 4 == 1) {
				flashBackground = true;
			} else {
				flashBackground = false;
			}
			if (frameCount % 4 == 2) {
				flashRed = true;
			} else {
				flashRed = false;
			}
			if (frameCount % 4 == 3) {
				flashWhite = true;
			} else {
				flashWhite = false;
			}

			break;
		case 16:
			flashBackground = true;
			hideBackground = true;
			singleEffect.draw(graphics);
			break;
		case 18:
		case 19:
		case 21:
		case 22:
			singleEffect.draw(graphics);
			break;
		case 20:
			// Skills 20 and 23 blank the screen to the background colour on every fifth frame.
			if (frameCount % 5 == 0) {
				flashBackground = true;
				hideBackground = true;
			} else {
				flashBackground = false;
				hideBackground = false;
			}
			if (state == 7) {
				for (int k = 0; k < foeCount; k++) {
					if (!foes[k].dead) {
						groupEffects[k].draw(graphics);
					}
				}
			} else {
				for (int k = 0; k < heroes.length; k++) {
					if (!heroes[k].dead) {
						groupEffects[k].draw(graphics);
					}
				}
			}
			break;
		case 23:
			if (frameCount % 5 == 0) {
				flashBackground = true;
				hideBackground = true;
			} else {
				flashBackground = false;
				hideBackground = false;
			}
			singleEffect.draw(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws one panel per hero in a third of the 240 px width: a head from the roleHead sheet, a
	 * frame highlighted for the acting hero while a menu or targeting is open, then stat 0 over 6,
	 * stat 1 over 7, and energy over 100.
	 */
	void paintParty(Graphics g) {
		int headW = game.roleHeadImage.getWidth() / 4;
		int headH = game.roleHeadImage.getHeight();
		// The head sheet holds four columns, and this x offset spreads the heads evenly across the
		// three panels.
		int headX = (240 - game.roleHeadImage.getWidth()) / 6;
		int labelW = game.attrWordImage.getWidth() / 7;
		int labelH = game.attrWordImage.getHeight();

		for (int k = 0; k < heroes.length; k++) {
			int careerId = heroes[k].id;

			// fastMode shows column 3 for unit id 0. Every other hero uses the column equal to its
			// id.
			GameScreen
					.drawImageClipped(g, game.roleHeadImage, headX + k * 240 / 3, 320 - headH - 3,
							GameScreen.fastMode && careerId == 0 ? 3 * headW : careerId * headW, 0, headW,
							headH);
			if ((state == 1 || state == 2 || state == 6) && actorIndex == k) {
				GameScreen.drawStretchedFrame(g, GameScreen.bgFrame, k * 240 / 3,
						277, 80, 43, false);
			} else {
				GameScreen.drawTiledPanel(g, GameScreen.bgFrame, k * 240 / 3,
						277, 80, 43, 5, false);
			}
			// The label sheet has seven columns, and panels use columns 0, 1 and 5.
			GameScreen.drawImageClipped(g, game.attrWordImage, k * 240 / 3 + 4, 284, 0, 0, labelW, labelH);
			game.drawNumberPair(g, GameScreen.statTable[careerId][0], GameScreen.statTable[careerId][6], k * 240
					/ 3 + 5 + labelW, 286, 4, 1);
			GameScreen.drawImageClipped(g, game.attrWordImage, k * 240 / 3 + 4, 295, labelW, 0, labelW,
					labelH);
			game.drawNumberPair(g, GameScreen.statTable[careerId][1], GameScreen.statTable[careerId][7], k * 240
					/ 3 + 5 + labelW, 297, 4, 1);
			GameScreen.drawImageClipped(g, game.attrWordImage, k * 240 / 3 + 4, 306, labelW * 5, 0, labelW,
					labelH);
			game.drawRatio(g, GameScreen.statTable[careerId][5], 100L, k * 240 / 3 + 5 + labelW, 308, 2, 1);
		}
	}

	/**
	 * Three-part horizontal box: left cap, a middle tiled in 8-px columns, and a right cap drawn
	 * with transform 2. With w = 146 and a 20-px image, capW = 12 and reps = ceil(122 / 8) = 16.
	 * The last middle tile runs under the right cap, which is drawn last.
	 */
	void drawTimelineBox(Graphics g, int x, int y, int w) {
		int tileW = 8;
		int capW = scheduleImage.getWidth() - tileW;
		int h = scheduleImage.getHeight();
		int reps = (w - (capW << 1)) / tileW;
		if (reps * tileW < w - (capW << 1)) {
			reps++;
		}
		ImageUtil.drawRegion(g, scheduleImage, 0, 0, capW, h, 0, x, y);
		// When w is smaller than both caps together, no middle tiles are drawn and the caps
		// overlap.
		if (w >= capW << 1) {
			for (int k = 0; k < reps; k++) {
				ImageUtil
						.drawRegion(g, scheduleImage, capW, 0, tileW, h, 0, x + k * tileW + capW, y);
			}
		}
		ImageUtil.drawRegion(g, scheduleImage, 0, 0, capW, h, 2, x + w - capW, y);
	}

	/**
	 * Draws the gauge track and one marker per living fighter. The sign sheet has four columns.
	 */
	void paintTimeline(Graphics graphics) {
		int fw = signImage.getWidth() >> 2;
		int fh = signImage.getHeight();	
		drawTimelineBox(graphics, 5, 15, 146);
		for (int idx = 0; idx < heroes.length; idx++) {
			if (!heroes[idx].dead) {
				// Marker x = 23 - fw/2 + 100 * progress / gaugeMax, so progress 150 lands 50 px
				// along the track. Members of heroes use sign column = id above the track;
				// members of foes share column 3 below it.
				ImageUtil.drawRegion(graphics, signImage, heroes[idx].id * fw, 0, fw, fh, 0,
						23 - (fw >> 1) + (100 * heroProgress[idx] / gaugeMax), 17 - fh);
			}
		}

		for (int idx = 0; idx < foeCount; idx++) {
			if (!foes[idx].dead) {
				ImageUtil.drawRegion(graphics, signImage, fw * 3, 0, fw, fh, 0, 23 - (fw >> 1)
						+ (100 * foeProgress[idx] / gaugeMax), 21);
			}
		}
	}

	/**
	 * type 1 comes from enemyTurn's basic attack and from prepareSkill in state 13; other types
	 * are the heroes side's strikes. nextInt() % n ranges from -(n-1) to n-1. So 95 + % 6 scales
	 * by 90..100%, 100 + % 5 by 96..104%, and 100 + % 10 by 91..109%.
	 */
	void rollDamage(int type) {
		if (type == 1) {
			// Defense is the row's stat 3 at 90..100 percent. It grows by a quarter when
			// actorIndex equals targetIndex: 40 becomes 50.
			int defense = GameScreen.statTable[targetIndex][3] * (95 + GameScreen.random.nextInt() % 6) / 100;
			if (actorIndex == targetIndex)
				defense += defense / 4;
			if (state == 13) {
				if (healing) {
					damage = healAmount;
				} else if (damaging) {
					damage = baseAttack() * (100 + GameScreen.random.nextInt() % 5) / 100;
				} else if (currentSkill == 22) {
					damage = GameScreen.statTable[heroes[targetIndex].id][1];
				}
			} else {
				// Basic foe attack: stats[2] at 91..109 percent minus defense. Attack 100 at 100
				// percent against defense 40 gives 60.
				damage = foes[actorIndex].stats[2] * (100 + GameScreen.random.nextInt() % 10) / 100 - defense;
			}
			// nextInt() % 10 is -9..9, so a zero or negative result becomes 1..19.
			if (damage <= 0) {
				damage = GameScreen.random.nextInt() % 10 + 10;
			}
		} else if (state == 7) {
			damage = (skillDamage(currentSkill, actorIndex) * (100 + GameScreen.random.nextInt() % 5) / 100);
		} else {
			// Basic hero attack: the critical roll first, then stat 2 at 91..109 percent minus the
			// foe's stats[3] at 90..100 percent.
			rollCritical();
			damage = GameScreen.statTable[actorIndex][2] * (100 + GameScreen.random.nextInt() % 10) / 100
					- foes[targetIndex].stats[3] * (95 + GameScreen.random.nextInt() % 6) / 100;
			if (damage <= 0) {
				damage = GameScreen.random.nextInt() % 10 + 10;
			}
			if (criticalHit) {
				// A critical adds four fifths: 50 becomes 90.
				damage += damage * 4 / 5;
			}
			if (powerMode) {
				// The power strike triples the final value, so a critical 90 becomes 270.
				damage *= 3;
			}
		}
	}

	/**
	 * Clears the target flags and sets them again from skillData for currentSkill. Callers must
	 * choose currentSkill first, and in state 13 the meaning of targetOwnSide flips.
	 */
	void loadSkillTargeting() {
		targetOwnSide = false;
		healing = false;
		damaging = false;

		// Skill field 2 is the target type. 1 sets damaging. 2 sets targetOwnSide and
		// healing (heal numbers). Values above 2 set only targetOwnSide, and 0 sets nothing. Field
		// 3 equal to 2 hits all targets.
		targetType = (byte) skillValue(currentSkill, 2);

		if (targetType < 2) {
			if (targetType == 1) {
				damaging = true;
			}
		} else {
			targetOwnSide = true;
			if (targetType == 2) {
				healing = true;
			}
		}

		int targetScope = skillValue(currentSkill, 3);
		if (targetScope == 2)
			targetAll = true;
		else {
			targetAll = false;
		}
	}

	/**
	 * Base power of damaging foe spells in state 13: 200, or 700 when foes[0] has id 30.
	 */
	int baseAttack() {
		int bonus = 0;
		switch (foes[0].id) {
		case 30:
			bonus = 500;
			break;
		default:
			break;
		}
		return 200 + bonus;
	}

	static int skillValue(int skill, int field) {
		return skillData[skill][field];
	}

	/**
	 * Cost: field 2 when field 6 is 0, otherwise field 2 plus half of field 7 times the caster's
	 * level (stat 8). Field 2 = 10, field 7 = 3 and level 5 give 10 + (15 >> 1) = 17.
	 */
	int skillCost(int skill, int casterSlot) {
		if (skillValue(skill, 6) == 0)
			return skillValue(skill, 2);
		return (skillValue(skill, 2) + ((skillValue(skill, 7) * GameScreen.statTable[casterSlot][8]) >> 1));
	}

	/**
	 * Power is field 5 alone when field 6 is 0 or the level is below 2. Otherwise field 5
	 * compounds by field 6 percent for each level above 2, then gains field 7 for each level above
	 * 1. Fields 100/10/5 at level 4 give 100, 110, 121, then 121 + 15 = 136.
	 */
	int skillDamage(int skill, int casterSlot) {
		int level = GameScreen.statTable[casterSlot][8];
		if (skillValue(skill, 6) != 0 && level >= 2) {
			long power = skillValue(skill, 5);
			if (level > 2) {
				for (int idx = 0; idx < level - 2; idx++) {
					power = power * (100 + skillValue(skill, 6)) / 100L;
				}
			}
			return (int) (power + skillValue(skill, 7) * (level - 1));
		}
		return skillValue(skill, 5);
	}

	/**
	 * Cell property 3 selects the item's effect. Type 1 raises stats 2..4 by properties 9..11
	 * percent of their current value for property 4 turns; 20% of 50 adds 10, which tickHeroStatus
	 * removes later. Types 2..5 each cure one status and zero its timer.
	 */
	void applyItemEffect(int index, int code) {
		Fighter target = heroes[index];
		int id = target.id;
		switch (GameScreen.getCellProperty(code, 3)) {
		case 1:
			for (int k = 0; k < 3; k++) {
				target.buffAmounts[k] = (GameScreen.getCellProperty(code, k + 9) * GameScreen.statTable[id][k + 2]) / 100;
				target.buffTurns[k] = GameScreen.getCellProperty(code, 4);
				GameScreen.statTable[id][k + 2] += target.buffAmounts[k];
			}
			break;
		case 2:
			target.silenced = false;
			target.statusTimers[3] = 0;
			break;
		case 3:
			target.disabledMagic = false;
			target.statusTimers[4] = 0;
			break;
		case 4:
			target.disabledAttack = false;
			target.statusTimers[5] = 0;
			break;
		case 5:
			target.disabledItem = false;
			target.statusTimers[6] = 0;
			break;
		default:
			return;
		}
	}

	/**
	 * Called once per turn for a member of heroes. Indices 0..2 are stat buffs, undone when their
	 * counters reach 0; the amounts are then zeroed, so later ticks subtract nothing. Indices 3..6
	 * keep the matching flag set while their timer is still positive, then clear it.
	 */
	void tickHeroStatus(int index) {
		for (int k = 0; k < 7; k++) {
			if (k < 3) {
				if (heroes[index].buffTurns[k] > 0) {
					heroes[index].buffTurns[k]--;
				} else {
					// Item buffs from applyItemEffect come off here, using index as the statTable
					// row.
					GameScreen.statTable[index][k + 2] -= heroes[index].buffAmounts[k];
					heroes[index].buffAmounts[k] = 0;
				}
				if (heroes[index].statusTimers[k] > 0) {
					heroes[index].statusTimers[k]--;
				} else {
					// Spell buffs from applySkillEffects come off once their timer is already 0. A
					// timer of 3 counts down over three turns, and the amount is removed on the
					// fourth.
					GameScreen.statTable[index][k + 2] -= heroes[index].pendingBuffs[k];
					heroes[index].pendingBuffs[k] = 0;
				}
			} else if (heroes[index].statusTimers[k] > 0) {
				heroes[index].statusTimers[k]--;
				switch (k) {
				case 3:
					heroes[index].silenced = true;
					break;
				case 4:
					heroes[index].disabledMagic = true;
					break;
				case 5:
					heroes[index].disabledAttack = true;
					break;
				case 6:
					heroes[index].disabledItem = true;
					break;
				default:
					break;
				}
			} else {
				switch (k) {
				case 3:
					heroes[index].silenced = false;
					break;
				case 4:
					heroes[index].disabledMagic = false;
					break;
				case 5:
					heroes[index].disabledAttack = false;
					break;
				case 6:
					heroes[index].disabledItem = false;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Same as tickHeroStatus for foes, which keeps its stats in the Fighter and has no item buffs.
	 */
	void tickFoeStatus(int index) {
		for (int k = 0; k < 7; k++) {
			if (k < 3) {
				if (foes[index].statusTimers[k] > 0) {
					foes[index].statusTimers[k]--;
				} else {
					foes[index].stats[k + 2] -= foes[index].pendingBuffs[k];
					foes[index].pendingBuffs[k] = 0;
				}
			} else if (foes[index].statusTimers[k] > 0) {
				foes[index].statusTimers[k]--;
				switch (k) {
				case 3:
					foes[index].silenced = true;
					break;
				case 4:
					foes[index].disabledMagic = true;
					break;
				case 5:
					foes[index].disabledAttack = true;
					break;
				case 6:
					foes[index].disabledItem = true;
					break;
				default:
					break;
				}
			} else {
				switch (k) {
				case 3:
					foes[index].silenced = false;
					break;
				case 4:
					foes[index].disabledMagic = false;
					break;
				case 5:
					foes[index].disabledAttack = false;
					break;
				case 6:
					foes[index].disabledItem = false;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Drops both battle menus and requests garbage collection. Images and fighters stay.
	 */
	void dispose() {
		magicMenu = null;
		commandMenu = null;
		ImageUtil.collectGarbage();
	}

	/**
	 * Picks the lowest-index living fighter on one side (true = foes). At least one must be
	 * alive, or the loop never ends.
	 */
	void selectTarget(boolean foeSide) {
		boolean searching = true;
		int idx = 0;
		Fighter[] fighters;
		if (foeSide) {
			fighters = foes;
		} else {
			fighters = heroes;
		}
		while (searching) {
			if (fighters[idx].dead) {
				idx++;
				// The index wraps at foeCount for foes and at the array length for heroes, so
				// unused foe slots are never read.
				if (idx > (foeSide ? foeCount : fighters.length) - 1) {
					idx = 0;
				}
			} else {
				targetIndex = idx;
				searching = false;
			}
		}
	}

	/**
	 * Handles keys for the states that wait on input. Timed logic for every state lives in
	 * updateFrame, which the caller runs separately.
	 */
	void tick() {
		// The key that backs out of menus also cancels auto attack, in any state.
		if (autoAttack && GameScreen.isConfirmPressed()) {
			autoAttack = false;
		}
		switch (state) {
		case 1:
			if (commandMenu != null && commandMenu.active) {
				commandMenu.update();
			}
			break;
		case 2:
			if (!targetOwnSide) {
				moveCursor(foes);
			} else {
				moveCursor(heroes);
			}
			break;
		case 6:
			magicTurn();
			break;
		case 14:
			pageDialogText();
			break;
		case 15:
			// Each action press drops frameCount to the next page boundary (60 → 40 → 20 → 0), so
			// showResult builds the next page or finishes early. For example, 35 becomes 20.
			if (!GameScreen.isAnyActionPressed()) {
				break;
			}
			if (frameCount > 40) {
				frameCount = 40;
			} else if (frameCount > 20) {
				frameCount = 20;
			} else if (frameCount > 0) {
				frameCount = 0;
			}
			break;
		case 18:
			handleItemInput();
			break;
		default:
			break;
		}
	}

	/**
	 * Item list (state 18). game.pickListOpen marks the use prompt as open: while it is open, up and
	 * down toggle game.promptChoice between 0 and 1. A second action press with promptChoice 0 uses the item.
	 * With the prompt closed, scrolling moves game.cursorPos within 0..bagItems.length - 1.
	 */
	void handleItemInput() {
		// The back key closes the use prompt when it is open; otherwise it leaves the item list
		// for the command menu.
		if (GameScreen.isConfirmPressed()) {
			if (!game.pickListOpen) {
				clearItemFrame();
				setState(1);
			} else {
				game.pickListOpen = false;
			}
		}

		// The else-if chain handles at most one direction or action per frame, and the prompt
		// toggle takes priority over list scrolling.
		if (GameScreen.isUpPressed()) {
			if (game.pickListOpen) {
				game.promptChoice = (byte) (game.promptChoice == 0 ? 1 : 0);
			}
		} else if (GameScreen.isDownPressed()) {
			if (game.pickListOpen) {
				game.promptChoice = (byte) (game.promptChoice == 0 ? 1 : 0);
			}
		} else if (GameScreen.canScrollUp()) {
			if (!game.pickListOpen) {
				game.cursorPos = (byte) (game.cursorPos > 0 ? game.cursorPos - 1 : 0);
			}
		} else if (GameScreen.canScrollDown()) {
			if (!game.pickListOpen) {
				// Scrolling down stops at the last bag entry; scrolling up stops at 0.
				game.cursorPos = (byte) (game.cursorPos < (byte) (GameScreen.bagItems.length - 1) ? game.cursorPos + 1
						: GameScreen.bagItems.length - 1);
			}
		} else if (GameScreen.isAnyActionPressed()) {
			if (!game.pickListOpen) {
				game.pickListOpen = true;
				game.promptChoice = 0;
				game.showInfo(3);
			} else {
				game.pickListOpen = false;
				if (game.promptChoice == 0) {
					targetOwnSide = true;
					selectTarget(false);
					byte item = GameScreen.bagItems[game.cursorPos];
					// With two or more living heroes, single-target items go to target selection
					// (state 2), and moveCursor applies them when action is pressed.
					if (aliveHeroCount > 1) {
						// Items with cell property 2 equal to 5 or 7 apply to every member of
						// heroes at once, for one item: applyItemUse takes one per call, so each
						// later call first gets it back. The turn then ends.
						if (GameScreen.getCellProperty(item, 2) == 5
								|| GameScreen.getCellProperty(item, 2) == 7) {
							for (int k = 0; k < heroes.length; k++) {
								if (k > 0)
									GameScreen.itemCounts[item]++;
								game.applyItemUse(heroes[k].id, item);
							}
							heroProgress[actorIndex] = 0;
							clearItemFrame();
							setState(0);
						} else {
							// previousState becomes 18 here, so moveCursor's action and back keys
							// know they serve the item list.
							setState(2);
						}
					} else {
						// With one living hero, the item goes straight to the hero selectTarget
						// found.
						game.applyItemUse(heroes[targetIndex].id, item);
						heroProgress[actorIndex] = 0;
						clearItemFrame();
						setState(0);
					}
				}
			}
		}
	}

	/**
	 * A critical happens when the absolute value of nextInt() % 100, which is 0..99, is at most
	 * the actor's stat 4. Stat 4 of 20 gives 21 chances in 100.
	 */
	void rollCritical() {
		criticalHit = false;
		if (Math.abs(GameScreen.random.nextInt() % 100) <= GameScreen.statTable[actorIndex][4]) {
			criticalHit = true;
		}
	}

	/**
	 * Auto attack: picks a random living foe, marks a single-target hit, and starts either the
	 * walk (state 3) or, for overlay fighters, the strike in place (state 4).
	 */
	void pickTarget() {
		targetIndex = Math.abs(GameScreen.random.nextInt() % foeCount);
		while (foes[targetIndex].dead) {
			targetIndex = Math.abs(GameScreen.random.nextInt() % foeCount);
		}
		damaging = true;
		targetOwnSide = false;
		targetAll = false;
		if (heroes[actorIndex].hasOverlay) {
			setState(4);
			heroes[actorIndex].setAnimState(3);
		} else {
			setState(3);
			heroes[actorIndex].setAnimState(1);
		}
	}

	/**
	 * Acts on a command choice: 0 basic attack, 1 magic, 2 power strike, 3 auto, 4 items, 5
	 * escape.
	 */
	void handleCommand(int cmd) {
		switch (cmd) {
		case 0:
			commandMenu.active = false;
			commandMenu.resetCursor();
			targetOwnSide = false;
			damaging = true;
			targetAll = false;
			selectTarget(true);
			// Targeting is offered only when more than one foe lives. Otherwise the damage is
			// rolled and the attack starts at once.
			if (aliveFoeCount > 1) {
				setState(2);
			} else {
				commandMenu = null;
				rollDamage(0);
				if (heroes[actorIndex].hasOverlay) {
					setState(4);
					heroes[actorIndex].setAnimState(3);
				} else {
					setState(3);
					heroes[actorIndex].setAnimState(1);
				}
			}
			break;
		case 1:
			openMagicMenu(actorIndex);
			break;
		case 2:
			// The power strike needs energy of exactly 100. Anything less only shows a message and
			// keeps the menu.
			if (GameScreen.statTable[heroes[actorIndex].id][5] != 100) {
				game.messenger.show("\u80fd\u91cf\u4e0d\u8db3", 0, true, false);
			} else {
				commandMenu.active = false;
				commandMenu.resetCursor();
				targetOwnSide = false;
				damaging = true;
				targetAll = false;
				// powerMode stays on for the walk in state 3. Overlay fighters clear it here
				// because state 17 performs their strike.
				powerMode = true;
				selectTarget(true);
				if (aliveFoeCount > 1) {
					setState(2);
				} else {
					commandMenu = null;
					rollDamage(0);
					if (heroes[actorIndex].hasOverlay) {
						powerMode = false;
						setState(17);
						heroes[actorIndex].setAnimState(6);
					} else {
						setState(3);
						heroes[actorIndex].setAnimState(1);
					}
				}
			}
			break;
		case 3:
			// Auto: from now on the command menu is skipped (updateFrame). The gauge keeps a
			// quarter, so 300 becomes 75 and this member acts again sooner than after a full turn.
			autoAttack = true;
			heroProgress[actorIndex] >>= 2;
			setState(0);
			break;
		case 4:
			openItemMenu();
			break;
		case 5:
			// Fixed stages refuse escape with message 1. In random encounters a roll below 20
			// shows message 0 and ends this hero's turn, and any other roll leaves the battle.
			int escapeRoll = Math.abs(GameScreen.random.nextInt() % 100);
			if (!randomEncounter) {
				game.messenger.show(GameScreen.rollbackMessages[1], 500, true, false);
			} else if (escapeRoll < 20) {
				game.messenger.show(GameScreen.rollbackMessages[0], 500, true, false);
				heroProgress[actorIndex] = 0;
				dispose();
				setState(0);
			} else {
				GameScreen.canvasState = 18;
				// Leaving revives fallen heroes at a fifth of max HP before exitBattle tears the
				// scene down.
				reviveAll();
				dispose();
				exitBattle();
				ImageUtil.collectGarbage();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Target cursor for state 2. Up cycles 0, 2, 1 and down cycles 0, 1, 2, skipping dead fighters
	 * and slots past the side's size. Back returns to the menu named by previousState, and action
	 * commits the choice.
	 */
	void moveCursor(Fighter[] fighters) {
		if (GameScreen.canScrollUp()) {
			boolean searching = true;
			while (searching) {
				if (targetIndex == 0) {
					targetIndex = 2;
				} else if (targetIndex == 2) {
					targetIndex = 1;
				} else if (targetIndex == 1) {
					targetIndex = 0;
				}
				if (fighters == foes) {
					// A slot past the side's size snaps to 1 going up and to 0 going down. With
					// two foes, up from 0 goes to 2, snaps to 1, and lands on 1.
					if (targetIndex > foeCount - 1)
						targetIndex = 1;
				} else {
					if (targetIndex > fighters.length - 1)
						targetIndex = 1;
				}
				if (!fighters[targetIndex].dead) {
					searching = false;
				}
			}
		}
		if (GameScreen.canScrollDown()) {
			boolean searching = true;
			while (searching) {
				if (targetIndex == 0) {
					targetIndex = 1;
				} else if (targetIndex == 1) {
					targetIndex = 2;
				} else if (targetIndex == 2) {
					targetIndex = 0;
				}
				if (fighters == foes) {
					if (targetIndex > foeCount - 1)
						targetIndex = 0;
				} else {
					if (targetIndex > fighters.length - 1)
						targetIndex = 0;
				}
				if (!fighters[targetIndex].dead) {
					searching = false;
				}
			}
		}
		if (GameScreen.isConfirmPressed()) {
			if (previousState == 6) {
				magicMenu.active = true;
				magicMenu.resetCursor();
				setState(6);
			} else if (previousState == 1) {
				// Backing out to the command menu cancels a pending power strike.
				if (powerMode) {
					powerMode = false;
				}
				commandMenu.resetCursor();
				commandMenu.active = true;
				setState(1);
			} else if (previousState == 18) {
				setState(18);
			}
		}
		if (GameScreen.isAnyActionPressed()) {
			if (previousState == 1) {
				commandMenu = null;
				rollDamage(0);
				// Damage is rolled above for both plain and power attacks. powerMode decides
				// whether rollDamage tripled it and which state follows.
				if (!powerMode) {
					if (heroes[actorIndex].hasOverlay) {
						setState(4);
						heroes[actorIndex].setAnimState(3);
					} else {
						setState(3);
						heroes[actorIndex].setAnimState(1);
					}
				} else {
					commandMenu = null;
					// Overlay heroes strike in place through state 17. The others walk first in
					// state 3 with powerMode kept on.
					if (heroes[actorIndex].hasOverlay) {
						powerMode = false;
						setState(17);
						heroes[actorIndex].setAnimState(6);
					} else {
						powerMode = true;
						setState(3);
						heroes[actorIndex].setAnimState(1);
					}
				}
			} else if (previousState == 6) {
				setState(7);
				heroes[actorIndex].setAnimState(4);
				// A spell chosen from the magic menu: the hero's cast animation starts, and
				// consumeSkill builds the effect and pays its cost.
				consumeSkill();
			} else if (previousState == 18) {
				byte item = GameScreen.bagItems[game.cursorPos];
				game.applyItemUse(heroes[targetIndex].id, item);
				heroProgress[actorIndex] = 0;
				clearItemFrame();
				setState(0);
			}
		}
	}

	/**
	 * Magic menu in state 6. Action casts the highlighted skill when stat 1 covers skillCost,
	 * picking targets like handleCommand, and otherwise shows a message and deactivates the menu.
	 * A new highlight rebuilds the description, and back returns to the command menu.
	 */
	void magicTurn() {
		if (GameScreen.isAnyActionPressed()) {
			currentSkill = skillLists[heroes[actorIndex].id][magicMenu.getSelected()];
			if (GameScreen.statTable[heroes[actorIndex].id][1] >= skillCost(currentSkill,
					heroes[actorIndex].id)) {
				loadSkillTargeting();
				magicMenu.active = false;
				magicMenu.resetCursor();
				if (targetAll) {
					setState(7);
					heroes[actorIndex].setAnimState(4);
					consumeSkill();
				} else if (!targetOwnSide) {
					selectTarget(true);
					if (aliveFoeCount > 1) {
						setState(2);
					} else {
						setState(7);
						heroes[actorIndex].setAnimState(4);
						consumeSkill();
					}
				} else {
					selectTarget(false);
					// The targeting cursor opens whenever there is more than one hero, whether or
					// not the others are alive.
					if (heroes.length > 1) {
						setState(2);
					} else {
						setState(7);
						heroes[actorIndex].setAnimState(4);
						consumeSkill();
					}
				}
				// Returning here skips magicMenu.update, since consumeSkill may have nulled the
				// menu.
				return;
			}
			magicMenu.active = false;
			game.messenger.show("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u6280\u80fd\uff01", 500, false, false);
		}
		magicMenu.update();
		int index = magicMenu.getSelected();
		// The description box is rebuilt only when the highlighted row actually changes.
		if (magicIndex != index) {
			magicIndex = index;
			currentSkill = skillLists[heroes[actorIndex].id][magicIndex];
			game.descriptionBox = new Animation(Effect.effectInfo[currentSkill], 100, 90, GameScreen.smallFont
					.getHeight(), 1, GameScreen.smallFont);
		}
		if (GameScreen.isConfirmPressed()) {
			game.battleMenu = null;
			magicMenu = null;
			commandMenu.resetCursor();
			setState(1);
			return;
		}
	}

	/**
	 * Pages help text two lines at a time. The first press reveals the current page, and the
	 * second moves pageStartLine forward by 2. Past the end it returns to the command menu, or to
	 * state 13 when escaped is set.
	 */
	void pageDialogText() {
		if (GameScreen.isAnyActionPressed()) {
			if (!game.pageRevealed) {
				game.pageRevealed = true;
				if (GameScreen.helpLines.length - game.pageStartLine >= 2) {
					game.revealPhase = 2;
				} else {
					game.revealPhase = 1;
				}
			} else {
				game.pageRevealed = false;
				game.pageStartLine += 2;
				game.revealPhase = 0;
				game.revealedChars = 0;
				if (game.pageStartLine >= GameScreen.helpLines.length) {
					GameScreen.returnState = 15;
					game.messenger.setState(3);
					setState(1);
					if (escaped) {
						setState(13);
					} else {
						initCommandMenu();
					}
				}
			}
		}
	}

	/**
	 * Opens the item list only when listBagItems returns a list. The images loaded here are what
	 * paintItemList draws with.
	 */
	void openItemMenu() {
		GameScreen.bagItems = game.listBagItems();
		if (GameScreen.bagItems == null) {
			game.messenger.show("\u65e0\u53ef\u7528\u7269\u54c1", 0, true, false);
		} else {
			game.propFrameImage = GameScreen.loadImage("propframe", 1);
			game.buttonRowImage = GameScreen.loadImage("word", 1);
			setState(18);
		}
	}

	/**
	 * Frees the item frame image. Only propFrameImage is dropped; the button row image stays.
	 */
	void clearItemFrame() {
		game.propFrameImage = null;
	}

	/**
	 * Commits a hero spell: builds its effect and amount, pays its cost from stat 1, and drops
	 * both menus, which states 7 onward do not use.
	 */
	void consumeSkill() {
		// prepareSkill runs before the cost is taken. Both read the caster's level from
		// statTable.
		prepareSkill(currentSkill);
		GameScreen.statTable[heroes[actorIndex].id][1] -= skillCost(currentSkill,
				heroes[actorIndex].id);
		magicMenu = null;
		commandMenu = null;
	}

	/**
	 * Turn logic for foes[actorIndex]. Only the stage's own fighter (id == bossId) uses scripted
	 * heals and the skillChance skill roll. Every other member makes a basic attack through
	 * rollDamage(1).
	 */
	private void enemyTurn() {
		// Picks a random living hero. The basic attack and skills aimed at heroes keep this
		// choice.
		targetIndex = Math.abs(GameScreen.random.nextInt() % heroes.length);
		while (heroes[targetIndex].dead) {
			targetIndex = Math.abs(GameScreen.random.nextInt() % heroes.length);
		}

		boolean skillChosen = false;
		healing = false;
		if (foes[actorIndex].id == bossId) {
			// turnCount counts the stage fighter's turns, which escapeTurns compares against in
			// setState.
			turnCount++;
			if (healAmount > 0 && healCount < maxHeals) {
				if (triggerMode == 1) {
					// Heals when its HP falls under lowHpPercent of max (25% of 400 is 100).
					// healCount limits this to maxHeals times.
					if (foes[actorIndex].stats[0] < foes[actorIndex].stats[6] * lowHpPercent / 100) {
						currentSkill = 4;
						skillChosen = true;
						healCount++;
					}
				} else if (triggerMode == 2) {
					for (int k = 0; k < foeCount; k++) {
						if (!foes[k].dead && foes[k].stats[0] < foes[k].stats[6] * lowHpPercent / 100) {
							currentSkill = 7;
							skillChosen = true;
							healCount++;
							break;
						}
					}
				}

			}

			if (!skillChosen) {
				int skillRoll = Math.abs(GameScreen.random.nextInt() % 100) + 1;

				// skillChance is a percent: a roll of 1..100 at or below it picks a skill.
				if (skillChance > 0 && skillRoll <= skillChance) {
					chosenIndex = Math.abs(GameScreen.random.nextInt() % monsterSkills.length);
					// Skills with target type 4 are rerolled while more than two foes live. With
					// two or fewer they may be cast.
					if (skillValue(monsterSkills[chosenIndex], 2) != 4) {
						currentSkill = monsterSkills[chosenIndex];
					} else {
						if (aliveFoeCount > 2) {
							while (skillValue(monsterSkills[chosenIndex], 2) == 4) {
								chosenIndex = Math.abs(GameScreen.random.nextInt()
										% monsterSkills.length);
							}
						}
						currentSkill = monsterSkills[chosenIndex];
					}
					skillChosen = true;
				}
			}
		}

		// State 13 is set before loadSkillTargeting and prepareSkill, because both the target
		// mapping and prepareSkill's effect setup branch on state 13.
		if (skillChosen) {
			setState(13);
			loadSkillTargeting();
			if (targetOwnSide) {
				// For skills aimed across, the target is a random living member of foes, since
				// state 13 reverses targetOwnSide.
				targetIndex = Math.abs(GameScreen.random.nextInt() % foeCount);
				while (foes[targetIndex].dead) {
					targetIndex = Math.abs(GameScreen.random.nextInt() % foeCount);
				}
			}
			prepareSkill(currentSkill);
			foes[actorIndex].setAnimState(4);
		} else {
			damaging = true;
			targetAll = false;
			// Basic attack: damage is rolled now, then the foe walks to the hero (state 10) or,
			// with an overlay, strikes in place (state 11).
			rollDamage(1);
			if (foes[actorIndex].hasOverlay) {
				setState(11);
				foes[actorIndex].setAnimState(3);
			} else {
				setState(10);
				foes[actorIndex].setAnimState(1);
			}
		}
	}

	/**
	 * Every state change goes through here. Leaving state 6 drops its description box, a foe turn
	 * followed by state 0 can end the battle through escapeTurns, and entering state 6 builds the
	 * description for the highlighted skill. frameCount always restarts at 0.
	 */
	void setState(int newState) {
		switch (previousState) {
		case 6:
			game.descriptionBox = null;
			break;
		case 12:
		case 13:
			if (state == 0 && escapeTurns > 0 && turnCount >= escapeTurns) {
				battleOver = true;
			}
			break;
		default:
			break;
		}
		switch (newState) {
		case 6:
			currentSkill = skillLists[heroes[actorIndex].id][magicMenu.getSelected()];
			game.descriptionBox = new Animation(Effect.effectInfo[currentSkill], 100, 90, GameScreen.smallFont
					.getHeight(), 1, GameScreen.smallFont);
			break;
		default:
			break;
		}
		previousState = state;
		state = (byte) newState;
		frameCount = 0;
	}

	void noop() {
	}

	/**
	 * Weighted draw over items whose property 12 is nonzero: each item owns the band from the
	 * running total up to the total plus its weight.
	 */
	private int pickRandomItem() {
		int itemId = -1;
		int count = 0;
		int total = 0;
		for (int k = 0; k < game.itemCount; k++) {
			if (GameScreen.getCellProperty(k, 12) != 0)
				count++;
		}
		int[][] bands = new int[count][3];
		int bandCount = 0;
		for (int k = 0; k < game.itemCount; k++) {
			if (GameScreen.getCellProperty(k, 12) != 0) {
				bands[bandCount][0] = k;
				bands[bandCount][1] = total;
				bands[bandCount][2] = total + GameScreen.getCellProperty(k, 12);
				bandCount++;
				total += GameScreen.getCellProperty(k, 12);
			}
		}
		// The roll runs 0..total, one past the last band. Weights 3 and 5 give bands 0..2 and
		// 3..7, and a roll of 8 matches neither, so -1 comes back. With no weighted items the
		// result is also -1.
		int roll = Math.abs(GameScreen.random.nextInt()) % (total + 1);
		for (int k = 0; k < bandCount; k++) {
			if (roll >= bands[k][1] && roll < bands[k][2]) {
				itemId = bands[k][0];
				break;
			}
		}

		return itemId;
	}

	/**
	 * Fallen members of heroes come back with a fifth of max HP, so 250 gives 50. partyMembers is
	 * read in the same order as heroes.
	 */
	void reviveAll() {
		int value = 0;
		for (int k = 0; k < heroes.length; k++) {
			heroes[k].dead = false;
			int id = ((Unit) GameScreen.partyMembers.get(k)).id;

			if (GameScreen.statTable[id][0] <= 0) {
				GameScreen.statTable[id][0] = GameScreen.statTable[id][6] / 5;
			}
		}		
	}

	/**
	 * Returns the scene to state 0 with every hero alive, removes item and spell buffs from
	 * statTable by slot, and clears the result menu. HP and foes are left unchanged.
	 */
	void resetBattle() {
		GameScreen.canvasState = 15;
		state = 0;
		battleOver = false;
		autoAttack = false;
		resultMenu = null;
		aliveHeroCount = heroes.length;
		for (int idx = 0; idx < heroes.length; idx++) {
			heroes[idx].dead = false;
			heroes[idx].setAnimState(0);

			for (int k = 0; k < 3; k++) {
				GameScreen.statTable[idx][k + 2] -= heroes[idx].pendingBuffs[k];
				GameScreen.statTable[idx][k + 2] -= heroes[idx].buffAmounts[k];
				heroes[idx].pendingBuffs[k] = 0;
				heroes[idx].buffAmounts[k] = 0;
				heroes[idx].statusTimers[k] = 0;
				heroes[idx].buffTurns[k] = 0;
			}
		}

		game.endMenu = null;
	}

	/**
	 * lastSkillIndex holds the index of the last entry, so the new skill goes one past it. skillNames
	 * returns count + 1 names and treats a negative count as none. skillLearned marks ownership, so
	 * adding a skill twice does nothing; the flag is set even when the list is full.
	 */
	void addSkill(int slot, byte skill) {
		if (!game.skillLearned[slot][skill]) {
			int n = lastSkillIndex[slot];
			n++;
			if (n < skillLists[slot].length) {
				skillLists[slot][n] = skill;
				lastSkillIndex[slot]++;
			}
			game.skillLearned[slot][skill] = true;
		}
	}

	/**
	 * Finds the skill, shifts each later entry down one slot, and decrements lastSkillIndex. The
	 * final array entry keeps its old value. An unknown skill only clears the learned flag.
	 */
	void removeSkill(int slot, byte skill) {
		if (game.skillLearned[slot][skill]) {
			int found = -1;
			for (int k = 0; k < skillLists[slot].length; k++) {
				if (skill == skillLists[slot][k]) {
					found = k;
					break;
				}
			}
			if (found > -1) {
				for (int k = found; k < skillLists[slot].length; k++) {
					if (k + 1 < skillLists[slot].length) {
						if (skillLists[slot][k] >= 0)
							skillLists[slot][k] = skillLists[slot][k + 1];
					}
				}
				lastSkillIndex[slot]--;
			}
			game.skillLearned[slot][skill] = false;
		}
	}

	/**
	 * Enters state 15 and prepares the result pages. On a win it grants exp, gold and items and
	 * collects level-up and queued messages. frameCount then records where showResult starts: 20
	 * for one page, 40 for two, 60 for three.
	 */
	void computeResult() {
		setState(15);
		if (battleWon) {
			// Each win against stage 4 grows its saved stats: max HP 1000 becomes 1100 and attack
			// 200 becomes 210.
			if (bossId == 4) {
				battleWon = true;
				savedMaxHp = savedMaxHp * 110 / 100;
				savedAttack = savedAttack * 105 / 100;
				savedDefense = savedDefense * 104 / 100;
				savedSpeed = savedSpeed * 101 / 100;
			}
			// Exp is the override or the sum of foes expGain. It is multiplied by 2 or 5 per
			// game.choice, halved once if any member of heroes fell, and multiplied by 10 while
			// expBoost is 1 (the constructor's value). Example: 30 + 40 = 70, choice 1 → 140, one
			// fall → 70, boost → 700.
			int expGain = 0;
			if (expOverride > 0) {
				expGain = expOverride;
			} else {
				for (int i = 0; i < foeCount; i++) {
					expGain += foes[i].expGain;
				}
			}
			switch (game.choice) {
			case 1:
				expGain *= 2;
				break;
			case 2:
				expGain *= 5;
				break;
			default:
				break;
			}
			for (int idx = 0; idx < heroes.length; idx++) {
				if (heroes[idx].dead) {
					expGain /= 2;
					break;
				}
			}
			if (expBoost == 1) {
				expGain *= 10;
			}
			int goldGain = 0;

			// The stage fighter's gold grows 20% per win from lastBossGold: 100 → 120 → 144.
			if (bossId == foes[0].id) {
				foes[0].goldReward = (lastBossGold * 120 / 100);
				lastBossGold = foes[0].goldReward;
			}
			// Gold is the sum of foes goldReward, multiplied by 2 or 5 per game.goldBonus and by 10
			// when goldBoost is 1.
			for (int k = 0; k < foeCount; k++) {
				goldGain += foes[k].goldReward;
			}

			if (game.goldBonus == 1) {
				goldGain *= 2;
			} else if (game.goldBonus == 2) {
				goldGain *= 5;
			}
			if (goldBoost == 1) {
				goldGain *= 10;
			}

			game.messenger.addGold(goldGain, false);
			int line = 0;
			// A fixed reward slot gives one item, capped at 99. Otherwise a material 48..53 is
			// drawn: materialRoll below 21, 41, 61, 81 or 91 picks 48..52, and anything higher picks 53.
			// That is 20/20/20/20/10/10 if materialRoll spans 1..100.
			if (rewardSlot >= 0) {
				// Room for the gold and item lines plus one exp line per party unit.
				rewardLines = new String[GameScreen.partyMembers.size() + 2];
				if (GameScreen.itemCounts[rewardSlot] < 99)
					GameScreen.itemCounts[rewardSlot]++;
				rewardLines[line++] = "\u5f97\u5230\u91d1\u94b1\uff1a" + goldGain;
				rewardLines[line++] = "\u5f97\u5230\uff1a" + GameScreen.itemNames2[rewardSlot];
			} else {
				int materialRoll = ImageUtil.randomInt(1, 100);
				int itemAmount = ImageUtil.randomInt(5, 10);
				int materialId;
				if (materialRoll < 21) {
					materialId = 48;
				} else if (materialRoll < 41) {
					materialId = 49;
				} else if (materialRoll < 61) {
					materialId = 50;
				} else if (materialRoll < 81) {
					materialId = 51;
				} else if (materialRoll < 91) {
					materialId = 52;
				} else {
					materialId = 53;
				}
				if (GameScreen.itemCounts[materialId] < 9999)
					GameScreen.itemCounts[materialId] += itemAmount;
				// materialRoll below 20 also grants a weighted extra item, which needs one more line.
				if (materialRoll < 20) {
					// The array leaves room for one exp line per partyMembers unit after the reward
					// lines; the extra item's line only when one is drawn.
					int bonusItem = pickRandomItem();
					rewardLines = new String[GameScreen.partyMembers.size() + (bonusItem >= 0 ? 3 : 2)];
					rewardLines[line++] = "\u5f97\u5230\u91d1\u94b1\uff1a" + goldGain;
					rewardLines[line++] = "\u5f97\u5230\uff1a" + itemAmount + "\u7247"
							+ GameScreen.itemDescriptions[materialId];
					if (bonusItem >= 0) {
						if (GameScreen.itemCounts[bonusItem] < 99)
							GameScreen.itemCounts[bonusItem]++;
						rewardLines[line++] = "\u5f97\u5230\uff1a" + GameScreen.itemNames2[bonusItem];
					}
				} else {
					rewardLines = new String[GameScreen.partyMembers.size() + 2];
					rewardLines[line++] = "\u5f97\u5230\u91d1\u94b1\uff1a" + goldGain;
					rewardLines[line++] = "\u5f97\u5230\uff1a" + itemAmount + "\u7247"
							+ GameScreen.itemDescriptions[materialId];
				}
			}
			// A single hero gets one unnamed exp line. With more heroes each gets a named line, or
			// a max-level line once stat 8 reaches 50.
			if (heroes.length == 1) {
				rewardLines[line++] = "\u7ecf\u9a8c\uff1a+" + expGain;
			} else {
				for (int idx = 0; idx < heroes.length; idx++) {
					if (GameScreen.statTable[idx][8] < 50) {
						rewardLines[idx + line] = heroes[idx].name + " " + "\u7ecf\u9a8c\uff1a"
								+ "+" + expGain;
					} else {
						rewardLines[idx + line] = heroes[idx].name + " " + "\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7";
					}
				}
			}

			ObjectList levelUps = new ObjectList(4);
			for (int idx = 0; idx < heroes.length; idx++) {
				int id = heroes[idx].id;
				if (GameScreen.statTable[id][8] >= 50)
					continue;
				int oldLevel = GameScreen.statTable[id][8];
				// Exp is added in chunks of at most 500 so levelUp can fire more than once: 1200
				// is added as 500, 500 and 200.
				for (int chunk = 0; chunk <= expGain / 500; chunk++) {
					if (chunk == expGain / 500) {
						GameScreen.characterExp[id][0] += expGain % 500;
					} else {
						GameScreen.characterExp[id][0] += 500L;
					}
					if (GameScreen.characterExp[id][0] >= GameScreen.characterExp[id][1]) {
						game.levelUp(id);
					} else if (GameScreen.statTable[id][0] > 1) {
						if (GameScreen.statTable[id][0] < (GameScreen.statTable[id][6]) / 2) {
							GameScreen.statTable[id][0] += GameScreen.statTable[id][6] * 3 / 20;
							if (GameScreen.statTable[id][0] >= GameScreen.statTable[id][6] / 2)
								GameScreen.statTable[id][0] = GameScreen.statTable[id][6] / 2;
						}

						if (GameScreen.statTable[id][1] < (GameScreen.statTable[id][7]) * 2 / 5) {
							GameScreen.statTable[id][1] += GameScreen.statTable[id][7] * 16 / 100;
							if (GameScreen.statTable[id][1] >= GameScreen.statTable[id][7] * 2 / 5)
								GameScreen.statTable[id][1] = GameScreen.statTable[id][7] * 2 / 5;
						}
					} else {
						// A hero at 1 HP or less gets both HP and stat 1 set to 10.
						GameScreen.statTable[id][0] = (GameScreen.statTable[id][1] = 10);
					}
				}

				String namePrefix = "";
				if (oldLevel < GameScreen.statTable[id][8]) {
					if (heroes.length > 1) {
						namePrefix = heroes[idx].name + " ";
					}
					levelUps.add(namePrefix + "\u5347\u7ea7\u81f3\uff1a" + GameScreen.statTable[id][8]);
				}
			}

			// Page count: 20 for rewards only, 40 with level-ups, 60 when queued messages follow.
			frameCount = 20;
			if (levelUps.size() > 0) {
				levelUpLines = new String[levelUps.size()];
				for (int idx = 0; idx < levelUps.size(); idx++) {
					levelUpLines[idx] = (String) levelUps.get(idx);
				}
				frameCount = 40;
			}
			if (messageQueue.size() > 0) {
				messageLines = new String[messageQueue.size()];
				for (int idx = 0; idx < messageQueue.size(); idx++) {
					messageLines[idx] = (String) messageQueue.get(idx);
				}
				frameCount = 60;
				messageQueue.clear();
			}
			return;
		}
		frameCount = 20;
	}

	/**
	 * Runs each frame in state 15. At frameCount 60, 40 and 20 it builds the page due at that
	 * point, then counts down by one. At 0 it calls finishBattle. updateFrame does not advance
	 * frameCount in this state, and tick can jump it to the next page boundary.
	 */
	void showResult() {
		// Called every frame here, so any menu rebuilt in another state is dropped again while
		// results show.
		dispose();
		if (battleWon) {
			if (messageLines != null) {
				if (frameCount == 60) {
					resultMenu = makeResultMenu(rewardLines);
				} else if (frameCount == 40) {
					resultMenu = makeResultMenu(levelUpLines);
				} else if (frameCount == 20) {
					resultMenu = makeResultMenu(messageLines);
				}
			} else if (levelUpLines != null) {
				if (frameCount == 40) {
					resultMenu = makeResultMenu(rewardLines);
				} else if (frameCount == 20) {
					resultMenu = makeResultMenu(levelUpLines);
				}
			} else if (rewardLines != null) {
				if (frameCount == 20) {
					resultMenu = makeResultMenu(rewardLines);
				}
			} else if (frameCount == 20) {
				resultMenu = makeResultMenu(new String[] { "\u6218\u6597\u80dc\u5229" });
			}
		} else if (frameCount == 20) {
			resultMenu = makeResultMenu(new String[] { "\u6218\u6597\u5931\u8d25" });
		}
		// A loss shows its single page from 20 down to 0, then finishes.
		if (frameCount > 0)
			frameCount--;
		else {
			frameCount = 0;
			finishBattle();
		}
	}

	/**
	 * On a loss with retry allowed, stages 20, 29 and 30 still leave through "/end.s"; other
	 * stages open the revive menu.
	 */
	void finishBattle() {
		if (battleWon) {
			// A win runs the stage's end script when one was set, then leaves through canvas state
			// 18.
			if (endMessage != null)
				game.messenger.runScript(endMessage);
			GameScreen.canvasState = 18;
			reviveAll();
			exitBattle();
		} else if (GameScreen.retryAllowed) {
			if (bossId == 20 || bossId == 29 || bossId == 30) {
				game.messenger.runScript("/end.s");				
				GameScreen.canvasState = 18;
				exitBattle();
			} else {
				game.openReviveMenu();				
			}			
		} else {
			game.messenger.runScript("/end.s");			
			GameScreen.canvasState = 18;
			exitBattle();
		}
	}

	/**
	 * Teardown. It drops images so enter reloads them, undoes item and spell buffs, and resets
	 * fighters. It restores each Unit's fieldJ and fieldK, saved by enter under the same index,
	 * and reloads the map and its track. partyMembers must keep its order and size from enter until
	 * here.
	 */
	void exitBattle() {		
		game.descriptionBox = null;
		if (singleEffect != null) {
			singleEffect.release();
			singleEffect = null;
		}
		if (groupEffects != null) {
			for (int k = 0; k < groupEffects.length; k++) {
				groupEffects[k].release();
			}
			groupEffects = null;
		}

		dummyText = null;
		spareText = null;
		signImage = null;
		scheduleImage = null;
		stateImages = null;
		GameScreen.digitImage = null;
		GameScreen.imgFrame = null;
		game.attrWordImage = null;
		game.bgImage = null;
		fightMenuIcon = null;
		signImage = null;
		scheduleImage = null;
		backgroundImage = null;
		resultMenu = null;
		commandMenu = null;
		magicMenu = null;
		messageLines = null;
		levelUpLines = null;
		rewardLines = null;
		dummyText = null;
		spareText = null;
		endMessage = null;
		battleWon = false;
		autoAttack = false;
		battleOver = false;
		heroProgress = null;
		foeProgress = null;
		monsterSkills = null;
		skillChance = 0;
		healCount = 0;
		expOverride = 0;
		turnCount = 0;
		healAmount = 0;
		maxHeals = 0;
		healCount = 0;
		lowHpPercent = 0;
		triggerMode = 0;
		escapeTurns = 0;
		aliveHeroCount = 0;
		aliveFoeCount = 0;
		game.inBattle = false;
		// Buffs still applied to statTable are removed by slot before the fighters are released.
		for (int idx = 0; idx < heroes.length; idx++) {
			for (int k = 0; k < 3; k++) {
				GameScreen.statTable[idx][k + 2] -= heroes[idx].buffAmounts[k];
				GameScreen.statTable[idx][k + 2] -= heroes[idx].pendingBuffs[k];
			}
		}

		for (int idx = 0; idx < heroes.length; idx++) {
			heroes[idx].release();
			if (heroes[idx].hasOverlay) {
				heroSprites[idx].release();
			}
		}
		heroes = null;
		heroSprites = null;

		for (int idx = 0; idx < foeCount; idx++) {
			foes[idx].release();
			if (foes[idx].hasOverlay) {
				foeSprites[idx].release();
			}
		}
		foes = null;
		foeSprites = null;
		// With game.bumpScriptPending set, the unit named by bumpedUnitName is hidden (kind 4) and queued if it
		// is a chaser (kind 1).
		if (game.bumpScriptPending) {
			game.bumpScriptPending = false;
			Unit unit = game.messenger.findUnit(game.bumpedUnitName);
			game.bumpedUnitName = null;
			if (unit.kind == 1) {
				unit.kind = 4;
				unit.busy = false;
				unit.timestamp = System.currentTimeMillis();
				GameScreen.respawnQueue.add(unit);
			}
		}
		// Clearing the image cache here means the map and units reload their art below.
		GameScreen.imageCache.clear();
		for (int idx = 0; idx < GameScreen.partyMembers.size(); idx++) {
			Unit unit = (Unit) GameScreen.partyMembers.get(idx);
			// The unit with id 0 is restored through game.initPlayerState instead of refresh.
			if (unit.id == 0) {
				game.initPlayerState();
			} else {
				unit.refresh();
			}
			unit.fieldJ = savedFieldJ[idx];
			unit.fieldK = savedFieldK[idx];
			unit.setKind(unit.itemId);
		}
		game.backdrop.dirty = true;
		game.messenger.setState(3);
		game.backdrop.load(GameScreen.mapPath, true);
		ImageUtil.collectGarbage();
		game.playMusic(1);
	}

	/**
	 * Leaves the battle, then applies or removes the hero's item on the unit named by game.hitName
	 * when that unit is usable, and sets DialogBox.state to 5. findUnit must find that name.
	 */
	void endBattleCleanup() {
		exitBattle();
		if (game.messenger.findUnit(game.hitName).usable) {
			if (game.messenger.findUnit(game.hitName).itemId == GameScreen.hero.id) {
				game.messenger.findUnit(game.hitName).applyItem(GameScreen.hero.id);
			} else {
				game.messenger.findUnit(game.hitName).removeItem(GameScreen.hero.id);
			}
		}
		DialogBox.state = 5;
		GameScreen.canvasState = 18;
	}

	/**
	 * Unit names come first, followed by two fixed entries at the end. For any other cmd value,
	 * game.listMenu must already exist.
	 */
	void openListMenu(int cmd) {
		switch (cmd) {
		case 6:
		case 12:
			String[] items = new String[GameScreen.partyMembers.size + 2];
			for (int k = 0; k < GameScreen.partyMembers.size; k++) {
				items[k] = ((Unit) GameScreen.partyMembers.get(k)).name;
			}
			items[items.length - 1] = "\u8fd4\u56de";
			items[items.length - 2] = "\u63cf\u8ff0";
			game.listMenu = new Menu(null, items, 0, 0, items.length, 1, 63);
			break;
		case 15:
			items = new String[3];
			items[0] = "\u4f7f\u7528";
			items[1] = "\u63cf\u8ff0";
			items[2] = "\u8fd4\u56de";
			game.listMenu = new Menu(null, items, 0, 0, items.length, 1, 63);
			break;
		default:
			break;
		}
		// Runs for every cmd, so for other values game.listMenu must already exist.
		game.listMenu.resetCursor();
		game.listMenu.reset();
		game.listMenu.layout();
		GameScreen.returnState = 12;
		GameScreen.canvasState = 8;
	}

	/**
	 * Outside a battle slot indexes partyMembers; inside one it indexes heroes. Either way the
	 * skill list is looked up by unit id.
	 */
	String[] skillNames(int slot) {
		int idx = 0;
		int heroId = 0;
		if (!game.inBattle) {
			heroId = ((Unit) GameScreen.partyMembers.get(slot)).id;
		} else {
			heroId = heroes[slot].id;
		}
		// lastSkillIndex is read by unit id, the same key skillLists uses.
		byte lastIdx = lastSkillIndex[heroId];

		String[] names = null;
		if (lastIdx >= 0) {
			names = new String[lastIdx + 1];
			for (int k = 0; k < lastIdx + 1; k++) {
				names[k] = Effect.effectNames[skillLists[heroId][k]];
			}
		}
		return names;
	}

	/**
	 * Builds the magic menu from skillNames. Outside battle it sits at the lower left, records
	 * selectedMember for useSkill and sets canvas state 12. In battle it sits at the top and
	 * enters state 6.
	 */
	void openMagicMenu(int slot) {
		String[] names = skillNames(slot);
		if (names != null) {
			if (!game.inBattle) {
				magicMenu = new Menu(null, names, 20, 228, 3, 1, 100);
				game.selectedMember = (byte) slot;
				GameScreen.canvasState = 12;
			} else {
				magicMenu = new Menu(null, names, 10, 0, 3, 1, 100);
				magicMenu.reset();
				GameScreen.canvasState = 15;
				// setState(6) reads magicMenu's selection, so the menu must exist before this
				// call.
				setState(6);
			}
			magicMenu.resetCursor();
			magicMenu.active = true;
			magicMenu.visible = true;
		} else {
			game.messenger.show("\u65e0\u53ef\u7528\u9b54\u6cd5", 0, true, false);
		}
	}

	/**
	 * Outside a battle: the member the magic menu belongs to casts skill for skillCost MP and
	 * heals itself, or the whole party when field 3 is 2, by skillDamage, up to max HP.
	 */
	void useSkill(int skill) {
		int caster = ((Unit) GameScreen.partyMembers.get(game.selectedMember)).id;
		// The cost is checked, then paid, before any healing, so a failed cast changes nothing.
		if (GameScreen.statTable[caster][1] < skillCost(skill, caster)) {
			game.messenger.show("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u6280\u80fd\uff01", 0, true, false);
			return;
		}
		GameScreen.statTable[caster][1] -= skillCost(skill, caster);
		for (int k = 0; k < GameScreen.partyMembers.size(); k++) {
			int id = ((Unit) GameScreen.partyMembers.get(k)).id;
			if (k == game.selectedMember || skillValue(skill, 3) == 2) {
				GameScreen.statTable[id][0] += skillDamage(skill, caster);
				if (GameScreen.statTable[id][0] > GameScreen.statTable[id][6]) {
					GameScreen.statTable[id][0] = GameScreen.statTable[id][6];
				}
			}
		}
	}

	/**
	 * Splits any line wider than 200 px with wrapText and flattens the pieces into one array in
	 * the same order.
	 */
	String[] wrapLines(String[] lines) {
		ObjectList list = new ObjectList(10);
		for (int idx = 0; idx < lines.length; idx++) {
			if (GameScreen.smallFont.stringWidth(lines[idx]) > 200) {
				String[] pieces = GameScreen.wrapText(lines[idx], 200);
				for (int k = 0; k < pieces.length; k++) {
					list.add(pieces[k]);
				}
			} else {
				list.add(lines[idx]);
			}
		}
		String[] wrapped = new String[list.size];
		for (int idx = 0; idx < list.size; idx++) {
			wrapped[idx] = (String) list.get(idx);
		}
		return wrapped;
	}

	/**
	 * One row per wrapped line at (20, 20), 140 px wide, with the cursor hidden and input off, so
	 * the menu only displays.
	 */
	Menu makeResultMenu(String[] rawLines) {
		String[] lines = wrapLines(rawLines);
		Menu menu = new Menu(null, lines, 20, 20, lines.length, 1, 140);
		menu.reset();
		menu.layout();
		menu.visible = true;
		menu.hideCursor = true;
		menu.active = false;
		return menu;
	}

	/**
	 * Timed battle logic for the current state: gauges in 0, walking in 3, 5, 10 and 12, strikes
	 * in 4, 11 and 17, effects in 7 and 13, hit display in 8 and 9, results in 15. Afterwards
	 * every fighter ticks and frameCount advances, except in state 15.
	 */
	void updateFrame() {
		switch (state) {
		case 0:
			if (battleOver) {
				for (int k = 0; k < foeCount && foes[k].actionDone; k++) {
				}
				computeResult();
				break;
			}
			for (int idx = 0; idx < heroes.length; idx++) {
				Fighter fighter = heroes[idx];
				if (!fighter.dead) {
					if (fighter.animState != 0) {
						fighter.setAnimState(0);
					}
					// Turn gauge: each living member of heroes gains its speed,
					// statTable[idx][4], every frame. It acts once the gauge is within one step of
					// gaugeMax. With speed 12 the turn comes when progress passes 288, about 25
					// frames from empty. Members of heroes are checked before foes, so they win
					// ties, and at most one fighter starts a turn per frame.
					if (heroProgress[idx] > gaugeMax - GameScreen.statTable[idx][4]) {
						heroProgress[idx] = gaugeMax;
						tickHeroStatus(idx);
						// A hero under silence, magic lock or attack lock loses the turn: its
						// gauge empties and fills again from 0. disabledItem alone does not cost a
						// turn.
						if (heroes[idx].disabledMagic || heroes[idx].silenced
								|| heroes[idx].disabledAttack) {
							heroProgress[idx] = 0;
							// Returning ends this frame early, so no foe gauge advances on a frame
							// a hero's turn starts or is skipped.
							return;
						}
						actorIndex = idx;
						// With autoAttack on, the command menu is skipped. pickTarget makes a
						// plain attack on a random living member of foes.
						if (!autoAttack) {
							initCommandMenu();
							setState(1);
							return;
						} else {
							pickTarget();
							return;
						}
					}
					heroProgress[idx] += GameScreen.statTable[idx][4];
				}
			}
			for (int idx = 0; idx < foeCount; idx++) {
				Fighter fighter = foes[idx];
				if (!fighter.dead) {
					if (fighter.animState != 0)
						fighter.setAnimState(0);
					// Same gauge rule for foes, but speed comes from the fighter's own stats[4]
					// rather than statTable.
					if (foeProgress[idx] > gaugeMax - fighter.stats[4]) {
						foeProgress[idx] = gaugeMax;

						tickFoeStatus(idx);
						if (foes[idx].disabledMagic || foes[idx].silenced
								|| foes[idx].disabledAttack) {
							foeProgress[idx] = 0;
							// A foe's turn, taken or skipped, stops the loop, so later slots wait
							// one frame.
							break;
						}
						actorIndex = idx;
						enemyTurn();
						break;
					}
					foeProgress[idx] += fighter.stats[4];
				}
			}
			break;
		case 3:
			// The hero walks 20 px per frame in x toward a point 12 px right of the target,
			// snapping once within one step.
			int step = 20;
			int stepY = 0;
			int moveX = 1;
			int moveY = 1;
			if (heroes[actorIndex].x > foes[targetIndex].x + 12 + step) {
				heroes[actorIndex].x -= step;
			} else if (heroes[actorIndex].x < foes[targetIndex].x + 12 - step) {
				heroes[actorIndex].x += step;
			} else {
				heroes[actorIndex].x = foes[targetIndex].x + 12;
				moveX = 0;
			}
			int dist = Math
					.abs(foePositions[targetIndex][0] - heroPositions[actorIndex][0]) + 12;
			// The y step is scaled so both axes arrive together. From foes slot 0 (64,90) to
			// heroes slot 0 (166,154): dist = 102 + 12 = 114, dy = |90 - 154 - 6| = 70, step = 70
			// * 20 / 114 = 12. The dist == 0 test keeps the divisor nonzero.
			stepY = Math
					.abs(foePositions[targetIndex][1] - heroPositions[actorIndex][1] - 6)
					* step / (dist == 0 ? 2 : dist);
			if (heroes[actorIndex].y > foes[targetIndex].y + 6 + stepY) {
				heroes[actorIndex].y -= stepY;
			} else if (heroes[actorIndex].y < foes[targetIndex].y + 6 - stepY) {
				heroes[actorIndex].y += stepY;
			} else {
				heroes[actorIndex].y = foes[targetIndex].y + 6;
				moveY = 0;
			}
			// Arrival on both axes starts the strike: state 17 for a power strike, state 4
			// otherwise.
			if (moveX == 0 && moveY == 0) {
				if (powerMode) {
					setState(17);
					heroes[actorIndex].setAnimState(6);
				} else {
					setState(4);
					heroes[actorIndex].setAnimState(3);
				}
			}
			break;
		case 4:
			// An overlay hero's extra sprite plays step 0 over the target, moving one frame every
			// second call. The hit display starts only when both the hero and the sprite have
			// finished.
			if (heroes[actorIndex].hasOverlay) {
				if (!heroSprites[actorIndex].actionDone) {
					heroSprites[actorIndex].x = foePositions[targetIndex][0];
					heroSprites[actorIndex].y = foePositions[targetIndex][1] - 20;
					int frames = heroSprites[actorIndex].anim.steps[0].frameCount;
					if (heroSprites[actorIndex].frameIndex < frames - 1) {
						if (heroSprites[actorIndex].frameTick < 1) {
							heroSprites[actorIndex].frameTick++;
						} else {
							heroSprites[actorIndex].frameTick = 0;
							heroSprites[actorIndex].frameIndex++;
						}
					} else {
						heroSprites[actorIndex].frameIndex = 0;
						heroSprites[actorIndex].actionDone = true;
					}
				}
				if (heroes[actorIndex].actionDone && heroSprites[actorIndex].actionDone) {
					heroSprites[actorIndex].actionDone = false;
					setState(8);
				}
			} else {
				// Without an overlay, the hero's own strike animation finishing starts the hit
				// display.
				if (heroes[actorIndex].actionDone) {
					setState(8);
				}
			}
			break;
		case 5:
			// Walks the hero back home 20 px per frame, snapping once within a step.
			step = 20;
			if (heroes[actorIndex].x <= heroPositions[actorIndex][0] - step) {
				heroes[actorIndex].x += step;
			} else if (heroes[actorIndex].x >= heroPositions[actorIndex][0] + step) {
				heroes[actorIndex].x -= step;
			} else {
				heroes[actorIndex].x = heroPositions[actorIndex][0];
			}
			// With the position tables every heroes x exceeds every foes x (smallest gap 126 -
			// 104 = 22), so this divisor is never zero.
			stepY = Math.abs(heroPositions[actorIndex][1] - foePositions[targetIndex][1])
					* step
					/ (heroPositions[actorIndex][0] - foePositions[targetIndex][0]);
			if (heroes[actorIndex].y >= heroPositions[actorIndex][1] + stepY) {
				heroes[actorIndex].y -= stepY;
			} else if (heroes[actorIndex].y <= heroPositions[actorIndex][1] - stepY) {
				heroes[actorIndex].y += stepY;
			} else {
				heroes[actorIndex].y = heroPositions[actorIndex][1];
			}
			// Back home, the turn ends: gauge empty and idle animation.
			if (heroes[actorIndex].x == heroPositions[actorIndex][0]
					&& heroes[actorIndex].y == heroPositions[actorIndex][1]) {
				setState(0);
				heroProgress[actorIndex] = 0;
				heroes[actorIndex].setAnimState(0);
			}
			break;
		case 7:
		case 13:
			// Spell effects: updateAnim runs until frameCount passes animEnd, which prepareSkill
			// set. Then applySkillEffects applies the outcome once and changes state.
			if (frameCount <= animEnd) {
				updateAnim();
			} else {
				applySkillEffects(state);
			}
			break;
		case 8:
		case 9:
			// The hit display holds for 5 frames, the four quarter steps plus the remainder in
			// paint. It then routes by how the action began.
			if (frameCount == 5) {
				switch (previousState) {
				// Basic strike: overlay heroes never moved, so the turn ends here. Others walk
				// home in state 5.
				case 4:
					if (heroes[actorIndex].hasOverlay) {
						setState(0);
						heroProgress[actorIndex] = 0;
						heroes[actorIndex].setAnimState(0);
					} else {
						setState(5);
						heroes[actorIndex].setAnimState(2);
					}
					if (!foes[targetIndex].dead) {
						foes[targetIndex].setAnimState(0);
					} else {
						foes[targetIndex].setAnimState(7);
					}
					break;
				case 7:
					heroes[actorIndex].setAnimState(0);
					if (!healing) {
						if (!foes[targetIndex].dead) {
							foes[targetIndex].setAnimState(0);
						} else {
							foes[targetIndex].setAnimState(7);
						}
					}
					setState(0);
					heroProgress[actorIndex] = 0;
					break;
				case 11:
					if (foes[actorIndex].hasOverlay) {
						setState(0);
						foeProgress[actorIndex] = 0;
						foes[actorIndex].setAnimState(0);
					} else {
						setState(12);
						foes[actorIndex].setAnimState(2);
					}
					if (heroes[targetIndex].dead) {
						heroes[targetIndex].setAnimState(7);
					} else {
						heroes[targetIndex].setAnimState(0);
					}
					break;
				case 13:
					foes[actorIndex].setAnimState(0);
					if (!healing) {
						if (heroes[targetIndex].dead) {
							heroes[targetIndex].setAnimState(7);
						} else {
							heroes[targetIndex].setAnimState(0);
						}
					}
					setState(0);
					foeProgress[actorIndex] = 0;
					break;
				case 17:
					powerMode = false;
					if (heroes[actorIndex].hasOverlay) {
						setState(0);
						heroProgress[actorIndex] = 0;
						heroes[actorIndex].setAnimState(0);
					} else {
						setState(5);
						heroes[actorIndex].setAnimState(2);
					}
					if (!foes[targetIndex].dead) {
						foes[targetIndex].setAnimState(0);
					} else {
						foes[targetIndex].setAnimState(7);
					}
					break;
				default:
					break;
				}
			}
			break;
		case 10:
			// Mirror of state 3 for a foe: it stops 12 px left of and 6 px above the hero.
			step = 20;
			stepY = 0;
			moveX = 1;
			moveY = 1;
			if (foes[actorIndex].x > heroes[targetIndex].x - 12 + step) {
				foes[actorIndex].x -= step;
			} else if (foes[actorIndex].x < heroes[targetIndex].x - 12 - step) {
				foes[actorIndex].x += step;
			} else {
				foes[actorIndex].x = heroes[targetIndex].x - 12;
				moveX = 0;
			}
			// From foe slot 0 to hero slot 0, dist = 102 - 12 = 90 and dy = |90 - 154 - 6| = 70,
			// so stepY = 70 * 20 / 90 = 15.
			dist = Math.abs(foePositions[actorIndex][0] - heroPositions[targetIndex][0]) - 12;
			stepY = Math.abs(foePositions[actorIndex][1]
					- heroPositions[targetIndex][1] - 6)
					* step / (dist == 0 ? 2 : dist);
			if (foes[actorIndex].y > heroes[targetIndex].y - 6 + stepY) {
				foes[actorIndex].y -= stepY;
			} else if (foes[actorIndex].y < heroes[targetIndex].y - 6 - stepY) {
				foes[actorIndex].y += stepY;
			} else {
				foes[actorIndex].y = heroes[targetIndex].y - 6;
				moveY = 0;
			}

			if (moveX == 0 && moveY == 0) {
				// On arrival the foe strikes in state 11, which paint draws in front of the hero.
				setState(11);
				foes[actorIndex].setAnimState(3);
			}
			break;
		case 11:
			// Mirror of state 4: a foe's overlay plays over the hero and state 9 starts when both
			// animations are done.
			if (foes[actorIndex].hasOverlay) {
				if (!foeSprites[actorIndex].actionDone) {
					foeSprites[actorIndex].x = heroPositions[targetIndex][0];
					foeSprites[actorIndex].y = heroPositions[targetIndex][1] - 20;
					int frames = foeSprites[actorIndex].anim.steps[0].frameCount;
					if (foeSprites[actorIndex].frameIndex < frames - 1) {
						if (foeSprites[actorIndex].frameTick < 1) {
							foeSprites[actorIndex].frameTick++;
						} else {
							foeSprites[actorIndex].frameTick = 0;
							foeSprites[actorIndex].frameIndex++;
						}
					} else {
						foeSprites[actorIndex].frameIndex = 0;
						foeSprites[actorIndex].actionDone = true;
					}
				}

				if (foes[actorIndex].actionDone && foeSprites[actorIndex].actionDone) {
					foeSprites[actorIndex].actionDone = false;
					setState(9);
				}
			} else {
				if (foes[actorIndex].actionDone) {
					setState(9);
				}
			}
			break;
		case 12:
			// The foe walks back leftward only, since it approached rightward from its home slot.
			step = 20;
			if (foes[actorIndex].x >= foePositions[actorIndex][0] + step) {
				foes[actorIndex].x -= step;
			} else {
				foes[actorIndex].x = foePositions[actorIndex][0];
			}
			// The y step is scaled by the x distance less the foe's width, so both axes reach home
			// at about the same time.
			stepY = Math.abs(foePositions[actorIndex][1]
					- heroPositions[targetIndex][1])
					* step
					/ (heroPositions[targetIndex][0] - foePositions[actorIndex][0] - foes[actorIndex].anim.width);
			if (foes[actorIndex].y >= foePositions[actorIndex][1] + stepY) {
				foes[actorIndex].y -= stepY;
			} else if (foes[actorIndex].y <= foePositions[actorIndex][1] - stepY) {
				foes[actorIndex].y += stepY;
			} else {
				foes[actorIndex].y = foePositions[actorIndex][1];
			}
			if (foes[actorIndex].x == foePositions[actorIndex][0]
					&& foes[actorIndex].y == foePositions[actorIndex][1]) {
				setState(0);
				foeProgress[actorIndex] = 0;
				foes[actorIndex].setAnimState(0);
			}
			break;
		case 14:
			// Bobs the page arrow offset through 0 to 4, then back to 0.
			if (game.pageArrowOffset++ > 3)
				game.pageArrowOffset = 0;
			break;
		case 15:
			showResult();
			break;
		case 17:
			// Power strike: energy is held at 0 for every frame of this state. skipEnergyGain makes the
			// next damage display skip the energy gain it would otherwise grant.
			GameScreen.statTable[heroes[actorIndex].id][5] = 0;
			skipEnergyGain = true;
			if (heroes[actorIndex].hasOverlay) {
				if (!heroSprites[actorIndex].actionDone) {
					heroSprites[actorIndex].x = foePositions[targetIndex][0];
					heroSprites[actorIndex].y = foePositions[targetIndex][1] - 10;
					int frames = heroSprites[actorIndex].anim.steps[0].frameCount;
					if (heroSprites[actorIndex].frameIndex < frames - 1) {
						if (heroSprites[actorIndex].frameTick < 1) {
							heroSprites[actorIndex].frameTick++;
						} else {
							heroSprites[actorIndex].frameTick = 0;
							heroSprites[actorIndex].frameIndex++;
						}
					} else {
						heroSprites[actorIndex].frameIndex = 0;
						// The overlay of a power strike keeps looping step 0 until frameCount
						// passes 9, so it plays for at least ten frames.
						if (frameCount > 9)
							heroSprites[actorIndex].actionDone = true;
					}
				}

				if (heroes[actorIndex].actionDone && heroSprites[actorIndex].actionDone) {
					heroSprites[actorIndex].actionDone = false;
					setState(8);
				}
			} else {
				if (heroes[actorIndex].actionDone) {
					setState(8);
				}
			}
			break;
		default:
			break;
		}

		// Fighters stop animating and frameCount is left alone during results, where showResult
		// counts down.
		if (state != 15) {
			for (int idx = 0; idx < heroes.length; idx++) {
				heroes[idx].tick();
			}
			for (int idx = 0; idx < foeCount; idx++) {
				foes[idx].tick();
			}
			frameCount++;
		}
	}
}
