/*
 * Wraps one scene piece, either a still image (type 0) or an animation (type 1), with optional hit
 * boxes given as flat x, y, width, height quads relative to the piece's anchor. bounds gives the
 * drawn extent that Scene uses for clipping, draw paints the piece at an anchor point, getHitBoxes
 * turns the relative boxes into world boxes for collision tests, and animate steps animations.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpritePart {
	private byte type = 0;
	private Image image;
	private Animation animation;
	private short[] hitBoxes;
	private byte imageAlign;
	public short[] bounds;

	public SpritePart(Image image, short[] hitBoxes, int imageAlign) {
		this.image = image;
		this.imageAlign = (byte) imageAlign;
		this.hitBoxes = hitBoxes;
		// Align 0 anchors the bottom centre (drawImage anchor 33 = HCENTER|BOTTOM), align 1 the
		// bottom left (36 = LEFT|BOTTOM); a 40x30 image with align 0 gets bounds {-20, -30, 40,
		// 30}. Any other align leaves bounds null, so Scene never draws the part.
		if (this.imageAlign == 0 && this.image != null) {
			this.bounds = new short[]{(short) (-this.image.getWidth() / 2),
					(short) (-this.image.getHeight()), (short) this.image.getWidth(),
					(short) this.image.getHeight()};
		} else if (this.imageAlign == 1 && this.image != null) {
			this.bounds = new short[]{0, (short) (-this.image.getHeight()),
					(short) this.image.getWidth(), (short) this.image.getHeight()};
		}

	}

	public SpritePart(Animation animation, short[] hitBoxes) {
		this.type = 1;
		this.animation = animation;
		if (this.animation != null) {
			// Bounds come from the animation's sprite, not from the hit boxes.
			this.bounds = this.animation.sprite.getBounds();
		}

		this.hitBoxes = hitBoxes;
	}

	public final void draw(Graphics g, int x, int y) {
		switch (this.type) {
			case 0:
				if (this.image != null) {
					if (this.imageAlign == 0) {
						g.drawImage(this.image, x, y, 33);
					} else if (this.imageAlign == 1) {
						g.drawImage(this.image, x, y, 36);
					}
				}
				break;
			case 1:
				if (this.animation != null) {
					this.animation.x = (short) x;
					this.animation.y = (short) y;
					this.animation.paint(g);
				}
			default:
		}
	}

	public final void drawHitBoxes(Graphics g, int x, int y) {
		// Draws in red (0xFF0000).
		g.setColor(16711680);
		switch (this.type) {
			case 0:
				for (int i = 0; this.hitBoxes != null && i < this.hitBoxes.length; i += 4) {
					g.drawRect(x + this.hitBoxes[i], y + this.hitBoxes[i + 1], this.hitBoxes[i + 2], this.hitBoxes[i + 3]);
				}
				return;
			case 1:
				// Configured hit boxes take precedence; the animation's own overlay is drawn only
				// when none were given.
				if (this.hitBoxes != null) {
					for (int i = 0; this.hitBoxes != null && i < this.hitBoxes.length; i += 4) {
						g.drawRect(x + this.hitBoxes[i], y + this.hitBoxes[i + 1], this.hitBoxes[i + 2], this.hitBoxes[i + 3]);
					}
					return;
				}

				if (this.animation != null) {
					this.animation.x = (short) x;
					this.animation.y = (short) y;
					this.animation.drawOverlay(g);
				}
			default:
		}
	}

	public final short[] getHitBoxes(int x, int y, int mapSide) {
		short[] bounds = null;
		switch (this.type) {
			case 0:
				if (this.image != null) {
					if (this.hitBoxes != null) {
						// Works on a copy so the stored relative boxes are never shifted; only x
						// and y move. E.g. box {-5, -10, 10, 10} at (100, 200) becomes {95, 190,
						// 10, 10}.
						bounds = new short[this.hitBoxes.length];
						System.arraycopy(this.hitBoxes, 0, bounds, 0, this.hitBoxes.length);

						for (int i = 0; i < bounds.length; i += 4) {
							bounds[i] += x;
							bounds[i + 1] += y;
						}
					}

					return bounds;
				}
				return null;
			case 1:
				if (this.hitBoxes != null) {
					bounds = new short[this.hitBoxes.length];
					System.arraycopy(this.hitBoxes, 0, bounds, 0, this.hitBoxes.length);
					for (int i = 0; i < bounds.length; i += 4) {
						bounds[i] += x;
						bounds[i + 1] += y;
					}
					return bounds;
				}

				if (this.animation != null) {
					// Without configured boxes the current action and frame supply the blocks;
					// mapSide is used only on this path.
					return this.animation.sprite.getFrameBlocks(this.animation.action, this.animation.frame, x, y, mapSide);
				}
			default:
				return null;
		}
	}

	public final void animate() {
		if (this.type == 1 && this.animation != null) {
			this.animation.nextFrame(true);
		}
	}
}
