/*
 * Drives the first hero's skill page by key presses and checks each outcome of an upgrade. The
 * cost shown and charged is the current level plus one. With 1 point at level 0 the first upgrade
 * succeeds and leaves 0 points. At level 1 the next upgrade needs 2 points, so it is refused.
 * After the points are set to 20, levels 2 to 5 cost 14, which leaves 6. At level 5 a further
 * upgrade is refused and costs nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 31: a hero's skill grid, a skill's detail, the confirmation with its cost (level + 1 skill points),
 * "升级成功", "技能点不够" and "技能已达顶级".
 */
public class SkillUpgradeTest extends MenuHarness {
    @Test
    public void upgradeUntilTheTopLevel() {
        intoTown();
        GameMenu menu = openMenu();
        Walker hero = GameMenu.party[0];
        // DOWN and two FIREs reach the skill grid, which is screenState 4 and screenMode 1, as the
        // assertions below confirm.
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(4, menu.screenState);
        assertEquals(1, menu.screenMode);
        Skill skill = menu.slots[0];
        assertEquals("穿云气", Skill.skillNames[skill.skillId - 1]);
        assertTrue(shown().contains("穿云气"));
        assertEquals(0, skill.level);
        assertEquals("技能点 of team.txt", 1, hero.skillPoints);

        press(FIRE);
        assertEquals("the detail", 3, menu.screenMode);
        press(FIRE);
        assertEquals("the confirmation", 2, menu.screenMode);
        assertTrue(shown().contains("升级“穿云气”将消耗1个技能点,是否升级?"));
        // Declining the confirmation returns to the grid, not to the detail, and leaves the level
        // unchanged.
        press(SOFT_RIGHT);
        assertEquals(1, menu.screenMode);
        assertEquals("not upgraded", 0, skill.level);

        // Three FIREs go from grid to detail to confirmation, then accept.
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(1, skill.level);
        assertEquals(0, hero.skillPoints);
        assertEquals(1, menu.screenMode);
        assertEquals("升级成功", toasts()[0]);
        press(FIRE);
        press(FIRE);
        assertEquals("two points needed, none left", 3, menu.screenMode);
        assertEquals("技能点不够", toasts()[toasts().length - 1]);

        // The points are raised directly, and SOFT_RIGHT leaves the detail so that each pass of
        // the loop starts from the grid.
        hero.skillPoints = 20;
        press(SOFT_RIGHT);
        for (int level = 2; level <= 5; level++) {
            press(FIRE);
            press(FIRE);
            assertTrue(shown().contains("将消耗" + level + "个技能点"));
            press(FIRE);
            assertEquals(level, skill.level);
        }
        assertEquals("2 + 3 + 4 + 5 spent", 6, hero.skillPoints);
        // Clearing the earlier toasts lets assertArrayEquals require that the max-level message is
        // the only toast.
        waitFor("the toasts to go", () -> toasts() == null);
        press(FIRE);
        press(FIRE);
        assertEquals("skillLevelMax of skill.txt", 5, skill.level);
        assertArrayEquals(new String[] {"技能已达顶级"}, toasts());
        assertEquals(6, hero.skillPoints);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(1, menu.screenState);
    }
}
