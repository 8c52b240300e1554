/**
 * Recolours an indexed PNG by rewriting the RGB entries of its PLTE chunk inside the given array,
 * then recomputing that chunk's CRC so the file stays valid. Each public method finds the
 * palette's data offset and length through locatePalette and changes three bytes per entry. It
 * then writes crc32 of the chunk type plus data, big-endian, into the four bytes after the data.
 * The static block fills the CRC table once when the class loads. The caller's array itself is
 * changed and returned, and it comes back unchanged when no palette is found.
 */
public final class PngRecolor {
	  /// <summary>
	  /// The register of all possible values of the CRC32 table.
	  /// </summary>
	  private static int[] crcTable = new int[256];

	  static {
	        // Builds the table for the reflected CRC-32 polynomial 0xEDB88320 used by PNG. Each
	        // byte value is shifted right eight times, XORing in the polynomial whenever the bit
	        // shifted out is 1; only the value after the eighth pass remains stored.
	        for (int i = 0; i < 256; i++)
	        {
	          int item = i;
	          for (int j = 0; j < 8; j++)
	          {
	            if ((item & 1) == 1)
	              item = (int)(0xEDB88320 ^ (item >>> 1));
	            else
	              item = (int)(item >>> 1);

	            crcTable[i] = item;
	          }
	        }
	      }

	/**
	 * 替换PNG文件中的色彩
	 * @param pngByte 原始图片的流
	 * @param src 要替换的颜色表（0xRRGGBB），为 null 时替换所有颜色
	 * @param dst 替换的颜色（0xRRGGBB）
	 * @return 被替换色彩之后的数据流
	 */
	public static byte[] replaceColor(byte[] pngByte,int[] src,int dst)
	{
		// Every matched source colour maps to this one target, through the last-dst fallback in
		// remapPalette.
		return replaceColors(pngByte,src,new int[]{dst});
	}
	  /// <summary>
	  /// 替换PNG文件中的色彩
	  /// </summary>
	  /// <param name="sourceByte">原始图片的流。</param>
	  /// <param name="src">要替换的颜色表（0xRRGGBB），为 null 时替换所有颜色。</param>
	  /// <param name="dst">替换的颜色表（0xRRGGBB）。</param>
	  /// <returns>被替换色彩之后的数据流。</returns>
	  private static byte[] replaceColors(byte[] sourceByte, int[] src,int[] dst)
	  {
	    // Null input gives null; a PNG without a palette is returned untouched.
	    if (sourceByte == null || dst == null)
	      return null;

	    // 定位“PLTE”色板数据的起始索引和长度。
	    int[] index = null;
	    if ((index = locatePalette(sourceByte)) != null)
	    {
	      remapPalette(sourceByte, index[0], index[1], src, dst);

	      // 刷新PNG数据的CRC32校验和包。
	      int chunkNameIndex = index[0] - 4;
	      int dataLength = index[1] + 4;
	      // The CRC spans the four type bytes just before the data plus the data itself.
	      int crc = crc32(sourceByte, chunkNameIndex, dataLength);
	      // The CRC is stored most significant byte first, right after the data: data at 41 with
	      // length 6 puts it in bytes 47 to 50, and the last of these is index[0]-1+index[1]+4.
	      sourceByte[index[0] - 1 + index[1] + 4] = (byte) (crc >>> 0);
	      sourceByte[index[0] - 1 + index[1] + 3] = (byte) (crc >>> 8);
	      sourceByte[index[0] - 1 + index[1] + 2] = (byte) (crc >>> 16);
	      sourceByte[index[0] - 1 + index[1] + 1] = (byte) (crc >>> 24);
	    }
	   
	    return sourceByte;
	  }

	  /// <summary>
	  /// 将 PNG 图片明度降低。
	  /// </summary>
	  /// <param name="sourceByte">PNG图片的流。</param>
	  /// <param name="ratio">亮度所剩的比例。范围0-100，如100为不变，0为黑色。注意：ratio > 100 时无效，请使用 tintColors。</param>
	  /// <returns>明度处理后的数据流。</returns>
	  public static byte[] scaleBrightness(byte[] sourceByte, int ratio)
	  {
	    if (sourceByte == null)
	      return null;
	    int[] index = null;
	    if ((index = locatePalette(sourceByte)) != null)
	    {
	      // Channels scale as c*ratio/100 with truncation, so 199 at ratio 33 becomes 65; a ratio
	      // above 100 skips both the change and the CRC update.
	      for (int i = index[0]; i < index[0] + index[1]; i += 3)
	      {
	        short r = (short)(sourceByte[i + 0] & 0xFF);
	        short g = (short)(sourceByte[i + 1] & 0xFF);
	        short b = (short)(sourceByte[i + 2] & 0xFF);

	        if (ratio <= 100)
	        {
	          sourceByte[i + 0] = (byte)(r * ratio / 100);
	          sourceByte[i + 1] = (byte)(g * ratio / 100);
	          sourceByte[i + 2] = (byte)(b * ratio / 100);
	        }
	      }

	      // 刷新 PNG 数据 CRC 校验包。
	      if (ratio <= 100)
	      {
	        int crc = crc32(sourceByte, index[0] - 4, index[1] + 4);
	        sourceByte[index[0] - 1 + index[1] + 4] = (byte)(crc >>> 0);
	        sourceByte[index[0] - 1 + index[1] + 3] = (byte)(crc >>> 8);
	        sourceByte[index[0] - 1 + index[1] + 2] = (byte)(crc >>> 16);
	        sourceByte[index[0] - 1 + index[1] + 1] = (byte)(crc >>> 24);
	      }
	    }
	    return sourceByte;
	  }

