/*
 * Stand-in for ijkplayer's players (see README, "Stand-ins"). ijkplayer is a native player and
 * renderer and is not rebuilt: this plain stand-in reads its data source, takes the frame size,
 * the frame count and the frame rate from the MJPEG AVI header, and reports to its listeners as
 * a player does (prepared, video size, info, buffering, completion, and an error for a source it
 * cannot read), while isPlaying, the position and the duration follow the clock. It draws nothing.
 * Listeners run on the looper of the thread that made the player.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public abstract class AbstractMediaPlayer implements IMediaPlayer {
    private static final int HEADER_BYTES = 64 * 1024;

    private interface HeaderReader {
        byte[] read() throws IOException;
    }

    private final boolean startOnPrepared;
    private final Handler handler;
    private HeaderReader source;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnVideoSizeChangedListener onVideoSizeChanged;
    private OnErrorListener onError;
    private OnInfoListener onInfo;

    private boolean prepared;
    private boolean renderingStarted;
    private long duration;
    private long position;
    private long playingSince = -1;
    private final Runnable completion = this::complete;

    protected AbstractMediaPlayer(boolean startOnPrepared) {
        this.startOnPrepared = startOnPrepared;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setDataSource(String path) {
        source = () -> readStart(new FileInputStream(new File(path)));
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
        source = () -> readStart(new FileInputStream(fd));
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            setDataSource(uri.getPath());
        } else {
            source = () -> readStart(context.getContentResolver().openInputStream(uri));
        }
    }

    @Override
    public void setDataSource(IMediaDataSource dataSource) {
        source = () -> {
            byte[] buffer = new byte[(int) Math.min(HEADER_BYTES, Math.max(0, dataSource.getSize()))];
            int filled = 0;
            while (filled < buffer.length) {
                int n = dataSource.readAt(filled, buffer, filled, buffer.length - filled);
                if (n <= 0) break;
                filled += n;
            }
            return Arrays.copyOf(buffer, filled);
        };
    }

    private static byte[] readStart(InputStream in) throws IOException {
        if (in == null) throw new IOException("no stream");
        try {
            byte[] buffer = new byte[HEADER_BYTES];
            int filled = 0;
            int n;
            while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0) filled += n;
            return Arrays.copyOf(buffer, filled);
        } finally {
            in.close();
        }
    }

    @Override
    public void prepareAsync() {
        int[] header = null;
        try {
            if (source != null) header = aviHeader(source.read());
        } catch (IOException | RuntimeException e) {
            header = null;
        }
        if (header == null) {
            handler.post(() -> {
                boolean handled = onError != null && onError.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED);
                if (!handled && onCompletion != null) onCompletion.onCompletion(this);
            });
            return;
        }
        int microSecondsPerFrame = header[0];
        int frames = header[1];
        int width = header[2];
        int height = header[3];
        duration = (long) frames * microSecondsPerFrame / 1000;
        position = 0;
        handler.post(() -> {
            prepared = true;
            if (onVideoSizeChanged != null) onVideoSizeChanged.onVideoSizeChanged(this, width, height, 1, 1);
            if (onBufferingUpdate != null) onBufferingUpdate.onBufferingUpdate(this, 100);
            if (startOnPrepared) start();
            if (onPrepared != null) onPrepared.onPrepared(this);
        });
    }

    /**
     * The main AVI header: microseconds per frame, total frames, width and height, or null when the
     * bytes are no AVI.
     */
    private static int[] aviHeader(byte[] bytes) {
        if (bytes.length < 12 || !ascii(bytes, 0, "RIFF") || !ascii(bytes, 8, "AVI ")) return null;
        for (int i = 12; i + 48 <= bytes.length; i++) {
            if (ascii(bytes, i, "avih")) {
                int data = i + 8;
                int usPerFrame = int32(bytes, data);
                int frames = int32(bytes, data + 16);
                int width = int32(bytes, data + 32);
                int height = int32(bytes, data + 36);
                if (usPerFrame <= 0 || frames < 0) return null;
                return new int[]{usPerFrame, frames, width, height};
            }
        }
        return null;
    }

    private static boolean ascii(byte[] bytes, int at, String text) {
        for (int i = 0; i < text.length(); i++) if (bytes[at + i] != text.charAt(i)) return false;
        return true;
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    @Override
    public void start() {
        if (!prepared || isPlaying()) return;
        if (position >= duration) position = 0;
        playingSince = SystemClock.uptimeMillis();
        scheduleCompletion();
        if (!renderingStarted) {
            renderingStarted = true;
            handler.post(() -> {
                if (onInfo != null) onInfo.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
            });
        }
    }

    @Override
    public void pause() {
        position = getCurrentPosition();
        playingSince = -1;
        handler.removeCallbacks(completion);
    }

    @Override
    public void seekTo(long msec) {
        position = Math.max(0, Math.min(msec, duration));
        if (isPlaying()) {
            playingSince = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, Math.max(0, duration - position));
    }

    private void complete() {
        position = duration;
        playingSince = -1;
        if (onCompletion != null) onCompletion.onCompletion(this);
    }

    @Override
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        source = null;
        prepared = false;
        renderingStarted = false;
        duration = 0;
        position = 0;
        playingSince = -1;
    }

    @Override
    public void release() {
        reset();
        onPrepared = null;
        onCompletion = null;
        onBufferingUpdate = null;
        onVideoSizeChanged = null;
        onError = null;
        onInfo = null;
    }

    @Override
    public boolean isPlaying() {
        return playingSince >= 0;
    }

    @Override
    public long getCurrentPosition() {
        if (playingSince < 0) return position;
        return Math.min(duration, position + SystemClock.uptimeMillis() - playingSince);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChanged = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }
}
