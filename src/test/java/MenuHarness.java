/** Steps shared by the in-game menu's tests (jobs 29-34, 37-40). */
public class MenuHarness extends GameHarness {
    /** In 青石镇: walks to 阿秀 and takes her along (一起闯荡江湖), a second hero in the party. */
    static void withAxiu() {
        walk(UP, 180);
        walk(RIGHT, 230);
        press(FIRE);
        fireThrough();
        // Fail here rather than in a later step that expects two heroes.
        if (GameData.roles.length != 2) throw new AssertionError("阿秀 did not join");
    }

    /** The left soft key on the map: the menu's top screen. */
    static GameMenu openMenu() {
        GameScene stage = GameCanvas.instance.stageScreen;
        press(SOFT_LEFT);
        // Waits until the menu is also ready, so the next key press reaches it.
        waitFor("the menu", () -> stage.subState == 1 && stage.activeMenu != null && stage.activeMenu.ready);
        return stage.activeMenu;
    }

}
