/*
 * Draws a screen transition each frame until it ends: bars sliding across, a grid of squares
 * shrinking or growing, or nothing. open() and close() set the starting offset and direction, and
 * paint advances offset by one step per call. A finished close calls stageScreen.onTransitionEnd.
 */
import javax.microedition.lcdui.Graphics;

public final class TransitionEffect {

	/**
	 * Selects the effect by comparison with typeBars, typeSquares or any other value, which
	 * behaves as no effect.
	 */
	private byte type;

	public static byte typeBars = 0;
	public static byte typeSquares = 1;
	public static byte typeNone = 2;

	private boolean opening;
	private boolean closing;
	/**
	 * For bars, this is the x position of the moving edge; for squares, it is the side length of
	 * every square.
	 */
	public int offset;
	public int squareSize = 30;
	
	public final void setType(int type) {
		this.type = (byte) type;
	}

	/**
	 * Bars start at the left edge and squares start full size, so both begin with the screen
	 * covered.
	 */
	public final void open() {
		this.opening = true;
		this.closing = false;
		if (this.type == typeBars) {
			this.offset = 0;
		} else if (this.type == typeSquares) {
			this.offset = this.squareSize;
		}
	}

	/**
	 * Bars start a full screen width to the left; squares and the no-effect type start from 0.
	 */
	public final void close() {
		this.opening = false;
		this.closing = true;
		if (this.type == typeBars) {
			this.offset = -GameCanvas.instance.width;
		} else {
			this.offset = 0;
		}
	}

	public final boolean isRunning() {
		return this.opening || this.closing;
	}

	public final void paint(Graphics g) {
		if (this.type == typeBars) {
			int i;
			if (this.opening) {
				i = 0;
				g.setColor(0);
				g.fillRect(this.offset, 0, 4, GameCanvas.instance.height);
				g.fillRect(this.offset + 20, 0, 8, GameCanvas.instance.height);
				g.fillRect(this.offset + 40, 0, 12, GameCanvas.instance.height);
				g.fillRect(this.offset + 60, 0, 16, GameCanvas.instance.height);
				// Solid black from 80 px past the offset, so the screen is revealed from the left
				// as offset grows by 20.
				g.fillRect(this.offset + 80, 0, GameCanvas.instance.width, GameCanvas.instance.height);
				this.offset += 20;
				if (this.offset > GameCanvas.instance.width) {
					this.opening = false;
				}
			} else if (this.closing) {
				// Closing completes on the frame after offset reaches 0, and that frame still
				// draws a full cover.
				if (this.offset >= 0) {
					this.closing = false;
					GameCanvas.instance.stageScreen.onTransitionEnd();
				}

				i = 0;
				g.setColor(0);
				g.fillRect(this.offset, 0, 4, GameCanvas.instance.height);
				g.fillRect(this.offset + 20, 0, 8, GameCanvas.instance.height);
				g.fillRect(this.offset + 40, 0, 12, GameCanvas.instance.height);
				g.fillRect(this.offset + 60, 0, 16, GameCanvas.instance.height);
				g.fillRect(this.offset, 0, GameCanvas.instance.width, GameCanvas.instance.height);
				g.fillRect(this.offset + GameCanvas.instance.width + 20 - 16, 0, 16, GameCanvas.instance.height);
				g.fillRect(this.offset + GameCanvas.instance.width + 40 - 12, 0, 12, GameCanvas.instance.height);
				g.fillRect(this.offset + GameCanvas.instance.width + 60 - 8, 0, 8, GameCanvas.instance.height);
				g.fillRect(this.offset + GameCanvas.instance.width + 80 - 4, 0, 4, GameCanvas.instance.height);
				// Snaps to 0 when the next step would overshoot; for example, width 230 goes -230,
				// ..., -10, then 0.
				if (this.offset + 20 > 0) {
					this.offset = 0;
					return;
				}

				this.offset += 20;
			}
		} else if (this.type == TransitionEffect.typeSquares) {
			// Adds one cell so that partial cells at the edges are covered; for example, 240 / 30
			// + 1 = 9 columns.
			byte w = (byte) (GameCanvas.instance.width / this.squareSize + 1);
			byte h = (byte) (GameCanvas.instance.height / this.squareSize + 1);

			g.setColor(0);
			if (this.opening) {
				for (int x = 0; x < w; ++x) {
					for (int y = 0; y < h; ++y) {
						g.fillRect(x * this.squareSize, y * this.squareSize, this.offset, this.offset);
					}
				}

				// Shrinks by 3 px per frame until the size drops below 0, which reveals the
				// screen.
				this.offset -= 3;
				if (this.offset < 0) {
					this.opening = false;
				}
			} else if (this.closing) {
				for (int x = 0; x < w; ++x) {
					for (int y = 0; y < h; ++y) {
						g.fillRect(x * this.squareSize, y * this.squareSize, this.offset, this.offset);
					}
				}

				this.offset += 3;
				// Grows until larger than squareSize, then resets offset and reports the end.
				if (this.offset > this.squareSize) {
					this.closing = false;
					this.offset = 0;
					GameCanvas.instance.stageScreen.onTransitionEnd();
				}
			}
		} else if (this.closing) {
			this.closing = false;
			GameCanvas.instance.stageScreen.onTransitionEnd();
		} else {
			this.opening = false;
		}

	}
	
}
