/*
 * Caches images by path in CacheHolder.cache and keeps a second table from path to group number,
 * so a whole group can be dropped at once. load fills both tables on first use only; clear and
 * clearCache empty them and also drop each removed image's entry in AssetUtils.imageSliceCache,
 * which is keyed by the image object.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// 图片缓存：按路径缓存 AssetUtils.loadImage 读到的图片（缓存表即 CacheHolder.cache），
// 并记住每张图片所属的组，离开地图、战斗结束、关闭对话框时成组释放。
// 组 0 = 地图/场景图片（默认），1 = 界面、战斗、菜单图片，2 = 角色名牌。
public final class ImageLoader {
    // 路径 -> 组号(Integer)
    private static Hashtable groups = new Hashtable();

    // 读取图片放入默认组 0，文件不存在时返回 null
    public static Image load(String path) {
        return load(path, 0);
    }

    // 读取图片放入指定组；已缓存的直接返回，文件不存在时返回 null
    public static Image load(String path, int group) {
        if (path == null || path.equals("")) {
            return null;
        }
        Image image = (Image) CacheHolder.cache.get(path);
        if (image == null) {
            image = AssetUtils.loadImage(path);
            if (image == null) {
                return null;
            }
            CacheHolder.cache.put(path, image);
            // The group is recorded only on the first load; loading the same path later with
            // another group returns the cached image and keeps its first group.
            groups.put(path, new Integer(group));
        }
        return image;
    }

    // 释放所有缓存的图片
    public static void clear() {
        // Slices go before the cache is cleared, because the image objects are their keys.
        Enumeration e = CacheHolder.cache.elements();
        while (e.hasMoreElements()) {
            AssetUtils.imageSliceCache.remove(e.nextElement());
        }
        CacheHolder.cache.clear();
        groups.clear();
    }

    // 释放指定组的图片（连同切割缓存里的切片）
    public static void clearCache(int group) {
        // Paths are collected first and removed afterwards, so groups is not changed while its
        // keys are enumerated.
        Vector paths = new Vector();
        Enumeration e = groups.keys();
        while (e.hasMoreElements()) {
            String path = (String) e.nextElement();
            if (((Integer) groups.get(path)).intValue() == group) {
                paths.addElement(path);
            }
        }
        for (int i = 0; i < paths.size(); i++) {
            String path = (String) paths.elementAt(i);
            Object image = CacheHolder.cache.remove(path);
            if (image != null) {
                AssetUtils.imageSliceCache.remove(image);
            }
            groups.remove(path);
        }
    }
}
