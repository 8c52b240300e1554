/*
 * Checks how fights begin: a random wolf encounter while walking 落霞山道 with debug off, then the
 * bandit's scripted fight on the pass. For the random fight it checks the wolves' names, rank
 * badges, positions, full HP and red hit-flash images, the hero's place and the 60% greyed
 * portrait, and plays it to victory by attacking. pixel samples one image's centre colour for the
 * flash and portrait checks.
 */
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
        Config.useEnemyFlash = true; // the device setting for hit flashes and greyed portraits

        BattleScreen fight = randomFight(stage);
        assertFalse(fight.scriptedBattle);
        assertTrue(fight.enemyCount >= 1 && fight.enemyCount <= 2);
        // Row 0 holds the expected x and row 1 the y for each wolf index: a lone wolf stands at
        // (60,105), a pair at (45,85) and (85,115).
        short[][] at = fight.enemyCount == 1 ? new short[][] {{60}, {105}} : new short[][] {{45, 85}, {85, 115}};
        for (int i = 0; i < fight.enemyCount; i++) {
            Walker wolf = fight.enemies[i];
            assertTrue(wolf.label, wolf.label.endsWith("野狼"));
            assertEquals("a rank badge only on a strengthened wolf", wolf.ranks > 0, !wolf.label.equals("野狼"));
            assertEquals(at[0][i], wolf.x);
            assertEquals(at[1][i], wolf.y);
            assertEquals(wolf.battleStats[1], wolf.battleStats[0]);
            assertEquals("the hit flash: the wolf all red", 0xFFFF0000, pixel(fight.enemyFlashImages[i]));
        }
        Walker hero = fight.heroes[0];
        assertEquals(150, hero.posX);
        assertEquals(110, hero.posY);
        assertTrue(screenText().contains("少侠行动中"));
        int face = pixel(fight.heroImages[0]), grey = pixel(fight.heroImagesGray[0]);
        // Shifts 0, 8 and 16 cover blue, green and red, leaving alpha unchecked; a channel of 200
        // must read 120 in the grey portrait.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals("the other heroes' portraits at 60%", (face >> shift & 0xFF) * 60 / 100, grey >> shift & 0xFF);

        while (fight.mode == 1) {
            press(FIRE);
            press(FIRE);
            commands(stage);
        }
        assertEquals(4, fight.mode);
        closeResult(stage);
        assertEquals(0, stage.subState);

        // The hero is healed to sumMagic before walking to the pass, so the bandit fight starts at
        // full HP.
        GameData.roles[0].statValues[3] = GameData.roles[0].sumMagic();
        walk(UP, 100); // the pass: "站住！此山是我开……"
        waitFor("the bandit's fight", () -> {
            if (stage.dialogOpen) press(FIRE);
            return stage.subState == 2;
        });
        fight = commands(stage);
        assertTrue(fight.scriptedBattle);
        assertEquals(1, fight.enemyCount);
        assertEquals("山贼头目", fight.enemies[0].label);
        assertEquals(0, fight.enemies[0].ranks);
        assertEquals(90, fight.enemies[0].battleStats[0]);
        assertEquals(60, fight.enemies[0].x);
    }

    static int pixel(javax.microedition.lcdui.Image image) {
        int[] rgb = new int[1];
        // getRGB copies the one ARGB pixel at the image's centre into rgb, with a scan length of
        // 1.
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0];
    }
}
