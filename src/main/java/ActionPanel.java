/*
 * Keeps a Vector of Overlay entries and lays them out row by row in a grid inside a 3-pixel
 * margin, tracking a cursor index and the first visible row. Callers add entries and set the size,
 * columns and visible rows. They then call the move methods on key input and paint every frame.
 * Each move and each paint runs scroll, so the cursor's row stays visible and the grid never
 * scrolls past its last row.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单、战斗、商店使用的列表/网格面板.
 * 每一项是一个Overlay: text名称, image/cellWidth/cellHeight/frame图标表(单元宽,单元高,帧), id项id, count数量, color文字颜色.
 * 面板四周留3像素边距,按行(rowHeight)和列(setColumns)排布,光标所在行超出可见行数时滚动.
 */
public class ActionPanel {
	public static short cellSize = 16;       //图标单元的边长(像素)

	public byte mode = 1;                    //显示方式 1文字 2图标 3图标加文字
	public byte layout;                   //1表示显示数量
	public boolean drawFrame = true;         //是否绘制面板底框
	public boolean drawScrollArrows = true;  //是否绘制滚动提示箭头
	public short cursor = -1;                //当前选中项,无项时为-1
	public short x;
	public short y;
	public short width;
	public short height;
	/**
	 * Taller of an icon cell and a text line, plus 2 pixels of gap.
	 */
	public short rowHeight = (short) ((cellSize > AssetUtils.fontHeight ? cellSize : AssetUtils.fontHeight) + 2); //每行高度(像素)
	public short rowCount = 1;            //可见行数
	public short itemSpan = (short) AssetUtils.defaultFont.stringWidth("字"); //一个字的宽度(像素)
	/**
	 * Recomputed as (width - 6) / columns by setSize and setColumns; 6 is the 3-pixel margin on
	 * both sides, e.g. width 100 with 2 columns gives 47.
	 */
	public int cellWidth;                    //每个单元的宽度(像素)
	private int columns = 1;                 //列数
	private int maxChars;                    //每行最多显示的字数,0表示不限
	private int topRow;                      //第一可见行
	private Vector items = new Vector();

	/** 添加文字项 */
	public void addTextItem(String name, int id, int count, int color) {
		this.items.addElement(new Overlay(name, id, count, color));
	}

	/** 添加图标项 */
	public void addIconItem(Image img, int cellW, int cellH, int frame, int id, int count, int color) {
		this.items.addElement(new Overlay(img, cellW, cellH, frame, id, count, color));
	}

	/** 添加图标加文字项 */
	public void addItem(String name, Image img, int cellW, int cellH, int frame, int id, int count, int color) {
		this.items.addElement(new Overlay(name, img, cellW, cellH, frame, id, count, color));
	}

	/** 添加一行说明文字 */
	public void addRow(String text, short id, int color) {
		this.items.addElement(new Overlay(text, id, color));
	}

	public int getItemCount() {
		return this.items.size();
	}

	/** 选中项的id,无选中项时为0 */
	public short getSelectedId() {
		if (this.cursor < 0 || this.cursor >= this.items.size()) {
			return 0;
		}
		return ((Overlay) this.items.elementAt(this.cursor)).id;
	}

	/** 选中项的名称,无选中项时为null */
	public String getSelectedName() {
		if (this.cursor < 0 || this.cursor >= this.items.size()) {
			return null;
		}
		return ((Overlay) this.items.elementAt(this.cursor)).text;
	}

	/** 选中单元左上角的屏幕坐标x */
	public int getX() {
		int c = this.cursor < 0 ? 0 : this.cursor;
		return this.x + 3 + c % this.columns * this.cellWidth;
	}

	/** 选中单元左上角的屏幕坐标y */
	public int getY() {
		int c = this.cursor < 0 ? 0 : this.cursor;
		// Rows above topRow are scrolled out, so the row is counted from topRow; with cursor 7, 3
		// columns and topRow 1 this gives y + 3 + rowHeight.
		return this.y + 3 + (c / this.columns - this.topRow) * this.rowHeight;
	}

	public void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	public void setSize(int w, int h) {
		this.width = (short) w;
		this.height = (short) h;
		this.cellWidth = (w - 6) / this.columns;
	}

	/** 设置可见行数 */
	public void setHeight(int rows) {
		this.rowCount = (short) (rows < 1 ? 1 : rows);
	}

	/** 设置每行高度(像素) */
	public void setRowHeight(short h) {
		this.rowHeight = h;
	}

	/** 设置列数 */
	public void setColumns(int c) {
		this.columns = c < 1 ? 1 : c;
		this.cellWidth = (this.width - 6) / this.columns;
	}

	/** 设置每行最多显示的字数(面板宽度/itemSpan) */
	public void setMaxChars(int chars) {
		this.maxChars = chars;
	}

	public void moveUp(boolean wrap) {
		int n = this.items.size();
		if (n == 0) {
			return;
		}
		if (this.cursor >= this.columns) {
			this.cursor -= this.columns;
		} else if (wrap) {
			//同一列的最后一项
			this.cursor = (short) (this.cursor + (n - 1 - this.cursor) / this.columns * this.columns);
		}
		scroll();
	}

	public void moveDown(boolean wrap) {
		int n = this.items.size();
		if (n == 0) {
			return;
		}
		if (this.cursor + this.columns < n) {
			this.cursor += this.columns;
		} else if (this.cursor / this.columns < (n - 1) / this.columns) {
			this.cursor = (short) (n - 1);
		} else if (wrap) {
			this.cursor = (short) (this.cursor % this.columns);
		}
		scroll();
	}

