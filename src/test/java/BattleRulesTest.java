import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The round's rules: a normal hit does attack - (defence + debuff) + 0..10, and 九阳神功's debuff makes later hits
 * harder; 紫霞神功 shields for its defence and is refused ("HP不够") when HP is short; a slower hero acts after the enemy;
 * an enemy's area skill 千黯之渊 hits each hero against that hero's own defence.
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
        // The bandit's defence counts as 5 here, so a hit lies between attack - 5 and attack + 5.
        assertTrue("hit " + hit, hit >= attack - 5 && hit <= attack - 5 + 10);

        chooseSkill(3); // 九阳神功: defence -5
        press(FIRE);
        commands(stage);
        // battleStats[17] holds the debuff; at -5 it cancels the defence, so hits range from
        // attack to attack + 10.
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
        assertEquals(shield, hero.guardBonus);
        // The bound 26 less the shield checks that the guard bonus lowered the bandit's hit.
        assertTrue("shielded from " + (hp - hero.statValues[3]), hp - hero.statValues[3] < 26 - shield);

        hp = hero.statValues[3];
        // The skill is refused even when HP exactly equals its cost of 20% of sumMagic.
        hero.statValues[3] = hero.sumMagic() * 20 / 100; // no more than the cost
        chooseSkill(2);
        assertTrue(toasted("HP不够"));
        // After the refusal the skill list stays open.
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

        // statValues[9] is the speed here; 1 puts the hero behind the wolf's 8.
        hero.statValues[9] = 1; // slower than a wolf (8)
        scriptedFight(stage, "战斗,1");
        press(FIRE);
        press(FIRE);
        assertEquals("the wolf acts first", 3, stage.mapScene.mode);
        waitFor("the hero's turn", () -> stage.mapScene.mode == 2);
        // HP is refilled so the hero outlasts the wolf.
        hero.statValues[3] = hero.sumMagic();
        while (commands(stage).mode == 1) {
            press(FIRE);
            press(FIRE);
        }
        closeResult(stage);
        waitFor("the script's end", () -> !stage.eventScript.locked);

        runScript("加入队伍,6"); // 阿秀 along; no shipped enemy casts 千黯之渊, so the bandit's 必杀 is renamed to it
        waitFor("阿秀 along", () -> GameData.roles.length == 2 && !stage.eventScript.locked);
        GameData.loadBattleInfo(GameData.roles[1], AssetUtils.extractSection(AssetUtils.readTextFile("/bin/team.bin"), "role6:", "role6end")); // as a loaded save has her
        Skill.skillNames[1] = "千黯之渊";
        final BattleScreen dark = scriptedFight(stage, "战斗,2");
        dark.enemies[0].skillTable[0][1] = 100; // always cast
        int[] before = {dark.heroes[0].statValues[3], dark.heroes[1].statValues[3]};
        // Two presses for each hero: attack from the cross, then the target.
        press(FIRE, 4);
        waitFor("the bandit's turn", () -> dark.mode == 3);
        commands(stage);
        for (int i = 0; i < 2; i++) {
            Walker h = dark.heroes[i];
            // E.g. battleStats[4] of 30, sumCarry 5 and multiplier 2 give 2 × 30 − 10 = 50; never
            // less than 1, and HP stops at 0.
            int damage = Math.max(1, 2 * dark.enemies[0].battleStats[4] - h.sumCarry() * ShopScreen.statMultiplier);
            assertEquals("千黯之渊 on " + h.label + ", against own defence", Math.max(0, before[i] - damage), h.statValues[3]);
        }
    }
}
