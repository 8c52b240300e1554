/*
 * Drives the in-game pause menu. A screenState byte picks what paint draws, and goNext, navigateUp
 * and navigateDown change that state and then call enterScreen. enterScreen sets margins, loads
 * the shared images and rebuilds the ActionPanel lists the new screen needs. Input methods edit
 * shared fields that the next paint reads, such as cursors, pending stat points and the selected
 * equipment slot. The static party array and partyIndex name the hero every screen works on. A
 * ScrollText popup is drawn over everything, and flags set before openPopup decide what handleKey
 * does when it is confirmed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏菜单系统 - 角色加点、技能、装备、任务、背包、系统菜单等界面
 */
public final class GameMenu {

    // === 通用UI ===
    public Image whiteDigits;        // 白色数字图片
    /**
     * Overwritten by loadImages with the digit sheet width divided by 12, so the sheet is read as
     * twelve equal glyph cells; the 6 here only holds until then, and digitHeight likewise becomes
     * the sheet height.
     */
    public int digitWidth = 6;       // 数字单字宽度
    public int digitHeight = 7;      // 数字单字高度
    public Image redDigits;          // 红色数字图片
    /**
     * Main-menu row, kept within 0..5 by incrementChoice and decrementChoice. goNext reads it
     * again after a hero is picked, so 0, 1 and 2 on the main menu also decide whether the stat,
     * skill or equipment screen follows.
     */
    public byte choice;              // 当前选择项
    /**
     * paint draws a screen body only for values 1 to 9, and enterScreen loads the shared images
     * and drawMenuAnim plays only in that range; any other value leaves just the background and
     * popup.
     */
    public byte screenState;         // 当前界面状态 (1=主菜单, 2=角色选择, 3=加点, 4=技能, 5=背包, 6=使用对象选择, 7=装备, 8=任务, 9=系统菜单)
    /**
     * Static, so it survives between menu instances; enterScreen resets it to the list whenever
     * the task screen is entered, and while it is 1 drawTaskList shows the cached detailLines.
     */
    public static byte pageMode = 0; // 任务界面的模式 (0=列表, 1=详情)

    // 菜单状态转移表 [当前状态, 按键, 下一状态]
    public byte[][] transitions = null;

    /**
     * paint returns at once while this is false, drawing nothing at all, not even the background
     * or popup.
     */
    public boolean ready;            // 菜单是否激活
    /**
     * Cleared at the start of enterScreen and of each navigation call and set again at the end of
     * enterScreen, so paint draws only the background, popup and hit areas while lists are being
     * rebuilt.
     */
    public boolean drawReady = false; // 当前界面是否可绘制
    /**
     * toggleBlink flips it between 0 and 3 every fourth frame; cursor images add it to their x and
     * drawSelectOutline grows its rectangle by it, giving a 3 pixel pulse with an eight-frame
     * period.
     */
    public byte blinkPhase;          // 光标闪烁偏移 (0/3)

    // === 子界面 ===
    public byte screenMode;          // 子模式: 1=技能列表 2=技能说明 3=升级技能 4=背包 5=背包选项 6=选择装备槽 7=选择装备 11=系统菜单 12=制作人员 13=帮助列表 14=储存 15=读取 16=帮助详情
    /**
     * Index into slots of the skill whose description buildSkillDetail formats; goNext resets it
     * to 0 each time the skill screen is opened.
     */
    public short selectedSlot;      // 选中的技能索引
    /**
     * Taken from the current hero's equipment array when the skill screen opens; each entry's
     * skillId is a 1-based index into the Skill name and icon tables.
     */
    public Skill[] slots;           // 当前角色的技能
    public ActionPanel skillList;    // 技能列表面板
    public ActionPanel skillDetailList; // 技能详情面板
    /**
     * Eight panels, one per equipment slot, rebuilt together by buildSlotLists after every equip
     * or unequip; slotIndex picks the one that is drawn and queried.
     */
    public ActionPanel[] slotLists;  // 各装备槽的可选装备列表
    /**
     * Holds the normal items first and then the three material groups in order, so a position in
     * it is one flat index that drawBagPanel and handleKey split back into a group and an offset.
     */
    public ActionPanel bagList;      // 背包列表

    public Animation menuAnim;       // 菜单动画
    public short animTarget;
    /**
     * Passed with animTarget to menuAnim.playTo on every painted frame; on the main menu
     * incrementChoice sets it to 1 and decrementChoice to -1.
     */
    public byte animStep;            // 随选择方向变化的动画参数

    // === 字符位图 ===
    public Image wordsImage;         // 属性标签字图
    /**
     * Size of one cell of wordsImage, the sheet width divided by wordFrames; cells 0 to 7 are
     * drawn as the labels of the eight stat totals.
     */
    public int wordWidth, wordHeight;
    public byte wordFrames = 8;      // 字图帧数

    /**
     * Two-cell sheet: cell 0 labels the skill-point row on the skill screen and cell 1 labels the
     * row showing currentHp on the stat screen.
     */
    public Image smallWordsImage;    // 小字图
    public int smallWordWidth, smallWordHeight;
    /**
     * Slot 0..7 being edited; it indexes hero.members, slotLists and GameData.bag alike, so all
     * three must keep the same slot order.
     */
    public byte slotIndex;           // 装备槽索引

    // === 系统菜单 ===
    public String[] menuItems;       // 储存/读取/音乐/制作人员/游戏帮助/离开游戏
    /**
     * Row of menuItems that paintPage highlights and points the cursor image at.
     */
    public byte itemCursor;          // 系统菜单光标
    /**
     * Passed to GameData.drawSaveSlots by both the save page and the load page.
     */
    public byte page;            // 存档页

    // === 游戏状态(静态) ===
    public static Walker[] party;    // 队伍数组
    public static byte partyIndex;   // 当前角色索引

    /**
     * Party row indexes that get an arrow on the use-item target screen; when null no arrows are
     * drawn.
     */
    public byte[] pendingSlots;      // 使用物品的对象角色索引

    /**
     * Loaded and wrapped once by loadAboutText and kept afterwards; paintPage alternates two
     * colours over its lines.
     */
    private String[] aboutLines;     // 制作人员文本

    // === 布局参数 ===
    private short rowHeight = (short)((GameCanvas.instance.height - 12 - 6) / 3);
    /**
     * Added to rowHeight to give the vertical step between hero cards; enterScreen sets it to 2 or
     * 8 by screen width.
     */
    public int rowGap = 2;                                            // 行间距
    /**
     * rightMargin is the space left free at the right edge; enterScreen picks 13, 8 or 3 by width
     * and keeps the previous value below 128 pixels. leftX and topY are the content origin chosen
     * there too.
     */
    public int rightMargin = 13, leftX = 0, topY = 0;
    public int textColor = 0xFF;

    // === 加点/背包/任务 ===
    public static short selectedItem;       // 背包选中项
    /**
     * Row 0..3 on the stat screen; incrementChoice and decrementChoice use it to pick which
     * pending pair changes, and drawHeroDetail highlights that row.
     */
    public byte subCursor;           // 加点界面光标 (0-3)
    /**
     * Row of options pointed at by the cursor beside the first bag cell; handleKey puts it back to
     * 0 after an item is dropped.
     */
    public byte optionCursor;        // 选项光标
    public String[] options;         // 弹出菜单选项
    /**
     * taskDetails and taskNames run parallel to GameData.tasks: entry i comes from the name or
     * detail at that task's 1-based id minus one.
     */
    public String[] taskDetails;     // 任务描述
    public String[] taskNames;       // 任务标题
    /**
     * Wrapped text of the task at taskIndex, filled only while null; it has to be cleared whenever
     * a different task is to be shown, or the old text stays.
     */
    public String[] detailLines;     // 任务详情文字行
    public static byte taskIndex = 0;         // 任务选择索引
    /**
     * First task row drawn; rows taskScroll up to taskScroll + visibleTaskRows - 1 are shown, and
     * taskIndex is highlighted only when it falls inside that window.
     */
    public static byte taskScroll = 0;        // 任务滚动偏移
    /**
     * Recomputed from the screen height on every list paint by drawTaskList, so the 3 here lasts
     * only until the first frame.
     */
    public static byte visibleTaskRows = 3;   // 任务列表可见行数

    /**
     * Created by openPopup and dropped by closePopup; paintPopup uses it only while popupVisible
     * is true.
     */
    public ScrollText popup;         // 弹出窗口
    public boolean popupVisible;     // 弹出窗口是否显示
    /**
     * Left edge of the bottom hint text; the hint width is the screen width less twice this, which
     * keeps it centred.
     */
    public int textX = 32;           // 提示文字X起点
    /**
     * Drawn in red over the detail panel's rectangle while the skill screen is in mode 2; when
     * null that box is not drawn.
     */
    public String[] hintLines;       // 技能说明文字

    // === 特殊标记 ===
    public boolean forceEquipConfirm;
    /**
     * These flags are read by handleKey when a mode-1 popup is confirmed, checked in the order
     * buyRequested, saveRequested, then the bag and equipment cases by screenMode.
     */
    public boolean buyForceEquipConfirm;
    /**
     * Set by handleKey just before equipItem, which clears the chosen item's identified flag and
     * resets this at once, so it affects exactly one equip.
     */
    public boolean forcedClear;      // 装备时清除能力限制
    public boolean saveRequested;    // 存档请求
    public boolean buyRequested;     // 购买请求

    // === 滚动文字 ===
    public static byte marqueeIndex = 0;     // 当前首行
    public static String[] wrapLines;       // 换行后的文字
    public static int marqueeTicks = 0;             // 滚动计时器
    /**
     * Pixels the text has moved up inside the current line; reaching fontHeight advances
     * marqueeIndex and pauses again.
     */
    public static byte marqueeOffset = 0;           // 滚动偏移(像素)
    public static boolean marqueeScrolling = false; // 是否处于滚动阶段
    /**
     * Ticks to wait on each line before it starts to move; callers pass it as the delay argument.
     */
    public static byte marqueeDelay = 10;           // 开始滚动前的等待帧数

    // === 加点界面 ===
    public short pendingStat0 = 0;   // 待分配点数0
    /**
     * Each pendingStat counts points moved out of the hero's currentHp into one stat on this
     * screen; applyPendingGains adds them to statValues 23 to 26 and refundPendingPoints gives
     * them back.
     */
    public short pendingStat1 = 0;   // 待分配点数1
    public short pendingStat2 = 0;   // 待分配点数2
    public short pendingStat3 = 0;   // 待分配点数3
    /**
     * Each pendingCost grows by 1, 2, 5 or 5 per point for cursor rows 0 to 3 and is drawn beside
     * the right-hand totals as a preview; none of them is written into the hero, they are only
     * reset.
     */
    public short pendingCost0 = 0;  // 属性增量0
    public short pendingCost1 = 0;  // 属性增量1
    public short pendingCost2 = 0;  // 属性增量2
    public short pendingCost3 = 0;  // 属性增量3

    // === 帮助界面 ===
    public byte visibleRows = 6;     // 帮助菜单可见行数
    /**
     * Index into both helpTitles and helpTexts; helpLines caches the wrapped text of this entry
     * and needs clearing when the selection changes.
     */
    public short helpSelected;       // 帮助选中项
    /**
     * First help title shown; paintPage draws titles from here for at most visibleRows rows.
     */
    public short helpScroll;         // 帮助滚动偏移
    public short menuScroll;
    public short menuScrollLimit;
    /**
     * Filled together with helpTexts by loadHelp; entry i of helpTexts is the config value stored
     * under the key Help followed by i.
     */
    public String[] helpTitles;      // 帮助标题列表
    public String[] helpTexts;       // 帮助文字列表
    public String[] helpLines;       // 帮助内容行

    /**
     * Builds [from, key, to] rows that lookupTransition scans from first to last, so the first row
     * matching a state and key wins. For example state 5 with key 8 goes to 6, state 6 with key 8
     * returns to 1 and state 6 with KeyMap.SOFT_RIGHT goes back to 5. State 2 has no row, so
     * neither navigation call leaves it.
     */
    private void initTransitionTable() {
        transitions = null;
        transitions = new byte[9][];
        transitions[0] = new byte[]{3, KeyMap.SOFT_RIGHT, 1};
        transitions[1] = new byte[]{4, KeyMap.SOFT_RIGHT, 1};
        transitions[2] = new byte[]{5, 8, 6};
        transitions[3] = new byte[]{6, 8, 1};
        transitions[4] = new byte[]{6, KeyMap.SOFT_RIGHT, 5};
        transitions[5] = new byte[]{5, KeyMap.SOFT_RIGHT, 1};
        transitions[6] = new byte[]{7, KeyMap.SOFT_RIGHT, 1};
        transitions[7] = new byte[]{9, KeyMap.SOFT_RIGHT, 1};
        transitions[8] = new byte[]{8, KeyMap.SOFT_RIGHT, 1};
    }

    /**
     * Starts on the main menu with body drawing held off until enterScreen runs. The rowHeight
     * field initializer reads GameCanvas.instance, so that instance must exist before a GameMenu
     * is built; a 208 pixel tall screen gives (208 - 18) / 3 = 63.
     */
    public GameMenu() {
        screenState = 1;
        drawReady = false;
        initTransitionTable();
    }

    /** 读取制作人员文本 */
    private void loadAboutText() {
        // Reads the text between the staff start and end markers and wraps it at line breaks to
        // the screen width less 10; the null check makes this happen once per menu instance.
        if (aboutLines == null) {
            String configText = AssetUtils.readTextFile("/bin/about.bin");
            String text = AssetUtils.extractSection(configText, "staff:", "staffEnd");
            aboutLines = AssetUtils.splitAndWrap(text, "\r\n", GameCanvas.instance.width - 10);
        }
    }

    /** 加载图片资源 */
    private void loadImages() {
        // Runs only while wordsImage is null, so the four sheets are loaded once. Cell sizes come
        // from sheet sizes: the digit sheets are cut into 12 cells, wordsImage into wordFrames
        // cells and the small word sheet into 2.
        if (wordsImage == null) {
            whiteDigits = ImageLoader.load("/gf/white_number_s.gf", 1);
            digitWidth = whiteDigits.getWidth() / 12;
            digitHeight = whiteDigits.getHeight();
            redDigits = ImageLoader.load("/gf/red_number_s.gf", 1);

            if (wordsImage == null)
                wordsImage = ImageLoader.load("/gf/nemuWords.gf", 1);
            wordWidth = wordsImage.getWidth() / wordFrames;
            wordHeight = wordsImage.getHeight();

            if (smallWordsImage == null)
                smallWordsImage = ImageLoader.load("/gf/nemuWords_1.gf", 1);
            smallWordWidth = smallWordsImage.getWidth() / 2;
            smallWordHeight = smallWordsImage.getHeight();
        }
    }

