/*
 * Stand-in for ijkplayer's AndroidMediaPlayer (see README, "Stand-ins"): it waits for start().
 */
package tv.danmaku.ijk.media.player;

public class AndroidMediaPlayer extends AbstractMediaPlayer {
    public AndroidMediaPlayer() {
        super(false);
    }
}
