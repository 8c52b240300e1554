import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 23: skills from the left of the command cross against the bandit: 沧海明月 stuns him and is then frozen for a
 * round, 紫霞神功 costs HP instead of MP, 九阳神功 twice drains the MP until 穿云气 finds "MP不够".
 */
public class SkillTest extends BattleHarness {
    @Test
    public void stunCooldownHpCostAndMpRunningOut() {
        GameScene stage = toMountainRoad();
        final BattleScreen fight = scriptedFight(stage, "战斗,2");
        Walker hero = fight.heroes[0];
        Walker bandit = fight.enemies[0];
        assertEquals(4, hero.items.length);
        // HP before the round; the stunned bandit must leave it unchanged.
        int hp = hero.statValues[3];

        chooseSkill(1); // 沧海明月
        assertEquals(3, fight.menuType);
        assertEquals(10, hero.targets[0]);
        press(FIRE);
        commands(stage);
        // 30 MP less the skill's 8.
        assertEquals(30 - 8, hero.statValues[5]);
        // The bandit's 90 HP less 120% of sumWeight minus 5: a sumWeight of 10 leaves 90 − (12 −
        // 5) = 83.
        assertEquals(90 - (120 * hero.sumWeight() / 100 - 5), bandit.battleStats[0]);
        assertEquals("stunned, the bandit lost his turn", hp, hero.statValues[3]);

        chooseSkill(1);
        assertTrue(toasted("该技能冷冻1回合"));
        assertEquals("still in the skill list", 2, fight.menuType);
        press(SOFT_RIGHT);
        assertEquals(0, fight.menuType);

        hp = hero.statValues[3];
        chooseSkill(2); // 紫霞神功, on the hero himself
        assertEquals(3, fight.menuType);
        assertEquals(0, hero.targets[0]);
        press(FIRE);
        waitFor("the bandit's turn", () -> fight.mode == 3);
        // The cost is 20% of sumMagic taken from HP; MP stays at 22.
        assertEquals(hp - hero.sumMagic() * 20 / 100, hero.statValues[3]);
        assertEquals(30 - 8, hero.statValues[5]);
        commands(stage);

        // Two casts of 10: 22 to 12, then 12 to 2, and 2 is below the 5 that 穿云气 needs.
        for (int mp = 22; mp > 2; mp -= 10) {
            chooseSkill(3); // 九阳神功
            press(FIRE);
            commands(stage);
            assertEquals(mp - 10, hero.statValues[5]);
        }
        chooseSkill(0); // 穿云气 wants 5
        assertTrue(toasted("MP不够"));
        assertEquals(2, fight.menuType);
    }
}
