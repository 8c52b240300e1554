/*
 * Builds a save worth checking from the first scene: it recruits a companion, opens a box, pays
 * for an extra slot and gets a flag from a script. It then saves to slot 1, quits through the
 * title and restarts the MIDlet on the same record stores before loading the slot. The first
 * method snapshots the slot header, the state() text and the raw JX_save1 record into an array and
 * passes it to restart. restart runs continueAfterRestart in fresh classes, which compares that
 * snapshot with what was loaded. Sends succeed only while Connection.acceptSends(true) is set, so
 * it is switched on for exactly one payment.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Jobs 35 and 7: save from the menu (slot 1 free; an extra slot, unpaid, stays locked), quit the MIDlet, start it
 * again on the same records, and continue from the title: the same scene, position, party, bag and flags, and the
 * purchase record JXSms read back (the paid extra slots, the horse a script gave).
 */
public class SaveContinueTest extends GameHarness {
    @Test
    public void savedGameContinuesAfterARestart() throws Throwable {
        toFirstScene();
        GameScene scene = GameCanvas.instance.stageScreen;
        waitFor("the greeting", () -> scene.dialogOpen);
        fireThrough();
        walk(UP, 180);
        walk(RIGHT, 230);
        press(FIRE); // 阿秀: 一起闯荡江湖
        fireThrough();
        // After the talk the party ids are the starting hero's and the new companion's.
        assertArrayEquals(new byte[] {1, 6}, GameData.teamIds);
        walk(LEFT, 88);
        walk(DOWN, 260);
        press(FIRE);
        fireThrough();
        assertArrayEquals("box 3 opened", new short[] {3}, GameData.openedBoxes);

        toSystemMenu();
        GameMenu menu = scene.activeMenu;
        press(FIRE);
        // screenMode 14 is the save list checked here.
        assertEquals("储存记录", 14, menu.screenMode);
        press(DOWN);
        press(FIRE);
        // Choosing slot 2 opens a popup instead of saving, because the slot is still locked.
        assertTrue("slot 2 is an extra save", menu.popupVisible);
        press(FIRE);
        assertEquals("the SMS offer", 6, scene.subState);
        press(FIRE);
        // Sends are refused by default, so the SMS screen ends in failure state 4. The two
        // SOFT_RIGHTs step back from the failure to the offer and then to the slot list.
        waitFor("the unpaid SMS to fail", () -> scene.smsScreen.state == 4);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals("back in the slot list", 1, scene.subState);
        press(FIRE);
        assertTrue("still locked", menu.popupVisible);
        // The refused payment wrote no slot 2 record.
        assertNull(GameData.readRecordStore("JX_save2"));

        Connection.acceptSends(true); // paid: the unlock is kept in the purchase record JXSms
        // FIRE on the popup and FIRE again on the offer send the SMS. The wait ends only when the
        // unlock is set and the slot list (subState 1) is back.
        press(FIRE);
        press(FIRE);
        waitFor("the paid unlock", () -> ShopScreen.petUnlocked && scene.subState == 1);
        Connection.acceptSends(false);
        press(FIRE);
        // Once slot 2 is saved, the third header field holds its level text.
        assertEquals("slot 2 saves now", "LV 1", GameData.saveInfos[1][2]);
        // Three SOFT_RIGHTs back out of the menu to the map.
        press(SOFT_RIGHT, 3);

        walk(RIGHT, 160);
        walk(DOWN, 296);
        walk(RIGHT, 250); // the stable: the white horse, 开启飞行
        fireThrough();
        assertTrue(GameData.unlocked);

        toSystemMenu();
        press(FIRE);
        press(FIRE); // slot 1
        // toasts returns the queued messages in order, so both the saving and the done message
        // must still be queued.
        assertArrayEquals(new String[] {"存储中", "存储完成"}, toasts());
        String[] header = GameData.saveInfos[0];
        assertEquals(GameData.roles[0].label, header[1]);
        assertEquals("LV 1", header[2]);

        Walker hero = GameData.roles[GameData.leaderIndex];
        // The snapshot is taken right after the save. continueAfterRestart reads it back by index:
        // header first, then the state() text, then the raw record bytes.
        Object[] seen = {header, state(), GameData.readRecordStore("JX_save1")};
        // The hero must stand away from (160, 200), so a load that only placed him at the entry
        // point would fail the later state comparison.
        assertTrue(hero.x != 160 || hero.y != 200); // not the scene's entry point

        press(SOFT_RIGHT);
        press(DOWN, 5);
        press(FIRE); // 离开游戏
        waitFor("the title", () -> GameCanvas.screenState == 3 && GameCanvas.instance.titleMenu.state == TitleMenu.STATE_MENU);
        press(LEFT);
        press(FIRE); // 归隐山林
        // threadStarted going false means the game loop has ended, so restart begins from a
        // stopped MIDlet.
        waitFor("the MIDlet to end", () -> !GameCanvas.instance.threadStarted);

        restart(SaveContinueTest.class, "continueAfterRestart", seen);
    }