    /** 进入子界面时的初始化 */
    public final void enterScreen() {
        drawReady = false;

        // 设置布局边距
        if (GameCanvas.instance.width < 240) {
            leftX = 32;
            topY = 6;
            rowGap = 2;
        } else {
            leftX = 42;
            topY = 20;
            rowHeight = 74;
            rowGap = 8;
        }

        // The cascade gives 13 pixels at 240 and up, 8 from 176, 3 from 128; on narrower screens
        // none matches and rightMargin keeps its previous value.
        if (GameCanvas.instance.width >= 240) {
            rightMargin = 13;
        } else if (GameCanvas.instance.width >= 176) {
            rightMargin = 8;
        } else if (GameCanvas.instance.width >= 128) {
            rightMargin = 3;
        }

        // Only the nine menu states need the digit and word sheets, and every drawing method below
        // assumes they are loaded.
        if (screenState > 0 && screenState < 10)
            loadImages();

        switch (screenState) {
            case 4:
                // 技能界面
                slots = party[partyIndex].equipment;
                screenMode = 1;
                buildSkillList();
                break;

            case 5:
                // 背包界面
                GameData.loadItemData();
                screenMode = 4;
                selectedItem = 0;
                buildBagList();
                break;

            case 7:
                // 装备界面
                EquipData.loadTables();
                slotIndex = 0;
                buildSlotLists();
                screenMode = 6;
                break;

            case 8:
                // 任务界面
                taskIndex = 0;
                taskScroll = 0;
                pageMode = 0;
                // When GameData.tasks is null the name arrays are not rebuilt here, and
                // drawTaskList shows its no-task message only if taskNames is null.
                if (GameData.tasks != null) {
                    short taskCount = (short)GameData.tasks.length;
                    taskDetails = new String[taskCount];
                    taskNames = new String[taskCount];
                    String configText = AssetUtils.readTextFile("/bin/task.bin");
                    String[] names = AssetUtils.readSectionValues(configText, "names:", "end", "=");
                    String[] details = AssetUtils.readSectionValues(configText, "tasks:", "end", "=");
                    for (int i = 0; i < taskCount; i++) {
                        // Task ids are 1-based positions in the config sections: an id of 3 takes
                        // names[2] and details[2].
                        taskNames[i] = names[GameData.tasks[i] - 1];
                        taskDetails[i] = details[GameData.tasks[i] - 1];
                    }
                }
                break;

            case 9:
                // 系统菜单
                loadAboutText();
                Vector menu = new Vector();
                menu.addElement("储存记录");
                menu.addElement("读取记录");
                if (Config.allowMusic)
                    menu.addElement("音乐开关");
                menu.addElement("制作人员");
                menu.addElement("游戏帮助");
                menu.addElement("离开游戏");
                // The Vector is copied into a plain array so paintPage can index menuItems
                // directly by itemCursor.
                menuItems = new String[menu.size()];
                for (int i = 0; i < menuItems.length; i++)
                    menuItems[i] = menu.elementAt(i).toString();
                screenMode = 11;
                break;
        }

        // Set last, so a paint arriving while lists were being rebuilt skipped the body instead of
        // reading half-built panels.
        drawReady = true;
    }

    /** 主绘制方法 */
    public final void paint(Graphics g) {
        // Draw order matters: the background bar, the wide-screen stripes, the body of the current
        // state, the menu animation, then the popup and HitTester last so they sit on top. The
        // cursor blink is advanced here, on every fourth frame.
        if (!ready)
            return;

        // 光标闪烁动画
        if ((GameCanvas.instance.frameCounter % 4) == 0)
            toggleBlink();

        // 绘制背景
        drawTitleBar(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        if (GameCanvas.instance.width >= 240)
            drawTopBanner(g);
        // 根据状态绘制各界面
        if (drawReady) {
            // Each case sets the HitTester mode for its screen before drawing; the bag case leaves
            // it alone while a popup is up, because paintPopup sets its own mode afterwards.
            switch (screenState) {
                case 1: // 主菜单
                    HitTester.setMode(3);
                    // Card i sits at topY + i * (rowHeight + rowGap); with a height of 63 and a
                    // gap of 2 the third card starts 130 pixels below topY.
                    for (int i = 0; party != null && i < party.length; i++)
                        drawHeroCard(g, party[i], leftX, topY + i * (rowHeight + rowGap));
                    break;

                case 2: // 角色选择
                    HitTester.setMode(3);
                    // The arrow is vertically centred on the chosen card's step and nudged right
                    // by blinkPhase so it pulses.
                    Image selectIcon = ImageLoader.load("/gf/indexImg.gf", 1);
                    for (int i = 0; party != null && i < party.length; i++) {
                        drawHeroCard(g, party[i], leftX, topY + i * (rowHeight + rowGap));
                        // 选中箭头
                        if (i == partyIndex)
                            g.drawImage(selectIcon, GameCanvas.instance.width - 16 + blinkPhase,
                                    topY + i * (rowHeight + rowGap) + (rowHeight + rowGap) / 2, Graphics.VCENTER | Graphics.LEFT);
                    }
                    break;

                case 3: // 角色加点界面
                    HitTester.setMode(3);
                    // The stat screen uses the hero picked in state 2 and takes its input from
                    // incrementChoice, decrementChoice and subCursor.
                    drawHeroDetail(g, party[partyIndex], leftX, topY);
                    GameData.drawHint(g, "上下键选择,左右方向键加点，中间键确认",
                            textX, GameCanvas.instance.height - AssetUtils.fontHeight - 4,
                            GameCanvas.instance.width - 2 * textX, textColor, 0, 0);
                    break;

                case 4: // 技能界面
                    HitTester.setMode(3);
                    drawHeroSkillCard(g, party[partyIndex], leftX, topY);
                    break;

                case 5: // 背包界面
                    if (!popupVisible)
                        HitTester.setMode(3);
                    // This assignment stays in leftX after leaving the bag screen; enterScreen
                    // resets it on the next entry.
                    leftX = 32;
                    drawBagPanel(g, leftX, topY);
                    break;

                case 6: // 选择对象使用
                    HitTester.setMode(3);
                    g.setColor(textColor);
                    // Items store a 1-based id in column 0, so the name is itemNames[id - 1]; the
                    // title is centred over the area between leftX and rightMargin.
                    g.drawString("对谁使用“" + GameData.itemNames[GameData.items[selectedItem][0] - 1] + "”？",
                            leftX + (GameCanvas.instance.width - leftX - rightMargin) / 2, 2, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; party != null && i < party.length; i++)
                        drawHeroCard(g, party[i], leftX, topY + i * (rowHeight + rowGap));
                    Image blinkImg = ImageLoader.load("/gf/indexImg.gf", 1);
                    // One arrow per entry in pendingSlots, placed on that party row with the same
                    // step as the cards.
                    for (int i = 0; pendingSlots != null && i < pendingSlots.length; i++)
                        g.drawImage(blinkImg, GameCanvas.instance.width - 16 + blinkPhase,
                                topY + pendingSlots[i] * (rowHeight + rowGap) + (rowHeight + rowGap) / 2,
                                Graphics.VCENTER | Graphics.LEFT);
                    break;

                case 7: // 装备界面
                    HitTester.setMode(3);
                    drawHeroEquipment(g, party[partyIndex], leftX, topY);
                    break;

                case 8: // 任务
                    drawTaskList(g, leftX, topY);
                    break;

                case 9: // 系统菜单
                    leftX = 32;
                    paintPage(g, leftX, topY);
                    break;
            }

            // Drawn after the body so the animation overlays it, and before the popup so the popup
            // stays on top.
            drawMenuAnim(g);
        }

        // Painted even when drawReady is false, so a popup stays visible while a screen is being
        // rebuilt.
        paintPopup(g);
        HitTester.paint(g);
    }

    /** 光标闪烁切换 */
    private void toggleBlink() {
        // Alternates 0 and 3; paint calls it every fourth frame, so one full cycle takes eight
        // frames.
        if (blinkPhase == 0) {
            blinkPhase = 3;
        } else {
            blinkPhase = 0;
        }
    }

    /** 绘制面板 */
    public static void drawPanel(Graphics g, int x, int y, short w, short h) {
        // Fills five nested rectangles, each inset from the previous, so the outer fills show as a
        // stepped border about five pixels wide and the last fill forms the body.
        g.setColor(0x4B4603);
        g.fillRect(x, y, w, h);
        g.setColor(0x0);
        g.drawRect(x, y, w, h);
        g.setColor(0x252917);
        g.fillRect(x + 1, y, w - 2, h);
        g.setColor(0x88936D);
        g.fillRect(x + 2, y + 1, w - 4, h - 2);
        g.setColor(0x3E3A17);
        g.fillRect(x + 3, y + 2, w - 6, h - 4);
        g.setColor(0xDCD17F);
        g.fillRect(x + 5, y + 4, w - 10, h - 8);
    }

    /** 绘制标题栏 */
    public static void drawTitleBar(Graphics g, int x, int y, int w, int h) {
        // 上半部分
        g.setColor(0xFFFBE0);
        // Fills the top half at full width, then ten rows each starting one pixel further left, so
        // the lower half juts 10 pixels left of x with a slanted edge. For h = 63 the slant covers
        // rows 31 to 40 and the solid block rows 41 to 61.
        g.fillRect(x, y, w, h / 2);
        // 下半部分左侧斜边
        for (int i = 0; i < 10; i++)
            g.drawLine(x - (i + 1), y + h / 2 + i, x + w - 1, y + h / 2 + i);
        g.fillRect(x - 10, y + h / 2 + 10, w + 10, h / 2 - 10);
        // 四角装饰像素
        g.setColor(0xB6AD72);
        // Three dots per corner; the lower two corners start at x - 10 so they follow the
        // overhanging lower half.
        g.fillRect(x + 1, y + 1, 2, 2);
        g.fillRect(x + 1, y + 4, 1, 1);
        g.fillRect(x + 4, y + 1, 1, 1);
        g.fillRect(x + w - 3, y + 1, 2, 2);
        g.fillRect(x + w - 2, y + 4, 1, 1);
        g.fillRect(x + w - 5, y + 1, 1, 1);
        g.fillRect(x - 10 + 1, y + h - 3, 2, 2);
        g.fillRect(x - 10 + 1, y + h - 5, 1, 1);
        g.fillRect(x - 10 + 4, y + h - 2, 1, 1);
        g.fillRect(x + w - 3, y + h - 3, 2, 2);
        g.fillRect(x + w - 2, y + h - 5, 1, 1);
        g.fillRect(x + w - 5, y + h - 2, 1, 1);
        // 左侧斜条纹装饰
        for (int i = 0; i < 24; i++) {
            if (i < 15 || i > 20)
                g.setColor(0xF3ECBE);
            else
                g.setColor(0xDBD37E);
            g.drawLine(x - 10 + 8, y + h / 2 - 2 - i, x - 10, y + h / 2 + 6 - i);
        }
    }

    /** 绘制英雄卡片（名字 + 属性条 + 等级/经验） */
    private void drawHeroCard(Graphics g, Walker hero, int x, int y) {
        // Lays out one hero card: portrait tag on the right, name on a pointed bar, two stat bars
        // beside the name width, and level, experience and a third value down the left. Every
        // position is worked out from x, rowHeight and rightMargin, so a card fits any height the
        // layout gives it.
        int width = GameCanvas.instance.width - x - rightMargin;

        if (GameCanvas.instance.width >= 176)
            drawTitleBar(g, x, y, width, rowHeight);

        int contentRight = GameCanvas.instance.width - rightMargin - 4;
        int barBottom = y + rowHeight - 5;

        // 角色名字区域
        int nameWidth = 44;
        // nameWidth is read before the lazy load below, so on the frame that first loads the
        // portrait it is still 44; later frames use the image width plus 4.
        if (hero.overlayImage != null)
            nameWidth = hero.overlayImage.getWidth() + 4;
        // 按需加载角色图片
        if (hero.overlayImage == null)
            hero.overlayImage = ImageLoader.load(hero.subtitle, 2);
        if (hero.overlayImage != null) {
            // The tag box starts six pixels plus the image width left of the card's right edge;
            // with x = 42, a card width of 185 and a 40 pixel portrait, tagX is 181.
            int tagX = x + width - 3 - hero.overlayImage.getWidth() - 3;
            int tagY = y + 3;

            g.setColor(0xDCD27D);
            g.fillRect(tagX, tagY + 2, GameCanvas.instance.width - tagX - 6, hero.overlayImage.getHeight() - 4);
            g.drawImage(hero.overlayImage, x + width - 3, tagY, Graphics.TOP | Graphics.RIGHT);
            // 左箭头
            int arrowX = x + 10 + 5;
            // The bar runs from the triangle's base at x + 30 to two pixels before the tag; in the
            // example above it is 181 - 2 - 72 = 107 pixels long.
            int arrowSpan = tagX - 2 - (arrowX + 15);
            g.setColor(0xDCD27D);
            g.fillTriangle(arrowX + 15, tagY + 2, arrowX + 15, tagY + 2 + (AssetUtils.fontHeight + 2), arrowX, tagY + 2 + (AssetUtils.fontHeight + 2) / 2);
            g.fillRect(arrowX + 15, tagY + 2, arrowSpan, AssetUtils.fontHeight + 2);
            g.fillRect(arrowX + 15 + arrowSpan - 2, tagY + 2, 2, hero.overlayImage.getHeight() - 4);

            // Right-aligned just left of the stat bars; on wide screens it moves left by one word
            // cell to leave room for the bar labels drawn below.
            int labelX = contentRight - nameWidth - 3 - 2;
            if (GameCanvas.instance.width >= 240)
                labelX -= wordWidth;
            AssetUtils.drawStringShadow(g, hero.label, labelX, tagY + 1, 0xFFE951, 0x212121, Graphics.TOP | Graphics.RIGHT);
        }

        // 属性条标签(宽屏)
        if (GameCanvas.instance.width >= 240) {
            // Word cells 6 and 7 label the two bars, 13 pixels apart, right-aligned against the
            // bars' left end.
            AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 6,
                    contentRight - nameWidth - 3 - 2, barBottom - 26, Graphics.TOP | Graphics.RIGHT, 0);
            AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 7,
                    contentRight - nameWidth - 3 - 2, barBottom - 13, Graphics.TOP | Graphics.RIGHT, 0);
        }

        // 属性条
        drawStatBars(g, hero, nameWidth, contentRight - nameWidth - 3, barBottom - 26);

        // 等级/经验
        int faceX = x + 3;
        // Right edge for the level, experience and third value; it is the bar column's left edge
        // less 2, moved left by a word cell on wide screens like labelX.
        int numberX = contentRight - nameWidth - 3 - 2 - 2;
        if (GameCanvas.instance.width >= 240)
            numberX -= wordWidth;
        // The level row sits one font line plus 8 pixels under the card top, below the name bar.
        int lineY = y + 3 + AssetUtils.fontHeight + 5;
        Image expImage = ImageLoader.load("/gf/exp.gf", 1);

