import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Job 36, and the script's "储存进度": the inn saves to slot 1; later the menu's 读取记录 refuses the empty slot 2 and
 * loads slot 1 back into a new scene, where the game was at the inn.
 */
public class LoadInGameTest extends GameHarness {
    @Test
    public void innSavesAndTheMenuLoadsItBack() throws Exception {
        toFirstScene();
        GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the greeting", () -> scene.dialogOpen);
        fireThrough();
        walk(LEFT, 64);
        walk(UP, 90); // to the inn's door
        press(FIRE);
        fireThrough(); // 住店: pay 10, rest, 储存进度
        // This is the starting silver less the inn's 10.
        assertEquals(490, GameData.gold);
        assertNotNull(GameData.saveInfos[0]);
        // The snapshot is taken right after the inn's save, so a load of slot 1 must reproduce it.
        String atInn = SaveContinueTest.state();

        walk(DOWN, 200);
        walk(RIGHT, 88);
        walk(DOWN, 260);
        // This box is opened after the save, so loading slot 1 must close it again.
        press(FIRE); // box 3
        fireThrough();
        assertArrayEquals(new short[] {3}, GameData.openedBoxes);

        SaveContinueTest.toSystemMenu();
        GameMenu menu = scene.activeMenu;
        // 读取记录 is the second system entry.
        press(DOWN);
        press(FIRE);
        assertEquals("读取记录", 15, menu.screenMode);
        // DOWN moves to slot 2, which holds nothing.
        press(DOWN);
        press(FIRE);
        assertEquals("没有存档数据", toasts()[0]);
        assertSame("the empty slot 2 is refused", scene, GameCanvas.instance.stageScreen);
        // A refused load leaves the scene and its flags untouched.
        assertArrayEquals(new short[] {3}, GameData.openedBoxes);

        press(UP);
        press(FIRE);
        // A load builds a new GameScene. Wait until it is on the map (state 2) and has finished
        // loading.
        waitFor("slot 1 loaded", () -> GameCanvas.instance.stageScreen != scene && GameCanvas.instance.stageScreen.state == 2
                && !GameCanvas.instance.stageScreen.loading);
        assertNotSame(scene, GameCanvas.instance.stageScreen);
        assertEquals("at the inn, box 3 closed again", atInn, SaveContinueTest.state());
    }
}
