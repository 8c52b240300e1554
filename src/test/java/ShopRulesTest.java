/*
 * Opens shops directly by running shop script commands, and tests their rules against silver and
 * bag limits set straight in GameData. Between shops, leave backs out with SOFT_RIGHT until the
 * map shows and the event script is free, so the next runScript starts from the map. At the
 * quantity step (modeUi 1), FIRE opens a yes/no prompt, where RIGHT then FIRE answers 否 and LEFT
 * then FIRE answers 是.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 41's rules: quantity bounds, no-sale items, the yes/no prompt, full bags, sell prices by quality, the special shop. */
public class ShopRulesTest extends GameHarness {
    @Test
    public void quantityPromptFullBagsPricesAndSpecialShop() {
        intoTown();
        GameScene stage = GameCanvas.instance.stageScreen;

        GameData.gold = 3000;
        ShopPanel shop = open("买道具,1");
        press(FIRE);
        assertEquals("nothing to confirm at quantity 0", 1, shop.modeUi);
        // 160 quick taps stop at 150 = 3000 / 20, which is more than 127, so the quantity must not
        // be kept in a byte.
        tap(RIGHT, 160);
        assertEquals("3000 silver buys 150 at 20, past a byte", 150, shop.quantity);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals("否 goes back to the quantity", 1, shop.modeUi);
        assertEquals(3000, GameData.gold);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertEquals(0, GameData.gold);
        // The 5 held at the start plus the 150 bought.
        assertEquals(5 + 150, GameData.itemCount(1));

        // Three steps right reach item 5, the no-sale item. Even with 100 silver, 是 leaves the
        // shop at modeUi 1 with nothing added.
        press(RIGHT, 3);
        assertEquals(5, shop.items[shop.selectedIndex][0]);
        assertTrue(screenText().contains("掌柜的镇店之宝，只供观赏(非卖品)"));
        GameData.gold = 100;
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals("a no-sale item can't be bought", 1, shop.modeUi);
        assertEquals(0, GameData.itemCount(5));
        press(SOFT_RIGHT);
        // SOFT_RIGHT resets the quantity to 0.
        assertEquals(0, shop.quantity);
        press(LEFT, 3);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        // Capping maxItemKinds at the current number of kinds, after the prompt is open, makes the
        // bag count as full when 是 is chosen. The buy is then refused with no silver taken, and
        // the cap is set back to 100 afterwards.
        GameData.maxItemKinds = GameData.countItemKinds();
        press(LEFT);
        press(FIRE);
        assertTrue(screenText().replace("\n", "").contains("包裹中物品格子已满，无法购买，请及时清理"));
        assertEquals(100, GameData.gold);
        press(FIRE);
        GameData.maxItemKinds = 100;
        leave(stage);

        GameData.gold = 1000;
        // Fills the equipment bag up to maxBagEquips, so a one-piece buy finds no free slot.
        for (int i = GameData.countBagItems(); i < GameData.maxBagEquips; i++) GameData.addEquipment(3, 1);
        shop = open("买装备,1");
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertTrue(screenText().replace("\n", "").contains("包裹中装备格子剩0格，无法购买1件装备，请及时清理"));
        assertEquals(1000, GameData.gold);
        press(FIRE);
        assertFalse(screenText().contains("请及时清理"));
        leave(stage);

        // Empties row 1 and adds two swords of qualities 1 and 3. Indexing prices by quality / 2
        // puts quality 1 at index 0 and quality 3 at index 1.
        GameData.bag[1] = null;
        GameData.addEquipment(1, 1);
        GameData.addEquipment(1, 3);
        GameData.addStuff(23, 1);
        shop = open("卖装备");
        int[] prices = new int[2];
        for (int i = 0; i < shop.items.length; i++)
            if (shop.items[i][0] == 1) prices[GameData.findBagItem(shop.items[i][3]).quality / 2] = shop.items[i][1];
        assertEquals("青铜剑 sells at 50: half for 普通, half again for 天赐", 25, prices[0]);
        assertEquals(75, prices[1]);
        leave(stage);
        shop = open("卖道具");
        assertEquals("矿石(劣质) at half its 10", 5, material(shop, 1)[1]);
        assertEquals("宝石(优质) at 1.5 times its 20", 30, material(shop, 23)[1]);
        leave(stage);

        // Row 0 is emptied so the bought piece lands at bag[0][0]. The special shop still shows
        // the 买装备 title, and 1000 - 100 leaves 900.
        GameData.bag[0] = null;
        shop = open("买特殊装备,1,3");
        assertEquals("买装备", shop.title);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertEquals(900, GameData.gold);
        assertEquals("bought at the shop's quality, 天赐", 3, GameData.bag[0][0].quality);
        leave(stage);
    }

    static ShopPanel open(String command) {
        GameScene stage = GameCanvas.instance.stageScreen;
        runScript(command);
        waitFor(command, () -> stage.subState == 3);
        return stage.shopScreen;
    }

    static void leave(GameScene stage) {
        while (stage.subState == 3) press(SOFT_RIGHT);
        waitFor("the map", () -> stage.subState == 0 && !stage.eventScript.locked);
    }

    static int[] material(ShopPanel shop, int id) {
        // Returns the first row whose id matches and whose fourth column is 2, or null if there is
        // none.
        for (int i = 0; i < shop.items.length; i++) if (shop.items[i][0] == id && shop.items[i][3] == 2) return shop.items[i];
        return null;
    }

    /**
     * Presses and releases each key back to back, without the harness's wait between taps.
     */
    static void tap(int key, int times) {
        for (int i = 0; i < times; i++) {
            GameCanvas.instance.keyPressed(key);
            GameCanvas.instance.keyReleased(key);
        }
    }
}
