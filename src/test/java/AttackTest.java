/*
 * Drives a scripted fight against two wolves with key presses, checking target selection, backing
 * out to the command cross, and that only the chosen wolf's battleStats[0] drops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 22: attack from the centre of the command cross, the target chosen with UP/DOWN, SOFT_RIGHT stepping back. */
public class AttackTest extends BattleHarness {
    @Test
    public void chooseTheSecondWolfAndHitIt() {
        GameScene stage = toMountainRoad();
        final BattleScreen fight = scriptedFight(stage, "战斗,1,1");
        Walker hero = fight.heroes[0];
        assertEquals(0, fight.actionState);

        press(FIRE);
        assertEquals(1, fight.menuType);
        // Enemy targets start at 10, so the second wolf is 11.
        assertEquals(10, hero.targets[0]);
        assertTrue(screenText().contains("野狼(LV1)"));
        press(DOWN);
        assertEquals(11, hero.targets[0]);
        press(DOWN);
        // DOWN at the last enemy keeps the target instead of wrapping.
        assertEquals("no third wolf", 11, hero.targets[0]);
        press(UP);
        assertEquals(10, hero.targets[0]);
        press(SOFT_RIGHT);
        assertEquals("back on the cross", 0, fight.menuType);

        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("the hero (speed 10) acts before the wolves (8)", 2, fight.mode);
        waitFor("the wolves' turn", () -> fight.mode == 3);
        commands(stage);
        assertTrue("the second wolf hit", fight.enemies[1].battleStats[0] < 40);
        // The first wolf, never targeted, keeps its starting value of 40.
        assertEquals(40, fight.enemies[0].battleStats[0]);
    }
}
