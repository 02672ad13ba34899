/*
 * Shows one page of a video carousel, with a cover image picked by position, and plays a bundled
 * raw video when the cover for position 0 is tapped. A tap on that cover builds a raw data source,
 * hands it to the player view and hides the cover. A toggle button moves the player container
 * between the fragment's parentView and the window's decor view, switching orientation, the
 * fullscreen window flag and an immersive helper view. mIsFullScreen guards both directions, so
 * repeated calls do nothing. Pausing shows the cover again and releases the player.
 */
package com.renvofen.jlcam.ui.home

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.player.NicePlayerView
import com.renvofen.jlcam.player.ijk.RawDataSourceProvider
import com.renvofen.jlcam.ui.BaseFragment

/**
 * position picks the cover image and the click behaviour, and playerListener is attached to the
 * player view during view setup.
 */
class VideoPageFragment(private val position: Int, private val playerListener: NicePlayerView.NicePlayerListener) : BaseFragment() {

    /**
     * Created once and reused, and it sits inside the player container only while fullscreen, so
     * its system UI flags apply just then.
     */
    private var mHideNavBarView: View? = null

    private lateinit var fullScreenView: ImageView

    override fun layout(): Int = R.layout.item_video_page

    private var mIsFullScreen = false

    private val FULLSCREEN_FLAGS =
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION


    override fun onViewInit() {
        super.onViewInit()
        mPlayerContainer = rootView.findViewById(R.id.mPlayerContainer)
        fullScreenView = rootView.findViewById(com.renvofen.trailcampro.R.id.fullScreenView)
        // Any position outside 0 to 2 keeps the cover and button from the layout.
        when (position) {
            0 -> {
                view?.findViewById<ImageView?>(R.id.videoFrame)!!.setImageResource(R.drawable.video_cover_img)
                view?.findViewById<View?>(R.id.videoFrameButton)!!.visibility = View.GONE
            }
            1 -> {
                view?.findViewById<ImageView?>(R.id.videoFrame)!!.setImageResource(R.drawable.home_img_hunt)
                view?.findViewById<View?>(R.id.videoFrameButton)!!.visibility = View.GONE
            }
            2 -> {
                view?.findViewById<ImageView?>(R.id.videoFrame)!!.setImageResource(R.drawable.home_img_villa)
                view?.findViewById<View?>(R.id.videoFrameButton)!!.visibility = View.GONE
            }
        }
        initClickListener()
    }


    private fun initClickListener() {
        view?.findViewById<NicePlayerView>(R.id.playerView)!!.setOnPlayerListener(playerListener)

        view?.findViewById<FrameLayout>(R.id.videoFrameParent)!!.setOnClickListener {
            when (position) {
                0 -> {
                    val afd =
                        resources.openRawResourceFd(R.raw.g_cam_pro)

                    val provider = RawDataSourceProvider(afd)
                    view?.findViewById<NicePlayerView>(R.id.playerView)!!.setPlayType(111)
                    view?.findViewById<NicePlayerView>(R.id.playerView)!!
                        .setDataSource(provider)
                }
                // Returning here skips the line that hides the cover, so these pages keep their
                // image and never start playback.
                1, 2 -> {
                    // These pages have no video to play
                    return@setOnClickListener
                }
            }
            // This runs for position 0 and for any position other than 1 and 2, uncovering the
            // player.
            view?.findViewById<View?>(R.id.videoFrameParent)!!.visibility = View.GONE
        }

        fullScreenView.setOnClickListener {
            // The button's selected state records which action the next tap performs, and it is
            // flipped before that action runs.
            if (fullScreenView.isSelected) {
                fullScreenView.isSelected = false
                stopFullScreen()
            } else {
                fullScreenView.isSelected = true
                startFullScreenFromUser()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The cover is shown again, so after the release the next tap sets up the data source from
        // scratch.
        view?.findViewById<View?>(R.id.videoFrameParent)!!.visibility = View.VISIBLE
        view?.findViewById<NicePlayerView?>(R.id.playerView)!!.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        view?.findViewById<NicePlayerView?>(R.id.playerView)!!.release()
    }

    /**
     * Parses the path as a Uri and logs the duration in milliseconds, or 0 when missing. It
     * returns the frame at the default time, or null on any exception, and always releases the
     * retriever.
     */
    private fun getLocalVideoFrame(videoPath: String): Bitmap? {
        var media: MediaMetadataRetriever? = null
        return try {
            media = MediaMetadataRetriever()
            media.setDataSource(requireContext(), Uri.parse(videoPath))
            val duration =
                media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt() ?: 0 //毫秒
            Log.d("123->", "getLocalVideoDuration=$duration")
            media.frameAtTime
        } catch (ex: Exception) {
            ex.printStackTrace()//获取失败
            null
        } finally {
            try {
                media?.release()
            } catch (ex: IllegalArgumentException) {
                ex.printStackTrace()
            }
        }
    }

    private lateinit var mPlayerContainer: FrameLayout

    /**
     * 退出全屏
     */
    private fun stopFullScreen() {

        // Returns without changes when no Activity can be found behind the context.
        val activity = scanForActivity(requireContext()) ?: return

        if (!mIsFullScreen) {
            return
        }
        val decor = requireActivity().window.decorView

        // The immersive helper view is taken out first, so the restored container no longer hides
        // the navigation bar.
        mPlayerContainer.removeView(mHideNavBarView)

        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        (decor as ViewGroup).removeView(mPlayerContainer)
        view?.findViewById<FrameLayout?>(R.id.parentView)!!.addView(mPlayerContainer)

        mIsFullScreen = false

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }


    /**
     * Unwraps ContextWrapper layers recursively until it finds an Activity, and returns null for
     * any other context.
     */
    private fun scanForActivity(context: Context): Activity? {

        return when (context) {

            is Activity -> context

            is ContextWrapper -> scanForActivity(context.baseContext)

            else -> null
        }
    }

    /**
     * 触发全屏
     */
    private fun startFullScreenFromUser() {
        val activity = scanForActivity(requireContext()) ?: return
        // Landscape is requested before the guard, so it is reapplied even when already
        // fullscreen.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        if (mIsFullScreen) {
            return
        }

        val decor = requireActivity().window.decorView

        if (mHideNavBarView == null) {
            mHideNavBarView = View(context)
        }
        mHideNavBarView?.systemUiVisibility = FULLSCREEN_FLAGS
        // stopFullScreen removes this view again and the mIsFullScreen guard blocks repeat adds,
        // so it is never added twice.
        mPlayerContainer.addView(mHideNavBarView)

        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The container is detached from the fragment layout before it joins the decor view,
        // keeping the single-parent rule.
        view?.findViewById<FrameLayout?>(R.id.parentView)!!.removeView(mPlayerContainer)
        (decor as ViewGroup).addView(mPlayerContainer)

        mIsFullScreen = true
    }

    /**
     * Callback shape for reporting whether the player is in fullscreen.
     */
    interface PlayerFullScreenListener {
        /**
         * 监听全屏
         */
        fun onFullScreenListener(isFullScreen: Boolean)
    }
}
