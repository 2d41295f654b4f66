package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor on the map: the hero, a party member or a townsperson. Its row in /spr.tbd (id) gives
 * its speed, name and sprite; x and y are the top-left of its foot box (sprite width x height),
 * direction is 0 up, 1 down, 2 left, 3 right, and kind says how it meets the hero (0 party, 1 bumps
 * and talks or chases, 2 and 3 talk targets, 4 hidden, 5 and 7 passable, 6 wanders).
 */
public class Unit {
    /** Per /spr.tbd row: the unit's name, its sprite, a description. */
    static String[] names;
    static String[] spriteNames;
    static String[] descriptions;

    /** The /spr.tbd row; for the party it is also the hero's row in the stat tables. */
    int id;
    int itemId;

    int x;
    int y;
    byte direction = 1;
    int nextDirection;
    int speed;
    int kind;
    String name;
    String script;
    String tag = "";
    String targetName;
    int state;

    Animation2 sprite;
    Animation2 overrideSprite;
    int step;
    int frameIndex;

    boolean movedThisTick;
    boolean followedTrail;
    boolean bubbleVisible;
    boolean talked;
    boolean frozen;
    boolean busy;
    boolean usable;

    /** A scripted walk: direction frame for duration + 1 ticks. */
    boolean inScriptedMove;
    int frame;
    int duration;
    int ticks;

    boolean timed;
    int timeLeft;
    int targetX = -1;
    int targetY = -1;
    int waitCounter;
    int waitMax = 8;
    int cycleTick;
    int cycleLength;
    int fieldJ;
    int fieldK;

    long timer;
    /** When a beaten chaser was hidden; it chases again 30 seconds later. */
    long timestamp;
    long age;

    int boundsX;
    int boundsY;
    int boundsWidth;
    int boundsHeight;

    Unit(int id) {
        this.id = id;
        speed = GameScreen.unitSpeeds[id];
        name = names[id];
        refresh();
    }

    /** Loads the sprite named by the unit's /spr.tbd row. */
    void refresh() {
        sprite = GameScreen.loadActionAnim(spriteNames[id], new String[] { spriteNames[id] });
    }

    /** Back to standing: the sprite is loaded again and any scripted walk is dropped. */
    void reset() {
        refresh();
        inScriptedMove = false;
        movedThisTick = false;
        frameIndex = 0;
    }

    void releaseSprites() {
        sprite = null;
        overrideSprite = null;
    }

    void clearOverrideSprite() {
        overrideSprite = null;
    }

    void turn(int dir) {
        direction = (byte) dir;
    }

    /** Turns to face someone heading the given way (up faces down, left faces right). */
    void turnOpposite(int dir) {
        turn(dir ^ 1);
    }

    /** One step of speed pixels; the caller has tested it with canMove. */
    void move(int dir) {
        turn(dir);
        switch (dir) {
        case 0:
            y -= speed;
            break;
        case 1:
            y += speed;
            break;
        case 2:
            x -= speed;
            break;
        case 3:
            x += speed;
            break;
        }
        movedThisTick = true;
    }

    /** Turns along the longer axis toward the point. */
    void turnToward(int tx, int ty) {
        int dx = tx - (x + (sprite.frameWidth >> 1));
        int dy = ty - (y + (sprite.frameHeight >> 1));
        if (Math.abs(dx) > Math.abs(dy)) {
            turn(dx < 0 ? 2 : 3);
        } else {
            turn(dy < 0 ? 0 : 1);
        }
    }

    /** A preset target that is not yet reached. */
    boolean hasUnreachedTarget() {
        return targetX >= 0
                && (Math.abs(targetX - (x + (sprite.frameWidth >> 1))) >= speed
                || Math.abs(targetY - (y + (sprite.frameHeight >> 1))) >= speed);
    }

    boolean isNear(Unit u) {
        return Math.abs(u.x - x) < 96 && Math.abs(u.y - y) < 96;
    }

    /** A hidden unit cannot be chased. */
    boolean canChase(Unit u) {
        return u.kind != 4;
    }

    boolean overlaps(int ox, int oy, int w, int h) {
        return x < ox + w && ox < x + sprite.width && y < oy + h && oy < y + sprite.height;
    }

    /** Next walking frame of the step for dir. */
    void animate(int dir) {
        step = dir;
        frameIndex++;
    }

    /** Standing frame; a follower moved by the party history walks instead. */
    void updateIdleFrame(int dir) {
        if (followedTrail) {
            followedTrail = false;
            animate(dir);
        } else {
            step = dir;
            frameIndex = 0;
        }
    }

    void draw(Graphics g, int sx, int sy) {
        Animation2 a = overrideSprite != null ? overrideSprite : sprite;
        Animation2.Step s = a.steps[step < a.steps.length ? step : 0];
        a.draw(g, s.frameIndices[frameIndex % s.frameCount], sx, sy);
    }

    void setKind(int value) {
        kind = value;
    }

    void applyItem(int value) {
        itemId = value;
    }

    void removeItem(int value) {
        itemId = -1;
    }
}
