import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 15: story events from a new game. The welcome (auto event: items, materials, a task, a prompt, done once), then
 * 阿秀's script (emote, a choice that ends the script, then camera focus, her walk, shake, equipment, party join, skill),
 * the party following the hero, and her leaving the party at the town gate before the scene changes.
 */
public class StoryEventTest extends GameHarness {
    /**
     * Counts bag entries with id 2 over all rows, skipping null rows and empty slots. A null bag
     * counts 0.
     */
    private static int swordsInBag() {
        int n = 0;
        for (int i = 0; GameData.bag != null && i < GameData.bag.length; i++)
            for (int j = 0; GameData.bag[i] != null && j < GameData.bag[i].length; j++)
                if (GameData.bag[i][j] != null && GameData.bag[i][j].id == 2) n++;
        return n;
    }

    @Test
    public void welcomeThenAXiuJoinsFollowsAndLeavesAtTheGate() {
        toFirstScene();
        final GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the welcome in town", () -> scene.dialogOpen);
        int potions = GameData.itemCount(1), ores = GameData.stuffCount(1);
        // The loop is capped at 12 presses, so a dialog that never reaches the chat fails the
        // assertion instead of looping forever.
        for (int i = 0; i < 12 && !scene.chatActive; i++) press(FIRE);
        assertTrue(screenText().contains("获得金创药两个"));
        fireThrough();
        assertEquals(potions + 2, GameData.itemCount(1));
        assertEquals(ores + 3, GameData.stuffCount(1));
        assertTrue(AssetUtils.containsShort(GameData.tasks, 1));
        assertTrue(GameData.isEventFinished(1));
        // The welcome is finished, so crossing its area again must not lock the script.
        walk(DOWN, 210); // back over the welcome's area: it does not run again
        walk(UP, 180);
        assertFalse(scene.eventScript.locked);

        walk(RIGHT, 230); // 阿秀 stands at (224, 180)
        final Walker xiu = (Walker) scene.sprites.find(1, 6);
        press(FIRE);
        waitFor("阿秀's first page", () -> scene.dialogOpen);
        assertSame(xiu, ((Effect) scene.mapEffects.items[0]).target); // her emote
        for (int i = 0; i < 12 && scene.dialog.mode != TextDialog.MODE_OPTIONS; i++) press(FIRE);
        press(DOWN);
        press(FIRE); // 改日再说: her script ends there
        fireThrough();
        // The refusal ended her script before the walk, so she is still at y 180.
        assertEquals(180, xiu.y);
        // Swords are counted here so the join's gift shows as exactly one more.
        int swords = swordsInBag();

        press(FIRE);
        waitFor("阿秀 again", () -> scene.dialogOpen);
        for (int i = 0; i < 12 && scene.dialog.mode != TextDialog.MODE_OPTIONS; i++) press(FIRE);
        press(FIRE); // 一起闯荡江湖
        boolean focused = false, shook = false;
        // The camera focus and the shake last only a moment. Polling every 10 ms for up to about 3
        // s catches them before her next page opens.
        for (int i = 0; i < 300 && !scene.dialogOpen; i++) {
            focused |= scene.customCamera && scene.cameraSprite == xiu;
            shook |= scene.shaking;
            sleep(10);
        }
        assertTrue("the camera went to her", focused);
        assertTrue("the screen shook", shook);
        assertFalse(scene.customCamera);
        // 180 + 24 = 204. Walking in steps may stop just short, hence the range.
        assertTrue("she walked 24 down, to " + xiu.y, xiu.y > 200 && xiu.y <= 204); // within a step of it
        fireThrough();
        assertEquals(swords + 1, swordsInBag()); // her sword
        assertEquals(2, GameData.roles.length);
        assertSame(xiu, GameData.roles[1]);
        assertTrue(AssetUtils.containsShort(GameData.tasks, 3)); // the task of seeing her to the gate
        assertTrue(GameData.indexOfSkill(xiu.equipment, 3) >= 0);

        walk(LEFT, 160); // the party follows the hero
        Walker hero = GameData.roles[0];
        assertTrue(xiu.visible);
        assertTrue("she follows behind, at " + xiu.x, xiu.x > hero.x && xiu.x < hero.x + 40);
        walk(UP, 0); // the north gate: she says goodbye and leaves the party, then the world map
        waitFor("her goodbye", () -> scene.dialogOpen);
        fireThrough();
        // The checks wait until the new scene has loaded, because leaving the party happens before
        // the change.
        waitFor("the world map", () -> GameData.currentScene == 1 && scene.state == 2 && !scene.loading);
        assertEquals(1, GameData.roles.length);
        assertFalse(AssetUtils.containsByte(GameData.teamIds, (byte) 6));
        assertFalse(AssetUtils.containsShort(GameData.tasks, 3));
    }
}
