/*
 * Base for positioned screen elements, holding position, size, visibility, layer, delay and a dead
 * flag; subclasses supply painting, an overlay pass, and bounds both overall and per frame.
 */
import javax.microedition.lcdui.Graphics;

public abstract class UiElement {
	public short x;
	public short y;
	public short width;
	public short height;
	public boolean visible = true;
	public byte layer;
	public short delay;
	public boolean dead;
	public void setPosition(int newX, int newY) {
		this.x = (short) newX;
		this.y = (short) newY;
	}
	public abstract void paint(Graphics gr);
	public abstract short[] getBounds();
	public abstract short[] getFrameBounds(int frameIdx);
	public abstract void drawOverlay(Graphics gr);
}