	  /// <summary>
	  /// 将 PNG 图片指定的颜色转成为指定的颜色。
	  /// </summary>
	  /// <param name="sourceByte">PNG图片流。</param>
	  /// <param name="transparencyColors">需要转换的颜色滤色表，参数为空时表示这组图片的所有颜色。</param>
	  /// <param name="referenceColor">将要映射的参考颜色值，范围 #00000000 - #FFFFFFFF。透明度范围 00 - FF。</param>
	  /// <returns>着色处理后的数据流。</returns>
	  public static byte[] tintColors(byte[] sourceByte, int[] matchColors, int referenceColor)
	  {
	    if (sourceByte == null)
	      return null;
	    int[] index = null;
	    if ((index = locatePalette(sourceByte)) != null)
	    {
	      // The top byte is the blend weight, kept in 0 to 255 by >>>, and the low three bytes are
	      // the tint colour.
	      short opacity = (short)((referenceColor >>> 24) & 0xFF);
	      short lightR = (short)((referenceColor >> 16) & 0xFF);
	      short lightG = (short)((referenceColor >> 8) & 0xFF);
	      short lightB = (short)((referenceColor) & 0xFF);

	      for (int i = index[0]; i < index[0] + index[1]; i += 3)
	      {
	        short r = (short)(sourceByte[i + 0] & 0xFF);
	        short g = (short)(sourceByte[i + 1] & 0xFF);
	        short b = (short)(sourceByte[i + 2] & 0xFF);

	        if (matchColors != null)
	        {
	          for (int j = 0; j < matchColors.length; j++)
	          {
	            short red = (short)((matchColors[j] & 0xFF0000) >> 16);
	            short green = (short)((matchColors[j] & 0x00FF00) >> 8);
	            short blue = (short)(matchColors[j] & 0x0000FF);

	            // Only the first equal entry in matchColors applies. The blend is (c*(255-a) +
	            // t*a) >> 8, so red 100 at weight 128 toward 255 gives (12700 + 32640) >> 8 = 177.
	            if (((red == r ) && ( green == g)) && (blue == b))
	            {
	              sourceByte[i + 0] = (byte)(((r * (255 - opacity) + lightR * opacity) >> 8));
	              sourceByte[i + 1] = (byte)(((g * (255 - opacity) + lightG * opacity) >> 8));
	              sourceByte[i + 2] = (byte)(((b * (255 - opacity) + lightB * opacity) >> 8));
	              break;
	            }
	          }
	        }
	        else
	        {
	          sourceByte[i + 0] = (byte)(((r * (255 - opacity) + lightR * opacity) >> 8));
	          sourceByte[i + 1] = (byte)(((g * (255 - opacity) + lightG * opacity) >> 8));
	          sourceByte[i + 2] = (byte)(((b * (255 - opacity) + lightB * opacity) >> 8));
	        }
	      }

	      // 刷新 PNG 数据 CRC 校验包。
	      int crc = crc32(sourceByte, index[0] - 4, index[1] + 4);
	      // These offsets address the same four CRC bytes as in the other methods.
	      sourceByte[index[0] + index[1] + 3] = (byte)(crc >>> 0);
	      sourceByte[index[0] + index[1] + 2] = (byte)(crc >>> 8);
	      sourceByte[index[0] + index[1] + 1] = (byte)(crc >>> 16);
	      sourceByte[index[0] + index[1] + 0] = (byte)(crc >>> 24);
	    }
	    return sourceByte;
	  }

