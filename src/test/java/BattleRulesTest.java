import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The round's rules: a normal hit does attack - (defence + debuff) + 0..10, and 九阳神功's debuff makes later hits
 * harder; 紫霞神功 shields for its defence and is refused ("HP不够") when HP is short; a slower hero acts after the enemy.
 */
public class BattleRulesTest extends BattleHarness {
    @Test
    public void damageDebuffShieldAndSpeedOrder() {
        final GameScene stage = toMountainRoad();
        final BattleScreen fight = scriptedFight(stage, "战斗,2");
        Walker hero = fight.heroes[0];
        Walker bandit = fight.enemies[0];
        int attack = hero.sumWeight();

        int hp = bandit.battleStats[0];
        press(FIRE);
        press(FIRE);
        commands(stage);
        int hit = hp - bandit.battleStats[0];
        assertTrue("hit " + hit, hit >= attack - 5 && hit <= attack - 5 + 10);

        chooseSkill(3); // 九阳神功: defence -5
        press(FIRE);
        commands(stage);
        assertEquals(-5, bandit.battleStats[17]);
        hp = bandit.battleStats[0];
        press(FIRE);
        press(FIRE);
        commands(stage);
        hit = hp - bandit.battleStats[0];
        assertTrue("hit on the weakened defence " + hit, hit >= attack && hit <= attack + 10);

        int shield = hero.sumCarry();
        chooseSkill(2); // 紫霞神功
        press(FIRE);
        waitFor("the bandit's turn", () -> fight.mode == 3);
        hp = hero.statValues[3];
        commands(stage);
        assertEquals(shield, hero.hitOffset);
        assertTrue("shielded from " + (hp - hero.statValues[3]), hp - hero.statValues[3] < 26 - shield);

        hp = hero.statValues[3];
        hero.statValues[3] = hero.sumMagic() * 20 / 100; // no more than the cost
        chooseSkill(2);
        assertTrue(toasted("HP不够"));
        assertEquals(2, fight.menuType);
        hero.statValues[3] = hp;
        press(SOFT_RIGHT);
        press(RIGHT);
        while (fight.mode == 1) {
            press(FIRE);
            press(FIRE);
            commands(stage);
        }
        closeResult(stage);
        waitFor("the script's end", () -> !stage.eventScript.locked);

        hero.statValues[9] = 1; // slower than a wolf (8)
        scriptedFight(stage, "战斗,1");
        press(FIRE);
        press(FIRE);
        assertEquals("the wolf acts first", 3, stage.mapScene.mode);
        waitFor("the hero's turn", () -> stage.mapScene.mode == 2);
    }
}
