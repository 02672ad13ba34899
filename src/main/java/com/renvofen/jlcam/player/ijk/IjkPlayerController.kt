/*
 * Drives an IjkMediaPlayer and reports its position to an Event listener as two time strings and a
 * 0–100 percent. A main-thread runnable refreshes this each second from onShow until onHide, and
 * play and pause also stop it. Seeking runs onSeekStart, then onSeek, then onSeekStop: the player
 * pauses during the drag and resumes, with refreshing, only if it was playing before.
 */
package com.renvofen.jlcam.player.ijk

import android.os.Handler
import android.os.Looper

import java.util.Formatter
import java.util.Locale

import tv.danmaku.ijk.media.player.IjkMediaPlayer

class IjkPlayerController(
    private val ijkPlayer: IjkMediaPlayer,
    private val event: Event
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())
    private var seekState = false
    private var lastSeekPlayState = false
    /**
     * Reposts itself every 1000 ms until onHide removes it.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            updateDuration()
            mainHandler.postDelayed(this, 1000)
        }
    }

    /**
     * -1 means read the player's own position. Progress is position over duration as a percent,
     * e.g. 30000 of 120000 ms gives 25.
     */
    fun updateDuration(position: Long = -1) {
        val currentTime = if (position == -1L) ijkPlayer.currentPosition else position
        val duration: Long = ijkPlayer.duration
        event.onUpdateTimeText(
            stringForTime(currentTime),
            stringForTime(duration),
            Math.round(currentTime * 1f / duration * 100)
        )
    }

    fun play() {
        onHide()
        ijkPlayer.start()
    }

    fun pause() {
        onHide()
        ijkPlayer.pause()
    }

    fun onShow() {
        mainHandler.removeCallbacks(updateRunnable)
        mainHandler.post(updateRunnable)
    }

    fun onHide() {
        mainHandler.removeCallbacks(updateRunnable)
    }

    fun Completion() {
        pause()
        ijkPlayer.seekTo(0)
        updateDuration(0)
    }

    fun onSeek(progress: Int) {

        // Maps a 0–100 slider value to milliseconds, e.g. 50 on a 200000 ms clip seeks to 100000.
        val progressTo = progress / 100f * ijkPlayer.duration
        val progressTime = progressTo.toLong()
        ijkPlayer.seekTo(progressTime)

        updateDuration(progressTime)
        println("===============seekState:$seekState")
    }

    fun onSeekStart() {
        seekState = true

        lastSeekPlayState = ijkPlayer.isPlaying
        pause()
    }

    fun onSeekStop() {
        seekState = false

        if (lastSeekPlayState) {
            play()
            onShow()
        }
    }

    /**
     * Gives H:MM:SS for an hour or more, else MM:SS, e.g. 3725000 ms gives 1:02:05 and 125000
     * gives 02:05. The shared builder is cleared first because the formatter appends to it.
     */
    private fun stringForTime(timeMs: Long): String {
        val totalSeconds: Long = timeMs / 1000
        val seconds: Long = totalSeconds % 60
        val minutes: Long = totalSeconds / 60 % 60
        val hours: Long = totalSeconds / 3600
        formatBuilder.setLength(0);
        return if (hours > 0) formatter.format("%d:%02d:%02d", hours, minutes, seconds)
            .toString() else formatter.format("%02d:%02d", minutes, seconds).toString()
    }

    fun release() {
        onHide()
    }

    interface Event {
        fun onUpdateTimeText(
            position: String,
            duration: String,
            progress: Int
        )
    }
}
