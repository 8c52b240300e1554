/*
 * Opens the SMS shop from the map and buys a potion bundle twice. The first time the send is
 * refused: no potions, spentAmount stays 0 and no JXSms record is written. The second time it is
 * paid: ten more potions, spentAmount becomes 2, and the record's leading int is also 2. A
 * silver-priced salve bundle is then bought without any SMS, charging 300 silver. A second salve
 * purchase fails for lack of silver. Leaving the shop passes a save question, which is declined.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 43: the SMS shop (right soft key on the map), refused by the unpaid billing service, then paid; silver-priced entries. */
public class SmsShopTest extends SmsHarness {
    @Test
    public void refusedSmsGrantsNothingPaidSmsGrantsTheItemSilverEntriesCostSilver() throws Exception {
        GameScene stage = intoTown();
        ShopScreen shop = openSmsShop(stage);
        assertTrue(screenText().contains("短信服务"));
        assertEquals("道具礼包", shop.filteredEntries[0][2]);

        press(FIRE); // into the group
        // The first group holds exactly two entries.
        assertEquals(2, shop.filteredEntries.length);
        select(shop, "金创药十个");
        // Counts and silver are captured first, so the assertions are relative to whatever the new
        // game starts with.
        int potions = itemCount(1);
        int silver = GameData.gold;
        press(FIRE);
        String confirm = screenText();
        assertTrue(confirm, confirm.contains("确认信息") && confirm.contains("获得金创药十个") && confirm.contains("是否购买？")
                && confirm.contains(GameConfig.smsMsg));

        send(shop); // the stand-in answers unpaid
        assertEquals(4, shop.state);
        String failed = screenText();
        assertTrue(failed, failed.contains("失败提示") && failed.contains("发送失败，请确认发送权限。"));
        assertEquals(potions, itemCount(1));
        // A refused send must leave both the amount spent and the record store untouched.
        assertEquals(0, ShopScreen.spentAmount);
        assertNull("nothing bought, nothing recorded", smsRecord());

        press(SOFT_RIGHT);
        assertEquals(0, shop.state);
        Connection.acceptSends(true);
        press(FIRE);
        send(shop);
        // Turning acceptance off again means the silver purchase below happens while sends are
        // refused, which shows it needs no SMS.
        Connection.acceptSends(false);
        assertEquals(3, shop.state);
        String bought = screenText();
        assertTrue(bought, bought.contains("购买成功") && bought.contains("您获得了金创药十个"));
        assertEquals(potions + 10, itemCount(1));
        assertEquals(2, ShopScreen.spentAmount);
        assertEquals("spentAmount heads the JXSms record", 2, smsRecord().readInt());

        press(SOFT_RIGHT);
        select(shop, "回春散五个"); // priced in silver
        // The list line shows the price next to the silver the player currently holds.
        assertTrue(screenText().contains("价格300,拥有银两" + silver));
        int salves = itemCount(2);
        press(FIRE);
        confirm = screenText();
        assertTrue(confirm, confirm.contains("（花费银两：300）"));
        assertFalse(confirm.contains(GameConfig.smsMsg));
        send(shop); // no SMS: bought although the stand-in still refuses
        assertEquals(3, shop.state);
        assertEquals(silver - 300, GameData.gold);
        assertEquals(salves + 5, itemCount(2));

        press(SOFT_RIGHT);
        // The shortage is caught before any confirmation: an info box appears, the state stays 0
        // and nothing is added.
        press(FIRE); // 200 silver left: not enough
        assertTrue(shop.infoShowing);
        assertTrue(screenText().contains("抱歉！银两不够"));
        assertEquals(0, shop.state);
        assertEquals(salves + 5, itemCount(2));
        press(SOFT_RIGHT);

        // The first SOFT_RIGHT leaves the group, and the second brings up the save question that
        // the third declines.
        press(SOFT_RIGHT); // up to the top list
        assertEquals("道具礼包", shop.filteredEntries[0][2]);
        press(SOFT_RIGHT);
        assertTrue(screenText().contains("如果您购买了"));
        press(SOFT_RIGHT); // no save: back to the map
        waitFor("the map", () -> stage.subState == 0 && stage.smsScreen == null);
    }
}
