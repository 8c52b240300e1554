import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 19: "换场景" through the town gates (closing transition, loading screen, the new map at the entry point with its
 * name banner and opening transition; the world map with its place names) and "瞬移" down the dry well.
 */
public class SceneChangeTest extends GameHarness {
    @Test
    public void gatesChangeSceneAndTheWellTeleports() {
        toFirstScene();
        final GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the welcome in town", () -> scene.dialogOpen);
        fireThrough();
        Walker hero = GameData.roles[GameData.leaderIndex];

        // UP is held, not pressed, so the hero keeps walking through the gate until the key is
        // released.
        GameCanvas.instance.keyPressed(UP); // to the north gate
        boolean closed = false, loadingShown = false, named = false;
        // Polls for at most 20 seconds and ends once the banner has shown and gone. Each phase is
        // brief, so each flag latches once seen.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !(named && scene.nameBanner == null); ) {
            // The closing transition runs while the old map is still in state 2 with loading set.
            closed |= scene.state == 2 && scene.loading && scene.transition.isRunning();
            loadingShown |= scene.state == 1;
            // The banner must be up while scene 1 is current and the screen shows 江南.
            named |= scene.nameBanner != null && GameData.currentScene == 1 && screenText().contains("江南");
            sleep(10);
        }
        GameCanvas.instance.keyReleased(UP);
        assertTrue("the closing transition", closed);
        assertTrue("the loading screen", loadingShown);
        assertTrue("the banner with the world map's name", named);
        assertEquals(1, GameData.currentScene);
        assertEquals(88, hero.x); // entry point 1
        assertEquals(224, hero.y);
        // The world map lists two place names, and the second is drawn at x 232.
        assertEquals(2, scene.bigMapNames.length); // the place names of the world map
        assertEquals(232, scene.bigMapNamePos[1][0]);

        walk(UP, 0); // into 青石镇: entry point 2 of the town, at its north gate
        waitFor("the town", () -> GameData.currentScene == 2 && scene.state == 2 && !scene.loading && scene.nameBanner == null);
        assertEquals(160, hero.x);
        assertEquals(40, hero.y);

        walk(DOWN, 300); // the dry well at the south wall
        press(FIRE);
        waitFor("the well", () -> scene.dialogOpen);
        // FIRE goes through the well's text, at most 12 times, until the options show.
        for (int i = 0; i < 12 && scene.dialog.mode != TextDialog.MODE_OPTIONS; i++) press(FIRE);
        press(FIRE); // 攀绳而下
        fireThrough();
        // The well keeps scene 2 and puts the hero at the north gate's entry point, with no
        // loading.
        assertEquals(2, GameData.currentScene);
        assertEquals(160, hero.x);
        assertEquals(40, hero.y);
        assertFalse(scene.loading);

        // Even with nextInt always returning Integer.MAX_VALUE, the gate must still change the
        // scene.
        GameCanvas.random = new java.util.Random() { public int nextInt() { return Integer.MAX_VALUE; } }; // no effect
        walk(UP, 0); // out of the north gate again, no transition drawn
        // The wait also requires that no transition is still running.
        waitFor("the world map", () -> GameData.currentScene == 1 && scene.state == 2 && !scene.loading && !scene.transition.isRunning());
    }
}
