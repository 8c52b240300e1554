import javax.microedition.lcdui.Graphics;

public class Effect extends UiElement {
	public void paint(Graphics g) {}
	public short[] getBounds() { return null; }
	public short[] getFrameBounds(int i) { return null; }
	public void drawOverlay(Graphics g) {}
}
