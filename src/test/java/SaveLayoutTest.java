import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The save's layout: GameData writes and reads its eight flag lists (boxes, doors, levers, gates, finished events,
 * strong monsters, hidden people, tasks), the revive point and the flags after it in the same order, so none of them
 * comes back in another's place.
 */
public class SaveLayoutTest extends GameHarness {
    @Test
    public void everyFlagListComesBackInItsPlace() {
        toFirstScene();
        GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the greeting", () -> scene.dialogOpen);
        fireThrough();
        // Each list differs from every other, so two lists swapped by the save would fail the
        // comparison.
        short[][] lists = {{3, 4}, {11}, {21, 22}, {31}, {1, 41}, {51}, {61}, {1, 2}};
        GameData.openedBoxes = lists[0];
        GameData.openedDoors = lists[1];
        GameData.clearedHurdles = lists[2];
        GameData.openedGates = lists[3];
        GameData.finishedEvents = lists[4];
        GameData.strongEnemies = lists[5];
        GameData.clearedRoles = lists[6];
        GameData.tasks = lists[7];
        // The revive point and the flag after the lists get values other than zero and false, so
        // their places are checked too.
        GameData.liveBackScene = 3;
        GameData.liveBackPos = 2;
        GameData.encounterFlag = true;

        SaveContinueTest.toSystemMenu();
        // The first FIRE opens 储存记录, and the second saves to slot 1.
        press(FIRE);
        press(FIRE); // saved to slot 1
        // Back goes to the system list, and DOWN reaches 读取记录.
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        press(FIRE); // loaded from slot 1
        waitFor("slot 1 loaded", () -> GameCanvas.instance.stageScreen != scene && GameCanvas.instance.stageScreen.state == 2
                && !GameCanvas.instance.stageScreen.loading);

        short[][] loaded = {GameData.openedBoxes, GameData.openedDoors, GameData.clearedHurdles, GameData.openedGates,
                GameData.finishedEvents, GameData.strongEnemies, GameData.clearedRoles, GameData.tasks};
        // assertArrayEquals compares the short[][] lists element by element.
        assertArrayEquals(lists, loaded);
        assertEquals(3, GameData.liveBackScene);
        assertEquals(2, GameData.liveBackPos);
        assertTrue(GameData.encounterFlag);
    }
}
