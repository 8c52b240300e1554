/*
 * Starts a wolf fight from the script "战斗,1,1" and checks that auto battle plays whole rounds on
 * its own, that one key hands control back after the round in progress, and that turning it on
 * again wins without further keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 26: auto battle from the top of the command cross, round after round without keys, stopped by any key. */
public class AutoBattleTest extends BattleHarness {
    @Test
    public void autoFightsOnUntilAKeyThenWinsAlone() {
        GameScene stage = toMountainRoad();
        final BattleScreen fight = scriptedFight(stage, "战斗,1,1");
        press(UP);
        assertEquals(1, fight.actionState);
        press(FIRE);
        assertTrue(fight.autoBattle);
        // The wait for mode 3 and then mode 2 shows a second round started with no key pressed.
        waitFor("the wolves' turn", () -> fight.mode == 3);
        waitFor("the next round, no key pressed", () -> fight.mode == 2);
        assertTrue("a wolf still stands", fight.enemies[0].battleStats[0] + fight.enemies[1].battleStats[0] > 0);

        // LEFT clears autoBattle at once, but the cross only returns, with actionState back at 0,
        // once the round finishes.
        press(LEFT);
        assertFalse(fight.autoBattle);
        commands(stage);
        assertEquals("back to the commands after the round", 1, fight.mode);
        assertTrue(fight.enemies[1].battleStats[0] > 0);
        assertEquals(0, fight.actionState);

        press(UP);
        press(FIRE);
        waitFor("the victory, no key pressed", () -> fight.mode == 4);
        assertEquals("战斗胜利", fight.resultLines[0]);
    }
}
