import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Rules of the SMS shop: the JXSms record read back at a new game, the spend limit as the code has it (never
 * reached: every SMS purchase is sent), the once-only mount, boost charges adding up; the shop by touch.
 */
public class SmsRulesTest extends SmsHarness {
    @Test
    public void recordedPurchasesComeBackAndEverySmsPurchaseIsStillSent() throws Exception {
        // The record is written before the new game starts, so the new game reads it.
        toNameScreen();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes); // as ShopScreen.saveProgress writes it
        // 4 + 20 bytes: the 24 that ScriptPaymentTest skips to reach the bought ids.
        out.writeInt(1000); // a player who has spent 1000 yuan
        out.write(new byte[] {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0}); // boosts..skill flag
        out.writeShort(1);
        out.writeShort(101); // the sealed chest bought
        out.write(new byte[] {1, 0, 0, 0, 1}); // the mount (flying), three flags, version
        out.writeShort(0);
        out.writeShort(3); // force-equip chances
        out.writeBoolean(true); // extra save slots
        // Created if absent; the first record added to a new store gets id 1, the one smsRecord
        // reads.
        RecordStore store = RecordStore.openRecordStore("JXSms", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        press(SOFT_LEFT); // the new game reads it
        waitFor("the chapter card", () -> GameCanvas.instance.stageScreen.state == 4);
        press(SOFT_RIGHT);
        waitFor("the first scene", () -> GameCanvas.instance.stageScreen.state == 2 && !GameCanvas.instance.stageScreen.loading);
        assertEquals(1000, ShopScreen.spentAmount);
        assertTrue(GameData.unlocked);
        assertTrue(AssetUtils.containsShort(ShopScreen.ownedItemIds, 101));
        assertEquals(3, ShopScreen.luckPoints);
        assertTrue(ShopScreen.petUnlocked);
        GameScene stage = throughTheWelcome();

        // Taps 5 pixels inside the bottom-right corner until the shop opens.
        waitFor("the shop by touch", () -> { // the blinking SMS icon, bottom right
            GameCanvas.instance.pointerPressed(GameCanvas.instance.getWidth() - 5, GameCanvas.instance.getHeight() - 5);
            GameCanvas.instance.pointerReleased(GameCanvas.instance.getWidth() - 5, GameCanvas.instance.getHeight() - 5);
            sleep(60);
            return stage.subState == 6;
        });
        ShopScreen shop = stage.smsScreen;
        select(shop, "坐骑麒麟");
        // State 4 is reached without a send.
        press(FIRE); // already owned: refused before any send
        assertEquals(4, shop.state);
        assertTrue(shown().contains("您当前已有坐骑“麒麟”了，不用再买了哦！"));
        press(SOFT_RIGHT);

        select(shop, "双倍经验");
        press(FIRE);
        assertFalse("no spend cap is set", shown().contains("注：您已消费到"));
        // The refused send adds nothing: no charges, and spentAmount ends at 1000 + 2 + 2 from the
        // two paid sends only.
        send(shop);
        assertEquals("still sent, and refused", 4, shop.state);
        assertEquals(0, ShopScreen.expBoost[0]);
        press(SOFT_RIGHT);

        // First paid: 10 charges at 2×; the second adds 10 more and raises the rate to 3×, giving
        // 20.
        Connection.acceptSends(true);
        press(FIRE);
        send(shop);
        press(SOFT_RIGHT);
        press(FIRE);
        assertTrue(shown().contains("（当前剩余10次2倍经验的机会）"));
        send(shop);
        Connection.acceptSends(false);
        assertTrue(shown().contains("（恭喜！您现在有20次获得3倍经验机会）"));
        assertEquals(20, ShopScreen.expBoost[0]);
        assertEquals(3, ShopScreen.expBoost[2]);
        assertEquals(1000 + 2 + 2, ShopScreen.spentAmount);
        // spentAmount is the record's first int.
        assertEquals(1004, smsRecord().readInt());
    }
}
