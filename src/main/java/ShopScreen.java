/*
 * Runs the in-game SMS shop: it reads a text config, lists purchasable entries grouped in a menu
 * tree, confirms a choice, then pays by SMS or by silver (GameData.gold) on a worker thread and
 * applies the reward. The byte state drives both handleKey and paint: 0 is the list, 1 the
 * confirmation, 3 success, 4 a notice or failure, 10 the silver purchase menu, and 12 a prompt for
 * an event-triggered purchase. Purchase flags and counters are static, are read by the rest of the
 * game, and are persisted by saveProgress and loadProgress in one fixed binary order. loadConfig
 * must run before any key or paint call, because filteredEntries, notes and payTypes come only
 * from it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage keeps an instance in smsScreen, and both exitToMap and a declined state-12 prompt
 * clear that reference.
 */
public final class ShopScreen {
    /**
     * Screen mode that both handleKey and paint branch on; the values used are 0, 1, 3, 4, 10 and
     * 12, and any other value makes both methods do nothing.
     */
    public byte state;

    /**
     * Index into filteredEntries; after up or down keys it is copied from menuList.cursor, and
     * refreshItems resets it to 0.
     */
    public short selectedIndex;

    /**
     * Group id being browsed: only menu rows whose column 1 equals this id are listed, so it
     * starts at 0, the root group.
     */
    public short currentGroup;

    /**
     * Row of menuEntries that matches the selected filtered entry, found again on every state-0
     * paint; it indexes notes, buyOkTexts, buyCounts and payTypes, so those sections must list
     * rows in the same order as the menu section.
     */
    public int selectedRow;

    /**
     * Rows of the "menu:" section: column 0 is the entry id, 1 its parent group, 2 the label, 3
     * the item type (optional), and 4 the item or equipment id for types 1 and 2.
     */
    public String[][] menuEntries;

    public String[] notes;

    public String[] buyOkTexts;

    /**
     * Per-row quantity: the item count for type 1, the added charges for types 3 and 4, and the
     * number of draws for type 12.
     */
    public short[] buyCounts;

    /**
     * Per-row pay data: [0] is the price type, where 1 means silver and anything else SMS, and [1]
     * is the silver price.
     */
    public short[][] payTypes;

    public int panelColor = 0x360e0e;

    public int textColor = 0xffeb6c;

    public short marginX = 15;

    public short marginY = 30;

    /**
     * Panel width leaves marginX on both sides; these sizes are computed at construction, so
     * GameCanvas.instance and the font height must already be set.
     */
    public short panelWidth = (short) (GameCanvas.instance.width - marginX * 2);

    /**
     * Rounds the free height down to whole text rows, then adds 6; e.g. height 320 and font 16
     * give (320-60-16-2)/16 = 15 rows, so 240+6 = 246.
     */
    public short panelHeight = (short) ((GameCanvas.instance.height - marginY * 2 - AssetUtils.fontHeight - 2) / AssetUtils.fontHeight * AssetUtils.fontHeight + 6);

    /**
     * Rows that fit inside the panel after the 2-pixel inset at each edge; with 246 and font 16,
     * (246-4)/16 = 15.
     */
    public short linesPerPage = (short) ((panelHeight - 4) / AssetUtils.fontHeight);

    /**
     * First visible line in the confirm, success and notice panels; these views share it, so every
     * entry into them resets it to 0.
     */
    public short scrollOffset;

    /**
     * Wrapped message shown in state 4.
     */
    public String[] resultLines;

    /**
     * Set when the player leaves the root menu; it makes the info panel's answer save and exit, or
     * just exit.
     */
    public boolean saveRequested;

    /**
     * Confirmation text with a colour per line; it is cleared and reused instead of reallocated.
     */
    public LineBuffer confirmBox;

    public LineBuffer successBox;

    /**
     * Column 3 of the chosen entry; it picks the checks in handleKey, the effect in
     * confirmPurchase and the SMS command in GameConfig.buildSmsCommand.
     */
    public byte itemType;

    /**
     * Set when a purchase is offered from outside the list; in state 12, confirmPurchase tests
     * these flags in the order main, time, cash, bonus, and only the first set one applies.
     */
    public static boolean pendingMainReward;

    public static boolean pendingTimeReward;

    public static boolean pendingCashReward;

    public static boolean pendingBonusReward;

    public static boolean expUnlocked;

    public static boolean dropUnlocked;

    /**
     * [0] charges left, [1] times bought, [2] multiplier, which confirmPurchase raises by one per
     * purchase up to 5.
     */
    public static short[] expBoost = { 0, 0, 1 };

    /**
     * Same layout as expBoost, used for the drop-rate boost.
     */
    public static short[] lootBoost = { 0, 0, 1 };

    public static int defaultCount = 15;

    /** 战斗中角色攻击、防御的倍数（无购买项设置，保持1） */
    public static int statMultiplier = 1;

    /** 等级上限（无购买项设置，默认不限制） */
    public static int levelCap = Integer.MAX_VALUE;

    /** 是否已开启等级上限功能 */
    public static boolean levelCapUnlocked;

    /** 阵亡角色是否也获得经验 */
    public static boolean expForFallen;

    /** 是否取消等级差对经验、银两的衰减 */
    public static boolean noLevelPenalty;

    /**
     * [0] times the type-7 service was bought (the check allows at most 2), [1] extra points,
     * which are also added to HP gains on type-19 purchases.
     */
    public static byte[] upgradeCounts = { 0, 0 };

    public static short purchaseCount;

    public static boolean goldEquipUnlocked;

    public static boolean skillUnlocked;

    /**
     * Event ids already granted through pendingMainReward purchases; ids are appended only when
     * absent.
     */
    public static short[] ownedItemIds;

    public static boolean mountUnlocked;

    public static boolean petUnlocked;

    public static boolean extraFlag;

    public static boolean bonusUnlocked;

    public static short luckPoints;

    /**
     * Record-store name under which saveProgress and loadProgress keep the shop data.
     */
    public static String saveKey = "JXSms";

    /**
     * Grows by 2 with each list purchase and is compared with spendLimit to decide whether an SMS
     * is still sent.
     */
    public static int spentAmount;

    /**
     * Negative means no limit, so the SMS is always sent; once a positive limit is reached, the
     * purchase is granted without sending.
     */
    public static int spendLimit = -1;

    public static byte saveVersion = 1;

    public static String[] codeList = { "02", "03", "04", "13", "14", "21",
            "22", "23", "06", "24", "00", "25", "26", "00", "27", "00", "00",
            "17", "11", "15", "09", "28", "01" };

    /**
     * Event ids applied by EventHelper.process when a pendingMainReward purchase succeeds, then
     * merged into ownedItemIds.
     */
    public short[] eventIds;

