// 调试辅助：购买剧情后把得到的事件编号打印出来（"eventId=1,2,3"）
public final class EventHelper {
    // 调试模式下打印 label 加上以逗号连接的编号
    public static void process(short[] ids, String label) {
        // Prints only when Config.debug is true; the ids are joined by AssetUtils.joinShorts.
        if (Config.debug) {
            System.out.println(label + AssetUtils.joinShorts(ids));
        }
    }
}
