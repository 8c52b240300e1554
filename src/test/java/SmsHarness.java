import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Steps shared by the SMS payment tests. Every send goes SmsSender -> Connector "sms://" -> the billing
 * stand-in (stubs/org/microemu/cldc/sms/Connection), which refuses unless the test itself calls
 * Connection.acceptSends(true).
 */
public class SmsHarness extends GameHarness {
    /** Right soft key on the map (pressed again while the scene's name banner still swallows keys). */
    static ShopScreen openSmsShop(GameScene stage) {
        waitFor("the SMS shop", () -> {
            press(SOFT_RIGHT);
            return stage.subState == 6 && stage.smsScreen != null;
        });
        return stage.smsScreen;
    }

    /** FIRE on a confirmation that sends, then waits for the send thread's answer (an offer's screen goes when paid). */
    static void send(ShopScreen shop) {
        // The state before the FIRE; the answer is a new state, or the offer's screen being
        // replaced once paid.
        byte before = shop.state;
        press(FIRE);
        // sending must be false as well, so a change made while the send is still running is not
        // taken as the answer.
        waitFor("the answer to the send", () -> !shop.sending
                && (shop.state != before || GameCanvas.instance.stageScreen.smsScreen != shop));
    }

    /** Selects the entry of the current SMS-shop list with this label. */
    static void select(ShopScreen shop, String label) {
        waitFor(label, () -> {
            // Both the highlighted entry and the highlighted row must carry the label; a label
            // absent from menuEntries gives row −1 and never matches.
            if (label.equals(shop.filteredEntries[shop.selectedIndex][2]) && shop.selectedRow == rowOf(shop, label)) return true;
            press(DOWN);
            return false;
        });
    }

    static int rowOf(ShopScreen shop, String label) {
        for (int i = 0; i < shop.menuEntries.length; i++) if (label.equals(shop.menuEntries[i][2])) return i;
        return -1;
    }

    static int itemCount(int id) {
        // Null items count as 0.
        for (int i = 0; GameData.items != null && i < GameData.items.length; i++)
            if (GameData.items[i][0] == id) return GameData.items[i][1];
        return 0;
    }

    static boolean musicPlaying() throws Exception {
        // The player field is private and read by reflection; no player counts as not playing.
        java.lang.reflect.Field player = MusicPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        javax.microedition.media.Player p = (javax.microedition.media.Player) player.get(Main.music);
        return p != null && p.getState() == javax.microedition.media.Player.STARTED;
    }

    /** The "JXSms" record as ShopScreen.saveProgress wrote it, or null when nothing was ever bought. */
    static DataInputStream smsRecord() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals("JXSms")) {
                // Opened with false so the check never creates the store; only record 1 is read.
                RecordStore store = RecordStore.openRecordStore("JXSms", false);
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                return new DataInputStream(new ByteArrayInputStream(data));
            }
        }
        return null;
    }
}
