/*
 * Plays the sealed-chest script three times in a row. Refusing the SMS payment must leave the
 * chest sealed and give nothing. Paying must record item 101 in ShopScreen.ownedItemIds and in
 * JXSms and add two of item 3. A third FIRE must then take the already-opened branch with no
 * offer. Music is switched on first so the test can check that the offer stops it and that
 * declining brings it back. openOffer presses FIRE through the chest's words until subState 6
 * shows the SMS question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 45: the sealed chest in 青石镇, a script "发送" with its "未发送"/"已发送" branches. */
public class ScriptPaymentTest extends SmsHarness {
    @Test
    public void refusedSmsLeavesTheChestSealedPaidSmsOpensItForGood() throws Exception {
        GameScene stage = intoTown();
        // SOFT_LEFT opens the menu. Five DOWNs and FIRE reach the 系统 page, two more DOWNs reach
        // the music toggle, and FIRE switches it on.
        press(SOFT_LEFT); // music on, from the menu's 系统 page
        waitFor("the menu", () -> stage.subState == 1 && stage.activeMenu != null && stage.activeMenu.ready);
        press(DOWN, 5);
        press(FIRE);
        waitFor("the 系统 page", () -> stage.activeMenu.screenMode == 11 && stage.activeMenu.menuItems != null);
        press(DOWN, 2);
        assertEquals("音乐开关", stage.activeMenu.menuItems[stage.activeMenu.itemCursor]);
        press(FIRE);
        // SOFT_RIGHT is pressed on each poll until subState is back at 0, however many menu levels
        // are open.
        waitFor("the map", () -> {
            press(SOFT_RIGHT);
            return stage.subState == 0;
        });
        assertTrue(musicPlaying());
        waitFor("the sealed chest ahead", () -> {
            // Holds RIGHT in 80-unit steps until the script reports the manual event named 封印宝匣 as
            // reachable.
            hold(RIGHT, 80);
            return stage.eventScript.hasManualEvent && "封印宝匣".equals(stage.eventScript.manualEvent.name);
        });

        ShopScreen offer = openOffer(stage);
        assertEquals(22, offer.itemType);
        assertFalse("the offer stops the music", musicPlaying());
        String prompt = screenText();
        assertTrue(prompt, prompt.contains("确认提示") && prompt.contains("是否发送短信购买？"));
        // Sends are refused by default, so this send ends in failure state 4.
        send(offer);
        assertEquals(4, offer.state);
        assertTrue(screenText().contains("发送失败，请确认发送权限。"));
        press(SOFT_RIGHT);
        assertEquals("back to the question", 12, offer.state);
        // The first SOFT_RIGHT goes from the failure back to question state 12, and this second
        // one declines the offer.
        press(SOFT_RIGHT); // decline: the script goes on, "未发送"
        waitFor("the script's end", () -> stage.subState == 0 && !stage.eventScript.locked && stage.bubbleText == null);
        assertFalse(AssetUtils.containsShort(ShopScreen.ownedItemIds, 101));
        assertEquals(0, itemCount(3));
        assertTrue("declined, the music comes back", musicPlaying());

        offer = openOffer(stage); // still sealed: asked again
        // Sends are accepted only around this one send, so later offers fail again.
        Connection.acceptSends(true);
        send(offer);
        Connection.acceptSends(false);
        waitFor("the seal's message", () -> stage.subState == 0 && stage.bubbleText != null);
        assertTrue(screenText().contains("封条脱落了"));
        assertTrue(AssetUtils.containsShort(ShopScreen.ownedItemIds, 101));
        assertEquals(2, itemCount(3));
        DataInputStream record = smsRecord();
        // The skipped fields add up to 24 bytes (4+6+6+2+2+2+2). Next come a short count of
        // purchases, 1, and then the bought id.
        record.skipBytes(4 + 6 + 6 + 2 + 2 + 2 + 2); // spent, boosts, flags, upgrades, purchases, flags
        assertEquals(1, record.readShort());
        assertEquals("the bought id is kept in JXSms", 101, record.readShort());
        // FIRE is pressed on each poll until the message bubble closes and the script unlocks.
        waitFor("the script's end", () -> {
            press(FIRE);
            return stage.bubbleText == null && !stage.eventScript.locked;
        });

        // The third FIRE takes the already-opened branch: no offer appears, subState stays 0 and
        // the count of item 3 stays at 2.
        press(FIRE); // "已发送": opened for good, no more offer
        waitFor("the message", () -> stage.bubbleText != null);
        assertTrue(screenText().contains("宝匣已经打开过了"));
        assertEquals(0, stage.subState);
        assertEquals(2, itemCount(3));
    }

    /** FIRE at the chest, through its words, to the SMS question. */
    static ShopScreen openOffer(GameScene stage) {
        press(FIRE);
        // FIRE is pressed on each poll until subState 6 appears, since the chest's words run to an
        // unknown number of pages. The SMS screen must then be at question state 12.
        waitFor("the SMS question", () -> {
            if (stage.subState == 6) return true;
            press(FIRE);
            return false;
        });
        assertEquals(12, stage.smsScreen.state);
        return stage.smsScreen;
    }
}
