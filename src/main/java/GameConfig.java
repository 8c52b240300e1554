/**
 * 动态加载游戏配置文件中的内容
 */
public final class GameConfig
{
  //菜单选项
  public static String addMenu;
  //菜单选项启动游戏的链接
  public static String addMenuLink;

  //游戏logo图片
  public static String[] logoUrls;
  //游戏logo停留的时间
  public static short[] logoTimes;
  //游戏的关于我们
  public static String aboutUs;
  //计费指令模式(1=拼接指令,否则使用smsCommand)
  public static byte mode;
  //短信指令
  public static String[] smsCommands;
  //计费点的前辍
  public static String smsPrefix;
  //计费点号码
  public static String smsPhoneNum;
  //短信内容
  public static String smsMsg;
  //游戏id
  public static String gameId;
  //渠道id
  public static String channelId;
  //短信计费点
  public static String price;
  //计费指令中渠道id之后的子代码(mode=1时拼入指令；配置文件中无对应项，默认为空)
  public static String smsSubCode = "";

  /**
   * Reads the text file at path s once and takes every field from that same text, so each call
   * replaces all the shared static values together. It must run before buildSmsCommand, which
   * reads the fields set here; smsSubCode is not set here and keeps its default.
   */
  public static void loadConfig(String s)
  {
    String str;
    // The file is read into str inside the first call's argument, and every later lookup reuses
    // that text rather than reading the file again.
    addMenu = AssetUtils.getConfigValue(str = AssetUtils.readTextFile(s), "addMenu");
    addMenuLink = AssetUtils.getConfigValue(str, "addMenuLink");
    logoUrls = AssetUtils.getConfigStrings(str, "logo");
    logoTimes=AssetUtils.getConfigShorts(str, "logoTime");
    // Unlike the other fields, aboutUs is the text between the "aboutus:" and "aboutusEnd" markers
    // rather than the value of a single key.
    aboutUs = AssetUtils.extractSection(str, "aboutus:", "aboutusEnd");
    mode = AssetUtils.getConfigByte(str, "mode");
    smsCommands=AssetUtils.getConfigStrings(str, "smsCommand");
    smsPrefix=AssetUtils.getConfigValue(str, "smsPrefix");
    smsPhoneNum=AssetUtils.getConfigValue(str, "smsPhoneNum");
    AssetUtils.getConfigByte(str,"smsCommandUseType");
    smsMsg=AssetUtils.getConfigValue(str, "smsMsg");
    gameId=AssetUtils.getConfigValue(str, "gameId");
    channelId=AssetUtils.getConfigValue(str, "channelId");
    price=AssetUtils.getConfigValue(str, "price");
    // When Config.debug is set, most loaded values are printed, and arrays are joined into one
    // string.
    if (Config.debug)
    {

      System.out.println("addMenu=" + addMenu);
      System.out.println("addMenuLink=" + addMenuLink);
      System.out.println("logo=" + AssetUtils.joinStrings(logoUrls));
      System.out.println("logoTime=" + AssetUtils.joinShorts(logoTimes));
      System.out.println("aboutus=" + aboutUs);
      System.out.println("mode=" + mode);
      System.out.println("smsCommand=" + AssetUtils.joinStrings(smsCommands));
      System.out.println("smsPhoneNum=" + smsPhoneNum);
      System.out.println("smsPrice=" + price);
    }
  }

  /**
   * 根据index返回要计费的字符串
   * @param index 对应计费点表的索引
   * @return 计费指令
   */
  public static String buildSmsCommand(byte index)
  {
    // The result depends only on mode: with mode 1 it is built from the loaded fields, otherwise
    // it is a fixed command from the config file.
    String smsCommand = null;
    if (mode == 1)
    {
      //由前缀、游戏id、渠道id和计费点拼接出指令
      smsCommand = new StringBuffer().append(smsPrefix).
          append("D").append(gameId).append(channelId).append(smsSubCode).
          append("S").append(ShopScreen.codeList[index]).append("00").toString();
    } else
    {
      // When mode is not 1, index is ignored and the first configured command is always used, so
      // smsCommands must hold at least one entry.
      smsCommand = smsCommands[0];
    }

    return smsCommand;
  }
}
