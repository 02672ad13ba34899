/*
 * Stand-in for ijkplayer's IjkMediaPlayer (see README, "Stand-ins"). Like ijkplayer with its
 * default "start-on-prepared", it starts playing as soon as it is prepared.
 */
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer extends AbstractMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    public IjkMediaPlayer() {
        super(true);
    }

    public void setOption(int category, String name, long value) {
        // decoding options belong to the native player; this stand-in decodes nothing
    }
}
