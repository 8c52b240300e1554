/*
 * Runs the first hero's equipment screen through menu keys: moving over the eight slots, equipping
 * clothes from the bag, and force-equipping a sword above the hero's level with
 * ShopScreen.luckPoints as the count of chances. The sword's identified flag marks its level
 * limit, so after one forced use it equips again with no question and no chance spent. The test
 * ends by discarding a potion to show the declined save question leaves no answer behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 32: a hero's 8 equipment slots, each slot's list from the bag, equip and "卸下"; equipment above the hero's
 * level asks to use a force-equip chance, which clears its limit for good. (The SMS offer for chances when none are
 * left, refused or paid, is SmsOffersTest's.)
 */
public class EquipmentTest extends MenuHarness {
    @Test
    public void equipUnequipAndForceEquip() {
        intoTown();
        GameMenu menu = openMenu();
        Walker hero = GameMenu.party[0];
        press(DOWN, 2);
        press(FIRE);
        press(FIRE);
        assertEquals(7, menu.screenState);
        assertEquals(6, menu.screenMode);
        assertTrue(shown().contains("青铜剑"));

        // RIGHT cycles 0, 2, 6 and back to 0, and 1, 3, 7 and back to 1; LEFT from 1 goes to 7,
        // while UP and DOWN step by one with wrap, so seven UPs from 0 reach 1.
        int[] right = {2, 6, 0}, rightOfClothes = {3, 7, 1};
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
            assertEquals(right[i], menu.slotIndex);
        }
        press(DOWN);
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
            assertEquals(rightOfClothes[i], menu.slotIndex);
        }
        press(LEFT);
        assertEquals(7, menu.slotIndex);
        press(DOWN);
        assertEquals("wraps", 0, menu.slotIndex);
        press(UP);
        press(UP);
        press(UP);
        press(UP);
        press(UP);
        press(UP);
        press(UP);
        assertEquals(1, menu.slotIndex);
        assertTrue(shown().contains("衣服(无)"));

        int defence = hero.sumCarry();
        press(FIRE);
        assertEquals(7, menu.screenMode);
        assertEquals("nothing worn, nothing to take off", "布衣", menu.slotLists[1].getSelectedName());
        press(FIRE);
        assertEquals(6, menu.screenMode);
        assertEquals(3, hero.members[1].id);
        assertEquals("布衣's defence", defence + 4, hero.sumCarry());
        // The only 布衣 left the bag, so its clothing row in bag is now null.
        assertNull(GameData.bag[1]);

        press(UP);
        press(FIRE);
        assertEquals("卸下", menu.slotLists[0].getSelectedName());
        press(RIGHT);
        assertEquals("精钢剑", menu.slotLists[0].getSelectedName());
        EquipData sword = GameData.bag[0][0];
        assertTrue("needs level 3", sword.identified);
        assertEquals(0, ShopScreen.luckPoints);
        press(FIRE);
        assertTrue(shown().contains("能力不够，您目前没有强行装备的机会，是否购买？"));
        press(SOFT_RIGHT);
        assertFalse(menu.popupVisible);
        assertEquals(1, hero.members[0].id);

        // With 2 chances the question offers to spend one; FIRE spends it and clears the sword's
        // limit for good.
        ShopScreen.luckPoints = 2;
        press(FIRE);
        assertTrue(shown().contains("能力不够，您目前有2次强行装备的机会，是否使用1次机"));
        press(FIRE);
        assertSame(sword, hero.members[0]);
        assertEquals(1, ShopScreen.luckPoints);
        assertFalse("its limit cleared", sword.identified);
        assertTrue(shown().contains("该装备已清除能力限制，是否永久保存"));
        press(SOFT_RIGHT);
        assertNull("not saved", toasts());

        press(FIRE);
        assertEquals("卸下", menu.slotLists[0].getSelectedName());
        press(FIRE);
        assertNull(hero.members[0]);
        // 卸下 puts the sword back, leaving two weapons in bag[0]; RIGHT then searches the list by
        // slotId for it.
        assertEquals(2, GameData.bag[0].length);
        press(FIRE);
        while (menu.slotLists[0].getSelectedId() != sword.slotId) press(RIGHT);
        press(FIRE);
        assertFalse("no question the second time", menu.popupVisible);
        assertSame(sword, hero.members[0]);
        assertEquals(1, ShopScreen.luckPoints);

        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        press(RIGHT);
        assertEquals("回春散", menu.bagList.getSelectedName());
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertTrue(shown().contains("是否丢弃该物品？"));
        press(FIRE);
        assertEquals("the declined save question does not answer this one", 0, GameData.itemCount(2));
        assertNull(toasts());
    }
}
