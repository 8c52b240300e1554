import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16: the four boxes in town give silver, an item, equipment and "空箱子"; an opened box stays open, also after
 * leaving the town and coming back; the type-1 box on the mountain path is always "锁住了".
 */
public class TreasureBoxTest extends GameHarness {
    /**
     * The text is read before the second FIRE, which closes the message.
     */
    private static String open() {
        press(FIRE);
        waitFor("the box's message", () -> GameCanvas.instance.stageScreen.chatActive);
        String text = screenText();
        press(FIRE);
        return text;
    }

    /**
     * Counts actors in layer 12 whose state is 1. The cast relies on every layer-12 actor being an
     * ImageSprite.
     */
    private static int openBoxes() {
        int n = 0;
        UiElement[] actors = GameCanvas.instance.stageScreen.sprites.actors;
        for (int i = 0; i < actors.length; i++)
            if (actors[i] != null && actors[i].layer == 12 && ((ImageSprite) actors[i]).state == 1) n++;
        return n;
    }

    @Test
    public void openTheTownBoxesTheyStayOpenTheLockedOneStaysShut() {
        toFirstScene();
        final GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the welcome in town", () -> scene.dialogOpen);
        fireThrough();
        int gold = GameData.gold, tonics = GameData.itemCount(2);
        walk(LEFT, 40);
        walk(DOWN, 300); // up to the first box at (40, 260)
        assertTrue(open().contains("获得银两100"));
        assertEquals(gold + 100, GameData.gold);
        assertEquals(1, openBoxes());
        // An opened box opens no chat and adds no silver.
        press(FIRE); // an open box gives nothing more
        assertFalse(scene.chatActive);
        assertEquals(gold + 100, GameData.gold);

        walk(RIGHT, 64);
        assertTrue(open().contains("获得" + GameData.itemNames[1]));
        assertEquals(tonics + 1, GameData.itemCount(2));
        walk(RIGHT, 88);
        assertTrue(open().contains("获得" + EquipData.equipNames[3]));
        walk(RIGHT, 112);
        assertTrue(open().contains("空箱子"));
        assertEquals(4, openBoxes());
        // Ids 1 to 4 are recorded as opened. That record is what keeps them open after the town
        // reloads.
        for (int id = 1; id <= 4; id++) assertTrue(AssetUtils.containsShort(GameData.openedBoxes, id));

        walk(RIGHT, 160);
        walk(UP, 160);
        walk(RIGHT, 400); // the east gate to the mountain path
        waitFor("the mountain path", () -> GameData.currentScene == 3 && scene.state == 2 && !scene.loading);
        // Gold is read again after the town so the locked box is checked against its own start.
        gold = GameData.gold;
        walk(DOWN, 300); // the type-1 box at (40, 280)
        assertTrue(open().contains("锁住了"));
        assertEquals(gold, GameData.gold);

        walk(UP, 160);
        walk(LEFT, 0); // back to town
        waitFor("the town", () -> GameData.currentScene == 2 && scene.state == 2 && !scene.loading);
        // The town is rebuilt on return, and the four boxes must still be open.
        assertEquals(4, openBoxes());
    }
}
