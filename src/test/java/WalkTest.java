import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: walking the town from a new game; walls of the map and of the buildings stop the hero, the camera follows. */
public class WalkTest extends GameHarness {
    @Test
    public void walkBlockedByMapAndBuildingsWithTheCameraFollowing() throws Exception {
        toFirstScene();
        final GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the welcome in town", () -> scene.dialogOpen);
        fireThrough();
        Walker hero = GameData.roles[GameData.leaderIndex];
        assertEquals(2, GameData.currentScene);
        assertEquals(160, hero.x);
        assertEquals(200, hero.y);
        assertEquals(72, scene.cameraX); // centred on the hero: 160 - 176 / 2

        // walk returns where the hero stopped.
        assertTrue(walk(LEFT, 60) <= 60);
        assertEquals(2, hero.direction);
        // The camera catches up over several frames, so this polls.
        waitFor("the camera to reach the map's left edge", () -> scene.cameraX == 0);

        int y = walk(UP, 20); // the inn (x 32..96, y 76..96) stands in the way
        // A few pixels of slack allow for steps that stop short of the wall.
        assertTrue("stopped below the inn at " + y, y >= 102 && y <= 105);
        int x = walk(LEFT, 0); // the map's west wall (x < 16)
        assertTrue("stopped at the west wall at " + x, x >= 22 && x <= 25);

        // 54 is the key code of '6'.
        hold(54, 300); // the digit key 6 walks right too
        assertEquals(3, hero.direction);
        assertTrue(hero.x > x);

        x = walk(RIGHT, 400); // the east wall (x >= 304); the shop (x 224..288) stands above the path
        assertTrue("stopped at the east wall at " + x, x >= 295 && x <= 298);
        // Walking right leaves y unchanged.
        assertEquals(y, hero.y);
        // 320 − 176 = 144, the camera's rightmost position.
        waitFor("the camera to reach the map's right edge", () -> scene.cameraX == 320 - 176);

        // an animation whose one film has no frames, and one without films: no blocks to walk into
        java.nio.file.Path dir = java.nio.file.Paths.get(WalkTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Written into the classes' root, so load("/noframes.av") finds it as a resource.
        java.nio.file.Files.write(dir.resolve("noframes.av"), new byte[] {'a', 'v', 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0});
        java.nio.file.Files.write(dir.resolve("nofilms.av"), new byte[] {'a', 'v', 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        for (String name : new String[] {"/noframes.av", "/nofilms.av"}) {
            ResourceAnimation av = new ResourceAnimation();
            assertTrue(av.load(name));
            // Null is required here, not an empty block list.
            assertNull(name, av.getFrameBlocks(0, 0, hero.x, hero.y, 0));
        }

        // a building file whose scene row names a sprite left empty: nothing there to run into
        byte[] data = "sprite:\r\n1=\r\nspriteEnd\r\nblock:\r\n1=\r\nend\r\nscene:\r\n1=0,64,96\r\nend\r\n".getBytes("UTF-8");
        for (int i = 0; i < data.length; i++) data[i] -= 10; // as the build packs /map/*.txt
        java.nio.file.Files.createDirectories(dir.resolve("map"));
        java.nio.file.Files.write(dir.resolve("map/nosprite.bin"), data);
        Scene building = new Scene();
        // The .txt path is asked for while the packed .bin is written, so the loader must read the
        // .bin.
        building.load("/map/nosprite.txt", "/map/");
        // The box covers (64, 96), where the scene row places the empty sprite.
        assertFalse(building.collides(new short[] {60, 90, 10, 10}, null, 1));
    }
}