	  /// <summary>
	  /// 定位PNG色板数据的起始索引和长度。
	  /// </summary>
	  /// <returns>索引和长度，顺序为：索引、长度。</returns>
	  private static int[] locatePalette(byte[] pngByte)
	  {
		  if(pngByte==null){
			  return null;
		  }
		  int length=0;
		  int[] index=null;
		  // Tags are compared as lowercase hex strings of each byte; bytes of 0x80 or more
		  // sign-extend to eight digits and never match.
		  String[] plteTag={"50","4c","54","45"};
		  String[] idatTag={"49","44","41","54"};
		  int matched=0;
		  // matched counts the consecutive bytes that agree with a tag at that position, and each
		  // byte may continue either PLTE or IDAT.
		  for(int i=0;i<pngByte.length;i++){
			  String hex=Integer.toHexString(pngByte[i]);
			  if(hex.equals(plteTag[matched])){
				  matched++;
				  if(matched>=4){
					  index=new int[2];
					  // With i on the final type byte, the big-endian length field sits at i-7 to
					  // i-4 and the data starts at i+1.
					  index[0]=i+1;						//起始位置
					  length=((pngByte[i-3-4]&0xff)<<24)+((pngByte[i-3-3]&0xff)<<16)+((pngByte[i-3-2]&0xff)<<8)+(pngByte[i-3-1]&0xff);
					  index[1]=length;					//长度
					  break;
				  }
			  }else if(hex.equals(idatTag[matched])){
				  matched++;
				  // PNG puts PLTE before the first IDAT, so reaching IDAT first means the image
				  // has no palette.
				  if(matched>=4){
					  System.out.println("图片文件不包含调色板无法换色");
					  return null;
				  }
			  }else{
				  // After a partial match breaks, i-- rechecks the same byte as a possible first
				  // tag byte, so a run such as P P L T E is still found.
				  if(matched!=0){
					  matched=0;
					  i--;
				  }
			  }
			  
		  }
		  return index;
	  }
	  /// <summary>
	  /// 对 PNG 图形里面的三字节色板进行转换。色板的顺序为：RGB。
	  /// </summary>
	  /// <param name="colorIndex">色板起始索引位置。</param>
	  /// <param name="length">色板长度。</param>
	  /// <param name="src">源颜色匹配表。</param>
	  /// <param name="dst">重新映射的颜色值。</param>
	  private static void remapPalette(byte[] sourceByte, int colorIndex, int length,int[] src,int[] dst)
	  {
	    int dstColor = 0;
	    byte srcR = 0, srcG = 0, srcB = 0;

	    // 按每 3 字节一组进行循环。
	    for (int i = (int)colorIndex; i < colorIndex + length; i += 3)
	    {
	      // src colours are tried in order, and the first equal one is replaced by dst[j], or by
	      // the last dst entry when src is longer: src {A,B,C} with dst {X,Y} maps C to Y.
	      if (src != null)
	      {
	        for (int j = 0; j < src.length; j++)
	        {
	          srcR = (byte)((src[j] >> 16) & 0xFF);
	          srcG = (byte)((src[j] >> 8) & 0xFF);
	          srcB = (byte)((src[j]) & 0xFF);

	          dstColor = (j < dst.length) ? dst[j] : dst[dst.length - 1];
	          byte dstR, dstG, dstB;
	          dstR = (byte)((dstColor >> 16) & 0xFF);
	          dstG = (byte)((dstColor >> 8) & 0xFF);
	          dstB = (byte)((dstColor) & 0xFF);

	          // 像素色值重新映射。
	          if ((sourceByte[i + 0] == srcR) && (sourceByte[i + 1] == srcG) && (sourceByte[i + 2] == srcB))
	          {
	            sourceByte[i + 0] = (byte)dstR;
	            sourceByte[i + 1] = (byte)dstG;
	            sourceByte[i + 2] = (byte)dstB;
	            break;
	          }
	        }
	      }
	      else
	      {
	        // Without src every entry becomes dst[0], so dst must not be empty here.
	        dstColor = dst[0];
	        byte dstR, dstG, dstB;
	        dstR = (byte)((dstColor >> 16) & 0xFF);
	        dstG = (byte)((dstColor >> 8) & 0xFF);
	        dstB = (byte)((dstColor) & 0xFF);

	        sourceByte[i + 0] = (byte)dstR;
	        sourceByte[i + 1] = (byte)dstG;
	        sourceByte[i + 2] = (byte)dstB;
	      }
	    }
	    
	  }
	  
	  
	  /// <summary>
	  /// 根据字节流计算 CRC32 校验和。
	  /// </summary>
	  /// <param name="sourceByte">参与计算的字节流。</param>
	  /// <param name="startIndex">起始索引。</param>
	  /// <param name="length">计算长度。</param>
	  /// <returns>返回指定区段 sourceByte 经过 CRC32 得到的结果。</returns>
	  private static int crc32(byte[] sourceByte, int startIndex, int length)
	  {
	    // Table-driven CRC-32: it starts from all ones, folds in each byte low end first and
	    // inverts the result, matching the CRC that PNG stores for each chunk.
	    int temp = 0xFFFFFFFF;
	    for (int i = 0; i < length; ++i)
	    {
	      temp = (int)(crcTable[(temp ^ sourceByte[startIndex + i]) & 0xff] ^
		              (temp >>> 8));
	    }

	    return (int)~temp;
	  }
	  
	  
	
}