	public void moveLeft(boolean wrap) {
		int n = this.items.size();
		if (n == 0) {
			return;
		}
		if (this.cursor > 0) {
			this.cursor--;
		} else if (wrap) {
			this.cursor = (short) (n - 1);
		}
		scroll();
	}

	public void moveRight(boolean wrap) {
		int n = this.items.size();
		if (n == 0) {
			return;
		}
		if (this.cursor < n - 1) {
			this.cursor++;
		} else if (wrap) {
			this.cursor = 0;
		}
		scroll();
	}

	/** 使光标所在行处于可见范围 */
	private void scroll() {
		if (this.cursor < 0) {
			this.topRow = 0;
			return;
		}
		int row = this.cursor / this.columns;
		if (row < this.topRow) {
			this.topRow = row;
		} else if (row > this.topRow + this.rowCount - 1) {
			this.topRow = row - this.rowCount + 1;
		}
		// Highest allowed topRow, so the last rows fill the panel: 10 items, 3 columns and 2
		// visible rows give 3 - 2 + 1 = 2.
		int lastTop = (this.items.size() - 1) / this.columns - this.rowCount + 1;
		if (this.topRow > lastTop) {
			this.topRow = lastTop;
		}
		// lastTop is negative when all rows fit, so this clamp runs last and pins topRow at 0.
		if (this.topRow < 0) {
			this.topRow = 0;
		}
	}

	public void paint(Graphics g) {
		if (this.drawFrame) {
			GameMenu.drawDottedBox(g, this.x, this.y, this.width, this.height, 0xF2EBBD, 0xB6AD72);
		}
		int n = this.items.size();
		if (n == 0) {
			return;
		}
		// cursor is a public field and can be set past the end; pull it back onto the last item
		// before scrolling.
		if (this.cursor >= n) {
			this.cursor = (short) (n - 1);
		}
		scroll();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// Per-cell character budget: maxChars covers the whole row, so it is split between the
		// columns, and 0 leaves text untruncated.
		int charLimit = this.maxChars > 0 ? this.maxChars / this.columns : 0;
		int first = this.topRow * this.columns;
		int last = (this.topRow + this.rowCount) * this.columns;
		for (int i = first; i < n && i < last; i++) {
			Overlay item = (Overlay) this.items.elementAt(i);
			int cx = this.x + 3 + (i % this.columns) * this.cellWidth;
			int cy = this.y + 3 + (i / this.columns - this.topRow) * this.rowHeight;
			// Restore the caller's clip, then intersect it with this cell so icon and text cannot
			// spill into neighbouring cells; the clip is restored again after the loop.
			g.setClip(clipX, clipY, clipW, clipH);
			g.clipRect(cx, cy, this.cellWidth, this.rowHeight);
			if (i == this.cursor) {
				g.setColor(0xDCD27D);
				g.fillRect(cx, cy, this.cellWidth - 1, this.rowHeight - 1);
				g.setColor(0x59563E);
				g.drawRect(cx, cy, this.cellWidth - 2, this.rowHeight - 2);
			}
			int tx = cx + 2;
			// Icons are drawn only in modes 2 and 3, vertically centred, and they push the text
			// right by the icon width plus 2.
			if ((this.mode == 2 || this.mode == 3) && item.image != null) {
				AssetUtils.drawGridTile(g, item.image, item.cellWidth, item.cellHeight, item.frame, tx, cy + this.rowHeight / 2,
						Graphics.LEFT | Graphics.VCENTER, 0);
				tx += item.cellWidth + 2;
			}
			String countText = null;
			if (this.layout == 1) {
				countText = String.valueOf(item.count);
			}
			if (item.text != null && (this.mode != 2 || item.image == null)) {
				String text = item.text;
				int limit = charLimit;
				if (limit > 0 && countText != null) {
					// Reserve room for the count: each digit is taken as half a character, rounded
					// up, plus one for the gap; maxChars 12 over 2 columns gives 6, and a count of
					// 15 leaves 6 - 2 = 4 characters.
					limit -= (countText.length() + 1) / 2 + 1;
				}
				if (limit > 0 && text.length() > limit) {
					text = text.substring(0, limit);
				}
				g.setColor(item.color);
				g.drawString(text, tx, cy + (this.rowHeight - AssetUtils.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
			}
			if (countText != null) {
				g.setColor(0x000000);
				g.drawString(countText, cx + this.cellWidth - 3, cy + (this.rowHeight - AssetUtils.fontHeight) / 2,
						Graphics.TOP | Graphics.RIGHT);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
		//滚动提示
		if (this.drawScrollArrows) {
			int rows = (n - 1) / this.columns + 1;
			int ax = this.x + this.width - 6;
			g.setColor(0x59563E);
			if (this.topRow > 0) {
				g.fillTriangle(ax, this.y + 1, ax - 3, this.y + 4, ax + 3, this.y + 4);
			}
			// Down arrow only when rows remain below the visible block; rows is the item count
			// divided by columns, rounded up, e.g. 10 items in 3 columns make 4 rows.
			if (this.topRow + this.rowCount < rows) {
				int by = this.y + this.height - 1;
				g.fillTriangle(ax, by, ax - 3, by - 3, ax + 3, by - 3);
			}
		}
	}
}