    /**
     * Tags stored in rewardTypes for type-12 draws; money draws are tagged with REWARD_NONE.
     */
    public byte REWARD_NONE = 0;

    public byte REWARD_ITEM = 1;

    public byte REWARD_EQUIP = 2;

    /**
     * Draw weights over a roll of 1..100: item below 70, money below 93, equipment below 100; a
     * roll of exactly 100 grants nothing.
     */
    public int equipWeight = 7;

    public int itemWeight = 70;

    public int moneyWeight = 23;

    /**
     * Money amounts, item ids and equipment ids for type-12 draws, read by loadErnieConfig.
     */
    public short[] moneyList;

    public short[] itemList;

    public short[] equipList;

    /**
     * Modal message box; while infoShowing is true it takes every key and is painted above the
     * screen.
     */
    public ScrollText infoPanel;

    public boolean infoShowing;

    /**
     * Set in state 1 for silver-priced entries: it skips the SMS, hides the sending overlay, and
     * makes confirmPurchase subtract the price afterwards.
     */
    public boolean payingWithSilver;

    /**
     * List widget of the current group; rebuilt by buildMenuList each time the group changes.
     */
    public ActionPanel menuList;

    /**
     * Silver-buying menu; while state is 10 it receives every key and does the painting.
     */
    public PurchaseMenu silverMenu;

    /**
     * For each type-12 draw, its tag and its 1-based index into the matching list.
     */
    public byte[] rewardTypes;

    public byte[] rewardIndexes;

    /**
     * True while the purchase thread runs; handleKey ignores all input until it is cleared.
     */
    public boolean sending;

    /**
     * Releases this screen from the stage and resumes walking and the scene; it is called only
     * after the leave-shop question.
     */
    private static void exitToMap() {
        GameCanvas.instance.stageScreen.smsScreen = null;
        GameCanvas.instance.stageScreen.startAutoWalks();
        GameCanvas.instance.stageScreen.resumeScene();
    }

    /**
     * Every section is read from one text file with "end" closing each section and "=" separating
     * key from value; the draw lists load next, then the root group is listed.
     */
    public final void loadConfig(String s) {
        String content = AssetUtils.readTextFile(s);
        menuEntries = AssetUtils.readSectionStringRows(content, "menu:", "end", "=");
        notes = AssetUtils.readSectionValues(content, "note:", "end", "=");
        buyOkTexts = AssetUtils.readSectionValues(content, "buyOK:", "end", "=");
        buyCounts = AssetUtils.readSectionShorts(content, "buyCount:", "end", "=");
        payTypes = AssetUtils.readSectionShortRows(content, "payType:", "end", "=");
        loadErnieConfig(content);
        refreshItems();
    }

    /**
     * If no row belongs to currentGroup, filteredEntries keeps its previous array, so the old list
     * is rebuilt instead of an empty one.
     */
    private void refreshItems() {
        Vector vector = new Vector(1, 1);
        for (int i = 0; menuEntries != null && i < menuEntries.length; i++)
            if (Short.parseShort(menuEntries[i][1]) == currentGroup)
                vector.addElement(menuEntries[i]);
        if (vector.size() > 0) {
            String entries[][] = new String[vector.size()][];
            // copyInto needs an array of exactly vector.size() elements, which the line above
            // allocates.
            vector.copyInto((Object[]) entries);
            filteredEntries = entries;
        }
        buildMenuList();
        selectedIndex = 0;
    }

    /**
     * The first entry with type 1 or 2 makes the whole list an icon-and-text list for items or
     * equipment; otherwise it is a text list.
     */
    private void buildMenuList() {
        int listType = 0;
        if (filteredEntries != null) {
            for (int j = 0; j < filteredEntries.length; j++) {
                // Rows with no type column cannot decide the list kind and are skipped.
                if (filteredEntries[j].length < 4)
                    continue;
                if (Byte.parseByte(filteredEntries[j][3]) == 1) {
                    listType = 1;
                    break;
                }
                if (Byte.parseByte(filteredEntries[j][3]) == 2) {
                    listType = 2;
                    break;
                }
            }
        }
        menuList = new ActionPanel();
        if (listType == 1 || listType == 2) {
            // Item tables must be loaded before icon lookups below read GameData.itemIcons and
            // itemIconPaths.
            GameData.loadItemData();
            menuList.mode = 3;
            menuList.layout = 1;
        } else {
            menuList.mode = 1;
            menuList.layout = 0;
        }
        Image image = null;
        int iconWidth = 0;
        int iconHeight = 0;
        int iconFrame = 0;
        if (filteredEntries != null)
            for (int idx = 0; idx < filteredEntries.length; idx++) {
                // Icons are fetched only in icon modes; ids are 1-based, e.g. item 5 uses
                // itemIcons[4], whose [0] is a 1-based row in itemIconPaths (path, width, height)
                // and [1] a 1-based frame.
                if (menuList.mode > 1)
                    if (listType == 1) {
                        short itemId = Short.parseShort(filteredEntries[idx][4]);
                        image = ImageLoader.load(
                                GameData.itemIconPaths[GameData.itemIcons[itemId - 1][0] - 1][0], 1);
                        iconWidth = Integer
                                .parseInt(GameData.itemIconPaths[GameData.itemIcons[itemId - 1][0] - 1][1]);
                        iconHeight = Integer
                                .parseInt(GameData.itemIconPaths[GameData.itemIcons[itemId - 1][0] - 1][2]);
                        iconFrame = GameData.itemIcons[itemId - 1][1] - 1;
                    } else if (listType == 2) {
                        short itemId = Short.parseShort(filteredEntries[idx][4]);
                        image = ImageLoader.load(
                                EquipData.iconPaths[EquipData.iconRefs[itemId - 1][0] - 1][0], 1);
                        iconWidth = Integer
                                .parseInt(EquipData.iconPaths[EquipData.iconRefs[itemId - 1][0] - 1][1]);
                        iconHeight = Integer
                                .parseInt(EquipData.iconPaths[EquipData.iconRefs[itemId - 1][0] - 1][2]);
                        iconFrame = EquipData.iconRefs[itemId - 1][1] - 1;
                    }
                // Text lists show a count of 1; icon lists show buyCounts of the menuEntries row
                // with the same id, falling back to row 0 if no row matches.
                short count = 1;
                if (listType == 1 || listType == 2) {
                    int row = 0;
                    for (int r = 0; menuEntries != null
                            && r < menuEntries.length; r++)
                        if (Short.parseShort(menuEntries[r][0]) == Short
                                .parseShort(filteredEntries[idx][0])) {
                            row = r;
                            break;
                        }
                    count = buyCounts[row];
                }
                if (menuList.mode == 1)
                    menuList.addTextItem(filteredEntries[idx][2], idx, count, 255);
                else if (menuList.mode == 2)
                    menuList.addIconItem(image, iconWidth, iconHeight, iconFrame, idx, count, 255);
                else if (menuList.mode == 3)
                    menuList
                            .addItem(filteredEntries[idx][2], image, iconWidth, iconHeight, iconFrame, idx, count, 255);
            }

        menuList.setPosition(marginX, marginY);
        menuList.setSize(panelWidth, panelHeight);
        // Visible rows are the panel height divided by the widget's row height.
        menuList.setHeight(panelHeight / menuList.rowHeight);
        menuList.setColumns(1);
        // Label length limit is the inner width, 6 pixels narrower, divided by the widget's item
        // span.
        menuList.setMaxChars((panelWidth - 6) / menuList.itemSpan);
        if (menuList.getItemCount() > 0)
            menuList.cursor = 0;
    }

