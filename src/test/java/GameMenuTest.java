/*
 * Drives the in-game menu as a player does: opens it with 阿秀 in the party, checks both hero cards,
 * moves the icon cursor, opens each icon's screen and backs out, then closes the menu and walks to
 * show the map takes keys again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 29: the in-game menu from the map: a card per hero (阿秀 taken along), six icons chosen with UP/DOWN, each opening its screen, closed with the right soft key. */
public class GameMenuTest extends MenuHarness {
    @Test
    public void sixIconsHeroCardsAndBackToTheMap() {
        intoTown();
        withAxiu();
        GameMenu menu = openMenu();
        GameScene stage = GameCanvas.instance.stageScreen;
        assertEquals(1, menu.screenState);
        assertEquals(2, GameMenu.party.length);
        String cards = shown();
        assertTrue(cards, cards.contains(GameMenu.party[0].label) && cards.contains("阿秀"));

        // The icon cursor stops at both ends: UP on the first icon stays at 0, and seven DOWNs
        // from 0 end on 5.
        press(UP);
        assertEquals(0, menu.choice);
        press(DOWN, 7);
        assertEquals("six icons", 5, menu.choice);
        // The highlight moves over several frames, so the test waits for it; frames 20 for icon 5
        // and 12 for icon 3 fit frame = 4 × choice.
        waitFor("the highlight on the last icon", () -> menu.menuAnim.frame == 20);
        press(UP, 2);
        waitFor("the highlight on the bag", () -> menu.menuAnim.frame == 12);
        assertEquals("the icons stay in their column", 0, menu.menuAnim.x);

        press(UP, 3);
        press(FIRE);
        assertEquals("choose a hero", 2, menu.screenState);
        // With two heroes, two DOWNs from index 0 stop at 1 rather than wrapping.
        press(DOWN, 2);
        assertEquals(1, GameMenu.partyIndex);
        press(FIRE);
        assertEquals(3, menu.screenState);
        assertTrue("阿秀's points", shown().contains("阿秀"));
        // Backing out resets partyIndex, and the loop below relies on the top screen with choice
        // 0.
        press(SOFT_RIGHT);
        assertEquals(0, GameMenu.partyIndex);

        int[] opens = {2, 2, 2, 5, 8, 9};
        for (int icon = 0; icon < 6; icon++) {
            assertEquals(icon, menu.choice);
            press(FIRE);
            assertEquals("icon " + icon, opens[icon], menu.screenState);
            press(SOFT_RIGHT);
            assertEquals(1, menu.screenState);
            press(DOWN);
        }

        int y = GameData.roles[GameData.leaderIndex].y;
        press(SOFT_RIGHT);
        assertEquals(0, stage.subState);
        assertNull(stage.activeMenu);
        hold(DOWN, 400);
        assertTrue("walks again", GameData.roles[GameData.leaderIndex].y > y);
    }
}
