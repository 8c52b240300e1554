/*
 * Keeps an ordered UiElement array, resized by one slot per add or remove, and paints the items in
 * order under a shared translation. A null array means empty. remove shifts later items left over
 * the first match; removeDead walks from the end so removals don't disturb indices still to visit.
 * find returns the first item whose delay equals the key.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteList {
	
	public void add(UiElement paramEntity) {
		if (this.items == null) {
			this.items = new UiElement[1];
		} else {
			UiElement[] arrayOfUiElement = new UiElement[this.items.length + 1];
			System.arraycopy(this.items, 0, arrayOfUiElement, 0, this.items.length);
			this.items = arrayOfUiElement;
		}
		// The new element always lands in the last slot, so insertion order is draw order.
		this.items[this.items.length - 1] = paramEntity;
	}
	
	public void remove(UiElement paramEntity) {
		if (this.items == null) {
			return;
		}
		
		// Only the first identical reference is removed; a later duplicate is just shifted left.
		// If nothing matches, the array is left untouched.
		boolean bool = false;
		for (int i = 0; this.items != null && i < this.items.length; i++) {
			UiElement localEntity = this.items[i];
			if (bool) {
				if (i < this.items.length - 1)
					this.items[i] = this.items[(i + 1)];
			} else {
				if (localEntity == paramEntity) {
					bool = true;
					if (i < this.items.length - 1) {
						this.items[i] = this.items[(i + 1)];
					}
				}
			}
		}
		
		if (bool) {
			// Removing the only item resets the list to null.
			if (this.items.length <= 1) {
				this.items = null;
			} else {
				UiElement[] arrayOfEntity = new UiElement[this.items.length - 1];
				System.arraycopy(this.items, 0, arrayOfEntity,
						0, this.items.length - 1);
				this.items = arrayOfEntity;
			}
		}
	}
	
	public void removeDead() {
		if (this.items == null) {
			return;
		}
		// Backward iteration keeps lower indices valid after each remove shrinks the array.
		for (int i = this.items.length - 1; i >= 0; i--) {
			if (this.items[i].dead) {
				remove(this.items[i]);
			}
		}
	}
	
	public void draw(Graphics paramGraphics, int paramInt1, int paramInt2) {
		if (this.items == null) {
			return;
		}
		// Origin moves by (x - offsetX, y - offsetY), so x=10 with offsetX=4 draws items 6 px
		// right. It is undone afterward.
		paramGraphics.translate(paramInt1 - this.offsetX, paramInt2 - this.offsetY);
		// drawing stops at the first empty slot
		for (int i = 0; (this.items != null) && (i < this.items.length) && (this.items[i] != null); i++) {
			UiElement localEntity = this.items[i];
			localEntity.paint(paramGraphics);
		}
		paramGraphics.translate(-(paramInt1 - this.offsetX), -(paramInt2 - this.offsetY));
	}
	
	public void setOffset(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4) {
		// Only the first two arguments are stored, truncated to short.
		this.offsetX = ((short) paramInt1);
		this.offsetY = ((short) paramInt2);
	}
	
	public UiElement find(int paramInt) {
		try {
			// Null slots are skipped, and a null array returns null.
			for (int i = 0; (this.items != null) && (i < this.items.length); i++) {
				if ((this.items[i] != null)
						&& (this.items[i].delay == paramInt)) {
					return this.items[i];
				}
			}
			
			return null;
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		
		return null;
	}
	
	public UiElement[] items;
	
	private short offsetX;
	
	private short offsetY;
}
