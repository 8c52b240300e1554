/*
 * Routes key presses and touches to the in-stage menu held in
 * GameCanvas.instance.stageScreen.activeMenu. handleKey acts only when the stage is in state 2
 * with sub-state 1 and the menu is ready. It then switches on activeMenu.screenState, and four
 * helpers switch further on screenMode for the skill, item, equip and system screens.
 * handlePointer turns touches into the two soft keys and sends them back through handleKey, so
 * both input paths share the same gate. All state is read and written in place on activeMenu and
 * in static fields of GameMenu, GameData, ShopScreen and Config; no state is kept in this class.
 */
import java.util.Vector;

/**
 * Has only static methods. Every handler reaches the menu through the
 * GameCanvas.instance.stageScreen chain, so it must be called after that chain is built.
 */
public final class KeyDispatcher {
    /**
     * Entry point for one key code while the menu is open. In the branches that accept a confirm,
     * key 8 and SOFT_LEFT are handled together.
     */
    public static void handleKey(int key) {
        try {
            // Any other stage state or sub-state means no menu input is expected, so the key is
            // dropped before activeMenu is touched.
            if (GameCanvas.instance.stageScreen.state != 2 || GameCanvas.instance.stageScreen.subState != 1) {
                return;
            }

            // A missing menu drops the sub-state back to 0. Later keys then fail the gate above
            // until something sets sub-state 1 again.
            if (GameCanvas.instance.stageScreen.activeMenu == null) {
                GameCanvas.instance.stageScreen.subState = 0;
                return;
            }

            // Keys that arrive before the menu reports ready are thrown away instead of being
            // queued.
            if (!GameCanvas.instance.stageScreen.activeMenu.ready) {
                return;
            }

            // While a popup shows, the menu's own handleKey gets every key and no screen below it
            // sees input. The discard, force-equip and extra-save prompts rely on this.
            if (GameCanvas.instance.stageScreen.activeMenu.popupVisible) {
                GameCanvas.instance.stageScreen.activeMenu.handleKey(key);
                return;
            }

            // Screens 4, 5, 7 and 9 pass the key to helpers that switch on screenMode. Screens 1,
            // 2, 3, 6 and 8 are handled inline here.
            switch(GameCanvas.instance.stageScreen.activeMenu.screenState) {
            case 1:
                if (key == KeyMap.SOFT_RIGHT) {
                    // closeMenu always returns true, so SOFT_RIGHT always resumes the event script
                    // and returns. Returning matters because activeMenu is null from then on.
                    if (closeMenu()) {
                        GameCanvas.instance.stageScreen.eventScript.advance(0);
                        return;
                    }
                } else if (key == 1) {
                    GameCanvas.instance.stageScreen.activeMenu.decrementChoice();
                } else if (key == 6) {
                    GameCanvas.instance.stageScreen.activeMenu.incrementChoice();
                } else if (key == KeyMap.SOFT_LEFT || key == 8) {
                    GameCanvas.instance.stageScreen.activeMenu.goNext();
                }

                // animTarget tracks the choice at four units per entry; for example, choice 3
                // gives a target of 12. A null menu returns and skips the break.
                if (GameCanvas.instance.stageScreen.activeMenu != null) {
                    GameCanvas.instance.stageScreen.activeMenu.animTarget = (short) (GameCanvas.instance.stageScreen.activeMenu.choice * 4);
                    break;
                }
                return;
            case 2:
                if (key == KeyMap.SOFT_RIGHT) {
                    // Leaving the party picker always resets partyIndex to 0, so the next screen
                    // that opens starts on the first member.
                    GameCanvas.instance.stageScreen.activeMenu.screenState = 1;
                    GameMenu.partyIndex = 0;
                } else if (key == 1) {
                    // The party cursor stops at both ends instead of wrapping. It stays within 0
                    // to party.length - 1, which the party[partyIndex] lookups elsewhere depend
                    // on.
                    if (GameMenu.partyIndex > 0) {
                        --GameMenu.partyIndex;
                    }
                } else if (key == 6) {
                    if (GameMenu.partyIndex < GameMenu.party.length - 1) {
                        ++GameMenu.partyIndex;
                    }
                } else {
                    // Keys with no meaning on this screen return here without reaching the break.
                    if (key != KeyMap.SOFT_LEFT && key != 8) {
                        return;
                    }
                    GameCanvas.instance.stageScreen.activeMenu.goNext();
                }
                break;
            case 3:
                if (key != KeyMap.SOFT_LEFT && key != 8) {
                    if (key == KeyMap.SOFT_RIGHT) {
                        GameCanvas.instance.stageScreen.activeMenu.screenState = 1;
                        // The refund must run before partyIndex is reset, because it reads
                        // party[partyIndex] to find the member whose pending points go back.
                        GameCanvas.instance.stageScreen.activeMenu.refundPendingPoints(GameMenu.party[GameMenu.partyIndex]);
                        GameMenu.partyIndex = 0;
                    } else if (key == 1) {
                        --GameCanvas.instance.stageScreen.activeMenu.subCursor;
                        // subCursor wraps over four rows, 0 to 3. Going up from 0 gives 3, and
                        // going down from 3 gives 0 on the line that follows.
                        GameCanvas.instance.stageScreen.activeMenu.subCursor = (byte) (GameCanvas.instance.stageScreen.activeMenu.subCursor < 0 ? 3 : GameCanvas.instance.stageScreen.activeMenu.subCursor);
                    } else if (key == 6) {
                        ++GameCanvas.instance.stageScreen.activeMenu.subCursor;
                        GameCanvas.instance.stageScreen.activeMenu.subCursor = (byte) (GameCanvas.instance.stageScreen.activeMenu.subCursor > 3 ? 0 : GameCanvas.instance.stageScreen.activeMenu.subCursor);
                    } else if (key == 2) {
                        // On this screen, keys 2 and 5 change the menu choice, while keys 1 and 6
                        // move subCursor.
                        GameCanvas.instance.stageScreen.activeMenu.decrementChoice();
                    } else {
                        if (key != 5) {
                            return;
                        }

                        GameCanvas.instance.stageScreen.activeMenu.incrementChoice();
                    }
                } else {
                    // Confirm commits the pending gains to the current member and stays on screen
                    // 3. Only SOFT_RIGHT leaves.
                    GameCanvas.instance.stageScreen.activeMenu.applyPendingGains(GameMenu.party[GameMenu.partyIndex]);
                }
                break;
            case 4:
                handleSkillMenu(key);
                break;
            case 5:
                // The scroll state is reset before every key on the item screen, and the same is
                // done for screens 7 and 8.
                GameMenu.resetScroll();
                handleItemMenu(key);
                break;
            case 6:
                if (key != KeyMap.SOFT_LEFT && key != 8) {
                    if (key == KeyMap.SOFT_RIGHT) {
                        // SOFT_RIGHT backs out of target selection without using the item.
                        GameCanvas.instance.stageScreen.activeMenu.navigateDown();
                    } else if (key == 1) {
                        // Only a single-target selection, a pendingSlots array of length 1, can
                        // move. An all-party selection ignores keys 1 and 6.
                        if (GameCanvas.instance.stageScreen.activeMenu.pendingSlots == null || GameCanvas.instance.stageScreen.activeMenu.pendingSlots.length != 1 || GameCanvas.instance.stageScreen.activeMenu.pendingSlots[0] <= 0) {
                            return;
                        }

                        --GameCanvas.instance.stageScreen.activeMenu.pendingSlots[0];
                    } else {
                        if (key != 6) {
                            return;
                        }

                        // The single target stays within party indices 0 to party.length - 1, so
                        // the party lookup in the confirm branch stays in range.
                        if (GameCanvas.instance.stageScreen.activeMenu.pendingSlots == null || GameCanvas.instance.stageScreen.activeMenu.pendingSlots.length != 1 || GameCanvas.instance.stageScreen.activeMenu.pendingSlots[0] >= GameMenu.party.length - 1) {
                            return;
                        }
                        ++GameCanvas.instance.stageScreen.activeMenu.pendingSlots[0];
                    }
                } else {
                    if (GameData.items == null) {
                        return;
                    }

                    // On confirm, each index in pendingSlots is turned into its party member. For
                    // example, pendingSlots {0,1,2} gives party[0], party[1] and party[2].
                    Vector targets = new Vector();

                    for(int i = 0; GameCanvas.instance.stageScreen.activeMenu.pendingSlots != null && i < GameCanvas.instance.stageScreen.activeMenu.pendingSlots.length; ++i) {
                        targets.addElement(GameMenu.party[GameCanvas.instance.stageScreen.activeMenu.pendingSlots[i]]);
                    }

                    Walker[] walkers = null;
                    // When no slots are pending, walkers stays null instead of becoming an empty
                    // array, and useItemOn receives that null.
                    if (targets.size() > 0) {
                        walkers = new Walker[targets.size()];
                        targets.copyInto(walkers);
                    }

                    // Column 0 of the selected GameData.items row is passed as the item id. After
                    // use, navigateUp leaves the target screen.
                    GameMenu.useItemOn(walkers, GameData.items[GameMenu.selectedItem][0]);
                    GameCanvas.instance.stageScreen.activeMenu.navigateUp();
                }
                break;
            case 7:
                handleEquipMenu(key);
                break;
            case 8:
                GameMenu.resetScroll();
                // pageMode 0 is the task list and pageMode 1 is the paged detail view of the
                // chosen task.
                if (GameMenu.pageMode == 0) {
                    if (key != KeyMap.SOFT_LEFT && key != 8) {
                        if (key == KeyMap.SOFT_RIGHT) {
                            GameCanvas.instance.stageScreen.activeMenu.navigateDown();
                        } else if (key == 1) {
                            if (GameCanvas.instance.stageScreen.activeMenu.taskNames == null) {
                                return;
                            }

                            // Moving up from below the visible window scrolls back one row first.
                            // For example, with 5 visible rows and taskIndex 6, taskScroll drops
                            // by one and taskIndex becomes 5.
                            if (GameMenu.taskIndex > GameMenu.visibleTaskRows - 1) {
                                --GameMenu.taskScroll;
                            }

                            if (GameMenu.taskIndex <= 0) {
                                return;
                            }

                            --GameMenu.taskIndex;
                        } else {
                            if (key != 6) {
                                return;
                            }

                            if (GameCanvas.instance.stageScreen.activeMenu.taskNames == null) {
                                return;
                            }

                            // The task count is cast to a byte, so this check assumes fewer than
                            // 128 task names.
                            byte count = (byte) GameCanvas.instance.stageScreen.activeMenu.taskNames.length;
                            if (GameMenu.taskIndex < count - 1) {
                                // The window scrolls once the cursor reaches the last visible row.
                                // With 5 visible rows, taskIndex 4 bumps taskScroll to 1 and then
                                // becomes 5.
                                if (GameMenu.taskIndex >= GameMenu.visibleTaskRows - 1) {
                                    ++GameMenu.taskScroll;
                                }

                                ++GameMenu.taskIndex;
                            }
                        }
                    } else {
                        if (GameCanvas.instance.stageScreen.activeMenu.taskNames == null) {
                            return;
                        }

                        // Confirm opens the detail pages only when a task list exists. taskIndex
                        // itself is not checked here.
                        GameMenu.pageMode = 1;
                    }
                    break;
                }

                if (GameMenu.pageMode == 1) {
                    if (key == KeyMap.SOFT_RIGHT) {
                        GameMenu.pageMode = 0;
                        // Clearing detailLines when going back means that reopening a task starts
                        // without old text.
                        GameCanvas.instance.stageScreen.activeMenu.detailLines = null;
                        break;
                    }

                    if (key == 2) {
                        // currentPage stays within 0 to pageTotal - 1. Keys that hit either end
                        // return without a change.
                        if (GameData.currentPage <= 0) {
                            return;
                        }

                        --GameData.currentPage;
                    } else {
                        if (key != 5) {
                            return;
                        }

                        if (GameData.currentPage >= GameData.pageTotal - 1) {
                            return;
                        }

                        ++GameData.currentPage;
                    }
                    break;
                }
                return;
            case 9:
                handleSystemMenu(key);
            }

        } catch (Exception e) {
            // Any exception in a handler is printed and swallowed, so one bad index or null field
            // ends only the current key and not the caller's input loop.
            e.printStackTrace();
        }
    }

