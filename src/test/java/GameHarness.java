import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet ({@code Main}) on MicroEmulator's headless device, with its records in memory,
 * and presses keys on the game's canvas as a player does. Each test class runs in a JVM of its own.
 */
public class GameHarness {
    /**
     * Key codes as the canvas receives them: arrows, FIRE and the two soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet and waits for its canvas. */
    public static void start() {
        // Loads Main with the system class loader, so the tests read the same statics the running
        // game uses.
        Headless.main(new String[] {"--usesystemclassloader", "Main"});
        waitFor("the game canvas", () -> Main.self != null && GameCanvas.instance != null && GameCanvas.instance.threadStarted);
    }

    /** From the start: through the logos, music off at the question, and on to the title menu. */
    public static void toTitle() {
        start();
        toTitleMenu();
    }

    /** In a started MIDlet (e.g. after {@link #restart}): through the logos, music off, on to the title menu. */
    public static void toTitleMenu() {
        waitFor("the game canvas", () -> Main.self != null && GameCanvas.instance != null && GameCanvas.instance.threadStarted);
        waitFor("the music question", () -> GameCanvas.screenState == 1);
        // SOFT_RIGHT answers the music question with no music.
        press(SOFT_RIGHT);
        waitFor("the title menu", () -> GameCanvas.screenState == 3 && GameCanvas.instance.titleMenu != null
                && GameCanvas.instance.titleMenu.state == TitleMenu.STATE_MENU);
    }

    /** From the start: new game (初涉江湖), the prologue sped up, on to the hero's name screen. */
    public static void toNameScreen() {
        toTitle();
        newGameToNameScreen();
    }

    /** On the title menu: new game (初涉江湖), the prologue sped up, on to the hero's name screen. */
    public static void newGameToNameScreen() {
        press(FIRE);
        // Held without release until the prologue ends, which keeps it scrolling fast.
        GameCanvas.instance.keyPressed(FIRE); // held: the prologue scrolls fast
        waitFor("the prologue's end", () -> GameCanvas.instance.titleMenu.state == TitleMenu.STATE_PRESS_ANY);
        GameCanvas.instance.keyReleased(FIRE);
        press(FIRE);
        waitFor("the name screen", () -> GameCanvas.screenState == 4);
    }

    /** From the start: a new game with the default name, the chapter card skipped, on to the first scene running. */
    public static void toFirstScene() {
        toNameScreen();
        nameScreenToFirstScene();
    }

    /** On the name screen: the default name, the chapter card skipped, on to the first scene running. */
    public static void nameScreenToFirstScene() {
        press(SOFT_LEFT);
        waitFor("the chapter card", () -> GameCanvas.instance.stageScreen.state == 4);
        press(SOFT_RIGHT);
        waitFor("the first scene", () -> GameCanvas.instance.stageScreen.state == 2 && !GameCanvas.instance.stageScreen.loading);
    }

