/*
 * Decides which soft-key buttons to draw from a static mode bitmask and maps touches onto the same
 * rectangles, so paint and hitTest agree through getButtonBounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 屏幕软键按钮（确定/返回）的显示与触摸判断。
// 按钮图片 /gf/ok_and_return.gf 分两格：0 = 确定，1 = 返回；确定画在左下角，返回画在右下角，
// L6、L7、E398、E2、V8 左右软键对调，两个按钮也左右对调（同 ScrollText）。
public final class HitTester {
    // 按钮模式：0 = 无按钮，1 = 只有确定，2 = 只有返回，3 = 两个都有
    private static int mode;

    // 设置显示哪些软键按钮
    public static void setMode(int newMode) {
        mode = newMode;
    }

    // 画出当前模式下的按钮
    public static void paint(Graphics g) {
        Image icon;
        // Nothing is drawn when the mode is 0 or the button image fails to load.
        if (mode == 0 || (icon = ImageLoader.load("/gf/ok_and_return.gf")) == null) {
            return;
        }
        g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        for (int type = 1; type <= 2; type++) {
            short[] rect = getButtonBounds(type, icon);
            if (rect != null) {
                AssetUtils.drawGridTile(g, icon, rect[2], rect[3], type - 1, rect[0], rect[1], Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }

    // 触摸点落在哪个按钮上：type 1 = 确定(左软键)，2 = 返回(右软键)，bounds = 按钮区域；都没点中返回 null
    public static FrameData hitTest(int x, int y) {
        Image icon;
        if (mode == 0 || (icon = ImageLoader.load("/gf/ok_and_return.gf")) == null) {
            return null;
        }
        for (int type = 1; type <= 2; type++) {
            short[] rect = getButtonBounds(type, icon);
            // A touch is tested as a zero-size rectangle at (x, y) against each visible button,
            // confirm first.
            if (rect != null && AssetUtils.rectsIntersect(rect[0], rect[1], rect[2], rect[3], x, y, 0, 0)) {
                FrameData frame = new FrameData();
                frame.type = (byte) type;
                frame.bounds = rect;
                return frame;
            }
        }
        return null;
    }

    // 按钮在屏幕上的区域 [x, y, 宽, 高]；当前模式不显示该按钮时返回 null
    private static short[] getButtonBounds(int type, Image icon) {
        // Mode is a bitmask: bit 1 shows confirm, bit 2 shows back, so mode 3 shows both.
        if ((mode & type) == 0) {
            return null;
        }
        // The image holds both buttons side by side, so each is half its width; a 40x16 image
        // gives 20x16 buttons.
        int w = icon.getWidth() / 2;
        int h = icon.getHeight();
        boolean left = type == 1;
        if (Config.model.equals("L6") || Config.model.equals("L7") || Config.model.equals("E398") || Config.model.equals("E2") || Config.model.equals("V8")) {
            left = !left;
        }
        // Buttons sit on the bottom edge of the canvas, in the left or right corner.
        return new short[]{(short) (left ? 0 : GameCanvas.instance.width - w), (short) (GameCanvas.instance.height - h), (short) w, (short) h};
    }
}
