import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 50: the debug keys do nothing in release; with Config.alowDebug set (as config.txt's alowDebug=1 would) '*' shows
 * the debug overlay, '#' frees the camera, '9' reloads the scene and '3' starts a battle where the scene has enemies.
 */
public class DebugKeysTest extends GameHarness {
    @Test
    public void debugKeysOnlyWithAlowDebug() {
        toFirstScene();
        final GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the welcome in town", () -> scene.dialogOpen);
        fireThrough();
        // In release these two keys do nothing, so the flags below must still be off.
        press(42);
        press(35);
        assertFalse(Config.debug);
        assertFalse(Config.freeCamera);

        // Set directly rather than through config.txt; every debug key below depends on it.
        Config.alowDebug = true;
        press(42); // '*'
        assertTrue(Config.debug);
        String overlay = screenText();
        assertTrue(overlay.contains("FPS:") && overlay.contains("客栈")); // frame rate and the event areas' names
        press(57); // '9' reloads the scene
        // A reload passes through state 1 before it shows the map again (state 2), and the scene
        // id stays the same.
        waitFor("the reload", () -> scene.state == 1);
        waitFor("the town again", () -> scene.state == 2 && !scene.loading && scene.nameBanner == null);
        assertEquals(2, GameData.currentScene);
        // A press at (10, 10) lies in the top-left corner, which turns the overlay off as '*'
        // would.
        GameCanvas.instance.pointerPressed(10, 10); // the top-left corner toggles it too
        assertFalse(Config.debug);

        press(35); // '#': the arrows move the camera, not the hero
        assertTrue(Config.freeCamera);
        Walker hero = GameData.roles[GameData.leaderIndex];
        // A 300 ms hold must shift the camera at least 8 px to the left while the hero's x stays
        // put.
        int x = hero.x, camera = scene.cameraX;
        hold(LEFT, 300);
        assertEquals(x, hero.x);
        assertTrue(scene.cameraX <= camera - 8);
        // In free-camera mode SOFT_LEFT opens no menu, so subState stays 0.
        press(SOFT_LEFT); // other keys are ignored: no menu
        assertEquals(0, scene.subState);
        press(35);
        assertFalse(Config.freeCamera);

        press(51); // '3': the town has no enemies, so no battle
        // Gives any battle that '3' might start time to begin; none must, as the town has no
        // enemies.
        sleep(1000);
        assertEquals(0, scene.subState);
        walk(UP, 168);
        walk(RIGHT, 400); // the mountain path has wolves
        waitFor("the mountain path", () -> GameData.currentScene == 3 && scene.state == 2 && !scene.loading && scene.nameBanner == null);
        press(51);
        // subState 2 is the battle, which '3' starts here because the mountain path has enemies.
        waitFor("a battle", () -> scene.subState == 2);
        assertNotNull(scene.mapScene);
    }
}
