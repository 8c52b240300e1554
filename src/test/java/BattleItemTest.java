/*
 * Opens the item list from the right of the command cross in the bandit fight, checks that only
 * the two battle potions are listed, steps back out with SOFT_RIGHT one level at a time, then
 * drinks 金创药 and checks the heal and the stock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 24: an item from the right of the command cross, only battle items listed, used on the hero; SOFT_RIGHT steps back. */
public class BattleItemTest extends BattleHarness {
    @Test
    public void woundedHeroDrinksAHealingPotion() {
        GameScene stage = toMountainRoad();
        final BattleScreen fight = scriptedFight(stage, "战斗,2");
        Walker hero = fight.heroes[0];
        hero.statValues[3] = 40; // worn down on the road
        int potions = SmsHarness.itemCount(1);

        press(RIGHT);
        press(FIRE);
        assertEquals(4, fight.menuType);
        assertEquals(2, fight.itemList.length);
        assertEquals("金创药 first", 1, fight.itemList[0][0]);
        assertEquals("then 回春散; the bandit's token is no battle item", 2, fight.itemList[1][0]);
        assertTrue(screenText().contains("恢复生命50点"));
        press(FIRE);
        assertEquals(5, fight.menuType);
        assertEquals("on the hero himself", 0, hero.targets[0]);
        press(SOFT_RIGHT);
        assertEquals(4, fight.menuType);
        press(SOFT_RIGHT);
        assertEquals(0, fight.menuType);

        // Three FIREs: item list, first potion, the hero as target; 40 + 50 = 90 once the round
        // reaches the bandit's turn.
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitFor("the bandit's turn", () -> fight.mode == 3);
        assertEquals(40 + 50, hero.statValues[3]);
        assertEquals(potions - 1, SmsHarness.itemCount(1));
    }
}
