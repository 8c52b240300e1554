/*
 * Goes from the name screen through its tap branches: a bottom-right tap opens the name form,
 * whose 返回 discards the typed name, a bottom-left tap takes the default name, and a bottom-right
 * tap skips the chapter card.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 5's other branches, by taps on the corners: the form's Back, the default name, and job 6's skip of the chapter card. */
public class NamingBranchesTest extends GameHarness {
    @Test
    public void backThenDefaultNameThenSkipTheChapter() throws Exception {
        toNameScreen();
        StartMenuScreen naming = GameCanvas.instance.nameScreen;
        GameCanvas canvas = GameCanvas.instance;
        canvas.pointerPressed(canvas.width - 2, canvas.height - 2);
        waitFor("the name form", () -> Main.disp.getCurrent() == naming.nameForm);
        naming.nameField.setString("李逍遥");
        NewGameTest.command(naming.nameForm, "返回");
        waitFor("the name screen again", () -> Main.disp.getCurrent() == GameCanvas.instance);
        // RoleName stays empty, so the typed 李逍遥 was not applied.
        assertEquals("", Main.RoleName);
        assertEquals(4, GameCanvas.screenState);

        canvas.pointerPressed(2, canvas.height - 2);
        assertEquals(5, GameCanvas.screenState);
        waitFor("the chapter card", () -> GameCanvas.instance.stageScreen.state == 4);
        GameScene stage = GameCanvas.instance.stageScreen;
        canvas.pointerPressed(canvas.width - 2, canvas.height - 2);
        // The skip drops chapterScreen at once; the scene then loads, and the leader carries the
        // default label 少侠.
        assertNull(stage.chapterScreen);
        waitFor("the first scene", () -> stage.state == 2 && !stage.loading);
        assertNotNull(stage.tileMap);
        assertEquals("少侠", GameData.roles[GameData.leaderIndex].label);
    }
}
