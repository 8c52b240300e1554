/*
 * Draws a framed, pageable text panel in a mode chosen by show. Mode 1 centres wrapped text above
 * two tiles of an icon, and mode 0 left-aligns wrapped text that ends in a shadowed continue
 * prompt. Other modes split the text on '|' without wrapping, and paint draws mode 2 as one line
 * in a title bar. Size must be set before show, because show derives linesPerPage from height and
 * wraps to width. firstLine is the paging cursor shared by paint, scrollUp, scrollDown and
 * isAtEnd.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollText {
	public boolean visible;
	public short x;
	public short y;
	public short width;
	public short height;
	public byte mode;

	public String[] lines;

	public byte firstLine;
	public byte linesPerPage;

	public byte padding = 6;

	public short lineHeight = AssetUtils.fontHeight;

	public int borderColor = 3542542;

	public int textColor = 16771948;

	public Image continueIcon;

	public final void setPosition(int newX, int newY) {
		this.x = (short) newX;
		this.y = (short) newY;
	}

	public final void setSize(int newWidth, int newHeight) {
		this.width = (short) newWidth;
		this.height = (short) newHeight;
	}

	public ScrollText() {
		this.firstLine = 0;
	}

	public final void show(String text, int newMode) {
		this.mode = (byte) newMode;
		this.visible = true;
		// A page leaves room for the icon row plus 6 pixels; if the icon cannot be loaded,
		// linesPerPage keeps its earlier value.
		if (this.mode == 1) {
			if (continueIcon == null)
				continueIcon = ImageLoader.load("/gf/ok_and_return.gf");
			if (continueIcon != null)
				linesPerPage = (byte) ((height - 6 - continueIcon.getHeight()) / AssetUtils.fontHeight);

			this.lines = AssetUtils.splitAndWrap(text, "|", width - 2 * this.padding);
			return;
		}

		if (this.mode == 0) {
			this.linesPerPage = (byte) ((this.height - 6) / AssetUtils.fontHeight);
			// The prompt is appended as an extra '|' segment, so it becomes the final line, which
			// paint draws apart from the rest.
			this.lines = AssetUtils.splitAndWrap(text + "|确定键继续", "|", width - 2 * this.padding);
		} else {
			this.lines = AssetUtils.splitString(text, "|");
		}
		return;
	}

	public final void paint(Graphics gr) {
		if (this.lines == null) {
			return;
		}
		if ((this.mode == 1) || (this.mode == 0)) {
			if (this.mode == 1) {
				drawFrame(gr, this.x, this.y, this.width, this.height, 14471805, 5854782, 11906673);

				gr.setColor(3355443);
				int yOffset = 0;
				// For example, 3 lines on a 5-line page with lineHeight 16 shift the text down
				// (5-3)*16/2 = 16 pixels.
				if (this.lines.length < this.linesPerPage) {
					// lines 太少需要调整文本的初始位置
					yOffset = (this.linesPerPage - this.lines.length) * this.lineHeight / 2;
				}
				for (int i = this.firstLine; (i < this.firstLine + this.linesPerPage)
						&& (i < this.lines.length); i++) {
					gr.drawString(this.lines[i], this.x + this.width / 2,
							(this.y + 5 + yOffset + this.lineHeight * (i - this.firstLine)), Graphics.HCENTER | Graphics.TOP);
				}
				
				// The icon holds two tiles side by side. On the listed models tile 1 goes
				// bottom-left and tile 0 bottom-right; on all others it is the reverse.
				if (Config.model.equals("L6") ||  Config.model.equals("L7") ||  Config.model.equals("E398")||  Config.model.equals("E2") || Config.model.equals("V8")) {
					AssetUtils.drawGridTile(gr,continueIcon, continueIcon.getWidth() / 2,
							continueIcon.getHeight(), 1, this.x + this.padding,
							(this.y + this.height - 1), Graphics.BOTTOM | Graphics.LEFT, 0);

					AssetUtils.drawGridTile(gr,continueIcon, continueIcon.getWidth() / 2,
							continueIcon.getHeight(), 0, this.x + this.width - this.padding,
							(this.y + this.height - 1), Graphics.BOTTOM | Graphics.RIGHT, 0);
				} else {
					AssetUtils.drawGridTile(gr,continueIcon, continueIcon.getWidth() / 2,
							continueIcon.getHeight(), 0, this.x + this.padding,
							(this.y + this.height - 1), Graphics.BOTTOM | Graphics.LEFT, 0);

					AssetUtils.drawGridTile(gr, continueIcon, continueIcon.getWidth() / 2,
							continueIcon.getHeight(), 1, this.x + this.width - this.padding,
							(this.y + this.height - 1), Graphics.BOTTOM | Graphics.RIGHT, 0);
				}
				
			} else if (this.mode == 0) {
				drawFrame(gr, this.x, this.y, this.width, this.height, 14471805, 5854782, 11906673);

				gr.setColor(3355443);
				int yOffset = 0;
				if (this.lines.length < this.linesPerPage) {
					// lines 太少需要调整文本的初始位置
					yOffset = (this.linesPerPage - this.lines.length) * this.lineHeight / 2;
				}
				for (int i = this.firstLine; (i < this.firstLine + this.linesPerPage)
						&& (i < this.lines.length); i++) {
					// The last line is the appended prompt, drawn centred on the bottom edge (33
					// is HCENTER|BOTTOM), and only once the page reaches it.
					if (i == this.lines.length - 1) {
						AssetUtils.drawStringShadow(gr, this.lines[i], this.x + this.width / 2, this.y + this.height - 1, 10994938, 1649729, 33);
					} else {
						gr.drawString(this.lines[i], this.x + this.padding,
								(this.y + 5 + yOffset + this.lineHeight * (i - this.firstLine)), Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			// Pages are the ceiling of lines/linesPerPage: 7 lines at 3 per page gives 2 with
			// remainder 1, so 3 pages. linesPerPage must be nonzero here.
			byte pageCount = (byte) (this.lines.length / this.linesPerPage);
			byte remainder = (byte) (this.lines.length % this.linesPerPage);
			if (remainder > 0) {
				pageCount++;
			}
			if (pageCount > 1) {
				// Thumb size is the visible share in percent, and its position is firstLine over
				// the furthest first line; pageCount > 1 keeps that divisor positive.
				GameData.drawScrollBar(gr, this.x + this.width - 5, this.y,
						this.height, this.borderColor, this.textColor,
						this.linesPerPage * 100 / this.lines.length,
						this.firstLine * 100
								/ (this.lines.length - this.linesPerPage), 1);
			}
		} else if (this.mode == 2) {
			// Mode 2 shows only the line at firstLine, so scrolling steps through the lines one at
			// a time.
			GameData.drawTitleBar(gr, this.lines[this.firstLine], this.x, this.y,
					this.width, 16711680);
		}
	}

	public final void scrollUp() {
		if (this.firstLine > 0)
			this.firstLine -= 1;
	}

	public final void scrollDown() {
		if (this.mode == 2) {
			if (this.firstLine < this.lines.length - 1) {
				this.firstLine += 1;
			}
		} else {
			short max = (short) this.lines.length;
			if ((max - (this.firstLine + 1) > this.linesPerPage - 1)
					&& (this.firstLine + 1 < max))
				this.firstLine += 1;
		}
	}

	public final boolean isAtEnd() {
		boolean flag = false;
		if (this.mode == 2) {
			flag = this.firstLine >= this.lines.length - 1;
		} else {
			short max = (short) this.lines.length;
			// Matches the limit in scrollDown: at firstLine 4 with 7 lines and 3 per page, 4 + 3
			// >= 7 reports the end.
			flag = this.firstLine + this.linesPerPage >= max;
		}
		return flag;
	}

	public final void hide() {
		this.visible = false;
		this.lines = null;
		// Also clears the chat flag of the stage screen, and paint draws nothing until show is
		// called again.
		GameCanvas.instance.stageScreen.chatActive = false;
	}

	/**
	 * Returns x, y, width and height of wherever tile 0 is drawn; on the listed models that is the
	 * right corner, matching the swap in paint.
	 */
	private short[] getLeftIconBounds() {
		if ((this.mode == 1) && (this.continueIcon != null))
			if (Config.model.equals("L6") ||  Config.model.equals("L7") ||  Config.model.equals("E398")||  Config.model.equals("E2") || Config.model.equals("V8")) {
				return new short[] { (short) (this.x + this.width
						- continueIcon.getWidth() / 2 - this.padding),
						(short) (this.y + this.height
								- continueIcon.getHeight() - 1),
						(short) (continueIcon.getWidth() / 2),
						(short) continueIcon.getHeight() };
			} else {
				return new short[] { (short) (this.x + this.padding),
						(short) (this.y + this.height
								- continueIcon.getHeight() - 1),
						(short) (continueIcon.getWidth() / 2),
						(short) continueIcon.getHeight() };
			}
		return null;
	}

	/**
	 * Mirror of getLeftIconBounds, for tile 1.
	 */
	private short[] getRightIconBounds() {
		if ((this.mode == 1) && (this.continueIcon != null))
			if (Config.model.equals("L6") ||  Config.model.equals("L7") ||  Config.model.equals("E398")||  Config.model.equals("E2") || Config.model.equals("V8")) {
				return new short[] { (short) (this.x + this.padding),
						(short) (this.y + this.height
								- continueIcon.getHeight() - 1),
						(short) (continueIcon.getWidth() / 2),
						(short) continueIcon.getHeight() };
			} else {
				return new short[] { (short) (this.x + this.width
						- continueIcon.getWidth() / 2 - this.padding),
						(short) (this.y + this.height
								- continueIcon.getHeight() - 1),
						(short) (continueIcon.getWidth() / 2),
						(short) continueIcon.getHeight() };
			}
		return null;
	}

	/**
	 * Tests the point as a zero-size rectangle and returns 1 for the tile 0 area, 2 for tile 1,
	 * and 0 otherwise or outside mode 1.
	 */
	public final byte getTouchedIcon(int x, int y) {
		short[] bounds = null;
		if (((bounds = getLeftIconBounds()) != null)
				&& (AssetUtils.rectsIntersect(bounds[0], bounds[1], bounds[2],
						bounds[3], x, y, 0, 0)))
			return 1;
		if (((bounds = getRightIconBounds()) != null)
				&& (AssetUtils.rectsIntersect(bounds[0], bounds[1], bounds[2],
						bounds[3], x, y, 0, 0))) {
			return 2;
		}
		return 0;
	}

	/**
	 * Fills with color1 and draws an outer color2 border, an inner color3 border, a color2 line
	 * two pixels below, and a small color3 dot cluster in each corner.
	 */
	public static void drawFrame(Graphics gr, int x, int y, int width, int height, int color1, int color2, int color3) {
		gr.setColor(color1);
		gr.fillRect(x, y, width, height);

		gr.setColor(color2);
		gr.drawRect(x - 1, y - 1, width + 2, height + 2);

		gr.setColor(color3);
		gr.drawRect(x, y, width, height);

		gr.setColor(color2);
		gr.drawLine(x, y + height + 2, x + width, y + height + 2);

		gr.setColor(color3);
		gr.fillRect(x + 2, y + 2, 2, 2);
		gr.fillRect(x + 2, y + 5, 1, 1);
		gr.fillRect(x + 5, y + 2, 1, 1);

		gr.fillRect(x + width - 4, y + 2, 2, 2);
		gr.fillRect(x + width - 3, y + 5, 1, 1);
		gr.fillRect(x + width - 6, y + 2, 1, 1);

		gr.fillRect(x + 2, y + height - 4, 2, 2);
		gr.fillRect(x + 2, y + height - 6, 1, 1);
		gr.fillRect(x + 5, y + height - 3, 1, 1);

		gr.fillRect(x + width - 4, y + height - 4, 2, 2);
		gr.fillRect(x + width - 3, y + height - 6, 1, 1);
		gr.fillRect(x + width - 6, y + height - 3, 1, 1);
	}
}
