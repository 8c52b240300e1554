import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Job 48: the toast of GameCanvas.postMessage, and taps on HitTester's OK (bottom-left) and Back (bottom-right) buttons. */
public class MessageAndTouchTest extends GameHarness {
    @Test
    public void toastAndTitleButtons() throws Exception {
        toTitle();
        GameCanvas canvas = GameCanvas.instance;
        GameMenu2 title = canvas.mainScreen;
        canvas.pointerPressed(2, canvas.height - 2);
        assertEquals("the title menu has no buttons", GameMenu2.STATE_MENU, title.state);

        press(RIGHT);
        press(FIRE);
        assertEquals(GameMenu2.STATE_SAVE_SELECT, title.state);
        press(FIRE);
        assertEquals("没有存档数据", toasts()[0]);
        waitFor("the toast to go after a second", () -> toasts() == null);
        canvas.pointerPressed(canvas.width - 2, canvas.height - 2);
        assertEquals(GameMenu2.STATE_MENU, title.state);

        press(RIGHT);
        press(FIRE);
        assertEquals(GameMenu2.STATE_SETTINGS, title.state);
        sleep(100);
        canvas.pointerPressed(2, canvas.height - 2);
        assertTrue(Config.playMusic);
        canvas.pointerPressed(2, canvas.height - 2);
        assertFalse(Config.playMusic);
        canvas.pointerPressed(canvas.width - 2, canvas.height - 2);
        assertEquals(GameMenu2.STATE_MENU, title.state);
    }

}
