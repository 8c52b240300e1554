/*
 * Routes keys and screen touches for the stage screen while its state is 2, and all of the state
 * it reads and changes sits on GameCanvas.instance.stageScreen and in GameData statics. handleKey
 * checks in a fixed order: an open message bubble first, then an open dialog, and only after that,
 * with subState 0, the normal field controls. On the field, FIRE acts on the first match among a
 * pending manual event, a nearby box, role, obstacle or door, and otherwise makes the hero leader
 * take off or land. The soft keys open the menu or the shop. handlePointer turns touches into the
 * same handleKey calls, and results appear through showMessage, which sets bubbleText and
 * chatActive so that later keys reach handleBubbleKey.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class InputController{


			
	public static void handleKey(int keyCode){
		// 按键处理
		 if (GameCanvas.instance.stageScreen.state == 2) {
				// The bubble is checked before the dialog and both branches return, so field
				// actions cannot fire while either is on screen.
				if(GameCanvas.instance.stageScreen.chatActive && GameCanvas.instance.stageScreen.bubbleText != null){
					// 气泡处理
					handleBubbleKey(keyCode);
					return;
				}
				else if(GameCanvas.instance.stageScreen.dialogOpen && GameCanvas.instance.stageScreen.dialog != null){
					// 对话框处理
					switch(keyCode){
					case Canvas.UP:
						// In text mode UP scrolls the text back, and in options mode it moves the
						// cursor up and stops at 0.
						if(GameCanvas.instance.stageScreen.dialog.mode == TextDialog.MODE_TEXT){
							if(GameCanvas.instance.stageScreen.dialog != null){
								GameCanvas.instance.stageScreen.dialog.scrollUp();
							}
						}
						else if(GameCanvas.instance.stageScreen.dialog.mode == TextDialog.MODE_OPTIONS){
							if(GameCanvas.instance.stageScreen.dialog.optionCursor>0){
								GameCanvas.instance.stageScreen.dialog.optionCursor--;
							}
						}

						break;
					case Canvas.DOWN:
						if(GameCanvas.instance.stageScreen.dialog.mode == TextDialog.MODE_TEXT){
							if(GameCanvas.instance.stageScreen.dialog != null){
								GameCanvas.instance.stageScreen.dialog.revealOrScroll();
							}
						}
						else if(GameCanvas.instance.stageScreen.dialog.mode == TextDialog.MODE_OPTIONS){
							// The cursor stops at the last option; with three optionTexts it stays
							// within 0..2.
							if (GameCanvas.instance.stageScreen.dialog.optionCursor < GameCanvas.instance.stageScreen.dialog.optionTexts.length - 1) {
								GameCanvas.instance.stageScreen.dialog.optionCursor++;
							}
						}


						break;
					case Canvas.FIRE:
						// FIRE in text mode first reveals or scrolls the current text, and only
						// once the text is at its end does it move on or end the dialog.
						if(GameCanvas.instance.stageScreen.dialog.mode == TextDialog.MODE_TEXT){
							if(GameCanvas.instance.stageScreen.dialog != null){
								if(GameCanvas.instance.stageScreen.dialog.isAtEnd()){
									// selectedIndex is compared with the last index of options;
									// with three entries, indexes 0 and 1 go to the next entry and
									// index 2 ends the dialog.
									if(GameCanvas.instance.stageScreen.dialog.options != null && GameCanvas.instance.stageScreen.dialog.selectedIndex < GameCanvas.instance.stageScreen.dialog.options.length - 1){// 没结束
										GameCanvas.instance.stageScreen.dialog.revealOrNext();
									}
									else{// 对话结束
										// Before the dialog closes, the speaking sprite is turned
										// back to its saved lastDirection and its automatic
										// movement is switched back on.
										if(GameCanvas.instance.stageScreen.dialog.lastItem != null){
											GameCanvas.instance.stageScreen.dialog.lastItem.setDirection(GameCanvas.instance.stageScreen.dialog.lastItem.lastDirection);
											GameCanvas.instance.stageScreen.dialog.lastItem.enableAutoPilot();
										}
										GameCanvas.instance.stageScreen.closeDialog();
									}
								}
								else{
									GameCanvas.instance.stageScreen.dialog.revealOrScroll();
								}
							}
						}

						else if(GameCanvas.instance.stageScreen.dialog.mode == TextDialog.MODE_OPTIONS) {
							// The chosen option's text, not its index, is stored on the event
							// script, so it is set before closeDialog runs.
							GameCanvas.instance.stageScreen.eventScript.selectedOption = GameCanvas.instance.stageScreen.dialog.optionTexts[GameCanvas.instance.stageScreen.dialog.optionCursor];
							GameCanvas.instance.stageScreen.closeDialog();
						}

						break;
					}
					return;
				}

				// Only subState 0 takes field input; subState 1 (menu) and 6 (shop) are set
				// further down and are not handled here.
				if (GameCanvas.instance.stageScreen.subState == 0) {
					// 游戏处理
					if(GameCanvas.instance.stageScreen.eventScript.locked || GameCanvas.instance.stageScreen.enteringBattle){// 脚本执行中
						// All field keys are ignored while an event script holds the lock or a
						// battle is being entered.
						return;
					}

					if(keyCode == Canvas.FIRE){

						// A pending manual event takes priority over every nearby object.
						if(GameCanvas.instance.stageScreen.eventScript.hasManualEvent){
							GameCanvas.instance.stageScreen.eventScript.start(GameCanvas.instance.stageScreen.eventScript.manualEvent);
							return;
						}
						else if(GameCanvas.instance.stageScreen.nearBoxFound){

							ImageSprite sprite = GameCanvas.instance.stageScreen.nearbyBox;

							boolean locked=true;
							// Only boxType 0 can be opened; any other value shows the locked
							// message and leaves the box untouched.
							if(sprite.boxType == 0){
								locked=false;
							}

							if(locked){
								// Message lines are joined with "|" before being shown; a one-line
								// array gets no separator.
								String[]temp={"锁住了"};
								StringBuffer buffer=new StringBuffer();
								for(int i=0;i<temp.length;i++){
									buffer.append(temp[i]);
									if(i<temp.length-1){
										buffer.append("|");
									}
								}
								showMessage(buffer.toString());
								return;
							}

							// 拿出物品
							sprite.setState(1);

							// The box id goes into openedBoxes once; the contains check keeps
							// repeat opens from adding duplicates.
							if(!AssetUtils.containsShort(GameData.openedBoxes, sprite.boxId)){
								GameData.openedBoxes = AssetUtils.appendShort(GameData.openedBoxes, sprite.boxId);// 设置已开变量
							}

							Vector	vect = new Vector();

							// The money is moved into GameData.gold and zeroed on the sprite so
							// that it cannot be collected twice.
							if(sprite.money > 0){
								vect.addElement("获得银两"+sprite.money);
								GameData.gold += sprite.money;// 钱
								sprite.money = 0;
							}
							if(sprite.items != null){
								// The item and equipment name tables are loaded before the loops
								// below read names from them.
								GameData.loadItemData();// 物品
							}
							if(sprite.equips != null){
								EquipData.loadTables();
							}

							for(int i = 0; sprite.items != null && i < sprite.items.length; i++){
								// Ids are 1-based: item id 5 reads itemNames[4]. Each id adds one
								// item.
								vect.addElement("获得"+GameData.itemNames[sprite.items[i] - 1]);
								GameData.addItem(sprite.items[i], 1);
							}
							// The contents are dropped from the sprite after collection, so a
							// later open finds an empty box.
							sprite.items = null;

							for(int i = 0; sprite.equips != null && i < sprite.equips.length; i++){
								vect.addElement("获得"+EquipData.equipNames[sprite.equips[i]-1]);
								GameData.addEquipment(sprite.equips[i], -1);
							}
							sprite.equips=null;

							// If nothing was collected, an empty-box line is shown. With money 50
							// and one item, the message is "获得银两50|获得<name>".
							if(vect.size() <= 0){
								vect.addElement("空箱子");
							}
							String[] temp = new String[vect.size()];
							vect.copyInto(temp);

							StringBuffer buffer=new StringBuffer();
							for(int i=0;i<temp.length;i++){
								buffer.append(temp[i]);
								if(i<temp.length-1){
									buffer.append("|");
								}
							}
							showMessage(buffer.toString());
							return;
						}
						// 脚本执行
						else if(GameCanvas.instance.stageScreen.hasNearbyRole){
							// A role that is a member of GameData.roles is found by reference and
							// skipped, so only outside characters start a chat.
							lastTarget = GameCanvas.instance.stageScreen.nearbyRole;
							boolean inParty = false;
							for(int i = 0; GameData.roles != null && i < GameData.roles.length; i++){
								if(lastTarget == GameData.roles[i]){
									inParty = true;
								}
							}
							if(inParty){
								return;
							}

							// The role's delay value acts as the key of its chat section, read as
							// "roleId=<delay>" in /bin/scene<currentScene>chat.txt; a delay of 0
							// or less does nothing.
							if(lastTarget.delay > 0){
								String	script = null;
								String script_data;
								script_data= AssetUtils.readTextFile("/bin/scene"+GameData.currentScene+"chat.txt");
								if(script_data==null){
									return;//getData is null
								}

								script_data = AssetUtils.extractSection(script_data, "roleId="+lastTarget.delay+"\r\n", "end");
								// The search starts at phase gameMode and counts down to 1, taking
								// the first non-empty phaseN section; with gameMode 3, no phase3
								// and a phase2 present, phase2 is used.
								byte	phase = GameData.gameMode;
								while((script == null || script.equals("")) && phase > 0 && ((script = AssetUtils.extractSection(script_data, "phase"+phase+":", "phase"+phase+"End")) == null || script.equals("")) ) phase--;

								// If no numbered phase matched, the phaseAll section is used; if
								// that is also missing, nothing runs.
								if(script == null || script.equals("")){// 赋值
									script = AssetUtils.extractSection(script_data, "phaseAll:", "phaseAllEnd");
								}
								if(script == null){
									return;
								}

								// Each row between "script:" and "scriptEnd" becomes one command
								// row of the ScriptTask.
								String[][] result = AssetUtils.readSectionStringRows(
										script,
										"script:",
										"scriptEnd", null);

								//开始执行对话脚本--
								ScriptTask	task = new ScriptTask();
								task.script = result;
								task.chatSprite = lastTarget;
								GameCanvas.instance.stageScreen.eventScript.start(task);

								// The static target is cleared once the task has been handed to
								// the event script.
								lastTarget = null;
							}
							return;
						}
						// 开关处理
						else if(GameCanvas.instance.stageScreen.hasNearbyItem){
							Sprite sprite = GameCanvas.instance.stageScreen.nearbyItem;

							String message = null;
							String open = null;

							boolean	opened = false;

							// Obstacle types 0 to 2 never open. For other types not listed,
							// message stays null, so showMessage shows nothing.
							if(sprite.hurdleType == 0){
								message="此路暂不通行，请绕道";
							}
							else if(sprite.hurdleType == 1){
								message="此路暂不通行，请绕道";
							}
							else if(sprite.hurdleType == 2){
								message="无法挪开巨石";
							}
							else if(sprite.hurdleType == 3){
								message="内力不够深厚，无法推开此门";
								// Type 3 opens when any party member has statValues[0] of 25 or
								// more; the first such member is enough.
								for(int i =0; i < GameData.roles.length; i++){
									if(GameData.roles[i].statValues[0] >= 25){
										opened = true;
										open = "内力迸发，门被推开";
										break;
									}
								}
							}

							if(opened == false){
								String[]temp={message};
								StringBuffer buffer=new StringBuffer();
								for(int i=0;i<temp.length;i++){
									buffer.append(temp[i]);
									if(i<temp.length-1){
										buffer.append("|");
									}
								}
								showMessage(buffer.toString());
								return;
							}

							// A cleared obstacle is recorded once in clearedHurdles. The sprite is
							// then removed and the nearby references are reset so the next FIRE
							// does not reach it.
							if(!AssetUtils.containsShort(GameData.clearedHurdles, sprite.hurdleId)){
								GameData.clearedHurdles = AssetUtils.appendShort(GameData.clearedHurdles, sprite.hurdleId);// 设置已开门变量
							}

							GameCanvas.instance.stageScreen.sprites.removeActor( sprite);
							GameCanvas.instance.stageScreen.nearbyItem = null;
							GameCanvas.instance.stageScreen.hasNearbyItem = false;

							String[]temp={open};
							StringBuffer buffer=new StringBuffer();
							for(int i=0;i<temp.length;i++){
								buffer.append(temp[i]);
								if(i<temp.length-1){
									buffer.append("|");
								}
							}
							showMessage(buffer.toString());
							return;
						}
						// 门处理
						else if (GameCanvas.instance.stageScreen.hasNearbyTrigger) {

							FrameSprite sprite = GameCanvas.instance.stageScreen.nearbyTrigger;

							// The door toggles: an opened door, found by its id in openedDoors, is
							// closed here, and any other door is opened below.
							if(AssetUtils.containsShort(GameData.openedDoors, sprite.doorId)){
								sprite.state=FrameSprite.CLOSED;
								if(AssetUtils.containsShort(GameData.openedDoors, sprite.doorId)){
									GameData.openedDoors = AssetUtils.removeShortValue(GameData.openedDoors, sprite.doorId);// 设置未开门变量
								}


								// Linked gates are layer-5 actors whose doorId equals this door's
								// gateId. They are cast to FrameSprite, and their ids are taken
								// out of openedGates.
								for(int i = 0; i < GameCanvas.instance.stageScreen.sprites.actors.length; i++){// 关门
									if(GameCanvas.instance.stageScreen.sprites.actors[i] != null && GameCanvas.instance.stageScreen.sprites.actors[i].layer == 5 && ((FrameSprite)GameCanvas.instance.stageScreen.sprites.actors[i]).doorId == sprite.gateId){
										((FrameSprite)GameCanvas.instance.stageScreen.sprites.actors[i]).state= FrameSprite.CLOSED;
										if(AssetUtils.containsShort(GameData.openedGates,((FrameSprite)GameCanvas.instance.stageScreen.sprites.actors[i]).doorId)){// 设置门已关闭
											GameData.openedGates = AssetUtils.removeShortValue(GameData.openedGates, ((FrameSprite)GameCanvas.instance.stageScreen.sprites.actors[i]).doorId);
										}
									}
								}

								// The trigger reference is cleared, so another toggle needs the
								// trigger to be set again.
								GameCanvas.instance.stageScreen.nearbyTrigger = null;
								GameCanvas.instance.stageScreen.hasNearbyTrigger = false;

								String	message = "门被关上";
								String[]temp2={message};
								StringBuffer buffer=new StringBuffer();
								for(int i=0;i<temp2.length;i++){
									buffer.append(temp2[i]);
									if(i<temp2.length-1){
										buffer.append("|");
									}
								}
								showMessage(buffer.toString());
								return;
							}

							// The open path mirrors the close path: the door and each linked gate
							// are set OPEN and their ids are added once to their lists.
							sprite.state = FrameSprite.OPEN;

							if(!AssetUtils.containsShort(GameData.openedDoors, sprite.doorId)){
								GameData.openedDoors=AssetUtils.appendShort(GameData.openedDoors, sprite.doorId);// 设置已开门变量
							}
							for(int i = 0; i < GameCanvas.instance.stageScreen.sprites.actors.length; i++){// 开门
								if(GameCanvas.instance.stageScreen.sprites.actors[i] != null && GameCanvas.instance.stageScreen.sprites.actors[i].layer == 5 && ((FrameSprite)GameCanvas.instance.stageScreen.sprites.actors[i]).doorId == sprite.gateId){
									((FrameSprite)GameCanvas.instance.stageScreen.sprites.actors[i]).state = FrameSprite.OPEN;
									if(!AssetUtils.containsShort(GameData.openedGates,((FrameSprite)GameCanvas.instance.stageScreen.sprites.actors[i]).doorId)){// 设置门已开
										GameData.openedGates = AssetUtils.appendShort(GameData.openedGates, ((FrameSprite)GameCanvas.instance.stageScreen.sprites.actors[i]).doorId);
									}
								}
							}

							GameCanvas.instance.stageScreen.nearbyTrigger = null;
							GameCanvas.instance.stageScreen.hasNearbyTrigger = false;

							String message = "门被打开";
							String[]temp={message};
							StringBuffer buffer=new StringBuffer();
							for(int i=0;i<temp.length;i++){
								buffer.append(temp[i]);
								if(i<temp.length-1){
									buffer.append("|");
								}
							}
							showMessage(buffer.toString());
							return;
						}
						else if(GameData.roles[GameData.leaderIndex].isHero && (GameData.unlocked || Config.alowDebug)){// 下一任务
							// A leader that is flying while GameData.flying is false lands where
							// it stands instead of taking off.
							if(GameData.roles[GameData.leaderIndex].flying && !GameData.flying){// 回退
								GameData.roles[GameData.leaderIndex].land(
										GameData.roles[GameData.leaderIndex].x, GameData.roles[GameData.leaderIndex].y, GameData.roles[GameData.leaderIndex].direction);
								return;
							}
							boolean	nextMove = false;
							boolean	nextWait = false;

							// nextMove is always false here, and nextWait is true only in scene 1.
							if (GameData.currentScene == 1) {
								nextWait = true;
							}
							GameData.roles[GameData.leaderIndex].takeOff(nextWait, nextMove, GameData.roles[GameData.leaderIndex].x, GameData.roles[GameData.leaderIndex].y, GameData.roles[GameData.leaderIndex].direction);
						}
					}
					else if(keyCode == KeyMap.SOFT_LEFT){
						// 打开菜单
						openMenu();
					}
					else if(keyCode == KeyMap.SOFT_RIGHT) {
						// The right soft key builds a shop screen from /bin/smsItem.bin and
						// switches to subState 6.
						GameCanvas.instance.stageScreen.smsScreen = new ShopScreen();
						GameCanvas.instance.stageScreen.smsScreen.loadConfig("/bin/smsItem.bin");
						GameCanvas.instance.stageScreen.subState = 6;
					}
				}
			}
			}
	/**
	 * The role being talked to, shared between FIRE handling steps; it is cleared once the chat
	 * task has started.
	 */
	public static Walker lastTarget;
	/**
	 * Touches are handled only in field subState 0, and an open dialog ignores them.
	 */
	public static void handlePointer(int x, int y){
		// 点屏幕处理
		 if (GameCanvas.instance.stageScreen.state == 2 && GameCanvas.instance.stageScreen.subState == 0) {
				if(GameCanvas.instance.stageScreen.dialogOpen){
					return;
				}

				if(GameCanvas.instance.stageScreen.chatActive){
					// 气泡处理

					byte ret = 0;
					if(GameCanvas.instance.stageScreen.bubbleText != null){
						ret = GameCanvas.instance.stageScreen.bubbleText.getTouchedIcon(x, y);
					}

					// Bubble icon 2 acts as the right soft key and icon 1 as the left one; because
					// bubbleText is still set, handleKey sends them on to handleBubbleKey. A
					// result of 0 does nothing.
					if(ret == 2){
						handleKey(KeyMap.SOFT_RIGHT);
					}
					else if(ret == 1){
						handleKey(KeyMap.SOFT_LEFT);
					}
					return;
				}

				// The bottom-right 32x32 corner acts as the right soft key; on a 240x320 screen
				// that means x above 208 and y above 288.
				if(x > GameCanvas.instance.width - 32 && y > GameCanvas.instance.height - 32){
					// 右下角
					handleKey(KeyMap.SOFT_RIGHT);
				}
				else{// 点击区域检测
					// Any other touch opens the menu only when the hit test returns a frame of
					// type 1.
					FrameData info = HitTester.hitTest(x, y);
					if(info != null && info.type == 1){
						// 打开菜单
						openMenu();
					}
				}
			}
		}

	/**
	 * Does nothing while a name banner is showing. It frees either every stage resource or just
	 * the tile map, as Config.unloadBeforeBattle selects, and can pause for garbage collection;
	 * only then does it build the menu, set subState 1 and load the active party before
	 * enterScreen.
	 */
	private static void openMenu() {
		if(GameCanvas.instance.stageScreen.nameBanner != null){	// 显示状态中不可用
			return;
		}

		if(Config.unloadBeforeBattle){
			GameCanvas.instance.stageScreen.subState = 0;
			GameCanvas.instance.stageScreen.clearResources();
		}
		else {
			GameCanvas.instance.stageScreen.tileMap.unload();
		}
		if(Config.moreSleep){
			try {
				System.gc();
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		GameCanvas.instance.stageScreen.activeMenu = new GameMenu();
		GameCanvas.instance.stageScreen.subState = 1;
		GameMenu.party = GameData.getActiveRoles();
		GameCanvas.instance.stageScreen.activeMenu.enterScreen();
		GameCanvas.instance.stageScreen.activeMenu.ready = true;
	}

	/**
	 * A null message shows nothing. Otherwise a fresh one-line ScrollText replaces any earlier
	 * bubble, and chatActive sends the following keys to handleBubbleKey.
	 */
	private static void showMessage(String message){
		if(message==null){
			return;
		}
		GameCanvas.instance.stageScreen.bubbleText = new ScrollText();

		GameCanvas.instance.stageScreen.bubbleText.setPosition(0, 5);
		// The width leaves a margin equal to the bubble's x on each side, and the height is one
		// font line plus 2 pixels.
		GameCanvas.instance.stageScreen.bubbleText.setSize(GameCanvas.instance.width - 2 * GameCanvas.instance.stageScreen.bubbleText.x,  AssetUtils.fontHeight + 2);
		GameCanvas.instance.stageScreen.bubbleText.show(message, 2);

		GameCanvas.instance.stageScreen.chatActive = true;
	}

	/**
	 * FIRE closes the bubble only at its end and outside mode 1; mode 1 is closed by the left soft
	 * key, and the right soft key closes it in any mode. Each close clears bubbleText and advances
	 * the event script.
	 */
	private static void handleBubbleKey(int key) {
		// 气泡处理
		if(key ==Canvas.UP){
			GameCanvas.instance.stageScreen.bubbleText.scrollUp();
		}
		else if(key ==Canvas.DOWN){
			GameCanvas.instance.stageScreen.bubbleText.scrollDown();
		}
		else if(key ==Canvas.FIRE){
			if(GameCanvas.instance.stageScreen.bubbleText.isAtEnd() && GameCanvas.instance.stageScreen.bubbleText.mode != 1){
				// 隐藏气泡
				GameCanvas.instance.stageScreen.bubbleText.hide();
				GameCanvas.instance.stageScreen.bubbleText = null;
				GameCanvas.instance.stageScreen.eventScript.advance(0);
			}
			else{
				GameCanvas.instance.stageScreen.bubbleText.scrollDown();
			}
		}
		else if(key ==KeyMap.SOFT_LEFT){// 左
			// 聊天结束
			if(GameCanvas.instance.stageScreen.bubbleText.mode == 1){
				// 隐藏气泡
				GameCanvas.instance.stageScreen.bubbleText.hide();
				GameCanvas.instance.stageScreen.bubbleText = null;//气泡结束
				GameCanvas.instance.stageScreen.eventScript.advance(0);
			}

		}
		else if(key ==KeyMap.SOFT_RIGHT){// 右
			// 隐藏气泡
			GameCanvas.instance.stageScreen.bubbleText.hide();
			GameCanvas.instance.stageScreen.bubbleText = null;
			GameCanvas.instance.stageScreen.eventScript.advance(0);
		}
	}
	}
