/*
 * Keeps a position text, duration text and percent progress in step with an IMediaPlayer and sends
 * them through Event. While shown, a runnable on the main looper pushes fresh values once a
 * second. A drag on a SeekBar runs onSeekStart, then onSeek calls, then onSeekStop. Meanwhile
 * seekState holds back the timed updates so the dragged time stays visible, and at the end the
 * player seeks and ticking starts again. play, pause and Completion stop the ticking, and only
 * onShow or onSeekStop starts it again.
 */
package com.renvofen.jlcam.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.SeekBar
import java.util.Formatter
import java.util.Locale
import tv.danmaku.ijk.media.player.IMediaPlayer

class NicePlayController
        (private val ijkPlayer: IMediaPlayer?,
         private val event: Event) {

    interface Event{
        fun onUpdateTimeText(position: String,
                             duration: String,
                             progress: Int,
                             secondaryProgress: Int = 0)
    }

    // Runs updateRunnable on the main thread, so Event may touch views directly.
    private val mainHandler = Handler(Looper.getMainLooper())

    private val formatBuilder = StringBuilder()

    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    // Reposts itself every second on the main looper until onHide removes it. While the bar is
    // held, the dragged time stays shown.
    private val updateRunnable = object:Runnable{
        override fun run() {
            if (!seekState) updateDuration()
            mainHandler.postDelayed(this, 1000L)
        }
    }

    // Passed through as secondaryProgress. It is not changed in this class, so it keeps whatever
    // value the caller last set.
    var mBufferPercentage = 0

    private var seekState = false
    private var lastSeekPlayState = false

    fun updateDuration(position:Long = -1){

        // -1 means "read the player's position"; with no player the position is 0.
        val currentPosition = if(position!=-1L) position else ijkPlayer?.currentPosition?:0L
        val duration = ijkPlayer?.duration?:0L

        // Progress is a percent: 30000 ms of 120000 ms gives round(0.25 × 100) = 25. With both
        // values 0 the division gives NaN, and round returns 0.
        event.onUpdateTimeText(
            stringForTime(currentPosition),
            stringForTime(duration),
            Math.round(currentPosition * 1f / duration * 100),
            mBufferPercentage)

    }

    fun play(){
        onHide()
        ijkPlayer?.start()
    }

    fun pause(){
        onHide()
        ijkPlayer?.pause()
    }

    fun onShow(){
        // Removing before posting keeps at most one copy queued, so repeated onShow calls don't
        // double the tick rate.
        mainHandler.removeCallbacks(updateRunnable)
        mainHandler.post(updateRunnable)
    }

    fun onHide(){
        mainHandler.removeCallbacks(updateRunnable)
    }

    fun Completion(){
        // pause already removes the runnable. Because nothing ticks afterwards, the 00:00 text is
        // pushed explicitly below.
        pause()
        onHide()
        ijkPlayer?.seekTo(0L)
        updateDuration(0L)
    }

    fun onSeek(progress: Int){
        val duration = ijkPlayer?.duration?:0L
        // Maps a 0–100 bar to milliseconds: 40 on a 90000 ms video gives 36000 ms, shown but not
        // yet sought.
        val position: Long = (duration * (progress / 100f)).toLong()
        updateDuration(position)
    }

    fun onSeekStart(){
        seekState = true
        lastSeekPlayState = ijkPlayer?.isPlaying?:false
    }

    fun onSeekStop(seekBar:SeekBar?){
        val duration = ijkPlayer?.duration?:0L
        // The !! throws if no SeekBar is passed. Progress 50 on 90000 ms gives 45000 ms.
        val position: Long = (duration * seekBar!!.progress / 100f).toLong()

        seekState = false

        // A drag made while paused also resumes playback through play before seeking.
        if(ijkPlayer?.isPlaying?:false){
            Log.d("123->", "未暂停后拖动")
            ijkPlayer?.seekTo(position)
        }else{
            Log.d("123->", "暂停后拖动")
            play()
            ijkPlayer?.seekTo(position)
        }
        // Restarts ticking, which play had stopped.
        onShow()
    }

    fun release(){
        onHide()
    }

    private fun stringForTime(timeMs: Long): String {
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        // Clears the shared buffer so earlier results aren't appended. For example, 3725000 ms
        // gives "1:02:05" and 65000 ms gives "01:05".
        formatBuilder.setLength(0)
        return if (hours > 0) formatter.format(
            "%d:%02d:%02d",
            hours,
            minutes,
            seconds
        ).toString() else formatter.format("%02d:%02d", minutes, seconds).toString()
    }

}
