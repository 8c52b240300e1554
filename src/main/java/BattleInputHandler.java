/*
 * Routes battle key presses and screen taps into one menu state machine kept on
 * GameCanvas.instance.stageScreen.mapScene. Keys count only while subState is 2 and mapScene.phase
 * is 1. mapScene.mode then picks between menu input, cancelling auto battle, and stepping through
 * result screens. In menu input, menuType chooses the handler: 0 action menu, 1 attack target, 2
 * skill list, 3 skill target, 4 item list, 5 item target. Confirming a target stores an actionKind
 * on the acting hero. It then moves activeIndex to the next living hero in activeOrder, or starts
 * the round when none is left. Enemy targets are stored as 10 plus the enemy index, and hero
 * targets as the plain hero index. Taps are hit-tested and sent back through handleBattleKey as
 * soft keys.
 */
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
        // Outside battle (subState not 2 or phase not 1) every key falls through to the final
        // return and is ignored.
        if (GameCanvas.instance.stageScreen.subState == 2 && GameCanvas.instance.stageScreen.mapScene.phase == 1) {
            // An open overlay takes every key before any menu handling, so menu state stays frozen
            // while it is shown.
            if (GameCanvas.instance.stageScreen.mapScene.overlayShown) {
                GameCanvas.instance.stageScreen.mapScene.onKey(key);
                return;
            }
            // Mode 1 is player menu input; a menuType outside 0..5 matches no branch and the key
            // is dropped.
            if (GameCanvas.instance.stageScreen.mapScene.mode == 1) {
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
            } else if (GameCanvas.instance.stageScreen.mapScene.mode == 2 || GameCanvas.instance.stageScreen.mapScene.mode == 3) {
                // In modes 2 and 3 any key turns auto battle off and puts the action cursor back
                // on state 0, so the menu opens at its first entry on the next turn.
                GameCanvas.instance.stageScreen.mapScene.autoBattle = false;
                GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                return;
            } else if (GameCanvas.instance.stageScreen.mapScene.mode == 4) {
                // Key 8 is handled the same as SOFT_LEFT here and in every handler below. Each
                // press records battleResult 2 and shows the next result line. Only the press on
                // the last line ends the battle and advances the script. Example: with three
                // lines, presses at index 0 and 1 step to 2, and the third press ends the battle.
                if (key == KeyMap.SOFT_LEFT || key == 8) {
                    GameCanvas.instance.stageScreen.eventScript.battleResult = 2;
                    if (GameCanvas.instance.stageScreen.mapScene.resultLines != null && GameCanvas.instance.stageScreen.mapScene.resultIndex < GameCanvas.instance.stageScreen.mapScene.resultLines.length - 1) {
                        GameCanvas.instance.stageScreen.mapScene.resultIndex++;
                        return;
                    }
                    GameCanvas.instance.stageScreen.endBattle();
                    GameCanvas.instance.stageScreen.eventScript.advance(0);
                    return;
                }
            } else if (GameCanvas.instance.stageScreen.mapScene.mode == 5 && (key == KeyMap.SOFT_LEFT || key == 8)) {
                synchronized (GameCanvas.instance) {
                    GameCanvas.instance.stageScreen.eventScript.battleResult = 0;
                    if (GameCanvas.instance.stageScreen.mapScene.resultLines != null && GameCanvas.instance.stageScreen.mapScene.resultIndex < GameCanvas.instance.stageScreen.mapScene.resultLines.length - 1) {
                        GameCanvas.instance.stageScreen.mapScene.resultIndex++;
                        return;
                    }
                    // A scripted or locked battle just ends. Otherwise the party is fully healed
                    // and sent to GameData.liveBackScene at entry liveBackPos with a rest message
                    // flagged. endBattle runs before startLoading, so loading begins only after
                    // the battle is torn down.
                    if (GameCanvas.instance.stageScreen.mapScene.scriptedBattle || GameCanvas.instance.stageScreen.eventScript.locked) {
                        GameCanvas.instance.stageScreen.endBattle();
                    } else {
                        GameCanvas.instance.stageScreen.endBattle();
                        GameData.healAllRoles();
                        GameScene.pendingEntryId = GameData.liveBackPos;
                        GameCanvas.instance.stageScreen.pendingRestMessage = true;
                        // liveBackScene is narrowed to a byte to fit currentScene.
                        GameData.currentScene = (byte) GameData.liveBackScene;
                        GameCanvas.instance.stageScreen.startLoading();
                    }
                    // The event script advances in both branches, after any scene switch has been
                    // queued.
                    GameCanvas.instance.stageScreen.eventScript.advance(0);
                }
                return;
            }
        }
        return;
    }

    /**
     * actionState is the cursor in the action menu. On confirm, 0 opens attack targeting, 1 starts
     * auto battle, 2 opens skills, 3 opens items and 4 tries to flee. The other keys move the
     * cursor between these entries or hand control back to the previous hero.
     */
    private static void handleActionMenu(int key) {
        // The acting hero is always heroes[activeOrder[activeIndex]]. activeIndex must be a valid
        // position in activeOrder, which every handler below relies on.
        Walker role = GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex]];
        if (key == KeyMap.SOFT_LEFT || key == 8) {
            if (GameCanvas.instance.stageScreen.mapScene.actionState == 0) {
                // A single leftover target is reused so the attack cursor stays where it last was.
                // A null array, or a multi-target array left by a skill or item, is replaced by
                // one slot.
                if (role.targets == null || role.targets.length > 1) {
                    role.targets = new byte[]{0};
                }
                // A value below 10 is a hero index, so the cursor is moved to the first enemy
                // slot, 10.
                if (role.targets[0] < 10) {
                    role.targets[0] = 10;
                    // Skips forward past enemies whose battleStats[0] is 0 or less, but stops at
                    // the last enemy even if it is down. Example: enemy 0 down and enemy 1 alive
                    // gives 10 then 11.
                    while (GameCanvas.instance.stageScreen.mapScene.enemies[role.targets[0] - 10].battleStats[0] <= 0 && role.targets[0] - 10 < GameCanvas.instance.stageScreen.mapScene.enemyCount - 1) {
                        role.targets[0]++;
                    }
                }
                GameCanvas.instance.stageScreen.mapScene.menuType = 1;
                return;
            } else if (GameCanvas.instance.stageScreen.mapScene.actionState == 2) {
                // skillIndex is reset before openSkillMenu, so the skill list always opens on its
                // first entry.
                GameCanvas.instance.stageScreen.mapScene.skillIndex = 0;
                GameCanvas.instance.stageScreen.mapScene.openSkillMenu();
                GameCanvas.instance.stageScreen.mapScene.menuType = 2;
                return;
            } else if (GameCanvas.instance.stageScreen.mapScene.actionState == 3) {
                GameCanvas.instance.stageScreen.mapScene.openItemMenu();
                GameCanvas.instance.stageScreen.mapScene.menuType = 4;
                return;
            } else if (GameCanvas.instance.stageScreen.mapScene.actionState == 4) {
                // flee becomes true only on a successful roll. text holds the message shown when
                // the turn is used up without escaping.
                boolean flee = false;
                String text = null;
                // In a locked event battle a message is posted and the method returns without
                // using the turn. The player stays in the menu.
                if (GameCanvas.instance.stageScreen.eventScript.locked) {
                    GameCanvas.instance.postMessage("逃跑无效");
                    return;
                } else if (GameCanvas.instance.stageScreen.mapScene.scriptedBattle) {
                    flee = false;
                    text = "逃跑无效";
                } else {
                    // radius ends up as the average of the heroes' sumHealth and hpRatio as the
                    // average of the enemies' battleStats[6]. Their comparison sets the flee
                    // chance.
                    int radius = 0;
                    int hpRatio = 0;
                    int probability = 0;
                    int i;
                    for (i = 0; i < GameCanvas.instance.stageScreen.mapScene.heroes.length; i++) {
                        radius += GameCanvas.instance.stageScreen.mapScene.heroes[i].sumHealth();
                    }
                    // Integer division; an empty heroes array would throw ArithmeticException
                    // here.
                    radius /= GameCanvas.instance.stageScreen.mapScene.heroes.length;
                    for (i = 0; GameCanvas.instance.stageScreen.mapScene.enemies != null && i < GameCanvas.instance.stageScreen.mapScene.enemies.length; i++) {
                        hpRatio += GameCanvas.instance.stageScreen.mapScene.enemies[i].battleStats[6];
                    }
                    hpRatio /= GameCanvas.instance.stageScreen.mapScene.enemies.length;
                    // Heroes whose average is at least the enemies' average get a 66 percent
                    // threshold, otherwise 33.
                    if (radius >= hpRatio) {
                        probability = 66;
                    } else {
                        probability = 33;
                    }
                    // A fresh Random seeded with the current time is built on every flee attempt.
                    Random random = new Random();
                    random.setSeed(System.currentTimeMillis());
                    radius = Math.abs(random.nextInt());
                    // Dividing a non-negative int by 21474836 (about Integer.MAX_VALUE / 100)
                    // scales the roll to 0..100. Example: 1073741823 becomes 50, which flees under
                    // the 66 threshold but not under 33.
                    radius /= 21474836;
                    // The result is inclusive: a roll equal to the threshold still escapes.
                    if (radius <= probability && !GameCanvas.instance.stageScreen.mapScene.scriptedBattle) {
                        flee = true;
                    } else {
                        text = "逃跑失败";
                    }
                }
                if (!flee) {
                    int i;
                    // On a failed flee, heroes whose delay equals the acting hero's get actionKind
                    // 3 and all others 0, so the round still runs with those kinds.
                    for (i = 0; i < GameCanvas.instance.stageScreen.mapScene.heroes.length; i++) {
                        if (role.delay == GameCanvas.instance.stageScreen.mapScene.heroes[i].delay) {
                            GameCanvas.instance.stageScreen.mapScene.heroes[i].actionKind = 3;
                        } else {
                            GameCanvas.instance.stageScreen.mapScene.heroes[i].actionKind = 0;
                        }
                    }
                    // Posted before startRound, so the failure message is queued as the round
                    // begins.
                    GameCanvas.instance.postMessage(text);
                    GameCanvas.instance.stageScreen.mapScene.startRound();
                    return;
                } else {
                    // On escape, battleResult is set to 1 after flee runs and before endBattle, so
                    // the event script can tell an escape from a win (2) or a loss (0).
                    GameCanvas.instance.stageScreen.mapScene.flee();
                    GameCanvas.instance.stageScreen.eventScript.battleResult = 1;
                    GameCanvas.instance.stageScreen.endBattle();
                }
                return;
            } else if (GameCanvas.instance.stageScreen.mapScene.actionState == 1) {
                // Auto battle sets both flags and resets every hero's actionKind to 0 before
                // starting the round. No per-hero menu is shown.
                GameCanvas.instance.stageScreen.mapScene.autoBattle = true;
                GameCanvas.instance.stageScreen.mapScene.autoRound = true;
                for (int i = 0; i < GameCanvas.instance.stageScreen.mapScene.heroes.length; i++) {
                    GameCanvas.instance.stageScreen.mapScene.heroes[i].actionKind = 0;
                }
                GameCanvas.instance.stageScreen.mapScene.startRound();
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
            // SOFT_RIGHT walks back through activeOrder to the nearest earlier hero whose
            // statValues[3] is above 0. If none exists, the current hero keeps the turn.
            int back = GameCanvas.instance.stageScreen.mapScene.activeIndex - 1;
            while (back >= 0 && GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.activeOrder[back]].statValues[3] <= 0) {
                back--;
            }
            if (back >= 0) {
                // actorIndex must be refreshed together with activeIndex; the other handlers read
                // the hero through activeOrder[activeIndex] and keep the two in step.
                GameCanvas.instance.stageScreen.mapScene.activeIndex = (byte) back;
                GameCanvas.instance.stageScreen.mapScene.actorIndex = GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex];
                GameCanvas.instance.stageScreen.mapScene.actionState = 0;
            }
            // Scrolling text is reset so the next hero's menu starts its scroll from the
            // beginning.
            GameData.scrollOffset = 0;
            GameData.scrollDelay = 0;
            return;
        } else {
            return;
        }
    }

    /**
     * Picks one enemy for a plain attack. Confirming marks the hero with actionKind 0 and passes
     * the turn on.
     */
    private static void handleTargetPick(int key) {
        Walker role = GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex]];
        if (key == KeyMap.SOFT_LEFT || key == 8) {
            role.actionKind = 0;
            // When the confirming hero is last in activeOrder, every hero has chosen and the round
            // starts.
            if (GameCanvas.instance.stageScreen.mapScene.activeIndex >= GameCanvas.instance.stageScreen.mapScene.activeOrder.length - 1) {
                GameCanvas.instance.stageScreen.mapScene.startRound();
                return;
            }
            GameCanvas.instance.stageScreen.mapScene.activeIndex++;
            GameCanvas.instance.stageScreen.mapScene.actorIndex = GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex];
            // statValues[3] above 0 is the living test used for heroes throughout this class.
            if (GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.actorIndex].statValues[3] > 0) {
                GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                return;
            }
            // 死亡则跳到下一个存活的角色
            boolean found = false;
            // Scans the rest of activeOrder for a living hero; if none is found, the round starts
            // with the choices made so far.
            for (int i = GameCanvas.instance.stageScreen.mapScene.activeIndex + 1; i < GameCanvas.instance.stageScreen.mapScene.activeOrder.length; i++) {
                if (GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.activeOrder[i]].statValues[3] > 0) {
                    GameCanvas.instance.stageScreen.mapScene.activeIndex = (byte) i;
                    GameCanvas.instance.stageScreen.mapScene.actorIndex = GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex];
                    found = true;
                    break;
                }
            }
            if (found) {
                GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                GameCanvas.instance.stageScreen.mapScene.actionState = 0;
            } else {
                GameCanvas.instance.stageScreen.mapScene.startRound();
            }
            return;
        } else if (key == 1) {
            // Key 1 steps toward enemy 0, skipping fallen enemies, but never below slot 10. If
            // enemy 0 is down the cursor can still land on it.
            if (role.targets[0] > 10) {
                role.targets[0]--;
                while (GameCanvas.instance.stageScreen.mapScene.enemies[role.targets[0] - 10].battleStats[0] <= 0 && role.targets[0] - 10 > 0) {
                    role.targets[0]--;
                }
            }
            return;
        } else if (key == 6) {
            // Key 6 steps toward the last enemy, bounded by enemyCount - 1, not by enemies.length,
            // and skips fallen enemies the same way.
            if (role.targets[0] - 10 < GameCanvas.instance.stageScreen.mapScene.enemyCount - 1) {
                role.targets[0]++;
                while (GameCanvas.instance.stageScreen.mapScene.enemies[role.targets[0] - 10].battleStats[0] <= 0 && role.targets[0] - 10 < GameCanvas.instance.stageScreen.mapScene.enemyCount - 1) {
                    role.targets[0]++;
                }
            }
            return;
        } else if (key == KeyMap.SOFT_RIGHT) {
            // Cancel returns to the action menu without touching actionState, so the cursor stays
            // on the attack entry.
            GameCanvas.instance.stageScreen.mapScene.menuType = 0;
            GameData.scrollOffset = 0;
            GameData.scrollDelay = 0;
            return;
        } else {
            return;
        }
    }

    /**
     * Skill list: confirming checks cooldown and cost, then builds role.targets from the skill's
     * type and range before opening skill targeting.
     */
    private static void handleSkillMenu(int key) {
        Walker role = GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex]];
        // A hero with no skills ignores every key here except SOFT_RIGHT, which still returns to
        // the action menu.
        if (role.items != null) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                // A skill still cooling down is refused with a message naming the remaining
                // rounds.
                if (role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].cooldown > 0) {
                    GameCanvas.instance.postMessage(new StringBuffer().append("该技能冷冻").append(role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].cooldown).append("回合").toString());
                    return;
                }
                boolean ok = true;
                byte sid = role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId;
                // skillId is 1-based, so every Skill table is indexed with skillId - 1.
                String text = Skill.skillNames[sid - 1];
                if (text.equals("紫霞神功")) {
                    short maxHp = (short) role.sumMagic();
                    // This skill named 紫霞神功 costs HP instead of MP: (damageTable[0] -
                    // damageTable[1] * level) percent of sumMagic. Example: 30 and 5 at level 2
                    // with sumMagic 200 gives (30 - 10) * 200 / 100 = 40. Current HP must be above
                    // 40.
                    int cost = (Skill.damageTable[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1][0] - (Skill.damageTable[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1][1]) * (role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].level)) * maxHp / 100;
                    if (role.statValues[3] <= cost) {
                        GameCanvas.instance.postMessage("HP不够");
                        ok = false;
                    }
                } else {
                    short mp = role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].computeMpCost(role, role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].level);
                    // MP must cover the cost and also be above 0, so a hero with no MP cannot cast
                    // even a zero-cost skill.
                    ok = role.statValues[5] >= mp && role.statValues[5] > 0;
                    if (!ok) {
                        GameCanvas.instance.postMessage("MP不够");
                    }
                }
                if (ok) {
                    // The chosen list position is copied to the hero; skill targeting and later
                    // resolution read role.skillIndex.
                    role.skillIndex = GameCanvas.instance.stageScreen.mapScene.skillIndex;
                    // Type 2 aims at enemies: range 1 starts on the first living enemy (slot 10
                    // onward), any other range takes buildTargets. Type 1 aims at heroes: range 1
                    // starts on the caster, any other range lists every hero 0..n-1. Any other
                    // type leaves menuType at 2, so confirm does nothing further.
                    if (Skill.skillTypes[role.items[role.skillIndex].skillId - 1] == 2) {
                        if (role.items[role.skillIndex].range == 1) {
                            role.targets = new byte[]{10};
                            while (GameCanvas.instance.stageScreen.mapScene.enemies[role.targets[0] - 10].battleStats[0] <= 0 && role.targets[0] - 10 < GameCanvas.instance.stageScreen.mapScene.enemyCount - 1) {
                                role.targets[0]++;
                            }
                        } else {
                            role.targets = GameCanvas.instance.stageScreen.mapScene.buildTargets();
                        }
                        GameCanvas.instance.stageScreen.mapScene.menuType = 3;
                    } else if (Skill.skillTypes[role.items[role.skillIndex].skillId - 1] == 1) {
                        if (role.items[role.skillIndex].range == 1) {
                            role.targets = new byte[1];
                            role.targets[0] = GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex];
                        } else {
                            role.targets = new byte[GameCanvas.instance.stageScreen.mapScene.heroes.length];
                            for (int j = 0; j < GameCanvas.instance.stageScreen.mapScene.heroes.length; j++) {
                                role.targets[j] = (byte) j;
                            }
                        }
                        GameCanvas.instance.stageScreen.mapScene.menuType = 3;
                    }
                }
            } else if (key == 1) {
                // The panel owns cursor movement; skillIndex is copied from its cursor after every
                // move so both always agree.
                GameCanvas.instance.stageScreen.mapScene.skillPanel.moveUp(true);
                GameCanvas.instance.stageScreen.mapScene.skillIndex = (byte) GameCanvas.instance.stageScreen.mapScene.skillPanel.cursor;
            } else if (key == 6) {
                GameCanvas.instance.stageScreen.mapScene.skillPanel.moveDown(true);
                GameCanvas.instance.stageScreen.mapScene.skillIndex = (byte) GameCanvas.instance.stageScreen.mapScene.skillPanel.cursor;
            } else if (key == 2) {
                GameCanvas.instance.stageScreen.mapScene.skillPanel.moveLeft(true);
                GameCanvas.instance.stageScreen.mapScene.skillIndex = (byte) GameCanvas.instance.stageScreen.mapScene.skillPanel.cursor;
            } else if (key == 5) {
                GameCanvas.instance.stageScreen.mapScene.skillPanel.moveRight(true);
                GameCanvas.instance.stageScreen.mapScene.skillIndex = (byte) GameCanvas.instance.stageScreen.mapScene.skillPanel.cursor;
            }
        }
        if (key == KeyMap.SOFT_RIGHT) {
            // Leaving the list resets skillIndex, so reopening starts at the first skill.
            GameCanvas.instance.stageScreen.mapScene.menuType = 0;
            GameCanvas.instance.stageScreen.mapScene.skillIndex = 0;
        }
        // Runs for every key in this menu, including ignored ones.
        GameData.scrollOffset = 0;
        GameData.scrollDelay = 0;
        return;
    }

    /**
     * Skill targeting: confirming marks actionKind 1. Only single-target skills (range 1) let the
     * player move the target.
     */
    private static void handleSkillTargetPick(int key) {
        Walker role = GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex]];
        if (role.items != null) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                // Confirming uses the targets built in handleSkillMenu, which may cover many
                // heroes or enemies.
                role.actionKind = 1;
                if (GameCanvas.instance.stageScreen.mapScene.activeIndex >= GameCanvas.instance.stageScreen.mapScene.activeOrder.length - 1) {
                    GameCanvas.instance.stageScreen.mapScene.startRound();
                    return;
                }
                GameCanvas.instance.stageScreen.mapScene.activeIndex++;
                GameCanvas.instance.stageScreen.mapScene.actorIndex = GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex];
                if (GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.actorIndex].statValues[3] > 0) {
                    GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                    return;
                }
                // 死亡则跳到下一个存活的角色
                boolean found = false;
                for (int i = GameCanvas.instance.stageScreen.mapScene.activeIndex + 1; i < GameCanvas.instance.stageScreen.mapScene.activeOrder.length; i++) {
                    if (GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.activeOrder[i]].statValues[3] > 0) {
                        GameCanvas.instance.stageScreen.mapScene.activeIndex = (byte) i;
                        GameCanvas.instance.stageScreen.mapScene.actorIndex = GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex];
                        found = true;
                        break;
                    }
                }
                if (found) {
                    GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                } else {
                    GameCanvas.instance.stageScreen.mapScene.startRound();
                }
                return;
            } else if (key == 1) {
                // Range comes from role.skillIndex and type from mapScene.skillIndex. These match
                // because handleSkillMenu copied one into the other just before opening this menu.
                if (role.items[role.skillIndex].range != 1) {
                    // 不可切换目标
                    return;
                }
                if (Skill.skillTypes[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1] == 2) {
                    // Enemy targets move the same way as in the attack menu, skipping fallen
                    // enemies and never going below slot 10.
                    if (role.targets[0] > 10) {
                        role.targets[0]--;
                        while (GameCanvas.instance.stageScreen.mapScene.enemies[role.targets[0] - 10].battleStats[0] <= 0 && role.targets[0] - 10 > 0) {
                            role.targets[0]--;
                        }
                    }
                } else if (Skill.skillTypes[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1] == 1) {
                    byte sid = role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId;
                    String text = Skill.skillNames[sid - 1];
                    // For the skill named 紫霞神功 the target stays fixed on the caster.
                    if (text.equals("紫霞神功")) {
                        return;
                    }
                    // Hero targets clamp at 0 and do not skip fallen heroes.
                    if (role.targets[0] > 0) {
                        role.targets[0]--;
                    }
                }
                return;
            } else if (key == 6) {
                if (role.items[role.skillIndex].range != 1) {
                    // 不可切换目标
                    return;
                }
                if (Skill.skillTypes[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1] == 2) {
                    if (role.targets[0] - 10 < GameCanvas.instance.stageScreen.mapScene.enemyCount - 1) {
                        role.targets[0]++;
                        while (GameCanvas.instance.stageScreen.mapScene.enemies[role.targets[0] - 10].battleStats[0] <= 0 && role.targets[0] - 10 < GameCanvas.instance.stageScreen.mapScene.enemyCount - 1) {
                            role.targets[0]++;
                        }
                    }
                } else if (Skill.skillTypes[role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId - 1] == 1) {
                    byte sid = role.items[GameCanvas.instance.stageScreen.mapScene.skillIndex].skillId;
                    String text = Skill.skillNames[sid - 1];
                    if (text.equals("紫霞神功")) {
                        return;
                    }
                    // Hero targets stop at the last hero index, heroes.length - 1.
                    if (role.targets[0] < GameCanvas.instance.stageScreen.mapScene.heroes.length - 1) {
                        role.targets[0]++;
                    }
                }
                return;
            }
        }
        if (key == KeyMap.SOFT_RIGHT) {
            // Cancel goes back to the skill list with its selection kept, not to the action menu.
            GameCanvas.instance.stageScreen.mapScene.menuType = 2;
            return;
        }
    }

    /**
     * Item list: each itemList row holds a 1-based item id in [0] and a count in [1]. Confirming
     * only works on rows with a count above 0.
     */
    private static void handleItemMenu(int key) {
        Walker role = GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex]];
        if (GameCanvas.instance.stageScreen.mapScene.itemList != null) {
            // Any key other than confirm moves itemPanel, and itemIndex mirrors its cursor.
            if (key != KeyMap.SOFT_LEFT && key != 8) {
                if (key == 1) {
                    GameCanvas.instance.stageScreen.mapScene.itemPanel.moveUp(true);
                    GameCanvas.instance.stageScreen.mapScene.itemIndex = GameCanvas.instance.stageScreen.mapScene.itemPanel.cursor;
                } else if (key == 6) {
                    GameCanvas.instance.stageScreen.mapScene.itemPanel.moveDown(true);
                    GameCanvas.instance.stageScreen.mapScene.itemIndex = GameCanvas.instance.stageScreen.mapScene.itemPanel.cursor;
                } else if (key == 2) {
                    GameCanvas.instance.stageScreen.mapScene.itemPanel.moveLeft(true);
                    GameCanvas.instance.stageScreen.mapScene.itemIndex = GameCanvas.instance.stageScreen.mapScene.itemPanel.cursor;
                } else if (key == 5) {
                    GameCanvas.instance.stageScreen.mapScene.itemPanel.moveRight(true);
                    GameCanvas.instance.stageScreen.mapScene.itemIndex = GameCanvas.instance.stageScreen.mapScene.itemPanel.cursor;
                }
            } else if (GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][1] > 0) {
                // The chosen row is stored on the hero so the item can be found when the action
                // resolves.
                role.itemRow = GameCanvas.instance.stageScreen.mapScene.itemIndex;
                int targetType;
                // itemTargets 1 aims at heroes: itemRanges 1 starts on the user, any other range
                // lists every hero.
                if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 1) {
                    targetType = GameData.itemRanges[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1];
                    if (targetType == 1) {
                        role.targets = new byte[1];
                        role.targets[0] = GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex];
                    } else {
                        role.targets = new byte[GameCanvas.instance.stageScreen.mapScene.heroes.length];
                        for (int i = 0; i < GameCanvas.instance.stageScreen.mapScene.heroes.length; i++) {
                            role.targets[i] = (byte) i;
                        }
                    }
                }
                // itemTargets 2 aims at enemies: range 1 starts on the first living enemy from
                // slot 10, any other range uses buildTargets. Any other target kind leaves
                // role.targets unchanged.
                if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 2) {
                    targetType = GameData.itemRanges[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1];
                    if (targetType == 1) {
                        role.targets = new byte[]{10};
                        while (GameCanvas.instance.stageScreen.mapScene.enemies[role.targets[0] - 10].battleStats[0] <= 0 && role.targets[0] - 10 < GameCanvas.instance.stageScreen.mapScene.enemyCount - 1) {
                            role.targets[0]++;
                        }
                    } else {
                        role.targets = GameCanvas.instance.stageScreen.mapScene.buildTargets();
                    }
                }
                // Item targeting opens for every usable row, whatever its target kind.
                GameCanvas.instance.stageScreen.mapScene.menuType = 5;
            }
        }
        if (key == KeyMap.SOFT_RIGHT) {
            // SOFT_RIGHT returns to the action menu whether or not itemList is null.
            GameCanvas.instance.stageScreen.mapScene.menuType = 0;
        }
        GameData.scrollOffset = 0;
        GameData.scrollDelay = 0;
        return;
    }

    /**
     * Item targeting: confirming marks actionKind 2 and passes the turn the same way as attacks
     * and skills. Only range 1 items allow moving the target.
     */
    private static void handleItemTargetPick(int key) {
        Walker role = GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex]];
        if (GameCanvas.instance.stageScreen.mapScene.itemList != null) {
            if (key == KeyMap.SOFT_LEFT || key == 8) {
                role.actionKind = 2;
                if (GameCanvas.instance.stageScreen.mapScene.activeIndex >= GameCanvas.instance.stageScreen.mapScene.activeOrder.length - 1) {
                    GameCanvas.instance.stageScreen.mapScene.startRound();
                    return;
                }
                GameCanvas.instance.stageScreen.mapScene.activeIndex++;
                GameCanvas.instance.stageScreen.mapScene.actorIndex = GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex];
                if (GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.actorIndex].statValues[3] > 0) {
                    GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                    return;
                }
                // 死亡则跳到下一个存活的角色
                boolean found = false;
                for (int i = GameCanvas.instance.stageScreen.mapScene.activeIndex + 1; i < GameCanvas.instance.stageScreen.mapScene.activeOrder.length; i++) {
                    if (GameCanvas.instance.stageScreen.mapScene.heroes[GameCanvas.instance.stageScreen.mapScene.activeOrder[i]].statValues[3] > 0) {
                        GameCanvas.instance.stageScreen.mapScene.activeIndex = (byte) i;
                        GameCanvas.instance.stageScreen.mapScene.actorIndex = GameCanvas.instance.stageScreen.mapScene.activeOrder[GameCanvas.instance.stageScreen.mapScene.activeIndex];
                        found = true;
                        break;
                    }
                }
                if (found) {
                    GameCanvas.instance.stageScreen.mapScene.menuType = 0;
                    GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                } else {
                    GameCanvas.instance.stageScreen.mapScene.startRound();
                }
                return;
            } else if (key == 1) {
                // Items whose range is not 1 hit a fixed group, so both movement keys do nothing.
                if (GameData.itemRanges[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] != 1) {
                    // 不可切换目标
                    return;
                }
                // Hero targets move down one and clamp at 0.
                if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 1) {
                    if (role.targets[0] > 0) {
                        role.targets[0] = (byte) (role.targets[0] - 1);
                    } else {
                        role.targets[0] = 0;
                    }
                } else if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 2 && role.targets[0] > 10) {
                    role.targets[0]--;
                    while (GameCanvas.instance.stageScreen.mapScene.enemies[role.targets[0] - 10].battleStats[0] <= 0 && role.targets[0] - 10 > 0) {
                        role.targets[0]--;
                    }
                }
                return;
            } else if (key == 6) {
                if (GameData.itemRanges[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] != 1) {
                    // 不可切换目标
                    return;
                }
                // Hero targets move up and clamp at heroes.length - 1.
                if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 1) {
                    if (role.targets[0] < GameCanvas.instance.stageScreen.mapScene.heroes.length - 1) {
                        role.targets[0] = (byte) (role.targets[0] + 1);
                    } else {
                        role.targets[0] = (byte) (GameCanvas.instance.stageScreen.mapScene.heroes.length - 1);
                    }
                } else if (GameData.itemTargets[GameCanvas.instance.stageScreen.mapScene.itemList[GameCanvas.instance.stageScreen.mapScene.itemIndex][0] - 1] == 2 && role.targets[0] - 10 < GameCanvas.instance.stageScreen.mapScene.enemyCount - 1) {
                    role.targets[0]++;
                    while (GameCanvas.instance.stageScreen.mapScene.enemies[role.targets[0] - 10].battleStats[0] <= 0 && role.targets[0] - 10 < GameCanvas.instance.stageScreen.mapScene.enemyCount - 1) {
                        role.targets[0]++;
                    }
                }
                return;
            } else if (key == KeyMap.SOFT_RIGHT) {
                // Cancel returns to the item list with itemIndex kept.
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
        // Taps act only during battle input and only when HitTester finds a frame under the point.
        FrameData frame;
        if (GameCanvas.instance.stageScreen.subState == 2 && GameCanvas.instance.stageScreen.mapScene.phase == 1 && (frame = HitTester.hitTest(tapX, tapY)) != null) {
            // Frame type 2 acts as SOFT_RIGHT (back) and type 1 as SOFT_LEFT (confirm), so taps
            // follow the same mode and menu rules as keys. Any other frame type is ignored.
            if (frame.type == 2) {
                handleBattleKey(KeyMap.SOFT_RIGHT);
                return;
            } else if (frame.type == 1) {
                handleBattleKey(KeyMap.SOFT_LEFT);
            }
        }
    }
}
