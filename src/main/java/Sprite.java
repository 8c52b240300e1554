import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image element with a rectangular hit box
public final class Sprite extends UiElement {
	public short hurdleId;
	private Image image;
	public byte hurdleType;
	private short[] bounds;
	public short[] hitBox;

	// An obstacle (layer 3) of the building file: the image stands bottom-centred on (x, y), hitBox is relative to (x, y)
	public Sprite(Image image, short[] hitBox) {
		this.image = image;
		this.hitBox = hitBox;
		width = (short) image.getWidth();
		height = (short) image.getHeight();
		// Bounds are relative to (x, y); a 20x30 image gives {-10, -30, 20, 30}.
		bounds = new short[] { (short) (-width / 2), (short) -height, width, height };
	}

	// Draws the image if the element is visible
	public final void paint(Graphics graphics) {
		if (visible && image != null) {
			// 33 is Graphics.BOTTOM | Graphics.HCENTER, so (x, y) is the image's bottom centre, as
			// bounds assume.
			graphics.drawImage(image, x, y, 33);
		}
	}

	// Hit box in screen coordinates; the index is not used
	public final short[] getFrameBounds(int index) {
		short[] result;
		// Builds a new array each call, so callers may keep or alter it.
		return result = new short[] { (short) (x + hitBox[0]),
				(short) (y + hitBox[1]), hitBox[2], hitBox[3] };
	}

	public final short[] getBounds() {
		return bounds;
	}

	// Draws the outline of the hit box
	public final void drawOverlay(Graphics graphics) {
		graphics.drawRect(x + hitBox[0], y + hitBox[1], hitBox[2], hitBox[3]);
	}
}
