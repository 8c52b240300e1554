/*
 * Buys every entry of the group with sends accepted, then checks the static fields each purchase
 * changed. It then checks that buying again is refused, as state 4, for the once-only entries,
 * while the attribute upgrade allows a second purchase. The helper page selects an entry by its
 * label, presses FIRE, checks the page text and returns shop.state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The 特权服务 group of the SMS shop, paid: each entry grants what its item type says; the limited ones refuse more. */
public class SmsPrivilegesTest extends SmsHarness {
    @Test
    public void eachPaidPrivilegeGrantsItsEffectAndTheLimitedOnesRefuseMore() {
        GameScene stage = intoTown();
        ShopScreen shop = openSmsShop(stage);
        select(shop, "特权服务");
        press(FIRE);
        Walker hero = GameData.roles[0];
        // Stat 0 and quality rate 2 are read before buying, so the checks below are relative to
        // the starting values.
        int level = hero.statValues[0];
        int heavenSent = EquipData.qualityRates[2];
        Connection.acceptSends(true);
        // Entries are selected by label, so the loop does not depend on the cursor's starting row.
        for (int i = 0; i < shop.filteredEntries.length; i++) {
            select(shop, shop.filteredEntries[i][2]);
            press(FIRE);
            send(shop);
            // Using the label as the message names the entry that failed to reach the success
            // page, state 3.
            assertEquals(shop.filteredEntries[i][2], 3, shop.state);
            press(SOFT_RIGHT);
        }
        assertArrayEquals(new short[] {10, 1, 2}, ShopScreen.lootBoost);
        assertTrue(ShopScreen.expUnlocked && ShopScreen.dropUnlocked);
        assertArrayEquals(new byte[] {1, 1}, ShopScreen.upgradeCounts);
        assertEquals(heavenSent + 10, EquipData.qualityRates[2]);
        assertTrue(ShopScreen.goldEquipUnlocked && ShopScreen.skillUnlocked && ShopScreen.petUnlocked);
        assertEquals(level + 1, hero.statValues[0]);

        assertEquals(4, page(shop, "永久双倍经验", "您当前已开通此功能"));
        press(SOFT_RIGHT);
        assertEquals(4, page(shop, "顶级技能加一级", "最多购买1次"));
        press(SOFT_RIGHT);
        // State 1 is the confirmation, so the send that follows makes the second attribute
        // purchase.
        assertEquals("a second attribute upgrade is allowed", 1, page(shop, "提升升级属性", "是否购买？"));
        send(shop);
        press(SOFT_RIGHT);
        assertEquals(4, page(shop, "提升升级属性", "最多购买2次"));
        Connection.acceptSends(false);
        // One purchase raises both counts, from {1, 1} to {2, 2}.
        assertArrayEquals(new byte[] {2, 2}, ShopScreen.upgradeCounts);
    }

    /** FIRE on an entry; the page it opens shows this text. Returns the page: 1 the confirmation, 4 a refusal. */
    static int page(ShopScreen shop, String label, String text) {
        select(shop, label);
        press(FIRE);
        assertTrue(label, shown().contains(text));
        return shop.state;
    }
}
