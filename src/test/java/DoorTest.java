import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 17: in the town's north-east yard a lever opens and shuts a gate, a rock cannot be moved, and a stone door opens only
 * for a party with one of level 25 or more; what was opened stays so when the town is loaded again.
 */
public class DoorTest extends GameHarness {
    /**
     * Presses FIRE, reads the message it brings up, then presses FIRE again to close it.
     */
    private static String fire() {
        press(FIRE);
        waitFor("a message", () -> GameCanvas.instance.stageScreen.chatActive);
        String text = screenText();
        press(FIRE);
        return text;
    }

    /**
     * The first actor on that layer, or null if there is none.
     */
    private static UiElement find(int layer) {
        UiElement[] actors = GameCanvas.instance.stageScreen.sprites.actors;
        for (int i = 0; i < actors.length; i++)
            if (actors[i] != null && actors[i].layer == layer) return actors[i];
        return null;
    }

    @Test
    public void leverGateRockAndTheLevel25Door() {
        toFirstScene();
        final GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the welcome in town", () -> scene.dialogOpen);
        fireThrough();
        FrameSprite lever = (FrameSprite) find(4), gate = (FrameSprite) find(5);
        assertEquals(FrameSprite.CLOSED, gate.state);

        walk(UP, 66);
        walk(RIGHT, 232);
        // Walking up stops below the shut gate at y 56, so the leader stays at y 62 or more.
        assertTrue(walk(UP, 20) >= 62); // the shut gate at (232, 56)
        // x 192 is where the leader stands to pull the lever.
        walk(LEFT, 192);
        assertTrue(fire().contains("门被打开"));
        assertEquals(FrameSprite.OPEN, lever.state);
        assertEquals(FrameSprite.OPEN, gate.state);
        walk(RIGHT, 232);
        assertTrue(walk(UP, 20) <= 25); // through the open gate

        walk(DOWN, 66);
        walk(RIGHT, 280);
        assertTrue(walk(UP, 20) >= 62); // the stone door at (280, 56)
        assertTrue(fire().contains("内力不够深厚，无法推开此门"));
        // The stone door is still there after the refusal.
        assertEquals(3, find(3).layer);
        // Only the leader's level is raised, which is enough for the door.
        GameData.roles[GameData.leaderIndex].statValues[0] = 25; // a leader of level 25
        assertTrue(fire().contains("内力迸发，门被推开"));
        assertTrue(walk(UP, 20) <= 25); // the door is gone
        // The rock at x 200 stops the walk left before x 216 is passed.
        assertTrue(walk(LEFT, 160) > 216); // the rock at (200, 30)
        assertTrue(fire().contains("无法挪开巨石"));

        walk(DOWN, 66);
        walk(LEFT, 160);
        // walk returns on a change of scene, so walk(UP, 0) just crosses the exit.
        walk(UP, 0); // out to the world map and straight back into town
        waitFor("the world map", () -> GameData.currentScene == 1 && scene.state == 2 && !scene.loading);
        walk(UP, 0);
        waitFor("the town", () -> GameData.currentScene == 2 && scene.state == 2 && !scene.loading);
        // After a reload only the rock (hurdleType 2) is left on layer 3, so the opened door stays
        // gone.
        assertEquals(2, ((Sprite) find(3)).hurdleType); // only the rock is left of the obstacles
        assertEquals(FrameSprite.OPEN, ((FrameSprite) find(4)).state);
        assertEquals(FrameSprite.OPEN, ((FrameSprite) find(5)).state);
        walk(DOWN, 66);
        walk(RIGHT, 192);
        walk(UP, 20);
        // The lever toggles: a second pull shuts the gate it opened.
        assertTrue(fire().contains("门被关上")); // the lever shuts the gate again
        assertEquals(FrameSprite.CLOSED, ((FrameSprite) find(5)).state);
    }
}
