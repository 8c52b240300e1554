/*
 * Sends a hero with lowered stats to the inn's door and picks each of the keeper's options:
 * leaving keeps his stats and gold, staying sleeps a night, restores the stats to his sums and
 * costs 10 gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 20: at the inn's door FIRE asks to stay; leaving changes nothing, staying ("休息") sleeps a night and heals. */
public class InnTest extends GameHarness {
    /**
     * Opens the keeper's talk, presses FIRE at most 12 times until the dialog shows its options,
     * then moves down downs rows and picks one: 0 is 住店, 1 is 离开.
     */
    private static void choose(int downs) {
        final GameScene scene = GameCanvas.instance.stageScreen;
        press(FIRE);
        waitFor("the inn keeper", () -> scene.dialogOpen);
        for (int i = 0; i < 12 && scene.dialog.mode != TextDialog.MODE_OPTIONS; i++) press(FIRE);
        press(DOWN, downs);
        press(FIRE);
    }

    @Test
    public void leaveOrStayTheNightAndWakeHealed() {
        toFirstScene();
        final GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the welcome in town", () -> scene.dialogOpen);
        fireThrough();
        Walker hero = GameData.roles[GameData.leaderIndex];
        hero.statValues[3] = 1; // wounded, no inner force left
        hero.statValues[5] = 0;
        int gold = GameData.gold;
        walk(UP, 104);
        walk(LEFT, 64); // the inn's door

        choose(1); // 离开
        fireThrough();
        assertEquals(1, hero.statValues[3]);
        assertEquals(gold, GameData.gold);

        choose(0); // 住店
        // The night and the morning message are timed, so each is waited for before its text is
        // read from a painted frame.
        waitFor("the night", () -> scene.sleeping);
        assertTrue(screenText().contains("睡了一夜......"));
        waitFor("the morning", () -> !scene.sleeping && scene.chatActive);
        assertTrue(screenText().contains("生命内力已恢复"));
        fireThrough();
        assertEquals(hero.sumMagic(), hero.statValues[3]);
        assertEquals(hero.sumCharisma(), hero.statValues[5]);
        assertEquals(gold - 10, GameData.gold);
    }
}
