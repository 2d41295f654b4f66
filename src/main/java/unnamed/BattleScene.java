package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene {

	int expBoost;
	int goldBoost;
	static byte state;
	static byte previousState;
	/**
	 * Screen positions for slots 0..2. Party slots sit upper-left and enemies slots lower-right. A
	 * slot index must stay below 3.
	 */
	static int[][] partyPositions = { { 64, 90 }, { 24, 110 }, { 104, 70 } };
	static int[][] enemyPositions = { { 166, 154 }, { 126, 174 }, { 206, 134 } };
	/**
	 * Length of the turn gauge. paintTimeline maps 0..300 onto a 100-px track.
	 */
	final int gaugeMax = 300;
	static int sharedCounter;
	final static String[] battleMenuLabels = { "\u653b\u51fb", "\u9b54\u6cd5", "\u6280\u80fd",
			"\u81ea\u52a8", "\u7269\u54c1", "\u9003\u8dd1" };

	byte[][] skillLists;
	byte[] skillCounts;
	byte targetType;
	int actionType;
	int phase;
	int actorIndex;
	int activeIndex;
	int[] enemyProgress;
	int[] partyProgress;
	int enemyCount;
	int aliveCount;
	int[] monsterSkills;
	int chosenIndex;
	int partySize;
	int rewardSlot;
	int lastExp;
	private int hitCount;
	int counterRate;
	int lowHpPercent;
	int healAmount;
	int triggerMode;
	int maxHits;
	int escapeTurns;
	int turnCount;
	int expOverride;
	int stageId;
	int damage;
	int savedStat6;
	int savedStat2;
	int savedStat3;
	int savedStat4;
	boolean restoreStats;
	private int frameCount;
	private int animEnd;

	static Image fightMenuIcon;
	Image scheduleImage;
	Image signImage;
	Image backgroundImage;
	Image[] stateImages;

	int[] enemyIds;
	int[] goldCollectible;
	int[] savedFieldJ;
	int[] savedFieldK;
	boolean escaped = false;
	boolean targetEnemy;
	boolean randomParty;
	boolean battleWon;
	boolean powerMode = false;
	boolean flashWhite;
	boolean flashBackground;
	boolean flashRed;
	boolean hideBackground;
	private boolean criticalHit;
	static boolean battleFlag;
	private boolean attacking;
	private boolean defending;
	private boolean targetAll;
	boolean battleOver;
	boolean autoAttack;

	static int skillTotal;
	static short[][] skillData;
	/**
	 * Lines queued here appear as the last result page after a win. computeResult empties the
	 * queue.
	 */
	static ObjectList messageQueue = new ObjectList(3);
	private String[] resultLinesWin;
	private String[] resultLines;
	private String[] resultLinesExp;
	String dummyText;
	String spareText;
	String endMessage;
	String backgroundName;
	static final String[] playerKeys = { "player0" };

	Menu commandMenu;
	Menu magicMenu;
	Menu resultMenu;
	Fighter[] party;
	static Fighter[] enemies;
	Fighter[] enemySprites;
	Fighter[] partySprites;

	Effect[] effectsArray;
	Effect effectA;
	GameScreen game;
	static String[] heroNames = { "\u8d1d\u62c9\u8fbe", "\u5df4\u7279", "\u5361\u62c9" };
	boolean skipDrain = false;
	int targetX;
	int targetY;
	int moveDX;
	int moveDY;
	int magicIndex;

	/**
	 * expBoost 1 makes computeResult multiply exp by 10. lastExp seeds the stage fighter's 20% exp
	 * chain.
	 */
	public BattleScene(GameScreen game) {
		goldBoost = 0;
		expBoost = 1;
		skillCounts = new byte[3];
		goldCollectible = new int[5];
		this.game = game;
		lastExp = 100;
	}

	/**
	 * Sets up a battle. stage 0 is a random encounter against 2 or 3 random fighters. Any other
	 * value fixes party[0] to Fighter(stage) and keeps the partySize set before the call.
	 */
	void enter(int stage) {
		game.inBattle = true;

		// Images load only when absent, so re-entering reuses them. exitBattle drops them.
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
		// enemies mirrors effectPool, which may hold at most 3 units because enemyPositions has 3
		// rows. fieldJ and fieldK are saved by index for exitBattle.
		int unitCount = GameScreen.effectPool.size();
		savedFieldJ = new int[unitCount];
		savedFieldK = new int[unitCount];
		enemyProgress = new int[unitCount];
		enemyCount = unitCount;
		enemies = new Fighter[unitCount];
		enemySprites = new Fighter[unitCount];
		for (int idx = 0; idx < unitCount; idx++) {
			Unit unit = (Unit) GameScreen.effectPool.get(idx);
			savedFieldJ[idx] = unit.fieldJ;
			savedFieldK[idx] = unit.fieldK;
			unit.reset();
			// Evicts this slot's action resources so the new Fighter loads its own.
			GameScreen.imageCache.remove("/action/r" + idx + ".p");
			GameScreen.imageCache.remove("/action/r" + idx + ".a");
			// In fastMode, slot 0 plays id 0 with the "player0" animation, and the r3 resources
			// are evicted too.
			if (GameScreen.fastMode && idx == 0) {
				GameScreen.imageCache.remove("/action/r3.p");
				GameScreen.imageCache.remove("/action/r3.a");
				enemies[0] = new Fighter(0);
				enemies[0].anim = GameScreen.loadActionAnim("player0", playerKeys);
			} else {
				enemies[idx] = new Fighter(unit.id);
			}
			if (enemies[idx].hasSprite) {
				// The overlay fighter's id is spriteBase + spriteNum - 1, so spriteNum starts at
				// 1.
				enemySprites[idx] = new Fighter(Fighter.spriteBase + enemies[idx].spriteNum - 1);
			}
			enemies[idx].x = enemyPositions[idx][0];
			enemies[idx].y = enemyPositions[idx][1];
			enemyProgress[idx] = 0;
		}

		if (stage == 0) {
			rewardSlot = -1;
			stageId = 0;
			randomParty = true;
			// abs(nextInt() % 2) is 0 or 1, giving 2 or 3.
			partySize = Math.abs(GameScreen.random.nextInt() % 2) + 2;
		} else {
			randomParty = false;
			stageId = stage;
			lowHpPercent = 25;
		}

		aliveCount = partySize;
		// Always 3 slots, so skill 24 can fill empty ones later.
		party = new Fighter[3];
		partySprites = new Fighter[3];
		for (int idx = 0; idx < partySize; idx++) {
			if (idx != 0 || randomParty) {
				int abs = Math.abs(GameScreen.random.nextInt() % enemyIds.length);
				party[idx] = new Fighter(enemyIds[abs]);
			} else {
				party[0] = new Fighter(stageId);
				// Stage 4 keeps its fighter's stats across fights. The first entry records them;
				// later entries (restoreStats) apply them with HP full at the saved max.
				if (stageId == 0x04) {
					if (!restoreStats) {
						savedStat6 = party[0].stats[6];
						savedStat2 = party[0].stats[2];
						savedStat3 = party[0].stats[3];
						savedStat4 = party[0].stats[4];
					} else {
						party[0].stats[6] = party[0].stats[0] = savedStat6;
						party[0].stats[2] = savedStat2;
						party[0].stats[3] = savedStat3;
						party[0].stats[4] = savedStat4;
					}
				}
			}
			party[idx].x = partyPositions[idx][0];
			party[idx].y = partyPositions[idx][1];
			if (party[idx].hasSprite) {
				partySprites[idx] = new Fighter(Fighter.spriteBase + party[idx].spriteNum - 1);
			}
		}

		partyProgress = new int[3];
		game.messenger.setState(2);
		GameScreen.canvasState = 15;
		// state is set directly, not through setState, so previousState keeps its old value.
		state = 0;
		game.backdrop.tiles = null;
		game.backdrop.layer = null;
	}

	void clearFlags() {
		flashWhite = false;
		flashRed = false;
		flashBackground = false;
		hideBackground = false;
	}

	/**
	 * Six rows, one per battleMenuLabels entry, placed against the right edge. Row height is a
	 * sixth of the icon height plus 6, and the cursor wraps.
	 */
	void initCommandMenu() {
		commandMenu = new Menu(null, battleMenuLabels, 240 - fightMenuIcon.getWidth(), 15, 6, 1,
				fightMenuIcon.getWidth() + 10);
		commandMenu.rowHeight = fightMenuIcon.getHeight() / 6 + 6;
		commandMenu.init();
		commandMenu.wrapCursor = true;
	}

	void paint(Graphics graphics) {
		// Everything above the status panels is clipped to the background's height.
		graphics.setClip(0, 0, 240, backgroundImage.getHeight());
		if (flashBackground)
			graphics.setColor(GameScreen.backgroundColor);
		else if (flashRed) {
			graphics.setColor(GameScreen.colorRed);
		} else if (flashWhite) {
			graphics.setColor(GameScreen.colorWhite);
		}
		// When the background is hidden, the area is filled with whichever flash color was chosen.
		// If no flash flag is on, the last color set on graphics is used.
		if (!hideBackground) {
			graphics.drawImage(backgroundImage, 0, 0, 0);
		} else {
			graphics.fillRect(0, 0, 240, 320);
		}
		graphics.setFont(GameScreen.smallFont);
		paintTimeline(graphics);
		for (int idx = 0; idx < partySize; idx++) {
			// In state 11 the attacker and its target are skipped here and drawn after both loops,
			// so they appear on top.
			if (state == 11 && idx == actorIndex) {
				continue;
			}
			// A dead member is still drawn until its death animation has finished (actionDone).
			if (!party[idx].dead || !party[idx].actionDone) {
				party[idx].draw(graphics);
				// statusTimers 3..6 map to stateImages 0..3, drawn above the fighter's head.
				for (int k = 3; k < 7; k++) {
					if (party[idx].statusTimers[k] > 0) {
						paintSprite(graphics, k - 3, party[idx].x, party[idx].y
								- party[idx].anim.parts[0].frame.height);
					}
				}
			}
			if (party[idx].hasSprite) {
				if (party[idx].animState == 3) {
					partySprites[idx].draw(graphics);
				}
			}
		}
		for (int idx = 0; idx < enemies.length; idx++) {
			if (state == 11 && idx == activeIndex) {
				continue;
			}
			enemies[idx].draw(graphics);
			for (int k = 3; k < 7; k++) {
				if (enemies[idx].statusTimers[k] > 0 && !enemies[idx].dead) {
					paintSprite(graphics, k - 3, enemies[idx].x,
							enemies[idx].y - enemies[idx].anim.parts[0].frame.height);
				}
			}
			if (enemies[idx].hasSprite) {
				if (enemies[idx].animState == 3 || enemies[idx].animState == 6) {
					enemySprites[idx].draw(graphics);
				}
			}
		}
		if (state == 11) {
			enemies[activeIndex].draw(graphics);
			party[actorIndex].draw(graphics);
			if (party[actorIndex].hasSprite) {
				if (party[actorIndex].animState == 3) {
					partySprites[actorIndex].draw(graphics);
				}
			}
		}
		paintParty(graphics);

		switch (state) {
		case 1:
			commandMenu.draw(graphics);
			break;
		case 2:
			if (targetEnemy) {
				GameScreen.drawImageClipped(graphics, GameScreen.arrowDown,
						enemyPositions[activeIndex][0] - (GameScreen.arrowDown.getWidth() >> 1),
						enemyPositions[activeIndex][1] - enemies[activeIndex].anim.parts[0].frame.height
								- GameScreen.arrowDown.getHeight(), 0, 0,
						GameScreen.arrowDown.getWidth(), GameScreen.arrowDown.getHeight());
			} else {
				GameScreen.drawImageClipped(graphics, GameScreen.arrowDown,
						partyPositions[activeIndex][0] - (GameScreen.arrowDown.getWidth() >> 1),
						partyPositions[activeIndex][1] - party[activeIndex].anim.parts[0].frame.height
								- GameScreen.arrowDown.getHeight(), 0, 0,
						GameScreen.arrowDown.getWidth(), GameScreen.arrowDown.getHeight());
			}
			break;
		case 4:
			if (criticalHit) {
				// Critical-hit flash: full-screen white on frames 1 and 4 only.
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
			if (game.dialog != null) {
				game.dialog.draw(graphics, 125, 125, 0xffff, -1);
			}
			break;
		case 7:
		case 13:
			paintEffect(graphics, state);
			break;
		case 8:
			paintDamage(graphics);
			break;
		case 9:
			paintHeal(graphics);
			break;
		case 15:
			if (resultMenu != null) {
				resultMenu.visible = true;
				resultMenu.draw(graphics);
			}
			break;
		case 18:
			paintSkillBar(graphics);
			break;
		default:
			break;
		}

		if (autoAttack) {
			// The hint blinks, shown for 5 of every 10 frames. The x expression is (240 - width)
			// >> 1, because - binds tighter than >>, which centers the text.
			if (frameCount % 10 < 5) {
				String text = "\u53f3\u8f6f\u952e\u53d6\u6d88\u81ea\u52a8\u653b\u51fb";
				GameScreen.drawOutlinedText(graphics, text, 240 - GameScreen.smallFont.stringWidth(text) >> 1, 320
						- GameScreen.fontHeight - 32, -1, GameScreen.colorRed, GameScreen.smallFont);
			}
		}
	}

	void paintSkillBar(Graphics graphics) {
		GameScreen.drawStretchedFrame(graphics, GameScreen.bgFrame, GameScreen.originX, GameScreen.originY2,
				GameScreen.screenWidth, 7 * game.imgScrollIcon.getHeight() + 6, false);
		game.drawItemTable(graphics, GameScreen.originY2 + 3, 6);
	}

	void paintSprite(Graphics graphics, int index, int x, int y) {
		int width = stateImages[index].getWidth();
		int height = stateImages[index].getHeight();
		// The icon is centered on x, with its bottom edge 5 px above y.
		int left = x - (width >> 1);
		int top = y - height - 5;
		graphics.setClip(left, top, width, height);
		graphics.drawImage(stateImages[index], left, top, 0);
	}

	void paintDamage(Graphics graphics) {
		String text = "";
		int color = 0;
		if (attacking) {
			text = "+" + healAmount;
			color = GameScreen.colorGreen;
		}
		if (defending) {
			text = "-" + damage;
			color = GameScreen.colorRed;
		}
		int textWidth = GameScreen.smallFont.stringWidth(text) >> 1;
		// Damage is applied across several paints: damage / 4 per frame while frameCount < 5, then
		// damage - 4 * (damage / 4) on later frames. For damage 10 that is 2 per early frame and 2
		// afterwards.
		int animStep = damage / 4;
		if (attacking) {
			animStep = healAmount / 4;
		}
		for (int idx = 0; idx < partySize; idx++) {
			if (!party[idx].dead) {
				if (targetAll)
					activeIndex = idx;
				int textX = partyPositions[activeIndex][0] - textWidth;
				int textY = partyPositions[activeIndex][1] - party[activeIndex].anim.parts[0].frame.height;
				GameScreen.drawOutlinedText(graphics, text, textX, textY - frameCount, -1, color,
						GameScreen.smallFont);
				if (attacking) {
					if (frameCount < 5)
						party[activeIndex].stats[0] += animStep;
					else
						party[activeIndex].stats[0] += (healAmount - (animStep * 4));
	
					if (party[activeIndex].stats[0] > party[activeIndex].stats[6]) {
						party[activeIndex].stats[0] = (party[activeIndex].stats[6]);
					}
				}
	
				if (defending) {
					// A target with disabledAttack set loses no HP from this hit. The flag is
					// cleared, and the attacker still gains energy.
					if (!party[activeIndex].dead && party[activeIndex].disabledAttack) {
						party[activeIndex].disabledAttack = false;
						if (GameScreen.elapsedFrames == 0) {
							// The attacker's energy (stat 5) grows by 5, 10 or 25 for
							// elapsedFrames 0, 1 or 2, capped at 100. The skill command needs
							// exactly 100.
							GameScreen.statTable[enemies[actorIndex].id][5] += 5;
						} else if (GameScreen.elapsedFrames == 1) {
							GameScreen.statTable[enemies[actorIndex].id][5] += 10;
						} else if (GameScreen.elapsedFrames == 2) {
							GameScreen.statTable[enemies[actorIndex].id][5] += 25;
						}
						if (GameScreen.statTable[enemies[actorIndex].id][5] > 100) {
							GameScreen.statTable[enemies[actorIndex].id][5] = 100;
						}
					} else {
						if (frameCount < 5)
							party[activeIndex].stats[0] -= animStep;
						else {
							party[activeIndex].stats[0] -= (damage - (animStep * 4));
							// skipDrain is set by the power strike (state 17), which has just
							// emptied the energy. Skipping here keeps that strike from refilling
							// it.
							if (skipDrain) {
								skipDrain = false;
							} else {
								if (GameScreen.elapsedFrames == 0) {
									GameScreen.statTable[enemies[actorIndex].id][5] += 5;
								} else if (GameScreen.elapsedFrames == 1) {
									GameScreen.statTable[enemies[actorIndex].id][5] += 10;
								} else if (GameScreen.elapsedFrames == 2) {
									GameScreen.statTable[enemies[actorIndex].id][5] += 25;
								}
								if (GameScreen.statTable[enemies[actorIndex].id][5] > 100) {
									GameScreen.statTable[enemies[actorIndex].id][5] = 100;
								}
							}
						}
	
						// dead is checked first, so aliveCount drops only once per fighter even
						// though this runs on every paint.
						if (!party[activeIndex].dead && party[activeIndex].stats[0] <= 0) {
							party[activeIndex].dead = true;
							party[activeIndex].setAnimState(7);
							aliveCount--;
						}
					}
					party[activeIndex].setAnimState(5);
				}
				// The HP bar scales to width + 10 px: width 30 at 50 of 100 HP gives 20 px.
				// stats[6] is max HP and must be nonzero.
				int barWidth = ((party[activeIndex].anim.width + 10) * party[activeIndex].stats[0])
						/ party[activeIndex].stats[6];
				graphics.setColor(0x00ffff00);
				graphics.setClip(partyPositions[activeIndex][0] - (party[activeIndex].anim.width >> 1) - 6,
						textY - 8, (party[activeIndex].anim.width + 12), 8);
				graphics.drawRoundRect(partyPositions[activeIndex][0] - (party[activeIndex].anim.width >> 1) - 6,
						textY - 8, (party[activeIndex].anim.width + 11), 7, 3, 3);
				graphics.setColor(0x00ff0000);
				graphics.fillRoundRect(partyPositions[activeIndex][0] - (party[activeIndex].anim.width >> 1)
						- 5, textY - 7, barWidth, 6, 2, 2);
				// aliveCount counts living members of party. When it reaches 0 the battle is won.
				if (aliveCount <= 0) {
					battleWon = true;
					battleOver = true;
					return;
				}
				// A single-target hit stops after the first living member, keeping the activeIndex
				// chosen during targeting. With targetAll, activeIndex walks over every living
				// member.
				if (!targetAll) {
					return;
				}
			}
		}
	}

	void paintHeal(Graphics graphics) {
		String text = "";
		int color = GameScreen.colorRed;

		if (attacking) {
			text = "+" + damage;
			color = GameScreen.colorGreen;
		}
		if (defending) {
			text = "-" + damage;
		}

		// Same per-frame split as paintDamage. HP here is written to GameScreen.statTable by
		// fighter id, which outlives this scene.
		int animStep = damage / 4;
		int textWidth = GameScreen.smallFont.stringWidth(text) >> 1;

		for (int idx = 0; idx < enemies.length; idx++) {
			if (!enemies[idx].dead) {
				if (targetAll)
					activeIndex = idx;
				GameScreen.drawOutlinedText(graphics, text, enemyPositions[activeIndex][0] - textWidth,
						enemyPositions[activeIndex][1] - enemies[activeIndex].anim.parts[0].frame.height
								- frameCount, -1, color, GameScreen.smallFont);

				if (defending) {
					if (!enemies[activeIndex].dead && enemies[activeIndex].disabledAttack) {
						enemies[activeIndex].disabledAttack = false;
					} else {
						if (frameCount < 5)
							GameScreen.statTable[enemies[activeIndex].id][0] -= animStep;
						else {
							GameScreen.statTable[enemies[activeIndex].id][0] -= (damage - (animStep * 4));
							// The fighter being hit also gains energy, at a lower rate: 3, 6 or 15
							// for elapsedFrames 0, 1 or 2, capped at 100.
							if (GameScreen.elapsedFrames == 0) {
								GameScreen.statTable[enemies[activeIndex].id][5] += 3;
							} else if (GameScreen.elapsedFrames == 1) {
								GameScreen.statTable[enemies[activeIndex].id][5] += 6;
							} else if (GameScreen.elapsedFrames == 2) {
								GameScreen.statTable[enemies[activeIndex].id][5] += 15;
							}
							if (GameScreen.statTable[enemies[activeIndex].id][5] > 100) {
								GameScreen.statTable[enemies[activeIndex].id][5] = 100;
							}
						}
						// HP is clamped to 0, and enemyCount drops once per fighter.
						if (!enemies[activeIndex].dead
								&& GameScreen.statTable[enemies[activeIndex].id][0] <= 0) {
							GameScreen.statTable[enemies[activeIndex].id][0] = 0;
							enemies[activeIndex].dead = true;
							enemies[activeIndex].setAnimState(7);
							enemyCount--;
						}
					}
					enemies[activeIndex].setAnimState(5);
				}
				if (attacking) {
					if (frameCount < 5) {
						GameScreen.statTable[enemies[activeIndex].id][0] += animStep;
					} else {
						GameScreen.statTable[enemies[activeIndex].id][0] += (damage - (animStep * 4));
					}
					if (GameScreen.statTable[enemies[activeIndex].id][0] > GameScreen.statTable[enemies[activeIndex].id][6]) {
						GameScreen.statTable[enemies[activeIndex].id][0] = (GameScreen.statTable[enemies[activeIndex].id][6]);
					}
				}

				if (actionType == 22) {
					if (frameCount < 5) {
						GameScreen.statTable[enemies[activeIndex].id][1] = 0;
					} else {
						GameScreen.statTable[enemies[activeIndex].id][1] = 0;
					}
				}

				// Once every member of enemies is down the battle ends. battleWon stays false, so
				// computeResult takes the loss path.
				if (enemyCount <= 0) {
					enemyCount = 0;
					battleOver = true;
					return;
				}

				if (!targetAll)
					return;
			}
		}
	}

	/**
	 * Prepares an action in four steps. It rolls or computes damage, then evicts cached action
	 * resources and releases earlier effects so the new ones load fresh. It places the effect for
	 * skill id target and sets animEnd, the last frame updateAnim plays.
	 */
	void resolveAttack(int target) {
		if (defending) {
			int type = 0;

			if (state == 13) {
				type = 1;
			}
			rollDamage(type);
		} else if (attacking) {
			damage = (skillDamage(target, enemies[actorIndex].id) * (100 + GameScreen.random.nextInt() % 5) / 100);
		}
		for (int k = 0; k < Effect.effectExtra.length; k++) {
			GameScreen.imageCache.remove("/action/" + Effect.effectTypes[k] + ".p");
			GameScreen.imageCache.remove("/action/" + Effect.effectExtra[k] + ".a");
		}

		if (effectA != null) {
			effectA.release();
			effectA = null;
		}

		if (effectsArray != null) {
			for (int k = 0; k < effectsArray.length; k++) {
				effectsArray[k].release();
			}
			effectsArray = null;
		}

		if (targetAll) {
			activeIndex = 0;
		}

		int targetX;
		int targetY;
		Fighter fighter;
		// In state 13 the caster is in party, so targetEnemy points the other way from state 7:
		// true means a member of party.
		if (state == 13) {
			if (targetEnemy) {
				fighter = party[activeIndex];
				targetX = partyPositions[activeIndex][0];
				targetY = partyPositions[activeIndex][1] - fighter.anim.parts[0].frame.height;
			} else {
				fighter = enemies[activeIndex];
				targetX = enemyPositions[activeIndex][0];
				targetY = enemyPositions[activeIndex][1];
			}

		} else if (targetEnemy) {
			fighter = enemies[activeIndex];
			targetX = enemyPositions[activeIndex][0];
			targetY = enemyPositions[activeIndex][1] - fighter.anim.parts[0].frame.height;
		} else {
			fighter = party[activeIndex];
			targetX = partyPositions[activeIndex][0];
			targetY = partyPositions[activeIndex][1];
		}

		switch (target) {
		case 0:
			if (effectA == null) {
				effectA = new Effect(0, 2);
			}
			// Scripted effects 0, 10, 11 and 16 use fixed animEnd values (84, 15, 22, 54) that
			// cover the frame numbers updateAnim switches on. They keep the target in
			// this.targetX/targetY for the final jump.
			animEnd = 84;
			effectA.x = 115;
			effectA.y = 135;
			this.targetX = targetX;
			this.targetY = targetY;
			break;
		case 1:
			if (effectA == null) {
				effectA = new Effect(1, 0);
			}

			animEnd = effectA.animation.steps[0].frame - 1;
			effectA.animIndex = 0;
			effectA.x = targetX;
			effectA.y = targetY;
			break;
		case 2:
			if (effectA == null) {
				if (state == 7) {
					effectA = new Effect(0, 11);
					effectA.x = 100;
					effectA.y = 100;
				} else {
					effectA = new Effect(0, 12);
					effectA.x = 140;
					effectA.y = 150;
				}
			}
			animEnd = effectA.animation.steps[11].frame - 1;
			this.targetX = targetX;
			this.targetY = targetY;
			break;
		case 3:
		case 4:
		case 14:
		case 15:
		case 17:
			if (effectA == null) {
				effectA = new Effect(target, 0);
			}

			animEnd = effectA.animation.steps[0].frame - 1;
			effectA.animIndex = 0;
			effectA.x = targetX;
			effectA.y = targetY;
			break;
		case 5:
			if (effectA == null) {
				effectA = new Effect(5, 0);
			}

			animEnd = effectA.animation.steps[0].frame - 1;
			effectA.animIndex = 0;
			effectA.x = targetX;
			effectA.y = targetY;
			break;
		case 6:
			if (effectA == null) {
				effectA = new Effect(6, 0);
			}

			animEnd = effectA.animation.steps[0].frame - 1;
			effectA.animIndex = 0;
			effectA.x = targetX;
			effectA.y = targetY + 30;
			break;
		case 7:
			// Group effects create one Effect per slot 0..2 whatever the side's size. paintEffect
			// draws only those over living fighters.
			effectsArray = new Effect[3];

			for (int k = 0; k < 3; k++) {
				effectsArray[k] = new Effect(4, 0);
				effectsArray[k].animIndex = 0;
				if (state == 13) {
					effectsArray[k].x = partyPositions[k][0];
					effectsArray[k].y = partyPositions[k][1] - fighter.anim.parts[0].frame.height;
				} else {
					effectsArray[k].x = enemyPositions[k][0];
					effectsArray[k].y = enemyPositions[k][1] - fighter.anim.parts[0].frame.height;
				}
			}
			animEnd = effectsArray[0].animation.steps[0].frame - 1;
			break;
		case 8:
			effectsArray = new Effect[3];

			for (int k = 0; k < 3; k++) {
				effectsArray[k] = new Effect(8, 0);
				effectsArray[k].animIndex = 0;
				if (state == 7) {
					effectsArray[k].x = partyPositions[k][0];
					effectsArray[k].y = partyPositions[k][1];
				} else {
					effectsArray[k].x = enemyPositions[k][0];
					effectsArray[k].y = enemyPositions[k][1];
				}
			}

			animEnd = effectsArray[0].animation.steps[0].frame - 1;
			break;
		case 9:
			if (effectA == null) {
				effectA = new Effect(9, 0);
			}

			animEnd = effectA.animation.steps[0].frame - 1;
			effectA.animIndex = 0;
			effectA.x = targetX;
			effectA.y = targetY;
			break;
		case 10:
			if (effectA == null) {
				effectA = new Effect(10, 0);
			}
			animEnd = 15;
			effectA.x = 100;
			effectA.y = 135;
			this.targetX = targetX;
			this.targetY = targetY;
			break;
		case 11:
			if (effectA == null) {
				effectA = new Effect(11, 0);
			}

			animEnd = 22;
			if (state == 7) {
				effectA.x = enemyPositions[actorIndex][0];
				effectA.y = enemyPositions[actorIndex][1];
			} else {
				effectA.x = partyPositions[actorIndex][0];
				effectA.y = partyPositions[actorIndex][1];
			}
			this.targetX = targetX;
			this.targetY = targetY;
			break;
		case 12:
			if (effectA == null) {
				effectA = new Effect(12, 0);
			}

			animEnd = effectA.animation.steps[0].frame - 1;
			effectA.x = targetX;
			effectA.y = targetY;
			break;
		case 13:
			effectsArray = new Effect[3];

			for (int k = 0; k < 3; k++) {
				effectsArray[k] = new Effect(12, 0);
				effectsArray[k].animIndex = 0;
				if (state == 7) {
					effectsArray[k].x = partyPositions[k][0];
					effectsArray[k].y = partyPositions[k][1];
				} else {
					effectsArray[k].x = enemyPositions[k][0];
					effectsArray[k].y = enemyPositions[k][1];
				}
			}
			animEnd = effectsArray[0].animation.steps[0].frame - 1;
			break;
		case 16:
			if (effectA == null) {
				effectA = new Effect(16, 0);
			}
			animEnd = 54;
			effectA.x = 100;
			effectA.y = 135;
			this.targetX = targetX;
			this.targetY = targetY;
			break;
		case 18:
			if (effectA == null) {
				effectA = new Effect(18, 0);
			}

			animEnd = effectA.animation.steps[0].frame - 1;
			effectA.x = targetX;
			effectA.y = targetY;
			break;
		case 19:
			if (effectA == null) {
				effectA = new Effect(target, 0);
			}

			animEnd = effectA.animation.steps[0].frame - 1;
			effectA.x = targetX;
			effectA.y = targetY + fighter.anim.parts[0].frame.height;
			break;
		case 20:
			effectsArray = new Effect[3];
			for (int k = 0; k < 3; k++) {
				effectsArray[k] = new Effect(20, 0);
				effectsArray[k].animIndex = 0;
				if (state == 7) {
					effectsArray[k].x = partyPositions[k][0];
					effectsArray[k].y = partyPositions[k][1];
				} else {
					effectsArray[k].x = enemyPositions[k][0];
					effectsArray[k].y = enemyPositions[k][1];
				}
			}
			animEnd = effectsArray[0].animation.steps[0].frame - 1;
			break;
		case 21:
			if (effectA == null) {
				if (state == 7)
					effectA = new Effect(target, 0);
				else {
					effectA = new Effect(target, 1);
				}
			}
			animEnd = effectA.animation.steps[0].frame - 1;
			effectA.x = targetX;
			effectA.y = targetY;
			break;
		case 22:
			if (effectA == null)
				effectA = new Effect(22, 0);

			animEnd = effectA.animation.steps[0].frame - 1;
			effectA.animIndex = 0;
			effectA.x = targetX;
			effectA.y = targetY;
			break;
		case 23:
			if (effectA == null)
				effectA = new Effect(20, 0);

			animEnd = effectA.animation.steps[0].frame - 1;
			effectA.animIndex = 0;
			effectA.x = targetX;
			effectA.y = targetY;
			break;
		case 24:
			// Fills the empty slots of party up to 3 with random dead fighters, which play anim
			// state 6. applySkillEffects then brings every dead member of slots 1 and 2 back at
			// full HP.
			if (partySize == 1) {
				for (int k = 1; k < 3; k++) {
					party[k] = new Fighter(this.enemyIds[ImageUtil.randomInt(0, this.enemyIds.length)]);
					party[k].x = partyPositions[k][0];
					party[k].y = partyPositions[k][1];
					party[k].dead = true;
					if (party[k].hasSprite) {
						partySprites[k] = new Fighter(Fighter.spriteBase + party[k].spriteNum - 1);
					}
					partyProgress[k] = 0;
				}
			} else if (partySize == 2) {
				party[2] = new Fighter(this.enemyIds[ImageUtil.randomInt(0, this.enemyIds.length)]);
				party[2].x = partyPositions[2][0];
				party[2].y = partyPositions[2][1];
				party[2].dead = true;
				if (party[2].hasSprite) {
					partySprites[2] = new Fighter(Fighter.spriteBase + party[2].spriteNum - 1);
				}
				partyProgress[2] = 0;
			}
			for (int k = 1; k < 3; k++) {
				if (party[k].dead) {
					party[k].setAnimState(6);
				}
			}
			animEnd = 12;
			aliveCount = 3;
			// From here the scene treats party as full: partySize and aliveCount both become 3.
			partySize = 3;
			break;
		default:
			break;
		}
	}

	private void updateAnim() {
		switch (actionType) {
		case 0:
			effectA.frameIndex += 1;
			// Effect 0 is scripted by frame. Anim 4 rises 3 px per frame from frame 37, and anim 5
			// starts at 55. At 75 the path to the target is split into thirds, frames 76 to 78
			// each move one third, and after 78 anim 6 plays at the target.
			if (frameCount == 37) {
				effectA.setAnim(4);
			}
			if (effectA.animIndex == 4) {
				if (effectA.frameIndex == 7)
					effectA.frameIndex = 0;
				effectA.y -= 3;
			}
			if (frameCount == 55) {
				effectA.setAnim(5);
			}
			if (effectA.animIndex == 5) {
				if (frameCount == 75) {
					if (state == 7) {
						int[] posfix = { 70, 100, 40 };
						moveDX = (targetX - effectA.x) / 3;
						// posfix holds per-slot vertical offsets for the flight, indexed by
						// activeIndex (0..2).
						moveDY = (targetY - effectA.y - posfix[activeIndex]) / 3;
					} else {
						int[] posfix = { 160, 180, 120 };
						moveDX = (targetX - effectA.x) / 3;
						moveDY = (targetY - effectA.y - posfix[activeIndex]) / 3;
					}
				}
				if (frameCount > 75) {
					effectA.x += moveDX;
					effectA.y -= moveDY;
				}
				if (effectA.animIndex == 5) {
					if (effectA.frameIndex == 2) {
						effectA.frameIndex = 0;
					}
				}
				if (frameCount > 78 && effectA.animIndex == 5) {
					effectA.setAnim(6);
					effectA.x = targetX;
					effectA.y = targetY;
				}
			}
			break;
		case 1:
			// Cases that copy frameIndex into frameCount let the effect's own frames, not the tick
			// count, decide when updateFrame reaches animEnd.
			if (effectA.frameIndex < animEnd) {
				effectA.frameIndex += 1;
				frameCount = effectA.frameIndex;
			}
			break;
		case 2:
			if (effectA.frameIndex < animEnd) {
				effectA.frameIndex += 1;
			}
			break;
		case 3:
		case 4:
		case 14:
		case 15:
		case 17:
			if (effectA.frameIndex < animEnd) {
				effectA.frameIndex += 1;
				frameCount = effectA.frameIndex;
			}
			break;
		case 5:
			if (effectA.frameIndex < animEnd) {
				// Advances one frame every 2 ticks. Case 6 advances every 3.
				effectA.subTick += 1;
				if (effectA.subTick % 2 == 0) {
					effectA.frameIndex += 1;
				}
				if (effectA.frameIndex == 7) {
					effectA.x += 5;
					effectA.y += 0;
				}
				frameCount = effectA.frameIndex;
			}
			break;
		case 6:
			if (effectA.frameIndex < animEnd) {
				effectA.subTick += 1;
				if (effectA.subTick % 3 == 0) {
					effectA.frameIndex += 1;
				}
				frameCount = effectA.frameIndex;
			}
			break;
		case 7:
			for (int k = 0; k < 3; k++) {
				if (effectsArray[k].frameIndex < animEnd) {
					effectsArray[k].frameIndex += 1;
					frameCount = effectsArray[k].frameIndex;
				}
			}
			break;
		case 8:
			for (int k = 0; k < 3; k++) {
				if (effectsArray[k].frameIndex < animEnd) {
					effectsArray[k].frameIndex += 1;
					frameCount = effectsArray[k].frameIndex;
				}
			}
			break;
		case 9:
			if (effectA.frameIndex < animEnd) {
				effectA.frameIndex += 1;
				frameCount = effectA.frameIndex;
			}
			break;
		case 10:
			effectA.frameIndex += 1;
			if (frameCount == 7) {
				if (state == 13) {
					effectA.setAnim(4);
				} else {
					effectA.setAnim(1);
				}
			}
			if (frameCount == 10) {
				effectA.setAnim(2);
				effectA.x = targetX;
				effectA.y = targetY;
			}
			if (frameCount == 11) {
				effectA.setAnim(3);
			}
			break;
		case 11:
			effectA.frameIndex += 1;
			if (frameCount == 8) {
				if (state == 13) {
					effectA.setAnim(2);
				} else {
					effectA.setAnim(1);
				}
				effectA.x = targetX;
				effectA.y = targetY;
			}
			break;
		case 12:
			if (effectA.frameIndex < animEnd) {
				effectA.frameIndex += 1;
				frameCount = effectA.frameIndex;
			}
			break;
		case 13:
			for (int k = 0; k < 3; k++) {
				if (effectsArray[k].frameIndex < animEnd) {
					effectsArray[k].frameIndex += 1;
					frameCount = effectsArray[k].frameIndex;
				}
			}
			break;
		case 16:
			effectA.frameIndex += 1;
			if (frameCount == 47) {
				effectA.setAnim(1);
				effectA.x = targetX;
				effectA.y = targetY;
			}
			break;
		case 18:
		case 19:
		case 21:
			if (effectA.frameIndex < animEnd) {
				effectA.frameIndex += 1;
				frameCount = effectA.frameIndex;
			}
			break;
		case 20:
			for (int k = 0; k < 3; k++) {
				if (effectsArray[k].frameIndex < animEnd) {
					effectsArray[k].frameIndex += 1;
					frameCount = effectsArray[k].frameIndex;
				}
			}
			break;
		case 22:
			if (effectA.frameIndex < animEnd) {
				effectA.frameIndex += 1;
				frameCount = effectA.frameIndex;
			}
			break;
		case 23:
			if (effectA.frameIndex < animEnd) {
				effectA.frameIndex += 1;
				frameCount = effectA.frameIndex;
			}
			break;
		default:
			break;
		}
	}

	void applySkillEffects(int menuState) {
		frameCount = 0;
		int skipChance = ImageUtil.randomInt(1, 100);
		Fighter fighter;
		if (state == 13) {
			if (targetEnemy) {
				fighter = party[activeIndex];
			} else {
				fighter = enemies[activeIndex];
			}
		} else if (targetEnemy) {
			fighter = enemies[activeIndex];
		} else {
			fighter = party[activeIndex];
		}

		switch (actionType) {
		case 0:
			clearFlags();
			break;
		case 1:
			// Status ailments never land on party[0] in a fixed stage (randomParty false), which
			// is Fighter(stageId). A lower threshold on skipChance means a rarer ailment.
			if (skipChance <= 7 && (randomParty || fighter != party[0])) {
				fighter.statusTimers[3] = 5;
			}
			break;
		case 2:
			clearFlags();
			break;
		case 6:
			// pendingBuffs records the amount added, so tickStatusA/B can subtract it when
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
			if (skipChance <= 10 && (randomParty || fighter != party[0])) {
				fighter.statusTimers[4] = 5;
			}
			break;
		case 14:
			clearFlags();
			break;
		case 15:
			clearFlags();
			if (skipChance <= 10 && (randomParty || fighter != party[0])) {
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
			fighter.statusTimers[1] = 9;
			break;
		case 20:
			if (skipChance <= 7) {
				if (state == 13) {
					for (int k = 0; k < enemies.length; k++) {
						enemies[k].statusTimers[5] = 5;
					}
				} else {
					for (int k = 0; k < partySize; k++) {
						if (randomParty || k != 0) {
							party[k].statusTimers[5] = 5;
						}
					}
				}
			}
			clearFlags();
			break;
		case 21:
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
			if (randomParty || fighter != party[0]) {
				fighter.statusTimers[5] = 5;
			}
			clearFlags();
			break;
		case 24:
			for (int k = 1; k < 3; k++) {
				if (party[k].dead) {
					party[k].dead = false;
					party[k].stats[0] = party[k].stats[6];
					party[k].setAnimState(0);
				}
			}
			break;
		default:
			break;
		}

		// After the effect, a healing (attacking) action goes to green numbers and a damaging one
		// to red numbers. Anything else ends the turn at once with the caster's gauge emptied:
		// enemyProgress for state 7, partyProgress for state 13.
		switch (menuState) {
		case 7:
			if (attacking)
				setState(9);
			else if (defending)
				setState(8);
			else {
				enemyProgress[actorIndex] = 0;
				setState(0);
			}
			break;
		case 13:
			if (attacking)
				setState(8);
			else if (defending || actionType == 22) {
				// actionType 22 goes to paintHeal too, where it zeroes the target's stat 1.
				setState(9);
			} else {
				partyProgress[actorIndex] = 0;
				setState(0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs from paint every frame. The flash flags set here stay on until applySkillEffects calls
	 * clearFlags for the same actionType.
	 */
	private void paintEffect(Graphics graphics, int menuState) {
		switch (actionType) {
		case 0:
			flashBackground = true;
			hideBackground = true;
			effectA.draw(graphics);
			break;
		case 1:
			effectA.draw(graphics);
			break;
		case 2:
			flashBackground = true;
			hideBackground = true;
			effectA.draw(graphics);
			break;
		case 3:
		case 4:
		case 17:
			effectA.draw(graphics);
			break;
		case 5:
			effectA.draw(graphics);
			break;
		case 6:
			effectA.draw(graphics);
			break;
		case 7:
			if (state == 13) {
				for (int k = 0; k < partySize; k++) {
					if (!party[k].dead) {
						effectsArray[k].draw(graphics);
					}
				}
			} else {
				for (int k = 0; k < enemies.length; k++) {
					if (!enemies[k].dead) {
						effectsArray[k].draw(graphics);
					}
				}
			}
			break;
		case 8:
			if (state == 7) {
				for (int k = 0; k < partySize; k++) {
					if (!party[k].dead) {
						effectsArray[k].draw(graphics);
					}
				}
			} else {
				for (int k = 0; k < enemies.length; k++) {
					if (!enemies[k].dead) {
						effectsArray[k].draw(graphics);
					}
				}
			}
			break;
		case 9:
			effectA.draw(graphics);
			break;
		case 10:
			flashBackground = true;
			hideBackground = true;
			effectA.draw(graphics);
			break;
		case 11:
			effectA.draw(graphics);
			break;
		case 12:
			effectA.draw(graphics);
			break;
		case 13:
			if (state == 7) {
				for (int k = 0; k < partySize; k++) {
					if (!party[k].dead) {
						effectsArray[k].draw(graphics);
					}
				}
			} else {
				for (int k = 0; k < enemies.length; k++) {
					if (!enemies[k].dead) {
						effectsArray[k].draw(graphics);
					}
				}
			}
			break;
		case 14:
			effectA.draw(graphics);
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
			effectA.draw(graphics);
			// Four-frame cycle: plain background, backgroundColor fill, red fill, white fill.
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
			effectA.draw(graphics);
			break;
		case 18:
		case 19:
		case 21:
		case 22:
			effectA.draw(graphics);
			break;
		case 20:
			// Flashes on every fifth frame.
			if (frameCount % 5 == 0) {
				flashBackground = true;
				hideBackground = true;
			} else {
				flashBackground = false;
				hideBackground = false;
			}
			if (state == 7) {
				for (int k = 0; k < partySize; k++) {
					if (!party[k].dead) {
						effectsArray[k].draw(graphics);
					}
				}
			} else {
				for (int k = 0; k < enemies.length; k++) {
					if (!enemies[k].dead) {
						effectsArray[k].draw(graphics);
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
			effectA.draw(graphics);
			break;
		default:
			break;
		}
	}

	void paintParty(Graphics g) {
		// roleHeadImage holds 4 portraits side by side. The column is the fighter id, except that
		// id 0 uses column 3 in fastMode. Each member gets a third of the 240-px width, 80 px.
		int headW = game.roleHeadImage.getWidth() / 4;
		int headH = game.roleHeadImage.getHeight();
		int headX = (240 - game.roleHeadImage.getWidth()) / 6;
		int labelW = game.attrWordImage.getWidth() / 7;
		int labelH = game.attrWordImage.getHeight();

		for (int k = 0; k < enemies.length; k++) {
			int careerId = enemies[k].id;

			GameScreen
					.drawImageClipped(g, game.roleHeadImage, headX + k * 240 / 3, 320 - headH - 3,
							GameScreen.fastMode && careerId == 0 ? 3 * headW : careerId * headW, 0, headW,
							headH);
			// The acting member's panel is highlighted while the command menu, target cursor or
			// magic menu is open.
			if ((state == 1 || state == 2 || state == 6) && actorIndex == k) {
				GameScreen.drawStretchedFrame(g, GameScreen.bgFrame, k * 240 / 3,
						277, 80, 43, false);
			} else {
				GameScreen.drawTiledPanel(g, GameScreen.bgFrame, k * 240 / 3,
						277, 80, 43, 5, false);
			}
			GameScreen.drawImageClipped(g, game.attrWordImage, k * 240 / 3 + 4, 284, 0, 0, labelW, labelH);
			game.drawNumberPair(g, GameScreen.statTable[careerId][0], GameScreen.statTable[careerId][6], k * 240
					/ 3 + 5 + labelW, 286, 4, 1);
			GameScreen.drawImageClipped(g, game.attrWordImage, k * 240 / 3 + 4, 295, labelW, 0, labelW,
					labelH);
			game.drawNumberPair(g, GameScreen.statTable[careerId][1], GameScreen.statTable[careerId][7], k * 240
					/ 3 + 5 + labelW, 297, 4, 1);
			GameScreen.drawImageClipped(g, game.attrWordImage, k * 240 / 3 + 4, 306, labelW * 5, 0, labelW,
					labelH);
			// Energy is shown as stat 5 out of 100.
			game.drawRatio(g, GameScreen.statTable[careerId][5], 100L, k * 240 / 3 + 5 + labelW, 308, 2, 1);
		}
	}

	/**
	 * Three-part horizontal box: left cap, a middle tiled in 8-px columns, and a right cap drawn
	 * with transform 2. With w = 146 and a 20-px image, side = 12 and reps = ceil(122 / 8) = 16.
	 * The last middle tile runs under the right cap, which is drawn last.
	 */
	void drawMessageBox(Graphics g, int x, int y, int w) {
		int border = 8;
		int side = scheduleImage.getWidth() - border;
		int fs = scheduleImage.getHeight();
		int reps = (w - (side << 1)) / border;
		if (reps * border < w - (side << 1)) {
			reps++;
		}
		ImageUtil.drawRegion(g, scheduleImage, 0, 0, side, fs, 0, x, y);
		if (w >= side << 1) {
			for (int k = 0; k < reps; k++) {
				ImageUtil
						.drawRegion(g, scheduleImage, side, 0, border, fs, 0, x + k * border + side, y);
			}
		}
		ImageUtil.drawRegion(g, scheduleImage, 0, 0, side, fs, 2, x + w - side, y);
	}

	void paintTimeline(Graphics graphics) {
		int fw = signImage.getWidth() >> 2;
		int fh = signImage.getHeight();	
		drawMessageBox(graphics, 5, 15, 146);
		for (int idx = 0; idx < enemies.length; idx++) {
			if (!enemies[idx].dead) {
				// Marker x = 23 - fw/2 + 100 * progress / gaugeMax, so progress 150 lands 50 px
				// along the track. Members of enemies use sign column = id above the track;
				// members of party share column 3 below it.
				ImageUtil.drawRegion(graphics, signImage, enemies[idx].id * fw, 0, fw, fh, 0,
						23 - (fw >> 1) + (100 * enemyProgress[idx] / gaugeMax), 17 - fh);
			}
		}

		for (int idx = 0; idx < partySize; idx++) {
			if (!party[idx].dead) {
				ImageUtil.drawRegion(graphics, signImage, fw * 3, 0, fw, fh, 0, 23 - (fw >> 1)
						+ (100 * partyProgress[idx] / gaugeMax), 21);
			}
		}
	}

	/**
	 * type 1 comes from enemyTurn's basic attack and from resolveAttack in state 13; other types
	 * are the enemies side's strikes. nextInt() % n ranges from -(n-1) to n-1. So 95 + % 6 scales
	 * by 90..100%, 100 + % 5 by 96..104%, and 100 + % 10 by 91..109%.
	 */
	void rollDamage(int type) {
		if (type == 1) {
			int defense = GameScreen.statTable[activeIndex][3] * (95 + GameScreen.random.nextInt() % 6) / 100;
			// Defense gets +25% when attacker and target share a slot index.
			if (actorIndex == activeIndex)
				defense += defense / 4;
			if (state == 13) {
				if (attacking) {
					damage = healAmount;
				} else if (defending) {
					damage = baseAttack() * (100 + GameScreen.random.nextInt() % 5) / 100;
				} else if (actionType == 22) {
					damage = GameScreen.statTable[enemies[activeIndex].id][1];
				}
			} else {
				damage = party[actorIndex].stats[2] * (100 + GameScreen.random.nextInt() % 10) / 100 - defense;
			}
			// Non-positive damage becomes nextInt() % 10 + 10, that is 1..19.
			if (damage <= 0) {
				damage = GameScreen.random.nextInt() % 10 + 10;
			}
		} else if (state == 7) {
			damage = (skillDamage(actionType, actorIndex) * (100 + GameScreen.random.nextInt() % 5) / 100);
		} else {
			rollCritical();
			damage = GameScreen.statTable[actorIndex][2] * (100 + GameScreen.random.nextInt() % 10) / 100
					- party[activeIndex].stats[3] * (95 + GameScreen.random.nextInt() % 6) / 100;
			if (damage <= 0) {
				damage = GameScreen.random.nextInt() % 10 + 10;
			}
			// A critical adds 80%, so 50 becomes 90. powerMode then triples after the critical, so
			// 90 becomes 270.
			if (criticalHit) {
				damage += damage * 4 / 5;
			}
			if (powerMode) {
				damage *= 3;
			}
		}
	}

	void resetTargets() {
		targetEnemy = false;
		attacking = false;
		defending = false;

		// Skill field 2 is the target type. 1 sets defending (damage). 2 sets targetEnemy and
		// attacking (heal numbers). Values above 2 set only targetEnemy, and 0 sets nothing. Field
		// 3 equal to 2 hits all targets.
		targetType = (byte) skillValue(actionType, 2);

		if (targetType < 2) {
			if (targetType == 1) {
				defending = true;
			}
		} else {
			targetEnemy = true;
			if (targetType == 2) {
				attacking = true;
			}
		}

		int temp = skillValue(actionType, 3);
		if (temp == 2)
			targetAll = true;
		else {
			targetAll = false;
		}
	}

	int baseAttack() {
		int bonus = 0;
		switch (party[0].id) {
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
	 * Without a growth rate (field 6) the cost is field 2. Otherwise field 7 * level / 2 is added:
	 * field 2 = 10, field 7 = 5 and level 4 give 10 + 10 = 20.
	 */
	int skillCost(int skill, int casterSlot) {
		if (skillValue(skill, 6) == 0)
			return skillValue(skill, 2);
		return (skillValue(skill, 2) + ((skillValue(skill, 7) * GameScreen.statTable[casterSlot][8]) >> 1));
	}

	/**
	 * Level is statTable[casterSlot][8]. With a growth rate in field 6 and level ≥ 2, base power
	 * (field 5) compounds by that percent for each level above 2, plus field 7 per level above 1.
	 * Example: base 100, rate 10, field 7 = 5, level 4 gives 100 → 110 → 121, + 15 = 136. The
	 * product is computed in long.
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
	 * percent of their current value for property 4 turns; 20% of 50 adds 10, which tickStatusA
	 * removes later. Types 2..5 each cure one status and zero its timer.
	 */
	void applyStatusEffect(int index, int code) {
		Fighter target = enemies[index];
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
	 * Called once per turn for a member of enemies. Indices 0..2 are stat buffs, undone when their
	 * counters reach 0; the amounts are then zeroed, so later ticks subtract nothing. Indices 3..6
	 * keep the matching flag set while their timer is still positive, then clear it.
	 */
	void tickStatusA(int index) {
		for (int k = 0; k < 7; k++) {
			if (k < 3) {
				if (enemies[index].buffTurns[k] > 0) {
					enemies[index].buffTurns[k]--;
				} else {
					GameScreen.statTable[index][k + 2] -= enemies[index].buffAmounts[k];
					enemies[index].buffAmounts[k] = 0;
				}
				if (enemies[index].statusTimers[k] > 0) {
					enemies[index].statusTimers[k]--;
				} else {
					GameScreen.statTable[index][k + 2] -= enemies[index].pendingBuffs[k];
					enemies[index].pendingBuffs[k] = 0;
				}
			} else if (enemies[index].statusTimers[k] > 0) {
				enemies[index].statusTimers[k]--;
				switch (k) {
				case 3:
					enemies[index].silenced = true;
					break;
				case 4:
					enemies[index].disabledMagic = true;
					break;
				case 5:
					enemies[index].disabledAttack = true;
					break;
				case 6:
					enemies[index].disabledItem = true;
					break;
				default:
					break;
				}
			} else {
				switch (k) {
				case 3:
					enemies[index].silenced = false;
					break;
				case 4:
					enemies[index].disabledMagic = false;
					break;
				case 5:
					enemies[index].disabledAttack = false;
					break;
				case 6:
					enemies[index].disabledItem = false;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Same as tickStatusA for party, which keeps its stats in the Fighter and has no item buffs.
	 */
	void tickStatusB(int index) {
		for (int k = 0; k < 7; k++) {
			if (k < 3) {
				if (party[index].statusTimers[k] > 0) {
					party[index].statusTimers[k]--;
				} else {
					party[index].stats[k + 2] -= party[index].pendingBuffs[k];
					party[index].pendingBuffs[k] = 0;
				}
			} else if (party[index].statusTimers[k] > 0) {
				party[index].statusTimers[k]--;
				switch (k) {
				case 3:
					party[index].silenced = true;
					break;
				case 4:
					party[index].disabledMagic = true;
					break;
				case 5:
					party[index].disabledAttack = true;
					break;
				case 6:
					party[index].disabledItem = true;
					break;
				default:
					break;
				}
			} else {
				switch (k) {
				case 3:
					party[index].silenced = false;
					break;
				case 4:
					party[index].disabledMagic = false;
					break;
				case 5:
					party[index].disabledAttack = false;
					break;
				case 6:
					party[index].disabledItem = false;
					break;
				default:
					break;
				}
			}
		}
	}

	void dispose() {
		magicMenu = null;
		commandMenu = null;
		ImageUtil.flush();
	}

	/**
	 * Picks the lowest-index living fighter on one side (true = party). At least one must be
	 * alive, or the loop never ends.
	 */
	void selectTarget(boolean side) {
		boolean flag = true;
		int idx = 0;
		Fighter[] fs;
		if (side) {
			fs = party;
		} else {
			fs = enemies;
		}
		while (flag) {
			if (fs[idx].dead) {
				idx++;
				if (idx > (side ? partySize : fs.length) - 1) {
					idx = 0;
				}
			} else {
				activeIndex = idx;
				flag = false;
			}
		}
	}

	void tick() {
		// The confirm key cancels autoAttack.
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
			if (!targetEnemy) {
				moveCursor(party);
			} else {
				moveCursor(enemies);
			}
			break;
		case 6:
			magicTurn();
			break;
		case 14:
			itemTurn();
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
			handleInput();
			break;
		default:
			break;
		}
	}

	/**
	 * Item list (state 18). game.autoMove marks the use prompt as open: while it is open, up and
	 * down toggle game.level between 0 and 1. A second action press with level 0 uses the item.
	 * With the prompt closed, scrolling moves game.anchor within 0..equipableItems.length - 1.
	 */
	void handleInput() {
		if (GameScreen.isConfirmPressed()) {
			if (!game.autoMove) {
				clearItemFrame();
				setState(1);
			} else {
				game.autoMove = false;
			}
		}

		if (GameScreen.isUpPressed()) {
			if (game.autoMove) {
				game.level = (byte) (game.level == 0 ? 1 : 0);
			}
		} else if (GameScreen.isDownPressed()) {
			if (game.autoMove) {
				game.level = (byte) (game.level == 0 ? 1 : 0);
			}
		} else if (GameScreen.canScrollUp()) {
			if (!game.autoMove) {
				game.anchor = (byte) (game.anchor > 0 ? game.anchor - 1 : 0);
			}
		} else if (GameScreen.canScrollDown()) {
			if (!game.autoMove) {
				game.anchor = (byte) (game.anchor < (byte) (GameScreen.equipableItems.length - 1) ? game.anchor + 1
						: GameScreen.equipableItems.length - 1);
			}
		} else if (GameScreen.isAnyActionPressed()) {
			if (!game.autoMove) {
				game.autoMove = true;
				game.level = 0;
				game.showInfo(3);
			} else {
				game.autoMove = false;
				if (game.level == 0) {
					targetEnemy = true;
					selectTarget(false);
					byte item = GameScreen.equipableItems[game.anchor];
					if (enemyCount > 1) {
						// Items with cell property 2 equal to 5 or 7 apply to every member of
						// enemies at once, for one item: applyItemUse takes one per call, so each
						// later call first gets it back. The turn then ends.
						if (GameScreen.getCellProperty(item, 2) == 5
								|| GameScreen.getCellProperty(item, 2) == 7) {
							for (int k = 0; k < enemies.length; k++) {
								if (k > 0)
									GameScreen.cellValues[item]++;
								game.applyItemUse(enemies[k].id, item);
							}
							enemyProgress[actorIndex] = 0;
							clearItemFrame();
							setState(0);
						} else {
							setState(2);
						}
					} else {
						game.applyItemUse(enemies[activeIndex].id, item);
						enemyProgress[actorIndex] = 0;
						clearItemFrame();
						setState(0);
					}
				}
			}
		}
	}

	void rollCritical() {
		criticalHit = false;
		// abs(nextInt() % 100) is 0..99, so stat 4 equal to s gives an (s + 1) in 100 chance; 9
		// means 10%.
		if (Math.abs(GameScreen.random.nextInt() % 100) <= GameScreen.statTable[actorIndex][4]) {
			criticalHit = true;
		}
	}

	void pickTarget() {
		// Redraws until a living member comes up, so at least one must be alive.
		activeIndex = Math.abs(GameScreen.random.nextInt() % partySize);
		while (party[activeIndex].dead) {
			activeIndex = Math.abs(GameScreen.random.nextInt() % partySize);
		}
		defending = true;
		targetEnemy = false;
		targetAll = false;
		// Fighters with an attack overlay strike in place (state 4). Others walk to the target
		// first (state 3).
		if (enemies[actorIndex].hasSprite) {
			setState(4);
			enemies[actorIndex].setAnimState(3);
		} else {
			setState(3);
			enemies[actorIndex].setAnimState(1);
		}
	}

	/**
	 * cmd is the row index in battleMenuLabels.
	 */
	void handleCommand(int cmd) {
		switch (cmd) {
		case 0:
			commandMenu.active = false;
			commandMenu.init();
			targetEnemy = false;
			defending = true;
			targetAll = false;
			selectTarget(true);
			if (aliveCount > 1) {
				setState(2);
			} else {
				// With one possible target the cursor is skipped and the strike starts at once.
				commandMenu = null;
				rollDamage(0);
				if (enemies[actorIndex].hasSprite) {
					setState(4);
					enemies[actorIndex].setAnimState(3);
				} else {
					setState(3);
					enemies[actorIndex].setAnimState(1);
				}
			}
			break;
		case 1:
			openMagicMenu(actorIndex);
			break;
		case 2:
			// Needs energy at exactly 100, the cap.
			if (GameScreen.statTable[enemies[actorIndex].id][5] != 100) {
				game.messenger.show("\u80fd\u91cf\u4e0d\u8db3", 0, true, false);
			} else {
				commandMenu.active = false;
				commandMenu.init();
				targetEnemy = false;
				defending = true;
				targetAll = false;
				powerMode = true;
				selectTarget(true);
				if (aliveCount > 1) {
					setState(2);
				} else {
					commandMenu = null;
					rollDamage(0);
					if (enemies[actorIndex].hasSprite) {
						powerMode = false;
						setState(17);
						enemies[actorIndex].setAnimState(6);
					} else {
						setState(3);
						enemies[actorIndex].setAnimState(1);
					}
				}
			}
			break;
		case 3:
			// Auto: from now on the command menu is skipped (updateFrame). The gauge keeps a
			// quarter, so 300 becomes 75 and this member acts again sooner than after a full turn.
			autoAttack = true;
			enemyProgress[actorIndex] >>= 2;
			setState(0);
			break;
		case 4:
			useItemMenu();
			break;
		case 5:
			int abs = Math.abs(GameScreen.random.nextInt() % 100);
			// Leaving works only in random battles. Rolls below 20 of 100 end the turn in place;
			// the rest revive fallen members and leave.
			if (!randomParty) {
				game.messenger.show(GameScreen.rollbackMessages[1], 500, true, false);
			} else if (abs < 20) {
				game.messenger.show(GameScreen.rollbackMessages[0], 500, true, false);
				enemyProgress[actorIndex] = 0;
				dispose();
				setState(0);
			} else {
				GameScreen.canvasState = 18;
				reviveAll();
				dispose();
				exitBattle();
				ImageUtil.flush();
			}
			break;
		default:
			break;
		}
	}

	void moveCursor(Fighter[] fs) {
		if (GameScreen.canScrollUp()) {
			boolean flag = true;
			while (flag) {
				// Up cycles 0 → 2 → 1 → 0 and down cycles 0 → 1 → 2 → 0, skipping slots past the
				// side's size and dead fighters. A side with no living fighter would loop forever.
				if (activeIndex == 0) {
					activeIndex = 2;
				} else if (activeIndex == 2) {
					activeIndex = 1;
				} else if (activeIndex == 1) {
					activeIndex = 0;
				}
				if (fs == party) {
					if (activeIndex > partySize - 1)
						activeIndex = 1;
				} else {
					if (activeIndex > fs.length - 1)
						activeIndex = 1;
				}
				if (!fs[activeIndex].dead) {
					flag = false;
				}
			}
		}
		if (GameScreen.canScrollDown()) {
			boolean flag = true;
			while (flag) {
				if (activeIndex == 0) {
					activeIndex = 1;
				} else if (activeIndex == 1) {
					activeIndex = 2;
				} else if (activeIndex == 2) {
					activeIndex = 0;
				}
				if (fs == party) {
					if (activeIndex > partySize - 1)
						activeIndex = 0;
				} else {
					if (activeIndex > fs.length - 1)
						activeIndex = 0;
				}
				if (!fs[activeIndex].dead) {
					flag = false;
				}
			}
		}
		// Confirm returns to the menu that opened the cursor, which is held in previousState.
		if (GameScreen.isConfirmPressed()) {
			if (previousState == 6) {
				magicMenu.active = true;
				magicMenu.init();
				setState(6);
			} else if (previousState == 1) {
				if (powerMode) {
					powerMode = false;
				}
				commandMenu.init();
				commandMenu.active = true;
				setState(1);
			} else if (previousState == 18) {
				setState(18);
			}
		}
		// Action commits the choice. From the command menu it is a plain or power attack, from the
		// magic menu a spell, and from state 18 an item.
		if (GameScreen.isAnyActionPressed()) {
			if (previousState == 1) {
				commandMenu = null;
				rollDamage(0);
				if (!powerMode) {
					if (enemies[actorIndex].hasSprite) {
						setState(4);
						enemies[actorIndex].setAnimState(3);
					} else {
						setState(3);
						enemies[actorIndex].setAnimState(1);
					}
				} else {
					commandMenu = null;
					if (enemies[actorIndex].hasSprite) {
						powerMode = false;
						setState(17);
						enemies[actorIndex].setAnimState(6);
					} else {
						powerMode = true;
						setState(3);
						enemies[actorIndex].setAnimState(1);
					}
				}
			} else if (previousState == 6) {
				setState(7);
				enemies[actorIndex].setAnimState(4);
				consumeSkill();
			} else if (previousState == 18) {
				byte item = GameScreen.equipableItems[game.anchor];
				game.applyItemUse(enemies[activeIndex].id, item);
				enemyProgress[actorIndex] = 0;
				clearItemFrame();
				setState(0);
			}
		}
	}

	void magicTurn() {
		if (GameScreen.isAnyActionPressed()) {
			actionType = skillLists[enemies[actorIndex].id][magicMenu.getIndex()];
			// Stat 1 must cover skillCost. The cost itself is taken later, in consumeSkill.
			if (GameScreen.statTable[enemies[actorIndex].id][1] >= skillCost(actionType,
					enemies[actorIndex].id)) {
				resetTargets();
				magicMenu.active = false;
				magicMenu.init();
				if (targetAll) {
					setState(7);
					enemies[actorIndex].setAnimState(4);
					consumeSkill();
				} else if (!targetEnemy) {
					selectTarget(true);
					// With a single candidate the cursor step is skipped.
					if (aliveCount > 1) {
						setState(2);
					} else {
						setState(7);
						enemies[actorIndex].setAnimState(4);
						consumeSkill();
					}
				} else {
					selectTarget(false);
					if (enemies.length > 1) {
						setState(2);
					} else {
						setState(7);
						enemies[actorIndex].setAnimState(4);
						consumeSkill();
					}
				}
				return;
			}
			magicMenu.active = false;
			game.messenger.show("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u6280\u80fd\uff01", 500, false, false);
		}
		magicMenu.update();
		int index = magicMenu.getIndex();
		// The description dialog is rebuilt only when the highlighted row changes.
		if (magicIndex != index) {
			magicIndex = index;
			actionType = skillLists[enemies[actorIndex].id][magicIndex];
			game.dialog = new Animation(Effect.effectInfo[actionType], 100, 90, GameScreen.smallFont
					.getHeight(), 1, GameScreen.smallFont);
		}
		if (GameScreen.isConfirmPressed()) {
			game.battleMenu = null;
			magicMenu = null;
			commandMenu.init();
			setState(1);
			return;
		}
	}

	/**
	 * Pages through GameScreen.helpLines two lines at a time, each page taking two presses. After
	 * the last page, control returns to the command menu, or to state 13 when escaped is set.
	 * setState(1) runs first, so previousState is 1 either way.
	 */
	void itemTurn() {
		if (GameScreen.isAnyActionPressed()) {
			if (!game.pageFlipped) {
				game.pageFlipped = true;
				if (GameScreen.helpLines.length - game.boxX >= 2) {
					game.dialogIndex = 2;
				} else {
					game.dialogIndex = 1;
				}
			} else {
				game.pageFlipped = false;
				game.boxX += 2;
				game.dialogIndex = 0;
				game.selectedRow = 0;
				if (game.boxX >= GameScreen.helpLines.length) {
					GameScreen.mode = 15;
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

	void useItemMenu() {
		GameScreen.equipableItems = game.collectValidCells();
		if (GameScreen.equipableItems == null) {
			game.messenger.show("\u65e0\u53ef\u7528\u7269\u54c1", 0, true, false);
		} else {
			game.imgScrollIcon = GameScreen.loadImage("propframe", 1);
			game.buttonRowImage = GameScreen.loadImage("word", 1);
			setState(18);
		}
	}

	void clearItemFrame() {
		game.imgScrollIcon = null;
	}

	void consumeSkill() {
		// resolveAttack runs before the cost is taken. Both read the caster's level from
		// statTable.
		resolveAttack(actionType);
		GameScreen.statTable[enemies[actorIndex].id][1] -= skillCost(actionType,
				enemies[actorIndex].id);
		magicMenu = null;
		commandMenu = null;
	}

	/**
	 * Turn logic for party[actorIndex]. Only the stage's own fighter (id == stageId) uses scripted
	 * heals and the counterRate skill roll. Every other member makes a basic attack through
	 * rollDamage(1).
	 */
	private void enemyTurn() {
		activeIndex = Math.abs(GameScreen.random.nextInt() % enemies.length);
		while (enemies[activeIndex].dead) {
			activeIndex = Math.abs(GameScreen.random.nextInt() % enemies.length);
		}

		boolean flag = false;
		attacking = false;
		if (party[actorIndex].id == stageId) {
			turnCount++;
			if (healAmount > 0 && hitCount < maxHits) {
				if (triggerMode == 1) {
					// Heals when its HP falls under lowHpPercent of max (25% of 400 is 100).
					// hitCount limits this to maxHits times.
					if (party[actorIndex].stats[0] < party[actorIndex].stats[6] * lowHpPercent / 100) {
						actionType = 4;
						flag = true;
						hitCount++;
					}
				} else if (triggerMode == 2) {
					for (int k = 0; k < partySize; k++) {
						if (!party[k].dead && party[k].stats[0] < party[k].stats[6] * lowHpPercent / 100) {
							actionType = 7;
							flag = true;
							hitCount++;
							break;
						}
					}
				}

			}

			if (!flag) {
				int random = Math.abs(GameScreen.random.nextInt() % 100) + 1;

				// counterRate is a percent: a roll of 1..100 at or below it picks a skill.
				if (counterRate > 0 && random <= counterRate) {
					chosenIndex = Math.abs(GameScreen.random.nextInt() % monsterSkills.length);
					if (skillValue(monsterSkills[chosenIndex], 2) != 4) {
						actionType = monsterSkills[chosenIndex];
					} else {
						// While more than two are alive, skills with target type 4 are redrawn.
						// monsterSkills must then hold a skill of another type, or this loop never
						// ends.
						if (aliveCount > 2) {
							while (skillValue(monsterSkills[chosenIndex], 2) == 4) {
								chosenIndex = Math.abs(GameScreen.random.nextInt()
										% monsterSkills.length);
							}
						}
						actionType = monsterSkills[chosenIndex];
					}
					flag = true;
				}
			}
		}

		if (flag) {
			setState(13);
			resetTargets();
			if (targetEnemy) {
				// For skills aimed across, the target is a random living member of party, since
				// state 13 reverses targetEnemy.
				activeIndex = Math.abs(GameScreen.random.nextInt() % partySize);
				while (party[activeIndex].dead) {
					activeIndex = Math.abs(GameScreen.random.nextInt() % partySize);
				}
			}
			resolveAttack(actionType);
			party[actorIndex].setAnimState(4);
		} else {
			defending = true;
			targetAll = false;
			rollDamage(1);
			if (party[actorIndex].hasSprite) {
				setState(11);
				party[actorIndex].setAnimState(3);
			} else {
				setState(10);
				party[actorIndex].setAnimState(1);
			}
		}
	}

	void setState(int newState) {
		// previousState is the state before the current one here. Leaving idle state 0, when it
		// was entered from 12 or 13, ends the battle once turnCount reaches escapeTurns, provided
		// escapeTurns is set.
		switch (previousState) {
		case 6:
			game.dialog = null;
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
			// Entering state 6 requires magicMenu to be set.
			actionType = skillLists[enemies[actorIndex].id][magicMenu.getIndex()];
			game.dialog = new Animation(Effect.effectInfo[actionType], 100, 90, GameScreen.smallFont
					.getHeight(), 1, GameScreen.smallFont);
			break;
		default:
			break;
		}
		// frameCount restarts at 0 on every change, and every per-state animation counts from
		// here.
		previousState = state;
		state = (byte) newState;
		frameCount = 0;
	}

	void noop() {
	}

	/**
	 * Weighted pick among cells with a nonzero weight in property 12. Each cell gets a band
	 * [start, end) of a running total. roll is 0..total, and total itself lies in no band, so -1
	 * comes back: weights 3 and 5 give [0,3) and [3,8), and roll 8 returns -1. It also returns -1
	 * when no cell has a weight.
	 */
	private int pickRandomSkill() {
		int payload = -1;
		int count = 0;
		int total = 0;
		for (int k = 0; k < game.cameraMode; k++) {
			if (GameScreen.getCellProperty(k, 12) != 0)
				count++;
		}
		int[][] bands = new int[count][3];
		int bandCount = 0;
		for (int k = 0; k < game.cameraMode; k++) {
			if (GameScreen.getCellProperty(k, 12) != 0) {
				bands[bandCount][0] = k;
				bands[bandCount][1] = total;
				bands[bandCount][2] = total + GameScreen.getCellProperty(k, 12);
				bandCount++;
				total += GameScreen.getCellProperty(k, 12);
			}
		}
		int roll = Math.abs(GameScreen.random.nextInt()) % (total + 1);
		for (int k = 0; k < bandCount; k++) {
			if (roll >= bands[k][1] && roll < bands[k][2]) {
				payload = bands[k][0];
				break;
			}
		}

		return payload;
	}

	/**
	 * Fallen members of enemies come back with a fifth of max HP, so 250 gives 50. effectPool is
	 * read in the same order as enemies.
	 */
	void reviveAll() {
		int value = 0;
		for (int k = 0; k < enemies.length; k++) {
			enemies[k].dead = false;
			int id = ((Unit) GameScreen.effectPool.get(k)).id;

			if (GameScreen.statTable[id][0] <= 0) {
				GameScreen.statTable[id][0] = GameScreen.statTable[id][6] / 5;
			}
		}		
	}

	void resetBattle() {
		GameScreen.canvasState = 15;
		state = 0;
		battleOver = false;
		autoAttack = false;
		resultMenu = null;
		enemyCount = enemies.length;
		for (int idx = 0; idx < enemies.length; idx++) {
			enemies[idx].dead = false;
			enemies[idx].setAnimState(0);

			for (int k = 0; k < 3; k++) {
				GameScreen.statTable[idx][k + 2] -= enemies[idx].pendingBuffs[k];
				GameScreen.statTable[idx][k + 2] -= enemies[idx].buffAmounts[k];
				enemies[idx].pendingBuffs[k] = 0;
				enemies[idx].buffAmounts[k] = 0;
				enemies[idx].statusTimers[k] = 0;
				enemies[idx].buffTurns[k] = 0;
			}
		}

		game.endMenu = null;
	}

	/**
	 * skillCounts holds the index of the last entry, so the new skill goes one past it. skillNames
	 * returns count + 1 names and treats a negative count as none. flagTable marks ownership, so
	 * adding a skill twice does nothing; the flag is set even when the list is full.
	 */
	void addSkill(int slot, byte skill) {
		if (!game.flagTable[slot][skill]) {
			int n = skillCounts[slot];
			n++;
			if (n < skillLists[slot].length) {
				skillLists[slot][n] = skill;
				skillCounts[slot]++;
			}
			game.flagTable[slot][skill] = true;
		}
	}

	/**
	 * Later entries shift left by one, and the last slot keeps its old value.
	 */
	void removeSkill(int slot, byte skill) {
		if (game.flagTable[slot][skill]) {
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
				skillCounts[slot]--;
			}
			game.flagTable[slot][skill] = false;
		}
	}

	void computeResult() {
		setState(15);
		if (battleWon) {
			if (stageId == 4) {
				battleWon = true;
				// A win on stage 4 raises the stats stored for the next fight there, which enter
				// applies when restoreStats is set; for example, max HP grows 10%.
				savedStat6 = savedStat6 * 110 / 100;
				savedStat2 = savedStat2 * 105 / 100;
				savedStat3 = savedStat3 * 104 / 100;
				savedStat4 = savedStat4 * 101 / 100;
			}
			// Exp is the override or the sum of party expGain. It is multiplied by 2 or 5 per
			// game.choice, halved once if any member of enemies fell, and multiplied by 10 while
			// expBoost is 1 (the constructor's value). Example: 30 + 40 = 70, choice 1 → 140, one
			// fall → 70, boost → 700.
			int expGain = 0;
			if (expOverride > 0) {
				expGain = expOverride;
			} else {
				for (int i = 0; i < partySize; i++) {
					expGain += party[i].expGain;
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
			for (int idx = 0; idx < enemies.length; idx++) {
				if (enemies[idx].dead) {
					expGain /= 2;
					break;
				}
			}
			if (expBoost == 1) {
				expGain *= 10;
			}
			int goldGain = 0;

			// The stage fighter's exp grows 20% per win from lastExp: 100 → 120 → 144.
			if (stageId == party[0].id) {
				party[0].exp = (lastExp * 120 / 100);
				lastExp = party[0].exp;
			}
			// Gold is the sum of party exp, multiplied by 2 or 5 per game.goldBonus and by 10
			// when goldBoost is 1.
			for (int k = 0; k < partySize; k++) {
				goldGain += party[k].exp;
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
			// drawn: n1 below 21, 41, 61, 81 or 91 picks 48..52, and anything higher picks 53.
			// That is 20/20/20/20/10/10 if n1 spans 1..100.
			if (rewardSlot >= 0) {
				resultLines = new String[GameScreen.effectPool.size() + 2];
				if (GameScreen.cellValues[rewardSlot] < 99)
					GameScreen.cellValues[rewardSlot]++;
				resultLines[line++] = "\u5f97\u5230\u91d1\u94b1\uff1a" + goldGain;
				resultLines[line++] = "\u5f97\u5230\uff1a" + GameScreen.itemNames2[rewardSlot];
			} else {
				int n1 = ImageUtil.randomInt(1, 100);
				int itemAmount = ImageUtil.randomInt(5, 10);
				int n2;
				if (n1 < 21) {
					n2 = 48;
				} else if (n1 < 41) {
					n2 = 49;
				} else if (n1 < 61) {
					n2 = 50;
				} else if (n1 < 81) {
					n2 = 51;
				} else if (n1 < 91) {
					n2 = 52;
				} else {
					n2 = 53;
				}
				if (GameScreen.cellValues[n2] < 9999)
					GameScreen.cellValues[n2] += itemAmount;
				// n1 below 20 also grants a weighted extra item, which needs one more line.
				if (n1 < 20) {
					// The array leaves room for one exp line per effectPool unit after the reward
					// lines; the extra item's line only when one is drawn.
					int n5 = pickRandomSkill();
					resultLines = new String[GameScreen.effectPool.size() + (n5 >= 0 ? 3 : 2)];
					resultLines[line++] = "\u5f97\u5230\u91d1\u94b1\uff1a" + goldGain;
					resultLines[line++] = "\u5f97\u5230\uff1a" + itemAmount + "\u7247"
							+ GameScreen.itemDescriptions[n2];
					if (n5 >= 0) {
						if (GameScreen.cellValues[n5] < 99)
							GameScreen.cellValues[n5]++;
						resultLines[line++] = "\u5f97\u5230\uff1a" + GameScreen.itemNames2[n5];
					}
				} else {
					resultLines = new String[GameScreen.effectPool.size() + 2];
					resultLines[line++] = "\u5f97\u5230\u91d1\u94b1\uff1a" + goldGain;
					resultLines[line++] = "\u5f97\u5230\uff1a" + itemAmount + "\u7247"
							+ GameScreen.itemDescriptions[n2];
				}
			}
			if (enemies.length == 1) {
				resultLines[line++] = "\u7ecf\u9a8c\uff1a+" + expGain;
			} else {
				for (int idx = 0; idx < enemies.length; idx++) {
					// Level 50 is the cap, and capped members get a different line.
					if (GameScreen.statTable[idx][8] < 50) {
						resultLines[idx + line] = enemies[idx].name + " " + "\u7ecf\u9a8c\uff1a"
								+ "+" + expGain;
					} else {
						resultLines[idx + line] = enemies[idx].name + " " + "\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7";
					}
				}
			}

			ObjectList levelUps = new ObjectList(4);
			for (int idx = 0; idx < enemies.length; idx++) {
				int id = enemies[idx].id;
				if (GameScreen.statTable[id][8] >= 50)
					continue;
				int n13 = GameScreen.statTable[id][8];
				// Exp is added in chunks of 500 plus the remainder, so each chunk can trigger its
				// own levelUp; 1200 gives 500, 500, 200.
				for (int n14 = 0; n14 <= expGain / 500; n14++) {
					if (n14 == expGain / 500) {
						GameScreen.characterExp[id][0] += (long) (expGain % 500);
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
						GameScreen.statTable[id][0] = (GameScreen.statTable[id][1] = 10);
					}
				}

				String s = "";
				if (n13 < GameScreen.statTable[id][8]) {
					if (enemies.length > 1) {
						s = enemies[idx].name + " ";
					}
					levelUps.add(s + "\u5347\u7ea7\u81f3\uff1a" + GameScreen.statTable[id][8]);
				}
			}

			// frameCount encodes how many result pages follow, 20 per page: 20, 40 or 60 for one,
			// two or three pages.
			frameCount = 20;
			if (levelUps.size() > 0) {
				resultLinesExp = new String[levelUps.size()];
				for (int idx = 0; idx < levelUps.size(); idx++) {
					resultLinesExp[idx] = (String) levelUps.get(idx);
				}
				frameCount = 40;
			}
			if (messageQueue.size() > 0) {
				resultLinesWin = new String[messageQueue.size()];
				for (int idx = 0; idx < messageQueue.size(); idx++) {
					resultLinesWin[idx] = (String) messageQueue.get(idx);
				}
				frameCount = 60;
				messageQueue.clear();
			}
			return;
		}
		frameCount = 20;
	}

	/**
	 * Each page is built when frameCount hits its boundary, then the count drops by one per frame.
	 * Pages run reward, then level-ups, then messages, and at 0 finishBattle runs.
	 */
	void showResult() {
		dispose();
		if (battleWon) {
			if (resultLinesWin != null) {
				if (frameCount == 60) {
					resultMenu = makeResultMenu(resultLines);
				} else if (frameCount == 40) {
					resultMenu = makeResultMenu(resultLinesExp);
				} else if (frameCount == 20) {
					resultMenu = makeResultMenu(resultLinesWin);
				}
			} else if (resultLinesExp != null) {
				if (frameCount == 40) {
					resultMenu = makeResultMenu(resultLines);
				} else if (frameCount == 20) {
					resultMenu = makeResultMenu(resultLinesExp);
				}
			} else if (resultLines != null) {
				if (frameCount == 20) {
					resultMenu = makeResultMenu(resultLines);
				}
			} else if (frameCount == 20) {
				resultMenu = makeResultMenu(new String[] { "\u6218\u6597\u80dc\u5229" });
			}
		} else if (frameCount == 20) {
			resultMenu = makeResultMenu(new String[] { "\u6218\u6597\u5931\u8d25" });
		}
		if (frameCount > 0)
			frameCount--;
		else {
			frameCount = 0;
			finishBattle();
		}
	}

	/**
	 * On a loss with retry allowed, stages 20, 29 and 30 still leave through "/end.s"; other
	 * stages open the start menu.
	 */
	void finishBattle() {
		if (battleWon) {
			if (endMessage != null)
				game.messenger.show(endMessage);
			GameScreen.canvasState = 18;
			reviveAll();
			exitBattle();
		} else if (GameScreen.retryAllowed) {
			if (stageId == 20 || stageId == 29 || stageId == 30) {
				game.messenger.show("/end.s");				
				GameScreen.canvasState = 18;
				exitBattle();
			} else {
				game.openStartMenu();				
			}			
		} else {
			game.messenger.show("/end.s");			
			GameScreen.canvasState = 18;
			exitBattle();
		}
	}

	/**
	 * Teardown. It drops images so enter reloads them, undoes item and spell buffs, and resets
	 * fighters. It restores each Unit's fieldJ and fieldK, saved by enter under the same index,
	 * and reloads the map and its track. effectPool must keep its order and size from enter until
	 * here.
	 */
	void exitBattle() {		
		game.dialog = null;
		if (effectA != null) {
			effectA.release();
			effectA = null;
		}
		if (effectsArray != null) {
			for (int k = 0; k < effectsArray.length; k++) {
				effectsArray[k].release();
			}
			effectsArray = null;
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
		resultLinesWin = null;
		resultLinesExp = null;
		resultLines = null;
		dummyText = null;
		spareText = null;
		endMessage = null;
		battleWon = false;
		autoAttack = false;
		battleOver = false;
		enemyProgress = null;
		partyProgress = null;
		monsterSkills = null;
		counterRate = 0;
		hitCount = 0;
		expOverride = 0;
		turnCount = 0;
		healAmount = 0;
		maxHits = 0;
		hitCount = 0;
		lowHpPercent = 0;
		triggerMode = 0;
		escapeTurns = 0;
		enemyCount = 0;
		aliveCount = 0;
		game.inBattle = false;
		for (int idx = 0; idx < enemies.length; idx++) {
			for (int k = 0; k < 3; k++) {
				GameScreen.statTable[idx][k + 2] -= enemies[idx].buffAmounts[k];
				GameScreen.statTable[idx][k + 2] -= enemies[idx].pendingBuffs[k];
			}
		}

		for (int idx = 0; idx < enemies.length; idx++) {
			enemies[idx].reset();
			if (enemies[idx].hasSprite) {
				enemySprites[idx].reset();
			}
		}
		enemies = null;
		enemySprites = null;

		for (int idx = 0; idx < partySize; idx++) {
			party[idx].reset();
			if (party[idx].hasSprite) {
				partySprites[idx].reset();
			}
		}
		party = null;
		partySprites = null;
		// With game.blocked2 set, the unit named by alertName is hidden (kind 4) and queued if it
		// is a chaser (kind 1).
		if (game.blocked2) {
			game.blocked2 = false;
			Unit unit = game.messenger.findUnit(game.alertName);
			game.alertName = null;
			if (unit.kind == 1) {
				unit.kind = 4;
				unit.busy = false;
				unit.timestamp = System.currentTimeMillis();
				GameScreen.bulletList.add(unit);
			}
		}
		GameScreen.imageCache.clear();
		for (int idx = 0; idx < GameScreen.effectPool.size(); idx++) {
			Unit unit = (Unit) GameScreen.effectPool.get(idx);
			// The unit with id 0 is restored through game.initPlayerState instead of refresh.
			if (unit.id == 0) {
				game.initPlayerState();
			} else {
				unit.refresh();
			}
			unit.fieldJ = savedFieldJ[idx];
			unit.fieldK = savedFieldK[idx];
			unit.setStatus(unit.itemId);
		}
		game.backdrop.dirty = true;
		game.messenger.setState(3);
		game.backdrop.load(GameScreen.statusText, true);
		ImageUtil.flush();
		game.playMusic(1);
	}

	void endBattleCleanup() {
		exitBattle();
		if (game.messenger.findUnit(game.hitName).usable) {
			if (game.messenger.findUnit(game.hitName).itemId == GameScreen.hero.heroId) {
				game.messenger.findUnit(game.hitName).applyItem(GameScreen.hero.heroId);
			} else {
				game.messenger.findUnit(game.hitName).removeItem(GameScreen.hero.heroId);
			}
		}
		DialogBox.state = 5;
		GameScreen.canvasState = 18;
	}

	/**
	 * Unit names come first, followed by two fixed entries at the end. For any other cmd value,
	 * game.stateI must already exist.
	 */
	void openListMenu(int cmd) {
		switch (cmd) {
		case 6:
		case 12:
			String[] items = new String[GameScreen.effectPool.count + 2];
			for (int k = 0; k < GameScreen.effectPool.count; k++) {
				items[k] = ((Unit) GameScreen.effectPool.get(k)).name;
			}
			items[items.length - 1] = "\u8fd4\u56de";
			items[items.length - 2] = "\u63cf\u8ff0";
			game.stateI = new Menu(null, items, 0, 0, items.length, 1, 63);
			break;
		case 15:
			items = new String[3];
			items[0] = "\u4f7f\u7528";
			items[1] = "\u63cf\u8ff0";
			items[2] = "\u8fd4\u56de";
			game.stateI = new Menu(null, items, 0, 0, items.length, 1, 63);
			break;
		default:
			break;
		}
		game.stateI.init();
		game.stateI.reset();
		game.stateI.layout();
		GameScreen.mode = 12;
		GameScreen.canvasState = 8;
	}

	/**
	 * Outside a battle slot indexes effectPool; inside one it indexes enemies. Either way the
	 * skill list is looked up by unit id.
	 */
	String[] skillNames(int slot) {
		int idx = 0;
		int skillIdx = 0;
		if (!game.inBattle) {
			skillIdx = ((Unit) GameScreen.effectPool.get(slot)).id;
		} else {
			skillIdx = enemies[slot].id;
		}
		byte cnt = skillCounts[skillIdx];

		String[] arr = null;
		if (cnt >= 0) {
			arr = new String[cnt + 1];
			for (int k = 0; k < cnt + 1; k++) {
				arr[k] = Effect.effectNames[skillLists[skillIdx][k]];
			}
		}
		return arr;
	}

	void openMagicMenu(int slot) {
		String[] arr = skillNames(slot);
		if (arr != null) {
			if (!game.inBattle) {
				magicMenu = new Menu(null, arr, 20, 228, 3, 1, 100);
				game.alignment = (byte) slot;
				GameScreen.canvasState = 12;
			} else {
				magicMenu = new Menu(null, arr, 10, 0, 3, 1, 100);
				magicMenu.reset();
				GameScreen.canvasState = 15;
				setState(6);
			}
			magicMenu.init();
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
		int caster = ((Unit) GameScreen.effectPool.get(game.alignment)).job;
		if (GameScreen.statTable[caster][1] < skillCost(skill, caster)) {
			game.messenger.show("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u6280\u80fd\uff01", 0, true, false);
			return;
		}
		GameScreen.statTable[caster][1] -= skillCost(skill, caster);
		for (int k = 0; k < GameScreen.effectPool.size(); k++) {
			int id = ((Unit) GameScreen.effectPool.get(k)).job;
			if (k == game.alignment || skillValue(skill, 3) == 2) {
				GameScreen.statTable[id][0] += skillDamage(skill, caster);
				if (GameScreen.statTable[id][0] > GameScreen.statTable[id][6]) {
					GameScreen.statTable[id][0] = GameScreen.statTable[id][6];
				}
			}
		}
	}

	/**
	 * Lines wider than 200 px are split with wrapText. Shorter lines pass through unchanged.
	 */
	String[] wrapLines(String[] arr) {
		ObjectList list = new ObjectList(10);
		for (int idx = 0; idx < arr.length; idx++) {
			if (GameScreen.smallFont.stringWidth(arr[idx]) > 200) {
				String[] s = GameScreen.wrapText(arr[idx], 200);
				for (int k = 0; k < s.length; k++) {
					list.add(s[k]);
				}
			} else {
				list.add(arr[idx]);
			}
		}
		String[] arr1 = new String[list.count];
		for (int idx = 0; idx < list.count; idx++) {
			arr1[idx] = (String) list.get(idx);
		}
		return arr1;
	}

	Menu makeResultMenu(String[] arr) {
		String[] lines = wrapLines(arr);
		Menu menu = new Menu(null, lines, 20, 20, lines.length, 1, 140);
		menu.reset();
		menu.layout();
		menu.visible = true;
		menu.scrollable = true;
		menu.active = false;
		return menu;
	}

	void updateFrame() {
		switch (state) {
		case 0:
			if (battleOver) {
				for (int k = 0; k < partySize && party[k].actionDone; k++) {
				}
				computeResult();
				break;
			}
			for (int idx = 0; idx < enemies.length; idx++) {
				Fighter fighter = enemies[idx];
				if (!fighter.dead) {
					if (fighter.animState != 0) {
						fighter.setAnimState(0);
					}
					// Turn gauge: each living member of enemies gains its speed,
					// statTable[idx][4], every frame. It acts once the gauge is within one step of
					// gaugeMax. With speed 12 the turn comes when progress passes 288, about 25
					// frames from empty. Members of enemies are checked before party, so they win
					// ties, and at most one fighter starts a turn per frame.
					if (enemyProgress[idx] > gaugeMax - GameScreen.statTable[idx][4]) {
						enemyProgress[idx] = gaugeMax;
						tickStatusA(idx);
						// A silenced or disabled fighter forfeits its turn. Its timers have
						// already ticked once, and its gauge drops to 0.
						if (enemies[idx].disabledMagic || enemies[idx].silenced
								|| enemies[idx].disabledAttack) {
							enemyProgress[idx] = 0;
							return;
						}
						actorIndex = idx;
						// With autoAttack on, the command menu is skipped. pickTarget makes a
						// plain attack on a random living member of party.
						if (!autoAttack) {
							initCommandMenu();
							setState(1);
							return;
						} else {
							pickTarget();
							return;
						}
					}
					enemyProgress[idx] += GameScreen.statTable[idx][4];
				}
			}
			for (int idx = 0; idx < partySize; idx++) {
				Fighter fighter = party[idx];
				if (!fighter.dead) {
					if (fighter.animState != 0)
						fighter.setAnimState(0);
					// Same gauge rule for party, but speed comes from the fighter's own stats[4]
					// rather than statTable.
					if (partyProgress[idx] > gaugeMax - fighter.stats[4]) {
						partyProgress[idx] = gaugeMax;

						tickStatusB(idx);
						if (party[idx].disabledMagic || party[idx].silenced
								|| party[idx].disabledAttack) {
							partyProgress[idx] = 0;
							break;
						}
						actorIndex = idx;
						// break, unlike the returns above, still lets the fighter ticks and
						// frameCount advance at the end of this method.
						enemyTurn();
						break;
					}
					partyProgress[idx] += fighter.stats[4];
				}
			}
			break;
		case 3:
			int step = 20;
			int stepX = 0;
			int moveX = 1;
			int moveY = 1;
			// Dash toward the target. x closes 20 px per frame and stops 12 px right of the
			// target's x.
			if (enemies[actorIndex].x > party[activeIndex].x + 12 + step) {
				enemies[actorIndex].x -= step;
			} else if (enemies[actorIndex].x < party[activeIndex].x + 12 - step) {
				enemies[actorIndex].x += step;
			} else {
				enemies[actorIndex].x = party[activeIndex].x + 12;
				moveX = 0;
			}
			int dist = Math
					.abs(partyPositions[activeIndex][0] - enemyPositions[actorIndex][0]) + 12;
			// The y step is scaled so both axes arrive together. From party slot 0 (64,90) to
			// enemies slot 0 (166,154): dist = 102 + 12 = 114, dy = |90 - 154 - 6| = 70, step = 70
			// * 20 / 114 = 12. The dist == 0 test keeps the divisor nonzero.
			stepX = Math
					.abs(partyPositions[activeIndex][1] - enemyPositions[actorIndex][1] - 6)
					* step / (dist == 0 ? 2 : dist);
			if (enemies[actorIndex].y > party[activeIndex].y + 6 + stepX) {
				enemies[actorIndex].y -= stepX;
			} else if (enemies[actorIndex].y < party[activeIndex].y + 6 - stepX) {
				enemies[actorIndex].y += stepX;
			} else {
				enemies[actorIndex].y = party[activeIndex].y + 6;
				moveY = 0;
			}
			if (moveX == 0 && moveY == 0) {
				if (powerMode) {
					setState(17);
					enemies[actorIndex].setAnimState(6);
				} else {
					setState(4);
					enemies[actorIndex].setAnimState(3);
				}
			}
			break;
		case 4:
			// The attack overlay plays at half speed, since frameTick toggles 0/1 each frame. It
			// sits 20 px above the target's base position. State 8 starts only when both the
			// fighter's and the overlay's animations report actionDone.
			if (enemies[actorIndex].hasSprite) {
				if (!enemySprites[actorIndex].actionDone) {
					enemySprites[actorIndex].x = partyPositions[activeIndex][0];
					enemySprites[actorIndex].y = partyPositions[activeIndex][1] - 20;
					int frames = enemySprites[actorIndex].anim.steps[0].frame;
					if (enemySprites[actorIndex].frameIndex < frames - 1) {
						if (enemySprites[actorIndex].frameTick < 1) {
							enemySprites[actorIndex].frameTick++;
						} else {
							enemySprites[actorIndex].frameTick = 0;
							enemySprites[actorIndex].frameIndex++;
						}
					} else {
						enemySprites[actorIndex].frameIndex = 0;
						enemySprites[actorIndex].actionDone = true;
					}
				}
				if (enemies[actorIndex].actionDone && enemySprites[actorIndex].actionDone) {
					enemySprites[actorIndex].actionDone = false;
					setState(8);
				}
			} else {
				if (enemies[actorIndex].actionDone) {
					setState(8);
				}
			}
			break;
		case 5:
			step = 20;
			if (enemies[actorIndex].x <= enemyPositions[actorIndex][0] - step) {
				enemies[actorIndex].x += step;
			} else if (enemies[actorIndex].x >= enemyPositions[actorIndex][0] + step) {
				enemies[actorIndex].x -= step;
			} else {
				enemies[actorIndex].x = enemyPositions[actorIndex][0];
			}
			// With the position tables every enemies x exceeds every party x (smallest gap 126 -
			// 104 = 22), so this divisor is never zero.
			stepX = Math.abs(enemyPositions[actorIndex][1] - partyPositions[activeIndex][1])
					* step
					/ (enemyPositions[actorIndex][0] - partyPositions[activeIndex][0]);
			if (enemies[actorIndex].y >= enemyPositions[actorIndex][1] + stepX) {
				enemies[actorIndex].y -= stepX;
			} else if (enemies[actorIndex].y <= enemyPositions[actorIndex][1] - stepX) {
				enemies[actorIndex].y += stepX;
			} else {
				enemies[actorIndex].y = enemyPositions[actorIndex][1];
			}
			if (enemies[actorIndex].x == enemyPositions[actorIndex][0]
					&& enemies[actorIndex].y == enemyPositions[actorIndex][1]) {
				setState(0);
				enemyProgress[actorIndex] = 0;
				enemies[actorIndex].setAnimState(0);
			}
			break;
		case 7:
		case 13:
			// Spell effects: updateAnim runs until frameCount passes animEnd, which resolveAttack
			// set. Then applySkillEffects applies the outcome once and changes state.
			if (frameCount <= animEnd) {
				updateAnim();
			} else {
				applySkillEffects(state);
			}
			break;
		case 8:
		case 9:
			// Damage or heal numbers stay up for 5 frames. previousState tells which action
			// produced them, and so where the actor goes next. Melee attackers without an overlay
			// walk back (state 5 or 12); all others return straight to the gauge loop with their
			// gauge emptied.
			if (frameCount == 5) {
				switch (previousState) {
				case 4:
					if (enemies[actorIndex].hasSprite) {
						setState(0);
						enemyProgress[actorIndex] = 0;
						enemies[actorIndex].setAnimState(0);
					} else {
						setState(5);
						enemies[actorIndex].setAnimState(2);
					}
					if (!party[activeIndex].dead) {
						party[activeIndex].setAnimState(0);
					} else {
						party[activeIndex].setAnimState(7);
					}
					break;
				case 7:
					enemies[actorIndex].setAnimState(0);
					if (!attacking) {
						if (!party[activeIndex].dead) {
							party[activeIndex].setAnimState(0);
						} else {
							party[activeIndex].setAnimState(7);
						}
					}
					setState(0);
					enemyProgress[actorIndex] = 0;
					break;
				case 11:
					if (party[actorIndex].hasSprite) {
						setState(0);
						partyProgress[actorIndex] = 0;
						party[actorIndex].setAnimState(0);
					} else {
						setState(12);
						party[actorIndex].setAnimState(2);
					}
					if (enemies[activeIndex].dead) {
						enemies[activeIndex].setAnimState(7);
					} else {
						enemies[activeIndex].setAnimState(0);
					}
					break;
				case 13:
					party[actorIndex].setAnimState(0);
					if (!attacking) {
						if (enemies[activeIndex].dead) {
							enemies[activeIndex].setAnimState(7);
						} else {
							enemies[activeIndex].setAnimState(0);
						}
					}
					setState(0);
					partyProgress[actorIndex] = 0;
					break;
				case 17:
					powerMode = false;
					if (enemies[actorIndex].hasSprite) {
						setState(0);
						enemyProgress[actorIndex] = 0;
						enemies[actorIndex].setAnimState(0);
					} else {
						setState(5);
						enemies[actorIndex].setAnimState(2);
					}
					if (!party[activeIndex].dead) {
						party[activeIndex].setAnimState(0);
					} else {
						party[activeIndex].setAnimState(7);
					}
					break;
				default:
					break;
				}
			}
			break;
		case 10:
			step = 20;
			stepX = 0;
			moveX = 1;
			moveY = 1;
			if (party[actorIndex].x > enemies[activeIndex].x - 12 + step) {
				party[actorIndex].x -= step;
			} else if (party[actorIndex].x < enemies[activeIndex].x - 12 - step) {
				party[actorIndex].x += step;
			} else {
				party[actorIndex].x = enemies[activeIndex].x - 12;
				moveX = 0;
			}
			dist = Math.abs(partyPositions[actorIndex][0] - enemyPositions[activeIndex][0]) - 12;
			stepX = Math.abs(partyPositions[actorIndex][1]
					- enemyPositions[activeIndex][1] - 6)
					* step / (dist == 0 ? 2 : dist);
			if (party[actorIndex].y > enemies[activeIndex].y - 6 + stepX) {
				party[actorIndex].y -= stepX;
			} else if (party[actorIndex].y < enemies[activeIndex].y - 6 - stepX) {
				party[actorIndex].y += stepX;
			} else {
				party[actorIndex].y = enemies[activeIndex].y - 6;
				moveY = 0;
			}

			if (moveX == 0 && moveY == 0) {
				setState(11);
				party[actorIndex].setAnimState(3);
			}
			break;
		case 11:
			if (party[actorIndex].hasSprite) {
				if (!partySprites[actorIndex].actionDone) {
					partySprites[actorIndex].x = enemyPositions[activeIndex][0];
					partySprites[actorIndex].y = enemyPositions[activeIndex][1] - 20;
					int frames = partySprites[actorIndex].anim.steps[0].frame;
					if (partySprites[actorIndex].frameIndex < frames - 1) {
						if (partySprites[actorIndex].frameTick < 1) {
							partySprites[actorIndex].frameTick++;
						} else {
							partySprites[actorIndex].frameTick = 0;
							partySprites[actorIndex].frameIndex++;
						}
					} else {
						partySprites[actorIndex].frameIndex = 0;
						partySprites[actorIndex].actionDone = true;
					}
				}

				if (party[actorIndex].actionDone && partySprites[actorIndex].actionDone) {
					partySprites[actorIndex].actionDone = false;
					setState(9);
				}
			} else {
				if (party[actorIndex].actionDone) {
					setState(9);
				}
			}
			break;
		case 12:
			step = 20;
			if (party[actorIndex].x >= partyPositions[actorIndex][0] + step) {
				party[actorIndex].x -= step;
			} else {
				party[actorIndex].x = partyPositions[actorIndex][0];
			}
			stepX = Math.abs(partyPositions[actorIndex][1]
					- enemyPositions[activeIndex][1])
					* step
					/ (enemyPositions[activeIndex][0] - partyPositions[actorIndex][0] - party[actorIndex].anim.width);
			if (party[actorIndex].y >= partyPositions[actorIndex][1] + stepX) {
				party[actorIndex].y -= stepX;
			} else if (party[actorIndex].y <= partyPositions[actorIndex][1] - stepX) {
				party[actorIndex].y += stepX;
			} else {
				party[actorIndex].y = partyPositions[actorIndex][1];
			}
			if (party[actorIndex].x == partyPositions[actorIndex][0]
					&& party[actorIndex].y == partyPositions[actorIndex][1]) {
				setState(0);
				partyProgress[actorIndex] = 0;
				party[actorIndex].setAnimState(0);
			}
			break;
		case 14:
			if (game.animFrame2++ > 3)
				game.animFrame2 = 0;
			break;
		case 15:
			showResult();
			break;
		case 17:
			// Power strike: energy is held at 0 for every frame of this state. skipDrain makes the
			// next damage display skip the energy gain it would otherwise grant.
			GameScreen.statTable[enemies[actorIndex].id][5] = 0;
			skipDrain = true;
			if (enemies[actorIndex].hasSprite) {
				if (!enemySprites[actorIndex].actionDone) {
					enemySprites[actorIndex].x = partyPositions[activeIndex][0];
					enemySprites[actorIndex].y = partyPositions[activeIndex][1] - 10;
					int frames = enemySprites[actorIndex].anim.steps[0].frame;
					if (enemySprites[actorIndex].frameIndex < frames - 1) {
						if (enemySprites[actorIndex].frameTick < 1) {
							enemySprites[actorIndex].frameTick++;
						} else {
							enemySprites[actorIndex].frameTick = 0;
							enemySprites[actorIndex].frameIndex++;
						}
					} else {
						enemySprites[actorIndex].frameIndex = 0;
						// The overlay is not marked done before frame 10, so the strike lasts at
						// least that long even with a short animation.
						if (frameCount > 9)
							enemySprites[actorIndex].actionDone = true;
					}
				}

				if (enemies[actorIndex].actionDone && enemySprites[actorIndex].actionDone) {
					enemySprites[actorIndex].actionDone = false;
					setState(8);
				}
			} else {
				if (enemies[actorIndex].actionDone) {
					setState(8);
				}
			}
			break;
		default:
			break;
		}

		// State 15 counts frameCount down in showResult instead, so fighters and the counter do
		// not advance during the result pages.
		if (state != 15) {
			for (int idx = 0; idx < enemies.length; idx++) {
				enemies[idx].tick();
			}
			for (int idx = 0; idx < partySize; idx++) {
				party[idx].tick();
			}
			frameCount++;
		}
	}
}
