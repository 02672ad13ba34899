package com.renvofen.jlcam.ui.camera

import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.CameraMode
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import com.renvofen.jlcam.player.MJPEGPlayerView
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer

/**
 * Live view: the camera's stream, a photo button and a record button, the battery level and the
 * SD card. Reading the battery and the card moves the camera out of its capture mode, so
 * checkPreviewEnable puts it back before the stream plays. The player shows, and so gets its
 * surface, only once it has its source.
 */
class CameraPreviewActivity : AppCompatActivity() {
    private val scope by lazy(LazyThreadSafetyMode.NONE) { LiveCoroutineScope(this) }
    private val playerView: MJPEGPlayerView get() = findViewById(R.id.playerView)
    private var recording = false
    private val cameraCalls = Mutex()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_preview)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<CameraActionButton>(R.id.photoButton).action = 2
        findViewById<CameraActionButton>(R.id.recordButton).action = 1
        playerView.setEventListener(object : MjpegPlayer.Event {
            override fun onSizeChange(w: Int, h: Int) {
                playerView.setViewRatio(w.toFloat() / h)
            }

            override fun onStateChange(state: Int) {
                findViewById<View>(R.id.loadingView).visibility =
                    if (state == MjpegPlayer.STATE_PLAY_READY) View.VISIBLE else View.GONE
                findViewById<View>(R.id.errorView).visibility =
                    if (state == MjpegPlayer.STATE_PLAY_ERROR) View.VISIBLE else View.GONE
            }
        })
        WifiCamera.streamRefreshEvent.observe(this) { playerView.setSource(it) }
        findViewById<View>(R.id.photoButton).setOnClickListener { takePhoto() }
        findViewById<View>(R.id.recordButton).setOnClickListener { record() }
    }

    override fun onStart() {
        super.onStart()
        capture {
            showStatus()
            WifiCamera.checkPreviewEnable()
            playerView.setSource(WifiCamera.videoStreamUrl)
            playerView.visibility = View.VISIBLE
        }
    }

    override fun onStop() {
        playerView.stopPlayback()
        super.onStop()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private suspend fun showStatus() {
        val battery = WifiCamera.getBatteryStatus()
        findViewById<TextView>(R.id.batteryView).text = getString(R.string.battery_level, battery.getPower())
        val (card, files) = WifiCamera.getSDCardInfo()
        findViewById<TextView>(R.id.sdCardView).text = getString(
            R.string.sd_card_info, Formatter.formatFileSize(this, card.freeSize), files.NumberOfJPG, files.NumberOfAVIS
        )
    }

    private fun takePhoto() = capture {
        WifiCamera.setMode(CameraMode.PHOTO)
        // leaving video mode ends a recording on the camera
        recording = false
        findViewById<View>(R.id.recordButton).isSelected = false
        WifiCamera.photo()
        showStatus()
        WifiCamera.checkPreviewEnable()
    }

    private fun record() = capture {
        if (!recording) {
            WifiCamera.setMode(CameraMode.VIDEO)
            recording = WifiCamera.record(true).success
        } else {
            recording = !WifiCamera.record(false).success
            showStatus()
            WifiCamera.checkPreviewEnable()
        }
        findViewById<View>(R.id.recordButton).isSelected = recording
    }

    /** Runs camera calls in order; a call that fails tells the user and leaves the screen as it is. */
    private fun capture(block: suspend () -> Unit) {
        scope.launch {
            try {
                cameraCalls.withLock { block() }
            } catch (e: Exception) {
                Toast.makeText(this@CameraPreviewActivity, R.string.connec_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
