/*
 * Wins a scripted fight against wolves with a bag filled to maxBagEquips and checks the lines of
 * the result screen and the hero's new level and stats. After the result is closed, the script's
 * 战斗胜利 branch shows its message on the map. A story fight then shows only 战斗胜利 and restores
 * statValues[3] and statValues[5] to sumMagic() and sumCharisma().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Job 27: the rewards of a won fight line by line (experience, a level up with its points, silver, drops, the full
 * bag's note), then the script's victory branch on the map; a story fight shows only "战斗胜利" and heals the party.
 */
public class VictoryTest extends BattleHarness {
    @Test
    public void twoWolvesGiveALevelThenAStoryFightHeals() {
        final GameScene stage = toMountainRoad();
        while (GameData.countBagItems() < GameData.maxBagEquips) GameData.addEquipment(1, 1);
        int gold = GameData.gold;
        Walker hero = GameData.roles[0];
        int points = hero.currentHp, skillPoints = hero.skillPoints;

        final BattleScreen fight = scriptedFight(stage, "战斗,1,1\n战斗胜利\n{\n提示信息,狼群散去\n}");
        // Each round presses FIRE twice and then issues commands, until mode leaves 1; mode 4 is
        // the result screen.
        while (fight.mode == 1) {
            press(FIRE);
            press(FIRE);
            commands(stage);
        }
        assertEquals(4, fight.mode);
        List<String> lines = Arrays.asList(fight.resultLines);
        assertEquals(Arrays.asList("战斗胜利", "少侠获得经验60", "少侠升到2级", "领悟点增加5", "技能点增加1", "获得银两40"),
                lines.subList(0, 6));
        assertTrue(lines.contains("包裹中装备格子不够，请及时清理"));
        assertEquals(2, hero.statValues[0]);
        // After the level up: 60 + (2 + 9) × 2 × 6 = 60 + 132 = 192.
        assertEquals(60 + (2 + 9) * 2 * 6, hero.statValues[2]);
        assertEquals(points + 5, hero.currentHp);
        assertEquals(skillPoints + 1, hero.skillPoints);
        assertEquals(hero.sumMagic(), hero.statValues[3]);
        assertEquals(gold + 40, GameData.gold);

        // FIRE moves resultIndex from 战斗胜利 to the experience line.
        press(FIRE);
        assertEquals("少侠获得经验60", fight.resultLines[fight.resultIndex]);
        closeResult(stage);
        waitFor("the victory branch", () -> stage.chatActive);
        assertTrue(screenText().contains("狼群散去"));
        fireThrough();
        waitFor("the script's end", () -> !stage.eventScript.locked);

        // Lowering statValues[3] to 30 makes the heal after the story fight visible.
        hero.statValues[3] = 30;
        final BattleScreen story = scriptedFight(stage, "剧情战斗,1");
        while (story.mode == 1) {
            press(FIRE);
            press(FIRE);
            commands(stage);
        }
        assertEquals(Arrays.asList("战斗胜利"), Arrays.asList(story.resultLines));
        assertEquals(2, hero.statValues[0]);
        closeResult(stage);
        assertEquals("healed after the story fight", hero.sumMagic(), hero.statValues[3]);
        assertEquals(hero.sumCharisma(), hero.statValues[5]);
    }
}
