/*
 * Plays a new game from the town to the smith and upgrades the bag's first sword with ore 1. A
 * first visit puts a single ore in and presses upgrade, which gives 材料不足. Closing then returns the
 * sword and the ore to the bag. A second visit fills all three slots and upgrades. Success and
 * failure are both accepted, but in either case the ores are used up and the sword returns to bag
 * row 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 42: from a new game, the smith (铁匠) in 青石镇 upgrades the bag's sword with the three ores of the welcome gift. */
public class UpgradeTest extends GameHarness {
    @Test
    public void upgradeTheSwordWithOres() {
        intoTown();
        GameScene stage = GameCanvas.instance.stageScreen;
        // RIGHT is held in steps of 100 until the leader's x reaches 200.
        waitFor("the walk east", () -> {
            hold(RIGHT, 100);
            return ShopTest.leader().x >= 200;
        });
        ShopTest.walkUntilNear(DOWN, 4);
        EquipData sword = GameData.bag[0][0];
        assertEquals("精钢剑", sword.getName());
        assertEquals(3, GameData.stuffCount(1));

        UpgradeScreen smith = ShopTest.talk(0, 4).upgradeScreen;
        assertTrue(screenText().contains("选择装备"));
        press(FIRE);
        press(FIRE);
        assertEquals(sword, smith.selectedEquip);
        assertNull("taken out of the bag", GameData.bag[0]);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(1, smith.materialSlots[0]);
        // Three DOWNs from slot 0 reach the upgrade row, and with only one slot filled FIRE shows
        // 材料不足.
        press(DOWN, 3);
        press(FIRE);
        assertEquals("材料不足", ShopTest.toast());
        press(SOFT_RIGHT);
        waitFor("the map", () -> stage.subState == 0 && !stage.eventScript.locked);
        assertEquals("the sword is back", sword, GameData.bag[0][0]);
        assertEquals("the ore is back", 3, GameData.stuffCount(1));

        smith = ShopTest.talk(0, 4).upgradeScreen;
        press(FIRE);
        press(FIRE);
        for (int slot = 0; slot < 3; slot++) {
            press(DOWN);
            press(FIRE);
            press(FIRE);
        }
        assertEquals(0, GameData.stuffCount(1));
        press(DOWN);
        press(FIRE);
        String said = ShopTest.toast();
        // The result is random, so the expected name follows the note shown: +1 only after 升级成功.
        assertEquals(said.equals("升级成功") ? "精钢剑+1" : "精钢剑", sword.getName());
        assertTrue(said, said.equals("升级成功") || said.equals("升级失败"));
        assertEquals("the ores are used up either way", 0, smith.materialSlots[0] + smith.materialSlots[1] + smith.materialSlots[2]);
        press(SOFT_RIGHT);
        waitFor("the map", () -> stage.subState == 0 && !stage.eventScript.locked);
        assertEquals(sword, GameData.bag[0][0]);
        assertEquals(0, GameData.stuffCount(1));
    }
}
