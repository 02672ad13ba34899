/*
 * Hosts a video player inside an inflated layout, rendering through a NiceTextureView and driving
 * an IjkMediaPlayer or AndroidMediaPlayer through the IMediaPlayer interface. A setDataSource call
 * records the source, rebuilds the player and attaches the texture view. Playback then opens at
 * once when a SurfaceTexture is already held, or from onSurfaceTextureAvailable when the texture
 * first appears. openMediaPlayer wires the player callbacks, a NicePlayController for timing and
 * seeking, and the on-screen controls, then prepares asynchronously and starts once prepared. The
 * SurfaceTexture is kept across detach so later players reuse it, and release tears everything
 * down back to STATE_IDLE.
 */
package com.renvofen.jlcam.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvofen.jlcam.R
import java.io.FileDescriptor
import android.widget.ImageView
import android.widget.TextView
import tv.danmaku.ijk.media.player.AndroidMediaPlayer
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.misc.IMediaDataSource

/**
 * Implements the texture listener itself, so the texture view built in initTextureView reports
 * straight back to this view.
 */
class NicePlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {

    /**
     * Each getter looks its view up by id on every access; all of these ids belong to the layout
     * inflated in init.
     */
    private val surfaceViewParent: FrameLayout get() = findViewById(R.id.surfaceViewParent)
    private val playButton: ImageView get() = findViewById(R.id.playButton)
    private val pauseButton: ImageView get() = findViewById(R.id.pauseButton)
    private val positionTextView: TextView get() = findViewById(R.id.positionTextView)
    private val durationTextView: TextView get() = findViewById(R.id.durationTextView)
    private val seekBar: SeekBar get() = findViewById(R.id.seekBar)
    private val fullScreenView: ImageView get() = findViewById(R.id.fullScreenView)
    private val viewError: View get() = findViewById(R.id.viewError)
    private val loadingBackgroundView: View get() = findViewById(R.id.loadingBackgroundView)
    private val loadingView: View get() = findViewById(R.id.loadingView)

    /**
     * Built anew in each openMediaPlayer call around the current player; release checks
     * isInitialized because it may run before any player was opened.
     */
    private lateinit var playerController: NicePlayController
    /**
     * True while the time labels, seek bar and full-screen icon are shown; playOrPause swaps the
     * play and pause buttons only while this is true.
     */
    private var controlView = false
    /**
     * Mirrors the last playOrPause call and decides which of the two buttons setControlViewDisplay
     * toggles.
     */
    private var isPlaying = false
    private var player: IMediaPlayer? = null
    private var mTextureView: NiceTextureView? = null
    var playEvent: Event? = null
    private var nicePlayerListener: NicePlayerListener? = null
    /**
     * Set when the SurfaceView surface is destroyed after pausing, so the next surfaceCreated
     * resumes playback by clicking the play button.
     */
    private var needAutoResumePlay = false

    /**
     * Held from the first onSurfaceTextureAvailable until release; while it is non-null the
     * texture survives detach and is handed back to the texture view.
     */
    private var mSurfaceTexture: SurfaceTexture? = null
    /**
     * Wraps mSurfaceTexture once and is passed to every player opened afterwards.
     */
    private var mSurface: Surface? = null

    /**
     * mCurrentState starts at this value, and getPosition and getDuration compare against it to
     * tell whether playback has begun.
     */
    var STATE_IDLE = 0
        private set
    val STATE_ERROR = -1
    val STATE_PREPARING = 1 //正在准备..
    val STATE_PREPARED = 2 // 准备完成开始播放
    val STATE_PLAYING = 3 // 正在播放
    val STATE_PAUSED = 4 // 暂停
    val STATE_BUFFERING_PLAYING = 5 //缓冲中的播放
    val STATE_BUFFERING_PAUSED = 6    //缓冲中的暂停
    val STATE_COMPLETED = 7 // 播放完成
    /**
     * Becomes PLAYING on prepare or a play click, PAUSED on pause, ERROR on error and COMPLETED at
     * the end, and returns to IDLE in release.
     */
    private var mCurrentState = STATE_IDLE

    private lateinit var fdDataSource: IMediaDataSource
    private lateinit var fileDescriptor: FileDescriptor

    /**
     * Read by initMediaPlayer: TYPE_IJK selects IjkMediaPlayer, and every other value, TYPE_NATIVE
     * included, selects AndroidMediaPlayer.
     */
    private var mPlayType = TYPE_IJK
    /**
     * Holds either a URI string or one of the markers "fdDataSource" and "fileDescriptor", which
     * tell openMediaPlayer to read the matching lateinit field instead.
     */
    private var mVideoPath: String = ""

