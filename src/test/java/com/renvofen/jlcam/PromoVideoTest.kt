/*
 * Robolectric tests that drive the app's video player view by stepping the paused main looper. One
 * test plays the promo video from the main screen's cover, one sets a second data source after the
 * surface exists, and one feeds a path that does not exist. Each test reaches playback through
 * renderSurface, which fires the TextureView's availability callback by hand. It then advances the
 * looper with idle so that posted player work and progress updates run before the views are read.
 */
package com.renvofen.jlcam

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvofen.jlcam.player.NicePlayerView
import com.renvofen.jlcam.player.ijk.RawDataSourceProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PromoVideoTest {
    /**
     * Runs every main-looper task due within the next ms milliseconds of simulated time. With the
     * default 0 it runs only what is already due, so work posted for later stays queued.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The renderer hands the player's TextureView its surface once the view is on screen. */
    private fun renderSurface(player: NicePlayerView) {
        val parent = player.findViewById<ViewGroup>(R.id.surfaceViewParent)
        val texture = parent.getChildAt(0) as TextureView
        // The listener is invoked directly with a texture of id 0 and a 320x180 size. The !! fails
        // the test if the player has not set a listener on its TextureView.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 180)
        idle()
    }

    @Test
    fun tappingTheCoverPlaysThePromoVideoToTheEnd() {
        Phone.atHome()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val player = main.findViewById<NicePlayerView>(R.id.playerView)
        // Clicking the cover hides it and starts loading into the player. Loading is expected to
        // finish only after the surface arrives, hence the loadingView check after renderSurface.
        main.findViewById<View>(R.id.videoFrameParent).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.videoFrameParent).visibility)
        renderSurface(player)
        assertEquals(View.GONE, player.findViewById<View>(R.id.loadingView).visibility)

        player.performClick()
        // Position and duration are shown in whole seconds: 2.5 s of play reads 00:02 against a
        // 00:06 clip.
        idle(2500)
        assertEquals("00:02", player.findViewById<TextView>(R.id.positionTextView).text.toString())
        assertEquals("00:06", player.findViewById<TextView>(R.id.durationTextView).text.toString())
        player.performClick()

        // The clock is now at 2.5 + 4 = 6.5 s, past the 6 s end. Playback has finished, so the
        // play button and seek bar show and the position is back at 00:00.
        idle(4000)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.playButton).visibility)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.seekBar).visibility)
        assertEquals("00:00", player.findViewById<TextView>(R.id.positionTextView).text.toString())
        assertEquals("00:06", player.findViewById<TextView>(R.id.durationTextView).text.toString())
    }

    @Test
    fun aSecondVideoPlaysOnTheKeptSurface() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val player = NicePlayerView(activity)
        activity.setContentView(player)
        player.setDataSource(RawDataSourceProvider(activity.resources.openRawResourceFd(R.raw.g_cam_pro)))
        renderSurface(player)
        // The same clip is set again after the surface was handed over. Loading must still finish
        // without a second onSurfaceTextureAvailable call.
        player.setDataSource(RawDataSourceProvider(activity.resources.openRawResourceFd(R.raw.g_cam_pro)))
        idle()
        assertEquals(View.GONE, player.findViewById<View>(R.id.loadingView).visibility)
    }

    @Test
    fun anUnreadableSourceShowsTheErrorView() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val player = NicePlayerView(activity)
        activity.setContentView(player)
        // The test never creates this file, so opening it fails, and the error view is expected
        // once the surface is available.
        player.setDataSource(activity.cacheDir.resolve("missing.avi").path)
        renderSurface(player)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.viewError).visibility)
    }
}