    /**
     * Clears the menu first, then starts the auto walks and resumes the scene. It returns true
     * unconditionally.
     */
    private static boolean closeMenu() {
        GameCanvas.instance.stageScreen.activeMenu = null;
        GameCanvas.instance.stageScreen.startAutoWalks();
        GameCanvas.instance.stageScreen.resumeScene();
        return true;
    }

    /**
     * Touches pass the same state, sub-state and non-null menu gate as handleKey, and then
     * re-enter it as a soft key. The ready and popup checks therefore still apply.
     */
    public static void handlePointer(int x, int y) {
        if (GameCanvas.instance.stageScreen.state == 2 && GameCanvas.instance.stageScreen.subState == 1 && GameCanvas.instance.stageScreen.activeMenu != null) {
            if (GameCanvas.instance.stageScreen.activeMenu.popupVisible) {
                // button stays 0 when there is no popup object, and 0 matches neither branch, so
                // the touch is ignored.
                byte button = 0;
                if (GameCanvas.instance.stageScreen.activeMenu.popup != null) {
                    button = GameCanvas.instance.stageScreen.activeMenu.popup.getTouchedIcon(x, y);
                }

                if (button == 2) {
                    handleKey(KeyMap.SOFT_RIGHT);
                } else if (button == 1) {
                    handleKey(KeyMap.SOFT_LEFT);
                }
            } else {
                FrameData frame;
                if ((frame = HitTester.hitTest(x, y)) != null) {
                    // Frame type 2 acts as SOFT_RIGHT and type 1 acts as SOFT_LEFT. Other frame
                    // types and misses do nothing.
                    if (frame.type == 2) {
                        handleKey(KeyMap.SOFT_RIGHT);
                    } else if (frame.type == 1) {
                        handleKey(KeyMap.SOFT_LEFT);
                    }
                }

            }
        }
    }

