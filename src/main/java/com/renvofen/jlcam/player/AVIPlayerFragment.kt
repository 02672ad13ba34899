/*
 * Plays one video in a fragment with IjkMediaPlayer, drawing into the layout's FixSurfaceView and
 * showing controls when the user taps. A path given through new or setDataSource is prepared
 * asynchronously, and the prepared listener starts playback. The surface callback hands the
 * surface to the player once the surface has a size. IjkPlayerController is built after the view
 * exists; it fills the time labels and seek bar and receives play, pause, seek and show/hide
 * calls. playOrPause and setControlViewDisplay share the controlView and isPlaying flags, so only
 * the button that fits the current state is shown.
 */
package com.renvofen.jlcam.player

import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.renvofen.jlcam.R
import com.renvofen.jlcam.player.ijk.IjkPlayerController
import com.renvofen.jlcam.ui.BaseFragment

import java.io.IOException

import kotlin.jvm.JvmStatic

import tv.danmaku.ijk.media.player.IjkMediaPlayer

class AVIPlayerFragment : BaseFragment() {
    /**
     * True while the time labels, seek bar and one play/pause button are visible; only
     * setControlViewDisplay writes it.
     */
    private var controlView = false
    private var isPlaying = false
    private lateinit var playerController: IjkPlayerController
    /**
     * Created with the fragment rather than the view, so it lives until onDestroy releases it.
     */
    private var player = IjkMediaPlayer()
    var videoPath = ""

    @Throws(IOException::class)
    fun setDataSource(path: String) {
        videoPath = path
        player.reset()
        player.setDataSource(path)
        player.prepareAsync()
    }

    override fun layout(): Int {
        return R.layout.frg_avi_player
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paths shorter than five characters, including the default empty string, are not loaded
        // here.
        if (videoPath.length >= 5) {
            // a view made again finds the player already loaded
            player.reset()
            player.setDataSource(videoPath)
            player.prepareAsync()
        }
        requireView().findViewById<FixSurfaceView>(R.id.surfaceView).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // The surface is attached on every size change, not on creation.
                player.setSurface(holder.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Playback is paused and isPlaying cleared; nothing here resumes it when a new
                // surface arrives.
                player.pause()
                playOrPause(false)
            }
        })

        player.setOnPreparedListener {
            player.start()
            playOrPause(true)
        }

        // Returning false reports the error as not handled by this listener; the toast is the only
        // feedback.
        player.setOnErrorListener { mp, what, extra ->
            Toast.makeText(requireContext(), resources.getString(R.string.play_error), Toast.LENGTH_LONG).show()
            false
        }

        playerController = IjkPlayerController(player, object : IjkPlayerController.Event {
            override fun onUpdateTimeText(position: String, duration: String, progress: Int) {
                requireView().findViewById<TextView>(R.id.positionTextView).text = position
                requireView().findViewById<TextView>(R.id.durationTextView).text = duration
                requireView().findViewById<SeekBar>(R.id.seekBar).progress = progress
            }
        })

        val controlAreaView = requireView().findViewById<ConstraintLayout>(R.id.playControllerAreaView)
        controlAreaView.setOnClickListener {
            // setControlViewDisplay updates controlView before the check below, so the branch sees
            // the new state: a tap that shows the controls calls onShow.
            setControlViewDisplay(!controlView)
            if (controlView) {
                playerController.onShow()
            } else {
                playerController.onHide()
            }
        }

        requireView().findViewById<ImageView>(R.id.playButton).setOnClickListener {
            // playOrPause runs while the controls are still visible, which swaps the buttons, and
            // then the whole control set is hidden.
            playOrPause(true)
            playerController.play()
            setControlViewDisplay(false)
        }

        requireView().findViewById<ImageView>(R.id.pauseButton).setOnClickListener {
            playOrPause(false)
            playerController.pause()
        }

        player.setOnCompletionListener {
            // isPlaying is cleared before the controls are shown, so setControlViewDisplay reveals
            // the play button, not the pause button.
            playOrPause(false)
            setControlViewDisplay(true)
            requireView().findViewById<SeekBar>(R.id.seekBar).progress = 0
            playerController.Completion()
        }

        requireView().findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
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

    private fun playOrPause(play: Boolean) {
        isPlaying = play
        // Buttons change only while the controls are shown; otherwise only isPlaying is stored,
        // and setControlViewDisplay picks the button later.
        if (controlView) {
            requireView().findViewById<View>(R.id.playButton).visibility = if (play) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.pauseButton).visibility = if (play) View.VISIBLE else View.GONE
        }
    }

    private fun setControlViewDisplay(display: Boolean) {
        requireView().findViewById<View>(R.id.positionTextView).visibility = if (display) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.durationTextView).visibility = if (display) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.seekBar).visibility = if (display) View.VISIBLE else View.GONE
        // Only the button matching isPlaying is touched: hiding while playing sets the pause
        // button GONE and leaves the play button as it was.
        if (isPlaying) {
            requireView().findViewById<View>(R.id.pauseButton).visibility = if (display) View.VISIBLE else View.GONE
        } else {
            requireView().findViewById<View>(R.id.playButton).visibility = if (display) View.VISIBLE else View.GONE
        }
        controlView = display
    }

    override fun onDestroy() {
        super.onDestroy()
        player.release()
        playerController.release()
    }

    companion object {
        @JvmStatic
        fun new(path: String): Fragment {
            val fragment = AVIPlayerFragment()
            fragment.videoPath = path
            return fragment
        }
    }
}
