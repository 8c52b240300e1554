import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The SMS revive offered when the whole party falls in a fight that may be lost (the bandit on 落霞山道). */
public class SmsReviveTest extends SmsHarness {
    @Test
    public void refusedReviveLosesTheFightPaidReviveFightsOn() {
        GameScene stage = intoTown();
        // North until y is 160 or less, then east until 落霞山道 is loaded.
        waitFor("the road east", () -> {
            hold(UP, 80);
            return GameData.roles[GameData.leaderIndex].y <= 160;
        });
        waitFor("落霞山道", () -> {
            // FIRE closes any dialog on the way; otherwise keep walking.
            if (stage.dialog != null) press(FIRE);
            else hold(RIGHT, 80);
            return "落霞山道".equals(GameData.sceneName) && stage.state == 2 && !stage.loading;
        });

        ShopScreen offer = fallBeforeTheBandit(stage);
        assertTrue(shown().contains("是否发送短信立即复活全体人物？"));
        send(offer);
        assertEquals(4, offer.state);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT); // decline: the fight is lost
        waitFor("the script's defeat branch", () -> {
            // The defeat branch's line shows only once the fight has closed and the map's dialog
            // is up.
            if (stage.subState == 0 && stage.dialog != null) return shown().contains("你被山贼打退了");
            press(FIRE);
            return false;
        });
        waitFor("the script's end", () -> {
            press(FIRE);
            return stage.dialog == null && !stage.eventScript.locked;
        });

        offer = fallBeforeTheBandit(stage);
        Connection.acceptSends(true);
        send(offer);
        Connection.acceptSends(false);
        assertEquals("the fight goes on", 2, stage.subState);
        Walker hero = stage.mapScene.heroes[0];
        // The revive sets HP to the hero's sumMagic().
        assertEquals(hero.sumMagic(), hero.statValues[3]);
    }

    /** Walks north into the bandit with the hero worn down to 1 HP, attacks until he falls: the revive offer. */
    static ShopScreen fallBeforeTheBandit(GameScene stage) {
        // 1 HP, so one hit fells the only hero and the revive offer comes up.
        GameData.roles[0].statValues[3] = 1;
        waitFor("the bandit", () -> {
            if (stage.dialog != null) press(FIRE);
            else hold(UP, 80);
            return stage.subState == 2;
        });
        waitFor("the party to fall", () -> {
            press(FIRE);
            return stage.subState == 6;
        });
        assertEquals(12, stage.smsScreen.state);
        // Item type 0 is the revive offer.
        assertEquals(0, stage.smsScreen.itemType);
        return stage.smsScreen;
    }
}
