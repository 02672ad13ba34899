/*
 * Part of the camera stand-in (see README, "Stand-ins"): the camera's SD card, a folder of real
 * JPEG photos and MJPEG AVI videos. Records, pages, thumbnails and counts are read from it.
 */
package cameradevice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class MediaFolder {
    public static final int PHOTO = 1;
    public static final int VIDEO = 2;
    private static final int PAGE_SIZE = 16;
    private static final Color[] COLORS = {new Color(0x2E5A47), new Color(0x8D6E63), new Color(0x1565C0), new Color(0xC62828)};

    private final File dir;

    public MediaFolder(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static int type(File file) {
        String name = file.getName().toUpperCase(Locale.ROOT);
        if (name.endsWith(".JPG")) return PHOTO;
        if (name.endsWith(".AVI")) return VIDEO;
        return 0;
    }

    /** Every photo and video, oldest first. */
    public synchronized List<File> files() {
        File[] all = dir.listFiles(f -> f.isFile() && type(f) != 0);
        List<File> files = new ArrayList<>(Arrays.asList(all == null ? new File[0] : all));
        files.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        return files;
    }

    public List<File> files(int type) {
        List<File> result = new ArrayList<>();
        for (File f : files()) if (type(f) == type) result.add(f);
        return result;
    }

    public File find(String fid) {
        for (File f : files()) if (f.getName().equals(fid)) return f;
        return null;
    }

    public long usedBytes() {
        long used = 0;
        for (File f : files()) used += f.length();
        return used;
    }

    /** The record the app reads: name, size, type, id and time. */
    public static JsonObject record(File file) {
        JsonObject o = new JsonObject();
        o.addProperty("n", file.getName());
        o.addProperty("s", file.length());
        o.addProperty("t", type(file));
        o.addProperty("fid", file.getName());
        o.addProperty("dt", file.lastModified() / 1000);
        return o;
    }

    public JsonObject fileList() {
        JsonArray fs = new JsonArray();
        for (File f : files()) fs.add(record(f));
        JsonObject o = new JsonObject();
        o.add("fs", fs);
        return o;
    }

    /** Page p holds the 16 files after the first 16p of that type, oldest first. */
    public JsonObject page(int page, int type) {
        List<File> files = files(type);
        JsonArray fs = new JsonArray();
        for (int i = page * PAGE_SIZE; i >= 0 && i < files.size() && i < (page + 1) * PAGE_SIZE; i++) {
            fs.add(record(files.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("page", page);
        o.addProperty("number_of_files", files.size());
        o.add("fs", fs);
        return o;
    }

    public JsonObject dirInfo() {
        JsonObject o = new JsonObject();
        o.addProperty("NumberOfFiles", files().size());
        o.addProperty("NumberOfJPG", files(PHOTO).size());
        o.addProperty("NumberOfAVIS", files(VIDEO).size());
        return o;
    }

    /** A small JPEG of the photo, or the first frame of the video. */
    public static byte[] thumbnail(File file) throws IOException {
        byte[] picture;
        if (type(file) == VIDEO) {
            List<byte[]> frames = Avi.frames(file);
            if (frames.isEmpty()) throw new IOException("no frames");
            picture = frames.get(0);
        } else {
            picture = Files.readAllBytes(file.toPath());
        }
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(picture));
        if (source == null) throw new IOException("not a picture");
        int width = 160;
        int height = Math.max(1, source.getHeight() * width / Math.max(1, source.getWidth()));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    private File next(String prefix, String extension) {
        int n = files().size() + 1;
        File f;
        do {
            f = new File(dir, String.format(Locale.ROOT, "%s%04d.%s", prefix, n++, extension));
        } while (f.exists());
        return f;
    }

    private void stamp(File file) {
        long newest = 0;
        for (File f : files()) if (f != file && !f.equals(file)) newest = Math.max(newest, f.lastModified());
        // each new file is newer than all before it, to the second
        file.setLastModified(Math.max(System.currentTimeMillis(), newest + 1000) / 1000 * 1000);
    }

    /** Takes a photo: a new JPEG in the folder. */
    public synchronized File addPhoto() throws IOException {
        File file = next("PICT", "JPG");
        Files.write(file.toPath(), Avi.picture(640, 360, COLORS[files().size() % COLORS.length], files().size()));
        stamp(file);
        return file;
    }

    /** Records a video of the given length: a new MJPEG AVI at 10 frames a second. */
    public synchronized File addVideo(long millis) throws IOException {
        File file = next("VIDEO", "AVI");
        int fps = 10;
        int count = (int) Math.max(1, millis * fps / 1000);
        Color color = COLORS[files().size() % COLORS.length];
        byte[][] distinct = new byte[Math.min(count, 8)][];
        for (int i = 0; i < distinct.length; i++) distinct[i] = Avi.picture(320, 180, color, i);
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) frames.add(distinct[i % distinct.length]);
        Avi.write(file, frames, 320, 180, fps);
        stamp(file);
        return file;
    }
}
