/*
 * Runs an in-game shop screen with four shop types: buying items, selling items and stuff, buying
 * equipment, and selling equipment. loadItems fills the items table from shop.bin (buy shops) or
 * from the player's inventory in GameData (sell shops). prepare then loads the lookup tables and
 * calls buildRows, which mirrors that table into an ActionPanel list. handleKey moves through
 * three states kept in modeUi: browsing the list, choosing a quantity, and confirming, and finally
 * calls buyItems or sellItems to change gold and inventory. paint draws the header, list, detail
 * and description boxes each frame, with an optional modal message on top that takes all key input
 * while messageShown is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel
{
    // 1 = buy items, 2 = sell items and stuff, 3 = buy equipment, 4 = sell equipment
    public byte shopId;
    // Rows are {id, price, count} or {id, price, count, kind/uid}
    public int[][] items;
    /**
     * Units chosen in quantity mode; it is reset to 0 after every completed trade and when
     * quantity mode is left.
     */
    public int quantity;
    public String title;
    /**
     * Selects the behaviour used by every branch below: 1 buys items, 2 sells items and stuff, 3
     * buys equipment, 4 sells equipment; shopId only picks which shop.bin section a buy shop
     * reads.
     */
    public byte shopType;
    /**
     * Screen state: 0 browses the list, 1 picks a quantity, 2 asks for confirmation.
     */
    public byte modeUi;
    /**
     * In the confirm state, 1 means the first option is highlighted and accepting it performs the
     * trade; any other value cancels back to quantity mode.
     */
    public byte confirm;
    /**
     * Row of items shown in the detail boxes, copied from listView.cursor after each move, so it
     * indexes items and the list rows alike.
     */
    public short selectedIndex = 0;
    /**
     * Rebuilt from scratch by buildRows, so its cursor and scroll position do not survive a sale.
     */
    public ActionPanel listView;
    public Image coinIcon;
    /**
     * Pixel width of one glyph in the number strip, set in prepare as the strip width divided by
     * 12, for example 72 pixels wide gives 6.
     */
    public int iconCols = 6;
    public int iconHeight = 7;
    public int leftX = 0;
    public int topY = 0;
    /**
     * 255 is 0x0000FF, pure blue in the MIDP RGB format.
     */
    public int textColor = 255;
    public ScrollText messageBox;
    /**
     * While true, handleKey sends every key to the message box and paintMessage draws it over the
     * shop.
     */
    public boolean messageShown;

    /**
     * Call after loadItems has filled items, since buildRows only lists what is already in that
     * table.
     */
    public final void prepare() {
        // Screens narrower than 240 pixels get a 6-pixel top margin instead of 20, leaving more
        // height for list rows.
        if (GameCanvas.instance.width < 240) {
            this.topY = 6;
        }
        else {
            this.topY = 20;
        }
        this.leftX = 10;
        // The number strip is loaded once and reused by later prepare calls.
        if (this.coinIcon == null) {
            this.coinIcon = ImageLoader.load("/gf/white_number_s.gf", 1);
            this.iconCols = this.coinIcon.getWidth() / 12;
            this.iconHeight = this.coinIcon.getHeight();
        }
        this.selectedIndex = 0;
        // Loads the name and icon tables that buildRows indexes for this shop type before any row
        // is built.
        if (this.shopType == 1 || this.shopType == 2) {
            GameData.loadItemData();
        }
        else if (this.shopType == 3 || this.shopType == 4) {
            EquipData.loadTables();
        }
        this.buildRows();
    }

    /**
     * Buy shops (types 1 and 3) take ids from a shop.bin section; sell shops (types 2 and 4) scan
     * the player's inventory and price each entry. Types 1 and 3 keep the previous items if the
     * section is missing, while types 2 and 4 first set items to null, so an empty inventory
     * leaves it null.
     */
    public final void loadItems() {
        if (this.shopType == 1) {
            GameData.loadItemData();
            // Reads the shorts between the key "itemShop" plus shopId plus ":" and "end", using
            // "=" as the separator, one short per item id.
            short[] i = AssetUtils.readSectionShorts(AssetUtils.readTextFile("/bin/shop.bin"), "itemShop" + this.shopId + ":", "end", "=");
            if (i != null) {
                this.items = new int[i.length][3];
                for (int n = 0; n < i.length; ++n) {
                    this.items[n][0] = i[n];
                    // Ids are 1-based, so id 5 takes its price from itemBuyPrices[4].
                    this.items[n][1] = GameData.itemBuyPrices[this.items[n][0] - 1];
                    // Buy rows use 1 as a placeholder count; the quantity a player may buy is
                    // capped by gold in handleKey, not by this value.
                    this.items[n][2] = 1;
                }
            }
        }
        else if (this.shopType == 3) {
            short[] j = AssetUtils.readSectionShorts(AssetUtils.readTextFile("/bin/shop.bin"), "equipShop" + this.shopId + ":", "end", "=");
            if (j != null) {
                this.items = new int[j.length][3];
                for (int n = 0; n < j.length; ++n) {
                    this.items[n][0] = j[n];
                    this.items[n][1] = EquipData.prices[this.items[n][0] - 1];
                    this.items[n][2] = 1;
                }
            }
        }
        else if (this.shopType == 2) {
            GameData.loadItemData();
            this.items = null;
            // Collects rows of unknown length first, then copies them into a fixed array once the
            // total is known.
            final Vector tmpItems = new Vector<int[]>();
            if (GameData.items != null) {
                for (int i = 0; i < GameData.items.length; ++i) {
                    final short itemNo = GameData.items[i][0];
                    short price = 0;
                    // Ids past the end of sellPrices keep price 0 and are left out by the test
                    // that follows.
                    if (GameData.items[i][0] - 1 < GameData.sellPrices.length) {
                        price = GameData.sellPrices[GameData.items[i][0] - 1];
                    }
                    if (price > 0) {
                        // The bonus adds half the price rounded down, so 15 becomes 22.
                        if (ShopScreen.skillUnlocked) {
                            price += price / 2;
                        }
                        final short count = GameData.items[i][1];
                        // The fourth column 1 marks a plain item; buildRows, drawPanel and
                        // sellItems all branch on it.
                        final int[] tmpItem = { itemNo, price, count, 1 };
                        tmpItems.addElement(tmpItem);
                    }
                }
            }
            if (GameData.stuffs != null) {
                for (int i = 0; i < GameData.stuffs.length; ++i) {
                    if (GameData.stuffs[i] != null) {
                        for (int j = 0; j < GameData.stuffs[i].length; ++j) {
                            final short itemNo2 = GameData.stuffs[i][j][0];
                            // A stuff id divided by 10 gives its row in the stuff tables, so id
                            // 253 reads stuffSellPrices[25].
                            short price = GameData.stuffSellPrices[GameData.stuffs[i][j][0] / 10];
                            if (ShopScreen.skillUnlocked) {
                                price += price / 2;
                            }
                            // the last digit of a stuff id is its quality
                            final byte q = (byte)(GameData.stuffs[i][j][0] % 10);
                            // The skill bonus is applied before quality here, so base 10 with the
                            // skill becomes 15, then quality 1 halves it to 7 and quality 3 raises
                            // it to 22.
                            if (q == 1) {
                                price /= 2;
                            }
                            else if (q == 3) {
                                price += price / 2;
                            }
                            final short count2 = GameData.stuffs[i][j][1];
                            // The fourth column 2 marks stuff, so the id is decoded as table row
                            // plus quality digit everywhere else.
                            final int[] tmpItem2 = { itemNo2, price, count2, 2 };
                            tmpItems.addElement(tmpItem2);
                        }
                    }
                }
            }
            // With no sellable entries items stays null, and every key handler that needs a row
            // returns early.
            if (tmpItems.size() > 0) {
                this.items = new int[tmpItems.size()][4];
                tmpItems.copyInto(this.items);
            }
        }
        else if (this.shopType == 4) {
            this.items = null;
            final Vector tmpItems2 = new Vector<int[]>();
            if (GameData.bag != null) {
                for (int i = 0; i < GameData.bag.length; ++i) {
                    if (GameData.bag[i] != null) {
                        for (int j = 0; j < GameData.bag[i].length; ++j) {
                            final int p2 = GameData.bag[i][j].id;
                            final int eid = GameData.bag[i][j].slotId;
                            // Equipment ids are 1-based into basePrices.
                            short price = EquipData.basePrices[GameData.bag[i][j].id - 1];
                            final byte q2 = GameData.bag[i][j].quality;
                            // Here quality is applied before the skill bonus: base 10 at quality 3
                            // becomes 15, then 22 with the skill; at quality 1 it becomes 5, then
                            // 7.
                            if (q2 == 1) {
                                price /= 2;
                            }
                            else if (q2 == 3) {
                                price += price / 2;
                            }
                            if (ShopScreen.skillUnlocked) {
                                price += price / 2;
                            }
                            // Each bag entry is a separate row with count 1, so quantity mode can
                            // sell at most one piece at a time.
                            final short count3 = 1;
                            // The fourth column keeps the piece's slotId, which findBagItem and
                            // sellItems use later to find that exact piece in the bag.
                            final int[] tmpItem3 = { p2, price, count3, eid };
                            tmpItems2.addElement(tmpItem3);
                        }
                    }
                }
            }
            if (tmpItems2.size() > 0) {
                this.items = new int[tmpItems2.size()][4];
                tmpItems2.copyInto(this.items);
            }
        }
    }

    /**
     * Creates a new ActionPanel and adds one row per items row, choosing text, icon or combined
     * rows from the panel mode; any exception is printed and leaves the list partly filled.
     */
    private void buildRows() {
        try {
            (this.listView = new ActionPanel()).mode = Config.pansShowType;
            if (this.shopType == 1 || this.shopType == 3 || this.shopType == 4) {
                // Layout 1 is used only for the mixed item-and-stuff sell list; the other shops
                // use layout 0.
                this.listView.layout = 0;
            }
            else if (this.shopType == 2) {
                this.listView.layout = 1;
            }
            // These icon values are only assigned in modes 2 and 3, so pure text rows never touch
            // them.
            Image itemImage = null;
            int itemIconW = 0;
            int itemIconH = 0;
            int itemIconFrame = 0;
            for (int n = 0; this.items != null && n < this.items.length; ++n) {
                if (this.shopType == 1) {
                    if (this.listView.mode > 1) {
                        // itemIcons gives a 1-based icon sheet and frame for each id, and each
                        // itemIconPaths row holds the sheet path and the width and height of one
                        // frame as strings.
                        itemImage = ImageLoader.load(GameData.itemIconPaths[GameData.itemIcons[this.items[n][0] - 1][0] - 1][0], 1);
                        itemIconW = Integer.parseInt(GameData.itemIconPaths[GameData.itemIcons[this.items[n][0] - 1][0] - 1][1]);
                        itemIconH = Integer.parseInt(GameData.itemIconPaths[GameData.itemIcons[this.items[n][0] - 1][0] - 1][2]);
                        itemIconFrame = GameData.itemIcons[this.items[n][0] - 1][1] - 1;
                    }
                    // Mode 1 adds text-only rows, mode 2 icon-only rows and mode 3 rows with both.
                    if (this.listView.mode == 1) {
                        this.listView.addTextItem(GameData.itemNames[this.items[n][0] - 1], this.items[n][0], this.items[n][2], 255);
                    }
                    else if (this.listView.mode == 2) {
                        this.listView.addIconItem(itemImage, itemIconW, itemIconH, itemIconFrame, this.items[n][0], this.items[n][2], 255);
                    }
                    else if (this.listView.mode == 3) {
                        this.listView.addItem(GameData.itemNames[this.items[n][0] - 1], itemImage, itemIconW, itemIconH, itemIconFrame, this.items[n][0], this.items[n][2], 255);
                    }
                }
                else if (this.shopType == 2) {
                    if (this.listView.mode > 1) {
                        if (this.items[n][3] == 1) {
                            itemImage = ImageLoader.load(GameData.itemIconPaths[GameData.itemIcons[this.items[n][0] - 1][0] - 1][0], 1);
                            itemIconW = Integer.parseInt(GameData.itemIconPaths[GameData.itemIcons[this.items[n][0] - 1][0] - 1][1]);
                            itemIconH = Integer.parseInt(GameData.itemIconPaths[GameData.itemIcons[this.items[n][0] - 1][0] - 1][2]);
                            itemIconFrame = GameData.itemIcons[this.items[n][0] - 1][1] - 1;
                        }
                        else if (this.items[n][3] == 2) {
                            // Stuff icons are looked up by id divided by 10, in the same way as
                            // stuff prices and names.
                            itemImage = ImageLoader.load(GameData.stuffIconPaths[GameData.stuffIcons[this.items[n][0] / 10][0] - 1][0], 1);
                            itemIconW = Integer.parseInt(GameData.stuffIconPaths[GameData.stuffIcons[this.items[n][0] / 10][0] - 1][1]);
                            itemIconH = Integer.parseInt(GameData.stuffIconPaths[GameData.stuffIcons[this.items[n][0] / 10][0] - 1][2]);
                            itemIconFrame = GameData.stuffIcons[this.items[n][0] / 10][1] - 1;
                        }
                    }
                    String suffix = "";
                    byte q = 0;
                    // Only stuff rows get a quality suffix and colour; plain items keep the suffix
                    // empty and use colour 255.
                    if (this.items[n][3] == 2) {
                        q = (byte)(this.items[n][0] % 10);
                        if (q == 1) {
                            suffix = "(劣质)";
                        }
                        else if (q == 2) {
                            suffix = "(普通)";
                        }
                        else if (q == 3) {
                            suffix = "(优质)";
                        }
                    }
                    if (this.listView.mode == 1) {
                        if (this.items[n][3] == 1) {
                            this.listView.addTextItem(GameData.itemNames[this.items[n][0] - 1], this.items[n][0], this.items[n][2], 255);
                        }
                        else if (this.items[n][3] == 2) {
                            // qualityColors is 0-based while quality digits start at 1, so quality
                            // 2 uses qualityColors[1].
                            this.listView.addTextItem(GameData.stuffNames[this.items[n][0] / 10] + suffix, this.items[n][0], this.items[n][2], EquipData.qualityColors[q - 1]);
                        }
                    }
                    else if (this.listView.mode == 2) {
                        if (this.items[n][3] == 1) {
                            this.listView.addIconItem(itemImage, itemIconW, itemIconH, itemIconFrame, this.items[n][0], this.items[n][2], 255);
                        }
                        else if (this.items[n][3] == 2) {
                            this.listView.addIconItem(itemImage, itemIconW, itemIconH, itemIconFrame, this.items[n][0], this.items[n][2], EquipData.qualityColors[q - 1]);
                        }
                    }
                    else if (this.listView.mode == 3) {
                        if (this.items[n][3] == 1) {
                            this.listView.addItem(GameData.itemNames[this.items[n][0] - 1], itemImage, itemIconW, itemIconH, itemIconFrame, this.items[n][0], this.items[n][2], 255);
                        }
                        else if (this.items[n][3] == 2) {
                            this.listView.addItem(GameData.stuffNames[this.items[n][0] / 10] + suffix, itemImage, itemIconW, itemIconH, itemIconFrame, this.items[n][0], this.items[n][2], EquipData.qualityColors[q - 1]);
                        }
                    }
                }
                else if (this.shopType == 3 || this.shopType == 4) {
                    if (this.listView.mode > 1) {
                        itemImage = ImageLoader.load(EquipData.iconPaths[EquipData.iconRefs[this.items[n][0] - 1][0] - 1][0], 1);
                        itemIconW = Integer.parseInt(EquipData.iconPaths[EquipData.iconRefs[this.items[n][0] - 1][0] - 1][1]);
                        itemIconH = Integer.parseInt(EquipData.iconPaths[EquipData.iconRefs[this.items[n][0] - 1][0] - 1][2]);
                        itemIconFrame = EquipData.iconRefs[this.items[n][0] - 1][1] - 1;
                    }
                    int qColor = 255;
                    // In the equipment sell shop the row colour comes from the quality of the real
                    // bag piece, found by the slotId stored in column 3; buy rows stay at colour
                    // 255.
                    if (this.shopType == 4) {
                        final EquipData e = GameData.findBagItem(this.items[n][3]);
                        qColor = EquipData.qualityColors[e.quality - 1];
                    }
                    if (this.listView.mode == 1) {
                        this.listView.addTextItem(EquipData.equipNames[this.items[n][0] - 1], this.items[n][0], this.items[n][2], qColor);
                    }
                    else if (this.listView.mode == 2) {
                        this.listView.addIconItem(itemImage, itemIconW, itemIconH, itemIconFrame, this.items[n][0], this.items[n][2], qColor);
                    }
                    else if (this.listView.mode == 3) {
                        this.listView.addItem(EquipData.equipNames[this.items[n][0] - 1], itemImage, itemIconW, itemIconH, itemIconFrame, this.items[n][0], this.items[n][2], qColor);
                    }
                }
            }
            // The cursor is placed on the first row only when the list has rows.
            if (this.listView.getItemCount() > 0) {
                this.listView.cursor = 0;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets hit-test mode 3 before drawing the panel so touches map to its frames, then draws the
     * message box last so it sits on top.
     */
    public final void paint(final Graphics g) {
        GameMenu.drawTitleBar(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        HitTester.setMode(3);
        this.drawPanel(g, this.leftX, this.topY);
        this.paintMessage(g);
    }

    /**
     * Stacks four areas from top to bottom: a header with title and gold, the scrolling list, a
     * two-line box with the selected name, quantity and prices, and a two-line box with the
     * description or confirm prompt. Each area's y position comes from the height of the one above
     * it. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT in MIDP Graphics.
     */
    private void drawPanel(final Graphics g, final int i, final int j) {
        try {
            GameMenu.drawDottedBox(g, i, j, GameCanvas.instance.width - 2 * i, AssetUtils.fontHeight + 2, 15920061, 11971954);
            g.setColor(255);
            g.drawString(this.title, i + 1, j + 1, 20);
            final String text = "银两：";
            // Gold is right-aligned, so the label's right edge is placed just left of the digits,
            // one glyph width per digit.
            final int textX = GameCanvas.instance.width - i - 1 - GameMenu.digitCount(GameData.gold) * this.iconCols;
            g.drawString(text, textX, j + 1, 24);
            AssetUtils.drawNumber(g, GameData.gold, GameCanvas.instance.width - i - 1, j + 4, this.coinIcon, this.iconCols, this.iconHeight, 24);
            int h = j + AssetUtils.fontHeight + 2 + 2;
            // Leaves room for the boxes below the list; with height 320, h 40, font height 16 and
            // row height 24, (320 - 40 - 64 - 20) / 24 gives 8 rows.
            final short maxRows = (short)((GameCanvas.instance.height - h - 4 * AssetUtils.fontHeight - 6 - 14) / this.listView.rowHeight);
            this.listView.setHeight(maxRows);
            this.listView.setPosition(i, h);
            // The box is 6 pixels taller than the rows to make room for its border, for example 8
            // rows of 24 give 198.
            this.listView.setSize(GameCanvas.instance.width - i - i, this.listView.rowHeight * maxRows + 6);
            // Cell width per row style is 6 characters for text, 4 for icons and 7 for combined
            // rows.
            int width = 6 * GameData.charWidth;
            if (this.listView.mode == 2) {
                width = 4 * GameData.charWidth;
            }
            else if (this.listView.mode == 3) {
                width = 7 * GameData.charWidth;
            }
            // With a 240-pixel screen, margin 10 and 12-pixel characters, text mode fits 220 / 72
            // = 3 columns.
            this.listView.setColumns((GameCanvas.instance.width - i - i) / width);
            this.listView.setMaxChars((GameCanvas.instance.width - i - i) / this.listView.itemSpan);
            this.listView.paint(g);
            // h moves below the list so the detail box starts 2 pixels under it.
            h += this.listView.height + 2;
            GameMenu.drawDottedBox(g, i, h, GameCanvas.instance.width - i - i, AssetUtils.fontHeight * 2, 15920061, 11971954);
            g.setColor(16711680);
            int n2 = 0;
            if (this.items != null) {
                if (this.shopType == 1) {
                    g.drawString(GameData.itemNames[this.items[this.selectedIndex][0] - 1], i, h, 20);
                    // n2 is the x just past the name plus 4 pixels, where the quantity selector
                    // starts.
                    n2 = i + AssetUtils.defaultFont.stringWidth(GameData.itemNames[this.items[this.selectedIndex][0] - 1]) + 4;
                }
                else if (this.shopType == 2) {
                    if (this.items[this.selectedIndex][3] == 1) {
                        g.drawString(GameData.itemNames[this.items[this.selectedIndex][0] - 1], i, h, 20);
                        n2 = i + AssetUtils.defaultFont.stringWidth(GameData.itemNames[this.items[this.selectedIndex][0] - 1]) + 4;
                    }
                    else if (this.items[this.selectedIndex][3] == 2) {
                        // Stuff names are shown here without the quality suffix that the list rows
                        // carry.
                        g.drawString(GameData.stuffNames[this.items[this.selectedIndex][0] / 10], i, h, 20);
                        n2 = i + AssetUtils.defaultFont.stringWidth(GameData.stuffNames[this.items[this.selectedIndex][0] / 10]) + 4;
                    }
                }
                else if (this.shopType == 3 || this.shopType == 4) {
                    g.drawString(EquipData.equipNames[this.items[this.selectedIndex][0] - 1], i, h, 20);
                    n2 = i + AssetUtils.defaultFont.stringWidth(EquipData.equipNames[this.items[this.selectedIndex][0] - 1]) + 4;
                }
            }
            // The quantity is drawn between frames 0 and 1 of an 11 by 7 arrow strip; blinkPhase
            // moves the two frames apart and back to animate them.
            if (this.modeUi == 1 || this.modeUi == 2) {
                final Image cursor = ImageLoader.load("/gf/arrow.gf", 1);
                AssetUtils.drawGridTile(g, cursor, 11, 7, 0, n2 - GameCanvas.instance.blinkPhase, h, 20, 6);
                AssetUtils.drawNumber(g, this.quantity, n2 + 11, h + 1, this.coinIcon, this.iconCols, this.iconHeight, 20);
                AssetUtils.drawGridTile(g, cursor, 11, 7, 1, n2 + 11 + GameMenu.digitCount(this.quantity) * this.iconCols + 2 + GameCanvas.instance.blinkPhase, h, 20, 6);
            }
            g.setColor(this.textColor);
            if (this.items != null) {
                // Shows the unit price and the total, price times quantity, so the total is 0
                // until a quantity is chosen.
                g.drawString("单价：" + this.items[this.selectedIndex][1] + "，总价：" + this.items[this.selectedIndex][1] * this.quantity, i, h + AssetUtils.fontHeight, 20);
            }
            final int contentWidth = GameCanvas.instance.width - i - i;
            h += 2 * AssetUtils.fontHeight + 2;
            GameMenu.drawDottedBox(g, i, h, GameCanvas.instance.width - i - i, 2 * AssetUtils.fontHeight, 15920061, 11971954);
            int color = 0;
            g.setColor(0);
            final StringBuffer info = new StringBuffer();
            // The description is filled only while browsing or choosing a quantity; in the confirm
            // state the box gets the prompt drawn below instead.
            if (this.items != null && (this.modeUi == 0 || this.modeUi == 1)) {
                if (this.shopType == 1) {
                    if (this.items[this.selectedIndex][0] - 1 < GameData.itemNotes.length) {
                        // A zero price shows the note with a marker appended.
                        if (this.items[this.selectedIndex][1] > 0) {
                            info.append(GameData.itemNotes[this.items[this.selectedIndex][0] - 1]);
                        }
                        else {
                            info.append(GameData.itemNotes[this.items[this.selectedIndex][0] - 1] + "(非卖品)");
                        }
                    }
                }
                else if (this.shopType == 2) {
                    if (this.items[this.selectedIndex][3] == 1) {
                        if (this.items[this.selectedIndex][0] - 1 < GameData.itemNotes.length) {
                            if (this.items[this.selectedIndex][1] > 0) {
                                info.append(GameData.itemNotes[this.items[this.selectedIndex][0] - 1]);
                            }
                            else {
                                info.append(GameData.itemNotes[this.items[this.selectedIndex][0] - 1] + "(非卖品)");
                            }
                        }
                    }
                    else if (this.items[this.selectedIndex][3] == 2) {
                        final byte q = (byte)(this.items[this.selectedIndex][0] % 10);
                        // Stuff descriptions are tinted with their quality colour, and the other
                        // cases keep black (0).
                        color = EquipData.qualityColors[q - 1];
                        info.append(GameData.stuffNotes[this.items[this.selectedIndex][0] / 10]);
                    }
                }
                else if (this.shopType == 3) {
                    info.append(EquipData.equipNotes[this.items[this.selectedIndex][0] - 1]);
                }
                else if (this.shopType == 4) {
                    final EquipData e = GameData.findBagItem(this.items[this.selectedIndex][3]);
                    color = EquipData.qualityColors[e.quality - 1];
                    info.append(e.getDescription());
                }
            }
            // The shared wrapLines is set only while this text is drawn and cleared afterwards.
            GameMenu.wrapLines = AssetUtils.wrapText(info.toString(), contentWidth - 2);
            GameMenu.drawScrollingText(g, GameMenu.wrapLines, i + 1, h, contentWidth - 2, GameMenu.marqueeDelay, 2, color);
            GameMenu.wrapLines = null;
            // Everything after this draws only in the confirm state.
            if (this.modeUi != 2) {
                return;
            }
            final Image cursor2 = ImageLoader.load("/gf/cursor.gf", 1);
            g.setColor(this.textColor);
            if (this.items != null) {
                if (this.shopType == 1) {
                    // The prompt repeats the same total as the detail box; buy and sell shops
                    // differ only in the verb.
                    g.drawString("一共" + this.items[this.selectedIndex][1] * this.quantity + "元，是否买入？", i + 1, h, 20);
                }
                else if (this.shopType == 3) {
                    g.drawString("一共" + this.items[this.selectedIndex][1] * this.quantity + "元，是否买入？", i + 1, h, 20);
                }
                else if (this.shopType == 2) {
                    g.drawString("一共" + this.items[this.selectedIndex][1] * this.quantity + "元，是否卖出？", i + 1, h, 20);
                }
                else if (this.shopType == 4) {
                    g.drawString("一共" + this.items[this.selectedIndex][1] * this.quantity + "元，是否卖出？", i + 1, h, 20);
                }
            }
            // When confirm is not 1 the second option is highlighted and the cursor sits one
            // character width left of it; otherwise the first option is highlighted and the cursor
            // sits three character widths left, beside it.
            if (this.confirm != 1) {
                g.setColor(this.textColor);
                g.drawString("是", GameCanvas.instance.width - i - 5 - 2 * GameData.charWidth, h + AssetUtils.fontHeight, 24);
                AssetUtils.drawStringShadow(g, "否", GameCanvas.instance.width - i - 5, h + AssetUtils.fontHeight, 14902310, 16777215, 24);
                g.drawImage(cursor2, GameCanvas.instance.width - i - 5 - GameData.charWidth - GameCanvas.instance.blinkPhase, h + AssetUtils.fontHeight, 24);
            }
            else {
                AssetUtils.drawStringShadow(g, "是", GameCanvas.instance.width - i - 5 - 2 * GameData.charWidth, h + AssetUtils.fontHeight, 14902310, 16777215, 24);
                g.setColor(this.textColor);
                g.drawString("否", GameCanvas.instance.width - i - 5, h + AssetUtils.fontHeight, 24);
                g.drawImage(cursor2, GameCanvas.instance.width - i - 5 - 3 * GameData.charWidth - GameCanvas.instance.blinkPhase, h + AssetUtils.fontHeight, 24);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prints any exception from key handling instead of letting it reach the caller.
     */
    public final void dispatchKey(final int n) {
        try {
            this.handleKey(n);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reacts only when the stage screen is in state 2, sub-state 3. Touches become soft-key
     * presses, so touch and keypad follow the same path through handleKey.
     */
    public final void onPointerPressed(final int x, final int y) {
        if (GameCanvas.instance.stageScreen.state != 2 || GameCanvas.instance.stageScreen.subState != 3) {
            return;
        }
        // While a message is open only its two icons respond, 1 as the left soft key and 2 as the
        // right.
        if (this.messageShown) {
            byte hit = 0;
            if (this.messageBox != null) {
                hit = this.messageBox.getTouchedIcon(x, y);
            }
            if (hit == 2) {
                this.dispatchKey(KeyMap.SOFT_RIGHT);
                return;
            }
            if (hit == 1) {
                this.dispatchKey(KeyMap.SOFT_LEFT);
            }
            return;
        }
        else {
            // Hits against frames registered under hit-test mode 3 in paint; type 1 acts as the
            // left soft key and type 2 as the right.
            final FrameData hitItem = HitTester.hitTest(x, y);
            if (hitItem != null) {
                if (hitItem.type == 2) {
                    this.dispatchKey(KeyMap.SOFT_RIGHT);
                }
                else if (hitItem.type == 1) {
                    this.dispatchKey(KeyMap.SOFT_LEFT);
                }
            }
        }
    }

    /**
     * Key values 1, 6, 2, 5 and 8 match MIDP Canvas game actions UP, DOWN, LEFT, RIGHT and FIRE,
     * and 8 is treated like the left soft key.
     */
    private void handleKey(final int n) {
        if (this.messageShown) {
            this.handleMessageKey(n);
            return;
        }
        // Any key that reaches the shop restarts the description scroll.
        GameMenu.resetScroll();
        if (this.modeUi == 0) {
            // Quantity mode opens only when the shop has rows.
            if (n == KeyMap.SOFT_LEFT || n == 8) {
                if (this.items == null) {
                    return;
                }
                this.modeUi = 1;
            }
            else if (n == KeyMap.SOFT_RIGHT) {
                // exitToMap always returns true, so the event script always advances after the
                // shop is closed.
                if (exitToMap()) {
                    GameCanvas.instance.stageScreen.eventScript.advance(0);
                }
            }
            else if (n == 1) {
                if (this.items == null) {
                    return;
                }
                // The list moves its own cursor, and selectedIndex follows so the detail boxes
                // show the new row.
                this.listView.moveUp(true);
                this.selectedIndex = this.listView.cursor;
            }
            else if (n == 6) {
                if (this.items == null) {
                    return;
                }
                this.listView.moveDown(true);
                this.selectedIndex = this.listView.cursor;
            }
            else if (n == 2) {
                if (this.items == null) {
                    return;
                }
                this.listView.moveLeft(true);
                this.selectedIndex = this.listView.cursor;
            }
            else if (n == 5) {
                if (this.items == null) {
                    return;
                }
                this.listView.moveRight(true);
                this.selectedIndex = this.listView.cursor;
            }
        }
        else if (this.modeUi == 1) {
            if (n == KeyMap.SOFT_LEFT || n == 8) {
                if (this.items == null) {
                    return;
                }
                // Moving on to confirm needs a non-zero total, so a quantity of 0 or a price of 0
                // keeps the player in this mode.
                if (this.quantity * this.items[this.selectedIndex][1] > 0) {
                    this.modeUi = 2;
                }
            }
            else if (n == KeyMap.SOFT_RIGHT) {
                // Backing out discards the chosen quantity.
                this.modeUi = 0;
                this.quantity = 0;
            }
            else if (n == 2) {
                if (this.items == null) {
                    return;
                }
                if (this.quantity > 0) {
                    --this.quantity;
                }
            }
            else if (n == 5) {
                if (this.items == null) {
                    return;
                }
                if (this.shopType == 1) {
                    // Buy shops allow one more unit only if the new total fits in gold: price 30
                    // with 100 gold stops at 3.
                    if ((this.quantity + 1) * this.items[this.selectedIndex][1] <= GameData.gold) {
                        ++this.quantity;
                    }
                }
                else if (this.shopType == 3) {
                    if ((this.quantity + 1) * this.items[this.selectedIndex][1] <= GameData.gold) {
                        ++this.quantity;
                    }
                }
                else if ((this.shopType == 2 || this.shopType == 4) && this.quantity < this.items[this.selectedIndex][2]) {
                    ++this.quantity;
                }
            }
        }
        else if (this.modeUi == 2) {
            if (this.items == null) {
                return;
            }
            // Both soft-key outcomes clear confirm, so the next confirmation starts with the
            // second option highlighted.
            if (n == KeyMap.SOFT_LEFT || n == 8) {
                if (this.confirm == 1) {
                    if (this.shopType == 1 || this.shopType == 3) {
                        if (this.shopType == 1) {
                            // The item shop refuses when the number of kinds already held has
                            // reached the limit, whatever the quantity.
                            if (GameData.countItemKinds() >= GameData.maxItemKinds) {
                                this.showMessage("包裹中物品格子已满，无法购买，请及时清理", (byte)0);
                                return;
                            }
                        }
                        else if (this.shopType == 3 && GameData.countBagItems() + this.quantity > GameData.maxBagEquips) {
                            this.showMessage("包裹中装备格子剩" + (GameData.maxBagEquips - GameData.countBagItems()) + "格，无法购买" + this.quantity + "件装备，请及时清理", (byte)0);
                            return;
                        }
                        this.buyItems();
                    }
                    else if (this.shopType == 2 || this.shopType == 4) {
                        this.sellItems();
                        // The list is rebuilt after a sale, so the selection returns to the first
                        // row.
                        this.selectedIndex = 0;
                    }
                    this.modeUi = 0;
                    this.confirm = 0;
                }
                else {
                    this.modeUi = 1;
                    this.confirm = 0;
                }
            }
            else if (n == KeyMap.SOFT_RIGHT) {
                // The right soft key returns to quantity mode but leaves confirm unchanged.
                this.modeUi = 1;
            }
            else if (n == 2) {
                this.confirm = 1;
            }
            else if (n == 5) {
                this.confirm = 0;
            }
        }
    }

    /**
     * Checks gold against the total again before changing inventory, then subtracts the total and
     * clears quantity; if gold is short nothing changes.
     */
    private void buyItems() {
        if (this.items != null) {
            if (this.shopType == 1) {
                final int cost = this.items[this.selectedIndex][1] * this.quantity;
                if (GameData.gold >= cost) {
                    final int itemNo = this.items[this.selectedIndex][0];
                    GameData.addItem(itemNo, this.quantity);
                    GameData.gold -= cost;
                    this.quantity = 0;
                }
            }
            else if (this.shopType == 3) {
                final int cost = this.items[this.selectedIndex][1] * this.quantity;
                if (GameData.gold >= cost) {
                    final int eid = this.items[this.selectedIndex][0];
                    for (int i = 0; i < this.quantity; ++i) {
                        // Each unit is a separate piece, added one at a time using the stage's
                        // shopEquipRank.
                        GameData.addEquipment(eid, GameCanvas.instance.stageScreen.shopEquipRank);
                    }
                    GameData.gold -= cost;
                    this.quantity = 0;
                }
            }
        }
    }

    /**
     * Removes the sold units, adds their price to gold, reloads the sell rows from the updated
     * inventory and rebuilds the list, so the stock shown always matches GameData.
     */
    private void sellItems() {
        if (this.items != null) {
            if (this.shopType == 2) {
                final int earn = this.items[this.selectedIndex][1] * this.quantity;
                if (this.items[this.selectedIndex][3] == 1) {
                    final int itemNo = this.items[this.selectedIndex][0];
                    GameData.removeItem(itemNo, this.quantity);
                }
                else if (this.items[this.selectedIndex][3] == 2) {
                    final int itemNo = this.items[this.selectedIndex][0];
                    GameData.removeStuff(itemNo, this.quantity);
                }
                GameData.gold += earn;
                this.quantity = 0;
                this.loadItems();
            }
            else if (this.shopType == 4) {
                final int earn = this.items[this.selectedIndex][1] * this.quantity;
                final int itemNo2 = this.items[this.selectedIndex][0];
                int uid = -1;
                // equipTypes gives the 1-based bag category of an equipment id, and the scan finds
                // the piece whose slotId matches the row's column 3, leaving uid at -1 if none
                // matches.
                if (GameData.bag != null && GameData.bag[EquipData.equipTypes[itemNo2 - 1] - 1] != null) {
                    for (int i = 0; i < GameData.bag[EquipData.equipTypes[itemNo2 - 1] - 1].length; ++i) {
                        if (GameData.bag[EquipData.equipTypes[itemNo2 - 1] - 1][i].slotId == this.items[this.selectedIndex][3]) {
                            uid = i;
                            break;
                        }
                    }
                }
                // removeEquip returns the category's new array, which replaces the old one in the
                // bag.
                GameData.bag[EquipData.equipTypes[itemNo2 - 1] - 1] = GameData.removeEquip(GameData.bag[EquipData.equipTypes[itemNo2 - 1] - 1], uid);
                GameData.gold += earn;
                this.quantity = 0;
                this.loadItems();
            }
        }
        this.buildRows();
    }

    /**
     * Detaches the shop from the stage screen and restarts scene movement and updates before the
     * caller advances the script.
     */
    private static boolean exitToMap() {
        GameCanvas.instance.stageScreen.shopScreen = null;
        GameCanvas.instance.stageScreen.startAutoWalks();
        GameCanvas.instance.stageScreen.resumeScene();
        return true;
    }

    /**
     * Places the box 10 pixels inside the left margin with the same gap on the right, and about
     * half its height above the screen centre, four text lines plus 10 pixels tall.
     */
    private void showMessage(final String text, final byte mode) {
        this.messageShown = true;
        (this.messageBox = new ScrollText()).setPosition(this.leftX + 10, GameCanvas.instance.height / 2 - 2 * AssetUtils.fontHeight);
        this.messageBox.setSize(GameCanvas.instance.width - 2 * this.messageBox.x, 4 * AssetUtils.fontHeight + 10);
        this.messageBox.show(text, mode);
    }

    private void paintMessage(final Graphics g) {
        if (this.messageShown) {
            // Hit-test mode 0 is set before the box draws, so its icons, not the shop frames,
            // answer touches.
            HitTester.setMode(0);
            this.messageBox.paint(g);
        }
    }

    /**
     * Up and down scroll the text. In mode 0, confirm pages down until the end is shown and only
     * then closes; in mode 1 it closes at once. The right soft key always closes.
     */
    private void handleMessageKey(final int n) {
        if (n == 1) {
            this.messageBox.scrollUp();
        }
        else if (n == 6) {
            this.messageBox.scrollDown();
        }
        else if (n == KeyMap.SOFT_LEFT || n == 8) {
            if (this.messageBox.mode == 0) {
                if (this.messageBox.isAtEnd()) {
                    this.hideMessage();
                }
                else {
                    this.messageBox.scrollDown();
                }
            }
            else if (this.messageBox.mode == 1) {
                this.hideMessage();
            }
        }
        else if (n == KeyMap.SOFT_RIGHT) {
            this.hideMessage();
        }
    }

    /**
     * Dropping the box means the next showMessage creates a fresh one.
     */
    private void hideMessage() {
        this.messageShown = false;
        this.messageBox = null;
    }
}
