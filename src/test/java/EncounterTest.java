import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 21: into a fight, at random on 落霞山道 (release mode) and by the bandit's script "战斗,2" on the pass. */
public class EncounterTest extends BattleHarness {
    @Test
    public void randomWolvesOnTheRoadThenTheBanditsScriptedFight() {
        GameScene stage = toMountainRoad();
        assertFalse(Config.alowDebug);
        assertEquals(2, GameData.enemyCount);

        BattleScreen fight = randomFight(stage);
        assertFalse(fight.enhanceDisabled);
        assertTrue(fight.enemyCount >= 1 && fight.enemyCount <= 2);
        short[][] at = fight.enemyCount == 1 ? new short[][] {{60}, {105}} : new short[][] {{45, 85}, {85, 115}};
        for (int i = 0; i < fight.enemyCount; i++) {
            Walker wolf = fight.enemies[i];
            assertTrue(wolf.label, wolf.label.endsWith("野狼"));
            assertEquals("a rank badge only on a strengthened wolf", wolf.ranks > 0, !wolf.label.equals("野狼"));
            assertEquals(at[0][i], wolf.x);
            assertEquals(at[1][i], wolf.y);
            assertEquals(wolf.battleStats[1], wolf.battleStats[0]);
        }
        Walker hero = fight.heroes[0];
        assertEquals(150, hero.posX);
        assertEquals(110, hero.posY);
        assertTrue(screenText().contains("少侠行动中"));

        while (fight.mode == 1) {
            press(FIRE);
            press(FIRE);
            commands(stage);
        }
        assertEquals(4, fight.mode);
        closeResult(stage);
        assertEquals(0, stage.subState);

        GameData.roles[0].statValues[3] = GameData.roles[0].sumMagic();
        walk(UP, 100); // the pass: "站住！此山是我开……"
        waitFor("the bandit's fight", () -> {
            if (stage.dialogOpen) press(FIRE);
            return stage.subState == 2;
        });
        fight = commands(stage);
        assertTrue(fight.enhanceDisabled);
        assertEquals(1, fight.enemyCount);
        assertEquals("山贼头目", fight.enemies[0].label);
        assertEquals(0, fight.enemies[0].ranks);
        assertEquals(90, fight.enemies[0].battleStats[0]);
        assertEquals(60, fight.enemies[0].x);
    }
}
