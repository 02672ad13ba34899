/*
 * Drives the camera preview screen against CameraRig's fake camera, and in one test drives an
 * MjpegPlayer on its own. openLiveView is the shared first step. It waits for the player view,
 * checks the mode request, and then gives the player a drawable Surface through a wrapped fake
 * holder so that frames can render and the loading view goes away. Each test then checks one
 * thing: sizing and status text, the record and photo buttons, teardown while frames arrive, a
 * source switch, or the error view after the stream breaks.
 */
package com.renvofen.jlcam

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.widget.TextView
import com.renvofen.jlcam.player.MJPEGPlayerView
import com.renvofen.jlcam.ui.camera.CameraPreviewActivity
import cameradevice.Avi
import cameradevice.MediaFolder
import android.view.SurfaceView
import m.mifan.mjpegplayer.mjpeg.InStreamDelegate
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer
import org.robolectric.RuntimeEnvironment
import java.awt.Color
import java.io.ByteArrayInputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LiveViewTest {
    @get:Rule
    val rig = CameraRig()
    private val camera get() = rig.camera
    /**
     * Set only by openLiveView, and activity reads through it, so any test that touches activity
     * must call openLiveView first.
     */
    private lateinit var controller: ActivityController<CameraPreviewActivity>
    private val activity get() = controller.get()

    /** Live view opens; once the player shows, the renderer gives it its surface. */
    private fun openLiveView() {
        Phone.atHome()
        controller = Robolectric.buildActivity(CameraPreviewActivity::class.java).setup()
        val player = activity.findViewById<MJPEGPlayerView>(R.id.playerView)
        Clock.until(what = "the player") { player.visibility == View.VISIBLE }
        // The screen must have switched the camera to video capture by the time the player is
        // shown.
        assertTrue(camera.requests().contains("/SetMode?VideoCapture"))
        val holder = shadowOf(activity.findViewById<MJPEGPlayerView>(R.id.playerView)).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(0))
        // The Robolectric fake holder's own surface cannot be drawn on. This delegate keeps every
        // other holder call and swaps in a Surface backed by a SurfaceTexture.
        val rendered = object : SurfaceHolder by holder {
            override fun getSurface() = surface
        }
        // The callbacks are copied with toList, so a callback that adds or removes callbacks
        // during surfaceCreated does not change the list being walked.
        holder.callbacks.toList().forEach { it.surfaceCreated(rendered) }
        Clock.until(what = "the first frame") { activity.findViewById<View>(R.id.loadingView).visibility == View.GONE }
    }

    @Test
    fun liveViewDecodesTheCamerasStream() {
        openLiveView()
        val player = activity.findViewById<MJPEGPlayerView>(R.id.playerView)
        // The width is fixed at 640 and the height spec is left at 0, so the player picks its own
        // height: 640 × 9 / 16 = 360.
        player.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), 0)
        assertEquals(360, player.measuredHeight)
        assertEquals("Battery 100%", activity.findViewById<TextView>(R.id.batteryView).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.sdCardView).text.contains("0 photos"))
    }

    @Test
    fun aPhotoDuringARecordingEndsItAndTheNextTapRecordsAgain() {
        openLiveView()
        val record = activity.findViewById<View>(R.id.recordButton)
        record.performClick()
        Clock.until(what = "the recording") { record.isSelected }
        activity.findViewById<View>(R.id.photoButton).performClick()
        // A photo tap during a recording keeps the video, so one file lands in the video folder as
        // well as the photo.
        Clock.until(what = "the kept video") { camera.media().files(MediaFolder.VIDEO).size == 1 }
        Clock.until(what = "the photo") { camera.media().files(MediaFolder.PHOTO).size == 1 }
        Clock.until(what = "the new count") { activity.findViewById<TextView>(R.id.sdCardView).text.contains("1 photos") }
        assertFalse(record.isSelected)
        record.performClick()
        Clock.until(what = "the second recording") { record.isSelected }
        record.performClick()
        Clock.until(what = "the second video") { camera.media().files(MediaFolder.VIDEO).size == 2 }
        Clock.until(what = "the record button's second release") { !record.isSelected }
    }

    @Test
    fun leavingLiveViewWhileFramesArriveThrowsNothing() {
        openLiveView()
        // Tears the screen down right after openLiveView, so teardown overlaps frame delivery.
        // Clock.idle(1000) then runs whatever was queued, and the test passes as long as nothing
        // throws.
        controller.pause().stop().destroy()
        Clock.idle(1000)
    }

    @Test
    fun aPlayerStoppedWhileItRetriesAConnectionPlaysTheNextSourceAtOnce() {
        val picture = Avi.picture(64, 36, Color.RED, 0)
        val player = MjpegPlayer(object : InStreamDelegate {
            // "down" fails every connection, so the player keeps retrying. Any other URL gets two
            // copies of one red picture, which makes two whole frames.
            override fun getStream(url: String) = if (url == "down") throw IOException("no answer") else ByteArrayInputStream(picture + picture)
        })
        val states = mutableListOf<Int>()
        player.event = object : MjpegPlayer.Event {
            override fun onStateChange(state: Int) { states.add(state) }
        }
        val holder = shadowOf(SurfaceView(RuntimeEnvironment.getApplication())).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(0))
        val rendered = object : SurfaceHolder by holder {
            override fun getSurface() = surface
        }
        // The display is set before start, but its surface is only created after start, so the
        // player begins without a ready surface.
        player.setDisplay(rendered)
        player.dataSource = "down"
        player.start()
        holder.callbacks.toList().forEach { it.surfaceCreated(rendered) }
        // Gives the player time to fail on "down" and be retrying when stop is called.
        Thread.sleep(300)
        player.stop()
        player.dataSource = "up"
        player.start()
        // A rendered first frame after the switch shows that the stopped retry did not hold back
        // the new source.
        Clock.until(seconds = 8, what = "the next source's first frame") { MjpegPlayer.STATE_RENDERED_FIRST_FRAME in states }
        player.release()
    }

    @Test
    fun aBrokenStreamEndsInTheErrorState() {
        openLiveView()
        camera.breakStream()
        Clock.until(what = "the error") { activity.findViewById<View>(R.id.errorView).visibility == View.VISIBLE }
    }
}
