/*
 * Walks the system list under the menu's last icon entry by entry: toggles music and checks the
 * scene's tune starts, reads the staff page, pages two help topics, then leaves for the title and
 * checks the game's data is cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 37-40, the menu's system entries: music on/off, the staff credits (about.bin staff:), the help topics
 * (help.bin) paged, and leaving the game for the title. (Save and load are SaveContinueTest's.)
 */
public class MenuSystemTest extends MenuHarness {
    @Test
    public void musicStaffHelpAndLeave() {
        intoTown();
        GameMenu menu = openMenu();
        press(DOWN, 5);
        press(FIRE);
        assertEquals(9, menu.screenState);
        assertArrayEquals(new String[] {"储存记录", "读取记录", "音乐开关", "制作人员", "游戏帮助", "离开游戏"}, menu.menuItems);

        // Two DOWNs reach 音乐开关; music starts off because the harness answered the opening music
        // question with SOFT_RIGHT.
        press(DOWN, 2);
        assertFalse("music was refused at the start", Config.playMusic);
        assertTrue(screenText().contains("关\n"));
        press(FIRE);
        assertTrue(Config.playMusic);
        assertEquals("the scene's music", "/music/town.mid", Main.music.name);
        assertTrue(screenText().contains("开\n"));
        press(FIRE);
        assertFalse(Config.playMusic);

        press(DOWN);
        press(FIRE);
        assertEquals(12, menu.screenMode);
        String staff = screenText();
        assertTrue(staff, staff.contains("策划：江湖工作室\n") && staff.contains("音乐：江湖工作室\n"));
        press(SOFT_RIGHT);
        // SOFT_RIGHT from a page returns to screenMode 11, the system list, with its cursor kept,
        // so one DOWN reaches the next entry.
        assertEquals(11, menu.screenMode);

        press(DOWN);
        press(FIRE);
        assertEquals(13, menu.screenMode);
        String topics = screenText();
        assertTrue(topics, topics.contains("操作说明\n") && topics.contains("战斗说明\n") && topics.contains("装备说明\n"));
        // Unlike the icons, the topics wrap: UP from 0 goes to 2, and two DOWNs from 2 pass 0 to
        // reach 1.
        press(UP);
        assertEquals("wraps to the last topic", 2, menu.helpSelected);
        press(DOWN, 2);
        assertEquals(1, menu.helpSelected);
        press(FIRE);
        assertEquals(16, menu.screenMode);
        // shown() joins wrapped lines, so a sentence split across lines on screen still matches.
        String page = shown();
        assertTrue(page, page.contains("战斗说明") && page.contains("攻击选中间，技能选左，道具选右"));
        press(SOFT_RIGHT);
        press(UP);
        press(FIRE);
        assertTrue("the page of the topic now chosen", shown().contains("方向键行走，确定键交谈或调查"));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(11, menu.screenMode);

        press(DOWN);
        assertEquals("离开游戏", menu.menuItems[menu.itemCursor]);
        // Leaving goes straight to the title screen, with its selection back on the first item.
        press(FIRE);
        assertEquals(3, GameCanvas.screenState);
        assertNull("the game's data reset", GameData.roles);
        waitFor("the title menu", () -> GameCanvas.instance.titleMenu.state == TitleMenu.STATE_MENU);
        assertEquals("初涉江湖", GameCanvas.instance.titleMenu.menuItems[GameCanvas.instance.titleMenu.selectedIndex]);
    }
}
