// 动画数据
public final class AnimationData {
    public short frameCount;

    public byte flags;

    public short originX;

    public short originY;

    public short boxWidth;

    public short boxHeight;

    public int[] frameTicks;

    public EquipData[] images;

    public Skill[] parts;
}
