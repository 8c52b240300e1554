/*
 * Shows a scrollable screen for buying coins by text message in bundles of repeated sends. The
 * constructor and the option keys rebuild a LineBuffer for the selected option, paint draws it
 * under a title, and handleKey routes keys by state. Option data comes from the buyMoney section
 * of /bin/buymoney.bin and is parsed per option into short rows. buildRewardTexts turns those rows
 * into text and grantRewards applies them to GameData. A send key starts a thread that sets
 * sending, sends through SmsSender, and then calls onSendSuccess or switches to the failure window
 * (state 2). While sending is true, paint covers the screen with a waiting message and handleKey
 * ignores keys.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PurchaseMenu {

	/**
	 * Drives paint and handleKey: 1 shows the option text box and 2 shows failLines; any other
	 * value draws only the background and ignores keys.
	 */
	public byte state; //0: 无操作, 1: 文本框, 2: 失败提示窗口
	
	/**
	 * Zero-based; the option number used in the title, the section key and the required send count
	 * is selectedIndex + 1.
	 */
	public byte selectedIndex;
	/**
	 * Counts successful sends toward the selected option; both option-change keys reset it to 0.
	 */
	public byte sentCount; //已成功发送的短信计数
	
	/**
	 * The initial 10 is replaced in the constructor by the "counts" config value; it bounds the
	 * wraparound of selectedIndex.
	 */
	public byte optionCount = 10;
	/**
	 * Holds wrapped lines with a per-line value that drawTextBox uses as the drawing color; it is
	 * cleared and fully rebuilt whenever its content changes.
	 */
	public LineBuffer textBox;
	public String[] failLines;
	
	public String title;
	/**
	 * RGB colors passed to GameData.drawScrollBar for the track and the thumb.
	 */
	public int scrollBgColor;
	public int scrollBarColor;

	public short boxX;
	public short boxY;
	public short boxWidth;
	public short boxHeight;
	
	/**
	 * Number of text rows that fit in the box; both views draw at most this many lines from
	 * scrollOffset.
	 */
	public short visibleRows;
	/**
	 * Index of the first drawn line, shared by the text-box and failure views; it is reset to 0
	 * whenever the content is rebuilt.
	 */
	public short scrollOffset;
	
	public int coinsPerTime; //每次可获得银两
	public int extraCoins;   //每次额外奖励的银两
		
	/**
	 * Raw text between "buyMoney:" and "end"; it is parsed again on every rebuild instead of being
	 * cached as rows.
	 */
	public String moneyData; //购买档位的数据
		
	/**
	 * Set and cleared by the send thread and read by paint and handleKey on other threads.
	 */
	public boolean sending;

	public PurchaseMenu(int coinsPerTime, int extraCoins) {
		this.scrollBgColor = 3542542;
		this.scrollBarColor = 16771948;
		this.boxX = 15;
		this.boxY = 30;
		// Leaves a margin of boxX (15 px) on each side of the screen; text is wrapped to boxWidth
		// - 10.
		this.boxWidth = (short) (GameCanvas.instance.width - this.boxX * 2);
		// Rounds the free height down to whole font rows and adds 6 px of padding; for example,
		// height 320 and font 16 gives (320 - 60 - 16 - 2) / 16 = 15, then 15 * 16 + 6 = 246.
		this.boxHeight = (short) ((GameCanvas.instance.height - this.boxY * 2 - AssetUtils.fontHeight - 2) / AssetUtils.fontHeight * AssetUtils.fontHeight + 6);
		// With the example above, (246 - 4) / 16 = 15 visible rows.
		this.visibleRows = (short) ((this.boxHeight - 4) / AssetUtils.fontHeight);
		
		this.coinsPerTime = coinsPerTime;
		this.extraCoins = extraCoins;
		
		String buyMoneyFile = AssetUtils.readTextFile("/bin/buymoney.bin");
		this.optionCount = AssetUtils.getConfigByte(buyMoneyFile, "counts");
		this.moneyData = AssetUtils.extractSection(buyMoneyFile, "buyMoney:", "end");

		if (this.textBox != null) {
			this.textBox.clear();
		} else {
			this.textBox = new LineBuffer();
		}

		// selectedIndex is still 0 here, so the menu always opens on option 1.
		this.title = "\u8fde\u7eed\u8d2d\u4e70 " + (this.selectedIndex + 1) + " \u6b21";
		// The last argument becomes the line's color: 255 is blue, 16711680 is red and 0 is black.
		this.textBox.addSplit(new StringBuffer().append("\u6bcf\u6b21\u53ef\u83b7\u5f97\u94f6\u4e24 ").append(this.coinsPerTime).toString(), this.boxWidth - 10, null, 255);

		if (this.extraCoins > 0) {
			this.textBox.addSplit(new StringBuffer().append("\u53e6\u5916\u6bcf\u6b21\u989d\u5916\u5956\u52b1\u94f6\u4e24").append(this.extraCoins).toString(), this.boxWidth - 10, null, 16711680);
		}

		// Fetches the rows inside "n{...}" for option number n, or null when moneyData is null.
		short[][] options = parseOptions(this.moneyData, this.selectedIndex + 1);
		String[] rewardLines;
		// The reward heading and lines are added only when at least one row has a recognized type.
		if ((rewardLines = buildRewardTexts(options)) != null) {
			this.textBox.addSplit(new StringBuffer().append("\u8fde\u7eed\u8d2d\u4e70 ").append(this.selectedIndex + 1).append(" \u6b21\u6210\u529f\u518d\u6b21\u83b7\u5f97\u4ee5\u4e0b\u5956\u52b1\uff1a").toString(), this.boxWidth - 10, null, 16711680);
			this.textBox.addSplitAll(rewardLines, this.boxWidth - 10, null, 16711680);
		}

		this.textBox.addSplit(GameConfig.smsMsg, this.boxWidth - 10, null, 0);
		this.scrollOffset = 0;
		// The menu starts in the text-box view.
		this.state = 1;
	}

	public final void paint(Graphics g) {
		// Clears the whole screen each frame; the same call is repeated below as the backdrop of
		// the sending overlay.
		GameMenu.drawTitleBar(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
		if (this.state == 1) {
			HitTester.setMode(3);

			Image cursor = ImageLoader.load("/gf/cursor.gf", 1);
			// Transform 3 is Sprite.TRANS_ROT180 and anchor 24 is RIGHT|TOP. Cursors sit 10 px
			// outside each end of the title and move outward by blinkPhase.
			g.drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), 3, GameCanvas.instance.width / 2 - AssetUtils.defaultFont.stringWidth(this.title) / 2 - 10 - GameCanvas.instance.blinkPhase, 7, 24);
			g.drawImage(cursor, GameCanvas.instance.width / 2 + AssetUtils.defaultFont.stringWidth(this.title) / 2 + 10 + GameCanvas.instance.blinkPhase, 7, 20);

			g.setColor(0xFF);
			// Anchor 17 is HCENTER|TOP, so the title is centered at y = 7.
			g.drawString(this.title, GameCanvas.instance.width / 2, 7, 17);
			this.drawTextBox(g, this.textBox, this.boxX, this.boxY);
			
		} else if (this.state == 2) {
			HitTester.setMode(2);

			g.setColor(0xFF);
			g.drawString("\u5931\u8d25\u63d0\u793a", GameCanvas.instance.width / 2, 7, 17);

			if (this.failLines != null) {
				this.drawLines(g, this.failLines, this.boxX, this.boxY);
			}
		}

		// Painted after the state views so that it hides them for as long as the send thread runs.
		if (this.sending) {
			HitTester.setMode(0);
			GameMenu.drawTitleBar(g, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
			g.setColor(0xFF);
			g.drawString("\u53d1\u9001\u7b49\u5f85", GameCanvas.instance.width / 2, 7, 17);
			g.setColor(0);
			// Anchor 33 is HCENTER|BOTTOM, so the text's baseline area ends at the vertical
			// center.
			g.drawString("\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u7b49", GameCanvas.instance.width / 2, GameCanvas.instance.height / 2, 33);
		}
	}

	public final void handleKey(int keyCode) {
		// Every key is dropped until the send thread clears sending.
		if (this.sending) {
			return;
		}
		
		if (this.state == 1) {
			//文本框状态
			if (keyCode == KeyMap.SOFT_RIGHT) {
				// Leaves the menu through resetMenu, which acts only while the stage screen is in
				// sub-state 6.
				resetMenu();
			} else if (keyCode != 8 && keyCode != KeyMap.SOFT_LEFT) {
				if (keyCode != 1 && keyCode != 6) {
					// Steps back one option with wraparound: with 10 options, index 0 goes to 9.
					// sentCount is reset because progress counts only for the current option.
					if (keyCode == 2) {
						//向上选择档位
						this.sentCount = 0;
						if (this.selectedIndex > 0) {
							--this.selectedIndex;
						} else {
							this.selectedIndex = (byte) (this.optionCount - 1);
						}
						// Rebuilds the same content as the constructor for the new option and
						// scrolls back to the top.
						if (this.textBox != null) {
							this.textBox.clear();
						} else {
							this.textBox = new LineBuffer();
						}

						this.title = "\u8fde\u7eed\u8d2d\u4e70 " + (this.selectedIndex + 1) + " \u6b21";
						this.textBox.addSplit(new StringBuffer().append("\u6bcf\u6b21\u53ef\u83b7\u5f97\u94f6\u4e24 ").append(this.coinsPerTime).toString(), this.boxWidth - 10, null, 255);
						if (this.extraCoins > 0) {
							this.textBox.addSplit(new StringBuffer().append("\u53e6\u5916\u6bcf\u6b21\u989d\u5916\u5956\u52b1\u94f6\u4e24").append(this.extraCoins).toString(), this.boxWidth - 10, null, 16711680);
						}
						short[][] options = parseOptions(this.moneyData, this.selectedIndex + 1);
						String[] rewardLines;
						if ((rewardLines = buildRewardTexts(options)) != null) {
							this.textBox.addSplit(new StringBuffer().append("\u8fde\u7eed\u8d2d\u4e70 ").append(this.selectedIndex + 1).append(" \u6b21\u6210\u529f\u518d\u6b21\u83b7\u5f97\u4ee5\u4e0b\u5956\u52b1\uff1a").toString(), this.boxWidth - 10, null, 16711680);
							this.textBox.addSplitAll(rewardLines, this.boxWidth - 10, null, 16711680);
						}

						this.textBox.addSplit(GameConfig.smsMsg, this.boxWidth - 10, null, 0);
						this.scrollOffset = 0;
					} else if (keyCode == 5) {
						//向下选择档位
						this.sentCount = 0;
						// Steps forward one option, wrapping from optionCount - 1 back to 0.
						if (this.selectedIndex < this.optionCount - 1) {
							++this.selectedIndex;
						} else {
							this.selectedIndex = 0;
						}

						if (this.textBox != null) {
							this.textBox.clear();
						} else {
							this.textBox = new LineBuffer();
						}

						this.title = "\u8fde\u7eed\u8d2d\u4e70 " + (this.selectedIndex + 1) + " \u6b21";
						this.textBox.addSplit(new StringBuffer().append("\u6bcf\u6b21\u53ef\u83b7\u5f97\u94f6\u4e24 ").append(this.coinsPerTime).toString(), this.boxWidth - 10, null, 255);
						if (this.extraCoins > 0) {
							this.textBox.addSplit(new StringBuffer().append("\u53e6\u5916\u6bcf\u6b21\u989d\u5916\u5956\u52b1\u94f6\u4e24").append(this.extraCoins).toString(), this.boxWidth - 10, null, 16711680);
						}

						short[][] options = parseOptions(this.moneyData, this.selectedIndex + 1);
						String[] rewardLines;
						if ((rewardLines = buildRewardTexts(options)) != null) {
							this.textBox.addSplit(new StringBuffer().append("\u8fde\u7eed\u8d2d\u4e70 ").append(this.selectedIndex + 1).append(" \u6b21\u6210\u529f\u518d\u6b21\u83b7\u5f97\u4ee5\u4e0b\u5956\u52b1\uff1a").toString(), this.boxWidth - 10, null, 16711680);
							this.textBox.addSplitAll(rewardLines, this.boxWidth - 10, null, 16711680);
						}

						this.textBox.addSplit(GameConfig.smsMsg, this.boxWidth - 10, null, 0);
						this.scrollOffset = 0;
					}
				} else if (this.textBox != null && this.textBox.lines != null) {
					if (keyCode != 1) {
						short t;
						// Scrolls down only while more than visibleRows lines remain from
						// scrollOffset. For example, with 20 lines and 15 rows the offset stops at
						// 5.
						if ((t = (short) this.textBox.lines.length) - 1 - this.scrollOffset > this.visibleRows - 1 && this.scrollOffset + 1 < t) {
							++this.scrollOffset;
						}

						return;
					} 

					// Key 1 scrolls up; at offset 0 nothing happens.
					if (this.scrollOffset > 0) {
						--this.scrollOffset;
						return;
					}
				}
			} else if (!this.sending) {
				// The send runs on its own thread so that handleKey returns at once; sending is
				// set inside run, not here.
				Runnable sendTask = new Runnable(){

					public final void run() {
						try {
							//开始发送短信，显示发送等待界面
							PurchaseMenu.this.sending = true;

							String cmd = null;
							String num = null;
							
							// Builds the message body with the argument 8 and takes the
							// destination from GameConfig.
							cmd = GameConfig.buildSmsCommand((byte) 8);
							num = GameConfig.smsPhoneNum;

							if (Config.alowDebug) {
								System.out.println("cmd=" + cmd);
								System.out.println("tel_number=" + num);
							}

							boolean success = true;
							// A negative spendLimit means no cap; otherwise a message is sent only
							// while spentAmount is below a positive limit. Because success starts
							// as true, skipping the send still takes the success path.
							if (ShopScreen.spendLimit < 0 || ShopScreen.spentAmount < ShopScreen.spendLimit && ShopScreen.spendLimit > 0) {
								SmsSender sender = new SmsSender();
								success = sender.send(cmd, num);
							}

							if (success) {
								PurchaseMenu.this.onSendSuccess();
							} else {
								//发送失败，显示失败提示窗口
								PurchaseMenu.this.scrollOffset = 0;
								// Wraps the failure text to the box width and switches to state 2,
								// starting the failure view from the top.
								PurchaseMenu.this.failLines = AssetUtils.wrapText("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u53d1\u9001\u6743\u9650\u3002", PurchaseMenu.this.boxWidth - 10);
								PurchaseMenu.this.scrollOffset = 0;
								PurchaseMenu.this.state = 2;
							}

							// Cleared after either outcome, which lets paint and handleKey resume
							// normal behavior.
							PurchaseMenu.this.sending = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				new Thread(sendTask).start();
			}
		} else if (this.state == 2) {
			//失败提示窗口
			if (keyCode == KeyMap.SOFT_RIGHT) {
				// Returns to the text-box view with the content it had before the failure.
				this.state = 1;
			} else if (keyCode == 1 || keyCode == 6) {
				if (this.failLines != null) {
					if (keyCode == 1) {
						if (this.scrollOffset > 0) {
							--this.scrollOffset;
						}
					} else {
						short t;
						if ((t = (short) this.failLines.length) - 1 - this.scrollOffset > this.visibleRows - 1 && this.scrollOffset + 1 < t) {
							++this.scrollOffset;
						}
					}
				}
			}
		}

	}

	/**
	 * 回调发送成功，表示购买了一次短信
	 */
	public final void onSendSuccess() {
		//发送成功，累加银两并刷新文本框内容
		int coinsGained = this.coinsPerTime + this.extraCoins;
		// Each success credits coinsPerTime + extraCoins, for example 100 + 20 = 120, whether or
		// not the bundle is complete.
		GameData.gold += coinsGained;
		if (this.textBox != null) {
			this.textBox.clear();
		} else {
			this.textBox = new LineBuffer();
		}

		// Counts this send toward the bundle of selectedIndex + 1 sends.
		++sentCount; 
		this.textBox.addSplit(new StringBuffer().append("\u5df2\u83b7\u5f97\u94f6\u4e24 ").append(coinsGained).toString(), this.boxWidth - 10, null, 255);
		// The bundle is not yet complete: for option 3 after the first send, the text shows 1 sent
		// and 3 - 1 = 2 still needed.
		if (sentCount < selectedIndex + 1) {
			short[][] options = parseOptions(this.moneyData, this.selectedIndex + 1);
			String[] rewardLines;
			if ((rewardLines = buildRewardTexts(options)) != null) {
				this.textBox.addSplit(new StringBuffer().append("\u5df2\u6210\u529f\u53d1\u9001 ").append(sentCount).append("\u6761").toString(), this.boxWidth - 10, null, 255);
				this.textBox.addSplit(new StringBuffer().append("\u8fd8\u9700\u53d1\u9001 ").append(selectedIndex + 1 - sentCount).append("\u6761\u5c06\u83b7\u5f97\u4ee5\u4e0b\u5956\u52b1\uff1a").toString(), this.boxWidth - 10, null, 16711680);
				this.textBox.addSplitAll(rewardLines, this.boxWidth - 10, null, 16711680);
			}
		} else {
			// The bundle is complete. Because only the option keys reset sentCount, every later
			// success also lands here and grants the rewards again.
			short[][] options = parseOptions(this.moneyData, this.selectedIndex + 1);
			String[] rewardLines;
			if ((rewardLines = buildRewardTexts(options)) != null) {
				//给与奖励
				grantRewards(options);
				// Rewards are granted only when the rows produce text, so a row with an unknown
				// type alone grants nothing.
				this.textBox.addSplit("\u53e6\u5916\u83b7\u5f97\u4ee5\u4e0b\u5956\u52b1\uff1a", this.boxWidth - 10, null, 16711680);
				this.textBox.addSplitAll(rewardLines, this.boxWidth - 10, null, 16711680);
				this.textBox.addSplit("\u53ea\u9700\u53d1\u9001 1 \u6761\u5c06\u83b7\u5f97\u4ee5\u4e0b\u5956\u52b1\uff1a", this.boxWidth - 10, null, 255);
				this.textBox.addSplit(new StringBuffer().append("\u94f6\u4e24 ").append(coinsGained).toString(), this.boxWidth - 10, null, 255);
				this.textBox.addSplitAll(rewardLines, this.boxWidth - 10, null, 255);
			}
		}

		// Passes "#" as the third argument, the marker this text places between the question and
		// smsMsg.
		this.textBox.addSplit(new StringBuffer().append("\u662f\u5426\u7ee7\u7eed\u8d2d\u4e70\uff1f#").append(GameConfig.smsMsg).toString(), this.boxWidth - 10, "#", 0);
		// Shows the rebuilt text from the top.
		this.scrollOffset = 0;
	}

	private static void resetMenu() {
		//在场景 6 中时重置购买状态，可以重新购买
		if (GameCanvas.instance.stageScreen.subState == 6) {
			// Clears the smsScreen state and drops its silverMenu reference; in any other
			// sub-state the key has no effect.
			GameCanvas.instance.stageScreen.smsScreen.state = 0;
			GameCanvas.instance.stageScreen.smsScreen.silverMenu = null;
		}
	}

	/**
	 * Fills and outlines the box from the fields, then draws the rows from scrollOffset using each
	 * line's own color. When lines overflow the box, it adds a scroll bar whose size and position
	 * are given in percent.
	 */
	private void drawTextBox(Graphics g, LineBuffer box, int startX, int startY) {
		g.setColor(16776160);
		g.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		g.setColor(14074562);
		g.drawRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		if (box != null && box.lines != null) {
			g.setColor(0);

			int row;
			// Stops at the end of the lines or after visibleRows rows, whichever comes first.
			for (row = this.scrollOffset; row < box.lines.length && row < this.scrollOffset + this.visibleRows; ++row) {
				g.setColor(box.values[row]);
				g.drawString(box.lines[row], startX + 3, startY + 2 + AssetUtils.fontHeight * (row - this.scrollOffset), 20);
			}

			if (box.lines.length > this.visibleRows) {
				// With 15 rows of 30 lines, the thumb length is 15 * 100 / 30 = 50 and the
				// position is offset * 100 / 15, which reaches 100 at offset 15.
				int barLength = this.visibleRows * 100 / box.lines.length;
				int barPos = this.scrollOffset * 100 / (box.lines.length - this.visibleRows);
				GameData.drawScrollBar(g, this.boxX + this.boxWidth - 5, this.boxY, this.boxHeight, this.scrollBgColor, this.scrollBarColor, barLength, barPos, 1);
			}
		}

	}

	/**
	 * Draws the same box as drawTextBox, but every line is black because a String array carries no
	 * colors.
	 */
	private void drawLines(Graphics g, String[] lines, int startX, int startY) {
		g.setColor(16776160);
		g.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		g.setColor(14074562);
		g.drawRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);

		if (lines != null) {
			for (int i = this.scrollOffset; i < lines.length && i < this.scrollOffset + this.visibleRows; ++i) {
				g.setColor(0);
				g.drawString(lines[i], startX + 3, startY + 2 + AssetUtils.fontHeight * (i - this.scrollOffset), 20);
			}

			if (lines.length > this.visibleRows) {
				int barLength = this.visibleRows * 100 / lines.length;
				int barPos = this.scrollOffset * 100 / (lines.length - this.visibleRows);
				GameData.drawScrollBar(g, this.boxX + this.boxWidth - 5, this.boxY, this.boxHeight, this.scrollBgColor, this.scrollBarColor, barLength, barPos, 1);
			}
		}

	}

	/**
	 * Returns one row per entry of the "option{...}" section, for example "3{" for option 3, or
	 * null when there is no data.
	 */
	private static short[][] parseOptions(String data, int option) {
		if (data == null) {
			return (short[][])null;
		}

		Object text = null;
		short[][] csText;
		return csText = AssetUtils.readSectionShortRows(data, new StringBuffer().append(option).append("{").toString(), "}", "");
	}

	/**
	 * Reads each row as type, id, count, grade: type 1 is coins in id, type 2 is an item, type 3
	 * is a stuff entry and type 4 is equipment. It returns null when no row yields a line.
	 */
	private static String[] buildRewardTexts(short[][] rewards) {
		if (rewards == null) {
			return null;
		}

		String[] ret = null;
		Vector lines = new Vector();

		for (int i = 0; i < rewards.length; ++i) {
			if (rewards[i] != null) {
				if (rewards[i][0] == 1) {
					lines.addElement(new StringBuffer().append("\u94f6\u4e24\uff1a").append(rewards[i][1]).toString());
				} else if (rewards[i][0] == 2) {
					// Item ids are 1-based indexes into GameData.itemNames.
					lines.addElement(new StringBuffer().append(GameData.itemNames[rewards[i][1] - 1]).append(rewards[i][2]).append("\u4e2a").toString());
				} else if (rewards[i][0] == 3) {
					// The last digit of the id selects the quality and the rest selects the name;
					// for example, 253 gives quality 3 and stuffNames[25].
					byte quality = (byte) (rewards[i][1] % 10);
					String qualityName = "";
					if (quality == 1) {
						qualityName = "(\u52a3\u8d28)";
					} else if (quality == 2) {
						qualityName = "(\u666e\u901a)";
					} else if (quality == 3) {
						qualityName = "(\u4f18\u8d28)";
					}

					lines.addElement(new StringBuffer().append(qualityName).append(GameData.stuffNames[rewards[i][1] / 10]).append(rewards[i][2]).append("\u4e2a").toString());
				} else if (rewards[i][0] == 4) {
					// For equipment, index 3 holds the grade and index 1 is a 1-based index into
					// EquipData.equipNames.
					byte grade = (byte) rewards[i][3];
					String gradeName = "";
					if (grade == 1) {
						gradeName = "(\u666e\u901a)";
					} else if (grade == 2) {
						gradeName = "(\u7cbe\u81f4)";
					} else if (grade == 3) {
						gradeName = "(\u5929\u8d50)";
					}

					lines.addElement(new StringBuffer().append(gradeName).append(EquipData.equipNames[rewards[i][1] - 1]).append(rewards[i][2]).append("\u4ef6").toString());
				}
			}
		}

		// An empty result becomes null, which callers treat as "no rewards".
		if (lines.size() > 0) {
			ret = new String[lines.size()];
			lines.copyInto(ret);
		}

		return ret;
	}

	/**
	 * 将购买获得的奖励给与玩家
	 */
	private static void grantRewards(short[][] rewards) {
		// Applies each recognized row to GameData using the same type codes as buildRewardTexts;
		// unknown types and null rows are skipped.
		if (rewards == null) return;
		for (int i = 0; i < rewards.length; ++i) {
			if (rewards[i] != null) {
				if (rewards[i][0] == 1) {
					GameData.gold += rewards[i][1];
				} else if (rewards[i][0] == 2) {
					GameData.addItem(rewards[i][1], rewards[i][2]);
				} else if (rewards[i][0] == 3) {
					GameData.addStuff(rewards[i][1], rewards[i][2]);
				} else if (rewards[i][0] == 4) {
					// For equipment, passes the id and the grade from index 3.
					GameData.addEquipment(rewards[i][1], rewards[i][3]);
				}
			}
		}

	}

}
