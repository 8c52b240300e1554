import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 25: flee from the bottom of the command cross. From the wolves it fails now and then ("逃跑失败", the round is
 * lost to them) and succeeds at last, back on the road; from the bandit's scripted fight it is "逃跑无效".
 */
public class FleeTest extends BattleHarness {
    @Test
    public void fleeTheWolvesButNotTheBandit() {
        final GameScene stage = toMountainRoad();
        boolean failed = false;
        // Fleeing is random, so up to 15 fights are run until one fails.
        for (int fights = 0; fights < 15 && !failed; fights++) {
            BattleScreen fight = randomFight(stage);
            while (stage.subState == 2) {
                // HP before the flee, to check that a failed flee gives the hero no attack.
                int[] hp = new int[fight.enemyCount];
                for (int i = 0; i < hp.length; i++) hp[i] = fight.enemies[i].battleStats[0];
                // DOWN picks the bottom of the cross, which is flee.
                press(DOWN);
                press(FIRE);
                // Still in battle means the flee failed and the wolves take the round.
                if (stage.subState == 2) {
                    assertTrue(toasted("逃跑失败"));
                    assertEquals("the wolves' turn", 3, fight.mode);
                    commands(stage);
                    for (int i = 0; i < hp.length; i++) assertEquals("the hero lost his turn", hp[i], fight.enemies[i].battleStats[0]);
                    failed = true;
                }
            }
            assertEquals("fled onto the road", 0, stage.subState);
            // battleResult 1 is a flight.
            assertEquals(1, stage.eventScript.battleResult);
        }
        // The test fails if none of the 15 fights showed a failed flee.
        assertTrue(failed);

        // Full HP again for the scripted fight.
        GameData.roles[0].statValues[3] = GameData.roles[0].sumMagic();
        walk(UP, 100);
        waitFor("the bandit's fight", () -> {
            if (stage.dialogOpen) press(FIRE);
            return stage.subState == 2;
        });
        BattleScreen fight = commands(stage);
        press(DOWN);
        press(FIRE);
        assertTrue(toasted("逃跑无效"));
        // A refused flee uses no round: mode 1 and menu 0 stay, and the bandit keeps all 90 HP.
        assertEquals("no round played", 1, fight.mode);
        assertEquals(0, fight.menuType);
        assertEquals(90, fight.enemies[0].battleStats[0]);
    }
}
