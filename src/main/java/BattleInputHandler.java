import java.util.Random;

/**
 * Battle input + screen-tap dispatcher: handles all battle menu key input and touch taps on the
 * battle screen. A final utility class with only static methods.
 */
public final class BattleInputHandler {

    /**
     * Battle menu input: handles all menu navigation keys (action/target/item/skill menus).
     */
    public static void handleBattleKey(int key) {
        if (GameCanvas.instance.stageScreen.subState == 2 && GameCanvas.instance.stageScreen.mapScene.state == 1) {
            if (GameCanvas.instance.stageScreen.mapScene.autoBattle) {
                GameCanvas.instance.stageScreen.mapScene.handleKey(key);
                return;
            }
            if (GameCanvas.instance.stageScreen.mapScene.menuState == 1) {
                if (GameCanvas.instance.stageScreen.mapScene.menuType == 0) {
                    handleActionMenu(key);
                    return;
                } else if (GameCanvas.instance.stageScreen.mapScene.menuType == 1) {
                    handleTargetPick(key);
                    return;
                } else if (GameCanvas.instance.stageScreen.mapScene.menuType == 2) {
                    handleSkillMenu(key);
                    return;
                } else if (GameCanvas.instance.stageScreen.mapScene.menuType == 3) {
                    handleSkillTargetPick(key);
                    return;
                } else if (GameCanvas.instance.stageScreen.mapScene.menuType == 4) {
                    handleItemMenu(key);
                    return;
                } else if (GameCanvas.instance.stageScreen.mapScene.menuType == 5) {
                    handleItemTargetPick(key);
                    return;
                }
            } else if (GameCanvas.instance.stageScreen.mapScene.menuState == 2 || GameCanvas.instance.stageScreen.mapScene.menuState == 3) {
                GameCanvas.instance.stageScreen.mapScene.showResult = false;
                GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                return;
            } else if (GameCanvas.instance.stageScreen.mapScene.menuState == 4) {
                if (key == KeyMap.SOFT_LEFT || key == 8) {
                    GameCanvas.instance.stageScreen.eventScript.branchMode = 2;
                    if (GameCanvas.instance.stageScreen.mapScene.targetList != null && GameCanvas.instance.stageScreen.mapScene.targetIndex < GameCanvas.instance.stageScreen.mapScene.targetList.length - 1) {
                        GameCanvas.instance.stageScreen.mapScene.targetIndex++;
                        return;
                    }
                    GameCanvas.instance.stageScreen.finishTransition();
                    GameCanvas.instance.stageScreen.eventScript.advance(0);
                    return;
                }
            } else if (GameCanvas.instance.stageScreen.mapScene.menuState == 5 && (key == KeyMap.SOFT_LEFT || key == 8)) {
                synchronized (GameCanvas.instance) {
                    GameCanvas.instance.stageScreen.eventScript.branchMode = 0;
                    if (GameCanvas.instance.stageScreen.mapScene.targetList != null && GameCanvas.instance.stageScreen.mapScene.targetIndex < GameCanvas.instance.stageScreen.mapScene.targetList.length - 1) {
                        GameCanvas.instance.stageScreen.mapScene.targetIndex++;
                        return;
                    }
                    if (GameCanvas.instance.stageScreen.mapScene.cannotFlee || GameCanvas.instance.stageScreen.eventScript.locked) {
                        GameCanvas.instance.stageScreen.finishTransition();
                    } else {
                        GameCanvas.instance.stageScreen.finishTransition();
                        GameData.healAllRoles();
                        GameScene.pendingEntryId = GameData.liveBackPos;
                        GameCanvas.instance.stageScreen.pendingRestMessage = true;
                        GameData.stateFlag = (byte) GameData.liveBackScene;
                        GameCanvas.instance.stageScreen.startLoading();
                    }
                    GameCanvas.instance.stageScreen.eventScript.advance(0);
                }
                return;
            }
        }
        return;
    }

