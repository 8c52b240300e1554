/*
 * Plays a list of logo files, each either an .av animation or a .gf/.png image, and then hands
 * over to the sound setup or the title screen. The constructor chooses the name and duration
 * lists, and paint is then called repeatedly. index marks the current logo, played records which
 * logos have been loaded, and started with startTime measures how long the current one has been
 * shown. An image is timed from its first display, while an animation is first stepped to its last
 * frame and only then timed. After the last logo's time runs out, paint calls Main and clears
 * image cache group 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Logo 屏幕类，负责加载和显示游戏的 Logo 动画或图片
// 支持多个 Logo 文件的依次播放
public final class LogoScreen {
    // Logo 文件名列表
    public String[] logoNames;

    // Logo 播放时长列表（单位：毫秒）
    public short[] durations;

    // 当前正在播放的 Logo 索引
    public byte index;

    // 标记每个 Logo 是否已经加载过
    public boolean[] played;

    // 当前播放的动画对象（.av）
    public Animation movie;

    // 当前显示的静态图片对象（.gf 或 .png）
    public Image image;

    // Logo 计时开始时间，用于计算播放时长
    public long startTime;

    // 标记当前 Logo 是否已开始计时
    public boolean started;

    // 构造函数：初始化 Logo 列表
    // 优先使用 GameConfig 中的 logo 列表，否则使用 Config 中的列表
    public LogoScreen() {
        // Names and durations are taken as a pair from the same source, and paint reads
        // durations[index] for every logo, so durations needs at least as many entries as
        // logoNames.
        if (GameConfig.logoUrls != null) {
            this.logoNames = GameConfig.logoUrls;
            this.durations = GameConfig.logoTimes;
        } else {
            this.logoNames = Config.logo;
            this.durations = Config.logoTime;
        }
        if (logoNames != null) {
            // 初始化播放标记数组：每个 Logo 对应一个布尔值
            played = new boolean[logoNames.length];
            // 切换到 LOGO 状态，开始播放 Logo
            GameCanvas.screenState = 2;
        } else {
            // 如果 Logo 列表为 null，直接跳过所有 Logo
            if (Config.allowMusic) {
                // With no logo list, screenState is not set to 2. The call here sets it to 1 or 3
                // instead.
                Main.self.showSoundSet();
            } else {
                // 直接显示主菜单
                Main.self.showCover();
            }
        }
    }

    // 跳过 Logo 播放
    // 如果配置允许调试模式，则直接跳转至音乐设置或主菜单
    public static void skipLogos() {
        // Has an effect only when alowDebug is set; otherwise the logos keep playing.
        if (Config.alowDebug) {
            if (Config.allowMusic) {
                Main.self.showSoundSet();
            } else {
                Main.self.showCover();
            }
        }
    }

    // 绘制函数：负责显示 Logo 并控制播放逻辑
    public final void paint(Graphics g) {
        // 16777215 is 0xFFFFFF, so each frame starts on a white background.
        g.setColor(16777215);
        g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        g.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        // 首次进入当前 Logo 时，准备播放资源
        if (!played[index]) {
            // Loading happens once per logo because of the played check. The type is decided by
            // the lowercase suffix, so a name such as LOGO.PNG counts as an image.
            if (logoNames[index].toLowerCase().endsWith(".av")) {
                // 如果当前是动画文件（.av），加载动画
                movie = new Animation();
                movie.load(logoNames[index], 1);
                movie.setPosition(GameCanvas.instance.width / 2, GameCanvas.instance.height / 2);
            } else if (logoNames[index].toLowerCase().endsWith(".gf") ||
                    logoNames[index].toLowerCase().endsWith(".png")) {
                // 如果是静态图片（.gf 或 .png），加载图片
                image = ImageLoader.load(logoNames[index], 1);
                startTime = System.currentTimeMillis();
            }
            // 标记当前 Logo 已加载
            played[index] = true;
        }
        // 播放静态图片
        if (logoNames[index].toLowerCase().endsWith(".gf") ||
                logoNames[index].toLowerCase().endsWith(".png")) {
            // 居中显示图片
            if (image != null) {
                g.drawImage(image, GameCanvas.instance.width / 2, GameCanvas.instance.height / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            // 开始计时（第一次）
            if (!started) {
                // Timing starts on the first paint that shows the image. With durations[index] =
                // 2000, the switch happens on the first paint more than 2000 ms later.
                startTime = System.currentTimeMillis();
                started = true;
            } else if (System.currentTimeMillis() - startTime > durations[index]) {
                // 超过设定时长，切换到下一个 Logo 或跳转到下一个阶段
                if (index < logoNames.length - 1) {
                    // Clearing started makes the next logo start its own timer. The image or movie
                    // of the previous logo stays in its field until it is replaced.
                    index = (byte) (index + 1);
                    started = false;
                } else {
                    if (Config.allowMusic) {
                        Main.self.showSoundSet(); // 显示声音设置
                    } else {
                        Main.self.showCover(); // 显示主菜单
                    }
                    // Group 1 is the same group passed to ImageLoader.load and movie.load above,
                    // so this frees the logo resources.
                    ImageLoader.clearCache(1);
                }
            }
        } else if (logoNames[index].toLowerCase().endsWith(".av") && movie != null) {
            // 播放动画
            g.setColor(0);
            // An animation is drawn over a black fill that covers the white one painted above.
            g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
            g.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
            movie.paint(g); // 由 Animation 对象负责绘制自身
            // The animation advances only while it is before the last frame of sequence 0, and
            // only on every third canvas tick. A 10-frame animation needs 9 steps, or about 27
            // ticks, before timing begins.
            if (movie.frame < movie.getFrameCount(0) - 1) {
                if (GameCanvas.instance.frameCounter % 3 == 0) {
                    movie.nextFrame(false); // 控制动画播放速度
                }
            } else if (!started) {
                // 动画播放完毕，开始计时
                startTime = System.currentTimeMillis();
                // After the last frame is reached it stays on screen for durations[index] ms
                // before the next logo starts.
                started = true;
            } else if (System.currentTimeMillis() - startTime > durations[index]) {
                // 超过设定时长，切换到下一个 Logo 或跳转到下一个阶段
                if (index < logoNames.length - 1) {
                    index = (byte) (index + 1);
                    started = false;
                } else {
                    // 所有 Logo 显示完毕，进入下一个阶段
                    if (Config.allowMusic) {
                        Main.self.showSoundSet(); // 显示声音设置
                    } else {
                        Main.self.showCover(); // 显示主菜单
                    }
                    ImageLoader.clearCache(1);
                }
            }
        }
    }
}
