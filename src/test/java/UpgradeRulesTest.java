/*
 * Opens the smith screen through the script command 升级装备 with an equipment kind, then walks its
 * rows with DOWN, FIRE and SOFT_RIGHT. It checks that only materials of that kind are listed, the
 * notes shown when a bag row or a material is empty, and that a chosen piece or material swapped
 * out goes back to the bag. It also checks that materials still in the slots return when the
 * screen closes, a sure upgrade at rank 0, and that an upgrade at maxUpgrades is refused. It ends
 * by trying an upgrade whose odds fall to nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 42's rules: materials of the equipment's kind only, empty-bag notes, swaps go back to the bag, odds and the limit. */
public class UpgradeRulesTest extends GameHarness {
    @Test
    public void materialKindsSwapsOddsAndLimit() {
        intoTown();
        GameScene stage = GameCanvas.instance.stageScreen;

        UpgradeScreen smith = open("升级装备,2");
        assertEquals("clothes take fur", 1, smith.materialCategory);
        // Nothing is chosen yet, so FIRE four rows down only shows the note asking for an
        // equipment.
        press(DOWN, 4);
        press(FIRE);
        assertEquals("请选一件装备", ShopTest.toast());
        press(DOWN, 2);
        press(FIRE);
        // Mode 3 is the material list of the equipment's kind.
        assertEquals(3, smith.mode);
        assertEquals("only the fur, not the ores or the gem", 1, smith.materialList.getItemCount());
        press(FIRE);
        assertEquals(12, smith.materialSlots[0]);
        press(DOWN);
        // The one fur is already in slot 0, so the bag has none left.
        press(FIRE);
        assertEquals("包中无毛皮", ShopTest.toast());
        leave(stage);
        // Leaving returns the slotted fur, giving 1 again.
        assertEquals(1, GameData.stuffCount(12));

        // Clearing bag row 0 leaves no weapon to pick for kind 1.
        GameData.bag[0] = null;
        open("升级装备,1");
        press(FIRE);
        assertEquals("包中无武器", ShopTest.toast());
        leave(stage);

        GameData.addEquipment(2, 1);
        GameData.addEquipment(1, 2);
        GameData.addStuff(3, 1);
        smith = open("升级装备,1");
        press(FIRE);
        press(FIRE);
        EquipData first = smith.selectedEquip;
        // Choosing another piece while one is held swaps them, so row 0 keeps exactly one entry.
        press(FIRE);
        press(FIRE);
        assertEquals("the other sword is chosen", 1, GameData.bag[0].length);
        assertEquals("and the first is back in the bag", first, GameData.bag[0][0]);
        press(DOWN);
        press(FIRE);
        // The ore taken into slot 0 drops the bag's count from 3 to 2.
        press(FIRE);
        assertEquals(1, smith.materialSlots[0]);
        assertEquals(2, GameData.stuffCount(1));
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // Replacing the ore with material 3 puts the ore back (3) and takes material 3 (0).
        assertEquals(3, smith.materialSlots[0]);
        assertEquals("the swapped ore is back", 3, GameData.stuffCount(1));
        assertEquals(0, GameData.stuffCount(3));
        leave(stage);
        assertEquals(3, GameData.stuffCount(1));
        assertEquals(1, GameData.stuffCount(3));

        GameData.addStuff(23, 5);
        smith = open("升级装备,5");
        press(FIRE);
        press(FIRE);
        EquipData jade = smith.selectedEquip;
        chooseThree();
        press(DOWN);
        press(FIRE);
        assertEquals("three 优质 gems at rank 0: 120%", "升级成功", ShopTest.toast());
        assertEquals(1, jade.rank);
        // The rank is forced to the limit so that the next upgrade is refused while the gems stay
        // slotted.
        jade.rank = (byte) EquipData.maxUpgrades;
        press(DOWN);
        chooseThree();
        press(DOWN);
        press(FIRE);
        assertEquals("升级次数已满", ShopTest.toast());
        assertEquals(EquipData.maxUpgrades, jade.rank);
        assertEquals("the gems are kept", 0, GameData.stuffCount(23));
        leave(stage);
        assertEquals(3, GameData.stuffCount(23));
        assertEquals(jade, GameData.bag[4][0]);

        jade.rank = 6;
        // At rank 6 three materials worth 20 each give 3 × 20 − 60 = 0, so all twenty calls fail
        // and the rank stays 6.
        for (int i = 0; i < 20; i++) assertFalse("10 less per upgrade done: 3 x 20 - 60", jade.upgrade(new short[] {1, 1, 1}));
        assertEquals(6, jade.rank);
    }

    /** From the equipment row: a material into each of the three slots, the cursor left on the last. */
    static void chooseThree() {
        // Each pass moves to the next slot, opens its material list and takes the first entry.
        for (int slot = 0; slot < 3; slot++) {
            press(DOWN);
            press(FIRE);
            press(FIRE);
        }
    }

    /**
     * Runs the command and waits for subState 4, the smith screen, which it returns from the
     * stage.
     */
    static UpgradeScreen open(String command) {
        GameScene stage = GameCanvas.instance.stageScreen;
        runScript(command);
        waitFor(command, () -> stage.subState == 4);
        return stage.upgradeScreen;
    }

    /**
     * SOFT_RIGHT closes the smith. The wait needs both subState 0 and an unlocked script before
     * the test can check that the screen was dropped.
     */
    static void leave(GameScene stage) {
        press(SOFT_RIGHT);
        waitFor("the map", () -> stage.subState == 0 && !stage.eventScript.locked);
        assertNull(stage.upgradeScreen);
    }
}
