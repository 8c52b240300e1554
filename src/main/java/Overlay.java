/*
 * A plain data holder for one overlay entry: an optional text, an optional image with cell size
 * and frame, an id, a count and a color. Each constructor sets only its own arguments and leaves
 * the other fields at their defaults.
 */
import javax.microedition.lcdui.Image;

public final class Overlay {
	public Image image;
	public int cellWidth;
	public int cellHeight;
	public int frame;
	public String text;
	public int color = 255;
	public short id;
	public int count;

	public Overlay(String text, Image image, int cellWidth, int cellHeight, int frame, int id, int count, int color) {
		this.text = text;
		// The cast keeps the low 16 bits, so an id of 70000 is stored as 4464.
		this.id = (short) id;
		this.count = count;
		this.image = image;
		this.frame = frame;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.color = color;
	}

	public Overlay(Image image, int cellWidth, int cellHeight, int frame, int id, int count, int color) {
		this.image = image;
		this.id = (short) id;
		this.count = count;
		this.frame = frame;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.color = color;
	}

	public Overlay(String text, int id, int count, int color) {
		this.text = text;
		this.id = (short) id;
		this.count = count;
		this.color = color;
	}

	/**
	 * Takes the id already as a short; count stays 0 and image stays null.
	 */
	public Overlay(String text, short id, int color) {
		this.text = text;
		this.id = id;
		this.color = color;
	}
}
