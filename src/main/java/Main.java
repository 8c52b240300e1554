/*
 * Runs the MIDlet. The constructor stores itself in the static self, loads both configuration
 * sources, applies any configured screen size to the canvas, creates the logo screen and starts
 * the canvas. The show and game methods change screens by swapping the canvas's screen objects and
 * setting GameCanvas.screenState: 1 for sound setup, 3 for the cover, 4 for name entry and 5 for
 * the game. One shared MusicPlayer in the static music field is reused across tracks and is
 * stopped and resumed with the MIDlet lifecycle.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// 主 MIDlet 控制类，负责程序启动、屏幕切换、应用生命周期以及音乐播放控制
public class Main extends MIDlet {
    public static Display disp;

    public static String RoleName = "";

    public GameCanvas canvas;

    public static Main self;

    public static MusicPlayer music;

    public boolean gameStarted;

    public boolean loadingSave;

    public byte saveSlot;

    public Main() {
        // self must be set before the LogoScreen is built, because its constructor calls
        // Main.self.showSoundSet or showCover when there is no logo list.
        self = this;
        disp = Display.getDisplay(this);
        canvas = new GameCanvas();
        // Config must be loaded before showLogo, because LogoScreen reads the logo lists and
        // allowMusic from it.
        Config.loadConfig();
        GameConfig.loadConfig("/bin/sms.bin");
        if (Config.screenSize != null) {
            // Only positive values override the canvas size; zero or negative entries keep the
            // canvas's own values.
            if (Config.screenSize[0] > 0) canvas.width = Config.screenSize[0];
            if (Config.screenSize[1] > 0) canvas.height = Config.screenSize[1];
        }
        showLogo();
        canvas.startGame();
    }

    // 显示声音/音乐设置界面
    public void showSoundSet() {
        GameCanvas.screenState = 1;
    }

    // 显示标识（logo）界面
    public void showLogo() {
        canvas.logoScreen = new LogoScreen();
    }

    // 显示主封面/主菜单界面
    public void showCover() {
        canvas.stageScreen = null;
        canvas.logoScreen = null;
        // On the L6 and L7 models the method requests garbage collection and pauses 200 ms before
        // the title menu is created.
        if (Config.model != null && (Config.model.equals("L6") || Config.model.equals("L7"))) {
            System.gc();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        canvas.titleMenu = new TitleMenu();
        canvas.titleMenu.startLoading();
        GameCanvas.screenState = 3;
    }

    // 显示定义名称/创建角色界面
    public void showDefineName() {
        stopMusic();
        canvas.titleMenu = null;
        if (GameCanvas.instance.nameScreen == null) {
            GameCanvas.instance.nameScreen = new StartMenuScreen();
        }
        GameCanvas.screenState = 4;
    }

    // 新游戏开始。停止音乐并启动游戏画面
    public void newGame() {
        stopMusic();
        canvas.nameScreen = null;
        // newGame reuses an existing stage screen and loads the scene config only when it creates
        // a new one. continueGame, by contrast, always builds a fresh GameScene.
        if (GameCanvas.instance.stageScreen == null) {
            GameCanvas.instance.stageScreen = new GameScene();
            GameData.loadSceneConfig();
        }
        gameStarted = true;
        canvas.stageScreen.startLoading();
        GameCanvas.screenState = 5;
    }

    // 继续游戏。停止音乐并重新创建游戏画面
    public void continueGame() {
        stopMusic();
        canvas.titleMenu = null;
        canvas.stageScreen = new GameScene();
        GameData.loadSceneConfig();
        canvas.stageScreen.startLoading();
        GameCanvas.screenState = 5;
    }

    // 应用启动，恢复游戏画面并开始音乐
    public void startApp() throws MIDletStateChangeException {
        if (canvas != null) {
            canvas.paused = false;
            // setCurrent is called only when the canvas is not already the displayed screen.
            if (disp.getCurrent() != canvas) disp.setCurrent(canvas);
            // Music resumes only when playMusic is set, and loadConfig makes that equal to
            // allowMusic.
            if (Config.playMusic && music != null) music.play();
        }
    }

    // 应用暂停，停止音乐
    public void pauseApp() {
        if (canvas != null) {
            canvas.paused = true;
            if (Config.playMusic && music != null) music.stop();
        }
    }

    // 销毁应用，停止画面线程并退出
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (canvas != null) {
            canvas.stopGame();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        notifyDestroyed();
    }

    // 播放指定音乐，支持音量与重复次数
    // 如果音乐已经播放且名称相同，则继续播放
    // 否则停止当前音乐并播放新的音乐
    public void playMusic(String name, int repeatCount, int volume) {
        // Nothing happens when music is disabled or the name is null or empty.
        if (Config.playMusic && name != null && !name.equals("")) {
            if (music == null) {
                music = new MusicPlayer();
                music.load(name);
                music.setVolume(volume);
                music.setLoopCount(repeatCount);
            } else if (name.equals(music.name)) {
            } else {
                // The player stops and closes the old track before loading the new one into the
                // same MusicPlayer.
                music.stop();
                music.close();
                music.load(name);
                music.setVolume(volume);
                music.setLoopCount(repeatCount);
            }
            music.play();
        }
    }

    // 停止当前音乐播放
    public void stopMusic() {
        if (music != null) music.stop();
    }

    // 停止画面刷新线程，等待画面线程结束
    public void stopThread() {
        if (canvas != null) {
            canvas.stopGame();
            try {
                // The thread is not joined; a fixed 2-second sleep follows stopGame, compared with
                // 200 ms in destroyApp.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
