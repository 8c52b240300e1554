import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet ({@code Main}) on MicroEmulator's headless device, with its records in memory,
 * and presses keys on the game's canvas as a player does. Each test class runs in a JVM of its own.
 */
public class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet and waits for its canvas. */
    public static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "Main"});
        waitFor("the game canvas", () -> Main.self != null && GameCanvas.instance != null && GameCanvas.instance.threadStarted);
    }

    /** From the start: through the logos, music off at the question, and on to the title menu. */
    public static void toTitle() {
        start();
        waitFor("the music question", () -> GameCanvas.screenState == 1);
        press(SOFT_RIGHT);
        waitFor("the title menu", () -> GameCanvas.screenState == 3 && GameCanvas.instance.mainScreen != null
                && GameCanvas.instance.mainScreen.state == GameMenu2.STATE_MENU);
    }

    /** From the start: new game (初涉江湖), the prologue sped up, on to the hero's name screen. */
    public static void toNameScreen() {
        toTitle();
        press(FIRE);
        GameCanvas.instance.keyPressed(FIRE); // held: the prologue scrolls fast
        waitFor("the prologue's end", () -> GameCanvas.instance.mainScreen.state == GameMenu2.STATE_PRESS_ANY);
        GameCanvas.instance.keyReleased(FIRE);
        press(FIRE);
        waitFor("the name screen", () -> GameCanvas.screenState == 4);
    }

    /** From the start: a new game with the default name, the chapter card skipped, on to the first scene running. */
    public static void toFirstScene() {
        toNameScreen();
        press(SOFT_LEFT);
        waitFor("the chapter card", () -> GameCanvas.instance.stageScreen.state == 4);
        press(SOFT_RIGHT);
        waitFor("the first scene", () -> GameCanvas.instance.stageScreen.state == 2 && !GameCanvas.instance.stageScreen.loading);
    }

    public static void press(int key) {
        GameCanvas.instance.keyPressed(key);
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

    public static void waitFor(String what, BooleanSupplier condition) {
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
        GameCanvas.instance.paint(new org.microemu.device.j2se.J2SEDisplayGraphics(g, null) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        });
        return text.toString();
    }
}
