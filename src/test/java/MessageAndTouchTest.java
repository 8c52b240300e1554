/*
 * Two tests of input on the canvas: taps on the bottom corners of the title screens, with the
 * empty-slot toast timing out, and taps sent while the in-game menu is closing.
 */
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
        TitleMenu title = canvas.titleMenu;
        canvas.pointerPressed(2, canvas.height - 2);
        assertEquals("the title menu has no buttons", TitleMenu.STATE_MENU, title.state);

        press(RIGHT);
        press(FIRE);
        assertEquals(TitleMenu.STATE_SAVE_SELECT, title.state);
        // The records start empty in memory, so slot 1 has no save and the toast is posted.
        press(FIRE);
        assertEquals("没有存档数据", toasts()[0]);
        waitFor("the toast to go after a second", () -> toasts() == null);
        canvas.pointerPressed(canvas.width - 2, canvas.height - 2);
        assertEquals(TitleMenu.STATE_MENU, title.state);

        press(RIGHT);
        press(FIRE);
        assertEquals(TitleMenu.STATE_SETTINGS, title.state);
        sleep(100);
        // Each bottom-left tap on the settings screen flips music, from off to on and back to off.
        canvas.pointerPressed(2, canvas.height - 2);
        assertTrue(Config.playMusic);
        canvas.pointerPressed(2, canvas.height - 2);
        assertFalse(Config.playMusic);
        canvas.pointerPressed(canvas.width - 2, canvas.height - 2);
        assertEquals(TitleMenu.STATE_MENU, title.state);
    }

    @Test
    public void tapsWhileTheMenuClosesAreIgnored() throws Exception {
        GameScene stage = intoTown();
        MenuHarness.openMenu();
        // SOFT_RIGHT is pressed from another thread so that this loop can tap while the menu
        // closes.
        Thread close = new Thread(() -> press(SOFT_RIGHT));
        close.start();
        // taps between the menu's going and the map's coming back
        for (long end = System.currentTimeMillis() + 5000; stage.subState == 1 && System.currentTimeMillis() < end; Thread.yield()) {
            // Taps land only in the window where activeMenu is already null but subState is still
            // 1; the final check shows they don't keep the map from coming back.
            if (stage.activeMenu == null) GameCanvas.instance.pointerPressed(GameCanvas.instance.width / 2, 2);
        }
        close.join();
        assertEquals(0, stage.subState);
    }
}
