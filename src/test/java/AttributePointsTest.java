/*
 * Drives the hero's attribute screen with key presses alone and checks its counters after each
 * step. RIGHT and LEFT move a pending point for the stat under subCursor between the hero's
 * currentHp pool and pendingStat0..3. FIRE turns pending points into stat gains, and SOFT_RIGHT
 * hands them back and leaves to screenState 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 30: spending attribute points on a hero: UP/DOWN pick one of the four, RIGHT adds a pending point, LEFT takes
 * it back, FIRE applies, the right soft key refunds what is pending and goes back.
 */
public class AttributePointsTest extends MenuHarness {
    @Test
    public void addTakeBackApplyAndRefund() {
        intoTown();
        GameMenu menu = openMenu();
        Walker hero = GameMenu.party[0];
        press(FIRE);
        assertEquals("choose a hero", 2, menu.screenState);
        press(FIRE);
        assertEquals(3, menu.screenState);
        assertTrue(shown().contains("上下键选择,左右方向键加点，中间键确认"));
        assertEquals("潜能点 of team.txt", 5, hero.currentHp);
        // The four sums are read before any key so every later gain can be checked as a
        // difference; the test reads them as attack, defence, max HP and max MP.
        int attack = hero.sumWeight(), defence = hero.sumCarry(), maxHp = hero.sumMagic(), maxMp = hero.sumCharisma();

        // Two RIGHT and one LEFT leave one pending point; the extra LEFT presses then show the
        // count stops at zero and the pool is back to 5.
        press(RIGHT, 2);
        press(LEFT);
        assertEquals(1, menu.pendingStat0);
        press(LEFT, 2);
        assertEquals("not below nothing", 0, menu.pendingStat0);
        assertEquals(5, hero.currentHp);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        // Stats 0 to 2 took one point each, leaving 2 of the 5, so only two of these five RIGHT
        // presses land.
        press(RIGHT, 5);
        assertEquals("no more than the points", 2, menu.pendingStat3);
        assertEquals(0, hero.currentHp);
        assertEquals("nothing applied yet", attack, hero.sumWeight());

        // FIRE keeps the screen open; the checks below show one point is worth 1, 2, 5 and 5 of
        // the four stats, so 2 points on the last give +10.
        press(FIRE);
        assertEquals(3, menu.screenState);
        assertEquals(attack + 1, hero.sumWeight());
        assertEquals(defence + 2, hero.sumCarry());
        assertEquals(maxHp + 5, hero.sumMagic());
        assertEquals(maxMp + 10, hero.sumCharisma());
        assertEquals(0, menu.pendingStat3);
        press(LEFT);
        assertEquals("applied points stay", 0, hero.currentHp);

        // Two fresh points for the refund check; DOWN from the fourth stat wraps to the first and
        // UP wraps back to it.
        hero.currentHp = 2;
        press(DOWN);
        assertEquals("wraps to the first", 0, menu.subCursor);
        press(UP);
        assertEquals(3, menu.subCursor);
        press(RIGHT, 2);
        assertEquals(0, hero.currentHp);
        press(SOFT_RIGHT);
        assertEquals(1, menu.screenState);
        assertEquals("refunded", 2, hero.currentHp);
        assertEquals(maxMp + 10, hero.sumCharisma());
    }
}
