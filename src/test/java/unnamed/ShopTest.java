/*
 * Jobs 16-18: the item and gear shops, the magic-stone synthesis and the SMS shop, each opened by
 * talking to its keeper in the town after a new game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest {

    static GameScreen s;

    @BeforeClass
    public static void newGame() {
        s = GameHarness.title();
        GameHarness.press(-5);
        assertTrue(GameHarness.waitState(10, 5000));
        GameHarness.readAll();
    }

    /** Stands below the person at tile col,row, talks, and reads the greeting until state opens. */
    static void talkTo(int col, int row, int state) {
        GameScreen.hero.x = col * 16;
        GameScreen.hero.y = (row + 1) * 16;
        GameHarness.press(-1);
        GameHarness.press(-5);
        for (int i = 0; i < 10 && GameScreen.canvasState == 10; i++) {
            GameHarness.press(-5);
        }
        assertTrue(GameHarness.waitState(state, 2000));
    }

    /** The message shown last; a message screen waiting for a key is closed. */
    static String message() {
        DialogBox m = s.messenger;
        String text = m.messageQueue.size() > 0 ? (String) m.messageQueue.get(m.messageQueue.size() - 1) : m.text;
        if (GameScreen.canvasState == 11) {
            GameHarness.press(-5);
        }
        GameHarness.sleep(100);
        return text;
    }

    @Test
    public void itemShop() {
        talkTo(18, 5, 109);
        // Buy: the first row is the first good with its price.
        GameHarness.choose(0);
        assertEquals(112, GameScreen.canvasState);
        int id = GameScreen.shopItemIds[0];
        int price = GameScreen.shopPrices[0];
        assertTrue(price > 0);
        int gold = s.gold;
        int held = GameScreen.itemCounts[id];
        GameHarness.choose(0);
        assertEquals(111, GameScreen.canvasState);
        GameHarness.choose(0);
        assertEquals("\u8d2d\u4e70\u6210\u529f\uff01", message());
        assertEquals(gold - price, s.gold);
        assertEquals(held + 1, GameScreen.itemCounts[id]);
        assertEquals(112, GameScreen.canvasState);

        // Too little gold, then a full stack: nothing changes.
        s.gold = price - 1;
        GameHarness.choose(0);
        GameHarness.choose(0);
        assertEquals("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", message());
        assertEquals(held + 1, GameScreen.itemCounts[id]);
        s.gold = 1000;
        GameScreen.itemCounts[id] = 20;
        GameHarness.choose(0);
        GameHarness.choose(0);
        assertEquals("\u6570\u91cf\u5df2\u6ee1\uff01", message());
        assertEquals(20, GameScreen.itemCounts[id]);
        assertEquals(1000, s.gold);

        // The description row shows the item's text.
        GameHarness.choose(0);
        GameHarness.choose(1);
        assertEquals(GameScreen.itemDescriptions[id], message());
        GameHarness.press(-7);
        assertEquals(112, GameScreen.canvasState);

        // Sell: back to the tabs, the sell tab lists what is held with its count.
        GameHarness.press(-7);
        assertEquals(109, GameScreen.canvasState);
        GameHarness.choose(1);
        assertEquals(112, GameScreen.canvasState);
        assertEquals(id, GameScreen.shopItemIds[0]);
        GameHarness.choose(0);
        GameHarness.choose(0);
        assertEquals("\u5356\u51fa\u6210\u529f\uff01", message());
        assertEquals(1000 + price, s.gold);
        assertEquals(19, GameScreen.itemCounts[id]);

        // Back, back: the map.
        GameHarness.press(-7);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(18, 1000));
    }

    @Test
    public void sellingTheLastOneLeavesTheSellList() {
        for (int i = 0; i < GameScreen.potionShopIds.length; i++) {
            GameScreen.itemCounts[GameScreen.potionShopIds[i]] = 0;
        }
        int id = GameScreen.potionShopIds[0];
        GameScreen.itemCounts[id] = 1;
        talkTo(18, 5, 109);
        GameHarness.choose(1);
        assertEquals(112, GameScreen.canvasState);
        GameHarness.choose(0);
        GameHarness.choose(0);
        message();
        assertEquals(0, GameScreen.itemCounts[id]);
        // Nothing left to sell: the tab list again, and the sell tab opens no rows.
        assertEquals(109, GameScreen.canvasState);
        GameHarness.press(-5);
        assertEquals(109, GameScreen.canvasState);
        assertEquals(0, GameScreen.itemCounts[id]);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(18, 1000));
    }

    @Test
    public void gearShop() {
        talkTo(21, 5, 109);
        // Buy: the rows are pieces of gear; one is bought, a second of it is refused.
        GameHarness.choose(0);
        int id = GameScreen.shopItemIds[0];
        int price = GameScreen.shopPrices[0];
        assertTrue(GameScreen.getCellProperty(id, 2) <= 3);
        GameScreen.itemCounts[id] = 0;
        s.gold = 1000;
        GameHarness.choose(0);
        GameHarness.choose(0);
        assertEquals("\u8d2d\u4e70\u6210\u529f\uff01", message());
        assertEquals(1000 - price, s.gold);
        assertEquals(1, GameScreen.itemCounts[id]);
        GameHarness.choose(0);
        GameHarness.choose(0);
        assertEquals("\u6570\u91cf\u5df2\u6ee1\uff01", message());
        assertEquals(1, GameScreen.itemCounts[id]);

        // Sell it back: the sell tab lists the piece held.
        GameHarness.press(-7);
        GameHarness.choose(1);
        assertEquals(id, GameScreen.shopItemIds[0]);
        GameHarness.choose(0);
        GameHarness.choose(0);
        assertEquals("\u5356\u51fa\u6210\u529f\uff01", message());
        assertEquals(1000, s.gold);
        assertEquals(0, GameScreen.itemCounts[id]);
        GameHarness.press(-7);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(18, 1000));
    }

    @Test
    public void synthesis() {
        talkTo(24, 5, 103);
        // Too few earth shards for the earth base stone.
        GameScreen.itemCounts[48] = 99;
        GameHarness.choose(0);
        assertEquals(102, GameScreen.canvasState);
        GameHarness.choose(0);
        assertEquals(GameScreen.shardNames[0] + "\u6570\u91cf\u4e0d\u8db3\uff01", message());
        assertEquals(99, GameScreen.itemCounts[48]);

        // Enough: a base stone, then the middle tier spends it and more shards.
        int base = s.stoneCounts[0];
        int middle = s.stoneCounts[1];
        GameScreen.itemCounts[48] = 100 + 320;
        GameHarness.choose(0);
        assertEquals("\u5408\u6210\u4e86\u4e00\u679a" + GameScreen.elementNames[0], message());
        assertEquals(base + 1, s.stoneCounts[0]);
        assertEquals(320, GameScreen.itemCounts[48]);
        GameHarness.press(-7);
        assertEquals(103, GameScreen.canvasState);
        GameHarness.choose(1);
        GameHarness.choose(0);
        assertEquals("\u5408\u6210\u4e86\u4e00\u679a" + GameScreen.elementNames[1], message());
        assertEquals(base, s.stoneCounts[0]);
        assertEquals(middle + 1, s.stoneCounts[1]);
        assertEquals(0, GameScreen.itemCounts[48]);

        // The description row.
        GameHarness.choose(1);
        assertEquals(GameScreen.elementNames[1] + ":" + GameScreen.elementDescs[1], message());
        GameHarness.press(-7);

        // The fire middle tier without a fire base stone: nothing is spent.
        GameScreen.itemCounts[50] = 320;
        GameHarness.choose(6);
        GameHarness.choose(0);
        assertTrue(message().endsWith(GameScreen.elementNames[6]));
        assertEquals(320, GameScreen.itemCounts[50]);
        assertEquals(0, s.stoneCounts[7]);
        GameHarness.press(-7);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(18, 1000));
    }

    @Test
    public void smsShop() {
        String failed = "\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01";
        talkTo(18, 20, 114);
        assertEquals(11, s.shopMenu.items.length);
        // Entry 1 (experience): its notice, then the billing stand-in refuses.
        GameHarness.choose(1);
        assertEquals(115, GameScreen.canvasState);
        GameHarness.choose(0);
        assertEquals(110, GameScreen.canvasState);
        GameHarness.press(-6);
        assertEquals(failed, message());
        assertEquals(18, GameScreen.canvasState);
        assertEquals(0, s.choice);

        // Entry 10 (gold) is refused the same way and grants nothing.
        talkTo(18, 20, 114);
        int gold = s.gold;
        GameHarness.choose(10);
        GameHarness.choose(0);
        assertEquals(110, GameScreen.canvasState);
        GameHarness.press(-6);
        assertEquals(failed, message());
        assertEquals(gold, s.gold);

        // Entry 3 (bought already: hasMore) stays refused; entry 9 switches encounters.
        talkTo(18, 20, 114);
        GameHarness.choose(3);
        assertEquals(114, GameScreen.canvasState);
        GameHarness.press(-1);
        GameHarness.press(-1);
        GameHarness.press(-1);
        GameHarness.choose(9);
        assertEquals(115, GameScreen.canvasState);
        GameHarness.choose(0);
        assertEquals(114, GameScreen.canvasState);
        assertTrue(s.encountersDisabled);
        assertEquals("\u9047\u654c\u5f00\u5173(\u5df2\u5f00\u542f)", s.shopMenu.items[9]);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(18, 1000));

        // The UI-coin panel: its rows, then back into the shop.
        talkTo(26, 20, 125);
        GameHarness.choose(2);
        assertEquals("UI\u5e01\uff1a" + GameScreen.score, message());
        assertEquals(125, GameScreen.canvasState);
        GameHarness.choose(4);
        assertEquals(114, GameScreen.canvasState);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitState(18, 1000));
    }
}
