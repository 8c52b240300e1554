/*
 * Starting in town, walks east and then north until the NPC whose delay field is 3 stands beside
 * the hero. Its four talk choices then buy items, sell items, buy equipment and sell equipment,
 * and silver, counts and prompts are checked after each. walkUntilNear holds a key until
 * stage.nearbyRole matches, talk presses FIRE through the text and picks an option, and each round
 * ends with SOFT_RIGHT and a wait until the map shows and the script is unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 41: from a new game, talk to the shopkeeper (掌柜) in 青石镇 and buy and sell items and equipment for silver. */
public class ShopTest extends GameHarness {
    @Test
    public void buyAndSellItemsAndEquipmentAtTheShopkeeper() {
        intoTown();
        GameScene stage = GameCanvas.instance.stageScreen;
        waitFor("the walk east", () -> {
            hold(RIGHT, 100);
            return leader().x >= 256;
        });
        walkUntilNear(UP, 3);
        assertEquals(500, GameData.gold);

        ShopPanel shop = talk(0, 3).shopScreen;
        String screen = screenText();
        assertTrue(screen, screen.contains("买道具") && screen.contains("金创药") && screen.contains("恢复生命50点"));
        press(FIRE);
        press(RIGHT, 30);
        // Thirty steps right stop at 25 = 500 / 20.
        assertEquals("500 silver buys 25 at 20", 25, shop.quantity);
        // One step back leaves 24, costing 480 and leaving 20 silver, so the bag holds 5 + 24.
        press(LEFT);
        press(FIRE);
        assertTrue(screenText().contains("一共480元，是否买入？"));
        press(LEFT);
        press(FIRE);
        assertEquals(20, GameData.gold);
        assertEquals(5 + 24, GameData.itemCount(1));
        press(SOFT_RIGHT);
        waitFor("the map", () -> stage.subState == 0 && !stage.eventScript.locked);

        shop = talk(1, 3).shopScreen;
        assertTrue(screenText().contains("卖道具"));
        press(FIRE);
        press(RIGHT, 40);
        // Selling stops at 29, the number held. At 10 each that is 290, so silver goes from 20 to
        // 310.
        assertEquals("no more than the bag holds", 29, shop.quantity);
        press(FIRE);
        assertTrue(screenText().contains("一共290元，是否卖出？"));
        press(LEFT);
        press(FIRE);
        assertEquals(310, GameData.gold);
        assertEquals(0, GameData.itemCount(1));
        press(SOFT_RIGHT);
        waitFor("the map", () -> stage.subState == 0 && !stage.eventScript.locked);

        shop = talk(2, 3).shopScreen;
        assertTrue(screenText().contains("青铜剑"));
        press(FIRE);
        press(RIGHT, 5);
        // 310 / 100 = 3. Two steps left give 1, which leaves 210 silver and adds a second entry
        // with id 1 to row 0.
        assertEquals("310 silver buys 3 at 100", 3, shop.quantity);
        press(LEFT, 2);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertEquals(210, GameData.gold);
        assertEquals(2, GameData.bag[0].length);
        assertEquals(1, GameData.bag[0][1].id);
        press(SOFT_RIGHT);
        waitFor("the map", () -> stage.subState == 0 && !stage.eventScript.locked);

        shop = talk(3, 3).shopScreen;
        // Selling the first row for 100 brings silver back to 310 and leaves only the 青铜剑 in row
        // 0; equipNames is indexed by id - 1.
        assertEquals("精钢剑 (普通) sells at half its 200", 100, shop.items[0][1]);
        press(FIRE);
        press(RIGHT, 2);
        assertEquals(1, shop.quantity);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertEquals(310, GameData.gold);
        assertEquals(1, GameData.bag[0].length);
        assertEquals("青铜剑", EquipData.equipNames[GameData.bag[0][0].id - 1]);
        press(SOFT_RIGHT);
        waitFor("the map", () -> stage.subState == 0 && !stage.eventScript.locked);
        // The shop screen is cleared once it is closed.
        assertNull(stage.shopScreen);
    }

    /** The toasts of GameCanvas.postMessage still queued (each shows for a second). */
    static String toast() {
        String[] messages = toasts();
        // toasts may return null, and in that case toast returns null; otherwise it gives the last
        // queued message.
        return messages == null ? null : messages[messages.length - 1];
    }

    static Walker leader() {
        return GameData.roles[GameData.leaderIndex];
    }

    static void walkUntilNear(int key, int roleId) {
        GameScene stage = GameCanvas.instance.stageScreen;
        waitFor("role " + roleId + " beside the hero", () -> {
            hold(key, 80);
            // The NPC is matched by the value in its delay field.
            return stage.nearbyRole != null && stage.nearbyRole.delay == roleId;
        });
    }

    /** FIRE at the NPC beside the hero, read the talk, take the option'th choice; waits for the screen it opens. */
    static GameScene talk(int option, int roleId) {
        GameScene stage = GameCanvas.instance.stageScreen;
        assertEquals(roleId, stage.nearbyRole.delay);
        press(FIRE);
        waitFor("the talk", () -> stage.dialog != null);
        while (stage.dialog.mode == TextDialog.MODE_TEXT) press(FIRE);
        press(DOWN, option);
        press(FIRE);
        // The waitFor accepts subState 3 or 4, the two screens its label names.
        waitFor("the shop or the smith", () -> stage.subState == 3 || stage.subState == 4);
        return stage;
    }
}
