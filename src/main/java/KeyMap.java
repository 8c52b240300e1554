// 按键映射配置，定义游戏内的虚拟按键与真实按键的对应关系
public final class KeyMap {
    // 上方向键值
    public static byte UP = -1;
    // 下方向键值
    public static byte DOWN = -2;
    // 左方向键值
    public static byte LEFT = -3;
    // 右方向键值
    public static byte RIGHT = -4;
    // 确认键值
    public static byte FIRE = -5;
    // 左软键键值
    public static byte SOFT_LEFT = -6;
    // 右软键键值
    public static byte SOFT_RIGHT = -7;

    // 数字键0-9的键值映射
    public static byte[][] digitCodes = {
            {48}, // 0
            {49}, // 1
            {50}, // 2
            {51}, // 3
            {52}, // 4
            {53}, // 5
            {54}, // 6
            {55}, // 7
            {56}, // 8
            {57}  // 9
    };

    // 星号键值
    public static byte STAR = 42;
    // 井号键值
    public static byte POUND = 35;

    // 将真实按键码转换为游戏内虚拟按键码
    public static int toGameKey(int realKey) {
        // Named keys are checked first, in this order. If two configured codes are equal, the
        // earlier check wins. For example, if UP and STAR were both 42, the result would be 1.
        if (realKey == UP) return 1; // 上
        if (realKey == DOWN) return 6; // 下
        if (realKey == LEFT) return 2; // 左
        if (realKey == RIGHT) return 5; // 右
        if (realKey == FIRE) return 8; // 确认
        // The soft keys return their current configured codes instead of fixed game codes, so the
        // result changes when keyset.txt remaps them.
        if (realKey == SOFT_RIGHT) return SOFT_RIGHT; // 右软
        if (realKey == SOFT_LEFT) return SOFT_LEFT; // 左软
        if (realKey == STAR) return 42; // 星号
        if (realKey == POUND) return 35; // 井号

        // 遍历数字键映射，返回对应的游戏键码
        for (int i = 0; i < digitCodes.length; i++) {
            // A match anywhere in row i maps by the row index, so every code listed for a digit
            // gives the same result.
            for (int j = 0; j < digitCodes[i].length; j++) {
                if (digitCodes[i][j] == realKey) {
                    if (i == 0) return 48; // 0
                    if (i == 1) return 49; // 1
                    // Digits 2, 4, 5, 6 and 8 return the same codes as UP, LEFT, FIRE, RIGHT and
                    // DOWN. Callers therefore cannot tell digit 2 from the up key, while the other
                    // digits return their ASCII codes.
                    if (i == 2) return 1; // 上
                    if (i == 3) return 51; // 3
                    if (i == 4) return 2; // 左
                    if (i == 5) return 8; // 确认
                    if (i == 6) return 5; // 右
                    if (i == 7) return 55; // 7
                    if (i == 8) return 6; // 下
                    if (i == 9) return 57; // 9
                }
            }
        }
        // 未找到匹配的按键
        return 0;
    }

}