        // Eleven lines whose left ends step left one pixel per row give a slanted band; the first
        // two rows use the edge colour and the last two also underline the icon area.
        if (GameCanvas.instance.width >= 176) {
            for (int i = 0; i < 11; i++) {
                if (i < 2) g.setColor(0xB4A170);
                else g.setColor(0xF2ECBC);
                g.drawLine(faceX + (expImage.getWidth() + 1) + 10 - i, lineY + i, numberX, lineY + i);
                if (i == 10 || i == 9) {
                    g.setColor(0xB4A170);
                    g.drawLine(faceX, lineY + i, faceX + (expImage.getWidth() + 1), lineY + i);
                }
            }
        }
        g.drawImage(ImageLoader.load("/gf/lv.gf", 1), faceX, lineY, Graphics.TOP | Graphics.LEFT);
        // statValues[0] is right-aligned one pixel inside numberX on the level row.
        AssetUtils.drawNumber(g, hero.statValues[0], numberX - 1, lineY + 2, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);

        // The experience band is 21 rows tall, ending 20 pixels above barBottom minus one, with
        // its icon drawn halfway down.
        int expY = barBottom - 20;
        if (GameCanvas.instance.width >= 176) {
            for (int i = 0; i < 21; i++) {
                if (i < 2) g.setColor(0xB4A170);
                else g.setColor(0xF2ECBC);
                g.drawLine(faceX + (expImage.getWidth() + 1) + 20 - i, expY + i, numberX, expY + i);
                if (i == 20 || i == 19) {
                    g.setColor(0xB4A170);
                    g.drawLine(faceX, expY + i, faceX + (expImage.getWidth() + 1), expY + i);
                }
            }
        }
        g.drawImage(expImage, faceX, expY + 10, Graphics.TOP | Graphics.LEFT);
        AssetUtils.drawNumber(g, hero.statValues[1], numberX - 1, expY + 2, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
        int lastY = expY + 10;
        // Cell 11 of the digit sheet is placed just left of the right-aligned third value: for 250
        // with 6 pixel digits it ends 18 pixels left of numberX.
        AssetUtils.drawGridTile(g, whiteDigits, digitWidth, digitHeight, 11,
                numberX - digitCount(hero.statValues[2]) * digitWidth, lastY + 2, Graphics.TOP | Graphics.RIGHT, 0);
        AssetUtils.drawNumber(g, hero.statValues[2], numberX - 1, lastY + 2, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
    }

    /** 绘制角色加点面板（上半角色卡片 + 下半属性） */
    private void drawHeroDetail(Graphics g, Walker hero, int x, int y) {
        // Reuses the hero card for the top half, then draws the unspent count, a four-row grid of
        // eight totals with a highlighted row, and the pending point previews. All values are read
        // from party[partyIndex], not from the hero argument, after the card is drawn.
        drawHeroCard(g, hero, x, y);

        int columnX = x;
        if (GameCanvas.instance.width >= 240)
            columnX -= 9;
        // The points row starts three pixels under the card, whose height is rowHeight.
        int rowY = y + rowHeight + 3;
        for (int i = 0; i < 11; i++) {
            if (i < 2) g.setColor(0xB4A170);
            else g.setColor(0xF2ECBC);
            g.drawLine(GameCanvas.instance.width / 2 - i, rowY + i, GameCanvas.instance.width - rightMargin, rowY + i);
            if (i == 10 || i == 9) g.setColor(0xB4A170);
            else g.setColor(0xFFFBE0);
            g.drawLine(columnX, rowY + 5 + i, GameCanvas.instance.width / 2 - 5 - i, rowY + 5 + i);
        }

        // Row height comes from the small word sheet plus 4 pixels of spacing.
        int lineH = smallWordsImage.getHeight() + 4; // 行高 = 小字高 + 间距
        AssetUtils.drawGridTile(g, smallWordsImage, smallWordWidth, smallWordHeight, 1,
                columnX, rowY, Graphics.TOP | Graphics.LEFT, 0);
        AssetUtils.drawNumber(g, party[partyIndex].currentHp, GameCanvas.instance.width - rightMargin - 1, rowY + 2,
                whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);

        // row2Y is fixed with the unwidened lineH, and only then is lineH widened by 20 on screens
        // of 240 and up, so the four grid rows spread apart while the first stays close to the
        // points row.
        int row2Y = rowY + lineH + 3;
        if (GameCanvas.instance.width >= 240)
            lineH += 20;
        Image arrowImage = ImageLoader.load("/gf/indexImg.gf", 1);
        // The box spans all four rows plus 4 pixels; the highlight fill then covers only the row
        // at subCursor.
        drawDottedBox(g, columnX, row2Y - 2, GameCanvas.instance.width - rightMargin - columnX, 4 * lineH + 4, 0xF2EBBD, 0xB6AD72);
        g.setColor(0xFFFBE0);
        g.fillRect(columnX, row2Y + lineH * subCursor, GameCanvas.instance.width - rightMargin - columnX, lineH);
        g.drawImage(arrowImage, GameCanvas.instance.width - rightMargin - 3 + blinkPhase,
                row2Y + lineH * subCursor + lineH / 2, Graphics.VCENTER | Graphics.LEFT);

        // The left column takes word cells 0 to 3 and the right column, starting at mid-screen,
        // cells 4 to 7, in the same order as the totals drawn below.
        AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 0, columnX, row2Y, Graphics.TOP | Graphics.LEFT, 0);
        AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 1, columnX, row2Y + lineH, Graphics.TOP | Graphics.LEFT, 0);
        AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 2, columnX, row2Y + lineH * 2, Graphics.TOP | Graphics.LEFT, 0);
        AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 3, columnX, row2Y + lineH * 3, Graphics.TOP | Graphics.LEFT, 0);
        AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 4, GameCanvas.instance.width >> 1, row2Y, Graphics.TOP | Graphics.LEFT, 0);
        AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 5, GameCanvas.instance.width >> 1, row2Y + lineH, Graphics.TOP | Graphics.LEFT, 0);
        AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 6, GameCanvas.instance.width >> 1, row2Y + lineH * 2, Graphics.TOP | Graphics.LEFT, 0);
        AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 7, GameCanvas.instance.width >> 1, row2Y + lineH * 3, Graphics.TOP | Graphics.LEFT, 0);

        // Values start two pixels after one word cell, so every number lines up just after its
        // label.
        int labelX = columnX + wordsImage.getWidth() / wordFrames + 2;
        AssetUtils.drawNumber(g, party[partyIndex].sumAttack(), labelX, row2Y, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        AssetUtils.drawNumber(g, party[partyIndex].sumDefense(), labelX, row2Y + lineH, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        AssetUtils.drawNumber(g, party[partyIndex].sumSpeed(), labelX, row2Y + lineH * 2, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        AssetUtils.drawNumber(g, party[partyIndex].sumLuck(), labelX, row2Y + lineH * 3, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        int labelX2 = GameCanvas.instance.width / 2 + wordsImage.getWidth() / wordFrames + 2;
        AssetUtils.drawNumber(g, party[partyIndex].sumWeight(), labelX2, row2Y, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        AssetUtils.drawNumber(g, party[partyIndex].sumCarry(), labelX2, row2Y + lineH, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        AssetUtils.drawNumber(g, party[partyIndex].sumMagic(), labelX2, row2Y + lineH * 2, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        AssetUtils.drawNumber(g, party[partyIndex].sumCharisma(), labelX2, row2Y + lineH * 3, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        // 绘制待分配的增量
        int deltaX = columnX + wordsImage.getWidth() / wordFrames + 2 + 7;
        // Each preview sits seven pixels past the value start plus the width of the total's
        // digits: with a total of 123 and 6 pixel digits it is shifted 18 pixels. The sheet cell
        // is right-anchored and the count left-anchored at that same x, so the cell sits just
        // before the count.
        Image deltaImage = ImageLoader.load("/gf/adddel.gf", 1);
        if (pendingStat0 > 0) {
            AssetUtils.drawGridTile(g, deltaImage, 7, 7, 0, deltaX + digitCount(party[partyIndex].sumAttack()) * digitWidth, row2Y - 3, Graphics.TOP | Graphics.RIGHT, 0);
            AssetUtils.drawNumber(g, pendingStat0, deltaX + digitCount(party[partyIndex].sumAttack()) * digitWidth, row2Y - 3, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (pendingStat1 > 0) {
            AssetUtils.drawGridTile(g, deltaImage, 7, 7, 0, deltaX + digitCount(party[partyIndex].sumDefense()) * digitWidth, row2Y + lineH - 3, Graphics.TOP | Graphics.RIGHT, 0);
            AssetUtils.drawNumber(g, pendingStat1, deltaX + digitCount(party[partyIndex].sumDefense()) * digitWidth, row2Y + lineH - 3, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (pendingStat2 > 0) {
            AssetUtils.drawGridTile(g, deltaImage, 7, 7, 0, deltaX + digitCount(party[partyIndex].sumSpeed()) * digitWidth, row2Y + lineH * 2 - 3, Graphics.TOP | Graphics.RIGHT, 0);
            AssetUtils.drawNumber(g, pendingStat2, deltaX + digitCount(party[partyIndex].sumSpeed()) * digitWidth, row2Y + lineH * 2 - 3, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (pendingStat3 > 0) {
            AssetUtils.drawGridTile(g, deltaImage, 7, 7, 0, deltaX + digitCount(party[partyIndex].sumLuck()) * digitWidth, row2Y + lineH * 3 - 3, Graphics.TOP | Graphics.RIGHT, 0);
            AssetUtils.drawNumber(g, pendingStat3, deltaX + digitCount(party[partyIndex].sumLuck()) * digitWidth, row2Y + lineH * 3 - 3, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        }
        // The right column repeats the placement from mid-screen, showing the pendingCost previews
        // against the right-hand totals.
        deltaX = GameCanvas.instance.width / 2 + wordsImage.getWidth() / wordFrames + 2 + 7;
        if (pendingCost0 > 0) {
            AssetUtils.drawGridTile(g, deltaImage, 7, 7, 0, deltaX + digitCount(party[partyIndex].sumWeight()) * digitWidth, row2Y - 3, Graphics.TOP | Graphics.RIGHT, 0);
            AssetUtils.drawNumber(g, pendingCost0, deltaX + digitCount(party[partyIndex].sumWeight()) * digitWidth, row2Y - 3, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (pendingCost1 > 0) {
            AssetUtils.drawGridTile(g, deltaImage, 7, 7, 0, deltaX + digitCount(party[partyIndex].sumCarry()) * digitWidth, row2Y + lineH - 3, Graphics.TOP | Graphics.RIGHT, 0);
            AssetUtils.drawNumber(g, pendingCost1, deltaX + digitCount(party[partyIndex].sumCarry()) * digitWidth, row2Y + lineH - 3, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (pendingCost2 > 0) {
            AssetUtils.drawGridTile(g, deltaImage, 7, 7, 0, deltaX + digitCount(party[partyIndex].sumMagic()) * digitWidth, row2Y + lineH * 2 - 3, Graphics.TOP | Graphics.RIGHT, 0);
            AssetUtils.drawNumber(g, pendingCost2, deltaX + digitCount(party[partyIndex].sumMagic()) * digitWidth, row2Y + lineH * 2 - 3, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (pendingCost3 > 0) {
            AssetUtils.drawGridTile(g, deltaImage, 7, 7, 0, deltaX + digitCount(party[partyIndex].sumCharisma()) * digitWidth, row2Y + lineH * 3 - 3, Graphics.TOP | Graphics.RIGHT, 0);
            AssetUtils.drawNumber(g, pendingCost3, deltaX + digitCount(party[partyIndex].sumCharisma()) * digitWidth, row2Y + lineH * 3 - 3, whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** 绘制背包面板 */
    private void drawBagPanel(Graphics g, int x, int y) {
        // Draws the gold line, sizes and paints bagList to fill the space above a two-line
        // description box, then describes the selected entry. In mode 5 it also draws the option
        // menu over the first list cell.
        drawDottedBox(g, x, y, GameCanvas.instance.width - x - rightMargin, AssetUtils.fontHeight + 2, 0xF2EBBD, 0xB6AD72);
        g.setColor(0xFF);
        g.drawString("银两：", x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        String label = "银两：";
        // The number starts right after the label's measured width and three pixels lower than the
        // text, lining the digit glyphs up with the font.
        AssetUtils.drawNumber(g, GameData.gold, x + 1 + AssetUtils.defaultFont.stringWidth(label), y + 4,
                whiteDigits, digitWidth, this.digitHeight, Graphics.TOP | Graphics.LEFT);

        // 计算物品列表行数
        int listY = y + AssetUtils.fontHeight + 2 + 3;
        int infoH = 2 * AssetUtils.fontHeight + 6;
        int optionH = 5;
        // The list gets whole rows only: with a 320 pixel screen, y = 20 and 16 pixel font, listY
        // is 41 and 320 - 41 - 38 - 5 = 236, so a 24 pixel row height gives 9 rows.
        short rows = (short)((GameCanvas.instance.height - listY - infoH - optionH) / bagList.rowHeight);
        bagList.setHeight(rows);
        bagList.setPosition(x, listY);
        bagList.setSize(GameCanvas.instance.width - x - rightMargin, bagList.rowHeight * rows + 6);

        // Columns depend on the display mode built by buildBagList: text-only cells take six
        // characters, icon cells four and icon-with-name cells seven.
        int cellSpan = 6 * GameData.charWidth;
        if (bagList.mode == 2) cellSpan = 4 * GameData.charWidth;
        else if (bagList.mode == 3) cellSpan = 7 * GameData.charWidth;
        bagList.setColumns((GameCanvas.instance.width - x - rightMargin) / cellSpan);
        // The character limit per cell is the panel width divided by the panel's own itemSpan.
        bagList.setMaxChars((GameCanvas.instance.width - x - rightMargin) / bagList.itemSpan);
        bagList.paint(g);

        // 绘制物品描述
        int panelW = GameCanvas.instance.width - x - rightMargin;
        // The description box starts three pixels below the list's final height as set above.
        int infoY = bagList.y + bagList.height + 3;
        drawDottedBox(g, x, infoY, GameCanvas.instance.width - x - rightMargin, 2 * AssetUtils.fontHeight + 2, 0xF2EBBD, 0xB6AD72);

        int noteColor = 0;
        StringBuffer buffer = new StringBuffer();
        String itemName;
        // Entries are told apart by the prefix of their list name, then selectedItem is turned
        // back into a group offset by subtracting the sizes of the groups before it.
        if ((itemName = bagList.getSelectedName()) != null && !itemName.equals("")) {
            if (itemName.startsWith("矿石")) {
                int idx = selectedItem;
                if (GameData.items != null) idx -= GameData.items.length;
                // A material code keeps quality in its last digit and the note index in the rest:
                // code 42 gives quality 2 and stuffNotes[4]. Quality 1 to 3 also picks
                // qualityColors[quality - 1].
                byte quality = (byte)(GameData.stuffs[0][idx][0] % 10);
                noteColor = EquipData.qualityColors[quality - 1];
                if (quality == 1) buffer.append("劣质");
                else if (quality == 2) buffer.append("普通");
                else if (quality == 3) buffer.append("优质");
                buffer.append("，" + GameData.stuffNotes[GameData.stuffs[0][idx][0] / 10]);
            } else if (itemName.startsWith("毛皮")) {
                // With 5 items and 3 ores, a selected index of 9 in the second group is 9 - 5 - 3
                // = 1, which is stuffs[1][1].
                int idx = selectedItem;
                if (GameData.items != null) idx -= GameData.items.length;
                if (GameData.stuffs[0] != null) idx -= GameData.stuffs[0].length;
                byte quality = (byte)(GameData.stuffs[1][idx][0] % 10);
                noteColor = EquipData.qualityColors[quality - 1];
                if (quality == 1) buffer.append("劣质");
                else if (quality == 2) buffer.append("普通");
                else if (quality == 3) buffer.append("优质");
                buffer.append("，" + GameData.stuffNotes[GameData.stuffs[1][idx][0] / 10]);
            } else if (itemName.startsWith("宝石")) {
                int idx = selectedItem;
                if (GameData.items != null) idx -= GameData.items.length;
                if (GameData.stuffs[0] != null) idx -= GameData.stuffs[0].length;
                if (GameData.stuffs[1] != null) idx -= GameData.stuffs[1].length;
                byte quality = (byte)(GameData.stuffs[2][idx][0] % 10);
                noteColor = EquipData.qualityColors[quality - 1];
                if (quality == 1) buffer.append("劣质");
                else if (quality == 2) buffer.append("普通");
                else if (quality == 3) buffer.append("优质");
                buffer.append("，" + GameData.stuffNotes[GameData.stuffs[2][idx][0] / 10]);
            } else {
                buffer.append(GameData.itemNotes[GameData.items[selectedItem][0] - 1]);
            }
        }
        // wrapLines is set only for this call and cleared straight after, so the static field
        // never holds text between frames.
        wrapLines = AssetUtils.wrapText(buffer.toString(), panelW - 4);
        drawScrollingText(g, wrapLines, x + 2, infoY + 1, panelW - 4, marqueeDelay, 2, noteColor);
        wrapLines = null;

        // 弹出选项菜单
        if (screenMode != 5 || options == null)
            return;
        // The option menu is anchored to the centre of the list's first cell, not to the selected
        // cell, and is sized for two characters per row.
        int cx = bagList.getX() + bagList.cellWidth / 2;
        int cy = bagList.getY() + bagList.rowHeight / 2;
        int px = cx - 2;
        int py = cy - 2;
        int pw = 2 * AssetUtils.defaultFont.stringWidth("字") + 4;
        ScrollText.drawFrame(g, px, py, pw, options.length * AssetUtils.fontHeight + 4, 0xDCD27D, 0x59563E, 0xB5AE71);
        g.setColor(0x0);
        Image cursor = ImageLoader.load("/gf/cursor.gf", 1);
        for (int i = 0; i < options.length; i++) {
            if (i == optionCursor && cursor != null)
                g.drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(),
                        3, px + pw + 1 + blinkPhase, py + AssetUtils.fontHeight * i,
                        Graphics.TOP | Graphics.LEFT);
            g.drawString(options[i], px + 2, py + 2 + AssetUtils.fontHeight * i,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** 绘制英雄装备界面 */
    private void drawHeroEquipment(Graphics g, Walker hero, int x, int y) {
        // Draws the slot grid with equipped icons, the selected slot outline, four totals with a
        // change preview in mode 7, the slot's candidate list and a name box. Any exception during
        // drawing is printed and skipped, so the popup and HitTester are still painted this frame.
        try {
            int width = GameCanvas.instance.width - x - rightMargin;
            // The grid is four rows of cellSize plus 3, so rowH / 4 is the step between cells in
            // both directions.
            int rowH = 4 * (ActionPanel.cellSize + 3);
            if (GameCanvas.instance.width >= 176)
                drawTitleBar(g, x, y, width, rowH + 2);
            // 头像区域
            int slotX = x;
            if (GameCanvas.instance.width >= 240)
                slotX = x + 15;
            int slotY = y + 2;
            if (hero.overlayImage != null)
                g.drawImage(hero.overlayImage, slotX, slotY, Graphics.TOP | Graphics.LEFT);
            // 绘制8个装备槽位
            fillPanel(g, slotX, slotY + (rowH / 4) * 2, ActionPanel.cellSize, ActionPanel.cellSize);
            fillPanel(g, slotX, slotY + (rowH / 4) * 3, ActionPanel.cellSize, ActionPanel.cellSize);
            fillPanel(g, slotX + rowH / 4, slotY + (rowH / 4) * 2, ActionPanel.cellSize, ActionPanel.cellSize);
            fillPanel(g, slotX + rowH / 4, slotY + (rowH / 4) * 3, ActionPanel.cellSize, ActionPanel.cellSize);
            fillPanel(g, slotX + (rowH / 4) * 2, slotY, ActionPanel.cellSize, ActionPanel.cellSize);
            fillPanel(g, slotX + (rowH / 4) * 2, slotY + rowH / 4, ActionPanel.cellSize, ActionPanel.cellSize);
            fillPanel(g, slotX + (rowH / 4) * 2, slotY + (rowH / 4) * 2, ActionPanel.cellSize, ActionPanel.cellSize);
            fillPanel(g, slotX + (rowH / 4) * 2, slotY + (rowH / 4) * 3, ActionPanel.cellSize, ActionPanel.cellSize);

            Image emptySlot = null;
            // The fixed eight-cell sheet is loaded only in display mode 1; other modes draw each
            // item's own icon instead.
            if (Config.pansShowType == 1)
                emptySlot = ImageLoader.load("/gf/equip_icon.gf", 1);
            // 绘制8个装备图标：槽位0~3位于前两列下半部，4~7位于第三列
            for (int s = 0; s < 8; s++) {
                // Slots 0 and 1 sit in column 0 and slots 2 and 3 in column 1, both on rows 2 and
                // 3; slots 4 to 7 fill column 2 top to bottom. For example slot 3 is column 1, row
                // 3 and slot 5 is column 2, row 1.
                int col = s < 2 ? 0 : (s < 4 ? 1 : 2);
                int row = s < 4 ? 2 + s % 2 : s - 4;
                if (hero.members[s] == null) continue;
                if (Config.pansShowType > 1) {
                    // iconRefs holds a 1-based sheet index and a 1-based cell per equipment id;
                    // iconPaths gives each sheet's path and its cell width and height as strings.
                    int pathIdx = EquipData.iconRefs[hero.members[s].id - 1][0] - 1;
                    Image img = ImageLoader.load(EquipData.iconPaths[pathIdx][0], 1);
                    int cellW = Integer.parseInt(EquipData.iconPaths[pathIdx][1]);
                    int cellH = Integer.parseInt(EquipData.iconPaths[pathIdx][2]);
                    int iconIdx = EquipData.iconRefs[hero.members[s].id - 1][1] - 1;
                    AssetUtils.drawGridTile(g, img, cellW, cellH, iconIdx,
                            slotX + col * (rowH / 4) + ActionPanel.cellSize / 2,
                            slotY + row * (rowH / 4) + ActionPanel.cellSize / 2,
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                } else {
                    AssetUtils.drawGridTile(g, emptySlot, ActionPanel.cellSize, ActionPanel.cellSize, s,
                            slotX + col * (rowH / 4) + ActionPanel.cellSize / 2,
                            slotY + row * (rowH / 4) + ActionPanel.cellSize / 2,
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
            // 选中框
            if (screenMode == 6 || screenMode == 7) {
                // Mode 6 shows the pulsing outline on the slot being chosen; mode 7 keeps a steady
                // frame on it while a replacement is picked.
                switch (slotIndex) {
                    case 0:
                        if (screenMode == 6)
                            drawSelectOutline(g, slotX, slotY + (rowH / 4) * 2, ActionPanel.cellSize, ActionPanel.cellSize);
                        else
                            drawFrameOutline(g, slotX, slotY + (rowH / 4) * 2, ActionPanel.cellSize, ActionPanel.cellSize);
                        break;
                    case 1:
                        if (screenMode == 6)
                            drawSelectOutline(g, slotX, slotY + (rowH / 4) * 3, ActionPanel.cellSize, ActionPanel.cellSize);
                        else
                            drawFrameOutline(g, slotX, slotY + (rowH / 4) * 3, ActionPanel.cellSize, ActionPanel.cellSize);
                        break;
                    case 2:
                        if (screenMode == 6)
                            drawSelectOutline(g, slotX + rowH / 4, slotY + (rowH / 4) * 2, ActionPanel.cellSize, ActionPanel.cellSize);
                        else
                            drawFrameOutline(g, slotX + rowH / 4, slotY + (rowH / 4) * 2, ActionPanel.cellSize, ActionPanel.cellSize);
                        break;
                    case 3:
                        if (screenMode == 6)
                            drawSelectOutline(g, slotX + rowH / 4, slotY + (rowH / 4) * 3, ActionPanel.cellSize, ActionPanel.cellSize);
                        else
                            drawFrameOutline(g, slotX + rowH / 4, slotY + (rowH / 4) * 3, ActionPanel.cellSize, ActionPanel.cellSize);
                        break;
                    case 4:
                        if (screenMode == 6)
                            drawSelectOutline(g, slotX + (rowH / 4) * 2, slotY, ActionPanel.cellSize, ActionPanel.cellSize);
                        else
                            drawFrameOutline(g, slotX + (rowH / 4) * 2, slotY, ActionPanel.cellSize, ActionPanel.cellSize);
                        break;
                    case 5:
                        if (screenMode == 6)
                            drawSelectOutline(g, slotX + (rowH / 4) * 2, slotY + rowH / 4, ActionPanel.cellSize, ActionPanel.cellSize);
                        else
                            drawFrameOutline(g, slotX + (rowH / 4) * 2, slotY + rowH / 4, ActionPanel.cellSize, ActionPanel.cellSize);
                        break;
                    case 6:
                        if (screenMode == 6)
                            drawSelectOutline(g, slotX + (rowH / 4) * 2, slotY + (rowH / 4) * 2, ActionPanel.cellSize, ActionPanel.cellSize);
                        else
                            drawFrameOutline(g, slotX + (rowH / 4) * 2, slotY + (rowH / 4) * 2, ActionPanel.cellSize, ActionPanel.cellSize);
                        break;
                    case 7:
                        if (screenMode == 6)
                            drawSelectOutline(g, slotX + (rowH / 4) * 2, slotY + (rowH / 4) * 3, ActionPanel.cellSize, ActionPanel.cellSize);
                        else
                            drawFrameOutline(g, slotX + (rowH / 4) * 2, slotY + (rowH / 4) * 3, ActionPanel.cellSize, ActionPanel.cellSize);
                        break;
                }
            }
            // 绘制属性标签
            int infoX = slotX + (rowH / 4) * 3 + 2;
            // The totals column starts two pixels right of the third grid column and runs to five
            // pixels short of the screen edge.
            g.setColor(0xDCD27D);
            g.fillRect(infoX, slotY, GameCanvas.instance.width - infoX - 5, rowH - 2 * (slotY - y));
            if (GameCanvas.instance.width >= 176) {
                for (int i = 0; i < 4; i++)
                    for (int j = 0; j < 11; j++) {
                        if (j < 2) g.setColor(0xB4A170);
                        else g.setColor(0xF2ECBC);
                        g.drawLine(infoX + 5 + wordWidth + 15 - j, slotY + j + i * (rowH / 4), GameCanvas.instance.width - rightMargin, slotY + j + i * (rowH / 4));
                        if (j == 10 || j == 9) g.setColor(0xB4A170);
                        else g.setColor(0xFFFBE0);
                        g.drawLine(infoX, slotY + 5 + j + i * (rowH / 4), infoX + 5 + wordWidth + 10 - j, slotY + 5 + j + i * (rowH / 4));
                    }
            }
            // Rows show word cells 6, 7, 4 and 5, matched by the sumMagic, sumCharisma, sumWeight
            // and sumCarry totals below.
            AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 6, infoX, slotY, Graphics.TOP | Graphics.LEFT, 0);
            AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 7, infoX, slotY + rowH / 4, Graphics.TOP | Graphics.LEFT, 0);
            AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 4, infoX, slotY + (rowH / 4) * 2, Graphics.TOP | Graphics.LEFT, 0);
            AssetUtils.drawGridTile(g, wordsImage, wordWidth, wordHeight, 5, infoX, slotY + (rowH / 4) * 3, Graphics.TOP | Graphics.LEFT, 0);
            // 绘制总属性值
            AssetUtils.drawNumber(g, hero.sumMagic(), GameCanvas.instance.width - rightMargin - 1, slotY + 2, whiteDigits, this.digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
            AssetUtils.drawNumber(g, hero.sumCharisma(), GameCanvas.instance.width - rightMargin - 1, slotY + 2 + rowH / 4, whiteDigits, this.digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
            AssetUtils.drawNumber(g, hero.sumWeight(), GameCanvas.instance.width - rightMargin - 1, slotY + 2 + (rowH / 4) * 2, whiteDigits, this.digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
            AssetUtils.drawNumber(g, hero.sumCarry(), GameCanvas.instance.width - rightMargin - 1, slotY + 2 + (rowH / 4) * 3, whiteDigits, this.digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);

            // === 装备变更预览：显示当前槽位装备与所选物品的属性差值 ===
            if (screenMode == 7) {
                // The four bonuses of the current item are compared row by row with the chosen
                // candidate; an empty slot counts as zero.
                short oldAtt = 0, oldDef = 0, oldSpd = 0, oldLuck = 0;
                if (hero.members[slotIndex] != null) oldAtt = (short) hero.members[slotIndex].healthBonus();
                if (hero.members[slotIndex] != null) oldDef = (short) hero.members[slotIndex].mpBonus();
                if (hero.members[slotIndex] != null) oldSpd = (short) hero.members[slotIndex].attackBonus();
                if (hero.members[slotIndex] != null) oldLuck = (short) hero.members[slotIndex].defenseBonus();

                short diffAtt = 0, diffDef = 0, diffSpd = 0, diffLuck = 0;
                short newId;
                // A selected id of 0 is the unequip entry buildSlotList puts first, so it is
                // handled by the else branch. Other ids are looked up in the bag by slotId, not by
                // list position.
                if ((newId = slotLists[slotIndex].getSelectedId()) != 0) {
                    int index = -1;
                    for (int i = 0; GameData.bag != null && GameData.bag[slotIndex] != null && i < GameData.bag[slotIndex].length; i++)
                        if (GameData.bag[slotIndex][i].slotId == newId) { index = i; break; }
                    if (GameData.bag[slotIndex][index] != null) {
                        EquipData ed = GameData.bag[slotIndex][index];
                        short newAtt = (short) ed.healthBonus();
                        short newDef = (short) ed.mpBonus();
                        short newSpd = (short) ed.attackBonus();
                        short newLuck = (short) ed.defenseBonus();
                        diffAtt = (short)(newAtt - oldAtt);
                        diffDef = (short)(newDef - oldDef);
                        diffSpd = (short)(newSpd - oldSpd);
                        diffLuck = (short)(newLuck - oldLuck);
                    }
                } else {
                    // Unequipping shows the current bonuses as losses: a bonus of 12 appears as
                    // -12.
                    diffAtt = (short)-oldAtt;
                    diffDef = (short)-oldDef;
                    diffSpd = (short)-oldSpd;
                    diffLuck = (short)-oldLuck;
                }
                // 正值前绘制图标，差值用红色数字
                Image arrow = ImageLoader.load("/gf/adddel.gf", 1);
                // Positive changes get the sheet cell just left of their digits; every non-zero
                // change is drawn in red, e.g. new 20 against old 12 shows the cell and 8.
                int cornerX = GameCanvas.instance.width - rightMargin - 1;
                if (diffAtt != 0) {
                    if (diffAtt > 0)
                        AssetUtils.drawGridTile(g, arrow, 7, 7, 0, cornerX - digitCount(diffAtt) * digitWidth, slotY + 11, Graphics.TOP | Graphics.RIGHT, 0);
                    AssetUtils.drawNumber(g, diffAtt, cornerX, slotY + 11, redDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
                }
                if (diffDef != 0) {
                    if (diffDef > 0)
                        AssetUtils.drawGridTile(g, arrow, 7, 7, 0, cornerX - digitCount(diffDef) * digitWidth, slotY + 11 + rowH / 4, Graphics.TOP | Graphics.RIGHT, 0);
                    AssetUtils.drawNumber(g, diffDef, cornerX, slotY + 11 + rowH / 4, redDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
                }
                if (diffSpd != 0) {
                    if (diffSpd > 0)
                        AssetUtils.drawGridTile(g, arrow, 7, 7, 0, cornerX - digitCount(diffSpd) * digitWidth, slotY + 11 + (rowH / 4) * 2, Graphics.TOP | Graphics.RIGHT, 0);
                    AssetUtils.drawNumber(g, diffSpd, cornerX, slotY + 11 + (rowH / 4) * 2, redDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
                }
                if (diffLuck != 0) {
                    if (diffLuck > 0)
                        AssetUtils.drawGridTile(g, arrow, 7, 7, 0, cornerX - digitCount(diffLuck) * digitWidth, slotY + 11 + (rowH / 4) * 3, Graphics.TOP | Graphics.RIGHT, 0);
                    AssetUtils.drawNumber(g, diffLuck, cornerX, slotY + 11 + (rowH / 4) * 3, redDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
                }
            }

            // === 可选装备列表 ===
            int listX = x;
            if (GameCanvas.instance.width >= 240)
                listX -= 9;
            int listY = y + rowH + 3;
            // Leaves room for a two-line box under the list; rows are whole multiples of the
            // panel's row height.
            short listRows = (short)((GameCanvas.instance.height - listY - 2 * AssetUtils.fontHeight - 6 - 5) / slotLists[slotIndex].rowHeight);
            slotLists[slotIndex].setHeight(listRows);
            slotLists[slotIndex].setPosition(listX, listY);
            slotLists[slotIndex].setSize(GameCanvas.instance.width - listX - rightMargin, slotLists[slotIndex].rowHeight * listRows + 6);
            int cellSpan = 6 * GameData.charWidth;
            // In this list the icon-only mode uses two-character cells, narrower than in the bag
            // and skill lists.
            if (slotLists[slotIndex].mode == 2) cellSpan = 2 * GameData.charWidth;
            else if (slotLists[slotIndex].mode == 3) cellSpan = 7 * GameData.charWidth;
            slotLists[slotIndex].setColumns((GameCanvas.instance.width - listX - rightMargin) / cellSpan);
            slotLists[slotIndex].setMaxChars((GameCanvas.instance.width - listX - rightMargin) / slotLists[slotIndex].itemSpan);
            slotLists[slotIndex].paint(g);

            // === 底部信息区域：显示装备名称 ===
            int infoY = slotLists[slotIndex].y + slotLists[slotIndex].height + 3;
            // listW narrows the wrap width by two pixels so text stays inside the box borders.
            short listW = (short)(GameCanvas.instance.width - rightMargin - listX);
            drawDottedBox(g, listX, infoY, GameCanvas.instance.width - rightMargin - listX, 2 * AssetUtils.fontHeight + 2, 0xF2EBBD, 0xB6AD72);
            g.setColor(0x0);
            switch (screenMode) {
                case 6: { // 选择装备槽
                    String label = "";
                    int iconColor;
                    // An occupied slot shows its item name in its quality colour; an empty slot
                    // shows the placeholder label for that slot number.
                    if (hero.members[slotIndex] != null) {
                        label = hero.members[slotIndex].getName();
                        iconColor = EquipData.qualityColors[hero.members[slotIndex].quality - 1];
                    } else {
                        switch (slotIndex) {
                            case 0: label = "武器(无)"; break;
                            case 1: label = "衣服(无)"; break;
                            case 2: label = "帽子(无)"; break;
                            case 3: label = "鞋子(无)"; break;
                            case 4: label = "项链(无)"; break;
                            case 5: label = "戒指(无)"; break;
                            case 6: label = "护手(无)"; break;
                            case 7: label = "腰带(无)"; break;
                        }
                        iconColor = 0;
                    }
                    wrapLines = AssetUtils.wrapText(label, listW - 2);
                    drawScrollingText(g, wrapLines, listX + 1,
                            infoY + 1, listW - 2, marqueeDelay, 2, iconColor);
                    wrapLines = null;
                    break;
                }
                case 7: { // 选择装备
                    StringBuffer buffer = new StringBuffer();
                    int iconColor = 0;
                    short newId;
                    // The candidate is again found by slotId; the unequip entry names the item
                    // that would be removed.
                    if ((newId = slotLists[slotIndex].getSelectedId()) != 0) {
                        int index = -1;
                        for (int i = 0; GameData.bag != null && GameData.bag[slotIndex] != null && i < GameData.bag[slotIndex].length; i++)
                            if (GameData.bag[slotIndex][i].slotId == newId) { index = i; break; }
                        buffer.append(GameData.bag[slotIndex][index].getName());
                        iconColor = EquipData.qualityColors[GameData.bag[slotIndex][index].quality - 1];
                    } else {
                        buffer.append("卸下该装备：");
                        if (hero.members[slotIndex] != null) {
                            buffer.append(hero.members[slotIndex].getName());
                            iconColor = EquipData.qualityColors[hero.members[slotIndex].quality - 1];
                        }
                    }
                    wrapLines = AssetUtils.wrapText(buffer.toString(), listW - 2);
                    drawScrollingText(g, wrapLines, listX + 1,
                            infoY + 1, listW - 2, marqueeDelay, 2, iconColor);
                    wrapLines = null;
                    break;
                }
            }
        } catch (Exception e1) {
            // Printing the trace and returning leaves the rest of the frame to be drawn normally.
            e1.printStackTrace();
        }
    }

    /** 绘制英雄技能界面 */
    private void drawHeroSkillCard(Graphics g, Walker hero, int x, int y) {
        // Draws the hero header, the skill-point row and skillList sized to the remaining height,
        // then the detail list or description box and the bottom hint for the current mode. Errors
        // are printed and drawing continues with the popup.
        try {
            int cardH = 50;
            if (hero.overlayImage != null)
                cardH = hero.overlayImage.getHeight() + 8;
            int width = GameCanvas.instance.width - x - rightMargin;
            // 标题栏
            if (GameCanvas.instance.width >= 176)
                drawTitleBar(g, x, y, width, cardH);
            // 角色图片与名字
            if (hero.overlayImage != null) {
                int tagX = x + width - 3 - hero.overlayImage.getWidth() - 3;
                int tagY = y + 3;
                g.setColor(0xDCD27D);
                g.fillRect(tagX, tagY + 2, GameCanvas.instance.width - tagX - 6, hero.overlayImage.getHeight() - 4);
                g.drawImage(hero.overlayImage, x + width - 3, tagY, Graphics.TOP | Graphics.RIGHT);
                // 左箭头
                int arrowX = x + 10 + 5;
                int arrowSpan = tagX - 2 - (arrowX + 15);
                g.setColor(0xDCD27D);
                g.fillTriangle(arrowX + 15, tagY + 2, arrowX + 15, tagY + 2 + (AssetUtils.fontHeight + 2), arrowX, tagY + 2 + (AssetUtils.fontHeight + 2) / 2);
                g.fillRect(arrowX + 15, tagY + 2, arrowSpan, AssetUtils.fontHeight + 2);
                g.fillRect(arrowX + 15 + arrowSpan - 2, tagY + 2, 2, hero.overlayImage.getHeight() - 4);
                // The name is centred between the card's left edge and the portrait tag.
                int labelX = x + (tagX - x) / 2;
                AssetUtils.drawStringShadow(g, hero.label, labelX, tagY + 3, 0xFFE951, 0x212121, Graphics.TOP | Graphics.HCENTER);
            }
            // 标签行
            int columnX = x;
            if (GameCanvas.instance.width >= 240) columnX -= 9;
            int rowY = y + cardH + 5;
            for (int i = 0; i < 11; i++) {
                if (i < 2) g.setColor(0xB4A170);
                else g.setColor(0xF2ECBC);
                g.drawLine(GameCanvas.instance.width / 2 - i, rowY + i, GameCanvas.instance.width - rightMargin, rowY + i);
                if (i == 10 || i == 9) g.setColor(0xB4A170);
                else g.setColor(0xFFFBE0);
                g.drawLine(columnX, rowY + 5 + i, GameCanvas.instance.width / 2 - 5 - i, rowY + 5 + i);
            }
            AssetUtils.drawGridTile(g, smallWordsImage, smallWordWidth, smallWordHeight, 0,
                    columnX, rowY, Graphics.TOP | Graphics.LEFT, 0);
            AssetUtils.drawNumber(g, party[partyIndex].skillPoints, GameCanvas.instance.width - rightMargin - 1, rowY + 2,
                    whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
            // 绘制技能列表
            int listY = rowY + 16;
            // Whole rows that fit between the list top and one hint line plus 6 pixels.
            short listH = (short)((GameCanvas.instance.height - listY - AssetUtils.fontHeight - 6) / skillList.rowHeight);
            skillList.setPosition(columnX, listY);
            skillList.setHeight(listH);
            skillList.setSize(GameCanvas.instance.width - columnX - rightMargin, skillList.rowHeight * listH + 6);
            int cellSpan = 6 * GameData.charWidth;
            if (skillList.mode == 2) cellSpan = 4 * GameData.charWidth;
            else if (skillList.mode == 3) cellSpan = 7 * GameData.charWidth;
            skillList.setColumns((GameCanvas.instance.width - columnX - rightMargin) / cellSpan);
            skillList.setMaxChars((GameCanvas.instance.width - columnX - rightMargin) / skillList.itemSpan);
            skillList.paint(g);
            // 底部提示
            if (screenMode == 1) { // 技能列表
                // For a fixed set of Config.model strings the hint names the soft keys the other
                // way round; the two texts differ only in which soft key confirms and which
                // returns.
                if (!Config.model.equals("E2") && !Config.model.equals("E398") && !Config.model.equals("L6") && !Config.model.equals("L7") && !Config.model.equals("K1") && !Config.model.equals("V8")) {
                    GameData.drawHint(g, "按中间键或左软键查看“技能详细信息”，右软键返回",
                            textX, GameCanvas.instance.height - AssetUtils.fontHeight - 4, GameCanvas.instance.width - 2 * textX, 0xFF, 0, 0);
                } else {
                    GameData.drawHint(g, "按中间键或右软键查看“技能详细信息”，左软键返回",
                            textX, GameCanvas.instance.height - AssetUtils.fontHeight - 4, GameCanvas.instance.width - 2 * textX, 0xFF, 0, 0);
                }
            } else if (screenMode == 3) { // 技能详情覆盖在列表位置
                // The detail list copies skillList's row height, row count, position and size, so
                // it exactly covers the list, in a single column.
                skillDetailList.setRowHeight(skillList.rowHeight);
                skillDetailList.setHeight(skillList.rowCount);
                skillDetailList.setPosition(skillList.x, skillList.y);
                skillDetailList.setSize(skillList.width, skillList.height);
                skillDetailList.setColumns(1);
                skillDetailList.setMaxChars((GameCanvas.instance.width - columnX - rightMargin) / skillDetailList.itemSpan);
                skillDetailList.paint(g);
                if (!Config.model.equals("E2") && !Config.model.equals("E398") && !Config.model.equals("L6") && !Config.model.equals("L7") && !Config.model.equals("K1") && !Config.model.equals("V8")) {
                    GameData.drawHint(g, "按中间键或左软键“升级技能”，右软键返回",
                            textX, GameCanvas.instance.height - AssetUtils.fontHeight - 4, GameCanvas.instance.width - 2 * textX, 0xFF, 0, 0);
                } else {
                    GameData.drawHint(g, "按中间键或右软键“升级技能”，左软键返回",
                            textX, GameCanvas.instance.height - AssetUtils.fontHeight - 4, GameCanvas.instance.width - 2 * textX, 0xFF, 0, 0);
                }
            } else if (screenMode == 2) { // 说明文字
                // The box uses the detail list's rectangle, so buildSkillDetail must have run
                // before this mode is reached.
                if (hintLines != null) {
                    g.setColor(0xFFFBE0);
                    g.fillRect(skillDetailList.x, skillDetailList.y, skillDetailList.width, skillDetailList.height);
                    g.setColor(0xFF0000);
                    for (int i = 0; i < hintLines.length; i++)
                        g.drawString(hintLines[i], skillDetailList.x + 4, skillDetailList.y + i * AssetUtils.fontHeight, Graphics.TOP | Graphics.LEFT);
                }
                if (!Config.model.equals("E2") && !Config.model.equals("E398") && !Config.model.equals("L6") && !Config.model.equals("L7") && !Config.model.equals("K1") && !Config.model.equals("V8")) {
                    GameData.drawHint(g, "按中间键或左软键继续，右软键返回",
                            textX, GameCanvas.instance.height - AssetUtils.fontHeight - 4, GameCanvas.instance.width - 2 * textX, 0xFF, 0, 0);
                } else {
                    GameData.drawHint(g, "按中间键或右软键继续，左软键返回",
                            textX, GameCanvas.instance.height - AssetUtils.fontHeight - 4, GameCanvas.instance.width - 2 * textX, 0xFF, 0, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 绘制任务列表/详情 */
    private void drawTaskList(Graphics g, int x, int y) {
        // List mode shows a window of task names with the selected row highlighted; detail mode
        // shows the selected task's text, wrapped once and paged by GameData.
        int width = GameCanvas.instance.width - x - rightMargin;
        int innerX = x + 3;

        if (pageMode == 0) { // 任务列表
            HitTester.setMode(3);
            int rowH = AssetUtils.fontHeight + 2 + 3;
            // With a 320 pixel screen, 16 pixel font and y = 20, rows are 21 pixels high and (320
            // - 16 - 6 - 20) / 21 = 13 rows are visible.
            visibleTaskRows = (byte)((GameCanvas.instance.height - AssetUtils.fontHeight - 6 - y) / rowH);

            if (GameCanvas.instance.width >= 240) {
                innerX = x + 10;
                drawTitleBar(g, x, y, width, visibleTaskRows * rowH);
            } else {
                drawDottedBox(g, x, y, GameCanvas.instance.width - rightMargin - x, visibleTaskRows * rowH, 0xFFFBE0, 0xB6AD72);
            }

            if (taskNames == null) {
                g.setColor(0xFF);
                g.drawString("当前无任务", GameCanvas.instance.width / 2,
                        GameCanvas.instance.height / 2 - AssetUtils.fontHeight / 2,
                        Graphics.TOP | Graphics.HCENTER);
                return;
            }

            for (int i = 0; i < visibleTaskRows; i++) {
                // Rows past the last task are left empty, so a short list leaves blank space in
                // the box.
                if (taskScroll + i < taskNames.length) {
                    Image arrowImage = ImageLoader.load("/gf/indexImg.gf", 1);
                    if (taskScroll + i == taskIndex) {
                        // 选中行
                        g.setColor(0xF2EBBD);
                        g.fillRect(innerX + 15, y + 3 + rowH * i, GameCanvas.instance.width - rightMargin - 3 - (innerX + 15), rowH - 3);
                        g.fillTriangle(innerX + 15, y + 3 + rowH * i,
                                innerX + 15, y + 3 + rowH * i + (AssetUtils.fontHeight + 2),
                                innerX, y + 3 + rowH * i + (AssetUtils.fontHeight + 2) / 2);
                        AssetUtils.drawStringShadow(g, taskNames[taskScroll + i], innerX + 2 + 15,
                                y + 3 + 1 + rowH * i, 0xFFE951, 0x0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(arrowImage, GameCanvas.instance.width - rightMargin - 3 + blinkPhase,
                                y + 3 + rowH * i + rowH / 2, Graphics.VCENTER | Graphics.LEFT);
                    } else {
                        // 非选中行
                        g.setColor(0xDCD27D);
                        g.fillRect(innerX + 15, y + 3 + rowH * i, GameCanvas.instance.width - rightMargin - 3 - (innerX + 15), rowH - 3);
                        g.fillTriangle(innerX + 15, y + 3 + rowH * i,
                                innerX + 15, y + 3 + rowH * i + (AssetUtils.fontHeight + 2),
                                innerX, y + 3 + rowH * i + (AssetUtils.fontHeight + 2) / 2);
                        g.setColor(0xFF);
                        g.drawString(taskNames[taskScroll + i], innerX + 2 + 15,
                                y + 3 + 1 + rowH * i, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            if (!Config.model.equals("E2") && !Config.model.equals("E398") && !Config.model.equals("L6") && !Config.model.equals("L7") && !Config.model.equals("K1") && !Config.model.equals("V8")) {
                GameData.drawHint(g, "按中间键或左软键查看“任务详细信息”，右软键返回",
                        textX, GameCanvas.instance.height - AssetUtils.fontHeight - 4, GameCanvas.instance.width - 2 * textX, 0xFF, 0, 0);
            } else {
                GameData.drawHint(g, "按中间键或右软键查看“任务详细信息”，左软键返回",
                        textX, GameCanvas.instance.height - AssetUtils.fontHeight - 4, GameCanvas.instance.width - 2 * textX, 0xFF, 0, 0);
            }
        } else if (pageMode == 1) { // 任务详情
            HitTester.setMode(2);
            drawDottedBox(g, rightMargin, y, GameCanvas.instance.width - 2 * rightMargin,
                    GameCanvas.instance.height - AssetUtils.fontHeight - y - 6, 0xFFFBE0, 0xB6AD72);
            int localX = x;
            int localY = y;
            if (detailLines == null) {
                // Wrapped to the space right of localX and paged once; later frames only redraw
                // the cached lines.
                detailLines = AssetUtils.wrapText(taskDetails[taskIndex], GameCanvas.instance.width - localX - rightMargin);
                GameData.computePaging(detailLines.length, GameCanvas.instance.height - localY - AssetUtils.fontHeight);
            }
            GameData.drawPagedText(g, detailLines, localX, localY, 0xFF);
        }
    }

    /** 绘制两条属性条 */
    private void drawStatBars(Graphics g, Walker hero, int w, int x, int y) {
        // Bar lengths scale the current value by the total: with w = 44, 30 against a total of 60
        // gives 30 * 42 / 60 = 21 pixels. A total of zero would make this integer division throw,
        // so both totals are expected to be positive.
        short hpBar = (short)(hero.statValues[3] * (w - 2) / hero.sumMagic());
        short mpBar = (short)(hero.statValues[5] * (w - 2) / hero.sumCharisma());

        int leftX0 = x;
        int topA = y + 8;
        int leftX1 = x;
        int topB = y + 24;

        // 绘制条框和背景
        g.setColor(0x360100);
        // A short slash is drawn above the middle of each bar, between the current value and the
        // total drawn below.
        g.drawLine(x + w / 2 - 2, y + 6, x + w / 2 + 2, y + 2);
        g.drawLine(x + w / 2 - 2, y + 19, x + w / 2 + 2, y + 15);
        g.setColor(0x0);
        for (int i = 0; i < 5; i++)
            g.drawLine(leftX0 - i, topA + i, leftX0 - i + w + 4, topA + i);
        g.drawRect(leftX0, topA + 1, w, 3);
        for (int i = 0; i < 5; i++)
            g.drawLine(leftX1 - i, topB + i, leftX1 - i + w + 4, topB + i);
        g.drawRect(leftX1, topB + 1, w, 3);

        if (hpBar > 0) {
            g.setColor(0xCD5520);
            g.drawLine(leftX0 + 1, topA + 1, leftX0 + 1 + hpBar, topA + 1);
            g.setColor(0xCD5510);
            g.drawLine(leftX0 + 1, topA + 2, leftX0 + 1 + hpBar, topA + 2);
            g.setColor(0xCD5500);
            g.drawLine(leftX0 + 1, topA + 3, leftX0 + 1 + hpBar, topA + 3);
        }
        if (mpBar > 0) {
            g.setColor(0x378BD3);
            g.drawLine(leftX1 + 1, topB + 1, leftX1 + 1 + mpBar, topB + 1);
            g.setColor(0x378B11);
            g.drawLine(leftX1 + 1, topB + 2, leftX1 + 1 + mpBar, topB + 2);
            g.setColor(0x378B00);
            g.drawLine(leftX1 + 1, topB + 3, leftX1 + 1 + mpBar, topB + 3);
        }

        // 数值
        AssetUtils.drawNumber(g, hero.statValues[3], x + w / 2 - 3, y,
                redDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
        AssetUtils.drawNumber(g, hero.sumMagic(), x + w, y,
                whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
        AssetUtils.drawNumber(g, hero.statValues[5], x + w / 2 - 3, y + 16,
                redDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
        AssetUtils.drawNumber(g, hero.sumCharisma(), x + w, y + 16,
                whiteDigits, digitWidth, digitHeight, Graphics.TOP | Graphics.RIGHT);
    }

    /** 填充面板(装备槽位背景) */
    private static void fillPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xCECFAD);
        g.fillRect(x, y, w, h);
        g.setColor(0xCECF00);
        g.drawRect(x, y, w, h);
    }

    /** 绘制闪烁选中框 */
    private void drawSelectOutline(Graphics g, int x, int y, int w, int h) {
        // Two outlines, the outer one a pixel wider, are pushed outward by blinkPhase on each
        // side, so the frame grows by 3 pixels and back as the cursor blinks.
        g.setColor(0xFF00);
        g.drawRect(x - blinkPhase, y - blinkPhase, w + blinkPhase * 2, h + blinkPhase * 2);
        g.drawRect(x - 1 - blinkPhase, y - 1 - blinkPhase, w + 2 + blinkPhase * 2, h + 2 + blinkPhase * 2);
    }

    /** 绘制框外边线 */
    private static void drawFrameOutline(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFF00);
        g.drawRect(x, y, w, h);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);
    }

    /** 绘制菜单动画 */
    private void drawMenuAnim(Graphics g) {
        // The animation is created on first use and kept; it is painted and then stepped with the
        // values the input methods set.
        if (screenState > 0 && screenState < 10) {
            if (menuAnim == null) {
                menuAnim = new Animation();
                menuAnim.load("/av/menuAni/mani.av");
                menuAnim.x = 0;
                menuAnim.y = 0;
            }
            menuAnim.paint(g);
            menuAnim.playTo(animTarget, animStep);
        }
    }

    /** 绘制上下装饰条纹(宽屏时) */
    private static void drawTopBanner(Graphics g) {
        // Draws the stripe image four times meeting at the horizontal centre: mirrored to the left
        // and plain to the right along the top, and rotated copies anchored to the bottom edge.
        Image tiaowen = ImageLoader.load("/gf/tiaowen.gf", 1);
        if (tiaowen != null) {
            g.drawRegion(tiaowen, 0, 0, tiaowen.getWidth(), tiaowen.getHeight(),
                    Sprite.TRANS_MIRROR, GameCanvas.instance.width >> 1, 0,
                    Graphics.TOP | Graphics.RIGHT);
            g.drawImage(tiaowen, GameCanvas.instance.width >> 1, 0,
                    Graphics.TOP | Graphics.LEFT);
            g.drawRegion(tiaowen, 0, 0, tiaowen.getWidth(), tiaowen.getHeight(),
                    Sprite.TRANS_MIRROR_ROT180, GameCanvas.instance.width >> 1,
                    GameCanvas.instance.height, Graphics.LEFT | Graphics.BOTTOM);
            g.drawRegion(tiaowen, 0, 0, tiaowen.getWidth(), tiaowen.getHeight(),
                    Sprite.TRANS_ROT180, GameCanvas.instance.width >> 1,
                    GameCanvas.instance.height, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    // ===========================================================
    // 输入处理
    // ===========================================================

    /** 确认选择 */
    public final void goNext() {
        // From the main menu, choices 0 to 2 first go to hero selection and keep choice, so the
        // same value picks stats, skills or equipment once a hero is chosen. Other choices go
        // straight to their screen, and enterScreen runs even when the state did not change.
        drawReady = false;
        if (screenState == 1) {
            // 主菜单选择
            switch (choice) {
                case 0: case 1: case 2: // 先选择角色
                    screenState = 2;
                    break;
                case 3: // 背包
                    screenState = 5;
                    break;
                case 4: // 任务
                    screenState = 8;
                    break;
                case 5: // 系统菜单
                    screenState = 9;
                    break;
            }
        } else if (screenState == 2) {
            // 角色选择后进入对应界面
            switch (choice) {
                case 0: // 加点
                    screenState = 3;
                    break;
                case 1: // 技能
                    screenState = 4;
                    selectedSlot = 0;
                    break;
                case 2: // 装备
                    screenState = 7;
                    break;
            }
        }
        enterScreen();
    }

    /** 按确认键(FIRE)查表跳转 */
    public final void navigateUp() {
        // Uses key 8 in the transition table; a result of 0 means no row matched and nothing
        // changes, including drawReady.
        byte target = lookupTransition(transitions, screenState, 8);
        if (target > 0) {
            drawReady = false;
            screenState = target;
            enterScreen();
        }
    }

    /** 按返回键查表跳转 */
    public final void navigateDown() {
        // Looks up KeyMap.SOFT_RIGHT for the current state; for example the skill screen (4) and
        // the system menu (9) both return to state 1.
        byte target = lookupTransition(transitions, screenState, KeyMap.SOFT_RIGHT);
        if (target > 0) {
            drawReady = false;
            screenState = target;
            enterScreen();
        }
    }

    /** 查表跳转 */
    private static byte lookupTransition(byte[][] table, int from, int key) {
        // Returns the target of the first row matching both state and key, or 0 if none does or
        // the table is null; 0 is safe as a no-match value because no state is 0.
        for (int i = 0; table != null && i < table.length; i++)
            if (table[i][0] == from && table[i][1] == key)
                return table[i][2];
        return 0;
    }

    /** 选项递增或属性加点 */
    public final void incrementChoice() {
        // On the main menu the choice stops at 5. On the stat screen each press moves one point
        // from currentHp into the row's pending count and raises its preview by 1, 2, 5 or 5;
        // three presses on row 2 give a count of 3, a preview of 15 and currentHp lower by 3.
        // Nothing happens once currentHp reaches 0.
        switch (screenState) {
            case 1: // 选项递增
                if (choice < 5) choice++;
                animStep = 1;
                break;
            case 3: // 属性加点
                switch (subCursor) {
                    case 0:
                        if (party[partyIndex].currentHp > 0) {
                            pendingCost0++;
                            pendingStat0++;
                            party[partyIndex].currentHp--;
                        }
                        break;
                    case 1:
                        if (party[partyIndex].currentHp > 0) {
                            pendingCost1 += 2;
                            pendingStat1++;
                            party[partyIndex].currentHp--;
                        }
                        break;
                    case 2:
                        if (party[partyIndex].currentHp > 0) {
                            pendingCost2 += 5;
                            pendingStat2++;
                            party[partyIndex].currentHp--;
                        }
                        break;
                    case 3:
                        if (party[partyIndex].currentHp > 0) {
                            pendingCost3 += 5;
                            pendingStat3++;
                            party[partyIndex].currentHp--;
                        }
                        break;
                }
                break;
        }
    }

    /** 选项递减或属性减点 */
    public final void decrementChoice() {
        // Reverses one press of incrementChoice, giving the point back to currentHp. Row 0 checks
        // pendingCost0 rather than pendingStat0, and the two are always equal because both move by
        // 1.
        switch (screenState) {
            case 1: // 选项递减
                if (choice > 0) choice--;
                animStep = -1;
                break;
            case 3: // 属性减点
                switch (subCursor) {
                    case 0:
                        if (pendingCost0 > 0) {
                            pendingCost0--;
                            pendingStat0--;
                            party[partyIndex].currentHp++;
                        }
                        break;
                    case 1:
                        if (pendingStat1 > 0) {
                            pendingCost1 -= 2;
                            pendingStat1--;
                            party[partyIndex].currentHp++;
                        }
                        break;
                    case 2:
                        if (pendingStat2 > 0) {
                            pendingCost2 -= 5;
                            pendingStat2--;
                            party[partyIndex].currentHp++;
                        }
                        break;
                    case 3:
                        if (pendingStat3 > 0) {
                            pendingCost3 -= 5;
                            pendingStat3--;
                            party[partyIndex].currentHp++;
                        }
                        break;
                }
                break;
        }
    }

    /** 卸下装备 — 将当前装备槽的装备放回背包 */
    public final void unequipItem() {
        // Acts only when the selected entry is the unequip entry with id 0; the && short-circuits,
        // so the slot is read only then, and buildSlotList adds that entry only for an occupied
        // slot. The item goes back to the bag, the slot is emptied and every list is rebuilt with
        // cursors at 0.
        short selectedId;
        if ((selectedId = slotLists[slotIndex].getSelectedId()) == 0 && party[partyIndex].members[slotIndex].id > 0) {
            GameData.bag[slotIndex] = GameData.appendEquip(GameData.bag[slotIndex], party[partyIndex].members[slotIndex]);
            party[partyIndex].members[slotIndex] = null;
            GameData.syncRoleState(new Walker[]{party[partyIndex]});
            buildSlotLists();
        }
    }

    /** 检查能否装备 */
    public final boolean canEquipItem() {
        // Finds the selected candidate by slotId and allows it when its identified flag is false
        // or EquipData.canEquip accepts it for the current hero.
        short selectedId = slotLists[slotIndex].getSelectedId();
        int index = -1;
        for (int i = 0; GameData.bag != null && GameData.bag[slotIndex] != null &&
                i < GameData.bag[slotIndex].length; i++)
            if (GameData.bag[slotIndex][i].slotId == selectedId) { index = i; break; }

        boolean can = false;
        if (!GameData.bag[slotIndex][index].identified ||
                EquipData.canEquip(party[partyIndex], GameData.bag[slotIndex][index]))
            can = true;
        return can;
    }

    /** 装备/替换物品 — 将当前选中的背包装备装入选中的槽位 */
    public final void equipItem() {
        // Swaps the selected bag item into the slot: the old item is remembered, the new one
        // placed, the new one removed from the bag by index, and then the old one appended back.
        // Removing before appending keeps index pointing at the chosen item. Afterwards the role
        // state is synced, every list rebuilt and the screen returned to slot choice.
        short selectedId = slotLists[slotIndex].getSelectedId();
        int index = -1;
        for (int i = 0; GameData.bag != null && GameData.bag[slotIndex] != null &&
                i < GameData.bag[slotIndex].length; i++)
            if (GameData.bag[slotIndex][i].slotId == selectedId) { index = i; break; }

        // A forced equip clears the identified flag of that one item, so later canEquipItem checks
        // on it pass.
        if (forcedClear) {
            GameData.bag[slotIndex][index].identified = false;
            forcedClear = false;
        }

        short oldEquipId = 0;
        EquipData oldEquip = null;
        if (party[partyIndex].members[slotIndex] != null) {
            oldEquipId = party[partyIndex].members[slotIndex].id;
            oldEquip = party[partyIndex].members[slotIndex];
        }
        party[partyIndex].members[slotIndex] = new EquipData();
        party[partyIndex].members[slotIndex] = GameData.bag[slotIndex][index];
        GameData.bag[slotIndex] = GameData.removeEquip(GameData.bag[slotIndex], index);
        // An old item with id 0 or no old item is not returned to the bag.
        if (oldEquipId > 0) {
            GameData.bag[slotIndex] = GameData.appendEquip(GameData.bag[slotIndex], oldEquip);
        }
        GameData.syncRoleState(new Walker[]{party[partyIndex]});
        buildSlotLists();
        screenMode = 6;
    }

    /** 同步队伍数据 */
    public static void useItemOn(Walker[] heroes, int index) {
        // Applies the item through GameData and then syncs the given heroes so their derived
        // values reflect it.
        GameData.useItem(heroes, index);
        GameData.syncRoleState(heroes);
    }

    // 滚动文字绘制：行数超出可见行时逐行向上滚动
    public static void drawScrollingText(Graphics g, String[] lines, int x, int y,
                                          int w, int delay, int visibleLines, int color) {
        // Draws the lines clipped to visibleLines rows and, when there are more lines than that,
        // scrolls them one line at a time using the shared static state. Each line waits delay
        // ticks, then moves up one pixel every third tick until a full font height has passed,
        // then the next line becomes the first. After the last line it wraps to 0.
        g.setClip(x, y, w, visibleLines * AssetUtils.fontHeight);
        if (visibleLines < lines.length) {
            marqueeTicks++;
            if (!marqueeScrolling) {
                if (marqueeTicks >= delay)
                    marqueeScrolling = true;
            } else {
                if (marqueeTicks % 3 == 0)
                    marqueeOffset++;
                if (marqueeOffset >= AssetUtils.fontHeight) {
                    marqueeScrolling = false;
                    marqueeIndex++;
                    marqueeOffset = 0;
                    marqueeTicks = 0;
                    if (marqueeIndex == lines.length)
                        marqueeIndex = 0;
                }
            }
        }
        g.setColor(color);
        // Lines from marqueeIndex on are drawn shifted up by the offset; the clip hides those
        // beyond the visible rows.
        for (int i = marqueeIndex; i < lines.length; i++)
            g.drawString(lines[i], x, y + AssetUtils.fontHeight * (i - marqueeIndex) - marqueeOffset,
                    Graphics.TOP | Graphics.LEFT);
        // Colour and clip are restored to white and the full screen, since callers draw more after
        // this.
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
    }

    /**
     * Puts the shared scroll back to the first line and restarts the delay; handleKey calls it
     * after a save completes.
     */
    public static void resetScroll() {
        marqueeIndex = 0;
        marqueeTicks = 0;
        marqueeOffset = 0;
        marqueeScrolling = false;
    }

    /** 确认分配的属性点 */
    public final void applyPendingGains(Walker hero) {
        // Adds the pending counts to statValues 23 to 26 of the given hero, then syncs every role
        // in GameData.roles. The preview values are only cleared; the points already taken from
        // currentHp are not returned.
        hero.statValues[23] += pendingStat0;
        hero.statValues[24] += pendingStat1;
        hero.statValues[25] += pendingStat2;
        hero.statValues[26] += pendingStat3;
        GameData.syncRoleState(GameData.roles);
        pendingStat0 = 0;
        pendingStat1 = 0;
        pendingStat2 = 0;
        pendingStat3 = 0;
        pendingCost0 = 0;
        pendingCost1 = 0;
        pendingCost2 = 0;
        pendingCost3 = 0;
    }

    /** 退回未确认的属性点 */
    public final void refundPendingPoints(Walker hero) {
        // Adds each positive pending count back to currentHp and clears all eight pending fields,
        // undoing the stat screen without changing the stats.
        if (pendingStat0 > 0) { hero.currentHp += pendingStat0; pendingStat0 = 0; }
        if (pendingStat1 > 0) { hero.currentHp += pendingStat1; pendingStat1 = 0; }
        if (pendingStat2 > 0) { hero.currentHp += pendingStat2; pendingStat2 = 0; }
        if (pendingStat3 > 0) { hero.currentHp += pendingStat3; pendingStat3 = 0; }
        pendingCost0 = 0;
        pendingCost1 = 0;
        pendingCost2 = 0;
        pendingCost3 = 0;
    }

    /** 绘制带角点装饰的矩形 */
    public static void drawDottedBox(Graphics g, int x, int y, int w, int h, int fillColor, int dotColor) {
        // Fills the box and puts three dots in each corner; unlike drawTitleBar the lower corners
        // stay inside x.
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(dotColor);
        // 四角像素装饰
        g.fillRect(x + 1, y + 1, 2, 2);
        g.fillRect(x + 1, y + 4, 1, 1);
        g.fillRect(x + 4, y + 1, 1, 1);
        g.fillRect(x + w - 3, y + 1, 2, 2);
        g.fillRect(x + w - 2, y + 4, 1, 1);
        g.fillRect(x + w - 5, y + 1, 1, 1);
        g.fillRect(x + 1, y + h - 3, 2, 2);
        g.fillRect(x + 1, y + h - 5, 1, 1);
        g.fillRect(x + 4, y + h - 2, 1, 1);
        g.fillRect(x + w - 3, y + h - 3, 2, 2);
        g.fillRect(x + w - 2, y + h - 5, 1, 1);
        g.fillRect(x + w - 5, y + h - 2, 1, 1);
    }

    /** 构建技能列表 */
    public final void buildSkillList() {
        // Builds a fresh panel in the configured display mode: mode 1 adds names, mode 2 icons and
        // mode 3 both, each carrying the skill id and level. The cursor starts at 0 when there is
        // at least one entry.
        skillList = new ActionPanel();
        skillList.mode = Config.pansShowType;
        skillList.layout = 1;

        Image iconImage = null;
        int cellW = 0, cellH = 0, col = 0;
        for (int i = 0; slots != null && i < slots.length; i++) {
            if (skillList.mode > 1) {
                // Icon data is looked up only in the icon modes: skillIcons gives a 1-based sheet
                // and cell per skill id, and skillIconPaths gives the sheet path and cell size as
                // strings.
                iconImage = ImageLoader.load(Skill.skillIconPaths[Skill.skillIcons[slots[i].skillId - 1][0] - 1][0], 1);
                cellW = Integer.parseInt(Skill.skillIconPaths[Skill.skillIcons[slots[i].skillId - 1][0] - 1][1]);
                cellH = Integer.parseInt(Skill.skillIconPaths[Skill.skillIcons[slots[i].skillId - 1][0] - 1][2]);
                col = Skill.skillIcons[slots[i].skillId - 1][1] - 1;
            }
            if (skillList.mode == 1)
                skillList.addTextItem(Skill.skillNames[slots[i].skillId - 1], slots[i].skillId, slots[i].level, 0xFF);
            else if (skillList.mode == 2)
                skillList.addIconItem(iconImage, cellW, cellH, col, slots[i].skillId, slots[i].level, 0xFF);
            else if (skillList.mode == 3)
                skillList.addItem(Skill.skillNames[slots[i].skillId - 1], iconImage, cellW, cellH, col, slots[i].skillId, slots[i].level, 0xFF);
        }
        if (skillList.getItemCount() > 0)
            skillList.cursor = 0;
    }

    /** 构建技能详情文字列表 */
    public final void buildSkillDetail() {
        // Formats the selected skill's description for the current hero, splits it at semicolons
        // wrapped to the screen width less 60, and adds each line as a text row numbered from 0.
        skillDetailList = new ActionPanel();
        skillDetailList.mode = 1;
        skillDetailList.layout = 0;
        if (slots != null && slots[selectedSlot] != null) {
            String info = slots[selectedSlot].describe(party[partyIndex]);
            String[] lines = AssetUtils.splitAndWrap(info, ";", GameCanvas.instance.width - 60);
            for (int i = 0; lines != null && i < lines.length; i++)
                if (skillDetailList.mode == 1)
                    skillDetailList.addRow(lines[i], (short)i, 0xFF);
        }
        if (skillDetailList.getItemCount() > 0)
            skillDetailList.cursor = 0;
    }

    /** 构建所有装备槽的列表 */
    private void buildSlotLists() {
        // All eight slot lists are recreated, so every cursor returns to 0 after an equip or
        // unequip.
        slotLists = new ActionPanel[8];
        for (int i = 0; i < slotLists.length; i++)
            buildSlotList(i);
    }

    /** 构建单个装备槽的列表 */
    private void buildSlotList(int slot) {
        // An occupied slot gets a first entry with id 0 for unequipping; the candidates from
        // GameData.bag for this slot follow, each keyed by its slotId and coloured by quality.
        slotLists[slot] = new ActionPanel();
        slotLists[slot].mode = Config.pansShowType;
        slotLists[slot].layout = 0;
        if (party[partyIndex].members[slot] != null) {
            Image xiezai = ImageLoader.load("/gf/xiezai.gf", 1);
            if (slotLists[slot].mode == 1)
                slotLists[slot].addTextItem("卸下", 0, 1, 0);
            else if (slotLists[slot].mode == 2)
                slotLists[slot].addIconItem(xiezai, xiezai.getWidth(), xiezai.getHeight(), 0, 0, 1, 0);
            else if (slotLists[slot].mode == 3)
                slotLists[slot].addItem("卸下", xiezai, xiezai.getWidth(), xiezai.getHeight(), 0, 0, 1, 0);
        }
        Image iconImage = null;
        int cellW = 0, cellH = 0, col = 0;
        // Each candidate's icon comes from iconRefs by its 1-based id, in the same way as the
        // equipped icons in drawHeroEquipment.
        for (int l = 0; GameData.bag != null && GameData.bag[slot] != null && l < GameData.bag[slot].length; l++) {
            if (slotLists[slot].mode > 1) {
                int iconPathIdx = EquipData.iconRefs[GameData.bag[slot][l].id - 1][0] - 1;
                iconImage = ImageLoader.load(EquipData.iconPaths[iconPathIdx][0], 1);
                cellW = Integer.parseInt(EquipData.iconPaths[iconPathIdx][1]);
                cellH = Integer.parseInt(EquipData.iconPaths[iconPathIdx][2]);
                col = EquipData.iconRefs[GameData.bag[slot][l].id - 1][1] - 1;
            }
            if (slotLists[slot].mode == 1)
                slotLists[slot].addTextItem(EquipData.equipNames[GameData.bag[slot][l].id - 1],
                        GameData.bag[slot][l].slotId, 1, EquipData.qualityColors[GameData.bag[slot][l].quality - 1]);
            else if (slotLists[slot].mode == 2)
                slotLists[slot].addIconItem(iconImage, cellW, cellH, col, GameData.bag[slot][l].slotId, 1, EquipData.qualityColors[GameData.bag[slot][l].quality - 1]);
            else if (slotLists[slot].mode == 3)
                slotLists[slot].addItem(EquipData.equipNames[GameData.bag[slot][l].id - 1], iconImage, cellW, cellH, col,
                        GameData.bag[slot][l].slotId, 1, EquipData.qualityColors[GameData.bag[slot][l].quality - 1]);
        }
        if (slotLists[slot].getItemCount() > 0)
            slotLists[slot].cursor = 0;
    }

    /** 构建背包物品列表 */
    private void buildBagList() {
        // Adds every normal item and then every material in groups 0 to 2, keeping the flat order
        // that drawBagPanel and handleKey depend on when they subtract group sizes.
        bagList = new ActionPanel();
        bagList.mode = Config.pansShowType;
        bagList.layout = 1;

        Image iconImage = null;
        int cellW = 0, cellH = 0, col = 0;
        // 普通物品
        for (int i = 0; GameData.items != null && i < GameData.items.length; i++) {
            if (bagList.mode > 1) {
                iconImage = ImageLoader.load(GameData.itemIconPaths[GameData.itemIcons[GameData.items[i][0] - 1][0] - 1][0], 1);
                cellW = Integer.parseInt(GameData.itemIconPaths[GameData.itemIcons[GameData.items[i][0] - 1][0] - 1][1]);
                cellH = Integer.parseInt(GameData.itemIconPaths[GameData.itemIcons[GameData.items[i][0] - 1][0] - 1][2]);
                col = GameData.itemIcons[GameData.items[i][0] - 1][1] - 1;
            }
            if (bagList.mode == 1)
                bagList.addTextItem(GameData.itemNames[GameData.items[i][0] - 1], GameData.items[i][0], GameData.items[i][1], 0xFF);
            else if (bagList.mode == 2)
                bagList.addIconItem(iconImage, cellW, cellH, col, GameData.items[i][0], GameData.items[i][1], 0xFF);
            else if (bagList.mode == 3)
                bagList.addItem(GameData.itemNames[GameData.items[i][0] - 1], iconImage, cellW, cellH, col, GameData.items[i][0], GameData.items[i][1], 0xFF);
        }
        // 材料物品
        for (int i = 0; GameData.stuffs != null && i < GameData.stuffs.length; i++)
            for (int j = 0; GameData.stuffs[i] != null && j < GameData.stuffs[i].length; j++) {
                if (bagList.mode > 1) {
                    iconImage = ImageLoader.load(GameData.stuffIconPaths[GameData.stuffIcons[GameData.stuffs[i][j][0] / 10][0] - 1][0], 1);
                    cellW = Integer.parseInt(GameData.stuffIconPaths[GameData.stuffIcons[GameData.stuffs[i][j][0] / 10][0] - 1][1]);
                    cellH = Integer.parseInt(GameData.stuffIconPaths[GameData.stuffIcons[GameData.stuffs[i][j][0] / 10][0] - 1][2]);
                    col = GameData.stuffIcons[GameData.stuffs[i][j][0] / 10][1] - 1;
                }
                // Quality is the last digit of the material code and the name index the rest; code
                // 31 becomes stuffNames[3] with the first quality suffix.
                byte quality = (byte)(GameData.stuffs[i][j][0] % 10);
                String qualityStr = "";
                if (quality == 1) qualityStr = "(劣质)";
                else if (quality == 2) qualityStr = "(普通)";
                else if (quality == 3) qualityStr = "(优质)";
                if (bagList.mode == 1)
                    bagList.addTextItem(GameData.stuffNames[GameData.stuffs[i][j][0] / 10] + qualityStr,
                            GameData.stuffs[i][j][0], GameData.stuffs[i][j][1], EquipData.qualityColors[quality - 1]);
                else if (bagList.mode == 2)
                    bagList.addIconItem(iconImage, cellW, cellH, col, GameData.stuffs[i][j][0],
                            GameData.stuffs[i][j][1], EquipData.qualityColors[quality - 1]);
                else if (bagList.mode == 3)
                    bagList.addItem(GameData.stuffNames[GameData.stuffs[i][j][0] / 10] + qualityStr, iconImage,
                            cellW, cellH, col, GameData.stuffs[i][j][0], GameData.stuffs[i][j][1], EquipData.qualityColors[quality - 1]);
            }
        if (bagList.getItemCount() > 0)
            bagList.cursor = 0;
    }

    /** 计算数字的位数 */
    public static int digitCount(int num) {
        // Counts decimal digits for non-negative numbers: 7 gives 1, 10 gives 2 and 250 gives 3.
        // Negative numbers return -1, so placements that multiply this by digitWidth then move the
        // other way.
        if (num < 0) return -1;
        if (num < 10) return 1;
        int count = 1;
        do {
            num /= 10;
            count++;
        } while (num >= 10);
        return count;
    }

    /** 打开弹出窗口 */
    public final void openPopup(String msg, byte type) {
        // Centres a four-line box on the screen height; the width mirrors the left inset, so with
        // leftX 32 on a 176 pixel screen the box runs from 42 and is 176 - 84 = 92 pixels wide.
        popupVisible = true;
        popup = new ScrollText();
        popup.setPosition(leftX + 10, GameCanvas.instance.height / 2 - 2 * AssetUtils.fontHeight);
        popup.setSize(GameCanvas.instance.width - 2 * popup.x, 4 * AssetUtils.fontHeight + 10);
        popup.show(msg, type);
    }

    /** 绘制弹出窗口 */
    private void paintPopup(Graphics g) {
        // HitTester is switched to mode 0 while the popup shows, after the screen body set its own
        // mode.
        if (popupVisible) {
            HitTester.setMode(0);
            popup.paint(g);
        }
    }

    /** 处理弹出窗口按键 */
    public final void handleKey(int keyCode) {
        // Key codes 1 and 6 scroll the popup; KeyMap.SOFT_LEFT or key 8 confirms and
        // KeyMap.SOFT_RIGHT closes. A mode-0 popup is read through page by page, and a mode-1
        // popup runs the action chosen by the request flags or by screenMode.
        if (keyCode == 1) {
            popup.scrollUp();
        } else if (keyCode == 6) {
            popup.scrollDown();
        } else if (keyCode == KeyMap.SOFT_LEFT || keyCode == 8) {
            // Confirming before the end only scrolls, so the popup closes only once its last part
            // has been shown.
            if (popup.mode == 0) {
                if (popup.isAtEnd()) {
                    closePopup();
                } else {
                    popup.scrollDown();
                }
                return;
            }
            if (popup.mode == 1) {
                // Opens the purchase screen through the stage screen and marks the pending reward;
                // the flag is cleared so a later confirm does not repeat it.
                if (buyRequested) {
                    // 购买永久附加存档
                    GameCanvas.instance.stageScreen.smsScreen = new ShopScreen();
                    GameCanvas.instance.stageScreen.smsScreen.itemType = 20;
                    GameCanvas.instance.stageScreen.smsScreen.state = 12;
                    GameCanvas.instance.stageScreen.smsScreen.prompt = "您将获得永久使用附加存档哦，是否发送短信购买？(" + GameConfig.smsMsg + ")";
                    GameCanvas.instance.stageScreen.subState = 6;
                    ShopScreen.pendingCashReward = true;
                    buyRequested = false;
                } else if (saveRequested) {
                    // 写入第1个存档
                    GameCanvas.instance.postMessage("存储中");
                    // The save always goes to the first record, and the save list is reloaded so
                    // the load page shows it at once.
                    GameData.writeSave(0);
                    GameData.loadSaveInfos();
                    saveRequested = false;
                    GameCanvas.instance.postMessage("存储完成");
                    resetScroll();
                } else if (screenMode == 4) {
                    // Dropping uses the same flat-index split as drawBagPanel: materials are
                    // dropped by their code, normal items by their id.
                    String itemName;
                    if ((itemName = bagList.getSelectedName()) != null && !itemName.equals("")) {
                        if (itemName.startsWith("矿石")) {
                            int idx = selectedItem;
                            if (GameData.items != null) idx -= GameData.items.length;
                            GameData.dropStuff(GameData.stuffs[0][idx][0]);
                        } else if (itemName.startsWith("毛皮")) {
                            int idx = selectedItem;
                            if (GameData.items != null) idx -= GameData.items.length;
                            if (GameData.stuffs[0] != null) idx -= GameData.stuffs[0].length;
                            GameData.dropStuff(GameData.stuffs[1][idx][0]);
                        } else if (itemName.startsWith("宝石")) {
                            int idx = selectedItem;
                            if (GameData.items != null) idx -= GameData.items.length;
                            if (GameData.stuffs[0] != null) idx -= GameData.stuffs[0].length;
                            if (GameData.stuffs[1] != null) idx -= GameData.stuffs[1].length;
                            GameData.dropStuff(GameData.stuffs[2][idx][0]);
                        } else {
                            GameData.dropItem(GameData.items[selectedItem][0]);
                        }
                    }
                    // The list is rebuilt from the changed bag data and the selection returns to
                    // the first entry.
                    optionCursor = 0;
                    screenMode = 4;
                    selectedItem = 0;
                    buildBagList();
                } else if (screenMode == 7) {
                    // Equips with the restriction cleared, uses one stored point if any is left,
                    // and asks whether to save. It returns before closePopup because that would
                    // discard the new popup and the saveRequested flag just set.
                    if (forceEquipConfirm) {
                        forcedClear = true;
                        equipItem();
                        if (ShopScreen.luckPoints > 0) {
                            ShopScreen.luckPoints--;
                            ShopScreen.saveProgress();
                        }
                        forceEquipConfirm = false;
                        openPopup("该装备已清除能力限制，是否永久保存(默认第1个记录档)？", (byte)1);
                        saveRequested = true;
                        return;
                    }
                    // Opens the purchase screen for more forced equips and marks that reward as
                    // pending.
                    if (buyForceEquipConfirm) {
                        GameCanvas.instance.stageScreen.smsScreen = new ShopScreen();
                        GameCanvas.instance.stageScreen.smsScreen.itemType = 21;
                        GameCanvas.instance.stageScreen.smsScreen.state = 12;
                        GameCanvas.instance.stageScreen.smsScreen.prompt = "您将获得3次强行装备的机会，是否发送短信购买？(" + GameConfig.smsMsg + ")";
                        GameCanvas.instance.stageScreen.subState = 6;
                        ShopScreen.pendingTimeReward = true;
                        buyForceEquipConfirm = false;
                    }
                }
                // Every other confirmed mode-1 popup closes here, which also clears any remaining
                // request flags.
                closePopup();
                return;
            }
        } else if (keyCode == KeyMap.SOFT_RIGHT) {
            // Closing without confirming clears every request flag, so declining the question
            // cancels the action.
            closePopup();
        }
    }

    /** 关闭弹出窗口 */
    private void closePopup() {
        popupVisible = false;
        popup = null;
        // 问题已答完或被拒绝: 不让旧的请求留到下一个弹窗
        buyRequested = false;
        saveRequested = false;
        forceEquipConfirm = false;
        buyForceEquipConfirm = false;
    }

    /** 绘制系统菜单的各子页面 */
    private void paintPage(Graphics g, int x, int y) {
        // Draws the system menu page chosen by screenMode: the centred menu, the save and load
        // pages, the staff text, the help title list, or one help entry. The cursor image is
        // loaded once per call and shared by the list pages.
        Image cursor = ImageLoader.load("/gf/cursor.gf", 1);

        if (screenMode == 11) {
            // 系统菜单
            HitTester.setMode(3);
            // The list is centred in the space under a 20 pixel top band: a 320 pixel screen with
            // six 16 pixel rows starts at (300 - 96) / 2 + 20 = 122.
            short startY = (short)((GameCanvas.instance.height - 20 - menuItems.length * AssetUtils.defaultFont.getHeight()) / 2 + 20);
            for (int i = 0; menuItems != null && i < menuItems.length; i++) {
                if (i == itemCursor)
                    AssetUtils.drawStringShadow(g, menuItems[i], GameCanvas.instance.width / 2,
                            startY + i * AssetUtils.defaultFont.getHeight(), 0xFFE951, 0x0, Graphics.TOP | Graphics.HCENTER);
                else { g.setColor(0xFF); g.drawString(menuItems[i], GameCanvas.instance.width / 2,
                        startY + i * AssetUtils.defaultFont.getHeight(), Graphics.TOP | Graphics.HCENTER); }
                // The on/off word is placed at row 2, the music entry's row, offset right by the
                // width of a three-character sample string.
                if (Config.allowMusic) {
                    g.setColor(0xFF);
                    g.drawString(Config.playMusic ? "开" : "关", GameCanvas.instance.width / 2 +
                            AssetUtils.defaultFont.stringWidth("声音开"),
                            startY + 2 * AssetUtils.defaultFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
            }
            // The cursor is right-anchored a fixed two-character width left of centre, so it sits
            // in the same column for every row.
            if (cursor != null)
                g.drawImage(cursor, GameCanvas.instance.width / 2 - AssetUtils.defaultFont.stringWidth("储存") - 3 + blinkPhase,
                        startY + itemCursor * AssetUtils.defaultFont.getHeight() + 2, Graphics.TOP | Graphics.RIGHT);
        } else if (screenMode == 14) { // 储存记录
            HitTester.setMode(3);
            AssetUtils.drawStringBordered(g, "储存记录", GameCanvas.instance.width / 2, 15,
                    0xFFFF00, 0x0, Graphics.TOP | Graphics.HCENTER);
            // Both record pages share the same layout and page field; only the title and
            // screenMode tell them apart.
            GameData.drawSaveSlots(g, page, 23 + AssetUtils.fontHeight, 38, GameCanvas.instance.width - 38 - 12);
        } else if (screenMode == 15) { // 读取记录
            HitTester.setMode(3);
            AssetUtils.drawStringBordered(g, "读取记录", GameCanvas.instance.width / 2, 15,
                    0xFFFF00, 0x0, Graphics.TOP | Graphics.HCENTER);
            GameData.drawSaveSlots(g, page, 23 + AssetUtils.fontHeight, 38, GameCanvas.instance.width - 38 - 12);
        } else if (screenMode == 12) { // 制作人员
            HitTester.setMode(2);
            // Centred like the menu; even lines take textColor and odd lines white.
            short startY = (short)((GameCanvas.instance.height - 20 - aboutLines.length * AssetUtils.fontHeight) / 2 + 20);
            for (int i = 0; i < aboutLines.length; i++) {
                if (i % 2 == 0) {
                    g.setColor(textColor);
                    g.drawString(aboutLines[i], GameCanvas.instance.width / 2, startY + AssetUtils.fontHeight * i, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.setColor(0xFFFFFF);
                    g.drawString(aboutLines[i], GameCanvas.instance.width / 2, startY + AssetUtils.fontHeight * i, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else if (screenMode == 13) { // 游戏帮助
            HitTester.setMode(3);
            short startY;
            // Centres a window of visibleRows titles under the heading area but never starts above
            // fontHeight + 10, so on short screens the list begins at the top and runs down.
            if ((startY = (short)((GameCanvas.instance.height - 2 * AssetUtils.fontHeight - 20 - visibleRows * AssetUtils.fontHeight) / 2 + (AssetUtils.fontHeight + 10))) < AssetUtils.fontHeight + 10)
                startY = (short)(AssetUtils.fontHeight + 10);
            // Draws from helpScroll and stops at visibleRows rows or the last title, whichever
            // comes first.
            for (int i = 0; helpTitles != null && i < visibleRows && i + helpScroll < helpTitles.length; i++) {
                if (i + helpScroll == helpSelected) {
                    AssetUtils.drawStringShadow(g, helpTitles[i + helpScroll], GameCanvas.instance.width / 2, startY,
                            0xFFE951, 0x0, Graphics.TOP | Graphics.HCENTER);
                    if (cursor != null)
                        g.drawImage(cursor, GameCanvas.instance.width / 2 - AssetUtils.defaultFont.stringWidth("储存") + blinkPhase,
                                startY + 3, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.setColor(0xFF);
                    g.drawString(helpTitles[i + helpScroll], GameCanvas.instance.width / 2, startY, Graphics.TOP | Graphics.HCENTER);
                }
                startY += AssetUtils.fontHeight;
            }
        } else if (screenMode == 16) { // 帮助详情
            HitTester.setMode(2);
            int width = GameCanvas.instance.width - x - rightMargin;
            drawDottedBox(g, x, y, width, AssetUtils.fontHeight + 2, 0xF2EBBD, 0xB6AD72);
            g.setColor(0xFF);
            g.drawString(helpTitles[helpSelected], x + width / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
            int textY = y + AssetUtils.fontHeight + 2 + 3;
            int textH = GameCanvas.instance.height - (textY + AssetUtils.fontHeight + 6);
            drawDottedBox(g, x, textY, width, textH, 0xFFFBE0, 0xB6AD72);
            if (helpLines == null) {
                // Wrapped once to the box width less 6 and paged by GameData; later frames reuse
                // helpLines until it is cleared.
                helpLines = AssetUtils.wrapText(helpTexts[helpSelected], width - 6);
                GameData.computePaging(helpLines.length, textH);
            }
            // leftX is used here instead of x; paint sets leftX to 32 and passes it as x, so the
            // two agree.
            GameData.drawPagedText(g, helpLines, leftX, textY, 0xFF);
        }
    }

    /** 读取帮助数据 */
    public final void loadHelp() {
        // Loads the help file once: titles come from the list section, and text i is the value
        // stored under Help plus i, so titles and texts stay matched by index.
        if (helpTitles == null || helpTexts == null) {
            String text = AssetUtils.readTextFile("/bin/help.bin");
            helpTitles = AssetUtils.readSectionLines(text, "helpItem:", "end");
            helpTexts = new String[helpTitles.length];
            for (int i = 0; i < helpTexts.length; i++)
                helpTexts[i] = AssetUtils.getConfigValue(text, "Help" + i);
        }
    }
}
