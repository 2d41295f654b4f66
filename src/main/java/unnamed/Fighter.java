package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One combatant of a battle, built from its row of /fightSpr.tbd: the name, the stats in
 * statTable's column order, the rewards, the attack overlay, and the /action/ animation and image
 * named by fighterAnimNames (fighterDescs is its description). BattleScene moves it and picks its
 * animation state: 0 idle, 1 walk out, 2 walk back, 3 attack, 4 cast, 5 hurt, 6 power strike or
 * revive, 7 fall.
 */
public class Fighter {

	static int fighterCount;
	static String[] fighterNames;
	static String[] fighterAnimNames;
	static String[] fighterDescs;
	/**
	 * Rows from here on are attack overlays (overlayNum 1 is the first), not fighters.
	 */
	static int overlayBase = 6;

	int id;
	String name;
	/**
	 * Same columns as a statTable row: 0 HP, 1 MP, 2 attack, 3 defence, 4 speed, 5 energy, 6 max
	 * HP, 7 max MP, 8 level.
	 */
	int[] stats = new int[9];
	int goldReward;
	int expGain;
	int overlayNum;
	boolean hasOverlay;
	Animation2 anim;
	int x;
	int y;
	int animState;
	int frameIndex;
	int frameTick;
	boolean actionDone;
	boolean dead;
	boolean silenced;
	boolean disabledMagic;
	boolean disabledAttack;
	boolean disabledItem;
	int[] statusTimers = new int[7];
	int[] pendingBuffs = new int[3];
	int[] buffAmounts = new int[3];
	int[] buffTurns = new int[3];

	/**
	 * Row columns: 0 overlay number (0 none), 1 worth (exp and gold), 2 max HP, 3 max MP, 4
	 * attack, 5 defence, 6 speed.
	 */
	Fighter(int id) {
		this.id = id;
		name = fighterNames[id];
		overlayNum = GameScreen.getCellAttribute(id, 0);
		hasOverlay = overlayNum > 0;
		expGain = goldReward = GameScreen.getCellAttribute(id, 1);
		stats[6] = stats[0] = GameScreen.getCellAttribute(id, 2);
		stats[7] = stats[1] = GameScreen.getCellAttribute(id, 3);
		stats[2] = GameScreen.getCellAttribute(id, 4);
		stats[3] = GameScreen.getCellAttribute(id, 5);
		stats[4] = GameScreen.getCellAttribute(id, 6);
		anim = GameScreen.loadActionAnim(fighterAnimNames[id], new String[] { fighterAnimNames[id] });
	}

	void setAnimState(int state) {
		animState = state;
		frameIndex = 0;
		frameTick = 0;
		actionDone = false;
	}

	/**
	 * One frame every second tick. States 0 to 2 loop; the others stop on their last frame and
	 * set actionDone.
	 */
	void tick() {
		if (frameTick < 1) {
			frameTick++;
			return;
		}
		frameTick = 0;
		if (frameIndex < anim.steps[animState].frameCount - 1) {
			frameIndex++;
		} else if (animState < 3) {
			frameIndex = 0;
		} else {
			actionDone = true;
		}
	}

	void draw(Graphics g) {
		anim.draw(g, anim.steps[animState].frameIndices[frameIndex], x, y);
	}

	void release() {
		anim = null;
	}
}