    /** Runs in the restarted MIDlet's classes. */
    public static void continueAfterRestart(Object seen) throws Exception {
        Object[] before = (Object[]) seen;
        // A null saveInfos shows that static fields were not carried over from the first run.
        assertNull("statics start anew", GameData.saveInfos);
        toTitleMenu();
        TitleMenu title = GameCanvas.instance.titleMenu;
        press(RIGHT);
        press(FIRE); // 再续情缘
        assertEquals(TitleMenu.STATE_SAVE_SELECT, title.state);
        assertArrayEquals((String[]) before[0], GameData.saveInfos[0]);

        assertEquals("LV 1", GameData.saveInfos[1][2]);
        // Two steps down from slot 1 is a slot with no save, and FIRE there only shows a toast.
        press(DOWN, 2);
        press(FIRE);
        assertEquals("没有存档数据", toasts()[0]);
        assertEquals("an empty slot is refused", TitleMenu.STATE_SAVE_SELECT, title.state);

        press(UP, 2);
        press(FIRE);
        waitFor("the saved scene", () -> GameCanvas.instance.stageScreen != null && GameCanvas.instance.stageScreen.state == 2
                && !GameCanvas.instance.stageScreen.loading);
        // The whole state() text must match, so any field that the loader drops or puts in another
        // place shows up as a text difference.
        assertEquals(before[1], state());
        assertTrue("the paid unlock is read back from JXSms", ShopScreen.petUnlocked);
        assertTrue("the horse too", GameData.unlocked);

        byte[] record = (byte[]) before[2];
        // The record starts with three UTF strings, which are skipped. The bytes after them must
        // equal what writeGameData now produces from the loaded state, so writing, reading and
        // writing again gives the same bytes.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        in.readUTF();
        in.readUTF();
        in.readUTF();
        // For a ByteArrayInputStream, available() is exactly the number of bytes left, so body
        // holds the rest of the record.
        byte[] body = new byte[in.available()];
        in.readFully(body);
        Method writer = GameData.class.getDeclaredMethod("writeGameData");
        writer.setAccessible(true);
        assertArrayEquals("the reader takes back what the writer wrote", body, (byte[]) writer.invoke(null));
    }

    /** Scene, position, party (stats, skills, gear), bag and flags, as text. */
    static String state() {
        Walker hero = GameData.roles[GameData.leaderIndex];
        StringBuffer party = new StringBuffer();
        for (int i = 0; i < GameData.roles.length; i++) {
            Walker role = GameData.roles[i];
            party.append(role.label).append(Arrays.toString(role.statValues)).append(" skills");
            // Each role prints its equipment as skillId/level and its members as ids, with 0 for
            // an empty member slot. The null check lets a role without an equipment array still
            // print.
            for (int j = 0; role.equipment != null && j < role.equipment.length; j++) {
                party.append(' ').append(role.equipment[j].skillId).append('/').append(role.equipment[j].level);
            }
            party.append(" wears");
            for (int j = 0; j < role.members.length; j++) {
                party.append(' ').append(role.members[j] == null ? 0 : role.members[j].id);
            }
            party.append("; ");
        }
        StringBuffer bag = new StringBuffer();
        for (int i = 0; i < GameData.bag.length; i++) {
            // A null bag row adds nothing, and each piece prints as id/quality.
            for (int j = 0; GameData.bag[i] != null && j < GameData.bag[i].length; j++) {
                bag.append(GameData.bag[i][j].id).append('/').append(GameData.bag[i][j].quality).append(' ');
            }
        }
        // Arrays.toString and deepToString print a null array as "null", so a list that comes back
        // null after loading differs from an empty one.
        return "scene " + GameData.currentScene + " phase " + GameData.gameMode + " at " + hero.x + "," + hero.y + " facing "
                + hero.direction + " team " + Arrays.toString(GameData.teamIds) + " " + party + "items "
                + Arrays.deepToString(GameData.items) + " materials "
                + Arrays.deepToString(GameData.stuffs) + " equipment " + bag + "silver " + GameData.gold + " boxes "
                + Arrays.toString(GameData.openedBoxes) + " finished " + Arrays.toString(GameData.finishedEvents)
                + " tasks " + Arrays.toString(GameData.tasks);
    }

    /** The menu's system list (icon 5) on the map. */
    static void toSystemMenu() {
        // SOFT_LEFT opens the menu, five DOWNs move to icon 5 counting from 0, and FIRE opens its
        // list, which must be screenMode 11.
        press(SOFT_LEFT);
        waitFor("the menu", () -> GameCanvas.instance.stageScreen.activeMenu != null);
        press(DOWN, 5);
        press(FIRE);
        assertEquals(11, GameCanvas.instance.stageScreen.activeMenu.screenMode);
    }

}
