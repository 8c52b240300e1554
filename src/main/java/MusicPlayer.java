/*
 * Wraps one MMAPI Player for background music. load builds the player from a resource and
 * prefetches it, while play, stop, pause and resume act on it, and most calls catch Throwable so
 * failures only print a trace. The player field is null whenever nothing is loaded or loading
 * failed, which turns later calls into no-ops.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 背景音乐播放（MMAPI）。手机没有声音、不支持该格式或文件不存在时，所有操作都静默失败，不影响游戏。
// 格式按扩展名：.mid/.midi = audio/midi，.wav = audio/x-wav，.mp3 = audio/mpeg，.amr = audio/amr，其它按 midi。
public final class MusicPlayer {
    // 最近一次 load 的音乐路径
    public String name;

    private Player player;

    // pause 时音乐是否正在播放，resume 时据此决定是否继续
    private boolean wasPlaying;

    // 读入音乐并准备播放
    public void load(String path) {
        name = path;
        // Releases any previous player before replacing it; the name is recorded even if loading
        // then fails.
        close();
        wasPlaying = false;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                System.out.println("音乐" + path + "不存在");
                return;
            }
            player = Manager.createPlayer(in, getContentType(path));
            if (player != null) {
                // Realizing and prefetching up front lets a later start begin without a loading
                // delay.
                player.realize();
                player.prefetch();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure leaves player null, so later calls do nothing.
            close();
        }
    }

    // 音量 0-100
    public void setVolume(int level) {
        try {
            if (player != null) {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(level);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 播放次数，-1 = 一直循环；只能在未播放时设置
    public void setLoopCount(int count) {
        try {
            if (player != null) {
                player.setLoopCount(count);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 开始播放，已在播放时不重新开始
    public void play() {
        try {
            if (player != null && player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 停止播放，保留播放位置
    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 暂停（程序被挡住时），记住是否正在播放
    public void pause() {
        // Only remembered when the track is actually playing, so resume does not restart a stopped
        // track.
        wasPlaying = player != null && player.getState() == Player.STARTED;
        if (wasPlaying) {
            stop();
        }
    }

    // 恢复 pause 前正在播放的音乐
    public void resume() {
        if (wasPlaying) {
            // Cleared first, so a second resume without a pause does nothing.
            wasPlaying = false;
            play();
        }
    }

    // 关闭播放器并释放资源
    public void close() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Set to null even when close threw, so a broken player is dropped.
        player = null;
    }

    private static String getContentType(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".amr")) {
            return "audio/amr";
        }
        // Anything else, including .mid and .midi, is treated as MIDI.
        return "audio/midi";
    }
}
