public final class LineBuffer {
	
	public void addSplit(String text, int width, String separator,
			int color) {
		if (text == null) {
			this.indices = AssetUtils.appendShort(this.indices, -1);
			return;
		}
		
		String[] wrapped = null;
		
		if (separator == null) {
			wrapped = AssetUtils.wrapText(text, width);
		} else {
			wrapped = AssetUtils.splitAndWrap(text, separator, width);
		}
		int i = 0;
		if (this.lines != null) {
			i = this.lines.length;
		}
		for (int j = 0; j < wrapped.length; j++) {
			this.indices = AssetUtils.appendShort(this.indices, i + j);
			this.lines = AssetUtils.appendString(this.lines, wrapped[j]);
			
			this.colors = AssetUtils.appendInt(this.colors, color);
		}
	}
	
	public void addSplitAll(String[] texts, int width,
			String separator, int color) {
		String[] wrapped = null;
		
		if (texts == null) {
			this.indices = AssetUtils.appendShort(this.indices, -1);
			return;
		}
		int j;
		for (int i = 0; i < texts.length; i++) {
			if (separator == null) {
				wrapped = AssetUtils.wrapText(
						texts[i], width);
			} else {
				wrapped = AssetUtils.splitAndWrap(
						texts[i], separator, width);
			}
			
			j = 0;
			if (this.lines != null)
				j = this.lines.length;
			for (int k = 0; k < wrapped.length; k++) {
				this.indices = AssetUtils.appendShort(this.indices, j + k);
				this.lines = AssetUtils.appendString(this.lines, wrapped[k]);
				
				this.colors = AssetUtils.appendInt(this.colors, color);
			}
		}
	}
	
	public void clear() {
		this.indices = null;
		this.lines = null;
		this.colors = null;
	}
	
	public short[] indices;
	
	public String[] lines;
	
	public int[] colors;
}
