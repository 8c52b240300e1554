import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 图片精灵类，继承自 UI 元素，用于显示图片精灵和提供碰撞边界
public final class ImageSprite extends UiElement {
    // 精灵图片
    private Image image;

    public short boxId;

    public byte state;

    public byte[] items;

    public byte[] equips;

    public byte boxType;

    public short money;

    // 绘制用边界框 [x, y, width, height]
    private short[] drawBox;

    // 碰撞盒 [x, y, width, height]
    public short[] hitBox;

    // 构造函数：根据图片创建精灵，宽度取图片宽度的一半
    // @param img 精灵图片
    public ImageSprite(Image img) {
        this.image = img;
        // The image holds two frames side by side, and state chooses which one is drawn. For
        // example, a 32x24 image gives width 16, drawBox {-8, -24, 16, 24} and hitBox {-8, -12,
        // 16, 12}.
        width = (short) (img.getWidth() / 2);
        // With an odd height, height / 2 truncates; for example, 25 gives a 12-row hit box
        // covering only the bottom 12 rows.
        height = (short) img.getHeight();
        // 初始化绘制边界：以精灵底部中心为基准
        drawBox = new short[]{
                (short) (-this.width / 2), (short) (-this.height), this.width, this.height
        };
        // 初始化碰撞盒：底部一半用于碰撞检测
        hitBox = new short[]{
                (short) (-this.width / 2), (short) (-(this.height / 2)), this.width, (short) (this.height / 2)
        };
    }

    // 构造函数：根据宽高创建精灵
    // @param width 精灵宽度
    // @param height 精灵高度
    public ImageSprite(int width, int height) {
        // This form leaves image null, so paint draws nothing and the sprite only supplies bounds
        // and a hit box.
        this.width = (short) width;
        this.height = (short) height;
        // 初始化绘制边界：以精灵底部中心为基准
        drawBox = new short[]{
                (short) (-this.width / 2), (short) (-this.height), this.width, this.height
        };
        // 初始化碰撞盒：底部一半用于碰撞检测
        hitBox = new short[]{
                (short) (-this.width / 2), (short) (-(this.height / 2)), this.width, (short) (this.height / 2)
        };
    }

    // 设置状态：0 = 未打开，1 = 已打开（即画出的帧）
    public final void setState(int a) {
        // The argument is narrowed to a byte; it is used as the frame index, so only 0 and 1
        // select an existing frame.
        state = (byte) a;
    }

    // 绘制精灵
    // @param g Graphics 绘图对象
    public final void paint(Graphics g) {
        // 检查可见性和图片是否有效
        if (!this.visible || this.image == null) {
            return;
        }
        AssetUtils.drawGridTile(g, this.image, this.width, this.height,
                this.state, this.x, this.y, 33, 0);
    }

    // 获取碰撞边界，帧参数未使用
    // @return 碰撞边界数组 [x, y, width, height]
    public final short[] getFrameBounds(int frameIndex) {
        // 返回当前位置的碰撞盒
        return new short[]{
                (short) (this.x + this.hitBox[0]), (short) (this.y + this.hitBox[1]),
                this.hitBox[2], this.hitBox[3]
        };
    }

    // 获取精灵的绘制边界
    // @return 绘制边界数组 [x, y, width, height]
    public final short[] getBounds() {
        // This returns the stored array itself, so a caller that changes it changes this sprite's
        // bounds.
        return this.drawBox;
    }

    // 绘制碰撞盒
    // @param g Graphics 绘图对象
    public final void drawOverlay(Graphics g) {
        g.drawRect(this.x + this.hitBox[0], this.y + this.hitBox[1],
                this.hitBox[2], this.hitBox[3]);
    }
}
