package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A skill or hit animation in battle. The per-skill texts come from /skill.tbd: effectNames (the
 * magic menu labels), effectInfo (the description), effectImageNames and effectAnimNames (the /action/
 * image and animation the effect plays). BattleScene places it and steps frameIndex itself.
 */
public class Effect {

	static String[] effectNames;
	static String[] effectInfo;
	static String[] effectImageNames;
	static String[] effectAnimNames;

	Animation2 animation;
	int animIndex;
	int frameIndex;
	int subTick;
	int x;
	int y;

	/**
	 * Plays action anim of the animation of skill row index.
	 */
	Effect(int index, int anim) {
		animation = GameScreen.loadActionAnim(effectAnimNames[index], new String[] { effectImageNames[index] });
		animIndex = anim;
	}

	void setAnim(int anim) {
		animIndex = anim;
		frameIndex = 0;
	}

	/**
	 * frameIndex may run past the action's length; the action then repeats.
	 */
	void draw(Graphics g) {
		int count = animation.steps[animIndex].frameCount;
		animation.draw(g, animation.steps[animIndex].frameIndices[frameIndex % count], x, y);
	}

	void release() {
		animation = null;
	}
}
