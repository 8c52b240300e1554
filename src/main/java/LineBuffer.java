/**
 * Accumulates wrapped text in three parallel arrays: for every produced line, indices receives its
 * position in lines and values receives the caller's int tag. Text is wrapped to the given width
 * by AssetUtils, or split on the separator first when one is supplied. A null input appends -1 to
 * indices alone, so indices can outrun lines and mark gaps. clear empties all three.
 */
public final class LineBuffer {
	
	public void addSplit(String paramString, int paramInt1, String paramString1,
			int paramInt2) {
		if (paramString == null) {
			this.indices = AssetUtils.appendShort(this.indices, -1);
			return;
		}
		
		String[] localObject = null;
		
		if (paramString1 == null) {
			localObject = AssetUtils.wrapText(paramString, paramInt1);
		} else {
			localObject = AssetUtils.splitAndWrap(paramString, paramString1, paramInt1);
		}
		// New positions continue after existing lines: with 3 stored and 2 produced, indices gains
		// 3 and 4.
		int i = 0;
		if (this.lines != null) {
			i = this.lines.length;
		}
		for (int j = 0; j < localObject.length; j++) {
			this.indices = AssetUtils.appendShort(this.indices, i + j);
			this.lines = AssetUtils.appendString(this.lines, localObject[j]);
			
			this.values = AssetUtils.appendInt(this.values, paramInt2);
		}
	}
	
	public void addSplitAll(String[] paramArrayOfString, int paramInt1,
			String paramString, int paramInt2) {
		String[] arrayOfString = null;
		
		if (paramArrayOfString == null) {
			this.indices = AssetUtils.appendShort(this.indices, -1);
			return;
		}
		int j;
		for (int i = 0; i < paramArrayOfString.length; i++) {
			if (paramString == null) {
				arrayOfString = AssetUtils.wrapText(
						paramArrayOfString[i], paramInt1);
			} else {
				arrayOfString = AssetUtils.splitAndWrap(
						paramArrayOfString[i], paramString, paramInt1);
			}
			
			// Recomputed for each string because lines grew on the previous pass.
			j = 0;
			if (this.lines != null)
				j = this.lines.length;
			for (int k = 0; k < arrayOfString.length; k++) {
				this.indices = AssetUtils.appendShort(this.indices, j + k);
				this.lines = AssetUtils.appendString(this.lines, arrayOfString[k]);
				
				this.values = AssetUtils.appendInt(this.values, paramInt2);
			}
		}
	}
	
	public void clear() {
		this.indices = null;
		this.lines = null;
		this.values = null;
	}
	
	public short[] indices;
	
	public String[] lines;
	
	public int[] values;
}
