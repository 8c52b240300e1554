/*
 * Draws a two-frame door or gate image and reports where it blocks movement. The image holds its
 * closed and open frames side by side, so width is half the image and state chooses the frame. The
 * point x, y is the bottom centre. getFrameBounds adds hitOffset to the current position on each
 * call, while getBounds returns the fixed drawing extent relative to that point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 图片精灵类，继承自UI元素
public final class FrameSprite extends UiElement {
    // 精灵图片
    private Image image;

    public short doorId;

    public byte state;

    public static byte CLOSED = 0;

    public static byte OPEN = 1;

    public short gateId;

    // 由 getBounds 返回的边界
    private short[] hitBox;

    // 相对于精灵坐标的碰撞框 [x, y, 宽, 高]
    public short[] hitOffset;

    // 机关门(层4)或栅门(层5)：图片左右两帧(关|开)，底部中心对准(x, y)
    public FrameSprite(Image image, short[] hitOffset) {
        this.image = image;
        this.hitOffset = hitOffset;
        this.width = (short) (image.getWidth() / 2);
        this.height = (short) image.getHeight();
        this.hitBox = new short[]{(short) (-this.width / 2), (short) -this.height, this.width, this.height};
    }

    // 绘制精灵图片（仅在可见且图片存在时）
    public final void paint(Graphics g) {
        if (!this.visible || this.image == null) {
            return;
        }
        // Anchor 33 is Graphics.HCENTER|BOTTOM, matching the bottom-centre origin. State 0 or 1
        // picks the left or right cell.
        AssetUtils.drawGridTile(g, this.image, this.width, this.height, this.state, this.x, this.y, 33, 0);
    }

    // 获取碰撞框在当前位置的坐标和尺寸，帧参数未使用
    public final short[] getFrameBounds(int frame) {
        if (this.layer == 5 && this.state == OPEN) {
            return null; // 打开的栅门不挡路
        }
        return new short[]{
                (short) (this.x + this.hitOffset[0]),
                (short) (this.y + this.hitOffset[1]),
                this.hitOffset[2],
                this.hitOffset[3]
        };
    }

    // 获取边界数组
    public final short[] getBounds() {
        return this.hitBox;
    }

    // 绘制碰撞框
    public final void drawOverlay(Graphics g) {
        g.drawRect(this.x + this.hitOffset[0], this.y + this.hitOffset[1], this.hitOffset[2], this.hitOffset[3]);
    }
}