    /**
     * True when some row names this id as its parent, meaning the entry opens a submenu rather
     * than being bought.
     */
    private boolean containsMenuId(int i) {
        for (int j = 0; menuEntries != null && j < menuEntries.length; j++)
            if (Short.parseShort(menuEntries[j][1]) == i)
                return true;

        return false;
    }

    // Key codes: 1 = up, 6 = down, 8 = fire.
    public final void handleKey(int i) {
        if (sending)
            return;
        if (infoShowing) {
            handleInfoKey(i);
            return;
        }
        // Resets the scrolling of the hint text drawn by GameData.drawHint, so a new selection
        // starts its note from the beginning.
        GameData.scrollOffset = 0;
        GameData.scrollDelay = 0;
        if (state == 0) {
            if (i == 8 || i == KeyMap.SOFT_LEFT) {
                short entryId = Short.parseShort(filteredEntries[selectedIndex][0]);
                // A group entry opens its children instead of starting a purchase.
                if (containsMenuId(entryId)) {
                    currentGroup = entryId;
                    refreshItems();
                } else {
                    itemType = Byte.parseByte(filteredEntries[selectedIndex][3]);
                    if (confirmBox != null)
                        confirmBox.clear();
                    else
                        confirmBox = new LineBuffer();
                    // notes is indexed by selectedRow, which paint set for the entry now selected;
                    // the confirmation begins with that note.
                    confirmBox.addSplit(notes[selectedRow], panelWidth - 10,
                            null, 0);
                    StringBuffer buffer = new StringBuffer();
                    // Types 3 and 4 show remaining charges; 5, 6, 11, 14, 17, 18 and 20 are
                    // one-time and jump to a state-4 notice when already owned; 7 is limited to 2
                    // purchases.
                    if (itemType == 3) {
                        buffer.append((expBoost[0] > 0) ? ("（当前剩余"
                                + expBoost[0] + "次" + expBoost[2] + "倍经验的机会）")
                                : "");
                    } else if (itemType == 4) {
                        buffer.append(
                                (lootBoost[0] > 0) ? ("（当前剩余" + lootBoost[0] + "次"
                                        + lootBoost[2] + "倍掉宝率）") : "");
                    } else if (itemType == 5) {
                        if (expUnlocked) {
                            resultLines = AssetUtils.wrapText(
                                    "您当前已开通此功能，不用再买了哦！",
                                    panelWidth - 10);
                            scrollOffset = 0;
                            state = 4;
                            return;
                        }
                    } else if (itemType == 6) {
                        if (dropUnlocked) {
                            resultLines = AssetUtils.wrapText(
                                    "您当前已开通此功能，不用再买了哦！",
                                    panelWidth - 10);
                            scrollOffset = 0;
                            state = 4;
                            return;
                        }
                    } else if (itemType == 7) {
                        if (upgradeCounts[0] >= 2) {
                            resultLines = AssetUtils.wrapText(
                                    "抱歉，此项服务（提升升级属性）最多购买2次",
                                    panelWidth - 10);
                            scrollOffset = 0;
                            state = 4;
                            return;
                        } else {
                            buffer
                                    .append((upgradeCounts[0] > 0) ? ("（当前升级可获得"
                                            + upgradeCounts[1] + "点额外属性）")
                                            : "");
                        }
                    } else if (itemType == 8) {
                        // Type 8 buys silver through its own menu instead of the confirmation
                        // screen.
                        silverMenu = new PurchaseMenu(3000, 0);
                        state = 10;
                        return;
                    } else if (itemType == 9) {
                        // Refreshes qualityRates before reading them; e.g. a gold rate of 70 shows
                        // 80 as the rate after this purchase, and 100 blocks the purchase.
                        EquipData.updateRates();
                        if (EquipData.qualityRates[2] >= 100) {
                            resultLines = AssetUtils
                                    .wrapText(
                                            "您当前出现黄金装备概率已到100%，不用再买了哦！",
                                            panelWidth - 10);
                            scrollOffset = 0;
                            state = 4;
                            return;
                        } else {
                            buffer
                                    .append("（本次购买可将出现黄金装备概率增加到"
                                            + (EquipData.qualityRates[2] + 10) + "%）");
                        }
                    } else if (itemType == 11) {
                        if (goldEquipUnlocked) {
                            resultLines = AssetUtils.wrapText(
                                    "抱歉，此项服务（顶级技能加一级）最多购买1次",
                                    panelWidth - 10);
                            scrollOffset = 0;
                            state = 4;
                            return;
                        }
                    } else if (itemType == 14) {
                        if (skillUnlocked) {
                            resultLines = AssetUtils.wrapText(
                                    "您当前已开通此功能，不用再买了哦！",
                                    panelWidth - 10);
                            scrollOffset = 0;
                            state = 4;
                            return;
                        }
                    } else if (itemType == 17) {
                        if (GameData.unlocked) {
                            resultLines = AssetUtils.wrapText(
                                    "您当前已有坐骑“麒麟”了，不用再买了哦！",
                                    panelWidth - 10);
                            scrollOffset = 0;
                            state = 4;
                            return;
                        }
                    } else if (itemType == 18 || itemType == 20) {
                        if (mountUnlocked || petUnlocked) {
                            resultLines = AssetUtils.wrapText(
                                    "您当前已开通此功能，不用再买了哦！",
                                    panelWidth - 10);
                            scrollOffset = 0;
                            state = 4;
                            return;
                        }
                    }
                    // The '#' prefix matches the separator passed to addSplit below, and that text
                    // gets colour 255 instead of 0.
                    buffer.append("#是否购买？");
                    confirmBox.addSplit(buffer.toString(), panelWidth - 10,
                            "#", 255);
                    // SMS entries show GameConfig.smsMsg and, once a positive spend limit is
                    // reached, a red notice; silver entries check gold here and show the price.
                    if (getPriceType() == 0) {
                        confirmBox.addSplit(GameConfig.smsMsg, panelWidth - 10,
                                null, 0);
                        if (spentAmount >= spendLimit && spendLimit > 0)
                            confirmBox.addSplit("注：您已消费到" + spendLimit
                                    + "元，接下来所有的计费点都是免费的，谢谢支持！",
                                    panelWidth - 10, null, 0xff0000);
                    } else {
                        if (GameData.gold < getPrice()) {
                            showInfoPanel("抱歉！银两不够，您可以选择“购买银两”来购买哦！", (byte) 0);
                            return;
                        }
                        confirmBox.addSplit("（花费银两：" + getPrice() + "）",
                                panelWidth - 10, null, 0);
                    }
                    state = 1;
                    scrollOffset = 0;
                }
            } else if (i == 1) {
                menuList.moveUp(true);
                selectedIndex = menuList.cursor;
            } else if (i == 6) {
                menuList.moveDown(true);
                selectedIndex = menuList.cursor;
            } else if (i == KeyMap.SOFT_RIGHT) {
                short parentId;
                if ((parentId = Short.parseShort(filteredEntries[selectedIndex][1])) > 0) {
                    for (int j = 0; menuEntries != null && j < menuEntries.length; j++)
                        if (Short.parseShort(menuEntries[j][0]) == parentId) {
                            currentGroup = Short.parseShort(menuEntries[j][1]);
                            refreshItems();
                        }

                } else {
                    showInfoPanel("如果您购买了，建议您存储记录(默认第1个记录档)？",
                            (byte) 1);
                    saveRequested = true;
                }
            }
        } else if (state == 1) {
            if (i == KeyMap.SOFT_RIGHT) {
                state = 0;
            } else if (i == 8 || i == KeyMap.SOFT_LEFT) {
                // Bag space is checked before payment, so a full bag never charges; type 2 checks
                // equipment slots, type 1 item kinds.
                if (itemType == 2) {
                    if (GameData.countBagItems() >= GameData.maxBagEquips) {
                        showInfoPanel("包裹中装备格子已满，无法购买，请及时清理", (byte) 0);
                        return;
                    }
                } else if (itemType == 1
                        && GameData.countItemKinds() >= GameData.maxItemKinds) {
                    showInfoPanel("包裹中物品格子已满，无法购买，请及时清理", (byte) 0);
                    return;
                }
                // Gold is checked again at confirmation, since it may have changed since the
                // confirm screen was built.
                if (getPriceType() == 1) {
                    if (GameData.gold < getPrice()) {
                        showInfoPanel("抱歉！银两不够，您可以选择“购买银两”来购买哦！", (byte) 0);
                        return;
                    }
                    payingWithSilver = true;
                }
                // The send runs on its own thread so a blocking SMS send does not stall the UI;
                // sent starts true, so skipped sends (silver, or limit reached) count as success.
                // E.g. spendLimit 10 and spentAmount 10 skip the SMS but still call
                // confirmPurchase.
                Runnable runnable = new Runnable() {
                    public final void run() {
                        try {
                            sending = true;
                            String command = GameConfig.buildSmsCommand(itemType);
                            String phoneNumber = GameConfig.smsPhoneNum;
                            if (Config.alowDebug) {
                                System.out.println("cmd=" + command);
                                System.out.println("tel_number=" + phoneNumber);
                            }
                            boolean sent = true;
                            if (!payingWithSilver
                                    && (ShopScreen.spendLimit < 0
                                            || ShopScreen.spentAmount < ShopScreen.spendLimit && ShopScreen.spendLimit > 0))
                                sent = new SmsSender().send(command,
                                        phoneNumber);
                            if (sent) {
                                confirmPurchase();
                            } else {
                                // A failed send leaves every purchase flag and counter unchanged
                                // and shows the failure in state 4.
                                scrollOffset = 0;
                                resultLines = AssetUtils.wrapText("发送失败，请确认发送权限。",
                                        panelWidth - 10);
                                scrollOffset = 0;
                                state = 4;
                            }
                            sending = false;
                            return;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        } finally {
                            sending = false;
                        }
                    }
                };
                // Set before the thread starts, so key presses arriving before run() begins are
                // already ignored.
                sending = true;
                new Thread(runnable).start();
            } else if (i == 1 || i == 6) {
                // Scrolling stops when the last line reaches the bottom; e.g. 20 lines with 15 per
                // page allow offsets 0 to 5, since at 5 the check 20-6 > 14 fails.
                if (confirmBox != null && confirmBox.lines != null)
                    if (i != 1) {
                        short lineCount;
                        if ((lineCount = (short) confirmBox.lines.length)
                                - (scrollOffset + 1) > linesPerPage - 1
                                && scrollOffset + 1 < lineCount)
                            scrollOffset++;
                    } else if (scrollOffset > 0)
                        scrollOffset--;
            }
        } else if (state == 3) {
            if (i == KeyMap.SOFT_RIGHT) {
                state = 0;
            } else if (i == 1 || i == 6) {
                if (successBox != null && successBox.lines != null)
                    if (i != 1) {
                        short lineCount;
                        if ((lineCount = (short) successBox.lines.length)
                                - (scrollOffset + 1) > linesPerPage - 1
                                && scrollOffset + 1 < lineCount)
                            scrollOffset++;
                    } else if (scrollOffset > 0)
                        scrollOffset--;
            }
        } else if (state == 4) {
            // Back from a notice returns to the state-12 prompt while an event purchase is still
            // pending, otherwise to the list.
            if (i == KeyMap.SOFT_RIGHT) {
                if (pendingMainReward || pendingTimeReward
                        || pendingCashReward || pendingBonusReward)
                    state = 12;
                else
                    state = 0;
            } else if (i == 1 || i == 6) {
                if (resultLines != null)
                    if (i != 1) {
                        short lineCount;
                        if ((lineCount = (short) resultLines.length)
                                - (scrollOffset + 1) > linesPerPage - 1
                                && scrollOffset + 1 < lineCount)
                            scrollOffset++;
                    } else if (scrollOffset > 0)
                        scrollOffset--;
            }
        } else if (state == 12) {
            // Confirming the event prompt uses the same send flow; confirmPurchase sees state 12
            // and applies the pending reward instead of an item type.
            if (i == 8 || i == KeyMap.SOFT_LEFT) {
                Runnable runnable1 = new Runnable() {
                    public final void run() {
                        try {
                            sending = true;
                            String command = GameConfig.buildSmsCommand(itemType);
                            String phoneNumber = GameConfig.smsPhoneNum;
                            if (Config.alowDebug) {
                                System.out.println("cmd=" + command);
                                System.out.println("tel_number=" + phoneNumber);
                            }
                            boolean sent = true;
                            if (!payingWithSilver
                                    && (ShopScreen.spendLimit < 0
                                            || ShopScreen.spentAmount < ShopScreen.spendLimit && ShopScreen.spendLimit > 0))
                                sent = new SmsSender().send(command,
                                        phoneNumber);
                            if (sent) {
                                confirmPurchase();
                            } else {
                                scrollOffset = 0;
                                resultLines = AssetUtils.wrapText("发送失败，请确认发送权限。",
                                        panelWidth - 10);
                                scrollOffset = 0;
                                state = 4;
                            }
                            sending = false;
                            return;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        } finally {
                            sending = false;
                        }
                    }
                };
                sending = true;
                new Thread(runnable1).start();
            } else if (i == KeyMap.SOFT_RIGHT) {
                if (pendingTimeReward || pendingCashReward) {
                    GameCanvas.instance.stageScreen.subState = 1;
                    pendingTimeReward = false;
                    pendingCashReward = false;
                } else if (pendingMainReward) {
                    GameCanvas.instance.stageScreen.subState = 0;
                    GameCanvas.instance.stageScreen.eventScript.advance(0);
                    pendingMainReward = false;
                    Main.self.playMusic(GameData.music, -1, 100); // “发送”时停了音乐，不买也要恢复（同购买成功）
                } else if (pendingBonusReward) {
                    GameCanvas.instance.stageScreen.subState = 2;
                    GameCanvas.instance.stageScreen.mapScene.onBuyCancelled();
                }
                if (GameCanvas.instance.stageScreen.smsScreen != null)
                    GameCanvas.instance.stageScreen.smsScreen = null;
                prompt = null;
            }
        } else if (state == 10)
            silverMenu.handleKey(i);
    }

