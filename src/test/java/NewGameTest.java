/*
 * Drives a new game from the title through the prologue, the hero-naming form and the chapter card
 * into the first scene, then checks that recolouring a 112-colour indexed PNG fades it to black.
 * Each step acts through the harness's press and waitFor helpers and then reads the game's static
 * and instance state (GameCanvas.instance, Main, GameData), so every assertion relies on the step
 * before it having finished. The command helper uses reflection to reach the form's commands and
 * listener, because Displayable has no public way to list them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 4-6: the prologue, naming the hero on the LCDUI form, the chapter card, the first scene. */
public class NewGameTest extends GameHarness {
    @Test
    public void newGameWithACustomNameReachesTheFirstScene() throws Exception {
        toTitle();
        TitleMenu title = GameCanvas.instance.titleMenu;
        press(FIRE);
        assertEquals(TitleMenu.STATE_STORY, title.state);
        // FIRE is pressed and held rather than tapped: holding it raises storyScrollSpeed to 10,
        // and the key is released only after the press-any-key prompt has appeared.
        GameCanvas.instance.keyPressed(FIRE);
        waitFor("the prologue to speed up", () -> title.storyScrollSpeed == 10);
        waitFor("按任意键开始", () -> title.state == TitleMenu.STATE_PRESS_ANY);
        GameCanvas.instance.keyReleased(FIRE);
        // With FIRE released, DOWN is a fresh key press and acts as the "any key" that leads to
        // the name screen.
        press(DOWN);
        waitFor("the name screen", () -> GameCanvas.screenState == 4);

        StartMenuScreen naming = GameCanvas.instance.nameScreen;
        // SOFT_RIGHT opens the LCDUI form, which takes the canvas's place as the current
        // Displayable until a name is accepted.
        press(SOFT_RIGHT);
        waitFor("the name form", () -> Main.disp.getCurrent() == naming.nameForm);
        Form form = naming.nameForm;
        assertEquals("输入主角名称", form.getTitle());
        TextField field = (TextField) form.get(0);
        assertEquals(3, field.getMaxSize());
        // Confirming with an empty field must leave the form showing. The 300 ms sleep gives the
        // game time to switch screens, so a form that is still current shows the empty name was
        // refused.
        command(form, "确定");
        sleep(300);
        assertSame("an empty name keeps the form", form, Main.disp.getCurrent());
        field.setString("李逍遥");
        command(form, "确定");
        // The canvas becoming current again means the name was accepted and stored in
        // Main.RoleName.
        waitFor("the name screen again", () -> Main.disp.getCurrent() == GameCanvas.instance);
        assertEquals("李逍遥", Main.RoleName);
        press(SOFT_LEFT);
        assertEquals(1, StartMenuScreen.state);
        press(FIRE);

        waitFor("the chapter card", () -> GameCanvas.instance.stageScreen.state == 4);
        GameScene stage = GameCanvas.instance.stageScreen;
        ChapterScene chapter = stage.chapterScreen;
        // FIRE pressed before the chapter text appears is ignored, so chapterScreen is still the
        // same object.
        press(FIRE);
        assertSame("FIRE waits for the text", chapter, stage.chapterScreen);
        waitFor("the title to fade in", () -> !chapter.titleFading && chapter.titleImage != null);
        // FIRE is pressed on each poll until chapterScreen is cleared, because the text takes an
        // unknown time to show and early presses do nothing.
        waitFor("the text, then FIRE", () -> {
            press(FIRE);
            return stage.chapterScreen == null;
        });

        waitFor("the first scene", () -> stage.state == 2 && !stage.loading);

        // a title image of 112 colours (palette length 0x150, its last byte the 'P' of PLTE) fades too
        byte[] red = new byte[112], none = new byte[112];
        java.util.Arrays.fill(red, (byte) 200);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_BYTE_INDEXED,
                new java.awt.image.IndexColorModel(8, 112, red, none, none)), "png", png);
        // tintColors receives the whole PNG, null and a colour whose top byte is 255 and whose RGB
        // is zero; the decoded top-left pixel must come back opaque black, so the palette was
        // tinted even at this palette length.
        byte[] faded = PngRecolor.tintColors(png.toByteArray(), null, 255 << 24);
        int[] pixel = new int[1];
        Image.createImage(faded, 0, faded.length).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF000000, pixel[0]);
        assertEquals(2, GameData.currentScene);
        assertEquals("青石镇", GameData.sceneName);
        assertNotNull(stage.tileMap);
        assertEquals("李逍遥", GameData.roles[GameData.leaderIndex].label);
    }

    /** Chooses a command on a screen as the phone does: the listener gets the screen's own Command. */
    static void command(Displayable screen, String label) throws Exception {
        // Both methods are made accessible so the form's own Command objects and listener can be
        // used; the matching Command is handed to commandAction just as the phone would pass it.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            // The first command whose label equals the text exactly is chosen.
            if (c.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction(c, screen);
                return;
            }
        }
        // An unknown label fails the test instead of silently doing nothing.
        throw new AssertionError("no command " + label);
    }
}
