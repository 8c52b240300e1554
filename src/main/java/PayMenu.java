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
		this.menuWidth = (short) (MainCanvas.instance.width - this.marginX * 2);
		this.menuHeight = (short) ((MainCanvas.instance.height - this.marginY * 2 - Utils.fontHeight - 2) / Utils.fontHeight * Utils.fontHeight + 6);
		this.configPath = Utils.readTextFile("/bin/totalpay.bin");
		this.menuItems = Utils.readSectionStringRows(this.configPath, "menu:", "end", "=");
		Utils.readSectionValues(this.configPath, "functionNote:", "end", "=");
		this.buildMenu();
	}

	private void buildMenu() {
		this.menuView = new ActionPanel();
		this.menuView.mode = 1;
		this.menuView.selectedIndex = 0;

		for (int i = 0; this.menuItems != null && i < this.menuItems.length; ++i) {
			if (this.menuView.mode == 1) {
				this.menuView.addItem(this.menuItems[i][0], i, 1, 255);
			}
		}

		this.menuView.setPosition(this.marginX, this.marginY);
		this.menuView.setSize(this.menuWidth, this.menuHeight);
		this.menuView.setRowHeight(this.menuHeight / this.menuView.rowHeight);
		this.menuView.setColumns(1);
		this.menuView.setLineCount((this.menuWidth - 6) / this.menuView.lineSpacing);
		if (this.menuView.getCount() > 0) {
			this.menuView.scrollOffset = 0;
		}

	}
}
