import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 28: the party falls to the wolves; the SMS revive is offered and refused, so the fight is lost: half the silver
 * but at most 1000 goes, and the hero wakes rested at the revive point. A must-lose fight offers nothing and runs the
 * script's defeat branch.
 */
public class DefeatTest extends BattleHarness {
    @Test
    public void refusedReviveCostsSilverAndRestsInTownMustLoseRunsTheScript() {
        final GameScene stage = toMountainRoad();
        // Worked loss: half of 3000 is 1500, which the cap cuts to 1000, so 2000 is left.
        GameData.gold = 3000;
        Walker hero = GameData.roles[0];
        // Kept low so that the rest at the revive point can be seen restoring it to sumMagic().
        hero.statValues[3] = 1; // worn down on the road

        final BattleScreen fight = randomFight(stage);
        attackUntilTheHeroFalls(stage, fight);
        // subState 6 is the SMS revive offer; SOFT_RIGHT refuses it, which loses the fight (mode
        // 5).
        waitFor("the revive offer", () -> stage.subState == 6);
        assertEquals(12, stage.smsScreen.state);
        assertEquals(0, stage.smsScreen.itemType);
        assertTrue(stage.smsScreen.prompt.startsWith("是否发送短信立即复活全体人物？"));
        press(SOFT_RIGHT);
        assertEquals(2, stage.subState);
        assertEquals(5, fight.mode);
        assertEquals(Arrays.asList("战斗失败", "金钱损失 1000", "回程休养"), Arrays.asList(fight.resultLines));
        assertEquals(2000, GameData.gold);

        // Three FIREs go through the result lines and on to the revive point.
        press(FIRE, 3);
        waitFor("the rest at the revive point", () -> GameData.currentScene == GameData.liveBackScene && stage.state == 2 && !stage.loading);
        assertEquals(2, GameData.currentScene);
        assertTrue(Arrays.asList(stage.nameBanner).contains("休养完毕"));
        assertEquals(hero.sumMagic(), hero.statValues[3]);
        assertEquals(hero.sumCharisma(), hero.statValues[5]);

        // Worn down again; since it stays 1, this shows the must-lose fight gives no rest.
        hero.statValues[3] = 1;
        final BattleScreen lost = scriptedFight(stage, "必败战斗,1\n战斗失败\n{\n提示信息,不敌狼群\n}");
        attackUntilTheHeroFalls(stage, lost);
        waitFor("the lost fight", () -> lost.mode == 5);
        // A must-lose fight skips the revive offer (subState 6) and goes straight to its result.
        assertEquals("no revive offered", 2, stage.subState);
        assertEquals(Arrays.asList("战斗失败"), Arrays.asList(lost.resultLines));
        closeResult(stage);
        waitFor("the defeat branch", () -> stage.chatActive);
        assertTrue(screenText().contains("不敌狼群"));
        // A must-lose fight costs no silver.
        assertEquals(2000, GameData.gold);
        assertEquals(1, hero.statValues[3]);
    }

    /** Attacks round after round (the hero may dodge) at foes too tough to fall first, until the cross is gone. */
    private static void attackUntilTheHeroFalls(GameScene stage, BattleScreen fight) {
        // Makes the foes' HP too high to fall before the hero does.
        for (int i = 0; i < fight.enemies.length; i++) fight.enemies[i].battleStats[0] = 30000;
        while (stage.subState == 2 && fight.mode == 1) {
            press(FIRE);
            press(FIRE);
            commands(stage);
        }
    }
}
