/*
 * Checks startup and the title screen. First it checks that reading the logo through a resource
 * stream that returns at most 64 bytes per read still gives the whole file. Then it walks the
 * title menu with wrapping navigation, opens and leaves help, and toggles music in the settings.
 * Finally it picks the entry that ends the MIDlet and waits for the game thread to stop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void logosMusicQuestionTitleAndItsEntries() throws Exception {
        toTitle();
        // on a phone a resource stream hands out a part of the file at each read: the logo is still read whole
        ClassLoader phone = new ClassLoader(StartTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("AssetUtils")) return super.loadClass(name, resolve);
                // Reusing an already loaded copy avoids defining the same name twice in one
                // loader, which the JVM rejects.
                Class<?> c = findLoadedClass(name);
                try {
                    byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("AssetUtils.class").toURI()));
                    return c != null ? c : defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    // Each bulk read is capped at 64 bytes, so a 1000-byte file takes at least 16
                    // reads. Code that assumes one read fills its buffer would return a short
                    // array.
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 64));
                    }
                };
            }
        };
        // Reflection is needed because this copy is a different class from the test's own
        // AssetUtils. The method is static, so the receiver is null.
        byte[] logo = (byte[]) phone.loadClass("AssetUtils").getMethod("readResourceBytes", String.class).invoke(null, "/gf/logo.gf");
        assertArrayEquals(Files.readAllBytes(Paths.get(StartTest.class.getResource("/gf/logo.gf").toURI())), logo);

        TitleMenu title = GameCanvas.instance.titleMenu;
        assertFalse(Config.playMusic);
        assertEquals("初涉江湖", title.menuItems[title.selectedIndex]);

        // LEFT on the first entry wraps around to 归隐山林.
        press(LEFT);
        assertEquals("归隐山林", title.menuItems[title.selectedIndex]);
        press(RIGHT, 4);
        assertEquals("游戏帮助", title.menuItems[title.selectedIndex]);
        press(FIRE);
        assertEquals(TitleMenu.STATE_HELP, title.state);
        press(SOFT_RIGHT);
        assertEquals(TitleMenu.STATE_MENU, title.state);

        press(LEFT);
        assertEquals("游戏设置", title.menuItems[title.selectedIndex]);
        // The first FIRE opens the settings and the second turns music on, which plays the title's
        // startMusic. The third FIRE turns it off again.
        press(FIRE);
        press(FIRE);
        assertTrue(Config.playMusic);
        assertEquals(title.startMusic, Main.music.name);
        press(FIRE);
        assertFalse(Config.playMusic);
        press(SOFT_RIGHT);

        press(RIGHT, 3);
        assertEquals("更多游戏", title.menuItems[title.selectedIndex]);
        // FIRE on the entry after 更多游戏 ends the MIDlet, seen as the game thread flag clearing.
        press(RIGHT);
        press(FIRE);
        waitFor("the MIDlet to end", () -> !GameCanvas.instance.threadStarted);
    }
}