    /**
     * After the MIDlet has ended: starts a new {@code Main} on the same emulator, so with the same records, but with the
     * game's classes loaded afresh, so its statics start as on a phone; then runs the static method {@code then} of
     * {@code test} in those new classes (where GameCanvas.instance etc. are the new game's), with one argument of a
     * JDK type (e.g. an Object[] of strings and arrays) to carry what the first run saw.
     */
    public static void restart(Class<?> test, String then, Object seen) throws Throwable {
        URL[] code = {Main.class.getProtectionDomain().getCodeSource().getLocation(),
                test.getProtectionDomain().getCodeSource().getLocation()};
        // Child-first only for names with no dot, the default package where the game and tests
        // live; library and JDK classes come from the parent, so the emulator is shared.
        ClassLoader fresh = new URLClassLoader(code, GameHarness.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(name);
                try {
                    // A miss here is not an error: the name goes on to the parent loader.
                    if (c == null && name.indexOf('.') < 0) c = findClass(name); // the game's and the tests' own classes
                } catch (ClassNotFoundException e) {
                }
                return c != null ? c : super.loadClass(name, resolve);
            }
        };
        // The emulator's instance and its startMidlet are private, so they are reached by
        // reflection.
        Field emulator = Common.class.getDeclaredField("instance");
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        emulator.setAccessible(true);
        startMidlet.setAccessible(true);
        startMidlet.invoke(emulator.get(null), fresh.loadClass("Main"), MIDletBridge.getMIDletAccess());
        try {
            fresh.loadClass(test.getName()).getMethod(then, Object.class).invoke(null, seen);
        } catch (InvocationTargetException e) {
            // Rethrows what the test itself threw, so an assertion failure reports as itself.
            throw e.getCause();
        }
    }

    public static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        // A pause after the press and after the release lets the game's thread see the key go down
        // and then up.
        sleep(60);
        GameCanvas.instance.keyReleased(key);
        sleep(60);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) press(key);
    }

    /** Holds a key down for a while, as walking reads held keys. */
    public static void hold(int key, long millis) {
        GameCanvas.instance.keyPressed(key);
        sleep(millis);
        GameCanvas.instance.keyReleased(key);
        sleep(60);
    }

    /**
     * On the map: holds an arrow key until the party leader's x (LEFT/RIGHT) or y (UP/DOWN) reaches target, something
     * stops him (a wall, a dialogue, a battle, another scene) or 10 s pass. Returns the leader's x or y at the end.
     */
    public static int walk(int key, int target) {
        final GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the scene's name banner to go", () -> scene.nameBanner == null);
        int sceneId = GameData.currentScene;
        boolean horizontal = key == LEFT || key == RIGHT;
        boolean down = key == RIGHT || key == DOWN;
        long end = System.currentTimeMillis() + 10000, lastMove = System.currentTimeMillis();
        // Starts below any real coordinate, so the first reading counts as a move.
        int last = Integer.MIN_VALUE;
        GameCanvas.instance.keyPressed(key);
        // Stops after 10 s, after 600 ms without a move (a wall), on a scene change or on loading,
        // a battle, a dialogue, a message or a locked script.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - lastMove < 600 && GameData.currentScene == sceneId
                && !scene.loading && scene.subState == 0 && !scene.dialogOpen && !scene.chatActive && !scene.eventScript.locked) {
            Walker leader = GameData.roles[GameData.leaderIndex];
            int at = horizontal ? leader.x : leader.y;
            // RIGHT and DOWN wait for the coordinate to reach at least target; LEFT and UP wait
            // for at most target.
            if (down ? at >= target : at <= target) break;
            if (at != last) {
                last = at;
                lastMove = System.currentTimeMillis();
            }
            sleep(10);
        }
        GameCanvas.instance.keyReleased(key);
        sleep(100);
        Walker leader = GameData.roles[GameData.leaderIndex];
        return horizontal ? leader.x : leader.y;
    }

    /** On the map: presses FIRE while a script, dialogue or message is up (at most 40 times), until the map is free. */
    public static void fireThrough() {
        GameScene scene = GameCanvas.instance.stageScreen;
        // Capped at 40 presses so a script that never ends cannot hang the test.
        for (int i = 0; i < 40 && (scene.dialogOpen || scene.chatActive || scene.eventScript.locked); i++) {
            press(FIRE);
            sleep(100);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 30 ms and fails the test after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(30);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** The strings the game draws in one paint of its canvas, one a line: the text the player reads on screen. */
    public static String screenText() {
        final StringBuilder text = new StringBuilder();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(GameCanvas.instance.getWidth(),
                GameCanvas.instance.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        // Paints into a separate image and records each drawString before drawing it; the device's
        // screen is not touched.
        GameCanvas.instance.paint(new org.microemu.device.j2se.J2SEDisplayGraphics(g, null) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        });
        return text.toString();
    }

    /** A new game up to 青石镇, with the village head's welcome (and its gifts) talked through. */
    public static GameScene intoTown() {
        toFirstScene();
        return throughTheWelcome();
    }

    /** The first scene's welcome talked through: the hero on the map, free to act. */
    public static GameScene throughTheWelcome() {
        GameScene stage = GameCanvas.instance.stageScreen;
        waitFor("the welcome talk", () -> stage.dialog != null);
        // Each poll presses FIRE, until no dialogue, bubble or locked script is left.
        waitFor("the welcome's end", () -> {
            press(FIRE);
            return stage.dialog == null && stage.bubbleText == null && !stage.eventScript.locked;
        });
        return stage;
    }

    /** The text on screen, its wrapped lines joined. */
    public static String shown() {
        return screenText().replace("\n", "");
    }

    /** The toasts of GameCanvas.postMessage still waiting or showing (each shows for a second), null when none. */
    public static String[] toasts() {
        try {
            // The queue is a private field, read by reflection.
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("messages");
            f.setAccessible(true);
            return (String[]) f.get(GameCanvas.instance);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts a script (lines split by \n) the way a scene event starts one. */
    public static void runScript(String lines) {
        ScriptTask task = new ScriptTask();
        task.name = "test";
        // A 1x1 area at the origin, as a scene event needs one.
        task.area = new short[] {0, 0, 1, 1};
        String text = "script:\n" + lines + "\nscriptEnd";
        // Wrapped in the section markers the reader looks for, with its rows ending in \r\n.
        task.script = AssetUtils.readSectionStringRows(text.replace("\n", "\r\n"), "script:", "scriptEnd", null);
        GameCanvas.instance.stageScreen.eventScript.start(task);
    }
}
