import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The SMS offers for the mount (flying) and for force-equip chances (equipment above the hero's level, in the
 * menu); the extra save slots' offer is in SaveContinueTest. Refused by the unpaid service they grant nothing;
 * paid, they grant what the offer says.
 */
public class SmsOffersTest extends SmsHarness {
    @Test
    public void mountAndForceEquipOffersAreRefusedThenPaid() throws Exception {
        GameScene stage = intoTown();
        ShopScreen shop = openSmsShop(stage);
        select(shop, "坐骑麒麟"); // flying on the world map
        press(FIRE);
        send(shop);
        // Refused: state 4, and the mount stays locked.
        assertEquals(4, shop.state);
        assertFalse(GameData.unlocked);
        // Back to the question, then FIRE asks again.
        press(SOFT_RIGHT);
        press(FIRE);
        Connection.acceptSends(true);
        send(shop);
        // State 3 is the paid result.
        assertEquals(3, shop.state);
        assertTrue(GameData.unlocked);
        press(SOFT_RIGHT);

        // FIRE opens the group, FIRE again picks its entry before the send.
        select(shop, "装备礼包");
        press(FIRE);
        press(FIRE);
        send(shop); // a paid equipment entry: a 精钢剑 of quality 精致 or 天赐
        // Sends are refused again from here on.
        Connection.acceptSends(false);
        assertEquals(3, shop.state);
        // The newest equipment is the last in bag[0].
        EquipData sword = GameData.bag[0][GameData.bag[0].length - 1];
        assertEquals(2, sword.id);
        assertTrue(sword.quality == 2 || sword.quality == 3);
        assertTrue("it asks for a higher level than the hero's", sword.identified);
        press(SOFT_RIGHT);
        // Four backs close the SMS shop and return to the map.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitFor("the map", () -> stage.subState == 0);

        press(SOFT_LEFT);
        waitFor("the menu", () -> stage.subState == 1 && stage.activeMenu != null && stage.activeMenu.ready);
        GameMenu menu = stage.activeMenu;
        press(DOWN, 2); // 装备
        press(FIRE);
        press(FIRE);
        press(FIRE); // the weapon slot's list
        assertEquals(7, menu.screenMode);
        // RIGHT until the list's selection is the bought sword's slot.
        waitFor("the sword", () -> {
            if (menu.slotLists[0].getSelectedId() == sword.slotId) return true;
            press(RIGHT); // through the list, whatever its columns
            return false;
        });
        press(FIRE);
        assertTrue(shown().contains("能力不够，您目前没有强行装备的机会，是否购买？"));
        ShopScreen offer = acceptOffer(stage);
        assertTrue(shown().contains("您将获得3次强行装备的机会"));
        // Refused and declined: still no chances.
        refuse(stage, offer);
        assertEquals(0, ShopScreen.luckPoints);

        press(FIRE);
        offer = acceptOffer(stage);
        Connection.acceptSends(true);
        send(offer);
        Connection.acceptSends(false);
        assertEquals(1, stage.subState);
        // Paid: 3 chances, and using one leaves 2 with the sword worn.
        assertEquals(3, ShopScreen.luckPoints);
        press(FIRE);
        assertTrue(shown().contains("您目前有3次强行装备的机会"));
        press(SOFT_LEFT); // use one
        assertEquals(2, ShopScreen.luckPoints);
        assertEquals(sword, GameMenu.party[0].members[0]);
        DataInputStream record = smsRecord();
        // The record ends with the chances short and the save-slots boolean, so 3 bytes from the
        // end is the short.
        record.skipBytes(record.available() - 3);
        assertEquals("luckPoints in JXSms", 2, record.readShort());
    }

    /** Left soft key on the menu's yes/no question: the SMS offer's screen. */
    static ShopScreen acceptOffer(GameScene stage) {
        press(SOFT_LEFT);
        assertEquals(6, stage.subState);
        assertEquals(12, stage.smsScreen.state);
        return stage.smsScreen;
    }

    /** Sends to the unpaid service, sees the failure, then declines: back in the menu. */
    static void refuse(GameScene stage, ShopScreen offer) {
        send(offer);
        assertEquals(4, offer.state);
        press(SOFT_RIGHT);
        // Failure page to the question, then the decline returns to the menu (subState 1).
        press(SOFT_RIGHT);
        assertEquals(1, stage.subState);
    }
}
