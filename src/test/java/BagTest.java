/*
 * Walks the bag screen with 阿秀 in the party: it reads the item grid's text, checks that a material
 * offers only discarding, uses a healing potion on the second hero, then discards the whole ore
 * stack after first declining. Menu state is read from GameMenu's fields and counts from GameData,
 * so each step is checked both on screen and in the data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 33: the bag: silver, the item grid with notes and quality, a potion used on a hero (阿秀 taken along), materials that can only be
 * discarded, and discarding with its question.
 */
public class BagTest extends MenuHarness {
    @Test
    public void useAndDiscard() {
        intoTown();
        withAxiu();
        GameMenu menu = openMenu();
        Walker hero = GameMenu.party[0], axiu = GameMenu.party[1];
        // The fourth main menu entry opens the bag.
        press(DOWN, 3);
        press(FIRE);
        assertEquals(5, menu.screenState);
        assertEquals(4, menu.screenMode);
        String screen = shown();
        assertTrue(screen, screen.contains("银两：") && screen.contains("金创药") && screen.contains("恢复生命50点"));
        press(RIGHT, 2);
        assertEquals("矿石(劣质)", menu.bagList.getSelectedName());
        assertTrue(shown().contains("劣质，打造兵器用的矿石"));
        press(FIRE);
        assertArrayEquals("a material is only discarded", new String[] {"丢弃"}, menu.options);
        press(SOFT_RIGHT);
        assertEquals(4, menu.screenMode);

        press(LEFT, 2);
        // Both heroes are set to 10 HP so the 50-point heal shows on exactly one of them: 10 + 50
        // = 60.
        hero.statValues[3] = 10;
        axiu.statValues[3] = 10;
        press(FIRE);
        assertArrayEquals(new String[] {"使用", "丢弃"}, menu.options);
        press(FIRE);
        assertEquals("whom to use it on", 6, menu.screenState);
        assertTrue(shown().contains("对谁使用“金创药”？"));
        // After two DOWN presses pendingSlots holds slot 1 alone; UP then DOWN returns to it
        // before FIRE.
        press(DOWN, 2);
        assertArrayEquals(new byte[] {1}, menu.pendingSlots);
        press(UP);
        press(DOWN);
        press(FIRE);
        assertEquals("阿秀 healed", 60, axiu.statValues[3]);
        assertEquals(10, hero.statValues[3]);
        assertEquals(4, GameData.itemCount(1));
        assertEquals(1, menu.screenState);

        // Using the potion left the bag for screenState 1, so FIRE re-enters it and two RIGHT
        // presses again reach the ore.
        press(FIRE);
        int ore = GameData.stuffCount(1), cells = menu.bagList.getItemCount();
        press(RIGHT, 2);
        press(FIRE);
        press(FIRE);
        assertTrue(shown().contains("是否丢弃该物品？"));
        press(SOFT_RIGHT);
        assertEquals("kept", ore, GameData.stuffCount(1));
        // Options, discard, then the question answered with FIRE: the stack goes in one step, its
        // stuffs slot is nulled and the grid loses a cell.
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals("the whole stack gone", 0, GameData.stuffCount(1));
        assertNull(GameData.stuffs[0]);
        assertEquals(cells - 1, menu.bagList.getItemCount());
    }
}
