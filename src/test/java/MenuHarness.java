import java.lang.reflect.Field;

/** Steps shared by the in-game menu's tests (jobs 29-34, 37-40). */
public class MenuHarness extends GameHarness {
    /** A new game in 青石镇, the welcome talked through: the hero on the map, free to act. */
    static void intoTown() {
        toFirstScene();
        GameScene stage = GameCanvas.instance.stageScreen;
        waitFor("the welcome talk", () -> stage.dialog != null);
        waitFor("the welcome's end", () -> {
            press(FIRE);
            return stage.dialog == null && stage.bubbleText == null && !stage.eventScript.locked;
        });
    }

    /** In 青石镇: walks to 阿秀 and takes her along (一起闯荡江湖), a second hero in the party. */
    static void withAxiu() {
        walk(UP, 180);
        walk(RIGHT, 230);
        press(FIRE);
        fireThrough();
        if (GameData.roles.length != 2) throw new AssertionError("阿秀 did not join");
    }

    /** The left soft key on the map: the menu's top screen. */
    static GameMenu openMenu() {
        GameScene stage = GameCanvas.instance.stageScreen;
        press(SOFT_LEFT);
        waitFor("the menu", () -> stage.subState == 1 && stage.activeMenu != null && stage.activeMenu.ready);
        return stage.activeMenu;
    }

    /** The text on screen, its wrapped lines joined. */
    static String shown() {
        return screenText().replace("\n", "");
    }

    /** The toasts of GameCanvas.postMessage still waiting or showing, null when none. */
    static String[] toasts() {
        try {
            Field f = GameCanvas.class.getDeclaredField("messages");
            f.setAccessible(true);
            return (String[]) f.get(GameCanvas.instance);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
