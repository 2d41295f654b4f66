/*
 * Jobs 11-15: the game menu opened with the left soft key on the map: the attributes tab, equipment
 * and magic stones, items, save and load, and the return to the title. The tests run in name order
 * on one game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.press;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

    static GameScreen s;

    static void newGame() {
        press(-5);
        assertTrue(GameHarness.waitState(10, 5000));
        GameHarness.readAll();
    }

    /** The map, with the game menu open on tab 0. */
    static void openMenu() {
        if (s == null) {
            s = GameHarness.title();
            GameHarness.drawEachPress = true;
            newGame();
        }
        GameHarness.readAll();
        press(-6);
        assertEquals(7, GameScreen.canvasState);
        assertEquals(0, s.statusTab);
    }

    /** From tab 0 of the open menu, left/right (4/6) walk the tabs. */
    static void toTab(int tab) {
        while (s.statusTab != tab)
            press(-4);
    }

    @Test
    public void job11Attributes() {
        openMenu();
        // The page is drawn over its background: the background's bottom-left corner piece no
        // longer shows through it.
        Image page = Image.createImage(240, 320);
        s.paint2(page.getGraphics());
        Image corner = GameScreen.backImage;
        int[] rgb = new int[2];
        corner.getRGB(rgb, 0, 1, corner.getWidth() / 2, corner.getHeight() / 2, 1, 1);
        page.getRGB(rgb, 1, 1, GameScreen.originX + corner.getWidth() / 2,
                GameScreen.originY2 + GameScreen.screenHeight - corner.getHeight() / 2, 1, 1);
        assertTrue(rgb[0] != rgb[1]);
        press(-5);
        assertTrue(s.tabEntered);
        for (int m = 0; m < 3; m++) {
            assertEquals(m, s.selectedMember);
            Unit member = s.getHero(s.selectedMember);
            assertEquals(m, member.id);
            assertEquals(GameScreen.getCellAttribute(m, 4), GameScreen.statTable[m][2]);
            assertEquals(1, GameScreen.statTable[m][8]);
            assertEquals(s.calcUpgradeCost(m), GameScreen.characterExp[m][1]);
            press(-4);
        }
        assertEquals(2, s.selectedMember);
        press(-3);
        assertEquals(1, s.selectedMember);
        press(-7);
        assertFalse(s.tabEntered);
        press(-7);
        assertEquals(18, GameScreen.canvasState);
    }

    @Test
    public void job12EquipmentAndStones() {
        openMenu();
        toTab(1);
        press(-5);
        // Hero 0, weapon slot: only hero 0's weapons are offered, the level-5 sword among them.
        press(-5);
        assertTrue(s.pickListOpen);
        assertEquals(2, s.equipChoices.length);
        assertEquals(0, s.equipChoices[0]);
        assertEquals(6, s.equipChoices[1]);
        int attack = GameScreen.statTable[0][2];
        press(-5);
        assertEquals(9, GameScreen.canvasState);
        press(-5);
        assertEquals(7, GameScreen.canvasState);
        assertEquals(0, GameScreen.equippedItems[0][0]);
        assertEquals(attack + 6, GameScreen.statTable[0][2]);
        press(-5);
        assertEquals(1, s.equipChoices.length);
        press(-5);
        press(-5);
        assertEquals("too low a level", 11, GameScreen.canvasState);
        press(-5);
        assertEquals(7, GameScreen.canvasState);
        assertEquals(0, GameScreen.equippedItems[0][0]);
        assertEquals(attack + 6, GameScreen.statTable[0][2]);

        // Magic stones: stone 0 fills layer 0 and brings its healing skill; stone 1 is of the
        // same group and is then not offered for another layer.
        press(-7);
        toTab(2);
        press(-5);
        press(-5);
        assertEquals(3, s.stoneChoices.length);
        press(-5);
        press(-5);
        assertEquals(0, s.placedStones[0][0]);
        assertTrue(s.skillLearned[0][4]);
        press(-2);
        assertEquals(1, s.cursorPos);
        press(-5);
        assertEquals(1, s.stoneChoices.length);
        assertEquals(3, s.stoneChoices[0]);
        press(-7);
        press(-7);
        press(-7);
        assertEquals(18, GameScreen.canvasState);
    }

    @Test
    public void job13Items() {
        // The elder's reward brings shards; talk to him and take the first answer.
        openMenu();
        press(-7);
        GameScreen.hero.x = 20 * 16;
        GameScreen.hero.y = 9 * 16;
        press(-1);
        press(-5);
        for (int i = 0; i < 10 && GameScreen.canvasState != 101; i++)
            press(-5);
        press(-5);
        GameHarness.readAll();
        assertEquals(200, GameScreen.itemCounts[48]);

        GameScreen.statTable[1][0] = 10;
        openMenu();
        toTab(3);
        press(-5);
        assertEquals(33, GameScreen.bagItems[0]);
        press(-5);
        press(-5);
        assertEquals("pick a member", 8, GameScreen.canvasState);
        press(-4);
        press(-5);
        assertEquals(7, GameScreen.canvasState);
        assertEquals(60, GameScreen.statTable[1][0]);
        assertEquals(2, GameScreen.itemCounts[33]);

        // The party potion heals everyone for one of its two.
        GameScreen.statTable[0][0] = 10;
        GameScreen.statTable[2][0] = 10;
        press(-2);
        assertEquals(34, GameScreen.bagItems[s.cursorPos]);
        press(-5);
        press(-5);
        assertEquals(7, GameScreen.canvasState);
        assertEquals(50, GameScreen.statTable[0][0]);
        assertEquals(50, GameScreen.statTable[2][0]);
        assertEquals(1, GameScreen.itemCounts[34]);

        // Shards are listed but cannot be used.
        press(-2);
        assertEquals(48, GameScreen.bagItems[s.cursorPos]);
        press(-5);
        press(-5);
        assertEquals("cannot be used", 11, GameScreen.canvasState);
        press(-5);
        assertEquals(200, GameScreen.itemCounts[48]);
        press(-7);
        press(-7);
        assertEquals(18, GameScreen.canvasState);
    }

    /** From the open menu, the system tab's entry (up/down move over the six). */
    static void systemEntry(int entry) {
        toTab(4);
        press(-5);
        while (s.cursorPos != entry)
            press(-2);
        press(-5);
    }

    @Test
    public void job14SaveAndLoad() {
        openMenu();
        systemEntry(2);
        assertEquals(6, GameScreen.canvasState);
        press(-5);
        assertEquals("saved", 11, GameScreen.canvasState);
        press(-5);
        assertEquals(18, GameScreen.canvasState);
        int x = GameScreen.hero.x, y = GameScreen.hero.y, gold = s.gold;
        int hp = GameScreen.statTable[1][0];

        // Change the game, then load the slot from the game menu.
        GameScreen.hero.x += 16;
        s.gold += 1000;
        GameScreen.itemCounts[33] = 0;
        DialogBox.setSlot("elder", 0);
        GameScreen.statTable[1][0] = 1;
        openMenu();
        systemEntry(1);
        assertEquals(5, GameScreen.canvasState);
        assertTrue(s.slotLabels[0].indexOf("边境小镇") > 0);
        press(-5);
        GameHarness.readAll();
        assertEquals(x, GameScreen.hero.x);
        assertEquals(y, GameScreen.hero.y);
        assertEquals(gold, s.gold);
        assertEquals(2, GameScreen.itemCounts[33]);
        assertEquals(1, DialogBox.getSlot("elder"));
        assertEquals(hp, GameScreen.statTable[1][0]);
        assertEquals(3, GameScreen.partyMembers.size());
    }

    @Test
    public void job15ReturnToTitle() {
        openMenu();
        systemEntry(5);
        assertTrue(GameHarness.waitState(1, 5000));
        // The title's load entry restores the save made in job 14.
        press(-4);
        press(-5);
        assertEquals(5, GameScreen.canvasState);
        press(-5);
        GameHarness.readAll();
        assertEquals(1, DialogBox.getSlot("elder"));
        assertEquals(3, GameScreen.partyMembers.size());

        openMenu();
        systemEntry(5);
        assertTrue(GameHarness.waitState(1, 5000));
        newGame();
        assertEquals(0, DialogBox.getSlot("elder"));
        assertEquals(3, GameScreen.partyMembers.size());
        assertEquals(-1, GameScreen.equippedItems[0][0]);
        assertNull(s.descriptionBox);
    }
}
