/**
 * Reads the menu: section of /bin/totalpay.bin and shows the first column of each row as a
 * one-column text list in an ActionPanel, inset by the margins from the canvas edges; the
 * constructor sizes the panel before buildMenu fills it.
 */
public final class PayMenu {
	public String[][] menuItems;
	public ActionPanel menuView;
	public short marginX = 15;
	public short marginY = 30;
	public short menuWidth;
	public short menuHeight;
	public static short[] sizes;
	public String configPath;

	public PayMenu() {
		this.menuWidth = (short) (GameCanvas.instance.width - this.marginX * 2);
		// Height is rounded down to whole font rows plus 6 pixels: with a 320-pixel screen and
		// fontHeight 16, (320-60-16-2)/16 = 15 rows, so 15*16+6 = 246.
		this.menuHeight = (short) ((GameCanvas.instance.height - this.marginY * 2 - AssetUtils.fontHeight - 2) / AssetUtils.fontHeight * AssetUtils.fontHeight + 6);
		this.configPath = AssetUtils.readTextFile("/bin/totalpay.bin");
		this.menuItems = AssetUtils.readSectionStringRows(this.configPath, "menu:", "end", "=");
		AssetUtils.readSectionValues(this.configPath, "functionNote:", "end", "=");
		this.buildMenu();
	}

	private void buildMenu() {
		this.menuView = new ActionPanel();
		this.menuView.mode = 1;
		this.menuView.layout = 0;

		for (int i = 0; this.menuItems != null && i < this.menuItems.length; ++i) {
			if (this.menuView.mode == 1) {
				this.menuView.addTextItem(this.menuItems[i][0], i, 1, 255);
			}
		}

		this.menuView.setPosition(this.marginX, this.marginY);
		this.menuView.setSize(this.menuWidth, this.menuHeight);
		this.menuView.setHeight(this.menuHeight / this.menuView.rowHeight);
		this.menuView.setColumns(1);
		this.menuView.setMaxChars((this.menuWidth - 6) / this.menuView.itemSpan);
		// The cursor is placed on the first row only when a row exists; a missing or empty menu:
		// section leaves an empty panel.
		if (this.menuView.getItemCount() > 0) {
			this.menuView.cursor = 0;
		}

	}
}
