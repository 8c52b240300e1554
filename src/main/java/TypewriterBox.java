/*
 * Reveals paragraphs one character at a time inside a clipped box, scrolling up as lines pass its
 * bottom. setText stores the text with paragraphIndex at -1, so nothing draws until nextParagraph
 * lays out the next paragraph. paint then advances the reveal on every even frame count, drawing
 * finished lines whole and the current line up to charIndex.
 */
import javax.microedition.lcdui.Graphics;

public final class TypewriterBox {
	/**
	 * 段落索引
	 */
	private byte paragraphIndex=-1;
	private String[] paragraphs;
	private short originX;
	private short originY;
	public short width;
	private short height;
	private String[] lines;
	private byte lineIndex;
	private byte charIndex;
	private byte lastLineIndex;
	private short scrollY;
	public int textColor = 16776960;
	private int outlineColor = 0;
	public boolean enabled = true;
	private boolean revealing;

	/**
	 * 是否完全读完
	 */
	public final boolean isRevealComplete() {
		try {
			// Any exception, such as from text that was never set, counts as complete.
			if (this.paragraphIndex == (this.paragraphs.length - 1)
					&& this.lineIndex == this.lastLineIndex
					&& this.charIndex == this.lines[this.lastLineIndex].length() - 1)
				return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return true;
		}
		return false;
	}
	/**
	 * 下一段对话
	 */
	public final boolean nextParagraph() {
		if (this.paragraphIndex < this.paragraphs.length - 1) {
			this.paragraphIndex++;
			layoutParagraph();
			return true;
		}
		return false;
	}

	public final void setPosition(int newX, int newY) {
		this.originX = (short) newX;
		this.originY = (short) newY;
	}
	public final void setSize(int newWidth, int newHeight) {
		this.width = (short) newWidth;
		this.height = (short) newHeight;
	}

	private void setParagraphs(String[] values) {
		this.paragraphs = values;
		this.paragraphIndex = -1;
		this.lines = null;
		this.lineIndex = 0;
		this.charIndex = 0;
	}

	public final void setText(String text) {
		setParagraphs(new String[] { text });
	}
	/**
	 * Splits on CRLF and wraps to width; charIndex is the index of the last visible character, so
	 * the first one shows at once.
	 */
	private void layoutParagraph() {
		if (this.paragraphIndex < 0)
			return;
		this.lines = AssetUtils.splitAndWrap(
				this.paragraphs[this.paragraphIndex], "\r\n", this.width);
		
		this.lastLineIndex = (byte) (this.lines.length - 1);
		this.lineIndex = 0;
		this.charIndex = 0;
		this.revealing = true;
	}
	private void revealNextChar() {
		if (this.revealing) {
			if (this.charIndex < this.lines[this.lineIndex].length() - 1) {
				this.charIndex++;
			} else if (this.lineIndex < this.lastLineIndex) {
				this.lineIndex++;
				this.charIndex = 0;
			}
			if (this.lineIndex >= this.lastLineIndex
					&& this.charIndex >= this.lines[(this.lines.length - 1)]
							.length() - 1) {
				this.revealing = false;
			}
		}
	}

	public final void paint(Graphics gr) {
		if (!this.enabled || this.paragraphIndex < 0)
			return;
		if (this.paragraphs == null || this.paragraphIndex >= this.paragraphs.length) {
			return;
		}
		gr.setColor(this.textColor);
		gr.setClip(this.originX, this.originY, this.width,
				this.height);
		if (GameCanvas.instance.frameCounter % 2 == 0)
			revealNextChar();
		// Scrolls by whole lines, rounding the overflow up: with fontHeight 12 and height 40,
		// lineIndex 3 overflows 8 pixels and gives scrollY -12, and lineIndex 4 overflows 20 and
		// gives -24.
		if ((this.lineIndex + 1) * AssetUtils.fontHeight > this.height) {
			this.scrollY = (short) -(AssetUtils.fontHeight * (((this.lineIndex + 1)
					* AssetUtils.fontHeight - this.height)
					/ AssetUtils.fontHeight // 已经换过的行数
					+ (((this.lineIndex + 1)
							* AssetUtils.fontHeight - this.height)
							% AssetUtils.fontHeight == 0 ? 0 : 1) // 最后一行不足
			));
		} else {
			this.scrollY = 0;
		}
		gr.translate(0, scrollY);
		for (int i = 0; i <= this.lastLineIndex; i++) {
			if (this.lines != null && i < this.lines.length) {
				if (i < this.lineIndex) {
					AssetUtils.drawStringBordered(gr, this.lines[i],
							this.originX, this.originY + i * AssetUtils.fontHeight,
							this.textColor, this.outlineColor,
							Graphics.LEFT | Graphics.TOP);
				} else if (i == this.lineIndex) {
					AssetUtils.drawStringBordered(gr,
							this.lines[i].substring(0, this.charIndex + 1),
							this.originX, this.originY + i * AssetUtils.fontHeight,
							this.textColor, this.outlineColor,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		gr.translate(0, -scrollY);
		// Restores a clip covering the full canvas, not the clip that was set before paint.
		gr.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
	}
}
