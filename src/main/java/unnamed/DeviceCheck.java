/*
 * The phone's key state. A key code as the phone delivers it (arrows -1 to -4, centre -5, soft
 * keys -6 and -7, digits '0' to '9') is mapped to the index the key predicates test: 0-3 up,
 * down, left, right, 4 centre, 9 left soft, 10 right soft, 11 + d for digit d. A press stays
 * pending until a predicate consumes it or the input is cleared after the key is released.
 */
package unnamed;

public class DeviceCheck {

    static final int[] SPECIAL_KEYS = { 0, 1, 2, 3, 4, 9, 10 };
    static boolean[] pressed = new boolean[21];
    static int lastKey;

    static int indexOf(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9')
            return 11 + keyCode - '0';
        if (keyCode < 0 && keyCode >= -SPECIAL_KEYS.length)
            return SPECIAL_KEYS[-keyCode - 1];
        return -1;
    }

    public static void press(int keyCode) {
        lastKey = keyCode;
    }

    /** Turns the last key pressed into a pending press of its index. */
    public static void update() {
        int i = indexOf(lastKey);
        if (i >= 0)
            pressed[i] = true;
        lastKey = 0;
    }

    public static void setReleasedKey(int keyCode) {
        int i = indexOf(keyCode);
        if (i >= 0)
            pressed[i] = false;
    }

    public static void clearInput() {
        for (int i = 0; i < pressed.length; i++)
            pressed[i] = false;
    }

    /** Input is always taken on this host: every frame steps the screen. */
    public static boolean isActive() {
        return true;
    }

    /** True when the key at index is pending; consume drops the press, so it is seen once. */
    public static boolean isPressed(int index, boolean consume) {
        boolean down = pressed[index];
        if (consume)
            pressed[index] = false;
        return down;
    }
}