    /**
     * screenMode 1 is the skill list, 3 is the skill detail and 2 is the upgrade confirmation.
     * Other modes ignore the key.
     */
    private static void handleSkillMenu(int key) {
        if (GameCanvas.instance.stageScreen.activeMenu.screenMode == 1) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                if (GameCanvas.instance.stageScreen.activeMenu.slots == null) {
                    return;
                }

                GameCanvas.instance.stageScreen.activeMenu.buildSkillDetail();
                GameCanvas.instance.stageScreen.activeMenu.screenMode = 3;
            } else if (key == KeyMap.SOFT_RIGHT) {
                GameCanvas.instance.stageScreen.activeMenu.navigateDown();
                GameMenu.partyIndex = 0;
            } else if (key == 1) {
                GameCanvas.instance.stageScreen.activeMenu.skillList.moveUp(true);
                // After each move, the list cursor is copied into selectedSlot, so the
                // slots[selectedSlot] lookups below follow the grid cursor.
                GameCanvas.instance.stageScreen.activeMenu.selectedSlot = GameCanvas.instance.stageScreen.activeMenu.skillList.cursor;
            } else if (key == 6) {
                GameCanvas.instance.stageScreen.activeMenu.skillList.moveDown(true);
                GameCanvas.instance.stageScreen.activeMenu.selectedSlot = GameCanvas.instance.stageScreen.activeMenu.skillList.cursor;
            } else if (key == 2) {
                GameCanvas.instance.stageScreen.activeMenu.skillList.moveLeft(true);
                GameCanvas.instance.stageScreen.activeMenu.selectedSlot = GameCanvas.instance.stageScreen.activeMenu.skillList.cursor;
            } else if (key == 5) {
                GameCanvas.instance.stageScreen.activeMenu.skillList.moveRight(true);
                GameCanvas.instance.stageScreen.activeMenu.selectedSlot = GameCanvas.instance.stageScreen.activeMenu.skillList.cursor;
            }
        } else if (GameCanvas.instance.stageScreen.activeMenu.screenMode == 3) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                if (GameCanvas.instance.stageScreen.activeMenu.slots == null) {
                    return;
                }

                // A skill already at max level only posts a message and stays on the detail
                // screen.
                if (GameCanvas.instance.stageScreen.activeMenu.slots[GameCanvas.instance.stageScreen.activeMenu.selectedSlot].isMaxLevel()) {
                    GameCanvas.instance.postMessage("技能已达顶级");
                    return;
                }

                // Upgrading costs one more point than the current level. For example, a level 2
                // skill needs at least 3 skillPoints on the current member.
                if (GameMenu.party[GameMenu.partyIndex].skillPoints >= GameCanvas.instance.stageScreen.activeMenu.slots[GameCanvas.instance.stageScreen.activeMenu.selectedSlot].level + 1) {
                    // The confirmation text includes the skill name and its cost, and is wrapped
                    // to the detail list width less 8.
                    GameCanvas.instance.stageScreen.activeMenu.hintLines = AssetUtils.wrapText("升级“" + GameCanvas.instance.stageScreen.activeMenu.slots[GameCanvas.instance.stageScreen.activeMenu.selectedSlot].skillName + "”将消耗" + (GameCanvas.instance.stageScreen.activeMenu.slots[GameCanvas.instance.stageScreen.activeMenu.selectedSlot].level + 1) + "个技能点,是否升级?", GameCanvas.instance.stageScreen.activeMenu.skillDetailList.width - 8);
                    GameCanvas.instance.stageScreen.activeMenu.screenMode = 2;
                } else {
                    GameCanvas.instance.postMessage("技能点不够");
                }
            } else if (key == KeyMap.SOFT_RIGHT) {
                GameCanvas.instance.stageScreen.activeMenu.screenMode = 1;
            } else if (key == 1) {
                GameCanvas.instance.stageScreen.activeMenu.skillDetailList.moveUp(true);
            } else if (key == 6) {
                GameCanvas.instance.stageScreen.activeMenu.skillDetailList.moveDown(true);
            }
        } else if (GameCanvas.instance.stageScreen.activeMenu.screenMode == 2) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                // Confirm calls cast on the chosen slot for the current member. It then rebuilds
                // the skill list so the new state shows, and returns the cursor to slot 0.
                GameCanvas.instance.stageScreen.activeMenu.slots[GameCanvas.instance.stageScreen.activeMenu.selectedSlot].cast(GameMenu.party[GameMenu.partyIndex]);
                GameCanvas.instance.stageScreen.activeMenu.buildSkillList();
                GameCanvas.instance.stageScreen.activeMenu.screenMode = 1;
                GameCanvas.instance.stageScreen.activeMenu.selectedSlot = 0;
                GameCanvas.instance.postMessage("升级成功");
            } else if (key == KeyMap.SOFT_RIGHT) {
                GameCanvas.instance.stageScreen.activeMenu.screenMode = 1;
            }
        }

    }

    /**
     * screenMode 4 is the bag grid and screenMode 5 is the option list for the selected item.
     */
    private static void handleItemMenu(int key) {
        if (GameCanvas.instance.stageScreen.activeMenu.screenMode == 4) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                // options is cleared before any early return. Screen 5 then sees null and ignores
                // its keys if no options were built.
                GameCanvas.instance.stageScreen.activeMenu.options = null;
                String text;
                if ((text = GameCanvas.instance.stageScreen.activeMenu.bagList.getSelectedName()) == null || text.equals("")) {
                    return;
                }

                // Names starting with these three prefixes get only "丢弃", whatever their item
                // type.
                if (text.startsWith("矿石") || text.startsWith("毛皮") || text.startsWith("宝石")) {
                    GameCanvas.instance.stageScreen.activeMenu.options = new String[]{"丢弃"};
                } else if (GameData.itemTypes[GameData.items[GameMenu.selectedItem][0] - 1] == 1 || GameData.itemTypes[GameData.items[GameMenu.selectedItem][0] - 1] == 2) {
                    GameCanvas.instance.stageScreen.activeMenu.options = new String[]{"使用", "丢弃"};
                } else {
                    // Types other than 1, 2 and 3 get no options, and the screen stays in mode 4.
                    if (GameData.itemTypes[GameData.items[GameMenu.selectedItem][0] - 1] != 3) {
                        return;
                    }

                    GameCanvas.instance.stageScreen.activeMenu.options = new String[]{"丢弃"};
                }

                GameCanvas.instance.stageScreen.activeMenu.screenMode = 5;
                GameCanvas.instance.stageScreen.activeMenu.optionCursor = 0;
            } else if (key == KeyMap.SOFT_RIGHT) {
                GameCanvas.instance.stageScreen.activeMenu.navigateDown();
                GameMenu.selectedItem = 0;
            } else if (key == 2) {
                GameCanvas.instance.stageScreen.activeMenu.bagList.moveLeft(true);
                // The selected bag cursor is copied into GameMenu.selectedItem. The option and use
                // branches index GameData.items with that value.
                GameMenu.selectedItem = GameCanvas.instance.stageScreen.activeMenu.bagList.cursor;
            } else if (key == 5) {
                GameCanvas.instance.stageScreen.activeMenu.bagList.moveRight(true);
                GameMenu.selectedItem = GameCanvas.instance.stageScreen.activeMenu.bagList.cursor;
            } else if (key == 1) {
                GameCanvas.instance.stageScreen.activeMenu.bagList.moveUp(true);
                GameMenu.selectedItem = GameCanvas.instance.stageScreen.activeMenu.bagList.cursor;
            } else if (key == 6) {
                GameCanvas.instance.stageScreen.activeMenu.bagList.moveDown(true);
                GameMenu.selectedItem = GameCanvas.instance.stageScreen.activeMenu.bagList.cursor;
            }
        } else if (GameCanvas.instance.stageScreen.activeMenu.screenMode == 5) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                if (GameCanvas.instance.stageScreen.activeMenu.options == null) {
                    return;
                }

                if (GameCanvas.instance.stageScreen.activeMenu.options[GameCanvas.instance.stageScreen.activeMenu.optionCursor].equals("使用")) {
                    // Use proceeds only when items is non-null, the item's count in column 1 is
                    // above 0, and the id is within the range of itemNames.
                    if (GameData.items != null && GameData.items[GameMenu.selectedItem][1] > 0 && GameData.items[GameMenu.selectedItem][0] <= GameData.itemNames.length) {
                        if (GameData.itemTypes[GameData.items[GameMenu.selectedItem][0] - 1] == 1) {
                            // Type 1 with range 1 targets a single member starting at index 0. Any
                            // other range targets the whole party as {0, 1, …, party.length - 1}.
                            if (GameData.itemRanges[GameData.items[GameMenu.selectedItem][0] - 1] == 1) {
                                GameCanvas.instance.stageScreen.activeMenu.pendingSlots = new byte[]{0};
                            } else {
                                GameCanvas.instance.stageScreen.activeMenu.pendingSlots = new byte[GameMenu.party.length];

                                for(int i = 0; i < GameCanvas.instance.stageScreen.activeMenu.pendingSlots.length; ++i) {
                                    GameCanvas.instance.stageScreen.activeMenu.pendingSlots[i] = (byte) i;
                                }
                            }

                            GameCanvas.instance.stageScreen.activeMenu.navigateUp();
                        } else if (GameData.itemTypes[GameData.items[GameMenu.selectedItem][0] - 1] == 2) {
                            // Type 2 leaves screen 5 only for range 1. Other ranges do nothing.
                            if (GameData.itemRanges[GameData.items[GameMenu.selectedItem][0] - 1] == 1) {
                                GameCanvas.instance.stageScreen.activeMenu.pendingSlots = new byte[]{0};
                                GameCanvas.instance.stageScreen.activeMenu.navigateUp();
                            }
                        } else if (GameData.itemTypes[GameData.items[GameMenu.selectedItem][0] - 1] == 3) {
                            return;
                        }
                    }
                } else if (GameCanvas.instance.stageScreen.activeMenu.options[GameCanvas.instance.stageScreen.activeMenu.optionCursor].equals("丢弃")) {
                    // Discard asks through a popup and drops back to the bag screen at once. The
                    // popup then receives keys through the popupVisible branch of handleKey.
                    GameCanvas.instance.stageScreen.activeMenu.openPopup("是否丢弃该物品？", (byte) 1);
                    GameCanvas.instance.stageScreen.activeMenu.screenMode = 4;
                    return;
                }
            } else if (key == KeyMap.SOFT_RIGHT) {
                GameCanvas.instance.stageScreen.activeMenu.screenMode = 4;
            } else if (key == 1) {
                if (GameCanvas.instance.stageScreen.activeMenu.options == null) {
                    return;
                }

                // optionCursor wraps. With two options, going up from 0 gives 1, and going down
                // from 1 gives 0.
                --GameCanvas.instance.stageScreen.activeMenu.optionCursor;
                if (GameCanvas.instance.stageScreen.activeMenu.optionCursor < 0) {
                    GameCanvas.instance.stageScreen.activeMenu.optionCursor = (byte) (GameCanvas.instance.stageScreen.activeMenu.options.length - 1);
                }
            } else if (key == 6) {
                if (GameCanvas.instance.stageScreen.activeMenu.options == null) {
                    return;
                }

                ++GameCanvas.instance.stageScreen.activeMenu.optionCursor;
                if (GameCanvas.instance.stageScreen.activeMenu.optionCursor > GameCanvas.instance.stageScreen.activeMenu.options.length - 1) {
                    GameCanvas.instance.stageScreen.activeMenu.optionCursor = 0;
                }
            }
        }

    }

    /**
     * screenMode 6 picks one of eight slots, 0 to 7. screenMode 7 picks an item from that slot's
     * list.
     */
    private static void handleEquipMenu(int key) {
        GameMenu.resetScroll();
        if (GameCanvas.instance.stageScreen.activeMenu.screenMode == 6) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                // An empty slot list cannot be entered. Entering always resets that list's cursor
                // to 0.
                if (GameCanvas.instance.stageScreen.activeMenu.slotLists[GameCanvas.instance.stageScreen.activeMenu.slotIndex].getItemCount() <= 0) {
                    return;
                }

                GameCanvas.instance.stageScreen.activeMenu.slotLists[GameCanvas.instance.stageScreen.activeMenu.slotIndex].cursor = 0;
                GameCanvas.instance.stageScreen.activeMenu.screenMode = 7;
                return;
            }

            if (key == KeyMap.SOFT_RIGHT) {
                GameCanvas.instance.stageScreen.activeMenu.navigateDown();
                // Leaving the equip screen resets slotIndex, so the next visit starts at slot 0.
                GameCanvas.instance.stageScreen.activeMenu.slotIndex = 0;
                return;
            }

            // Keys 1 and 6 step through all eight slots. Keys 2 and 5 use the slot groups below.
            // Other keys return.
            if (key != 1 && key != 6) {
                // Left and right cycle within the slot groups 0-2-6 and 1-3-7
                if ((key == 2 || key == 5) && GameMenu.party[GameMenu.partyIndex].members != null) {
                    if (GameCanvas.instance.stageScreen.activeMenu.slotIndex == 0) {
                        if (key == 2) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 6;
                        } else if (key == 5) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 2;
                        }
                    } else if (GameCanvas.instance.stageScreen.activeMenu.slotIndex == 2) {
                        if (key == 2) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 0;
                        } else if (key == 5) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 6;
                        }
                    } else if (GameCanvas.instance.stageScreen.activeMenu.slotIndex == 6) {
                        if (key == 2) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 2;
                        } else if (key == 5) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 0;
                        }
                    } else if (GameCanvas.instance.stageScreen.activeMenu.slotIndex == 1) {
                        if (key == 2) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 7;
                        } else if (key == 5) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 3;
                        }
                    } else if (GameCanvas.instance.stageScreen.activeMenu.slotIndex == 3) {
                        if (key == 2) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 1;
                        } else if (key == 5) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 7;
                        }
                    } else if (GameCanvas.instance.stageScreen.activeMenu.slotIndex == 7) {
                        if (key == 2) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 3;
                        } else if (key == 5) {
                            GameCanvas.instance.stageScreen.activeMenu.slotIndex = 1;
                        }
                    }
                }

                return;
            }

            // Slot navigation needs the current member's members array. If it is null, keys 1 and
            // 6 do nothing.
            if (GameMenu.party[GameMenu.partyIndex].members == null) {
                return;
            }

            if (key == 1) {
                // slotIndex wraps over 0 to 7. Going up from 0 gives 7, and going down from 7
                // gives 0.
                --GameCanvas.instance.stageScreen.activeMenu.slotIndex;
                if (GameCanvas.instance.stageScreen.activeMenu.slotIndex < 0) {
                    GameCanvas.instance.stageScreen.activeMenu.slotIndex = 7;
                }
            } else if (key == 6) {
                ++GameCanvas.instance.stageScreen.activeMenu.slotIndex;
                if (GameCanvas.instance.stageScreen.activeMenu.slotIndex > 7) {
                    GameCanvas.instance.stageScreen.activeMenu.slotIndex = 0;
                }
            }
        } else if (GameCanvas.instance.stageScreen.activeMenu.screenMode == 7) {
            short equipId;
            String message;
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                // A selected id of 0 is handled as an unequip of the slot. Any other id goes
                // through the requirement check.
                if ((equipId = GameCanvas.instance.stageScreen.activeMenu.slotLists[GameCanvas.instance.stageScreen.activeMenu.slotIndex].getSelectedId()) == 0) {
                    GameCanvas.instance.stageScreen.activeMenu.unequipItem();
                } else {
                    // When the requirement check fails, one of two flags is set and a popup opens,
                    // and the screen stays in mode 7. The flag records which question the popup is
                    // asking.
                    if (!GameCanvas.instance.stageScreen.activeMenu.canEquipItem()) {
                        // The prompt depends on ShopScreen.luckPoints: a positive count offers to
                        // spend one, and zero offers to buy more.
                        if (ShopScreen.luckPoints > 0) {
                            message = "能力不够，您目前有" + ShopScreen.luckPoints + "次强行装备的机会，是否使用1次机会穿上该装备？";
                            GameCanvas.instance.stageScreen.activeMenu.forceEquipConfirm = true;
                        } else {
                            message = "能力不够，您目前没有强行装备的机会，是否购买？";
                            GameCanvas.instance.stageScreen.activeMenu.buyForceEquipConfirm = true;
                        }

                        GameCanvas.instance.stageScreen.activeMenu.openPopup(message, (byte) 1);
                        return;
                    }

                    GameCanvas.instance.stageScreen.activeMenu.equipItem();
                }

                // After a successful equip or unequip, the screen goes back to slot selection.
                GameCanvas.instance.stageScreen.activeMenu.screenMode = 6;
            } else if (key == KeyMap.SOFT_RIGHT) {
                GameCanvas.instance.stageScreen.activeMenu.screenMode = 6;
            } else if (key == 2) {
                GameCanvas.instance.stageScreen.activeMenu.slotLists[GameCanvas.instance.stageScreen.activeMenu.slotIndex].moveLeft(true);
            } else if (key == 5) {
                GameCanvas.instance.stageScreen.activeMenu.slotLists[GameCanvas.instance.stageScreen.activeMenu.slotIndex].moveRight(true);
            } else if (key == 1) {
                GameCanvas.instance.stageScreen.activeMenu.slotLists[GameCanvas.instance.stageScreen.activeMenu.slotIndex].moveUp(true);
            } else if (key == 6) {
                GameCanvas.instance.stageScreen.activeMenu.slotLists[GameCanvas.instance.stageScreen.activeMenu.slotIndex].moveDown(true);
            }
        }

    }

    /**
     * screenMode 11 is the system list. 12, 13 and 16 are the credits, help list and help pages.
     * 14 and 15 are the save and load slot pickers.
     */
    private static void handleSystemMenu(int key) {
        if (GameCanvas.instance.stageScreen.activeMenu.screenMode == 11) {
            if (key != KeyMap.SOFT_LEFT && key != 8) {
                if (key == 1) {
                    if (GameCanvas.instance.stageScreen.activeMenu.itemCursor <= 0) {
                        return;
                    }

                    --GameCanvas.instance.stageScreen.activeMenu.itemCursor;
                } else if (key == 6) {
                    // itemCursor stops at both ends of menuItems instead of wrapping.
                    if (GameCanvas.instance.stageScreen.activeMenu.itemCursor >= GameCanvas.instance.stageScreen.activeMenu.menuItems.length - 1) {
                        return;
                    }

                    ++GameCanvas.instance.stageScreen.activeMenu.itemCursor;
                } else if (key == KeyMap.SOFT_RIGHT) {
                    GameCanvas.instance.stageScreen.activeMenu.navigateDown();
                    GameCanvas.instance.stageScreen.activeMenu.screenMode = 0;
                    GameCanvas.instance.stageScreen.activeMenu.itemCursor = 0;
                }
            } else {
                // Entries are matched by their exact label text, so a renamed label in menuItems
                // would no longer match its branch here.
                if (GameCanvas.instance.stageScreen.activeMenu.menuItems[GameCanvas.instance.stageScreen.activeMenu.itemCursor].equals("储存记录")) {
                    GameCanvas.instance.stageScreen.activeMenu.page = 0;
                    GameCanvas.instance.stageScreen.activeMenu.screenMode = 14;
                    return;
                }

                if (GameCanvas.instance.stageScreen.activeMenu.menuItems[GameCanvas.instance.stageScreen.activeMenu.itemCursor].equals("读取记录")) {
                    GameCanvas.instance.stageScreen.activeMenu.page = 0;
                    GameCanvas.instance.stageScreen.activeMenu.screenMode = 15;
                    return;
                }

                if (GameCanvas.instance.stageScreen.activeMenu.menuItems[GameCanvas.instance.stageScreen.activeMenu.itemCursor].equals("音乐开关")) {
                    // Music is toggled by flipping Config.playMusic first and then starting or
                    // stopping playback to match the new value.
                    Config.playMusic = !Config.playMusic;
                    if (Config.playMusic) {
                        Main.self.playMusic(GameData.music, -1, 100);
                    } else {
                        Main.music.stop();
                    }

                    return;
                }

                if (GameCanvas.instance.stageScreen.activeMenu.menuItems[GameCanvas.instance.stageScreen.activeMenu.itemCursor].equals("制作人员")) {
                    GameCanvas.instance.stageScreen.activeMenu.screenMode = 12;
                    return;
                }

                if (GameCanvas.instance.stageScreen.activeMenu.menuItems[GameCanvas.instance.stageScreen.activeMenu.itemCursor].equals("游戏帮助")) {
                    GameCanvas.instance.stageScreen.activeMenu.loadHelp();
                    // The visible help rows are the screen height less two font lines and 20,
                    // divided by the font height. For example, height 320 and font 16 give (320 -
                    // 32 - 20) / 16 = 16, which is capped at the title count.
                    GameCanvas.instance.stageScreen.activeMenu.visibleRows = (byte) ((GameCanvas.instance.height - 2 * AssetUtils.fontHeight - 20) / AssetUtils.fontHeight);
                    if (GameCanvas.instance.stageScreen.activeMenu.visibleRows > GameCanvas.instance.stageScreen.activeMenu.helpTitles.length) {
                        GameCanvas.instance.stageScreen.activeMenu.visibleRows = (byte) GameCanvas.instance.stageScreen.activeMenu.helpTitles.length;
                    }

                    // All four scroll fields are zeroed before entering help. moveSelection writes
                    // menuScroll and menuScrollLimit, and the help fields are copied from them.
                    GameMenu menu = GameCanvas.instance.stageScreen.activeMenu;
                    menu.menuScrollLimit = 0;
                    menu.menuScroll = 0;
                    menu.helpScroll = 0;
                    menu.helpSelected = 0;
                    GameCanvas.instance.stageScreen.activeMenu.screenMode = 13;
                    return;
                }

                if (GameCanvas.instance.stageScreen.activeMenu.menuItems[GameCanvas.instance.stageScreen.activeMenu.itemCursor].equals("离开游戏")) {
                    // The menu is cleared and the sub-state dropped first, so the gate in
                    // handleKey rejects further menu keys during the shutdown steps below.
                    GameCanvas.instance.stageScreen.subState = 0;
                    GameCanvas.instance.stageScreen.activeMenu = null;
                    System.gc();

                    try {
                        // Waits 300 ms after the gc request and before stopping music and showing
                        // the cover. An interrupt is printed and the steps continue.
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Main.self.stopMusic();
                    Main.self.showCover();
                    GameData.resetGameState();
                    return;
                }
            }
        } else if (GameCanvas.instance.stageScreen.activeMenu.screenMode != 14 && GameCanvas.instance.stageScreen.activeMenu.screenMode != 15) {
            if (GameCanvas.instance.stageScreen.activeMenu.screenMode == 12) {
                // On the credits screen, only SOFT_RIGHT has an effect, returning to the system
                // list.
                if (key != KeyMap.SOFT_LEFT) {
                    if (key == 8) {
                        return;
                    }

                    if (key == 1) {
                        return;
                    }

                    if (key == 6) {
                        return;
                    }

                    if (key == KeyMap.SOFT_RIGHT) {
                        GameCanvas.instance.stageScreen.activeMenu.screenMode = 11;
                    }
                }
            } else if (GameCanvas.instance.stageScreen.activeMenu.screenMode == 13) {
                if (key != 8 && key != KeyMap.SOFT_LEFT) {
                    if (key == KeyMap.SOFT_RIGHT) {
                        GameCanvas.instance.stageScreen.activeMenu.screenMode = 11;
                        GameMenu menu = GameCanvas.instance.stageScreen.activeMenu;
                        menu.helpSelected = 0;
                        menu.helpScroll = 0;
                    } else if (key == 1 || key == 6) {
                        if (GameCanvas.instance.stageScreen.activeMenu.helpTitles != null) {
                            // moveSelection receives copies of helpSelected and helpScroll. Its
                            // results come back only through menuScroll and menuScrollLimit, which
                            // the next two lines copy over.
                            moveSelection(GameCanvas.instance.stageScreen.activeMenu.helpTitles.length, GameCanvas.instance.stageScreen.activeMenu.visibleRows, GameCanvas.instance.stageScreen.activeMenu.helpSelected, GameCanvas.instance.stageScreen.activeMenu.helpScroll, key);
                        }

                        GameCanvas.instance.stageScreen.activeMenu.helpSelected = GameCanvas.instance.stageScreen.activeMenu.menuScroll;
                        GameCanvas.instance.stageScreen.activeMenu.helpScroll = GameCanvas.instance.stageScreen.activeMenu.menuScrollLimit;
                    }
                } else {
                    // Confirm in the help list opens the paged help text in mode 16.
                    GameCanvas.instance.stageScreen.activeMenu.screenMode = 16;
                }
            } else if (GameCanvas.instance.stageScreen.activeMenu.screenMode == 16) {
                if (key == 2) {
                    if (GameData.currentPage <= 0) {
                        return;
                    }

                    --GameData.currentPage;
                } else if (key == 5) {
                    if (GameData.currentPage >= GameData.pageTotal - 1) {
                        return;
                    }

                    ++GameData.currentPage;
                } else if (key == KeyMap.SOFT_RIGHT) {
                    GameCanvas.instance.stageScreen.activeMenu.screenMode = 13;
                    // helpLines is cleared when going back, so the next help page view starts
                    // without old text.
                    GameCanvas.instance.stageScreen.activeMenu.helpLines = null;
                }
            }
        } else if (key == KeyMap.SOFT_LEFT || key == 8) {
            // The page cursor is used directly as the save slot index into saveInfos and
            // writeSave.
            byte slot = GameCanvas.instance.stageScreen.activeMenu.page;
            // Mode 15 loads. An empty slot posts a message and changes nothing.
            if (GameCanvas.instance.stageScreen.activeMenu.screenMode != 14) {
                if (GameData.saveInfos[slot] == null) {
                    GameCanvas.instance.postMessage("没有存档数据");
                    return;
                }
                // Game state is reset before loadingSave and saveSlot are set, and continueGame is
                // called last, once the slot to read is recorded.
                GameData.resetGameState();
                Main.self.loadingSave = true;
                Main.self.saveSlot = slot;
                Main.self.continueGame();
                return;
            }

            // Slot 0 is always writable. Higher slots need ShopScreen.petUnlocked, and otherwise a
            // popup opens with buyRequested set.
            if (!ShopScreen.petUnlocked && slot > 0) {
                String message = "该存档为附加存档，是否开启？";
                GameCanvas.instance.stageScreen.activeMenu.buyRequested = true;
                GameCanvas.instance.stageScreen.activeMenu.openPopup(message, (byte) 1);
                return;
            }

            GameCanvas.instance.postMessage("存储中");
            // After writing, the save list is reloaded so the slot picker shows the new entry.
            GameData.writeSave(slot);
            GameData.loadSaveInfos();
            GameCanvas.instance.postMessage("存储完成");
        } else if (key == 1) {
            if (GameCanvas.instance.stageScreen.activeMenu.page > 0) {
                GameCanvas.instance.stageScreen.activeMenu.page = (byte) (GameCanvas.instance.stageScreen.activeMenu.page - 1);
            }
        } else if (key == 6) {
            // page stays within 0 to saveNames.length - 1.
            if (GameCanvas.instance.stageScreen.activeMenu.page < GameData.saveNames.length - 1) {
                GameCanvas.instance.stageScreen.activeMenu.page = (byte) (GameCanvas.instance.stageScreen.activeMenu.page + 1);
            }
        } else if (key == KeyMap.SOFT_RIGHT) {
            GameCanvas.instance.stageScreen.activeMenu.screenMode = 11;
        }

    }

    // Moves a scrolling list selection up or down with wrap-around and stores the new position in the menu
    private static void moveSelection(int count, int visible, short selected, short scroll, int key) {
        // Keys 6 and 5 move forward, keys 1 and 2 move back, and other keys only store the
        // unchanged values. Because Java passes the two shorts by value, the results are written
        // to the menu at the end.
        if (key != 6 && key != 5) {
            if (key == 1 || key == 2) {
                if (selected > 0) {
                    --selected;
                } else {
                    // Going back from the first row wraps to the last row and shows the final
                    // window. With count 10 and visible 4, selected becomes 9 and scroll becomes
                    // 6.
                    selected = (short) (count - 1);
                    scroll = (short) (selected - visible + 1);
                    if (scroll < 0) {
                        scroll = 0;
                    }
                }

                if (selected < scroll) {
                    scroll = selected;
                }
            }

        } else {
            // Going forward past the end wraps to 0 and resets the scroll. Otherwise the window
            // slides to keep the row visible: with visible 4, scroll 0 and selected moving from 3
            // to 4, 4 - 0 >= 4 gives scroll 1.
            if (selected < count - 1) {
                ++selected;
            } else {
                selected = 0;
                scroll = 0;
            }

            if (selected - scroll >= visible) {
                scroll = (short)(selected - visible + 1);
            }
        }

        // Results go into menuScroll and menuScrollLimit and not into the help fields. Callers
        // must copy them back, as the help list does.
        GameCanvas.instance.stageScreen.activeMenu.menuScroll = selected;
        GameCanvas.instance.stageScreen.activeMenu.menuScrollLimit = scroll;
    }
}
