/*
 * Drives the game menu from the town through the harness of MenuHarness to check the task screen.
 * After task 2 is added, the fifth menu row opens the list at screenState 8, and FIRE opens a
 * task's details, which SOFT_RIGHT closes again. The second task's detail lines are paged with
 * LEFT and RIGHT, and the test then backs out to screenState 1. With both tasks removed and the
 * menu reopened, the list shows its empty text and FIRE opens nothing. GameMenu.pageMode,
 * GameData.currentPage and GameData.pageTotal are static, so they are read between presses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 34: the task list from task.bin, each task's details paged with LEFT/RIGHT, and "当前无任务" when there is none. */
public class TasksTest extends MenuHarness {
    @Test
    public void listDetailsPagesAndNoTask() {
        intoTown();
        GameMenu menu = openMenu();
        GameData.addTask((short) 2); // as the script command 加入任务,2 does
        press(DOWN, 4);
        press(FIRE);
        assertEquals(8, menu.screenState);
        assertArrayEquals(new String[] {"初入江湖", "落霞山贼"}, menu.taskNames);
        assertTrue(shown().contains("初入江湖"));

        press(FIRE);
        assertEquals(1, GameMenu.pageMode);
        assertTrue(shown().contains("到青石镇上与村长交谈。"));
        press(SOFT_RIGHT);
        assertEquals(0, GameMenu.pageMode);
        press(DOWN);
        press(FIRE);
        String first = shown();
        assertTrue("the second task's own details", first.contains("村长托你赶走落霞山道上的山贼头目。"));
        assertTrue(GameData.pageTotal >= 2);
        assertTrue(first.contains(menu.detailLines[0]));
        // LEFT on the opening page leaves currentPage at 0.
        press(LEFT);
        assertEquals(0, GameData.currentPage);
        // RIGHT is pressed pageTotal times, one more than the last page needs, so the page must
        // stop at pageTotal - 1.
        press(RIGHT, GameData.pageTotal);
        assertEquals(GameData.pageTotal - 1, GameData.currentPage);
        assertTrue(shown().contains(menu.detailLines[menu.detailLines.length - 1])); // "…便算完成了委托。"
        assertFalse(shown().contains(menu.detailLines[0]));
        press(LEFT);
        assertEquals(GameData.pageTotal - 2, GameData.currentPage);
        // The first SOFT_RIGHT closes the details and the second leaves the task screen.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(1, menu.screenState);

        press(SOFT_RIGHT);
        GameData.removeTask((short) 1); // as 移除任务 does
        GameData.removeTask((short) 2);
        // A fresh menu is opened so that taskNames is read again after both removals.
        menu = openMenu();
        press(DOWN, 4);
        press(FIRE);
        assertEquals(8, menu.screenState);
        assertTrue(shown().contains("当前无任务"));
        press(FIRE);
        assertEquals("no details to show", 0, GameMenu.pageMode);
    }
}
