/*
 * A list of text rows on a tiled frame: the title's sound setting and save-slot pickers, the game
 * menu's pickers, the shops, the synthesis lists and the battle commands. It shows at most rows
 * rows at a time and scrolls when there are more items. The up and down keys move the cursor; the
 * action key hands the row under the cursor to GameScreen.onMenuEvent (event 0). Screens that
 * take the action key themselves read the row with getSelected, and every screen handles the
 * back key itself and closes its menu by dropping it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Menu {

    /** The canvas that receives the choices; set when the GameScreen is built. */
    static GameScreen game;

    String[] items;
    int x;
    int y;
    int rows;
    int width;
    int height;
    int rowHeight = GameScreen.fontHeight + 4;
    /** Row under the cursor, and the first row shown. */
    int index;
    int top;
    boolean visible = true;
    /** Only an active menu takes keys. */
    boolean active = true;
    /** Set by screens that keep the menu up while they handle its choice. */
    boolean keepOpen;
    /** Keys are ignored until a frame in which none is pending. */
    boolean lockInput;
    /** The cursor wraps from the last row to the first and back. */
    boolean wrapCursor;
    /** A text list: no cursor bar is drawn. */
    boolean hideCursor;
    /** The action key is handed on only while this is set. */
    boolean confirmable = true;

    /** Every caller passes no parent and one column, so the rows stand alone in one column. */
    Menu(Menu parent, String[] items, int x, int y, int rows, int columns, int width) {
        this.items = items;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.width = width;
    }

    /** Frame height for the rows shown. */
    void layout() {
        int shown = rows < items.length ? rows : items.length;
        height = shown * rowHeight + 8;
    }

    /** Centres the menu on the 240x320 screen. */
    void centerOnScreen() {
        layout();
        x = 240 - width >> 1;
        y = 320 - height >> 1;
    }

    void build() {
        layout();
        resetCursor();
    }

    /** Cursor back to the first row. */
    void resetCursor() {
        index = 0;
        top = 0;
    }

    /** Starts the menu over: cursor on the first row, taking keys again. */
    void reset() {
        resetCursor();
        active = true;
    }

    void show() {
        visible = true;
        active = true;
    }

    int getSelected() {
        return index;
    }

    void update() {
        if (!active)
            return;
        if (lockInput) {
            for (int i = 0; i < DeviceCheck.pressed.length; i++)
                if (DeviceCheck.pressed[i])
                    return;
            lockInput = false;
        }
        if (GameScreen.canScrollUp()) {
            if (index > 0)
                index--;
            else if (wrapCursor)
                index = items.length - 1;
        } else if (GameScreen.canScrollDown()) {
            if (index < items.length - 1)
                index++;
            else if (wrapCursor)
                index = 0;
        }
        // Keep the cursor row inside the window of rows shown.
        if (index < top)
            top = index;
        if (index >= top + rows)
            top = index - rows + 1;
        if (confirmable && GameScreen.isAnyActionPressed())
            game.onMenuEvent(this, 0, index);
    }

    void draw(Graphics g) {
        if (!visible)
            return;
        if (height == 0)
            layout();
        GameScreen.drawTiledPanel(g, GameScreen.bgFrame, x, y, width, height, 3, false);
        // The panel's last tile leaves the clip on itself.
        g.setClip(0, 0, 240, 320);
        g.setFont(GameScreen.smallFont);
        for (int i = top; i < items.length && i < top + rows; i++) {
            int rowY = y + 4 + (i - top) * rowHeight;
            if (i == index && active && !hideCursor) {
                g.setColor(0x3050a0);
                g.fillRect(x + 4, rowY, width - 8, rowHeight);
            }
            if (items[i] != null) {
                g.setColor(i == index && !hideCursor ? GameScreen.colorYellow : GameScreen.colorWhite);
                g.drawString(items[i], x + 8, rowY + (rowHeight - GameScreen.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }
        // Marks for rows hidden above or below the window.
        g.setColor(GameScreen.colorWhite);
        int cx = x + width - 10;
        if (top > 0)
            g.fillTriangle(cx, y + 3, cx - 4, y + 8, cx + 4, y + 8);
        if (top + rows < items.length)
            g.fillTriangle(cx, y + height - 3, cx - 4, y + height - 8, cx + 4, y + height - 8);
    }
}
