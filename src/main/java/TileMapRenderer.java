/*
 * Reads a tile map text file into three grids of tile numbers, draws the visible part of the base
 * and over layers from one tile sheet, and tests rectangles against the block grid. load must run
 * first, and setClip fixes the visible window in map pixels. The layer painting and the debug
 * paint turn that window into a cell range with firstCell and lastCell, while collides does the
 * same for each box it gets. unload and reset drop and reload only the tile image; release drops
 * everything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 地图（.map）的读取、绘制与碰撞。
//
// 地图文件：场景配置 map= 给出的带路径文件名（如 /map/m2.map），章节 contentImg=*.map、战斗 battleBack= 也可用。
// 用 AssetUtils.readTextFile 读取：UTF-8 文本，行以 \r\n 结尾；.map 文件按原样读取，
// 发布版也可改放同名 .bin 文件（每个字节减 10 保存，读取时加回 10）。
//   tile=tiles.png      图块图片，相对图片目录（load 的第二个参数；不给时为地图文件所在目录）；
//                       图块按格子从左到右、从上到下编号 1、2、3……
//   tileSize=16,16      图块宽,高（像素）
//   base:               地面层：每行一行格子的图块编号（k=n,n,n…），0 = 不画
//   1=1,1,1,1
//   2=1,2,2,1
//   end
//   over:               可选：盖在人物上面的一层（屋顶、树冠），同样格式，0 = 空
//   1=0,0,0,0
//   2=0,3,3,0
//   end
//   block:              可选：1 = 该格不能通过，同样格式
//   1=0,0,0,0
//   2=0,1,1,0
//   end
// 地图大小 = base 第一行的格数 × base 的行数，乘以图块大小即像素宽高。数字不能留空（空字段会被丢掉）。
public final class TileMapRenderer {
    // 地图像素宽高
    public short width;
    public short height;

    private short tileWidth;
    private short tileHeight;
    private short columns;
    private short rows;

    private short[][] baseLayer;
    private short[][] overLayer;
    private short[][] blockLayer;

    // 图块图片的完整路径，unload 后 reset 时按它重新读入
    private String tilePath;
    private Image tiles;

    // 可见区域（地图坐标）
    private short clipX;
    private short clipY;
    private short clipWidth;
    private short clipHeight;

    // 读取地图，图片目录取地图文件所在目录
    public final void load(String file) {
        // The directory keeps the trailing '/': "/map/m2.map" gives "/map/"; a name without '/'
        // gives an empty prefix.
        load(file, file.substring(0, file.lastIndexOf('/') + 1));
    }

    // 读取地图，图块图片在 imageDir 目录下
    public final void load(String file, String imageDir) {
        String text = AssetUtils.readTextFile(file);
        // An unreadable file leaves every field as it was.
        if (text == null) {
            return;
        }
        short[] size = AssetUtils.getConfigShorts(text, "tileSize");
        tileWidth = size[0];
        tileHeight = size[1];
        baseLayer = AssetUtils.readSectionShortRows(text, "base:", "end", "=");
        overLayer = AssetUtils.readSectionShortRows(text, "over:", "end", "=");
        blockLayer = AssetUtils.readSectionShortRows(text, "block:", "end", "=");
        // Size comes from base alone, e.g. 4 rows of 4 numbers with 16x16 tiles give 64x64 pixels;
        // a base section is needed because its first row is read. Other rows may differ in length,
        // since the loops stop at each row's own end.
        rows = (short) baseLayer.length;
        columns = (short) baseLayer[0].length;
        width = (short) (columns * tileWidth);
        height = (short) (rows * tileHeight);
        // The full path is kept so reset can load the image again after unload.
        tilePath = imageDir + AssetUtils.getConfigValue(text, "tile");
        tiles = AssetUtils.loadImage(tilePath);
    }

    // 设置可见区域（地图坐标）
    public final void setClip(int x, int y, int w, int h) {
        clipX = (short) x;
        clipY = (short) y;
        clipWidth = (short) w;
        clipHeight = (short) h;
    }

    // 画地面层：可见区域的左上角画在 (x, y)
    public final void paintBase(Graphics g, int x, int y) {
        paintLayer(g, baseLayer, x, y);
    }

    // 画盖在人物上面的一层，坐标同 paintBase
    public final void paintOverlay(Graphics g, int x, int y) {
        paintLayer(g, overLayer, x, y);
    }

    // 画出可见区域的所有层（整张地图转成图片时用）
    public final void paint(Graphics g, int x, int y) {
        paintLayer(g, baseLayer, x, y);
        paintLayer(g, overLayer, x, y);
    }

    // 调试：在地图坐标下框出可见区域内不能通过的格子
    public final void paint(Graphics g) {
        if (blockLayer == null) {
            return;
        }
        g.setColor(16711680);
        int c0 = firstCell(clipX, tileWidth);
        int c1 = lastCell(clipX + clipWidth, tileWidth, columns);
        int r0 = firstCell(clipY, tileHeight);
        int r1 = lastCell(clipY + clipHeight, tileHeight, rows);
        for (int r = r0; r <= r1 && r < blockLayer.length; r++) {
            for (int c = c0; c <= c1 && c < blockLayer[r].length; c++) {
                if (blockLayer[r][c] != 0) {
                    // Drawn in map pixels with no translation; drawRect covers w+1 pixels, so
                    // tileWidth-1 keeps each frame inside its cell.
                    g.drawRect(c * tileWidth, r * tileHeight, tileWidth - 1, tileHeight - 1);
                }
            }
        }
    }

    // boxes 为一个或多个矩形 (x, y, 宽, 高)，任何一个碰到不能通过的格子返回 true
    public final boolean collides(short[] boxes) {
        if (blockLayer == null) {
            return false;
        }
        // A trailing group of fewer than 4 numbers is skipped. E.g. box 20,5,10,10 on 16x16 tiles
        // checks only column 1, row 0.
        for (int i = 0; i + 3 < boxes.length; i += 4) {
            int c0 = firstCell(boxes[i], tileWidth);
            int c1 = lastCell(boxes[i] + boxes[i + 2], tileWidth, columns);
            int r0 = firstCell(boxes[i + 1], tileHeight);
            int r1 = lastCell(boxes[i + 1] + boxes[i + 3], tileHeight, rows);
            for (int r = r0; r <= r1 && r < blockLayer.length; r++) {
                for (int c = c0; c <= c1 && c < blockLayer[r].length; c++) {
                    if (blockLayer[r][c] != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 释放地图的全部数据
    public final void release() {
        // unload runs first so the tile image's slices leave the slice cache too.
        unload();
        tilePath = null;
        baseLayer = null;
        overLayer = null;
        blockLayer = null;
        width = 0;
        height = 0;
        columns = 0;
        rows = 0;
    }

    // 释放图片占用的内存，保留地图数据
    public final void unload() {
        if (tiles != null) {
            AssetUtils.imageSliceCache.remove(tiles);
            tiles = null;
        }
    }

    // 重新读入 unload 释放的图片
    public final void reset() {
        // Does nothing unless a map is loaded and its image has been released.
        if (tiles == null && tilePath != null) {
            tiles = AssetUtils.loadImage(tilePath);
        }
    }

    private void paintLayer(Graphics g, short[][] layer, int x, int y) {
        if (layer == null || tiles == null) {
            return;
        }
        int c0 = firstCell(clipX, tileWidth);
        int c1 = lastCell(clipX + clipWidth, tileWidth, columns);
        int r0 = firstCell(clipY, tileHeight);
        int r1 = lastCell(clipY + clipHeight, tileHeight, rows);
        // Moves map point (clipX, clipY) to (x, y); the translate at the end undoes exactly this,
        // restoring the caller's origin.
        g.translate(-clipX + x, -clipY + y);
        for (int r = r0; r <= r1 && r < layer.length; r++) {
            for (int c = c0; c <= c1 && c < layer[r].length; c++) {
                // Tile numbers start at 1, so number n draws grid tile n-1; 0 and negative numbers
                // draw nothing.
                if (layer[r][c] > 0) {
                    AssetUtils.drawGridTile(g, tiles, tileWidth, tileHeight, layer[r][c] - 1, c * tileWidth, r * tileHeight, 20, 0);
                }
            }
        }
        g.translate(clipX - x, clipY - y);
    }

    // 从像素位置 start 起的第一个格子
    private static int firstCell(int start, int cellSize) {
        // A negative start clamps to cell 0; start 40 with 16-pixel cells gives cell 2.
        return start <= 0 ? 0 : start / cellSize;
    }

    // 到像素位置 end（不含）为止的最后一个格子，count 为格子总数；end 不大于 0 时返回 -1
    private static int lastCell(int end, int cellSize, int count) {
        if (end <= 0) {
            return -1;
        }
        // end is exclusive: end 32 with 16-pixel cells gives cell 1, so a range ending on a border
        // leaves out the next cell; the result is capped at count-1.
        int cell = (end - 1) / cellSize;
        return cell >= count ? count - 1 : cell;
    }
}
