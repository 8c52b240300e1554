/*
 * Plays the bulk silver offer in the SMS shop against the emulated SMS connection: it cycles the
 * tiers, sends once while sends are refused, then accepts sends for two paid messages. Gold and
 * potion counts are compared with values taken before the sends, so the refusal must change
 * nothing and the bonus must arrive only with the tier's last send.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 44: buying silver in bulk (PurchaseMenu on buymoney.bin): a tier, a refused send, then paid sends and the tier's bonus. */
public class BuySilverTest extends SmsHarness {
    @Test
    public void refusedSendGivesNoSilverPaidSendsGiveSilverAndTheTierBonus() {
        GameScene stage = intoTown();
        ShopScreen shop = openSmsShop(stage);
        select(shop, "购买银两");
        press(FIRE);
        assertEquals(10, shop.state);
        PurchaseMenu bulk = shop.silverMenu;
        assertEquals("连续购买 1 次", bulk.title);
        assertTrue(screenText().contains("每次可获得银两 3000"));
        press(LEFT); // tiers wrap round: the last of buymoney.bin's three
        assertEquals("连续购买 3 次", bulk.title);
        // From tier 3, RIGHT wraps to 1 and then reaches 2, the tier of two sends with a
        // 1000-silver and five-potion bonus.
        press(RIGHT, 2);
        assertEquals("连续购买 2 次", bulk.title);
        String offer = screenText();
        assertTrue(offer, offer.contains("银两：1000") && offer.contains("金创药5个") && offer.contains(GameConfig.smsMsg));

        int silver = GameData.gold;
        int potions = itemCount(1);
        press(FIRE);
        waitFor("the refusal", () -> !bulk.sending && bulk.state == 2);
        assertTrue(screenText().contains("发送失败，请确认发送权限。"));
        assertEquals(silver, GameData.gold);
        press(SOFT_RIGHT);
        assertEquals(1, bulk.state);

        // Each accepted send adds 3000 silver; after two the total is silver + 3000 + 3000 + 1000,
        // and acceptance is switched off again below.
        Connection.acceptSends(true);
        press(FIRE);
        waitFor("the first silver", () -> GameData.gold == silver + 3000);
        assertEquals(1, bulk.sentCount);
        assertTrue(screenText().contains("还需发送 1条"));
        assertEquals("the bonus waits for the tier's second send", potions, itemCount(1));
        press(FIRE);
        waitFor("the second silver and the bonus", () -> !bulk.sending && bulk.sentCount == 2);
        Connection.acceptSends(false);
        assertEquals(silver + 3000 + 3000 + 1000, GameData.gold);
        assertEquals(potions + 5, itemCount(1));

        press(SOFT_RIGHT);
        assertEquals(0, shop.state);
        assertNull(shop.silverMenu);
    }
}