    companion object {
        const val TYPE_IJK = 111
        const val TYPE_NATIVE = 222
    }

    init {
        // Attaches the layout to this view, so the id lookups above work from construction on.
        LayoutInflater.from(context).inflate(R.layout.view_ijk_nice_player, this, true)
    }

    private fun initView() {
    }

    fun setOnPlayerListener(listener: NicePlayerListener) {
        this.nicePlayerListener = listener
    }

    /**
     * Builds a SurfaceView as another output. On each surfaceChanged it creates a player if none
     * exists and opens it; on destroy it pauses and flags an automatic resume.
     */
    private fun createSurfaceView(){
        if (surfaceViewParent.childCount>0) surfaceViewParent.removeAllViews()
        val surfaceView = SurfaceView(context)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback{
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                println("============surfaceChanged==================")
                if (player == null){
                    initMediaPlayer()
                }
                openMediaPlayer()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                try {
                    player?.pause()
                    needAutoResumePlay = true
                }catch (e:Exception){
                    println("=========================================")
                    e.printStackTrace()
                }
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                if (needAutoResumePlay) {
                    needAutoResumePlay = false
                    // Goes through the play button handler, so the controller, state and controls
                    // update exactly as they do for a user tap.
                    playButton.performClick()
                }
            }

        })
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        surfaceViewParent.addView(surfaceView,layoutParams)
    }

    /**
     * Creates the texture view only once; later data sources reuse it along with the kept
     * SurfaceTexture.
     */
    private fun initTextureView() {
        if (mTextureView == null) {
            mTextureView = NiceTextureView(context)
            mTextureView!!.surfaceTextureListener = this
        }
    }

    private fun addTextureView() {
        // Removing the view first keeps it from being added twice when a new source is set, and
        // index 0 places the video beneath the parent's other children.
        surfaceViewParent.removeView(mTextureView)
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        surfaceViewParent.addView(mTextureView, 0, layoutParams)
    }

    /**
     * Resets and releases any previous player before building a new one, so each data source gets
     * a fresh instance.
     */
    private fun initMediaPlayer() {
        player?.let {
            it.reset()
            player?.setDisplay(null)
            it.release()
            player = null
        }

        player = if (mPlayType != TYPE_IJK) AndroidMediaPlayer() else IjkMediaPlayer()
        player?.let {
            if (it is IjkMediaPlayer) {
                it.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1) // 开启硬解码
                it.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec_hevc", 1) // 开启硬解码
                it.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5) // 丢帧，减少视频过慢的错觉
            }

        }
    }

    /**
     * A SurfaceTexture must already be in place, because a Surface is built from it below; the
     * setDataSource paths check mSurfaceTexture and otherwise wait for onSurfaceTextureAvailable.
     */
    fun openMediaPlayer() {
        // Playback starts as soon as asynchronous preparation ends: the state becomes PLAYING and
        // the loading overlay is hidden.
        player?.setOnPreparedListener {//视频加载完成的监听
            it.start()
            mCurrentState = STATE_PLAYING
            showLoading(false)
            playOrPause(true)
        }
        // On any error the play state is dropped and the error view is revealed through show =
        // true.
        player?.setOnErrorListener{ _, _, _ ->
            playOrPause(isPlay = false, show = true)
            mCurrentState = STATE_ERROR
            false
        }

        player?.setOnVideoSizeChangedListener{ _, width, height, _, _ ->
            mTextureView?.adaptVideoSize(width, height)
        }

        // Only buffering end and the first rendered frame change the UI, by hiding the loading
        // overlay; other codes are only logged, and returning true marks each one as handled.
        player?.setOnInfoListener { _, what, extra ->
            when (what) {
                10001 -> Log.d("123->", "视频旋转角度：$extra")  //10001
                MediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> Log.d("123->", "视频不能seekTo，为直播视频")  //801
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> {                                                  //701
                    Log.d("123->", "onInfo ——> MEDIA_INFO_BUFFERING_START：STATE_BUFFERING_PLAYING")
                }
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> {                                                    //702
                    Log.d("123->", "onInfo ——> MEDIA_INFO_BUFFERING_END： STATE_PAUSED")
                    showLoading(false)
                }
                MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {                                           //3
                    showLoading(false)
                    Log.d("123->", "onInfo ——> MEDIA_INFO_VIDEO_RENDERING_START：STATE_PLAYING")
                }
                else -> Log.d("123->", "onInfo ——> what：$what")
            }
            true
        }

        // Bridges the controller's timing updates to the labels and seek bar, placing progress and
        // secondaryProgress directly on the bar.
        playerController = NicePlayController(player, object : NicePlayController.Event {
            override fun onUpdateTimeText(position: String, duration: String, progress: Int, secondaryProgress: Int) {
                positionTextView.text = position
                durationTextView.text = duration
                seekBar.secondaryProgress = secondaryProgress
                seekBar.progress = progress
            }
        })

        player?.setOnBufferingUpdateListener { _, percent ->
            playerController.mBufferPercentage = percent
        }

        // At the end the controls are shown with the play button, the seek bar returns to 0 and
        // the controller is told that playback finished.
        player?.setOnCompletionListener {
            playOrPause(isPlay = false)
            setControlViewDisplay(true)
            seekBar.progress = 0
            playerController.Completion()
            mCurrentState = STATE_COMPLETED
        }

        playerController = NicePlayController(player, object : NicePlayController.Event {
            override fun onUpdateTimeText(position: String, duration: String, progress: Int, secondaryProgress: Int) {
                positionTextView.text = position
                durationTextView.text = duration
                seekBar.secondaryProgress = secondaryProgress
                seekBar.progress = progress
            }
        })

        player?.setOnBufferingUpdateListener { _, percent ->
            playerController.mBufferPercentage = percent
        }

        // Tapping the view toggles the controls and tells the controller whether they are now
        // shown.
        setOnClickListener {
            setControlViewDisplay(!controlView)
            if (controlView) {
                playerController.onShow()
            } else {
                playerController.onHide()
            }
        }

        // Hides the controls after resuming, so they reappear only on the next tap of the view.
        playButton.setOnClickListener {
            playOrPause(isPlay = true)
            playerController.play()
            mCurrentState = STATE_PLAYING
            setControlViewDisplay(false)
        }
        pauseButton.setOnClickListener {
            playOrPause(isPlay = false)
            playerController.pause()
            mCurrentState = STATE_PAUSED
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags seek; progress set from onUpdateTimeText or on completion
                // arrives with fromUser false and is ignored.
                if (fromUser) {
                    playerController.onSeek(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                playerController.onSeekStart()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                playerController.onSeekStop(seekBar)
            }

        })

        //如果使用自定义的Surface来渲染视频，则使用该方法设置。
        if (mSurface == null) {
            // Created once from the kept texture, so each later call hands the same Surface to the
            // new player.
            mSurface = Surface(mSurfaceTexture)
        }
        player?.setSurface(mSurface)


        //设置Datasource
        if (mVideoPath == "fdDataSource") {
            // The marker string picks the source; any other value is parsed as a URI and opened
            // with no extra headers.
            player?.setDataSource(fdDataSource)
        } else if (mVideoPath == "fileDescriptor") {
            player?.setDataSource(fileDescriptor)
        } else {
            //根据uri设置Datasource
            player?.setDataSource(context.applicationContext, Uri.parse(mVideoPath), null)
        }

        // Returns at once; playback begins in the prepared listener set above.
        player?.prepareAsync()
    }

    //设置需要播放内核的类型
    fun setPlayType(playType: Int) {
        // Takes effect only at the next initMediaPlayer, which means the next setDataSource call.
        mPlayType = playType
    }

    /**
     * Shows the loading overlay, which the prepared, buffering-end or first-frame callback hides
     * again.
     */
    fun setDataSource(fd: IMediaDataSource) {
        this.fdDataSource = fd
        mVideoPath = "fdDataSource"
        showLoading(true)
        initMediaPlayer()
        initTextureView()
        addTextureView()
        // With the texture already kept, the new player opens on it at once.
        if (mSurfaceTexture != null) openMediaPlayer()
    }

    fun setDataSourceFileDescriptor(fileDescriptorData: FileDescriptor) {
        this.fileDescriptor = fileDescriptorData
        mVideoPath = "fileDescriptor"
        showLoading(true)
        initMediaPlayer()
        initTextureView()
        addTextureView()
        if (mSurfaceTexture != null) openMediaPlayer()
    }

    fun setDataSource(path: String) {
        mVideoPath = path
        initMediaPlayer()
        initTextureView()
        addTextureView()
        if (mSurfaceTexture != null) openMediaPlayer()
    }


    /**
     * Pauses the player without changing mCurrentState; listeners still receive
     * onCompletePlayListener through playOrPause.
     */
    fun stopPlay(){
        player?.pause()
        playOrPause(isPlay = false)

    }

    fun getPosition(): Long {
        try {
            // Returns 0 before playback has begun, after release, and whenever the player throws.
            return if (player != null && mCurrentState != STATE_IDLE) player?.currentPosition?:0
            else 0
        }catch (e:Exception){
            e.printStackTrace()
        }
        return 0
    }
    fun getDuration(): Long {
        try {
            return if (player != null && mCurrentState != STATE_IDLE) player?.duration?:0
            else 0
        }catch (e:Exception){
            e.printStackTrace()
        }
        return 0
    }

    // 播放 or 暂停
    private fun playOrPause(isPlay: Boolean, show: Boolean=false) {
        // Every call with false, whether from pause, stop, error, completion or release, reaches
        // the listener as onCompletePlayListener.
        isPlaying = isPlay
        // The buttons flip only while the controls are visible, so a hidden control bar stays
        // hidden.
        if (controlView) {
            playButton.visibility = if (isPlay) View.GONE else View.VISIBLE
            pauseButton.visibility = if (isPlay) View.VISIBLE else View.GONE
        }

        playEvent?.onPlayStatus(isPlay)   // 回调播放器UI状态接口
        if (show){
            viewError.visibility = View.VISIBLE
        }

        if (isPlay){
            nicePlayerListener?.onStartPlayListener()
        }else {
            nicePlayerListener?.onCompletePlayListener()
        }
    }

    /**
     * Only the button that matches isPlaying is toggled; for example, while playing, display false
     * hides the pause button and leaves the play button as it was.
     */
    private fun setControlViewDisplay(display: Boolean) {
        positionTextView.visibility = if (display) View.VISIBLE else View.GONE
        durationTextView.visibility = if (display) View.VISIBLE else View.GONE
        fullScreenView.visibility = if (display) View.VISIBLE else View.GONE
        seekBar.visibility = if (display) View.VISIBLE else View.GONE
        if (isPlaying) {
            pauseButton.visibility = if (display) View.VISIBLE else View.GONE
        } else {
            playButton.visibility = if (display) View.VISIBLE else View.GONE
        }

        controlView = display
    }

    fun release() {
        player?.let {
            it.release()
        }
        // a released player is not used again
        player = null
        mTextureView = null
        // Cleared before the views are removed, so the onSurfaceTextureDestroyed call that follows
        // returns true and the TextureView frees its texture.
        mSurfaceTexture = null
        mSurface?.release()
        mSurface = null
        surfaceViewParent.removeAllViews()

        // openMediaPlayer may never have run, in which case the controller was never assigned.
        if (this::playerController.isInitialized){
            playerController.release()
        }
        playOrPause(isPlay = false)
        setControlViewDisplay(false)
        mCurrentState = STATE_IDLE
    }

    private fun showLoading(isShow: Boolean) {
        if (isShow) {
            loadingBackgroundView.visibility = View.VISIBLE
            loadingView.visibility = View.VISIBLE
        } else {
            loadingBackgroundView.visibility = View.GONE
            loadingView.visibility = View.GONE
        }

    }

    // 监听view尺寸变化
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    // 变化后，不销毁surfaceTexture
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning false while a texture is kept tells TextureView not to release it, so it can
        // be reattached later; after release the field is null and true lets it be freed.
        return mSurfaceTexture == null
    }

    // 监听当 SurfaceTexture 从 TextureView 更新时调用。
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    // 监听view可用 或 重新显示
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // 可用情况下 重新创建播放器
        if (mSurfaceTexture == null) {
            // The first texture is kept and used to open the player that setDataSource created.
            mSurfaceTexture = surface
            openMediaPlayer()
        } else {
            // On reattach the kept texture replaces the new one, so the existing Surface and
            // player go on rendering into it.
            mTextureView?.setSurfaceTexture(mSurfaceTexture!!)
        }
    }

    /**
     * Receives the play state from every playOrPause call.
     */
    interface Event {
        fun onPlayStatus(play: Boolean)
    }

    /**
     * onStartPlayListener follows every playOrPause(true), and onCompletePlayListener follows
     * every playOrPause(false).
     */
    interface NicePlayerListener{
        fun onStartPlayListener()
        fun onCompletePlayListener()
    }
}
