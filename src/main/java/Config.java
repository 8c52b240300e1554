// 全局配置类，负责读取配置文件并初始化各项游戏参数
public final class Config {
    // 是否切割地图图片
    public static boolean cutMapImg;
    // 是否切割精灵图片
    public static boolean cutSpLibImg;
    // 是否切割图片
    public static boolean cutImg;
    // 是否允许使用音乐
    public static boolean allowMusic;
    // 是否播放音乐
    public static boolean playMusic;
    // 是否禁用音乐关闭功能
    public static boolean notUseMusicClose;
    // 设备型号
    public static String model;
    // 设备型号编号
    public static String modelNo;
    // 屏幕尺寸（宽、高）
    public static short[] screenSize;
    // RMS 数据数量
    public static byte rmsCount;
    // 是否启用开始功能
    public static boolean useStart;
    // 是否启用敌人闪烁效果
    public static boolean useEnemyFlash;
    // 战斗前是否卸载资源
    public static boolean unloadBeforeBattle;
    // 是否启用更多休眠时间
    public static boolean moreSleep;
    // 允许调试
    public static boolean alowDebug;
    // 是否启用调试功能
    public static boolean debug;

    // pansShowType 配置值
    public static byte pansShowType = 3;
    // Logo 文件列表
    public static String[] logo;
    // Logo 显示时间
    public static short[] logoTime;

    /**
     * The static block sets this to false, and loadConfig never reads it from the file, so it
     * stays false unless other code assigns it.
     */
    public static boolean freeCamera;

    static {
        // 资源目录与资源包文件列表（未使用）
        String[] folders = new String[]{"map", "bin", "gf", "av"};
        String[] packFiles = new String[]{"/map/map.pak", "/bin/bin.pak", "/gf/gf.pak", "/av/av.pak", "/bin/txt.pak", "/gf/png.pak"};
        freeCamera = false;
    }

    /**
     * Keeps this default of 8, because loadConfig does not overwrite it.
     */
    public static byte freeCameraStep = 8;

