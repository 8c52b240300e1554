import javax.microedition.lcdui.Image;

public final class Overlay {
	public Image image;
	public int x;
	public int y;
	public int width;
	public String text;
	public int alpha = 255;
	public short priority;
	public int index;

	public Overlay(String text, Image image, int x, int y, int width, int priority, int index, int alpha) {
		this.text = text;
		this.priority = (short) priority;
		this.index = index;
		this.image = image;
		this.width = width;
		this.x = x;
		this.y = y;
		this.alpha = alpha;
	}

	public Overlay(Image image, int x, int y, int width, int priority, int index, int alpha) {
		this.image = image;
		this.priority = (short) priority;
		this.index = index;
		this.width = width;
		this.x = x;
		this.y = y;
		this.alpha = alpha;
	}

	public Overlay(String text, int priority, int index, int alpha) {
		this.text = text;
		this.priority = (short) priority;
		this.index = index;
		this.alpha = alpha;
	}

	public Overlay(String text, short priority, int alpha) {
		this.text = text;
		this.priority = priority;
		this.alpha = alpha;
	}
}
