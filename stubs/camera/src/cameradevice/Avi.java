/*
 * Part of the camera stand-in (see README, "Stand-ins"): the camera's MJPEG AVI files and JPEG
 * pictures. It writes an AVI of JPEG frames (RIFF, hdrl with avih, strh and strf, movi with 00dc
 * chunks, idx1) and reads the frames back.
 */
package cameradevice;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class Avi {
    private Avi() {
    }

    /** A JPEG picture of one solid colour, with a lighter square whose place follows the index. */
    public static byte[] picture(int width, int height, Color color, int index) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.brighter().brighter());
        int side = Math.max(4, height / 4);
        g.fillRect((index * side / 2) % Math.max(1, width - side), (height - side) / 2, side, side);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Writes frames as an MJPEG AVI at the given frame rate. */
    public static void write(File file, List<byte[]> frames, int width, int height, int fps) throws IOException {
        int moviSize = 4;
        for (byte[] f : frames) moviSize += 8 + f.length + (f.length & 1);
        int hdrlSize = 4 + (8 + 56) + (8 + 4 + (8 + 56) + (8 + 40));
        int idxSize = 16 * frames.size();
        int riffSize = 4 + (8 + hdrlSize) + (8 + moviSize) + (8 + idxSize);
        ByteBuffer b = ByteBuffer.allocate(8 + riffSize).order(ByteOrder.LITTLE_ENDIAN);
        int maxFrame = 0;
        for (byte[] f : frames) maxFrame = Math.max(maxFrame, f.length);
        tag(b, "RIFF").putInt(riffSize);
        tag(b, "AVI ");
        tag(b, "LIST").putInt(hdrlSize);
        tag(b, "hdrl");
        tag(b, "avih").putInt(56);
        b.putInt(1_000_000 / fps).putInt(maxFrame * fps).putInt(0).putInt(0x10)
                .putInt(frames.size()).putInt(0).putInt(1).putInt(maxFrame)
                .putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0);
        tag(b, "LIST").putInt(4 + (8 + 56) + (8 + 40));
        tag(b, "strl");
        tag(b, "strh").putInt(56);
        tag(b, "vids");
        tag(b, "MJPG");
        b.putInt(0).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt(1).putInt(fps).putInt(0).putInt(frames.size()).putInt(maxFrame).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
        tag(b, "strf").putInt(40);
        b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
        tag(b, "MJPG");
        b.putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        tag(b, "LIST").putInt(moviSize);
        tag(b, "movi");
        List<Integer> offsets = new ArrayList<>();
        for (byte[] f : frames) {
            offsets.add(b.position() - (12 + 8 + hdrlSize + 8));
            tag(b, "00dc").putInt(f.length);
            b.put(f);
            if ((f.length & 1) == 1) b.put((byte) 0);
        }
        tag(b, "idx1").putInt(idxSize);
        for (int i = 0; i < frames.size(); i++) {
            tag(b, "00dc").putInt(0x10).putInt(offsets.get(i)).putInt(frames.get(i).length);
        }
        Files.write(file.toPath(), b.array());
    }

    private static ByteBuffer tag(ByteBuffer b, String fourCc) {
        return b.put(fourCc.getBytes(StandardCharsets.US_ASCII));
    }

    /** The JPEG frames of an AVI, in order; an empty list for anything else. */
    public static List<byte[]> frames(File file) throws IOException {
        List<byte[]> frames = new ArrayList<>();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[12];
            if (in.length() < 12) return frames;
            in.readFully(header);
            if (!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) return frames;
            long end = in.length();
            while (in.getFilePointer() + 8 <= end) {
                byte[] id = new byte[4];
                in.readFully(id);
                int size = Integer.reverseBytes(in.readInt());
                String fourCc = new String(id, StandardCharsets.US_ASCII);
                if (fourCc.equals("LIST")) {
                    in.skipBytes(4);
                } else {
                    if (fourCc.endsWith("dc") && size > 0) {
                        byte[] frame = new byte[size];
                        in.readFully(frame);
                        frames.add(frame);
                    } else {
                        in.seek(in.getFilePointer() + size);
                    }
                    if ((size & 1) == 1) in.skipBytes(1);
                }
            }
        }
        return frames;
    }

    /** Writes a short video of solid-colour frames; the promo video of the app is made this way. */
    public static void main(String[] args) throws IOException {
        int seconds = Integer.parseInt(args[1]);
        List<byte[]> frames = new ArrayList<>();
        Color[] colors = {new Color(0x2E5A47), new Color(0xF2A900), new Color(0x1565C0)};
        int fps = 2;
        for (int i = 0; i < seconds * fps; i++) frames.add(picture(64, 36, colors[i * colors.length / (seconds * fps)], i));
        write(new File(args[0]), frames, 64, 36, fps);
    }
}