    private static void handleActionMenu(int key) {
        Walker role = GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex]];
        if (key == KeyMap.SOFT_LEFT || key == 8) {
            if (GameCanvas.instance.stageScreen.mapScene.actionState == 0) {
                if (role.tileData == null || role.tileData.length > 1) {
                    role.tileData = new byte[]{10};
                }
                if (role.tileData[0] < 10) {
                    role.tileData[0] = 10;
                    while (GameCanvas.instance.stageScreen.mapScene.statRows[role.tileData[0] - 10].battleStats[0] <= 0 && role.tileData[0] - 10 < GameCanvas.instance.stageScreen.mapScene.roleCount - 1) {
                        role.tileData[0]++;
                    }
                }
                GameCanvas.instance.stageScreen.mapScene.menuType = 1;
                return;
            } else if (GameCanvas.instance.stageScreen.mapScene.actionState == 2) {
                GameCanvas.instance.stageScreen.mapScene.skillIndex = 0;
                GameCanvas.instance.stageScreen.mapScene.openSkillMenu();
                GameCanvas.instance.stageScreen.mapScene.menuType = 2;
                return;
            } else if (GameCanvas.instance.stageScreen.mapScene.actionState == 3) {
                GameCanvas.instance.stageScreen.mapScene.openItemMenu();
                GameCanvas.instance.stageScreen.mapScene.menuType = 4;
                return;
            } else if (GameCanvas.instance.stageScreen.mapScene.actionState == 4) {
                boolean flee = false;
                String text = null;
                if (GameCanvas.instance.stageScreen.eventScript.locked) {
                    GameCanvas.instance.postMessage("逃跑无效");
                    return;
                } else if (GameCanvas.instance.stageScreen.mapScene.cannotFlee) {
                    flee = false;
                    text = "逃跑无效";
                } else {
                    int radius = 0;
                    int hpRatio = 0;
                    int probability = 0;
                    int i;
                    for (i = 0; i < GameCanvas.instance.stageScreen.mapScene.members.length; i++) {
                        radius += GameCanvas.instance.stageScreen.mapScene.members[i].sumHealth();
                    }
                    radius /= GameCanvas.instance.stageScreen.mapScene.members.length;
                    for (i = 0; GameCanvas.instance.stageScreen.mapScene.statRows != null && i < GameCanvas.instance.stageScreen.mapScene.statRows.length; i++) {
                        hpRatio += GameCanvas.instance.stageScreen.mapScene.statRows[i].battleStats[6];
                    }
                    hpRatio /= GameCanvas.instance.stageScreen.mapScene.statRows.length;
                    if (radius >= hpRatio) {
                        probability = 66;
                    } else {
                        probability = 33;
                    }
                    Random random = new Random();
                    random.setSeed(System.currentTimeMillis());
                    radius = Math.abs(random.nextInt());
                    radius /= 21474836;
                    if (radius <= probability && !GameCanvas.instance.stageScreen.mapScene.cannotFlee) {
                        flee = true;
                    } else {
                        text = "逃跑失败";
                    }
                }
                if (!flee) {
                    int i;
                    for (i = 0; i < GameCanvas.instance.stageScreen.mapScene.members.length; i++) {
                        if (role.roleId == GameCanvas.instance.stageScreen.mapScene.members[i].roleId) {
                            GameCanvas.instance.stageScreen.mapScene.members[i].actionKind = 3;
                        } else {
                            GameCanvas.instance.stageScreen.mapScene.members[i].actionKind = 0;
                        }
                    }
                    GameCanvas.instance.postMessage(text);
                    GameCanvas.instance.stageScreen.mapScene.returnToMenu();
                    return;
                } else {
                    GameCanvas.instance.stageScreen.mapScene.flee();
                    GameCanvas.instance.stageScreen.eventScript.branchMode = 1;
                    GameCanvas.instance.stageScreen.finishTransition();
                }
                return;
            } else if (GameCanvas.instance.stageScreen.mapScene.actionState == 1) {
                GameCanvas.instance.stageScreen.mapScene.showResult = true;
                GameCanvas.instance.stageScreen.mapScene.autoPilotFlag = true;
                for (int i = 0; i < GameCanvas.instance.stageScreen.mapScene.members.length; i++) {
                    GameCanvas.instance.stageScreen.mapScene.members[i].actionKind = 0;
                }
                GameCanvas.instance.stageScreen.mapScene.returnToMenu();
                return;
            }
            return;
        } else if (key == 1) {
            switch (GameCanvas.instance.stageScreen.mapScene.actionState) {
                case 0:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 1;
                    return;
                case 2:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 1;
                    return;
                case 3:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 1;
                    return;
                case 4:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                    return;
            }
            return;
        } else if (key == 6) {
            switch (GameCanvas.instance.stageScreen.mapScene.actionState) {
                case 0:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 4;
                    return;
                case 1:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                    return;
                case 2:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 4;
                    return;
                case 3:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 4;
                    return;
            }
            return;
        } else if (key == 2) {
            switch (GameCanvas.instance.stageScreen.mapScene.actionState) {
                case 0:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 2;
                    return;
                case 1:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 2;
                    return;
                case 3:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                    return;
                case 4:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 2;
                    return;
            }
            return;
        } else if (key == 5) {
            switch (GameCanvas.instance.stageScreen.mapScene.actionState) {
                case 0:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 3;
                    return;
                case 1:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 3;
                    return;
                case 2:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                    return;
                case 4:
                    GameCanvas.instance.stageScreen.mapScene.actionState = 3;
                    return;
            }
            return;
        } else if (key == KeyMap.SOFT_RIGHT) {
            if (GameCanvas.instance.stageScreen.mapScene.turnIndex > 0) {
                GameCanvas.instance.stageScreen.mapScene.turnIndex--;
                GameCanvas.instance.stageScreen.mapScene.currentIndex = GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex];
                GameCanvas.instance.stageScreen.mapScene.actionState = 0;
            }
            GameData.menuScrollX = 0;
            GameData.menuScrollY = 0;
            return;
        } else {
            return;
        }
    }

    private static void handleTargetPick(int key) {
        Walker role = GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex]];
        if (key == KeyMap.SOFT_LEFT || key == 8) {
            role.actionKind = 0;
            if (GameCanvas.instance.stageScreen.mapScene.turnIndex >= GameCanvas.instance.stageScreen.mapScene.turnOrder.length - 1) {
                GameCanvas.instance.stageScreen.mapScene.returnToMenu();
                return;
            }
            GameCanvas.instance.stageScreen.mapScene.turnIndex++;
            GameCanvas.instance.stageScreen.mapScene.currentIndex = GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex];
            if (GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.currentIndex].statValues[3] > 0) {
                GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                return;
            }
            // 死亡则跳到下一个存活的角色
            boolean found = false;
            for (int i = GameCanvas.instance.stageScreen.mapScene.turnIndex + 1; i < GameCanvas.instance.stageScreen.mapScene.turnOrder.length; i++) {
                if (GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.turnOrder[i]].statValues[3] > 0) {
                    GameCanvas.instance.stageScreen.mapScene.turnIndex = (byte) i;
                    GameCanvas.instance.stageScreen.mapScene.currentIndex = GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex];
                    found = true;
                    break;
                }
            }
            if (found) {
                GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                GameCanvas.instance.stageScreen.mapScene.actionState = 0;
            } else {
                GameCanvas.instance.stageScreen.mapScene.returnToMenu();
            }
            return;
        } else if (key == 1) {
            if (role.tileData[0] > 10) {
                role.tileData[0]--;
                while (GameCanvas.instance.stageScreen.mapScene.statRows[role.tileData[0] - 10].battleStats[0] <= 0 && role.tileData[0] - 10 > 0) {
                    role.tileData[0]--;
                }
            }
            return;
        } else if (key == 6) {
            if (role.tileData[0] - 10 < GameCanvas.instance.stageScreen.mapScene.roleCount - 1) {
                role.tileData[0]++;
                while (GameCanvas.instance.stageScreen.mapScene.statRows[role.tileData[0] - 10].battleStats[0] <= 0 && role.tileData[0] - 10 < GameCanvas.instance.stageScreen.mapScene.roleCount - 1) {
                    role.tileData[0]++;
                }
            }
            return;
        } else if (key == KeyMap.SOFT_RIGHT) {
            GameCanvas.instance.stageScreen.mapScene.menuType = 0;
            GameData.menuScrollX = 0;
            GameData.menuScrollY = 0;
            return;
        } else {
            return;
        }
    }

    private static void handleSkillMenu(int key) {
        Walker role = GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex]];
        if (role.items != null) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                if (role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].cooldown > 0) {
                    GameCanvas.instance.postMessage(new StringBuffer().append("该技能冷冻").append(role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].cooldown).append("回合").toString());
                    return;
                }
                boolean ok = true;
                byte sid = role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId;
                String text = Skill.skillNames[sid - 1];
                if (text.equals("紫霞神功")) {
                    short damage = (short) role.sumMagic();
                    int cost = (Skill.damageTable[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1][0] - (Skill.damageTable[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1][1]) * (role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].level)) * damage / 100;
                    if (role.statValues[3] <= cost) {
                        GameCanvas.instance.postMessage("HP不够");
                        ok = false;
                    }
                } else {
                    short mp = role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].computeMpCost(role, role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].level);
                    ok = role.statValues[5] >= mp && role.statValues[5] > 0;
                    if (!ok) {
                        GameCanvas.instance.postMessage("MP不够");
                    }
                }
                if (ok) {
                    role.skillIndex = (short) GameCanvas.instance.stageScreen.mapScene.skillIndex;
                    if (Skill.skillTypes[role.items[role.skillIndex].skillId - 1] == 2) {
                        if (role.items[role.skillIndex].extraTurns == 1) {
                            role.tileData = new byte[]{10};
                            while (GameCanvas.instance.stageScreen.mapScene.statRows[role.tileData[0] - 10].battleStats[0] <= 0 && role.tileData[0] - 10 < GameCanvas.instance.stageScreen.mapScene.roleCount - 1) {
                                role.tileData[0]++;
                            }
                        } else {
                            role.tileData = GameCanvas.instance.stageScreen.mapScene.buildTargets();
                        }
                        GameCanvas.instance.stageScreen.mapScene.menuType = 3;
                    } else if (Skill.skillTypes[role.items[role.skillIndex].skillId - 1] == 1) {
                        if (role.items[role.skillIndex].extraTurns == 1) {
                            role.tileData = new byte[1];
                            role.tileData[0] = GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex];
                        } else {
                            role.tileData = new byte[GameCanvas.instance.stageScreen.mapScene.members.length];
                            for (int j = 0; j < GameCanvas.instance.stageScreen.mapScene.members.length; j++) {
                                role.tileData[j] = (byte) j;
                            }
                        }
                        GameCanvas.instance.stageScreen.mapScene.menuType = 3;
                    }
                }
            } else if (key == 1) {
                GameCanvas.instance.stageScreen.mapScene.skillCursor.prev(true);
                GameCanvas.instance.stageScreen.mapScene.skillIndex = (byte) GameCanvas.instance.stageScreen.mapScene.skillCursor.index;
            } else if (key == 6) {
                GameCanvas.instance.stageScreen.mapScene.skillCursor.next(true);
                GameCanvas.instance.stageScreen.mapScene.skillIndex = (byte) GameCanvas.instance.stageScreen.mapScene.skillCursor.index;
            } else if (key == 2) {
                GameCanvas.instance.stageScreen.mapScene.skillCursor.up(true);
                GameCanvas.instance.stageScreen.mapScene.skillIndex = (byte) GameCanvas.instance.stageScreen.mapScene.skillCursor.index;
            } else if (key == 5) {
                GameCanvas.instance.stageScreen.mapScene.skillCursor.down(true);
                GameCanvas.instance.stageScreen.mapScene.skillIndex = (byte) GameCanvas.instance.stageScreen.mapScene.skillCursor.index;
            }
        }
        if (key == KeyMap.SOFT_RIGHT) {
            GameCanvas.instance.stageScreen.mapScene.menuType = 0;
            GameCanvas.instance.stageScreen.mapScene.skillIndex = 0;
        }
        GameData.menuScrollX = 0;
        GameData.menuScrollY = 0;
        return;
    }

    private static void handleSkillTargetPick(int key) {
        Walker role = GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex]];
        if (role.items != null) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                role.actionKind = 1;
                if (GameCanvas.instance.stageScreen.mapScene.turnIndex >= GameCanvas.instance.stageScreen.mapScene.turnOrder.length - 1) {
                    GameCanvas.instance.stageScreen.mapScene.returnToMenu();
                    return;
                }
                GameCanvas.instance.stageScreen.mapScene.turnIndex++;
                GameCanvas.instance.stageScreen.mapScene.currentIndex = GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex];
                if (GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.currentIndex].statValues[3] > 0) {
                    GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                    return;
                }
                // 死亡则跳到下一个存活的角色
                boolean found = false;
                for (int i = GameCanvas.instance.stageScreen.mapScene.turnIndex + 1; i < GameCanvas.instance.stageScreen.mapScene.turnOrder.length; i++) {
                    if (GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.turnOrder[i]].statValues[3] > 0) {
                        GameCanvas.instance.stageScreen.mapScene.turnIndex = (byte) i;
                        GameCanvas.instance.stageScreen.mapScene.currentIndex = GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex];
                        found = true;
                        break;
                    }
                }
                if (found) {
                    GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                } else {
                    GameCanvas.instance.stageScreen.mapScene.returnToMenu();
                }
                return;
            } else if (key == 1) {
                if (role.items[role.skillIndex].extraTurns != 1) {
                    // 不可切换目标
                    return;
                }
                if (Skill.skillTypes[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1] == 2) {
                    if (role.tileData[0] > 10) {
                        role.tileData[0]--;
                        while (GameCanvas.instance.stageScreen.mapScene.statRows[role.tileData[0] - 10].battleStats[0] <= 0 && role.tileData[0] - 10 > 0) {
                            role.tileData[0]--;
                        }
                    }
                } else if (Skill.skillTypes[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1] == 1) {
                    byte sid = role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId;
                    String text = Skill.skillNames[sid - 1];
                    if (text.equals("紫霞神功")) {
                        return;
                    }
                    if (role.tileData[0] > 0) {
                        role.tileData[0]--;
                    }
                }
                return;
            } else if (key == 6) {
                if (role.items[role.skillIndex].extraTurns != 1) {
                    // 不可切换目标
                    return;
                }
                if (Skill.skillTypes[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1] == 2) {
                    if (role.tileData[0] - 10 < GameCanvas.instance.stageScreen.mapScene.roleCount - 1) {
                        role.tileData[0]++;
                        while (GameCanvas.instance.stageScreen.mapScene.statRows[role.tileData[0] - 10].battleStats[0] <= 0 && role.tileData[0] - 10 < GameCanvas.instance.stageScreen.mapScene.roleCount - 1) {
                            role.tileData[0]++;
                        }
                    }
                } else if (Skill.skillTypes[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1] == 1) {
                    byte sid = role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId;
                    String text = Skill.skillNames[sid - 1];
                    if (text.equals("紫霞神功")) {
                        return;
                    }
                    if (role.tileData[0] < GameCanvas.instance.stageScreen.mapScene.members.length - 1) {
                        role.tileData[0]++;
                    }
                }
                return;
            }
        }
        if (key == KeyMap.SOFT_RIGHT) {
            GameCanvas.instance.stageScreen.mapScene.menuType = 2;
            return;
        }
    }

    private static void handleItemMenu(int key) {
        Walker role = GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex]];
        if (GameCanvas.instance.stageScreen.mapScene.itemList != null) {
            if (key != KeyMap.SOFT_LEFT && key != 8) {
                if (key == 1) {
                    GameCanvas.instance.stageScreen.mapScene.itemCursor2.prev(true);
                    GameCanvas.instance.stageScreen.mapScene.itemIndex = GameCanvas.instance.stageScreen.mapScene.itemCursor2.index;
                } else if (key == 6) {
                    GameCanvas.instance.stageScreen.mapScene.itemCursor2.next(true);
                    GameCanvas.instance.stageScreen.mapScene.itemIndex = GameCanvas.instance.stageScreen.mapScene.itemCursor2.index;
                } else if (key == 2) {
                    GameCanvas.instance.stageScreen.mapScene.itemCursor2.up(true);
                    GameCanvas.instance.stageScreen.mapScene.itemIndex = GameCanvas.instance.stageScreen.mapScene.itemCursor2.index;
                } else if (key == 5) {
                    GameCanvas.instance.stageScreen.mapScene.itemCursor2.down(true);
                    GameCanvas.instance.stageScreen.mapScene.itemIndex = GameCanvas.instance.stageScreen.mapScene.itemCursor2.index;
                }
            } else if (GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][1] > 0) {
                role.maxHealth = GameCanvas.instance.stageScreen.mapScene.itemIndex;
                int targetType;
                if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 1) {
                    targetType = GameData.itemRanges[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1];
                    if (targetType == 1) {
                        role.tileData = new byte[1];
                        role.tileData[0] = GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex];
                    } else {
                        role.tileData = new byte[GameCanvas.instance.stageScreen.mapScene.members.length];
                        for (int i = 0; i < GameCanvas.instance.stageScreen.mapScene.members.length; i++) {
                            role.tileData[i] = (byte) i;
                        }
                    }
                }
                if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 2) {
                    targetType = GameData.itemRanges[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1];
                    if (targetType == 1) {
                        role.tileData = new byte[]{10};
                        while (GameCanvas.instance.stageScreen.mapScene.statRows[role.tileData[0] - 10].battleStats[0] <= 0 && role.tileData[0] - 10 < GameCanvas.instance.stageScreen.mapScene.roleCount - 1) {
                            role.tileData[0]++;
                        }
                    } else {
                        role.tileData = GameCanvas.instance.stageScreen.mapScene.buildTargets();
                    }
                }
                GameCanvas.instance.stageScreen.mapScene.menuType = 5;
            }
        }
        if (key == KeyMap.SOFT_RIGHT) {
            GameCanvas.instance.stageScreen.mapScene.menuType = 0;
        }
        GameData.menuScrollX = 0;
        GameData.menuScrollY = 0;
        return;
    }

    private static void handleItemTargetPick(int key) {
        Walker role = GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex]];
        if (GameCanvas.instance.stageScreen.mapScene.itemList != null) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                role.actionKind = 2;
                if (GameCanvas.instance.stageScreen.mapScene.turnIndex >= GameCanvas.instance.stageScreen.mapScene.turnOrder.length - 1) {
                    GameCanvas.instance.stageScreen.mapScene.returnToMenu();
                    return;
                }
                GameCanvas.instance.stageScreen.mapScene.turnIndex++;
                GameCanvas.instance.stageScreen.mapScene.currentIndex = GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex];
                if (GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.currentIndex].statValues[3] > 0) {
                    GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                    return;
                }
                // 死亡则跳到下一个存活的角色
                boolean found = false;
                for (int i = GameCanvas.instance.stageScreen.mapScene.turnIndex + 1; i < GameCanvas.instance.stageScreen.mapScene.turnOrder.length; i++) {
                    if (GameCanvas.instance.stageScreen.mapScene.members[GameCanvas.instance.stageScreen.mapScene.turnOrder[i]].statValues[3] > 0) {
                        GameCanvas.instance.stageScreen.mapScene.turnIndex = (byte) i;
                        GameCanvas.instance.stageScreen.mapScene.currentIndex = GameCanvas.instance.stageScreen.mapScene.turnOrder[GameCanvas.instance.stageScreen.mapScene.turnIndex];
                        found = true;
                        break;
                    }
                }
                if (found) {
                    GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                } else {
                    GameCanvas.instance.stageScreen.mapScene.returnToMenu();
                }
                return;
            } else if (key == 1) {
                if (GameData.itemRanges[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] != 1) {
                    // 不可切换目标
                    return;
                }
                if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 1) {
                    if (role.tileData[0] > 0) {
                        role.tileData[0] = (byte) (role.tileData[0] - 1);
                    } else {
                        role.tileData[0] = 0;
                    }
                } else if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 2 && role.tileData[0] > 10) {
                    role.tileData[0]--;
                    while (GameCanvas.instance.stageScreen.mapScene.statRows[role.tileData[0] - 10].battleStats[0] <= 0 && role.tileData[0] - 10 > 0) {
                        role.tileData[0]--;
                    }
                }
                return;
            } else if (key == 6) {
                if (GameData.itemRanges[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] != 1) {
                    // 不可切换目标
                    return;
                }
                if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 1) {
                    if (role.tileData[0] < GameCanvas.instance.stageScreen.mapScene.members.length - 1) {
                        role.tileData[0] = (byte) (role.tileData[0] + 1);
                    } else {
                        role.tileData[0] = (byte) (GameCanvas.instance.stageScreen.mapScene.members.length - 1);
                    }
                } else if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 2 && role.tileData[0] - 10 < GameCanvas.instance.stageScreen.mapScene.roleCount - 1) {
                    role.tileData[0]++;
                    while (GameCanvas.instance.stageScreen.mapScene.statRows[role.tileData[0] - 10].battleStats[0] <= 0 && role.tileData[0] - 10 < GameCanvas.instance.stageScreen.mapScene.roleCount - 1) {
                        role.tileData[0]++;
                    }
                }
                return;
            } else if (key == KeyMap.SOFT_RIGHT) {
                GameCanvas.instance.stageScreen.mapScene.menuType = 4;
                return;
            }
        }
        return;
    }

    /**
     * Screen touch input. On the battle screen, hit-testing determines which piece is tapped
     * and sends the equivalent key code.
     */
    public static void handleScreenTap(int tapX, int tapY) {
        FrameData frame;
        if (GameCanvas.instance.stageScreen.subState == 2 && GameCanvas.instance.stageScreen.mapScene.state == 1 && (frame = HitTester.hitTest(tapX, tapY)) != null) {
            if (frame.type == 2) {
                handleBattleKey(KeyMap.SOFT_RIGHT);
                return;
            } else if (frame.type == 1) {
                handleBattleKey(KeyMap.SOFT_LEFT);
            }
        }
    }
}
