import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 46: from a new game up the mountain path, past the bandit chief, to the peak: "游戏结局,1" scrolls the ending story
 * (a key speeds it up), and a key at its end goes back to the title. In a new game "游戏结局2" scrolls it too and goes back to
 * the map.
 */
public class EndingTest extends GameHarness {
    /** Holds the key towards target; battles, dialogues and messages on the way are answered with FIRE. */
    private static void go(int key, int target) {
        GameScene scene = GameCanvas.instance.stageScreen;
        // Gives up after 60 s, and stops early once the story (state 3) shows.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && scene.state != 3; ) {
            // Anything but the free map (a battle, a dialogue, a message, a script) is answered
            // with FIRE.
            if (scene.state != 2 || scene.subState != 0 || scene.loading || scene.dialogOpen || scene.chatActive || scene.eventScript.locked) {
                press(FIRE);
                continue;
            }
            Walker hero = GameData.roles[GameData.leaderIndex];
            // Only RIGHT compares x and waits for it to rise; any other key compares y and waits
            // for it to fall.
            int at = key == RIGHT ? hero.x : hero.y;
            if (key == RIGHT ? at >= target : at <= target) return;
            // Short holds, so the position is checked between steps and no event is overrun.
            hold(key, 100);
        }
    }

    @Test
    public void pastTheBanditsToThePeakTheEndingThenTheTitle() {
        toFirstScene();
        final GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the welcome in town", () -> scene.dialogOpen);
        fireThrough();
        walk(UP, 168);
        walk(RIGHT, 400); // the east gate
        waitFor("the mountain path", () -> GameData.currentScene == 3 && scene.state == 2 && !scene.loading);
        go(RIGHT, 160);
        go(UP, 0); // the bandit chief bars the way (a battle), then the peak
        assertEquals(3, scene.state);
        assertTrue(GameData.isEventFinished(5)); // the bandits were beaten on the way
        // The last line of the story marks the end of the text.
        assertEquals("（全剧终）", scene.storyLines[scene.storyLines.length - 1]); // story.bin end1Story
        // The story scrolls at 1 until a key raises it to 5.
        assertEquals(1, scene.scrollSpeed);
        press(FIRE);
        assertEquals(5, scene.scrollSpeed);
        waitFor("the end of the story", () -> scene.storyFinished);
        press(FIRE);
        waitFor("the title", () -> GameCanvas.screenState == 3);
        // Returning to the title resets the scene to state 0.
        assertEquals(0, scene.state);

        // a new game; there "游戏结局2,1,99" scrolls the same story, and a key at its end goes back to the map
        waitFor("the title menu", () -> GameCanvas.instance.titleMenu.state == TitleMenu.STATE_MENU);
        newGameToNameScreen();
        nameScreenToFirstScene();
        final GameScene again = throughTheWelcome();
        runScript("游戏结局2,1,99");
        waitFor("the second ending", () -> again.state == 3);
        // Event 99, named in the script, is marked finished.
        assertTrue(GameData.isEventFinished(99));
        press(FIRE);
        waitFor("the end of the story", () -> again.storyFinished);
        press(FIRE);
        // Unlike "游戏结局,1", this ending returns to the map (state 2) with the script unlocked.
        assertEquals(2, again.state);
        assertFalse(again.eventScript.locked);
    }
}