    /**
     * Reads /bin/config.txt into the flags and then /bin/keyset.txt into KeyMap. Main's
     * constructor calls it before GameConfig.loadConfig and before the logo screen exists, and
     * LogoScreen reads logo, logoTime and allowMusic from here. GameData.initSaveNames runs in the
     * middle of the method, once rmsCount has its final value.
     */
    public static void loadConfig() {
        String raw = AssetUtils.readTextFile("/bin/config.txt");
        // 是否切割地图图片
        cutMapImg = AssetUtils.getConfigBoolean(raw, "cutMapImg");
        // 是否切割精灵图片
        cutSpLibImg = AssetUtils.getConfigBoolean(raw, "cutSpLibImg");
        // 是否切割图片
        cutImg = AssetUtils.getConfigBoolean(raw, "cutImg");
        // 是否允许使用音乐
        allowMusic = AssetUtils.getConfigBoolean(raw, "allowMusic");
        // 是否播放音乐
        playMusic = AssetUtils.getConfigBoolean(raw, "playMusic");
        // 音量大小
        AssetUtils.getConfigByte(raw, "musicVolumn");
        // 是否禁用音乐关闭功能
        notUseMusicClose = AssetUtils.getConfigBoolean(raw, "notUseMusicClose");
        // 是否使用触摸屏
        AssetUtils.getConfigBoolean(raw, "useTouchScreen");
        // alowDebug is the flag that LogoScreen.skipLogos checks before it skips the logos.
        alowDebug = AssetUtils.getConfigBoolean(raw, "alowDebug");
        debug = AssetUtils.getConfigBoolean(raw, "debug");

        // 设备型号
        model = AssetUtils.getConfigValue(raw, "model");
        // The key mapping below calls model.equals, so model must not be null. The single-space
        // fallback matches none of the listed models, so the soft keys then keep their normal
        // sides.
        if (model == null) {
            model = " ";
        }
        // 设备型号编号
        modelNo = AssetUtils.getConfigValue(raw, "modelNo");
        // 获取屏幕尺寸（宽,高）
        screenSize = AssetUtils.getConfigShorts(raw, "screenSize");
        // 获取 RMS 数据数量
        rmsCount = AssetUtils.getConfigByte(raw, "rmsCount");
        AssetUtils.getConfigStrings(raw, "rmsName");
        // 如果 RMS 数量为 0，则默认为 3
        if (rmsCount == 0) {
            // A count read as zero becomes 3 before it sizes the save names, so initSaveNames
            // never receives 0.
            rmsCount = 3;
        }
        // 初始化 RMS 相关资源
        GameData.initSaveNames(rmsCount);
        // 若允许音乐则播放音乐
        if (allowMusic) {
            // playMusic ends up equal to allowMusic, so the playMusic value read from the file
            // above has no lasting effect.
            playMusic = true;
        } else {
            playMusic = false;
        }
        // 是否启用开始功能
        useStart = AssetUtils.getConfigBoolean(raw, "useStart");
        // 是否启用敌人闪烁效果
        useEnemyFlash = AssetUtils.getConfigBoolean(raw, "useEnemyFlash");
        // 战斗前是否卸载资源
        unloadBeforeBattle = AssetUtils.getConfigBoolean(raw, "unloadBeforeBattle");
        // 是否启用更多休眠时间
        moreSleep = AssetUtils.getConfigBoolean(raw, "moreSleep");

        // Replaces the default of 3 without any check, unlike the key codes below, which keep
        // their defaults when read as zero.
        pansShowType = AssetUtils.getConfigByte(raw, "pansShowType");
        // Logo 文件列表
        logo = AssetUtils.getConfigStrings(raw, "logo");
        // Logo 显示时间
        logoTime = AssetUtils.getConfigShorts(raw, "logoTime");

        // Each key label is looked up in keyset.txt. A value read as zero leaves the KeyMap
        // default in place, so keyset only needs to list the keys it changes.
        String key = AssetUtils.readTextFile("/bin/keyset.txt");
        byte value;
        if ((value = AssetUtils.getConfigByte(key, "上")) != 0) {
            KeyMap.UP = value;
        }
        if ((value = AssetUtils.getConfigByte(key, "下")) != 0) {
            KeyMap.DOWN = value;
        }
        if ((value = AssetUtils.getConfigByte(key, "左")) != 0) {
            KeyMap.LEFT = value;
        }
        if ((value = AssetUtils.getConfigByte(key, "右")) != 0) {
            KeyMap.RIGHT = value;
        }
        if ((value = AssetUtils.getConfigByte(key, "确定")) != 0) {
            KeyMap.FIRE = value;
        }
        if ((value = AssetUtils.getConfigByte(key, "左软")) != 0) {
            // For the listed models the left-soft entry is stored in SOFT_RIGHT, which swaps the
            // two soft keys. The right-soft block below does the mirror-image swap.
            if (model.equals("E2") || model.equals("E398") || model.equals("L6") || model.equals("L7") || model.equals("K1") || model.equals("V8")) {
                KeyMap.SOFT_RIGHT = value;
            } else {
                KeyMap.SOFT_LEFT = value;
            }
        }
        if ((value = AssetUtils.getConfigByte(key, "右软")) != 0) {
            if (model.equals("E2") || model.equals("E398") || model.equals("L6") || model.equals("L7") || model.equals("K1") || model.equals("V8")) {
                KeyMap.SOFT_LEFT = value;
            } else {
                KeyMap.SOFT_RIGHT = value;
            }
        }
        // Row i between "number:" and "end" supplies the codes for digit i, so rows must follow 0
        // to 9 in order. A null row keeps that digit's default codes, and a row may give several
        // codes for one digit.
        byte[][] numberKeys = AssetUtils.readSectionByteRows(key, "number:", "end", "=");
        for (int i = 0; numberKeys != null && i < numberKeys.length; i++) {
            if (numberKeys[i] != null) {
                KeyMap.digitCodes[i] = numberKeys[i];
            }
        }
        // The star and pound keys follow the same rule: they are overwritten only when the value
        // read is nonzero.
        if ((value = AssetUtils.getConfigByte(key, "星号")) != 0) {
            KeyMap.STAR = value;
        }
        if ((value = AssetUtils.getConfigByte(key, "井号")) != 0) {
            KeyMap.POUND = value;
        }
    }
}
