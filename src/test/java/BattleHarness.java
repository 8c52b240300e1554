/**
 * Steps shared by the battle tests (jobs 21-28): a new game walked out of 青石镇 onto 落霞山道, whose wolves attack
 * at random, and fights played with the command cross as a player plays them.
 */
public class BattleHarness extends GameHarness {
    /** A new game, the welcome talked through, then east out of town onto 落霞山道 (scene 3), free to walk at (40,160). */
    static GameScene toMountainRoad() {
        toFirstScene();
        final GameScene stage = GameCanvas.instance.stageScreen;
        waitFor("the welcome talk", () -> stage.dialogOpen);
        fireThrough();
        walk(UP, 160);
        waitFor("落霞山道", () -> {
            // Talk and scripted events on the way are fired through; in scene 2 the hero keeps
            // walking right until scene 3 loads.
            if (stage.dialogOpen || stage.chatActive || stage.eventScript.locked) press(FIRE);
            else if (GameData.currentScene == 2) walk(RIGHT, 400);
            // Done only once scene 3 is loaded, the stage is in state 2 and no script holds the
            // input.
            return GameData.currentScene == 3 && stage.state == 2 && !stage.loading && !stage.eventScript.locked;
        });
        return stage;
    }

    /** Walks up and down the road below the bandit's pass until the walk countdown runs out and a fight awaits commands. */
    static BattleScreen randomFight(final GameScene stage) {
        // Long steps down alternate with shorter steps up, so the hero stays on the same stretch;
        // 40 walks bound the wait if no fight starts.
        for (int i = 0; i < 40 && stage.subState != 2; i++) walk(i % 2 == 0 ? DOWN : UP, i % 2 == 0 ? 250 : 140);
        return commands(stage);
    }

    /** Waits until the fight takes commands again (or shows its result lines, or has ended). */
    static BattleScreen commands(final GameScene stage) {
        // Phase 1 with mode 1 is the command cross, mode 4 or above the result lines; a subState
        // other than 2 means the fight has ended.
        waitFor("the command cross", () -> stage.subState != 2 || stage.mapScene != null && stage.mapScene.phase == 1
                && (stage.mapScene.mode == 1 || stage.mapScene.mode >= 4));
        return stage.mapScene;
    }

    /** Starts a fighting script, e.g. "战斗,1,1", and waits for the fight to take commands. */
    static BattleScreen scriptedFight(GameScene stage, String lines) {
        runScript(lines);
        waitFor("the fight", () -> stage.subState == 2);
        return commands(stage);
    }

    /** From the command cross: the skill list, the cursor moved right to the skill at index, FIRE on it. */
    static void chooseSkill(int index) {
        press(LEFT);
        press(FIRE);
        press(RIGHT, index);
        press(FIRE);
    }

    /** Whether this toast is among the messages on screen or queued. */
    static boolean toasted(String text) {
        String[] shown = toasts();
        // A null list counts as no toast.
        for (int i = 0; shown != null && i < shown.length; i++) if (text.equals(shown[i])) return true;
        return false;
    }

    /** FIRE through the result lines until the fight has left the screen. */
    static void closeResult(final GameScene stage) {
        waitFor("the end of the fight", () -> {
            // FIRE is pressed only while the fight is on screen, so no key reaches the map after
            // it closes.
            if (stage.subState == 2) press(FIRE);
            return stage.subState != 2;
        });
    }
}
