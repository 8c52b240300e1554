import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void logosMusicQuestionTitleAndItsEntries() {
        toTitle();
        GameMenu2 title = GameCanvas.instance.mainScreen;
        assertFalse(Config.playMusic);
        assertEquals("初涉江湖", title.menuItems[title.selectedIndex]);

        press(LEFT);
        assertEquals("归隐山林", title.menuItems[title.selectedIndex]);
        press(RIGHT, 4);
        assertEquals("游戏帮助", title.menuItems[title.selectedIndex]);
        press(FIRE);
        assertEquals(GameMenu2.STATE_HELP, title.state);
        press(SOFT_RIGHT);
        assertEquals(GameMenu2.STATE_MENU, title.state);

        press(LEFT);
        assertEquals("游戏设置", title.menuItems[title.selectedIndex]);
        press(FIRE);
        press(FIRE);
        assertTrue(Config.playMusic);
        assertEquals(title.startMusic, Main.music.name);
        press(FIRE);
        assertFalse(Config.playMusic);
        press(SOFT_RIGHT);

        press(RIGHT, 3);
        assertEquals("更多游戏", title.menuItems[title.selectedIndex]);
        press(RIGHT);
        press(FIRE);
        waitFor("the MIDlet to end", () -> !GameCanvas.instance.threadStarted);
    }
}
