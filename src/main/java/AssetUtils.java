/*
 * Loads images and text from the jar, turns tagged text sections and key=value lines into strings
 * and number arrays, grows and shrinks arrays by copying, and draws digit strips, tile-sheet cells
 * and outlined text. Image loading runs loadImage → readImageBytes → readResourceBytes or
 * prepareImageBytes → Image.createImage, with path rewriting between .png and .gf along the way.
 * Text parsing runs extractSection → splitString on CRLF → parseIntSafe and its short and byte
 * forms. The one piece of shared state is imageSliceCache. When Config.cutImg is set, the drawing
 * helpers fill it so that each sheet Image instance is sliced once and the slices are reused on
 * later calls.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AssetUtils {
    /**
     * wrapText measures line widths with this font. fontHeight is read from it only once, when the
     * class loads, so assigning a new font later leaves fontHeight at the old height.
     */
    public static Font defaultFont = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    public static short fontHeight = (short) defaultFont.getHeight();
    /**
     * Maps a source sheet Image to the Image[] slices cut from it. Nothing in this class removes
     * entries, so the slices stay alive as long as the class does.
     */
    public static Hashtable imageSliceCache = new Hashtable();
    /**
     * These 16 bytes are put in front of decoded .gf and .ps data by prepareImageBytes, so packed
     * files hold the image bytes without this leading block.
     */
    private static final byte[] pngHeader = {
            -119,
            80,
            78,
            71,
            13,
            10,
            26,
            10,
            0,
            0,
            0,
            13,
            73,
            72,
            68,
            82
    };

    /**
     * Returns null for a null or empty path, or when no bytes can be read. An exception from
     * Image.createImage on undecodable bytes is not caught here.
     */
    public static Image loadImage(String resourcePath) {
        if (resourcePath == null || resourcePath.equals(""))
        {
            System.out.println("图片路径为空");
            return null;
        }
        Image image;
        byte[] imageBytes;
        if(Config.alowDebug)
        {
            // In debug builds the other extension is tried only when the named file is missing, so
            // a plain .png next to its packed .gf still wins.
            if (resourcePath.endsWith(".png") && !resourceExists(resourcePath))
            {
                resourcePath = resourcePath.substring(0,resourcePath.length()-4)+".gf";
            }else if (resourcePath.endsWith(".gf") && !resourceExists(resourcePath))
            {
                resourcePath = resourcePath.substring(0,resourcePath.length()-3)+".png";
            }
        }else
        {
            // Outside debug, a .png name is always read as .gf. For example "/ui/a.png" becomes
            // "/ui/a.gf". readImageBytes then leaves a .gf path as it is.
            if (resourcePath.endsWith(".png"))
            {
                resourcePath = resourcePath.substring(0,resourcePath.length()-4)+".gf";
            }
        }
        // The path is passed on without a leading slash check; readImageBytes adds the slash and
        // applies the same extension rules a second time.
        if ((imageBytes = readImageBytes(resourcePath)) == null) {
            return null;
        }

        image = Image.createImage(imageBytes, 0, imageBytes.length);
        return image;
    }

    // Undoes the byte shifting of packed images and puts the stripped PNG header back in front.
    private static byte[] prepareImageBytes(String path) {
        byte[] data;
        if ((data = readResourceBytes(path)) == null) {
            return null;
        }

        // Adding to a byte wraps modulo 256, so the shift undoes the packing even for values near
        // 127. For .ps the bytes at indices 7, 15, 23 and so on are changed; for .gf the bytes at
        // 0, 10, 20 and so on.
        if (path.toLowerCase().endsWith(".ps")) {
            for (int i = 7; i < data.length; i += 8) {
                data[i] += 5;
            }
        } else if (path.toLowerCase().endsWith(".gf")) {
            for (int i = 0; i < data.length; i += 10) {
                data[i] += 10;
            }
        }

        // A 100-byte packed file gives a 116-byte array, with the file's bytes starting at offset
        // 16. The decode loops above change the array that readResourceBytes returned, which is a
        // fresh copy read from the stream.
        byte[] imageBytes = new byte[data.length + 16];
        System.arraycopy(pngHeader, 0, imageBytes, 0, pngHeader.length);
        System.arraycopy(data, 0, imageBytes, 16, data.length);
        return imageBytes;
    }

    /**
     * The comparisons are strict, so rectangles that only share an edge don't count. For
     * (0,0,10,10) and (10,0,5,5), the test 10 < 0+10 fails and the result is false.
     */
    public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x2 < x1 + w1 && y2 < y1 + h1 && x2 + w2 > x1 && y2 + h2 > y1;
    }

    /**
     * Pieces are cut at each occurrence of the separator, and empty pieces are dropped. The result
     * is null for null arguments and also when no non-empty piece exists. For "a,,b," with "," the
     * pieces are "a" at 0, an empty piece at 2 that is skipped, and "b" at 3, giving ["a","b"].
     * The array grows by one copy per piece.
     */
    public static String[] splitString(String source, String separator) {
        if (source == null || separator == null)
        {
            return null;
        }
        String[] parts = null;
        int pos = 0;
        while (pos < source.length()) {
            int idx = source.indexOf(separator, pos);
            if (idx != -1) {
                if (!source.substring(pos, idx).equals("")) {
                    if (parts == null) {
                        parts = new String[1];
                    } else {
                        String[] tmp = new String[parts.length + 1];
                        System.arraycopy(parts, 0, tmp, 0, parts.length);
                        parts = tmp;
                    }
                    parts[parts.length - 1] = source.substring(pos, idx);
                }
                // Skips the whole separator, so multi-character separators such as "\r\n" work.
                pos = idx + separator.length();
                continue;
            }
            // No separator is left, so the rest of the string becomes the last piece unless it is
            // empty.
            if (!source.substring(pos).equals("")) {
                if (parts == null) {
                    parts = new String[1];
                } else {
                    String[] tmp = new String[parts.length + 1];
                    System.arraycopy(parts, 0, tmp, 0, parts.length);
                    parts = tmp;
                }
                parts[parts.length - 1] = source.substring(pos);
            }
            break;
        }
        return parts;
    }

    /**
     * Each value keeps its low 8 bits, so "200" becomes -56. The result is null when parseIntArray
     * returns null.
     */
    private static byte[] parseByteArray(String source, String separator) {
        int[] numbers;
        byte[] result = null;
        if ((numbers = parseIntArray(source, separator)) != null) {
            result = new byte[numbers.length];
            for (int i = 0; i < numbers.length; ++i) {
                result[i] = (byte) numbers[i];
            }
        }
        return result;
    }

    /**
     * Each value keeps its low 16 bits, so "70000" becomes 4464.
     */
    private static short[] parseShortArray(String source, String separator) {
        int[] numbers = parseIntArray(source, separator);
        short[] result = null;
        if (numbers != null) {
            result = new short[numbers.length];
            for (int i = 0; i < numbers.length; ++i) {
                result[i] = (short) numbers[i];
            }
        }
        return result;
    }

    /**
     * Returns null for null or empty text. Pieces are not trimmed, and any piece that parseIntSafe
     * cannot read becomes 0. So "1,0x1F,abc" gives {1,31,0}, and " 5" gives 0.
     */
    private static int[] parseIntArray(String source, String separator) {
        int[] result = null;
        if (source == null || source.equals("")) {
            return null;
        }
        String[] values = splitString(source, separator);
        if (values != null) {
            result = new int[values.length];
            for (int i = 0; i < values.length; ++i) {
                result[i] = AssetUtils.parseIntSafe(values[i]);
            }
        }
        return result;
    }

    /**
     * Wraps greedily one character at a time using defaultFont widths, with no regard for word
     * breaks. Returns null when maxWidth is not positive, and a single empty string for null or
     * empty text. Each line keeps at least one character, even when that character alone is wider
     * than maxWidth.
     */
    public static String[] wrapText(String source, int maxWidth) {
        String[] wrappedLines = null;
        if (maxWidth <= 0)
        {
            return null;
        }
        if (source == null || source.equals(""))
        {
            source = "";
            return new String[] {source};
        }else
        {
            StringBuffer lineBuffer = new StringBuffer("");
            for (int i = 0;i < source.length(); i++)
            {
                lineBuffer.append(source.charAt(i));
                // The length check keeps a lone over-wide character on its own line; without it
                // the loop would never move past that character.
                if (defaultFont.stringWidth(lineBuffer.toString()) > maxWidth && lineBuffer.length() > 1)
                {
                    lineBuffer.deleteCharAt(lineBuffer.length() - 1);
                    if (wrappedLines == null)
                    {
                        wrappedLines = new String[1];
                    }else
                    {
                        String[] lineTmp = new String[wrappedLines.length+1];
                        System.arraycopy(wrappedLines, 0, lineTmp, 0, wrappedLines.length);
                        wrappedLines = lineTmp;
                    }
                    wrappedLines[wrappedLines.length-1] = lineBuffer.toString();
                    lineBuffer.delete(0, lineBuffer.length());
                    // The character that overflowed was removed from the line, so stepping back
                    // makes the loop add it again as the first character of the next line. If "ab"
                    // fits and "abc" does not, "abcd" wraps to "ab" and "cd".
                    --i;
                }
            }
            // For non-empty text the buffer always holds the last line at this point, so this adds
            // it.
            if (lineBuffer.length() > 0)
            {
                if (wrappedLines == null)
                {
                    wrappedLines = new String[1];
                } else
                {
                    String[] tmp = new String[wrappedLines.length+1];
                    System.arraycopy(wrappedLines, 0, tmp, 0, wrappedLines.length);
                    wrappedLines = tmp;
                }
                wrappedLines[wrappedLines.length-1] = lineBuffer.toString();

            }
        }

        return wrappedLines;
    }

    /**
     * Splits on separator (dropping empty pieces), wraps each piece, and flattens the lines into
     * one array. Returns null when nothing comes out, for example for a null source or a maxWidth
     * of 0, because a null from wrapText is skipped.
     */
    public static String[] splitAndWrap(String source, String separator, int maxWidth) {
        String[] result = null;
        String[] lines = splitString(source, separator);
        Vector wrapped = new Vector();

        for (int i = 0; lines != null && i < lines.length; ++i)
        {
            String[] lineWrapped = wrapText(lines[i], maxWidth);

            for (int j = 0; lineWrapped != null && j < lineWrapped.length; ++j)
            {
                wrapped.addElement(lineWrapped[j]);
            }
        }

        if (wrapped.size() > 0)
        {
            result = new String[wrapped.size()];
            wrapped.copyInto(result);
        }

        return result;
    }

    /**
     * Draws with no gap between glyphs and no zero padding.
     */
    public static void drawNumber(Graphics g, int number, int x, int y, Image glyphs, int glyphWidth, int glyphHeight, int alignFlags) {
        drawNumberAligned(g, number, x, y, glyphs, glyphWidth, glyphHeight, 0, 0, alignFlags);
    }

    /**
     * The glyph sheet is one row of cells glyphWidth wide: digit d starts at x = d*glyphWidth, and
     * '-' is cell 10. With minDigits 3, the number 7 is drawn as "007".
     */
    private static void drawNumberAligned(Graphics g, int number, int x, int y, Image glyphs, int glyphWidth, int glyphHeight, int spacing, int minDigits, int alignFlags) {
        String digits = String.valueOf(number);
        if (minDigits > 1 && digits.length() < minDigits)
        {
            String pad = repeatString("0", minDigits - digits.length());
            digits = new StringBuffer().append(pad).append(digits).toString();
        }

        // Without slicing, each glyph is copied straight from the sheet with drawRegion, and
        // alignFlags is passed through as the anchor.
        if (!Config.cutImg)
        {
            for (int i = 0; i < digits.length(); ++i)
            {
                char ch = digits.charAt(i);
                // Subtracting '0' maps '0'..'9' to 0..9. The only other character
                // String.valueOf(int) can produce is '-', which gives -3.
                byte digit = (byte) (ch - 48);

                if (digit >= 0 && digit <= 9)
                {
                    // LEFT places glyph i at x + i*(glyphWidth+spacing).
                    if ((alignFlags & Graphics.LEFT) == Graphics.LEFT)
                    {
                        g.drawRegion(glyphs, digit * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + i * (glyphWidth + spacing), y, alignFlags);
                    } else if ((alignFlags & Graphics.RIGHT) == Graphics.RIGHT)
                    {
                        // With a RIGHT anchor the last glyph ends at x, and each earlier glyph is
                        // one step further left.
                        g.drawRegion(glyphs, digit * glyphWidth, 0, glyphWidth, glyphHeight, 0, x - (digits.length() - i - 1) * (glyphWidth + spacing), y, alignFlags);
                    } else if ((alignFlags & Graphics.HCENTER) == Graphics.HCENTER)
                    {
                        // For 3 glyphs with a step of 10, the offsets are i*10 - 10, that is -10,
                        // 0 and 10, so the middle glyph is centred on x.
                        g.drawRegion(glyphs, digit * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + i * (glyphWidth + spacing) - (digits.length() - 1) * (glyphWidth + spacing) / 2, y, alignFlags);
                    }
                } else if (digit == -3)
                {
                    // '-' is the glyph after the ten digits
                    if ((alignFlags & Graphics.LEFT) == Graphics.LEFT)
                    {
                        g.drawRegion(glyphs, 10 * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + i * (glyphWidth + spacing), y, alignFlags);
                    } else if ((alignFlags & Graphics.RIGHT) == Graphics.RIGHT)
                    {
                        g.drawRegion(glyphs, 10 * glyphWidth, 0, glyphWidth, glyphHeight, 0, x - (digits.length() - i - 1) * (glyphWidth + spacing), y, alignFlags);
                    } else if ((alignFlags & Graphics.HCENTER) == Graphics.HCENTER)
                    {
                        g.drawRegion(glyphs, 10 * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + i * (glyphWidth + spacing) - (digits.length() - 1) * (glyphWidth + spacing) / 2, y, alignFlags);
                    }
                }
            }
        }else
        {
            Image[] images = null;
            // The number of slices is the sheet width divided by glyphWidth, and any leftover
            // columns are ignored. The cache is keyed only by the sheet, so a later call on the
            // same sheet with a different glyphWidth reuses the first slicing.
            if (!imageSliceCache.containsKey(glyphs))
            {
                images = new Image[glyphs.getWidth() / glyphWidth];
                for (int i = 0; i < images.length; ++i) {
                    images[i] = Image.createImage(glyphs, i * glyphWidth, 0, glyphWidth, glyphHeight, 0);
                }
                imageSliceCache.put(glyphs, images);
                System.out.println("切割数字图片");
            } else {
                images = (Image[]) imageSliceCache.get(glyphs);
            }
            // glyphHeight only affects the slicing above; drawDigitImages does not forward it.
            drawDigitImages(g, number, x, y, images, glyphWidth, glyphHeight, alignFlags);
        }
    }

    private static void drawDigitImages(Graphics g, int number, int x, int y, Image[] glyphs, int glyphWidth, int glyphHeight, int alignFlags) {
        drawDigitImagesAligned(g, number, x, y, glyphs, glyphWidth, 0, 0, alignFlags);
    }

    /**
     * Each slice is drawn with a LEFT anchor, and its left edge is computed here; the horizontal
     * part of alignFlags only chooses the formula.
     */
    private static void drawDigitImagesAligned(Graphics g, int number, int x, int y, Image[] glyphs, int glyphWidth, int spacing, int minDigits, int alignFlags) {
        String digits = String.valueOf(number);
        if (minDigits > 1 && digits.length() < minDigits) {
            String pad = repeatString("0", minDigits - digits.length());
            digits = new StringBuffer().append(pad).append(digits).toString();
        }
        // Any vertical flag other than TOP or VCENTER, BASELINE included, becomes BOTTOM.
        int vAlign = ((alignFlags & Graphics.TOP) == Graphics.TOP) ? Graphics.TOP : ((alignFlags & Graphics.VCENTER) == Graphics.VCENTER) ? Graphics.VCENTER : Graphics.BOTTOM;

        for (int i = 0; i < digits.length(); ++i) {
            char ch = digits.charAt(i);
            byte digit = (byte) (ch - 48);
            if (digit >= 0 && digit <= 9)
            {
                if ((alignFlags & Graphics.LEFT) == Graphics.LEFT)
                {
                    g.drawImage(glyphs[digit], x + i * (glyphWidth + spacing), y, Graphics.LEFT | vAlign);
                } else if ((alignFlags & Graphics.RIGHT) == Graphics.RIGHT)
                {
                    // Left edges are placed at x-(n-i)*step, so with spacing 0 the last glyph's
                    // right edge lands on x.
                    g.drawImage(glyphs[digit], x - (digits.length() - i) * (glyphWidth + spacing), y, Graphics.LEFT | vAlign);
                } else if ((alignFlags & Graphics.HCENTER) == Graphics.HCENTER)
                {
                    // For 3 glyphs with a step of 10, the left edges are at -15, -5 and 5 from x,
                    // so the 30-pixel run spans x-15 to x+15.
                    g.drawImage(glyphs[digit], x + i * (glyphWidth + spacing) - digits.length() * (glyphWidth + spacing) / 2, y, Graphics.LEFT | vAlign);
                }
            } else if (digit == -3) {
                if ((alignFlags & Graphics.LEFT) == Graphics.LEFT)
                {
                    // Slice 10 exists only when the sheet is at least 11 glyphs wide; otherwise
                    // the array access throws, and nothing here catches it.
                    g.drawImage(glyphs[10], x + i * (glyphWidth + spacing), y, Graphics.LEFT | vAlign);
                } else if ((alignFlags & Graphics.RIGHT) == Graphics.RIGHT)
                {
                    g.drawImage(glyphs[10], x - (digits.length() - i) * (glyphWidth + spacing), y, Graphics.LEFT | vAlign);
                } else if ((alignFlags & Graphics.HCENTER) == Graphics.HCENTER)
                {
                    g.drawImage(glyphs[10], x + i * (glyphWidth + spacing) - digits.length() * (glyphWidth + spacing) / 2, y, Graphics.LEFT | vAlign);
                }
            }
        }
    }

    /**
     * Returns a new array one element shorter and leaves the input unchanged. Returns null for a
     * null input and for a one-element input, so removing the last remaining entry gives null
     * rather than an empty array.
     */
    public static String[] removeStringAt(String[] array, int index) {
        String[] updated = null;
        if (array != null && array.length != 1)
        {
            updated = new String[array.length - 1];
            if (index == 0)
            {
                System.arraycopy(array, 1, updated, 0, array.length - 1);
            } else if (index == array.length - 1)
            {
                System.arraycopy(array, 0, updated, 0, array.length - 1);
            } else
            {
                System.arraycopy(array, 0, updated, 0, index);
                System.arraycopy(array, index + 1, updated, index, array.length - index - 1);
            }
        }
        return updated;
    }

    /**
     * Removes only the first match. When there is no match, the same array comes back.
     * removeShortAt shifts the caller's array in place, so removing 2 from {1,2,3} returns {1,3}
     * and leaves the passed array as {1,3,3}.
     */
    public static short[] removeShortValue(short[] array, int value) {
        short[] updated = array;
        for (int i = 0; array != null && i < array.length; ++i)
        {
            if (array[i] == value)
            {
                updated = removeShortAt(array, i);
                break;
            }
        }
        return updated;
    }

    /**
     * Same rules as removeShortValue: first match only, the same array when there is no match,
     * null when the only element matched, and the passed array is shifted in place.
     */
    public static int[] removeIntValue(int[] array, int value) {
        int[] updated = array;
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value)
            {
                updated = removeIntAt(array, i);
                break;
            }
        }
        return updated;
    }

    private static int[] removeIntAt(int[] array, int index) {
        int[] updated = null;
        if (array != null && array.length != 1)
        {
            // Shifts the caller's array left over the removed slot before copying. The input's
            // last element is left duplicated.
            for (int i = index; i < array.length - 1; ++i)
            {
                array[i] = array[i + 1];
            }

            updated = new int[array.length - 1];
            System.arraycopy(array, 0, updated, 0, array.length - 1);
        }
        return updated;
    }

    private static short[] removeShortAt(short[] array, int index) {
        short[] updated = null;
        if (array != null && array.length != 1)
        {
            for (int i = index; i < array.length - 1; ++i)
            {
                array[i] = array[i + 1];
            }

            updated = new short[array.length - 1];
            System.arraycopy(array, 0, updated, 0, array.length - 1);
        }

        return updated;
    }

    /**
     * Like removeIntAt: the input is shifted in place, and the result is null for a null or
     * one-element input.
     */
    public static byte[] removeByteAt(byte[] array, int index) {
        byte[] updated = null;
        if (array != null && array.length != 1)
        {
            for (int i = index; i < array.length - 1; ++i)
            {
                array[i] = array[i + 1];
            }

            updated = new byte[array.length - 1];
            System.arraycopy(array, 0, updated, 0, array.length - 1);
        }
        return updated;
    }

    /**
     * Moves row references, not row contents. The input keeps the same row object in its last two
     * slots.
     */
    public static short[][] removeShortRowAt(short[][] rows, int index) {
        short[][] updated = null;
        if (rows != null && rows.length != 1)
        {
            for (int i = index; i < rows.length - 1; ++i)
            {
                rows[i] = rows[i + 1];
            }

            updated = new short[rows.length - 1][];
            System.arraycopy(rows, 0, updated, 0, rows.length - 1);
        }

        return updated;
    }

    /**
     * A null array counts as empty. A new array is always returned and the input is not changed.
     */
    public static int[] appendInt(int[] array, int value) {
        if (array == null) {
            int[] newArray = new int[1];
            newArray[0] = value;
            return newArray;
        }

        int[] updated = new int[array.length + 1];
        System.arraycopy(array, 0, updated, 0, array.length);
        updated[updated.length - 1] = value;
        return updated;
    }

    /**
     * The value is truncated to 16 bits, so 70000 is stored as 4464.
     */
    public static short[] appendShort(short[] array, int value) {
        if (array == null) {
            short[] newArray = new short[1];
            newArray[0] = (short) value;
            return newArray;
        }

        short[] updated = new short[array.length + 1];
        System.arraycopy(array, 0, updated, 0, array.length);
        updated[updated.length - 1] = (short) value;
        return updated;
    }

    /**
     * The value is truncated to 8 bits, so 200 is stored as -56.
     */
    public static byte[] appendByte(byte[] array, int value) {
        if (array == null) {
            byte[] newArray = new byte[1];
            newArray[0] = (byte) value;
            return newArray;
        }

        byte[] updated = new byte[array.length + 1];
        System.arraycopy(array, 0, updated, 0, array.length);
        updated[updated.length - 1] = (byte) value;
        return updated;
    }

    public static String[] appendString(String[] array, String value) {
        if (array == null) {
            String[] newArray = new String[1];
            newArray[0] = value;
            return newArray;
        }

        String[] updated = new String[array.length + 1];
        System.arraycopy(array, 0, updated, 0, array.length);
        updated[updated.length - 1] = value;
        return updated;
    }

    /**
     * Returns null for an empty path, a missing file, or bytes that cannot be turned into a
     * string. For example, with debug on and "/data/a.txt" missing, "/data/a.bin" is read, shifted
     * up by 10 per byte, and decoded as UTF-8.
     */
    public static String readTextFile(String resourcePath) {
        if (resourcePath == null || resourcePath.equals(""))
        {
            return null;
        }
        String text = null;
        byte[] data = null;

        if (Config.alowDebug || resourcePath.endsWith("config.txt"))
        {
            if (resourcePath.endsWith(".txt") && !resourceExists(resourcePath))
            {
                resourcePath = resourcePath.substring(0,resourcePath.length()-4)+".bin";
            }else if (resourcePath.endsWith(".bin") && !resourceExists(resourcePath))
            {
                resourcePath = resourcePath.substring(0,resourcePath.length()-4)+".txt";
            }
        }else if (resourcePath.endsWith(".txt"))
        {
            resourcePath = resourcePath.substring(0,resourcePath.length()-4)+".bin";
        }
        System.out.println("准备读取文件" + resourcePath);
        if ((data = readResourceBytes(resourcePath)) == null)
        {
            System.out.println(resourcePath + "文件不存在");
            if (resourcePath.toLowerCase().endsWith(".bin"))
            {
                System.out.println(resourcePath + "文件不存在");
                return null;
            }else
            {
                // If a non-.bin read fails, it is retried with the extension after the last '.'
                // replaced by .bin. A name whose only dot is at index 0, or that has no dot, is
                // retried unchanged.
                int dotPos = resourcePath.lastIndexOf(46);
                if (dotPos > 0) {
                    resourcePath = resourcePath.substring(0, dotPos) + ".bin";
                }
                data = readResourceBytes(resourcePath);
            }
        }

        if (data == null)
        {
            System.out.println(resourcePath + "文件不存在");
            return null;
        }else
        {
            // .bin files store every byte shifted down by 10
            if (resourcePath.toLowerCase().endsWith(".bin"))
            {
                // Adding to a byte wraps modulo 256, so the shift reverses exactly.
                for (int i = 0; i < data.length; ++i)
                {
                    data[i] += 10;
                }
            }
            try
            {
                text = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e1)
            {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Lines are split only on "\r\n", so a section that uses bare "\n" comes back as one line.
     * Empty lines are dropped.
     */
    public static String[] readSectionLines(String source, String startTag, String endTag) {
        String section = null;
        if ((section = extractSection(source, startTag, endTag)) == null)
        {
            return null;
        }
        String[] lines;
        lines = splitString(section, "\r\n");
        return lines;
    }

    /**
     * Each line that contains keyTag is replaced by the text after its first keyTag, up to
     * valueEndTag if that is found, or to the end of the line if not. Lines without keyTag are
     * kept as they are. For "name=Bob;" with keyTag "name=" and valueEndTag ";", the value is
     * "Bob".
     */
    public static String[] readSectionValuesBounded(String source, String startTag, String endTag, String keyTag, String valueEndTag) {
        String section = null;
        if ((section = extractSection(source, startTag, endTag)) == null)
        {
            return null;
        } else
        {
            String[] lines = splitString(section, "\r\n");

            for (int i = 0; lines != null && i < lines.length; ++i)
            {
                if (lines[i].indexOf(keyTag) != -1)
                {
                    int keyPos = lines[i].indexOf(keyTag);
                    if (valueEndTag != null)
                    {
                        // The end tag is searched for from the start of keyTag, not from its end.
                        int endPos = lines[i].indexOf(valueEndTag, keyPos);
                        if (endPos != -1)
                        {
                            lines[i] = lines[i].substring(keyPos + keyTag.length(), endPos);
                        } else
                        {
                            lines[i] = lines[i].substring(keyPos + keyTag.length());
                        }
                    } else
                    {
                        lines[i] = lines[i].substring(keyPos + keyTag.length());
                    }
                }
            }

            return lines;
        }
    }

    public static String[] readSectionValues(String source, String startTag, String endTag, String keyTag) {
        return readSectionValuesBounded(source, startTag, endTag, keyTag, null);
    }

    /**
     * Values keep their low 8 bits after parsing as int, so 300 becomes 44.
     */
    public static byte[] readSectionBytes(String source, String startTag, String endTag, String keyTag) {
        int[] values;
        byte[] output = null;
        if ((values = readSectionInts(source, startTag, endTag, keyTag)) != null)
        {
            output = new byte[values.length];
            for (int i = 0; i < values.length; ++i)
            {
                output[i] = (byte) values[i];
            }
        }

        return output;
    }

    public static short[] readSectionShorts(String source, String startTag, String endTag, String keyTag) {
        int[] values;
        short[] output = null;
        if ((values = readSectionInts(source, startTag, endTag, keyTag)) != null) {
            output = new short[values.length];
            for (int i = 0; i < values.length; ++i) {
                output[i] = (short) values[i];
            }
        }
        return output;
    }

    /**
     * Gives one int per non-empty line. When a line holds keyTag, only the text after the first
     * keyTag is parsed; a line without it is parsed whole. For a section "hp=10\r\nmp=0x20" with
     * keyTag "=", the result is {10,32}. Returns null when the section is missing or has no
     * non-empty lines.
     */
    public static int[] readSectionInts(String source, String startTag, String endTag, String keyTag) {
        String section = null;
        int[] output = null;
        if ((section = extractSection(source, startTag, endTag)) == null)
        {
            return null;
        } else {
            String[] lines;
            if ((lines = splitString(section, "\r\n")) != null) {
                output = new int[lines.length];
                for (int i = 0; lines != null && i < lines.length; ++i) {
                    int keyPos = -1;
                    if (keyTag != null)
                    {
                        // Without a keyTag, keyPos stays -1, so every line is parsed whole.
                        keyPos = lines[i].indexOf(keyTag);
                    }
                    if (keyPos != -1)
                    {
                        String numberPart = lines[i].substring(keyPos + keyTag.length());
                        try
                        {
                            output[i] = AssetUtils.parseIntSafe(numberPart);
                        } catch (Exception e) {
                            output[i] = 0;
                        }
                    } else
                    {
                        try {
                            output[i] = AssetUtils.parseIntSafe(lines[i]);
                        } catch (Exception e1) {
                            output[i] = 0;
                        }
                    }
                }
            }
            return output;
        }
    }

    /**
     * Each line of the section is parsed as one whole number.
     */
    public static int[] readSectionIntsPlain(String source, String startTag, String endTag) {
        return readSectionInts(source, startTag, endTag, null);
    }

    /**
     * Each line becomes one byte, and no key prefix is stripped.
     */
    public static byte[] readSectionBytesPlain(String source, String startTag, String endTag) {
        return readSectionBytes(source, startTag, endTag, null);
    }

    /**
     * Each line becomes one comma-separated byte row. For example "r=1,2,3" with keyTag "=" gives
     * {1,2,3}. A line that is empty after the key gives a null row, because parseIntArray returns
     * null for empty text.
     */
    public static byte[][] readSectionByteRows(String source, String startTag, String endTag, String keyTag) {
        String section = null;
        byte[][] rows = null;
        if ((section = extractSection(source, startTag, endTag)) == null) {
            return (byte[][]) null;
        } else {
            String[] lines;
            if ((lines = splitString(section, "\r\n")) != null) {
                rows = new byte[lines.length][];
                for (int i = 0; lines != null && i < lines.length; ++i) {
                    if (keyTag != null) {
                        int keyPos = lines[i].indexOf(keyTag);
                        if (keyPos == -1) {
                            rows[i] = parseByteArray(lines[i], ",");
                            continue;
                        }
                        // Only the text after the first keyTag is kept. A line without keyTag is
                        // split whole, as the branch above shows.
                        lines[i] = lines[i].substring(keyPos + keyTag.length());
                    }
                    rows[i] = parseByteArray(lines[i], ",");
                }
            }
            return rows;
        }
    }

    /**
     * Like readSectionByteRows, but the values keep 16 bits.
     */
    public static short[][] readSectionShortRows(String source, String startTag, String endTag, String keyTag) {
        String section = null;
        short[][] rows = null;
        if ((section = extractSection(source, startTag, endTag)) == null) {
            return (short[][]) null;
        } else {
            String[] lines;
            if ((lines = splitString(section, "\r\n")) != null) {
                rows = new short[lines.length][];
                for (int i = 0; lines != null && i < lines.length; ++i) {
                    if (keyTag != null) {
                        int keyPos = lines[i].indexOf(keyTag);
                        if (keyPos == -1) {
                            rows[i] = parseShortArray(lines[i], ",");
                            continue;
                        }
                        lines[i] = lines[i].substring(keyPos + keyTag.length());
                    }
                    rows[i] = parseShortArray(lines[i], ",");
                }
            }
            return rows;
        }
    }

    /**
     * The cells are not trimmed, and empty cells are dropped by splitString, so "a,,b" gives
     * {"a","b"}.
     */
    public static String[][] readSectionStringRows(String source, String startTag, String endTag, String keyTag) {
        String section = null;
        String[][] rows = null;
        if ((section = extractSection(source, startTag, endTag)) == null) {
            return (String[][]) null;
        } else {
            String[] lines;
            if ((lines = splitString(section, "\r\n")) != null) {
                rows = new String[lines.length][];
                for (int i = 0; lines != null && i < lines.length; ++i) {
                    if (keyTag != null) {
                        int keyPos = lines[i].indexOf(keyTag);
                        if (keyPos == -1) {
                            rows[i] = splitString(lines[i], ",");
                            continue;
                        }
                        lines[i] = lines[i].substring(keyPos + keyTag.length());
                    }
                    rows[i] = splitString(lines[i], ",");
                }
            }
            return rows;
        }
    }

    /**
     * Returns the text strictly between the first startTag and the next endTag. A null startTag
     * means from the beginning, and a null endTag means to the end. For "[a]x[/a]" with tags "[a]"
     * and "[/a]", startPos is 0 and endPos is 4, giving "x". Returns null for empty source, a
     * missing startTag, or no endTag after it.
     */
    public static String extractSection(String source, String startTag, String endTag) {
        if (source == null || source.equals(""))
        {
            return null;
        }else
        {
            String section = null;
            int startPos = 0;
            if (startTag != null)
            {
                startPos = source.indexOf(startTag);
            }

            if (startPos > -1)
            {
                if (endTag == null)
                {
                    if (startTag != null)
                    {
                        section = source.substring(startPos + startTag.length());
                    } else
                    {
                        section = source;
                    }
                    return section;
                }

                int endPos;
                // The end tag is searched for from the start of startTag, not from its end.
                if ((endPos = source.indexOf(endTag, startPos)) > -1)
                {
                    if (startTag != null)
                    {
                        section = source.substring(startPos + startTag.length(), endPos);
                    } else {
                        section = source.substring(0, endPos);
                    }
                    return section;
                }
            }
        }
        return null;
    }

    /**
     * Returns the rest of the first line that begins with exactly key + "=". The value is not
     * trimmed, the match is case-sensitive, and lines are split on "\r\n" only. In
     * "w=10\r\nwidth=20" the key "width" gives "20", because "w=" matches only the key "w".
     * Returns null when no line matches.
     */
    public static String getConfigValue(String source, String key) {
        if (source == null ||
                key == null ||
                source.equals("") ||
                key.equals(""))
        {
            return null;
        } else {
            String value = null;
            String[] lines = splitString(source, "\r\n");
            for (int i = 0; lines != null && i < lines.length; ++i) {
                if (lines[i] != null &&
                        !lines[i].equals("") &&
                        lines[i].startsWith(new StringBuffer()
                                .append(key)
                                .append("=")
                                .toString())) {
                    // The value starts right after the '='. A line "key=" gives an empty string,
                    // not null.
                    value = lines[i].substring(new StringBuffer()
                            .append(key)
                            .append("=")
                            .toString().length());
                    break;
                }
            }
            return value;
        }
    }

    /**
     * A missing key passes null to parseIntSafe, which returns 0. So a missing key and a value of
     * 0 look the same.
     */
    public static int getConfigInt(String source, String key) {
        return AssetUtils.parseIntSafe(getConfigValue(source, key));
    }

    public static short getConfigShort(String source, String key) {
        return AssetUtils.parseShortSafe(getConfigValue(source, key));
    }

    public static byte getConfigByte(String source, String key) {
        return AssetUtils.parseByteSafe(getConfigValue(source, key));
    }

    /**
     * True for any non-zero byte. Text such as "true", or values outside -128..127 such as "300",
     * parse to 0 and give false.
     */
    public static boolean getConfigBoolean(String source, String key) {
        byte value = AssetUtils.parseByteSafe(getConfigValue(source, key));
        return value != 0;
    }

    /**
     * Returns null when the key is missing or has an empty value.
     */
    public static short[] getConfigShorts(String source, String key) {
        return parseShortArray(getConfigValue(source, key), ",");
    }

    public static byte[] getConfigBytes(String source, String key) {
        return parseByteArray(getConfigValue(source, key), ",");
    }

    /**
     * Values are split on commas, and empty pieces are dropped.
     */
    public static String[] getConfigStrings(String source, String key) {
        return splitString(getConfigValue(source, key), ",");
    }

    /**
     * A null array contains nothing.
     */
    public static boolean containsInt(int[] values, int target) {
        for (int i = 0; values != null && i < values.length; ++i) {
            if (values[i] == target) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsShort(short[] values, int target) {
        for (int i = 0; values != null && i < values.length; ++i) {
            if (values[i] == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * target is compared after the byte is widened to int, so a target outside -128..127 such as
     * 200 never matches.
     */
    public static boolean containsByte(byte[] values, int target) {
        for (int i = 0; values != null && i < values.length; ++i) {
            if (values[i] == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the map into a new TileMapRenderer, paints it once at the origin into a new mutable
     * image of the renderer's width and height, and returns that image. Exceptions from loading or
     * from creating the image are not caught here.
     */
    public static Image loadMapImage(String mapResourcePath) {
        if (mapResourcePath == null || mapResourcePath.equals("")) {
            System.out.println("getImageByMap参数为null");
            return null;
        }
        TileMapRenderer mapRenderer;
        mapRenderer = new TileMapRenderer();
        mapRenderer.load(mapResourcePath);

        Image mapImage;
        Graphics gc = (mapImage = Image.createImage(mapRenderer.width, mapRenderer.height)).getGraphics();
        mapRenderer.setClip(0, 0, mapRenderer.width, mapRenderer.height);
        mapRenderer.paint(gc, 0, 0);
        return mapImage;
    }

    /**
     * Draws four 1-pixel orthogonal copies in shadowColor, then the text on top. The Graphics is
     * left set to textColor.
     */
    public static void drawStringShadow(Graphics g, String text, int x, int y, int textColor, int shadowColor, int anchor) {
        g.setColor(shadowColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws all eight neighbouring copies, diagonals included, before the text, so the outline is
     * closed at the corners. The text is drawn last so it stays on top.
     */
    public static void drawStringBordered(Graphics g, String text, int x, int y, int textColor, int borderColor, int anchor) {
        g.setColor(borderColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * A "0x" or "0X" prefix is read as hex, anything else as decimal. Any failure gives 0,
     * including null input, "-0x10" and "0xFFFFFFFF" (which overflows int).
     */
    public static int parseIntSafe(String value) {
        int result = 0;
        try {
            if (value.startsWith("0x") || value.startsWith("0X")) {
                result = Integer.parseInt(value.substring(2), 16);
            } else {
                result = Integer.parseInt(value);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Values outside the short range give 0, so "0x8000" gives 0.
     */
    private static short parseShortSafe(String value) {
        short result = 0;
        try {
            if (value.startsWith("0x") || value.startsWith("0X")) {
                result = Short.parseShort(value.substring(2), 16);
            } else {
                result = Short.parseShort(value);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Values outside -128..127 give 0, so "0xFF" gives 0 rather than -1.
     */
    private static byte parseByteSafe(String value) {
        byte result = 0;
        try {
            if (value.startsWith("0x") || value.startsWith("0X")) {
                result = Byte.parseByte(value.substring(2), 16);
            } else {
                result = Byte.parseByte(value);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Cells are numbered row by row across the sheet. For a 64x32 sheet with 16x16 tiles there are
     * 4 columns, and index 5 is row 1, column 1, with its source at (16,16). All exceptions are
     * swallowed, so bad input draws nothing.
     */
    public static void drawGridTile(Graphics g, Image image, int tileWidth, int tileHeight, int index, int x, int y, int alignFlags, int flip) {
        try {
            if (!Config.cutImg)
            {
                int imgW = image.getWidth();
                int imgH = image.getHeight();
                int columns = imgW / tileWidth;
                int rows = imgH / tileHeight;
                int tileY = index / columns;
                int tileX = index % columns;

                // Out-of-range indices are skipped without drawing.
                if (tileY < rows && tileX < columns)
                {
                    g.drawRegion(image, tileX * tileWidth, tileY * tileHeight, tileWidth, tileHeight, flip, x, y, alignFlags);
                }
                return;
            }else
            {
                Image[] images = null;
                if (!imageSliceCache.containsKey(image))
                {
                    // The count is evaluated left to right as ((w/tileWidth)*h)/tileHeight. For a
                    // 64x32 sheet with 16x16 tiles that is (4*32)/16 = 8 slices.
                    images = new Image[image.getWidth() / tileWidth * image.getHeight() / tileHeight];
                    int imgW = image.getWidth();
                    for (int i = 0; i < images.length; ++i)
                    {
                        int columns = imgW / tileWidth;
                        int tileY = i / columns;
                        // The flip is baked into each cached slice, and the cache is keyed only by
                        // the sheet. A later call with a different flip or tile size reuses the
                        // first call's slices.
                        images[i] = Image.createImage(image, i % columns * tileWidth, tileY * tileHeight, tileWidth, tileHeight, flip);
                    }
                    imageSliceCache.put(image, images);
                    System.out.println("切割图标图片");
                } else
                {
                    images = (Image[]) imageSliceCache.get(image);
                }
                drawFrame(g, images, index, x, y, alignFlags);
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Any exception, such as an out-of-range index or a null slot, is swallowed, so nothing is
     * drawn.
     */
    private static void drawFrame(Graphics g, Image[] frames, int index, int x, int y, int alignFlags) {
        try
        {
            g.drawImage(frames[index], x, y, alignFlags);
        } catch (Exception e)
        {
        }
    }

    /**
     * Draws a row of 1-based cell indices. Only the LEFT and RIGHT flags are handled, so HCENTER
     * alone draws nothing.
     */
    public static void drawTileRow(Graphics g, Image image, int tileWidth, int tileHeight, short[] indices, int x, int y, int spacing, int alignFlags) {
        for (int i = 0; indices != null && i < indices.length; ++i)
        {
            if ((alignFlags & Graphics.LEFT) == Graphics.LEFT)
            {
                // Subtracting 1 makes the stored 1-based indices 0-based before they reach
                // drawGridTile.
                drawGridTile(g, image, tileWidth, tileHeight, indices[i] - 1, x + i * (tileWidth + spacing), y, alignFlags, 0);
            } else if ((alignFlags & Graphics.RIGHT) == Graphics.RIGHT)
            {
                // With RIGHT the last tile is anchored at x, and the earlier tiles step left from
                // it.
                drawGridTile(g, image, tileWidth, tileHeight, indices[i] - 1, x - (indices.length - 1 - i) * (tileWidth + spacing), y, alignFlags, 0);
            }
        }
    }

    public static byte[] readImageBytes(String resourcePath) {
        if (resourcePath == null || resourcePath.equals("")) {
            return null;
        } else {
            byte[] data = null;
            String normalizedPath = null;
            normalizedPath = resourcePath;
            // A leading slash makes Class.getResourceAsStream treat the name as an absolute jar
            // path.
            if (!resourcePath.startsWith("/")) {
                normalizedPath = new StringBuffer().append("/").append(resourcePath).toString();
            }

            String fileName = normalizedPath.substring(normalizedPath.lastIndexOf(47) + 1);

            if (Config.alowDebug) {
                if (normalizedPath.endsWith(".png") && !resourceExists(normalizedPath)) {
                    normalizedPath = new StringBuffer().append(normalizedPath.substring(0, normalizedPath.length() - 4)).append(".gf").toString();
                } else if (normalizedPath.endsWith(".gf") && !resourceExists(normalizedPath)) {
                    normalizedPath = new StringBuffer().append(normalizedPath.substring(0, normalizedPath.length() - 3)).append(".png").toString();
                }
            } else if (normalizedPath.endsWith(".png")) {
                normalizedPath = new StringBuffer().append(normalizedPath.substring(0, normalizedPath.length() - 4)).append(".gf").toString();
            }

            try {
                // The extension test here ignores case, but the rewriting above matches only
                // lowercase ".png" and ".gf", so "A.PNG" is read raw as it is.
                if (normalizedPath.toLowerCase().endsWith(".png") || normalizedPath.toLowerCase().endsWith(".jpg")) {
                    data = readResourceBytes(normalizedPath);
                } else if (normalizedPath.toLowerCase().endsWith(".gf") || normalizedPath.toLowerCase().endsWith(".ps")) {
                    data = prepareImageBytes(normalizedPath);
                } else {
                    System.out.println(new StringBuffer().append("不支持读取的文件格式").append(normalizedPath).toString());
                    return null;
                }

                if (data == null) {
                    System.out.println(new StringBuffer().append("图片").append(normalizedPath).append("未取到").toString());
                    return data;
                } else {
                    return data;
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("图片").append(normalizedPath).append("未取到").toString());
                return null;
            }
        }
    }

    public static byte[] readResourceBytes(String resourcePath) {
        if (resourcePath == null || resourcePath.equals(""))
        {
            return null;
        }else
        {
            byte[] output = null;
            InputStream stream = null;
            try {
                // An instance is created only to obtain the Class used for the lookup. A missing
                // resource leaves output null.
                if ((stream = new AssetUtils().getClass().getResourceAsStream(resourcePath)) != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read = 0;
                    // The stream is read in 4 KB chunks until end of stream, because the resource
                    // size is not known in advance.
                    while ((read = stream.read(buffer)) != -1) {
                        baos.write(buffer, 0, read);
                    }
                    output = baos.toByteArray();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return output;
        }
    }

    /**
     * Joins the elements with commas. A null array gives "", and null elements appear as "null".
     * getConfigStrings reverses it only when no element is empty or contains a comma.
     */
    public static String joinStrings(String[] array) {
        StringBuffer result = new StringBuffer("");
        for (int i = 0; array != null && i < array.length; ++i) {
            if (i > 0) {
                result.append(",");
            }
            result.append(array[i]);
        }
        return result.toString();
    }

    /**
     * For example {1,-2} gives "1,-2", and a null array gives "".
     */
    public static String joinShorts(short[] array) {
        StringBuffer result = new StringBuffer("");
        for (int i = 0; array != null && i < array.length; ++i) {
            if (i > 0) {
                result.append(",");
            }
            result.append(array[i]);
        }
        return result.toString();
    }

    /**
     * A count of zero or less gives "".
     */
    private static String repeatString(String token, int count) {
        StringBuffer repeated = new StringBuffer("");

        for (int i = 0; i < count; ++i) {
            repeated.append(token);
        }
        return repeated.toString();
    }

    /**
     * Opens the resource only to test that it exists, then closes it, so each call costs one
     * stream open. In debug builds both loadImage and readImageBytes may call it for the same
     * image.
     */
    private static boolean resourceExists(String resourcePath) {
        InputStream stream = null;
        try {
            if ((stream = new AssetUtils().getClass().getResourceAsStream(resourcePath)) != null)
            {
                return true;
            }
        } catch (Exception ex)
        {
            return false;
        } finally {
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
