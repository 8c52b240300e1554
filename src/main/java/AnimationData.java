// 动画数据
public final class AnimationData {
    public short roleId;

    public byte direction;

    public short originX;

    public short originY;

    public short potentialPoints;

    public short skillPoints;

    /**
     * Stats are a plain int array; this class fixes neither its length nor its order.
     */
    public int[] stats;

    public EquipData[] equips;

    public Skill[] skills;
}
