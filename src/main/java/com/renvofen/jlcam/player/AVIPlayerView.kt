/*
 * Plays video through IjkMediaPlayer in a reusable view. It inflates the same layout as the
 * fragment player and wires the surface, controls and IjkPlayerController in initView during
 * construction. Callers load media by path or by IMediaDataSource, and the prepared listener then
 * starts or pauses playback depending on showAndPlay. When the surface is destroyed the view
 * remembers whether it was playing; when a new surface is created it resumes by clicking its own
 * play button, which keeps the controller and buttons in step. The owner must call release,
 * because nothing in the view frees the player itself.
 */
package com.renvofen.jlcam.player

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.renvofen.jlcam.R
import com.renvofen.jlcam.player.ijk.IjkPlayerController

import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.misc.IMediaDataSource

class AVIPlayerView : FrameLayout {
    private var controlView = false
    private var isPlaying = false
    private var needAutoResumePlay = false//在触发surface创建时，是否需要自动播放，切屏或回退到后台的是否置为true，恢复时置为false；
    private lateinit var playerController: IjkPlayerController
    private val player = IjkMediaPlayer()
    private var showAndPlay = true //视频加载后是否自动播放


    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflation must finish before initView, which finds child views by id and would get null
        // otherwise.
        LayoutInflater.from(context).inflate(R.layout.frg_avi_player, this, true)
        initView()
    }

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private fun initView() {
        findViewById<FixSurfaceView>(R.id.surfaceView).holder.addCallback(object :
            SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                if (needAutoResumePlay) {
                    needAutoResumePlay = false
                    // performClick runs the same path as a user tap: it sets the button state,
                    // calls playerController.play and hides the controls.
                    findViewById<ImageView>(R.id.playButton).performClick()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // The surface is attached on every size change, not on creation.
                player.setSurface(holder.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // If pause throws, the flag stays false and the video is not resumed when the
                // surface returns. A video the user had paused stays paused.
                try {
                    player.pause()
                    // isPlaying mirrors the last playOrPause call, so a video that reached
                    // completion is not resumed either.
                    needAutoResumePlay = isPlaying
                } catch (e: Exception) {
                    println("=========================================")
                    e.printStackTrace()
                }
            }
        })

        player.setOnPreparedListener {
            // showAndPlay is false only after setDataSourceNoPlay; setDataSource sets it back.
            if (showAndPlay) {
                it.start()
                playOrPause(true)
            } else {
                // The prepared video is held paused with isPlaying false, so the play button is
                // the one shown when the controls open.
                it.pause()
                playOrPause(false)
            }
        }

        // Returning false reports the error as not handled by this listener; the toast is the only
        // feedback.
        player.setOnErrorListener { mp, what, extra ->
            Toast.makeText(context, resources.getString(R.string.play_error), Toast.LENGTH_SHORT).show()
            false
        }

        playerController = IjkPlayerController(player, object : IjkPlayerController.Event {
            override fun onUpdateTimeText(position: String, duration: String, progress: Int) {
                findViewById<TextView>(R.id.positionTextView).text = position
                findViewById<TextView>(R.id.durationTextView).text = duration
                findViewById<SeekBar>(R.id.seekBar).progress = progress
            }
        })

        val controlAreaView = findViewById<ConstraintLayout>(R.id.playControllerAreaView)
        controlAreaView.setOnClickListener {
            // controlView is updated inside setControlViewDisplay before the check below, so the
            // branch sees the new state.
            setControlViewDisplay(!controlView)
            if (controlView) {
                playerController.onShow()
            } else {
                playerController.onHide()
            }
        }

        findViewById<ImageView>(R.id.playButton).setOnClickListener {
            playOrPause(true)
            playerController.play()
            setControlViewDisplay(false)
        }

        findViewById<ImageView>(R.id.pauseButton).setOnClickListener {
            playOrPause(false)
            playerController.pause()
        }

        player.setOnCompletionListener {
            // isPlaying is cleared before the controls are shown, so the play button appears
            // rather than the pause button, and the seek bar returns to 0.
            playOrPause(false)
            setControlViewDisplay(true)
            findViewById<SeekBar>(R.id.seekBar).progress = 0
            playerController.Completion()
        }

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // onUpdateTimeText also sets progress, so only user drags are forwarded;
                // programmatic updates never seek the player.
                if (fromUser) {
                    playerController.onSeek(progress);
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                playerController.onSeekStart();
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                playerController.onSeekStop();
            }
        })
    }

    fun setDataSource(path: String) {
        // showAndPlay is set before prepareAsync so the prepared listener reads the value for this
        // source; reset lets a new source replace one already loaded.
        showAndPlay = true
        player.reset()
        player.setDataSource(path)
        player.prepareAsync()
    }

    fun setDataSource(fd:IMediaDataSource){
        showAndPlay = true
        player.reset()
        player.setDataSource(fd)
        player.prepareAsync()
    }

    fun setDataSourceNoPlay(fd:IMediaDataSource){
        // The same loading path is used, but the prepared listener pauses instead of starting.
        showAndPlay = false
        player.reset()
        player.setDataSource(fd)
        player.prepareAsync()
    }

    /**
     * This calls the player directly, bypassing playerController and playOrPause, so isPlaying and
     * the buttons keep their previous state.
     */
    fun startPlay(){
        player.start()
    }

    fun stopPlay(){
        // The player is paused only while it is actually playing; like startPlay, this leaves
        // isPlaying and the buttons unchanged.
        if (player.isPlaying){
            player.pause()
        }
    }

    private fun playOrPause(play: Boolean) {
        isPlaying = play
        // Buttons change only while the controls are shown; otherwise only isPlaying is stored,
        // and setControlViewDisplay picks the button later.
        if (controlView) {
            findViewById<ImageView>(R.id.playButton).let {
                it.visibility = if (play) View.GONE else View.VISIBLE
            }
            findViewById<ImageView>(R.id.pauseButton).let {
                it.visibility = if (play) View.VISIBLE else View.GONE
            }
        }
    }

    private fun setControlViewDisplay(display: Boolean) {
        findViewById<TextView>(R.id.positionTextView).let {
            it.visibility = if (display) View.VISIBLE else View.GONE
        }
        findViewById<TextView>(R.id.durationTextView).let {
            it.visibility = if (display) View.VISIBLE else View.GONE
        }
        findViewById<SeekBar>(R.id.seekBar).let {
            it.visibility = if (display) View.VISIBLE else View.GONE
        }
        // Only the button matching isPlaying is touched: hiding while paused sets the play button
        // GONE and leaves the pause button as it was.
        if (isPlaying) {
            findViewById<ImageView>(R.id.pauseButton).let {
                it.visibility = if (display) View.VISIBLE else View.GONE
            }
        } else {
            findViewById<ImageView>(R.id.playButton).let {
                it.visibility = if (display) View.VISIBLE else View.GONE
            }
        }
        controlView = display
    }

    fun release() {
        // The player is released before its controller; neither is used again by this view after
        // release.
        player.release()
        playerController.release()
    }
}
