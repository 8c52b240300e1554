// 帧数据
public final class FrameData {
    // 类型
    public byte type;

    // 数据数组
    public short[] bounds;
}
