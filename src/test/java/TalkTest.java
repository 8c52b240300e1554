import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: FIRE next to the village chief runs his chat script: pages with his name and portrait, "&", a choice. */
public class TalkTest extends GameHarness {
    /**
     * Newlines are removed because wrapping splits sentences across lines, and contains checks
     * whole sentences.
     */
    private static String wholePage() {
        press(DOWN); // the rest of the page at once
        return screenText().replace("\n", "");
    }

    @Test
    public void talkToTheChiefThroughPagesAndAChoice() throws Exception {
        toFirstScene();
        final GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the welcome in town", () -> scene.dialogOpen);
        assertTrue(scene.dialog.isNarration); // a line without a speaker is the red narration
        fireThrough();
        String hero = GameData.roles[GameData.leaderIndex].label;

        walk(UP, 150);
        int x = walk(LEFT, 60); // the chief at (120, 150) stands in the way
        // The chief at x 120 stops the walk short of 60. The window allows for step size.
        assertTrue("stopped by the chief at " + x, x > 126 && x < 140);
        Walker chief = (Walker) scene.sprites.find(1, 2);
        assertEquals(0, chief.direction);

        press(FIRE);
        waitFor("the chief's first page", () -> scene.dialogOpen);
        // Facing 3 is the same value the hero takes when walking right, in WalkTest.
        assertEquals(3, chief.direction); // he turns to the hero on his right
        assertTrue(wholePage().contains("村长：" + hero + "，你来得正好。"));
        // portraitImage is private, so it is read through reflection.
        java.lang.reflect.Field face = TextDialog.class.getDeclaredField("portraitImage");
        face.setAccessible(true);
        assertNotNull(face.get(scene.dialog));

        for (int i = 0; i < 12 && scene.dialog.mode != TextDialog.MODE_OPTIONS; i++) press(FIRE);
        assertEquals(TextDialog.MODE_OPTIONS, scene.dialog.mode);
        String options = screenText();
        assertTrue(options.contains("打听消息") && options.contains("告辞"));
        // DOWN, UP, DOWN checks that the cursor moves both ways and ends on the second option, 告辞.
        press(DOWN);
        press(UP);
        press(DOWN);
        press(FIRE);
        waitFor("the answer to 告辞", () -> scene.dialogOpen && scene.dialog.mode == TextDialog.MODE_TEXT);
        assertTrue(wholePage().contains("村长：去吧。"));
        fireThrough();
        assertFalse(scene.eventScript.locked);
        // his { } block for task 1 ran once: task 1 done, task 2 (the bandits) given
        assertFalse(AssetUtils.containsShort(GameData.tasks, 1));
        assertTrue(AssetUtils.containsShort(GameData.tasks, 2));

        // Task 1 is no longer held, so the block keyed to it is skipped.
        press(FIRE); // talking again skips that block and goes to his usual words
        waitFor("the chief again", () -> scene.dialogOpen);
        assertTrue(wholePage().contains("村长：年轻人，江湖险恶，凡事小心。"));
        fireThrough();

        // a page narrower than one character: each character on a line of its own
        String[][] lines = new String[1][];
        // The call runs on a daemon thread with a 3 s join. If wrapText never returns for a width
        // below one character, the assertion fails instead of the test hanging, and the stuck
        // thread does not keep the JVM alive.
        Thread wrap = new Thread(() -> lines[0] = AssetUtils.wrapText("村长", 4));
        wrap.setDaemon(true);
        wrap.start();
        wrap.join(3000);
        assertArrayEquals(new String[] {"村", "长"}, lines[0]);

        // chat data (packed as the build packs it) with his words for phase 1 only: in phase 2 he says those
        java.io.File chat = new java.io.File(new java.io.File(TalkTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "bin/scene2chat.bin");
        byte[] data = ("roleId=2\r\nphase1:\r\nscript:\r\n对话,2.一期的话。\r\nscriptEnd\r\nphase1End\r\n"
                + "phaseAll:\r\nscript:\r\n对话,2.平常的话。\r\nscriptEnd\r\nphaseAllEnd\r\nend\r\n").getBytes("UTF-8");
        // Each byte is lowered by 10, with byte arithmetic wrapping.
        for (int i = 0; i < data.length; i++) data[i] -= 10;
        chat.getParentFile().mkdirs();
        try {
            java.nio.file.Files.write(chat.toPath(), data);
            // In mode 2, with only phase1 and phaseAll blocks present, he must say the phase 1
            // words and not the phaseAll ones.
            GameData.gameMode = 2;
            press(FIRE);
            waitFor("the chief in phase 2", () -> scene.dialogOpen);
            assertTrue(wholePage().contains("村长：一期的话。"));
            fireThrough();
        } finally {
            chat.delete();
            chat.getParentFile().delete();
        }

        // a { } block inside a block whose condition fails is skipped with it, up to the outer "}"
        runScript("有任务,99\n{\n{\n}\n加入任务,7\n}");
        waitFor("the script's end", () -> !scene.eventScript.locked);
        assertFalse(AssetUtils.containsShort(GameData.tasks, 7));
        runScript("对话,0"); // a narration with no words: an empty page, closed by FIRE
        waitFor("the empty page", () -> scene.dialogOpen);
        fireThrough();
        assertFalse(scene.eventScript.locked);
    }
}
