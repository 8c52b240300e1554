import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 18: on the world map FIRE does nothing until the stable's event ("开启飞行") unlocks flying; flying is never
 * allowed in town; on the world map FIRE then takes off (speed 4, over everything) and FIRE again lands.
 */
public class FlyTest extends GameHarness {
    private static void waitScene(final int id) {
        final GameScene scene = GameCanvas.instance.stageScreen;
        // The name banner must be gone too, as walk waits for it.
        waitFor("scene " + id, () -> GameData.currentScene == id && scene.state == 2 && !scene.loading && scene.nameBanner == null);
    }

    @Test
    public void flyingIsLockedUntilTheStableThenTakeOffAndLandOnTheWorldMap() {
        toFirstScene();
        final GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the welcome in town", () -> scene.dialogOpen);
        fireThrough();
        Walker hero = GameData.roles[GameData.leaderIndex];
        walk(UP, 0);
        waitScene(1);
        // The town's north exit puts the hero at x 88 on the world map.
        assertEquals(88, hero.x);
        press(FIRE); // locked: nothing happens
        assertFalse(hero.flying);
        walk(UP, 0); // back into 青石镇
        waitScene(2);

        walk(DOWN, 290);
        walk(RIGHT, 250); // the stable
        waitFor("the stable's event", () -> scene.dialogOpen);
        fireThrough();
        // The stable's event sets the unlock, but flying stays barred in town.
        assertTrue(GameData.unlocked);
        press(FIRE); // the town does not allow flying
        assertFalse(hero.flying);

        walk(LEFT, 160);
        walk(UP, 0);
        waitScene(1);
        press(FIRE);
        assertTrue(hero.flying);
        // Flying steps 4 px, walking 3 px.
        assertEquals(4, hero.stepSize);
        // A flying hero is drawn in the overlay sprites, above the map.
        assertNotNull(scene.overlaySprites.find(1)); // drawn above the map
        int x = hero.x;
        hold(RIGHT, 300);
        // At least 20 px in a 300 ms hold at flying speed.
        assertTrue(hero.x > x + 20);
        press(FIRE); // land
        assertFalse(hero.flying);
        assertEquals(3, hero.stepSize);
        assertNull(scene.overlaySprites.find(1));

        // Landing must not depend on the flying body's foot blocks.
        GameData.roleSmallFlyBody = "/av/public/lubiao.av"; // a flying body with no feet blocks
        press(FIRE);
        assertTrue(hero.flying);
        press(FIRE); // lands all the same
        assertFalse(hero.flying);
    }
}
