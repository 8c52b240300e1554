/*
 * Checks that hiding the canvas, and pausing the MIDlet, both stop the title music and the frame
 * loop, and that showing the canvas or restarting the MIDlet resumes both. The test first answers
 * the music question with a touch, then calls hideNotify/showNotify on the canvas and
 * pauseApp/startApp through the emulator's MIDletAccess. After each step it reads the Player's
 * state by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 47: the phone hides and shows the canvas, and the emulator pauses and restarts the MIDlet. */
public class PauseResumeTest extends GameHarness {
    @Test
    public void titleMusicAndFramesPauseAndResume() throws Exception {
        start();
        waitFor("the music question", () -> GameCanvas.screenState == 1);
        GameCanvas canvas = GameCanvas.instance;
        // A tap in the middle of the screen must not answer the question, so screenState stays 1.
        canvas.pointerPressed(canvas.width / 2, canvas.height / 2);
        assertEquals(1, GameCanvas.screenState);
        canvas.pointerPressed(1, canvas.height - 1);
        assertTrue("the bottom-left corner answers 是", Config.playMusic);
        waitFor("the title music", () -> Main.music != null && state(Main.music) == Player.STARTED);

        // A stopped MMAPI Player goes back from STARTED to PREFETCHED, which is what hiding must
        // cause.
        canvas.hideNotify();
        assertTrue(canvas.paused);
        assertEquals(Player.PREFETCHED, state(Main.music));
        canvas.showNotify();
        assertEquals(Player.STARTED, state(Main.music));
        assertRunning(canvas);

        MIDletAccess midlet = MIDletBridge.getMIDletAccess(Main.self);
        midlet.pauseApp();
        assertTrue(canvas.paused);
        assertEquals(Player.PREFETCHED, state(Main.music));
        midlet.startApp();
        assertEquals(Player.STARTED, state(Main.music));
        // The half-second wait lets any later change to paused show up before the flag is checked.
        sleep(500);
        assertFalse("the canvas stays shown after startApp", canvas.paused);
        assertRunning(canvas);
    }

    static void assertRunning(GameCanvas canvas) {
        // Records frameCounter and waits until it differs; any newly painted frame passes.
        short frame = canvas.frameCounter;
        waitFor("frames to be painted", () -> canvas.frameCounter != frame);
    }

    static int state(MusicPlayer music) {
        try {
            // MusicPlayer keeps its Player in a private field. The value -1 stands for "no
            // Player", which no MMAPI state constant uses.
            Field player = MusicPlayer.class.getDeclaredField("player");
            player.setAccessible(true);
            Player p = (Player) player.get(music);
            return p == null ? -1 : p.getState();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
