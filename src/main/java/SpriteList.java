import javax.microedition.lcdui.Graphics;

public final class SpriteList {
	
	public void add(UiElement element) {
		if (this.items == null) {
			this.items = new UiElement[1];
		} else {
			UiElement[] grown = new UiElement[this.items.length + 1];
			System.arraycopy(this.items, 0, grown, 0, this.items.length);
			this.items = grown;
		}
		this.items[this.items.length - 1] = element;
	}
	
	public void remove(UiElement element) {
		if (this.items == null) {
			return;
		}
		
		boolean found = false;
		for (int i = 0; this.items != null && i < this.items.length; i++) {
			UiElement item = this.items[i];
			if (found) {
				if (i < this.items.length - 1)
					this.items[i] = this.items[(i + 1)];
			} else {
				if (item == element) {
					found = true;
					if (i < this.items.length - 1) {
						this.items[i] = this.items[(i + 1)];
					}
				}
			}
		}
		
		if (found) {
			if (this.items.length <= 1) {
				this.items = null;
			} else {
				UiElement[] shrunk = new UiElement[this.items.length - 1];
				System.arraycopy(this.items, 0, shrunk,
						0, this.items.length - 1);
				this.items = shrunk;
			}
		}
	}
	
	public void removeDead() {
		if (this.items == null) {
			return;
		}
		for (int i = this.items.length - 1; i >= 0; i--) {
			if (this.items[i].dead) {
				remove(this.items[i]);
			}
		}
	}
	
	public void draw(Graphics g, int x, int y) {
		if (this.items == null) {
			return;
		}
		g.translate(x - this.offsetX, y - this.offsetY);
		// drawing stops at the first empty slot
		for (int i = 0; (this.items != null) && (i < this.items.length) && (this.items[i] != null); i++) {
			UiElement item = this.items[i];
			item.paint(g);
		}
		g.translate(-(x - this.offsetX), -(y - this.offsetY));
	}
	
	public void setOffset(int x, int y, int width,
			int height) {
		this.offsetX = ((short) x);
		this.offsetY = ((short) y);
	}
	
	public UiElement find(int id) {
		try {
			for (int i = 0; (this.items != null) && (i < this.items.length); i++) {
				if ((this.items[i] != null)
						&& (this.items[i].delay == id)) {
					return this.items[i];
				}
			}
			
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public UiElement[] items;
	
	private short offsetX;
	
	private short offsetY;
}
