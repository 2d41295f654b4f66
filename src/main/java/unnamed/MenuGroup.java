package unnamed;

/**
 * The item shop: a buy/sell tab list (canvas state 109), the rows of the chosen tab (112) and the
 * buy-or-sell, description, cancel choice over a row (111). The potion shop's rows are the goods
 * initGame collected into GameScreen.potionShopIds, the gear shop's the pieces the equipment tab equips
 * (item property 2 up to 3); each row's item id goes into GameScreen.shopItemIds and its
 * price (item property 5) into GameScreen.shopPrices, which onMenuEvent reads by itemIndex.
 */
public class MenuGroup {
    GameScreen game;
    Menu tabMenu;
    Menu itemMenu;
    Menu actionMenu;
    /** 0 is the buy tab, any other value the sell tab. */
    int tabIndex;
    /** Row chosen in itemMenu. */
    int itemIndex;
    /** Stack rules of the shop: 0 one of each piece (three of kind 9), 1 up to twenty. */
    int shopType;

    MenuGroup(GameScreen game) {
        this.game = game;
    }

    /** Opens the tab list of a shop with the given stack rules, over the map. */
    void open(int mode) {
        shopType = mode;
        tabMenu = new Menu(null, mode == 0 ? GameScreen.equipmentItems : GameScreen.potionItems, 0, 40, 2, 1, 100);
        tabMenu.build();
        tabMenu.show();
        itemMenu = null;
        actionMenu = null;
        GameScreen.canvasState = 109;
    }

    /**
     * Rebuilds the rows of the tab in tabIndex: the buy tab lists every good with its price,
     * the sell tab only the goods held, with their counts. With no row the tab list stays up.
     */
    void refreshList() {
        int count = 0;
        int rows = shopType == 0 ? GameScreen.itemCounts.length : GameScreen.potionShopIds.length;
        for (int i = 0; i < rows; i++) {
            int id = shopType == 0 ? i : GameScreen.potionShopIds[i];
            if ((shopType != 0 || GameScreen.getCellProperty(id, 2) <= 3) && (tabIndex == 0 || GameScreen.itemCounts[id] > 0)) {
                GameScreen.shopItemIds[count] = (byte) id;
                GameScreen.shopPrices[count] = GameScreen.getCellProperty(id, 5);
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            int id = GameScreen.shopItemIds[i];
            labels[i] = GameScreen.itemNames2[id] + (tabIndex == 0 ? " " + GameScreen.shopPrices[i] + "G" : " x" + GameScreen.itemCounts[id]);
        }
        itemMenu = new Menu(null, labels, 0, 40, count < 6 ? count : 6, 1, 150);
        itemMenu.build();
        itemMenu.show();
        GameScreen.canvasState = 112;
    }

    /** Opens the buy (or sell), description, cancel choice over the row in itemIndex. */
    void openActionMenu() {
        actionMenu = new Menu(null, tabIndex == 0 ? GameScreen.buyOptionTexts : GameScreen.sellOptionTexts, 160, 40, 3, 1, 50);
        actionMenu.build();
        actionMenu.keepOpen = true;
        actionMenu.show();
        GameScreen.canvasState = 111;
    }
}
