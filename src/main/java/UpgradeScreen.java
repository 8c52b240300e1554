/*
 * Runs an equipment upgrade screen: the player picks one piece of equipment from the bag category
 * equipCategory and three materials from the stuffs group materialCategory, then confirms the
 * upgrade. open() must run first; it sets the panel origin and builds the two ActionPanel lists.
 * paint draws the form and, when mode is 2 or 3, the matching list as a popup on the right half.
 * Key and pointer input reach handleAction, which moves the cursor, switches mode, and moves items
 * between GameData's bag or stuffs arrays and this screen's own selectedEquip and materialSlots.
 * Leaving with SOFT_RIGHT gives held items back before the stage screen drops this screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UpgradeScreen {
    /**
     * First index into GameData.stuffs. buildLists reads it, and so does the empty-bag message, so
     * it must hold the wanted group whenever open() or a list rebuild runs.
     */
    public byte materialCategory;
    public byte mode; // 1 = main form, 2 = equipment list, 3 = material list
    /**
     * Each entry is a material code copied from a stuffs row's first column. code / 10 indexes the
     * name, note and icon tables, and code % 10 is the quality from 1 to 3; 0 marks an empty slot.
     * A held code has already been taken out of the bag with removeStuff.
     */
    public short[] materialSlots = {0, 0, 0}; // selected materials
    /**
     * First index into GameData.bag. The equipment list and the empty-bag messages depend on it,
     * the same way materialCategory is used for materials.
     */
    public byte equipCategory;
    /**
     * Top-left of the dotted main panel, set in open(). drawPanel derives every other position
     * from it and from the canvas size.
     */
    public int panelX = 0;
    public int panelY = 0;
    /**
     * While set, this item is outside GameData.bag: equipSelected removes it from the bag, and
     * handleAction appends it back on exit.
     */
    public EquipData selectedEquip; // currently selected equipment
    /**
     * Up and down wrap around, so 0 going up becomes 4 and 4 going down becomes 0.
     */
    public byte cursor; // 0=equipment, 1-3=materials, 4=upgrade button

    /**
     * Popup list of the bag's current category. Each item's id is the equipment's slotId, which
     * drawPanel and equipSelected match back to a bag index.
     */
    public ActionPanel equipList;
    /**
     * Popup list of the current material group, built in the same order as the stuffs rows so its
     * cursor doubles as the row index. Each item's id is the material code.
     */
    public ActionPanel materialList;

    /**
     * Must run before paint or input. It sizes the panel for the canvas and loads item data before
     * buildLists reads the name and icon tables, then starts on the main form.
     */
    public final void open() {
        // Canvases narrower than 240 pixels use a compact layout throughout drawPanel; here the
        // panel sits 6 pixels from the top instead of 20.
        if (GameCanvas.instance.width < 240) {
            this.panelY = 6;
        } else {
            this.panelY = 20;
        }
        this.panelX = 10;
        GameData.loadItemData();
        buildLists();
        this.mode = 1;
    }

    /**
     * The full-screen title bar is drawn first so the panel and any popup list paint over it.
     */
    public final void paint(Graphics g) {
        GameMenu.drawTitleBar(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        HitTester.setMode(3);
        this.drawPanel(g, this.panelX, this.panelY);
    }

    /**
     * Wraps handleAction so that an exception from one key press is printed instead of propagating
     * to the caller.
     */
    public final void handleKey(int key) {
        try {
            this.handleAction(key);
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Turns a touch into a soft-key press, but only while the stage screen is in state 2,
     * sub-state 4. A hit frame of type 2 acts as SOFT_RIGHT and type 1 as SOFT_LEFT; any other
     * frame type or a miss does nothing.
     */
    public final void handlePointer(int px, int py) {
        if (GameCanvas.instance.stageScreen.state == 2
                && GameCanvas.instance.stageScreen.subState == 4) {
            FrameData frame = HitTester.hitTest(px, py);
            if (frame != null) {
                if (frame.type == 2) {
                    handleKey(KeyMap.SOFT_RIGHT);
                } else if (frame.type == 1) {
                    handleKey(KeyMap.SOFT_LEFT);
                }
            }
        }
    }

    /**
     * Rebuilds both popup lists from the current bag and stuffs contents, so the lists show what
     * is there after items were moved in or out. Config.pansShowType picks the item form: 1 adds
     * text only, 2 an icon only, 3 both text and icon. Icon data is looked up only for 2 and 3.
     */
    private void buildLists() {
        Image imageGrid = null;
        int tileW = 0;
        int tileH = 0;
        int tileIndex = 0;

        // A new ActionPanel on every rebuild means the previous list's cursor is not kept.
        this.equipList = new ActionPanel();
        this.equipList.mode = Config.pansShowType;
        this.equipList.layout = 0;

        int equipIndex = 0;
        // A null bag, a null category row or an empty row yields an empty list; the loop condition
        // rechecks the nulls on every pass.
        while (GameData.bag != null && GameData.bag[this.equipCategory] != null && equipIndex < GameData.bag[this.equipCategory].length) {
            if (this.equipList.mode > 1) {
                // Equipment ids are 1-based. iconRefs[id - 1] gives a 1-based row of iconPaths
                // (path, tile width and tile height as text) and a 1-based tile number, so an item
                // with id 3 uses iconRefs[2].
                imageGrid = ImageLoader.load(EquipData.iconPaths[EquipData.iconRefs[GameData.bag[this.equipCategory][equipIndex].id - 1][0] - 1][0], 1);
                tileW = Integer.parseInt(EquipData.iconPaths[EquipData.iconRefs[GameData.bag[this.equipCategory][equipIndex].id - 1][0] - 1][1]);
                tileH = Integer.parseInt(EquipData.iconPaths[EquipData.iconRefs[GameData.bag[this.equipCategory][equipIndex].id - 1][0] - 1][2]);
                tileIndex = EquipData.iconRefs[GameData.bag[this.equipCategory][equipIndex].id - 1][1] - 1;
            }

            if (this.equipList.mode == 1) {
                // Equipment items carry the slotId as their id, a count of 1, and the colour for
                // the item's 1-based quality.
                this.equipList.addTextItem(EquipData.equipNames[GameData.bag[this.equipCategory][equipIndex].id - 1], GameData.bag[this.equipCategory][equipIndex].slotId, 1, EquipData.qualityColors[GameData.bag[this.equipCategory][equipIndex].quality - 1]);
            } else if (this.equipList.mode == 2) {
                this.equipList.addIconItem(imageGrid, tileW, tileH, tileIndex, GameData.bag[this.equipCategory][equipIndex].slotId, 1, EquipData.qualityColors[GameData.bag[this.equipCategory][equipIndex].quality - 1]);
            } else if (this.equipList.mode == 3) {
                this.equipList.addItem(EquipData.equipNames[GameData.bag[this.equipCategory][equipIndex].id - 1], imageGrid, tileW, tileH, tileIndex, GameData.bag[this.equipCategory][equipIndex].slotId, 1, EquipData.qualityColors[GameData.bag[this.equipCategory][equipIndex].quality - 1]);
            }
            ++equipIndex;
        }

        // The cursor is put on the first row only when there is one; an empty list keeps the
        // ActionPanel's own value.
        if (this.equipList.getItemCount() > 0) {
            this.equipList.cursor = 0;
        }

        this.materialList = new ActionPanel();
        this.materialList.mode = Config.pansShowType;
        this.materialList.layout = 1;

        // Same null and empty handling as the equipment loop: a missing group gives an empty
        // material list.
        for (int materialIndex = 0; GameData.stuffs != null && GameData.stuffs[this.materialCategory] != null && materialIndex < GameData.stuffs[this.materialCategory].length; ++materialIndex) {
            if (this.materialList.mode > 1) {
                // Material icons are found through the type part of the code, code / 10, which
                // indexes stuffIcons the way iconRefs is used for equipment.
                imageGrid = ImageLoader.load(GameData.stuffIconPaths[GameData.stuffIcons[GameData.stuffs[this.materialCategory][materialIndex][0] / 10][0] - 1][0], 1);
                tileW = Integer.parseInt(GameData.stuffIconPaths[GameData.stuffIcons[GameData.stuffs[this.materialCategory][materialIndex][0] / 10][0] - 1][1]);
                tileH = Integer.parseInt(GameData.stuffIconPaths[GameData.stuffIcons[GameData.stuffs[this.materialCategory][materialIndex][0] / 10][0] - 1][2]);
                tileIndex = GameData.stuffIcons[GameData.stuffs[this.materialCategory][materialIndex][0] / 10][1] - 1;
            }

            // The last digit of the code is its quality. Code 42 gives type 4 and quality 2, so
            // the name comes from stuffNames[4], the suffix is the second label and the colour is
            // qualityColors[1]. A quality outside 1 to 3 leaves the suffix empty.
            byte quality = (byte) (GameData.stuffs[this.materialCategory][materialIndex][0] % 10);
            String qualityLabel = "";
            if (quality == 1) {
                qualityLabel = "(\u52a3\u8d28)";
            } else if (quality == 2) {
                qualityLabel = "(\u666e\u901a)";
            } else if (quality == 3) {
                qualityLabel = "(\u4f18\u8d28)";
            }

            if (this.materialList.mode == 1) {
                // Material items carry the code as their id and the stack count from the second
                // column of the stuffs row.
                this.materialList.addTextItem(new StringBuffer().append(GameData.stuffNames[GameData.stuffs[this.materialCategory][materialIndex][0] / 10]).append(qualityLabel).toString(), GameData.stuffs[this.materialCategory][materialIndex][0], GameData.stuffs[this.materialCategory][materialIndex][1], EquipData.qualityColors[quality - 1]);
            } else if (this.materialList.mode == 2) {
                this.materialList.addIconItem(imageGrid, tileW, tileH, tileIndex, GameData.stuffs[this.materialCategory][materialIndex][0], GameData.stuffs[this.materialCategory][materialIndex][1], EquipData.qualityColors[quality - 1]);
            } else if (this.materialList.mode == 3) {
                this.materialList.addItem(new StringBuffer().append(GameData.stuffNames[GameData.stuffs[this.materialCategory][materialIndex][0] / 10]).append(qualityLabel).toString(), imageGrid, tileW, tileH, tileIndex, GameData.stuffs[this.materialCategory][materialIndex][0], GameData.stuffs[this.materialCategory][materialIndex][1], EquipData.qualityColors[quality - 1]);
            }
        }

        if (this.materialList.getItemCount() > 0) {
            this.materialList.cursor = 0;
        }
    }

    /**
     * Draws the main form from top to bottom: equipment slot, three material slots, upgrade
     * button, cursor arrow, the open popup list if any, then the description of whatever the
     * cursor or popup points at. Positions chain from y, so moving one block shifts the ones below
     * it.
     */
    private void drawPanel(Graphics g, int x, int y) {
        // The panel leaves room at the bottom for the description: two text lines plus 16 pixels
        // on wide screens, one line plus 6 on narrow ones.
        int borderH = GameCanvas.instance.height - y - 2 * AssetUtils.fontHeight - 16;
        if (GameCanvas.instance.width < 240) {
            borderH = GameCanvas.instance.height - y - AssetUtils.fontHeight - 6;
        }
        GameMenu.drawDottedBox(g, x, y, GameCanvas.instance.width - 2 * x, borderH, 16776160, 11971954);

        // Row height for headers and slots is the taller of an ActionPanel cell and a text line,
        // plus 2, so both icons and names fit.
        int height = (ActionPanel.cellSize > AssetUtils.fontHeight ? ActionPanel.cellSize : AssetUtils.fontHeight) + 2;
        g.setColor(14471551);
        g.fillRect(5, y + 5, GameCanvas.instance.width - 10, height);
        AssetUtils.drawStringBordered(g, "\u9009\u62e9\u88c5\u5907", x + 5, y + 5, 16771409, 2171169, 20);
        int innerX = x + 10;
        int equipY = y + 5 + height + 2;
        g.setColor(15654519);
        // Each slot bar starts 20 pixels right of x and is as wide as the canvas minus that margin
        // on both sides. With width 240 and x 10, the bar spans 30 to 210.
        int slotX = innerX + 10;
        int borderW = GameCanvas.instance.width - 2 * (innerX + 10);
        g.fillRect(slotX, equipY, borderW, height);
        // The two triangles add 10-pixel points on both ends of the bar, which reach 20 and 220 in
        // that example.
        g.fillTriangle(slotX, equipY, slotX, equipY + height, slotX - 10, equipY + height / 2);
        g.fillTriangle(slotX + borderW, equipY, slotX + borderW, equipY + height, slotX + borderW + 10, equipY + height / 2);
        if (this.selectedEquip != null) {
            if (Config.pansShowType > 1) {
                Image img = ImageLoader.load(EquipData.iconPaths[EquipData.iconRefs[this.selectedEquip.id - 1][0] - 1][0], 1);
                int tileW = Integer.parseInt(EquipData.iconPaths[EquipData.iconRefs[this.selectedEquip.id - 1][0] - 1][1]);
                int tileH = Integer.parseInt(EquipData.iconPaths[EquipData.iconRefs[this.selectedEquip.id - 1][0] - 1][2]);
                int tileIndex = EquipData.iconRefs[this.selectedEquip.id - 1][1] - 1;
                AssetUtils.drawGridTile(g, img, tileW, tileH, tileIndex, slotX + 1, equipY + 1, 20, 0);
            }

            AssetUtils.drawStringShadow(g, EquipData.equipNames[this.selectedEquip.id - 1], slotX + ActionPanel.cellSize + 3, equipY + 1, 7779560, 2171169, 20);
        }

        // Render material selection area
        int materialTitleY = equipY + 2 * height;
        // On narrow screens the material header follows the equipment slot with a 2-pixel gap
        // instead of a full row's gap.
        if (GameCanvas.instance.width < 240) {
            materialTitleY = equipY + height + 2;
        }

        g.setColor(14471551);
        g.fillRect(5, materialTitleY, GameCanvas.instance.width - 10, height);
        AssetUtils.drawStringBordered(g, "\u9009\u62e9\u6750\u6599", x + 5, materialTitleY, 16771409, 2171169, 20);
        int materialY = materialTitleY + height + 3;

        // Slot i is drawn at materialY + i * (height + 2), the same formula the cursor arrow uses
        // for cursor values 1 to 3.
        for (int materialI = 0; this.materialSlots != null && materialI < this.materialSlots.length; ++materialI) {
            g.setColor(15654519);
            g.fillRect(slotX, materialY + materialI * (height + 2), borderW, height);
            g.fillTriangle(slotX, materialY + materialI * (height + 2), slotX, materialY + materialI * (height + 2) + height, slotX - 10, materialY + materialI * (height + 2) + height / 2);
            g.fillTriangle(slotX + borderW, materialY + materialI * (height + 2), slotX + borderW, materialY + materialI * (height + 2) + height, slotX + borderW + 10, materialY + materialI * (height + 2) + height / 2);

            if (this.materialSlots[materialI] > 0) {
                if (Config.pansShowType > 1) {
                    Image icon = ImageLoader.load(GameData.stuffIconPaths[GameData.stuffIcons[this.materialSlots[materialI] / 10][0] - 1][0], 1);
                    int tileW = Integer.parseInt(GameData.stuffIconPaths[GameData.stuffIcons[this.materialSlots[materialI] / 10][0] - 1][1]);
                    int tileH = Integer.parseInt(GameData.stuffIconPaths[GameData.stuffIcons[this.materialSlots[materialI] / 10][0] - 1][2]);
                    int tileIndex = GameData.stuffIcons[this.materialSlots[materialI] / 10][1] - 1;
                    AssetUtils.drawGridTile(g, icon, tileW, tileH, tileIndex, slotX + 1, materialY + materialI * (height + 2), 20, 0);
                }

                // Names start after the icon cell, so the text stays clear of the icon column even
                // when icons are off.
                AssetUtils.drawStringShadow(g, GameData.stuffNames[this.materialSlots[materialI] / 10], slotX + ActionPanel.cellSize + 3, materialY + materialI * (height + 2), 7779560, 2171169, 20);
            }
        }

        // Render upgrade button
        int buttonY = materialY + 3 * (height + 2) + 5;
        // The button is five glyphs wide, measured with one sample character of the default font.
        // Its top sits 5 pixels below the last of the three material rows.
        int buttonW = 5 * AssetUtils.defaultFont.stringWidth("\u5b57");
        int buttonH = 2 * AssetUtils.fontHeight;
        if (GameCanvas.instance.width < 240) {
            buttonH = AssetUtils.fontHeight;
        }

        // The label is centred horizontally (anchor 17 is TOP|HCENTER) and vertically by raising
        // it half a text line.
        ScrollText.drawFrame(g, innerX, buttonY, buttonW, buttonH, 14471805, 5854782, 11971954);
        AssetUtils.drawStringBordered(g, "\u5347  \u7ea7", innerX + buttonW / 2, buttonY + buttonH / 2 - AssetUtils.fontHeight / 2, 16771409, 2171169, 17);
        // The arrow is centred vertically on the row the cursor names; a cursor outside 0 to 4
        // leaves it at y 0.
        int cursorY = 0;

        // Handle cursor position
        if (this.cursor == 0) {
            cursorY = equipY + height / 2;
        } else if (this.cursor >= 1 && this.cursor <= 3) {
            cursorY = materialY + (this.cursor - 1) * (height + 2) + height / 2;
        } else if (this.cursor == 4) {
            cursorY = buttonY + buttonH / 2;
        }

        // Show cursor arrow
        Image arrow = ImageLoader.load("/gf/indexImg.gf", 1);
        // Transform 2 is Sprite.TRANS_MIRROR, which flips the arrow horizontally. Anchor 10 is
        // RIGHT|VCENTER, so the arrow's right edge sits at x + 3 plus the blink phase, which
        // shifts it sideways.
        g.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 2, x + 3 + GameCanvas.instance.blinkPhase, cursorY, 10);

        // Render equipment list popup
        if (this.mode == 2) {
            // The popup fits as many whole rows as the canvas height minus four text lines allows.
            // Height 320, font 16 and row height 20 give 12 rows and a popup 246 pixels tall.
            short rowHeight = (short) ((GameCanvas.instance.height - 4 * AssetUtils.fontHeight) / this.equipList.rowHeight);
            this.equipList.setHeight(rowHeight);
            // Popups take the right half of the canvas from the panel's top, so the slots on the
            // left stay visible.
            this.equipList.setPosition(GameCanvas.instance.width / 2 + 1, y);
            this.equipList.setSize(GameCanvas.instance.width / 2 - x, this.equipList.rowHeight * rowHeight + 6);
            this.equipList.setColumns(1);
            // The number of characters per row is limited to the popup width divided by the item
            // span.
            this.equipList.setMaxChars(this.equipList.width / this.equipList.itemSpan);
            this.equipList.paint(g);
        }

        // Render material list popup
        if (this.mode == 3) {
            short rowHeight = (short) ((GameCanvas.instance.height - 4 * AssetUtils.fontHeight) / this.materialList.rowHeight);
            this.materialList.setHeight(rowHeight);
            this.materialList.setPosition(GameCanvas.instance.width / 2 + 1, y);
            this.materialList.setSize(GameCanvas.instance.width / 2 - x, this.materialList.rowHeight * rowHeight + 6);
            this.materialList.setColumns(1);
            this.materialList.setMaxChars(this.materialList.width / this.materialList.itemSpan);
            this.materialList.paint(g);
        }

        // Render description text
        int descY = GameCanvas.instance.height - 3 * AssetUtils.fontHeight;
        short descW = (short) (GameCanvas.instance.width - 2 * x - 6);
        // Only wide screens get the boxed, scrolling description; narrow screens show a single
        // hint line at the bottom instead.
        if (GameCanvas.instance.width >= 240) {
            GameMenu.drawDottedBox(g, x, descY, GameCanvas.instance.width - 2 * x, 2 * AssetUtils.fontHeight + 6, 15920061, 11971954);
        }

        g.setColor(0);
        StringBuffer text = new StringBuffer();
        int textColor = 0;

        // Set description text based on current mode
        switch (this.mode) {
            // On the main form the text depends on the cursor: the equipment's description, a
            // material's quality label and note, or a prompt when the slot is empty or the button
            // is selected.
            case 1:
                if (this.cursor == 0) {
                    if (this.selectedEquip != null) {
                        text.append(this.selectedEquip.getDescription());
                        textColor = EquipData.qualityColors[this.selectedEquip.quality - 1];
                    } else {
                        text.append("\u8bf7\u6309\u4e2d\u95f4\u952e\u9009\u4e00\u4ef6\u5347\u7ea7\u88c5\u5907");
                        textColor = 0;
                    }
                } else {
                    String prefix;
                    if (this.cursor >= 1 && this.cursor <= 3) {
                        if (this.materialSlots != null && this.materialSlots[this.cursor - 1] > 0) {
                            // This uses the same decoding as buildLists: the last digit gives the
                            // quality label and colour, and code / 10 gives the note.
                            byte quality = (byte) (this.materialSlots[this.cursor - 1] % 10);
                            textColor = EquipData.qualityColors[quality - 1];
                            prefix = "";
                            if (quality == 1) {
                                prefix = "(\u52a3\u8d28)";
                            } else if (quality == 2) {
                                prefix = "(\u666e\u901a)";
                            } else if (quality == 3) {
                                prefix = "(\u4f18\u8d28)";
                            }
                            text.append(new StringBuffer().append(prefix).append("\uff0c").append(GameData.stuffNotes[this.materialSlots[this.cursor - 1] / 10]).toString());
                        } else {
                            text.append("\u8bf7\u6309\u4e2d\u95f4\u952e\u9009\u4e00\u4e2a\u5347\u7ea7\u6750\u6599");
                            textColor = 0;
                        }
                    } else if (this.cursor == 4) {
                        text.append("\u8bf7\u6309\u4e2d\u95f4\u952e\u5347\u7ea7\u88c5\u5907");
                        textColor = 0;
                    }
                }
                break;
            case 2:
                if (GameData.bag != null && GameData.bag[this.equipCategory] != null) {
                    // The list returns a slotId, not a position, so the bag row is found by
                    // matching slotId.
                    short selectedId = this.equipList.getSelectedId();
                    int index = -1;

                    for (int i = 0; i < GameData.bag[this.equipCategory].length; ++i) {
                        if (GameData.bag[this.equipCategory][i].slotId == selectedId) {
                            index = i;
                            break;
                        }
                    }

                    text.append(GameData.bag[this.equipCategory][index].getDescription());
                    textColor = EquipData.qualityColors[GameData.bag[this.equipCategory][index].quality - 1];
                }
                break;
            case 3:
                // Unlike the equipment case, this also requires a non-empty group before it looks
                // up the selected code.
                if (GameData.stuffs != null && GameData.stuffs[this.materialCategory] != null && GameData.stuffs[this.materialCategory].length > 0) {
                    short selectedId = this.materialList.getSelectedId();
                    int index = -1;

                    for (int i = 0; i < GameData.stuffs[this.materialCategory].length; ++i) {
                        if (GameData.stuffs[this.materialCategory][i][0] == selectedId) {
                            index = i;
                            break;
                        }
                    }

                    // The quality is taken from the found row's code, exactly as for a placed
                    // material.
                    byte quality = (byte) (GameData.stuffs[this.materialCategory][index][0] % 10);
                    textColor = EquipData.qualityColors[quality - 1];
                    String prefix = "";
                    if (quality == 1) {
                        prefix = "(\u52a3\u8d28)";
                    } else if (quality == 2) {
                        prefix = "(\u666e\u901a)";
                    } else if (quality == 3) {
                        prefix = "(\u4f18\u8d28)";
                    }

                    text.append(new StringBuffer().append(prefix).append("\uff0c").toString()).append(GameData.stuffNotes[GameData.stuffs[this.materialCategory][index][0] / 10]);
                }
                break;
            default:
                break;
        }

        // Render description text
        if (GameCanvas.instance.width >= 240) {
            // The text is wrapped to the box width and handed to GameMenu through its shared
            // wrapLines field for drawing. The field is cleared again afterwards.
            String[] description = AssetUtils.wrapText(text.toString(), descW - 2);
            GameMenu.wrapLines = description;
            GameMenu.drawScrollingText(g, GameMenu.wrapLines, x + 3, descY + 1, descW - 2, GameMenu.marqueeDelay, 2, textColor);
            GameMenu.wrapLines = null;
        } else {
            // Narrow screens draw the text as a hint line inset 16 pixels from each side.
            GameData.drawHint(g, text.toString(), 16, GameCanvas.instance.height - AssetUtils.fontHeight - 6, GameCanvas.instance.width - 32, textColor, 0, 0);
        }
    }

    /**
     * Dispatches a key by mode. In every mode, SOFT_LEFT or key 8 confirms, SOFT_RIGHT backs out,
     * key 1 moves up and key 6 moves down; other keys are ignored.
     */
    private void handleAction(int key) {
        // GameMenu's scroll state is reset before any key is handled.
        GameMenu.resetScroll();

        if (this.mode == 1) {
            // Main form input handling
            if (key != KeyMap.SOFT_LEFT && key != 8) {
                // Backing out of the main form closes the screen.
                if (key == KeyMap.SOFT_RIGHT) {
                    // Return materials to inventory
                    for (int i = 0; i < this.materialSlots.length; ++i) {
                        // Each held material goes back to the bag and its slot is cleared. This
                        // happens before the screen is detached, so nothing held is lost.
                        if (this.materialSlots[i] > 0) {
                            GameData.addStuff(this.materialSlots[i], 1);
                            this.materialSlots[i] = 0;
                        }
                    }

                    // Return equipment to inventory
                    if (this.selectedEquip != null) {
                        // The held equipment is appended back to its category array, which is
                        // replaced by the returned array.
                        GameData.bag[this.equipCategory] = GameData.appendEquip(GameData.bag[this.equipCategory], this.selectedEquip);
                        this.selectedEquip = null;
                    }

                    // exitToMap always returns true, so the event script always advances after
                    // leaving.
                    if (exitToMap()) {
                        GameCanvas.instance.stageScreen.eventScript.advance(0);
                    }
                } else if (key == 1) {
                    // Cursor moves wrap: 0 going up becomes 4, and 4 going down becomes 0.
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = 4;
                    }
                } else if (key == 6) {
                    ++this.cursor;
                    if (this.cursor > 4) {
                        this.cursor = 0;
                    }
                }
            } else {
                int materialIndex;
                // Confirm on the main form opens the popup for the row under the cursor, or posts
                // a message when there is nothing to choose.
                if (this.cursor == 0) {
                    // Equipment selection
                    if (this.selectedEquip != null || GameData.bag != null && GameData.bag[this.equipCategory] != null) {
                        // The lists are rebuilt right before a popup opens, so they match the bag
                        // after earlier swaps.
                        buildLists();
                        this.mode = 2;
                    } else if (this.equipCategory == 0) {
                        GameCanvas.instance.postMessage("\u5305\u4e2d\u65e0\u6b66\u5668");
                    } else if (this.equipCategory == 1) {
                        GameCanvas.instance.postMessage("\u5305\u4e2d\u65e0\u8863\u670d");
                    } else if (this.equipCategory == 2) {
                        GameCanvas.instance.postMessage("\u5305\u4e2d\u65e0\u5e3d\u5b50");
                    } else if (this.equipCategory == 3) {
                        GameCanvas.instance.postMessage("\u5305\u4e2d\u65e0\u978b\u5b50");
                    } else if (this.equipCategory == 4) {
                        GameCanvas.instance.postMessage("\u5305\u4e2d\u65e0\u9879\u94fe");
                    } else if (this.equipCategory == 5) {
                        GameCanvas.instance.postMessage("\u5305\u4e2d\u65e0\u6212\u6307");
                    } else if (this.equipCategory == 6) {
                        GameCanvas.instance.postMessage("\u5305\u4e2d\u65e0\u62a4\u624b");
                    } else if (this.equipCategory == 7) {
                        GameCanvas.instance.postMessage("\u5305\u4e2d\u65e0\u8170\u5e26");
                    }
                } else if (this.cursor >= 1 && this.cursor <= 3) {
                    // Material selection
                    if (this.materialSlots[this.cursor - 1] > 0 || GameData.stuffs[this.materialCategory] != null && GameData.stuffs[this.materialCategory].length > 0) {
                        // The lists are rebuilt here too, so the material list cursor indexes the
                        // current stuffs rows.
                        buildLists();
                        this.mode = 3;
                    } else if (this.materialCategory == 0) {
                        GameCanvas.instance.postMessage("\u5305\u4e2d\u65e0\u77ff\u77f3");
                    } else if (this.materialCategory == 1) {
                        GameCanvas.instance.postMessage("\u5305\u4e2d\u65e0\u6bdb\u76ae");
                    } else if (this.materialCategory == 2) {
                        GameCanvas.instance.postMessage("\u5305\u4e2d\u65e0\u5b9d\u77f3");
                    }
                } else if (this.cursor == 4) {
                    // Upgrade button
                    if (this.selectedEquip == null) {
                        // An upgrade needs, in this order, a chosen equipment, all three material
                        // slots filled, and a rank below EquipData.maxUpgrades. The first check
                        // that fails posts its message.
                        GameCanvas.instance.postMessage("\u8bf7\u9009\u4e00\u4ef6\u88c5\u5907");
                    } else if (this.materialSlots[0] == 0 || this.materialSlots[1] == 0 || this.materialSlots[2] == 0) {
                        GameCanvas.instance.postMessage("\u6750\u6599\u4e0d\u8db3");
                    } else if (this.selectedEquip.rank >= EquipData.maxUpgrades) {
                        GameCanvas.instance.postMessage("\u5347\u7ea7\u6b21\u6570\u5df2\u6ee1");
                    } else {
                        materialIndex = 0;
                        // upgrade receives the whole slot array and reports whether it succeeded.
                        boolean upgraded = this.selectedEquip.upgrade(this.materialSlots);

                        // The slots are emptied whatever the result. Their materials were taken
                        // from the bag when they were placed, so they are used up either way.
                        for (int i = 0; i < this.materialSlots.length; ++i) {
                            if (this.materialSlots[i] > 0) {
                                this.materialSlots[i] = 0;
                            }
                        }

                        if (!upgraded) {
                            GameCanvas.instance.postMessage("\u5347\u7ea7\u5931\u8d25");
                        } else {
                            GameCanvas.instance.postMessage("\u5347\u7ea7\u6210\u529f");
                        }
                    }
                }
            }
        } else if (this.mode == 2) {
            // Equipment list mode
            if (key != KeyMap.SOFT_LEFT && key != 8) {
                // In the equipment popup, SOFT_RIGHT closes the popup without changing the
                // selection.
                if (key == KeyMap.SOFT_RIGHT) {
                    this.mode = 1;
                } else if (key == 1) {
                    this.equipList.moveUp(true);
                } else if (key == 6) {
                    this.equipList.moveDown(true);
                }
            } else {
                // Confirm swaps the chosen bag item into selectedEquip and returns to the main
                // form.
                equipSelected();
                this.mode = 1;
            }
        } else if (this.mode == 3) {
            // Material list mode
            if (key != KeyMap.SOFT_LEFT && key != 8) {
                if (key == KeyMap.SOFT_RIGHT) {
                    this.mode = 1;
                } else if (key == 1) {
                    this.materialList.moveUp(true);
                } else if (key == 6) {
                    this.materialList.moveDown(true);
                }
            } else {
                // The list cursor is used as the row index into the current stuffs group. This
                // holds because buildLists added one item per row, in order.
                if (this.materialSlots[this.cursor - 1] <= 0) {
                    // An empty slot takes one unit of the chosen material from the bag.
                    this.materialSlots[this.cursor - 1] = GameData.stuffs[this.materialCategory][this.materialList.cursor][0];
                    GameData.removeStuff(this.materialSlots[this.cursor - 1], 1);
                } else if (GameData.stuffs != null && GameData.stuffs[this.materialCategory] != null) {
                    // A filled slot swaps: the new material is removed from the bag before the old
                    // one is added back.
                    short previousMaterial = this.materialSlots[this.cursor - 1];
                    this.materialSlots[this.cursor - 1] = GameData.stuffs[this.materialCategory][this.materialList.cursor][0];
                    GameData.removeStuff(this.materialSlots[this.cursor - 1], 1);
                    GameData.addStuff(previousMaterial, 1);
                }
                this.mode = 1;
            }
        }
    }

    /**
     * Moves the equipment picked in the popup from the bag into selectedEquip, and puts any
     * previously held equipment back into the bag.
     */
    private void equipSelected() {
        short selectedId = this.equipList.getSelectedId();
        if (GameData.bag == null || GameData.bag[this.equipCategory] == null) {
            return;
        }

        int index = -1;
        short previousId = 0;
        EquipData previous = null;
        int i = 0;

        // Finds the bag position of the item whose slotId the list returned.
        while (i < GameData.bag[this.equipCategory].length) {
            if (GameData.bag[this.equipCategory][i].slotId == selectedId) {
                index = i;
                break;
            }
            ++i;
        }

        // The held item is remembered before it is replaced, so it can be returned after the bag
        // has changed.
        if (this.selectedEquip != null) {
            previousId = this.selectedEquip.id;
            previous = this.selectedEquip;
        }

        this.selectedEquip = new EquipData();
        this.selectedEquip = GameData.bag[this.equipCategory][index];
        // The item is removed by the index found above before the old one is appended, so the
        // index still points at the right row.
        GameData.bag[this.equipCategory] = GameData.removeEquip(GameData.bag[this.equipCategory], index);

        // Put the previously selected equipment back into the bag
        if (previousId > 0) {
            // The previous item is appended only when its id is above 0; with nothing held,
            // previousId stays 0 and nothing is added.
            GameData.bag[this.equipCategory] = GameData.appendEquip(GameData.bag[this.equipCategory], previous);
        }
    }

    /**
     * Detaches this screen from the stage screen, restarts its automatic walks and resumes the
     * scene. It returns true unconditionally.
     */
    private static boolean exitToMap() {
        GameCanvas.instance.stageScreen.upgradeScreen = null;
        GameCanvas.instance.stageScreen.startAutoWalks();
        GameCanvas.instance.stageScreen.resumeScene();
        return true;
    }
}