    /**
     * Touch works only while the stage is in sub-state 6; touches become soft keys, with
     * info-panel icon or frame type 2 meaning right and 1 meaning left.
     */
    public final void handlePointer(int i, int j) {
        if (GameCanvas.instance.stageScreen.subState != 6)
            return;
        if (infoShowing) {
            byte touched = 0;
            if (infoPanel != null)
                touched = infoPanel.getTouchedIcon(i, j);
            if (touched == 2)
                handleKey(KeyMap.SOFT_RIGHT);
            else if (touched == 1)
                handleKey(KeyMap.SOFT_LEFT);
        } else {
            FrameData frame;
            if ((frame = HitTester.hitTest(i, j)) != null)
                if (frame.type == 2)
                    handleKey(KeyMap.SOFT_RIGHT);
                else if (frame.type == 1)
                    handleKey(KeyMap.SOFT_LEFT);
        }
    }

    /**
     * The state-0 branch also refreshes selectedRow, which handleKey and confirmPurchase rely on,
     * so the list must be painted once before a selection is acted on.
     */
    public final void paint(Graphics g) {
        GameMenu.drawTitleBar(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        String[] confirmText;
        if (state == 0) {
            HitTester.setMode(3);
            g.setColor(0xff);
            g.drawString("短信服务", GameCanvas.instance.width / 2, 7, 17);
            menuList.paint(g);
            for (int i = 0; menuEntries != null && i < menuEntries.length; i++)
                if (Short.parseShort(menuEntries[i][0]) == Short
                        .parseShort(filteredEntries[selectedIndex][0])) {
                    selectedRow = i;
                    break;
                }

            // The price line sits just under the list; only silver entries show a price, while
            // every entry shows the gold the player has.
            final int top = menuList.y + menuList.height + 2;
            g.setColor(0xf2ebbd);
            g.fillRect(menuList.x, top, menuList.width, AssetUtils.fontHeight);
            String price = "";
            if (payTypes != null && payTypes[selectedRow] != null)
                if (payTypes[selectedRow][0] == 1)
                    price = "价格" + payTypes[selectedRow][1] + ",";
            g.setColor(0xff0000);
            g.drawString(price + "拥有银两" + GameData.gold, menuList.x
                    + menuList.width - 1, top, 24);
            g.setColor(0xff);
            // An empty note draws no hint line at the bottom of the screen.
            if (!notes[selectedRow].equals(""))
                GameData.drawHint(g, notes[selectedRow], 20,
                        GameCanvas.instance.height - AssetUtils.fontHeight - 3, GameCanvas.instance.width - 40,
                        0xff, 0, 0);
        } else if (state == 1) {
            HitTester.setMode(3);
            g.setColor(0xff);
            g.drawString("确认信息", GameCanvas.instance.width / 2, 7, 17);
            drawBoxPanel(g, confirmBox, marginX, marginY);
        } else if (state == 3) {
            HitTester.setMode(2);
            g.setColor(0xff);
            g.drawString("购买成功", GameCanvas.instance.width / 2, 7, 17);
            drawBoxPanel(g, successBox, marginX, marginY);
        } else if (state == 4) {
            HitTester.setMode(2);
            g.setColor(0xff);
            g.drawString("失败提示", GameCanvas.instance.width / 2, 7, 17);
            if (resultLines != null)
                drawResultPanel(g, resultLines, marginX, marginY);
        } else if (state == 12) {
            HitTester.setMode(3);
            g.setColor(0xff);
            g.drawString("确认提示", GameCanvas.instance.width / 2, 7, 17);
            g.setColor(0);
            if ((confirmText = AssetUtils.wrapText(prompt, panelWidth - 10)) != null)
                drawResultPanel(g, confirmText, marginX, marginY);
        } else if (state == 10) {
            silverMenu.paint(g);
        }
        // While an SMS is being sent, a full-screen wait view is drawn over the current state;
        // silver purchases skip it.
        if (sending && !payingWithSilver) {
            HitTester.setMode(0);
            GameMenu.drawTitleBar(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
            g.setColor(0xff);
            g.drawString("发送等待", GameCanvas.instance.width / 2, 7, 17);
            g.setColor(0);
            g.drawString("发送中，请稍等", GameCanvas.instance.width / 2, GameCanvas.instance.height / 2,
                    33);
        }
        // Painted last so the modal box appears above everything else.
        paintInfoPanel(g);
    }

    /**
     * Draws up to linesPerPage lines from scrollOffset; x and y place only the text, while the
     * panel itself always uses the margins.
     */
    private void drawResultPanel(Graphics g, String[] content, int x, int y) {
        g.setColor(0xfffbe0);
        g.fillRect(marginX, marginY, panelWidth, panelHeight);
        g.setColor(0xd6c2c2);
        g.drawRect(marginX, marginY, panelWidth, panelHeight);
        if (content != null) {
            for (int i = scrollOffset; i < content.length
                    && i < scrollOffset + linesPerPage; i++) {
                g.setColor(0);
                g.drawString(content[i], x + 3, y + 2
                        + (i - scrollOffset) * AssetUtils.fontHeight,
                        20);
            }

            // Scroll bar size and position are percentages; e.g. 20 lines, 15 per page and offset
            // 5 give size 75 and position 100.
            if (content.length > linesPerPage)
                GameData.drawScrollBar(g, marginX + panelWidth - 5,
                        marginY, panelHeight, panelColor, textColor,
                        linesPerPage * 100 / content.length, scrollOffset* 100 / (content.length - linesPerPage),    1);
        }
    }

    /**
     * Same layout as drawResultPanel, but each line uses its own colour from buffer.values.
     */
    private void drawBoxPanel(Graphics g, LineBuffer buffer,
            int x, int y) {
        g.setColor(0xfffbe0);
        g.fillRect(marginX, marginY, panelWidth, panelHeight);
        g.setColor(0xd6c2c2);
        g.drawRect(marginX, marginY, panelWidth, panelHeight);
        if (buffer != null && buffer.lines != null) {
            g.setColor(0);
            for (int i = scrollOffset; i < buffer.lines.length
                    && i < scrollOffset + linesPerPage; i++) {
                g.setColor(buffer.values[i]);
                g.drawString(buffer.lines[i], x + 3, y + 2
                        + (i - scrollOffset) * AssetUtils.fontHeight,
                        20);
            }

            if (buffer.lines.length > linesPerPage)
                GameData.drawScrollBar(g, marginX + panelWidth - 5,
                        marginY, panelHeight, panelColor, textColor,
                        linesPerPage * 100 / buffer.lines.length, scrollOffset* 100 / (buffer.lines.length - linesPerPage),   1);
        }
    }

    /**
     * Called from the purchase thread after payment; state 12 grants the pending event reward and
     * closes the screen, any other state applies itemType and shows state 3.
     */
    public final void confirmPurchase() {
        if (state == 12) {
            if (pendingMainReward) {
                // Grants the events, then records their ids once each in ownedItemIds so
                // saveProgress keeps them.
                EventHelper.process(eventIds, "eventId=");
                for (int i = 0; eventIds != null && i < eventIds.length; i++) {
                    if (!AssetUtils.containsShort(ownedItemIds, eventIds[i]))
                        ownedItemIds = AssetUtils.appendShort(ownedItemIds,
                                eventIds[i]);
                }
                saveProgress();
                GameCanvas.instance.stageScreen.subState = 0;
                GameCanvas.instance.stageScreen.eventScript.advance(0);
                pendingMainReward = false;
                Main.self.playMusic(GameData.music, -1, 100);
            } else if (pendingTimeReward) {
                // A time reward adds 3 luck points and saves at once.
                luckPoints += 3;
                saveProgress();
                GameCanvas.instance.stageScreen.subState = 1;
                pendingTimeReward = false;
            } else if (pendingCashReward) {
                petUnlocked = true;
                saveProgress();
                GameCanvas.instance.stageScreen.subState = 1;
                pendingCashReward = false;
            } else if (pendingBonusReward) {
                // Bonus rewards recompute statValues[3] and [5] of every hero from their sums
                // before the map scene is told the purchase succeeded.
                if (GameCanvas.instance.stageScreen.mapScene != null) {
                    for (int j = 0; j < GameCanvas.instance.stageScreen.mapScene.heroes.length; j++) {
                        GameCanvas.instance.stageScreen.mapScene.heroes[j].statValues[3] = GameCanvas.instance.stageScreen.mapScene.heroes[j]
                                .sumMagic();
                        GameCanvas.instance.stageScreen.mapScene.heroes[j].statValues[5] = GameCanvas.instance.stageScreen.mapScene.heroes[j]
                                .sumCharisma();
                    }

                    GameCanvas.instance.stageScreen.mapScene.onBuySucceeded();
                    GameCanvas.instance.stageScreen.subState = 2;
                }
            }
            if (GameCanvas.instance.stageScreen.smsScreen != null)
                GameCanvas.instance.stageScreen.smsScreen = null;
            GameCanvas.instance.postMessage("购买成功");
            prompt = null;
        } else {
            // The success text starts with the buyOK line of the same row; the effect summary is
            // added below in colour 0xff.
            if (successBox != null)
                successBox.clear();
            else
                successBox = new LineBuffer();
            successBox.addSplit(buyOkTexts[selectedRow], panelWidth - 10,
                    null, 0);
            StringBuffer buffer = new StringBuffer();
            // E.g. expBoost {2,1,2} with buyCount 5 becomes {7,2,3}; the multiplier stops rising
            // at 5.
            if (itemType == 3) {
                expBoost[0] += buyCounts[selectedRow];
                expBoost[1]++;
                if (expBoost[2] < 5)
                    expBoost[2]++;
                buffer.append("（恭喜！您现在有" + expBoost[0]
                        + "次获得" + expBoost[2] + "倍经验机会）");
            } else if (itemType == 4) {
                lootBoost[0] += buyCounts[selectedRow];
                lootBoost[1]++;
                if (lootBoost[2] < 5)
                    lootBoost[2]++;
                buffer.append("（恭喜！您现在有" + lootBoost[0]
                        + "次获得银两、物品概率" + lootBoost[2]
                        + "倍的机会）");
            } else if (itemType == 5) {
                expUnlocked = true;
                buffer.append(expUnlocked ? "（现已开通此功能）" : "");
            } else if (itemType == 6) {
                dropUnlocked = true;
                buffer.append(dropUnlocked ? "（现已开通此功能）" : "");
            } else if (itemType == 7) {
                // Each type-7 purchase also adds statValues[0] to every role's current HP.
                upgradeCounts[0]++;
                upgradeCounts[1]++;
                for (int j = 0; GameData.roles != null
                        && j < GameData.roles.length; j++)
                    GameData.roles[j].currentHp += GameData.roles[j].statValues[0];

                buffer.append("（当前升级可获得" + upgradeCounts[1]
                        + "点额外属性）");
            } else if (itemType == 9) {
                // Moves 10 points to the gold rate, taken from qualityRates[0] while it holds at
                // least 10, else from [1]; e.g. [0]=5 becomes 0, [1] drops by 10 (not below 0),
                // [2] rises by 10 up to 100.
                purchaseCount++;
                int steps;
                if ((steps = EquipData.qualityRates[0] / 10) >= 1) {
                    EquipData.qualityRates[0] -= 10;
                    EquipData.qualityRates[2] += 10;
                } else {
                    EquipData.qualityRates[0] = 0;
                    EquipData.qualityRates[1] -= 10;
                    if (EquipData.qualityRates[1] < 0)
                        EquipData.qualityRates[1] = 0;
                    EquipData.qualityRates[2] += 10;
                    if (EquipData.qualityRates[2] > 100)
                        EquipData.qualityRates[2] = 100;
                }
                buffer.append("（已将出现“天赐”装备概率提升到"
                        + EquipData.qualityRates[2] + "%）");
            } else if (itemType == 11) {
                // Gives one level to each equipped piece for which isMaxLevel returns true, on
                // every role.
                goldEquipUnlocked = true;
                for (int j = 0; GameData.roles != null
                        && j < GameData.roles.length; j++)
                    if (GameData.roles[j].equipment != null)
                        for (int k = 0; k < GameData.roles[j].equipment.length; k++)
                            if (GameData.roles[j].equipment[k].isMaxLevel())
                                GameData.roles[j].equipment[k]
                                        .levelUp(GameData.roles[j]);
            } else if (itemType == 12) {
                // buyCounts of the row sets the number of draws; it is cast to byte, so it must
                // fit in a byte.
                StringBuffer rewardText = new StringBuffer("");
                Random random;
                (random = new Random()).setSeed(System.currentTimeMillis());
                byte count = (byte) buyCounts[selectedRow];
                rewardTypes = new byte[count];
                rewardIndexes = new byte[count];
                rewardText.append("您得到了");
                for (int n = 0; n < count; n++) {
                    int roll;
                    // roll = 100 - |nextInt % 100| lies in 1..100; e.g. 65 is an item, 80 money,
                    // 95 equipment.
                    if ((roll = 100 - Math.abs(random.nextInt() % 100)) < itemWeight) {
                        rewardTypes[n] = REWARD_ITEM;
                        // length - |nextInt % length| gives a 1-based index in 1..length, which is
                        // why each lookup subtracts 1.
                        rewardIndexes[n] = (byte) (itemList.length - Math
                                .abs(random.nextInt() % itemList.length));
                        rewardText
                                .append("道具："
                                        + GameData.itemNames[itemList[rewardIndexes[n] - 1] - 1]
                                        + "1个,");
                        GameData.addItem(itemList[rewardIndexes[n] - 1], 1);
                    } else if (roll < itemWeight + moneyWeight) {
                        rewardTypes[n] = REWARD_NONE;
                        rewardIndexes[n] = (byte) (moneyList.length - Math
                                .abs(random.nextInt() % moneyList.length));
                        rewardText.append("银两：" + moneyList[rewardIndexes[n] - 1]
                                + ",");
                        GameData.gold += moneyList[rewardIndexes[n] - 1];
                    } else if (roll < itemWeight + moneyWeight + equipWeight) {
                        rewardTypes[n] = REWARD_EQUIP;
                        rewardIndexes[n] = (byte) (equipList.length - Math
                                .abs(random.nextInt() % equipList.length));
                        rewardText
                                .append("装备："
                                        + EquipData.equipNames[equipList[rewardIndexes[n] - 1] - 1]
                                        + "1件,");
                        GameData.addEquipment(equipList[rewardIndexes[n] - 1], -1);
                    }
                }

                rewardText.append("恭喜您!");
                buffer.append(rewardText.toString());
            } else if (itemType == 14) {
                skillUnlocked = true;
                buffer.append(skillUnlocked ? "（现已开通此功能）" : "");
            } else {
                // Type 1 adds column 4's item id buyCounts times; type 2 adds that equipment with
                // quality argument 2 on a roll below 60, otherwise 3, and always 3 once the gold
                // rate is 100.
                if (itemType == 1) {
                    short itemId;
                    GameData.addItem(itemId = Short.parseShort(
                            (filteredEntries[selectedIndex])[4]),
                            buyCounts[selectedRow]);
                } else if (itemType == 2) {
                    short itemId = Short
                            .parseShort((filteredEntries[selectedIndex])[4]);
                    if (EquipData.qualityRates[2] < 100) {
                        Random random;
                        (random = new Random())
                                .setSeed(System.currentTimeMillis());
                        int roll;
                        if ((roll = Math.abs(random.nextInt() % 100)) < 60)
                            GameData.addEquipment(itemId, 2);
                        else if (roll < 100)
                            GameData.addEquipment(itemId, 3);
                    } else {
                        GameData.addEquipment(itemId, 3);
                    }
                } else if (itemType == 17) {
                    GameData.unlocked = true;
                } else if (itemType == 18) {
                    mountUnlocked = true;
                } else if (itemType == 19) {
                    // Each role gets statValues[0] + 1, HP of 5 plus upgradeCounts[1], one skill
                    // point, and statValues[2] plus (v+9)*v*6 using the new v; e.g. v=10 adds
                    // 1140.
                    for (int r = 0; GameData.roles != null
                            && r < GameData.roles.length; r++) {
                        GameData.roles[r].statValues[0]++;
                        GameData.roles[r].currentHp += 5 + upgradeCounts[1];
                        GameData.roles[r].skillPoints++;
                        GameData.roles[r].statValues[2] += (GameData.roles[r].statValues[0] + 9)
                                * GameData.roles[r].statValues[0] * 6;
                        GameData.roles[r].statValues[3] = GameData.roles[r].sumMagic();
                        GameData.roles[r].statValues[5] = GameData.roles[r].sumCharisma();
                    }

                    // Pushes the changed roles back into the game's role state after every role is
                    // updated.
                    GameData.syncRoleState(GameData.roles);
                } else if (itemType == 20) {
                    petUnlocked = true;
                }
            }
            successBox.addSplit(buffer.toString(), panelWidth - 10,
                    null, 0xff);
            // Only list purchases add to spentAmount; the save follows so the purchase persists
            // even if the game stops next.
            spentAmount += 2;
            saveProgress();
            scrollOffset = 0;
            state = 3;
        }
        // Silver is taken after the reward, in both branches, using the selected row's price; the
        // flag is cleared for the next purchase.
        if (payingWithSilver) {
            if (payTypes != null && payTypes[selectedRow] != null)
                GameData.gold -= payTypes[selectedRow][1];
            payingWithSilver = false;
        }
    }

    /**
     * Item data is loaded first; the three lists come from config keys, and a type-12 draw needs
     * all of them.
     */
    private void loadErnieConfig(String s) {
        GameData.loadItemData();
        moneyList = AssetUtils.getConfigShorts(s, "ErnieMoneyList");
        itemList = AssetUtils.getConfigShorts(s, "ErnieGetItemList");
        equipList = AssetUtils.getConfigShorts(s, "ErnieGetEquipList");
    }

    /**
     * Writes shop state as a flat binary record; loadProgress reads the same fields in the same
     * order, so both must change together.
     */
    public static void saveProgress() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(
                byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(spentAmount);
            for (int i = 0; i < expBoost.length; i++)
                dataOutputStream.writeShort(expBoost[i]);

            for (int j = 0; j < lootBoost.length; j++)
                dataOutputStream.writeShort(lootBoost[j]);

            dataOutputStream.writeBoolean(expUnlocked);
            dataOutputStream.writeBoolean(dropUnlocked);
            // Writes the raw bytes of upgradeCounts with no length prefix; loadProgress reads the
            // same number back.
            dataOutputStream.write(upgradeCounts);
            dataOutputStream.writeShort(purchaseCount);
            dataOutputStream.writeBoolean(goldEquipUnlocked);
            dataOutputStream.writeBoolean(skillUnlocked);
            // The id list is length-prefixed with a short, so 0 stands for both null and empty.
            int count = ownedItemIds != null ? ownedItemIds.length : 0;
            dataOutputStream.writeShort(count);
            if (count > 0) {
                for (int i = 0; i < count; i++)
                    dataOutputStream.writeShort(ownedItemIds[i]);

            }
            dataOutputStream.writeBoolean(GameData.unlocked);
            dataOutputStream.writeBoolean(mountUnlocked);
            dataOutputStream.writeBoolean(extraFlag);
            dataOutputStream.writeBoolean(bonusUnlocked);
            dataOutputStream.writeByte(saveVersion);
            // PayMenu.sizes is stored in this record with the same short length prefix.
            int sizeCount = PayMenu.sizes != null ? PayMenu.sizes.length : 0;
            dataOutputStream.writeShort(sizeCount);
            if (sizeCount > 0) {
                for (int i = 0; i < sizeCount; i++)
                    dataOutputStream.writeShort(PayMenu.sizes[i]);

            }
            dataOutputStream.writeShort(luckPoints);
            dataOutputStream.writeBoolean(petUnlocked);
            byte buffer[] = byteArrayOutputStream.toByteArray();
            // Only the finished buffer is written, so an IOException skips the write and the
            // previous record stays.
            GameData.writeRecordStore(saveKey, buffer);
            return;
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    /**
     * A missing record leaves every static at its current value; otherwise fields are read back in
     * the order saveProgress wrote them.
     */
    public static void loadProgress() {
        byte data[];
        if ((data = GameData.readRecordStore(saveKey)) == null)
            return;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(
                data);
        DataInputStream in = new DataInputStream(
                byteStream);
        try {
            spentAmount = in.readInt();
            for (int i = 0; i < expBoost.length; i++)
                expBoost[i] = in.readShort();

            for (int j = 0; j < expBoost.length; j++)
                lootBoost[j] = in.readShort();

            expUnlocked = in.readBoolean();
            dropUnlocked = in.readBoolean();
            // Fills upgradeCounts from the next bytes, matching the write of the array in
            // saveProgress.
            in.read(upgradeCounts);
            purchaseCount = in.readShort();
            goldEquipUnlocked = in.readBoolean();
            skillUnlocked = in.readBoolean();
            // A count of 0 leaves ownedItemIds as it was instead of clearing it; the same holds
            // for PayMenu.sizes below.
            short count = in.readShort();
            if (count > 0) {
                ownedItemIds = new short[count];
                for (int k = 0; k < count; k++)
                    ownedItemIds[k] = in.readShort();
            }
            GameData.unlocked = in.readBoolean();
            mountUnlocked = in.readBoolean();
            extraFlag = in.readBoolean();
            bonusUnlocked = in.readBoolean();
            saveVersion = in.readByte();
            short sizeCount = in.readShort();
            if (sizeCount > 0) {
                PayMenu.sizes = new short[sizeCount];
                for (int k = 0; k < sizeCount; k++)
                    PayMenu.sizes[k] = in.readShort();
            }
            luckPoints = in.readShort();
            petUnlocked = in.readBoolean();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }
    /**
     * Rows of the current group in config order; null until a group with at least one row is
     * shown.
     */
    public String[][] filteredEntries;

    /**
     * Text of the state-12 prompt, wrapped on each paint; it is cleared when the event purchase
     * ends or is declined.
     */
    public String prompt;

    /**
     * Opens a modal box, centred vertically, four text rows tall plus 10 pixels; mode 0 is a
     * notice and mode 1 a question.
     */
    private void showInfoPanel(String text, byte mode) {
        infoShowing = true;
        infoPanel = new ScrollText();
        infoPanel.setPosition(10, GameCanvas.instance.height / 2 - 2
                * AssetUtils.fontHeight);
        infoPanel.setSize(GameCanvas.instance.width - 2 * infoPanel.x, 4
                * AssetUtils.fontHeight + 10);
        infoPanel.show(text, mode);
    }

    private void paintInfoPanel(Graphics g) {
        if (infoShowing) {
            HitTester.setMode(0);
            infoPanel.paint(g);
        }
    }

    /**
     * In a notice, fire scrolls until the end, then closes; in a question, fire saves to slot 0
     * and leaves if saving was requested, and right leaves without saving.
     */
    private void handleInfoKey(int i) {
        if (i == 1) {
            infoPanel.scrollUp();
            return;
        }
        if (i == 6) {
            infoPanel.scrollDown();
            return;
        }
        if (i == KeyMap.SOFT_LEFT || i == 8) {
            if (infoPanel.mode == 0) {
                if (infoPanel.isAtEnd()) {
                    closeInfoPanel();
                    return;
                } else {
                    infoPanel.scrollDown();
                    return;
                }
            }
            if (infoPanel.mode == 1) {
                if (saveRequested) {
                    GameCanvas.instance.postMessage("存储中");
                    // The save info list is reloaded after writing, so the save screens show the
                    // new slot 0.
                    GameData.writeSave(0);
                    GameData.loadSaveInfos();
                    saveRequested = false;
                    GameCanvas.instance.postMessage("存储完成");
                    exitToMap();
                }
                closeInfoPanel();
            }
        } else if (i == KeyMap.SOFT_RIGHT) {
            if (saveRequested) {
                saveRequested = false;
                exitToMap();
            }
            closeInfoPanel();
        }
    }

    /**
     * Dropping the panel returns keys to the current state.
     */
    private void closeInfoPanel() {
        infoShowing = false;
        infoPanel = null;
    }

    /**
     * Returns 0 when the row has no pay data, so such entries are treated as SMS purchases.
     */
    private short getPriceType() {
        short priceType = 0;
        if (payTypes != null && payTypes[selectedRow] != null)
            priceType = payTypes[selectedRow][0];
        return priceType;
    }

    /**
     * Silver price of the selected row, or 0 when the row has no pay data.
     */
    private short getPrice() {
        short price = 0;
        if (payTypes != null && payTypes[selectedRow] != null)
            price = payTypes[selectedRow][1];
        return price;
    }
}
