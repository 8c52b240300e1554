import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Build step: turns the readable game data in src/main/data into the files the game reads.
 * <ul>
 * <li>{@code X.txt} becomes {@code X.bin}: CRLF line ends, every byte less 10 (AssetUtils.readTextFile).</li>
 * <li>{@code X.av.txt} becomes the binary animation {@code X.av} (ResourceAnimation.parse), see writeAv.</li>
 * <li>{@code placeholders.txt}: {@code image PATH W H [RRGGBB]} makes a blank palette PNG packed as .gf
 * (AssetUtils.prepareImageBytes); {@code music PATH} makes a silent MIDI file.</li>
 * </ul>
 * Usage: java src/build/Pack.java SRC_DIR OUT_DIR
 */
public class Pack {
    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]), out = Paths.get(args[1]);
        List<Path> files = new ArrayList<>();
        try (Stream<Path> s = Files.walk(src)) { s.filter(Files::isRegularFile).forEach(files::add); }
        for (Path f : files) {
            String rel = src.relativize(f).toString().replace('\\', '/');
            String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
            if (rel.equals("placeholders.txt")) placeholders(text, out);
            else if (rel.endsWith(".av.txt")) write(out, rel.substring(0, rel.length() - 4), writeAv(text));
            else if (rel.endsWith(".txt")) write(out, rel.substring(0, rel.length() - 4) + ".bin", encodeText(text));
            else write(out, rel, Files.readAllBytes(f));
        }
    }

    static void write(Path out, String rel, byte[] data) throws IOException {
        Path p = out.resolve(rel.startsWith("/") ? rel.substring(1) : rel);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    static byte[] encodeText(String text) {
        byte[] b = text.replace("\r\n", "\n").replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) b[i] -= 10;
        return b;
    }

    static void placeholders(String text, Path out) throws IOException {
        for (String line : text.split("\n")) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("image")) {
                int rgb = w.length > 4 ? Integer.parseInt(w[4], 16) : 0x808080;
                byte[] png = png(Integer.parseInt(w[2]), Integer.parseInt(w[3]), rgb);
                write(out, w[1], w[1].endsWith(".gf") ? gf(png) : png);
            } else if (w[0].equals("music")) {
                write(out, w[1], silentMidi());
            }
        }
    }

    /** A blank one-colour palette PNG. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xFF000000 | rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /** A PNG packed as .gf: its first 16 bytes dropped, every 10th byte of the rest less 10. */
    static byte[] gf(byte[] p) {
        byte[] d = new byte[p.length - 16];
        System.arraycopy(p, 16, d, 0, d.length);
        for (int i = 0; i < d.length; i += 10) d[i] -= 10;
        return d;
    }

    static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeBytes("MThd"); o.writeInt(6); o.writeShort(0); o.writeShort(1); o.writeShort(96);
        byte[] track = {0x00, (byte) 0xC0, 0x00, (byte) 0x83, 0x60, (byte) 0x80, 0x3C, 0x00, 0x00, (byte) 0xFF, 0x2F, 0x00};
        o.writeBytes("MTrk"); o.writeInt(track.length); o.write(track);
        return b.toByteArray();
    }

    /**
     * Readable .av: one record a line, '#' starts a comment.
     * <pre>
     * img NAME                       image file, relative to the .av's folder
     * clip IMG X Y W H [TRANSFORM]   a piece of an image
     * frame CLIP,DX,DY ...           one frame: its tiles (clip index and offset from the feet point)
     * block X,Y,W,H,TYPE ...         the collision/trigger rectangles of the frame above it (optional)
     * film FRAME ...                 one film: the frames it plays in order
     * </pre>
     * All numbers are written as shorts.
     */
    static byte[] writeAv(String text) throws IOException {
        List<String> imgs = new ArrayList<>();
        List<int[]> clips = new ArrayList<>(), films = new ArrayList<>();
        List<List<int[]>> frames = new ArrayList<>(), blocks = new ArrayList<>();
        for (String line : text.split("\n")) {
            int c = line.indexOf('#');
            String[] w = (c >= 0 ? line.substring(0, c) : line).trim().split("\\s+");
            switch (w[0]) {
                case "img": imgs.add(w[1]); break;
                case "clip": clips.add(nums(w, 1, 7)); break;
                case "frame": frames.add(groups(w)); blocks.add(new ArrayList<>()); break;
                case "block": blocks.set(frames.size() - 1, groups(w)); break;
                case "film": films.add(nums(w, 1, w.length)); break;
                default: break;
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeBytes("av"); o.writeByte(1);
        o.writeShort(imgs.size());
        for (String s : imgs) o.writeUTF(s);
        o.writeShort(clips.size());
        if (!clips.isEmpty()) {
            o.write(new byte[] {1, 1, 1, 1});
            for (int[] k : clips) {
                if (imgs.size() > 255) o.writeShort(k[0]); else o.writeByte(k[0]);
                for (int i = 1; i < 5; i++) o.writeShort(k[i]);
                o.writeByte(k[5]);
            }
        }
        o.writeShort(frames.size());
        if (!frames.isEmpty()) {
            o.write(new byte[] {1, 1, 1});
            for (List<int[]> f : frames) {
                o.writeShort(f.size());
                for (int[] t : f) { o.writeShort(t[1]); o.writeShort(t[2]); o.writeShort(t[0]); }
            }
        }
        o.writeShort(blocks.size());
        if (!blocks.isEmpty()) {
            o.write(new byte[] {1, 1, 1, 1});
            for (List<int[]> f : blocks) {
                o.writeShort(f.size());
                for (int[] t : f) { for (int i = 0; i < 4; i++) o.writeShort(t[i]); o.writeByte(t[4]); }
            }
        }
        o.writeShort(films.size());
        if (!films.isEmpty()) {
            o.writeByte(1);
            for (int[] f : films) { o.writeShort(f.length); for (int v : f) o.writeShort(v); }
        }
        return b.toByteArray();
    }

    static int[] nums(String[] w, int from, int to) {
        int[] r = new int[to - from];
        for (int i = from; i < to && i < w.length; i++) r[i - from] = Integer.parseInt(w[i]);
        return r;
    }

    static List<int[]> groups(String[] w) {
        List<int[]> r = new ArrayList<>();
        for (int i = 1; i < w.length; i++) r.add(nums(w[i].split(","), 0, w[i].split(",").length));
        return r;
    }
}
