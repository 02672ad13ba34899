/*
 * A full-screen screen that plays a local file path with IjkMediaPlayer and has a tap-to-toggle
 * control overlay. open passes the path as an extra. onCreate closes at once without one.
 * Otherwise it prepares the player asynchronously, attaches it to the SurfaceView's surface, and
 * starts it when prepared. An IjkPlayerController wraps the same player, takes the play, pause and
 * seek actions, and writes times and progress back through its Event. Two flags decide the
 * buttons: controlView says whether the overlay is shown, and isPlaying says whether it offers
 * play or pause. onDestroy releases the player, then the controller.
 */
package com.renvofen.jlcam.player.ijk

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.home.album.MediaStorage
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class AviPlayerActivity : AppCompatActivity() {

    companion object{
        /**
         * The path travels under the "path" key that onCreate reads.
         */
        fun open(context: Context, path:String){
            val intent = Intent(context, AviPlayerActivity::class.java)
            intent.putExtra("path", path)
            context.startActivity(intent)
        }
    }

    private lateinit var player:IjkMediaPlayer

    private lateinit var playerController:IjkPlayerController

    private var controlView = false
    private var isPlaying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_avi_player)

        val path = intent?.getStringExtra("path")

        // A missing or empty path closes the screen before the player and controller exist.
        if(path==null||path.isEmpty()){
            finish()
            return
        }

        findViewById<ImageButton>(R.id.openButton).setOnClickListener {
            MediaStorage.view(this, path, true)
        }

        player = IjkMediaPlayer()
        player.setDataSource(path)
        // Returns at once; playback starts in the prepared listener below.
        player.prepareAsync()

        val surfaceView = findViewById<SurfaceView>(R.id.surfaceView)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {

            override fun surfaceCreated(holder: SurfaceHolder) {}

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // The surface is attached on every change, including the first one after creation,
                // because surfaceCreated does nothing.
                player.setSurface(holder.surface)
            }

            // Pauses only; the player stays alive until onDestroy. The buttons show it paused.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                player.pause()
                playOrPause(false)
            }
        })

        // isPlaying becomes true here, but the pause button only appears if the overlay is already
        // shown.
        player.setOnPreparedListener {
            it.start()
            // 显示暂停按钮
            playOrPause(true)
        }

        // The toast is the only handling, and returning false leaves the error marked unhandled.
        player.setOnErrorListener { _, _, _ ->
            Toast.makeText(this, resources.getString(R.string.play_error), Toast.LENGTH_SHORT).show()
            false
        }

        /**
         * 播放控制器
         */
        playerController = IjkPlayerController(player, object: IjkPlayerController.Event{

            // Views are looked up on every update. Setting progress here is not marked as from the
            // user, so it causes no seek.
            override fun onUpdateTimeText(position: String, duration: String, progress: Int) {
                findViewById<TextView>(R.id.positionTextView).text = position
                findViewById<TextView>(R.id.durationTextView).text = duration
                findViewById<SeekBar>(R.id.seekBar).progress = progress
            }

        })

        // A tap flips the overlay, and the controller's updates run only while it is shown.
        findViewById<ConstraintLayout>(R.id.playControllerAreaView).setOnClickListener {
            setControlViewDisplay(!controlView)
            if(controlView)playerController.onShow() else playerController.onHide()
        }

        // playOrPause shows the pause button first, then setControlViewDisplay(false) hides the
        // whole overlay.
        findViewById<ImageView>(R.id.playButton).setOnClickListener {
            playOrPause(true)
            playerController.play()
            setControlViewDisplay(false)
        }

        findViewById<ImageView>(R.id.pauseButton).setOnClickListener {
            playOrPause(false)
            playerController.pause()
        }

        // At the end the overlay shows with the play button and the bar reset to 0, before the
        // controller rewinds.
        player.setOnCompletionListener {
            playOrPause(false)
            setControlViewDisplay(true)
            findViewById<SeekBar>(R.id.seekBar).progress = 0
            playerController.Completion()
        }

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user are forwarded, so the bar's own updates don't seek.
                if(fromUser) playerController.onSeek(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                playerController.onSeekStart()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                playerController.onSeekStop()
            }

        })

        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            finish()
        }

    }

    /**
     * 切换播放暂停按钮显示
     */
    private fun playOrPause(play:Boolean){
        // isPlaying is always stored. Buttons change only while the overlay shows, and otherwise
        // setControlViewDisplay reads isPlaying later to pick one.
        isPlaying = play
        if(controlView){
            findViewById<ImageView>(R.id.playButton).visibility=if(!play)View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.pauseButton).visibility=if(!play)View.GONE else View.VISIBLE
        }
    }

    /**
     * 控制进度条按钮显示
     */
    private fun setControlViewDisplay(display:Boolean){
        findViewById<TextView>(R.id.positionTextView).visibility=if(display)View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.durationTextView).visibility=if(display)View.VISIBLE else View.GONE
        findViewById<SeekBar>(R.id.seekBar).visibility=if(display)View.VISIBLE else View.GONE
        // Only the button matching isPlaying is toggled. For example, showing the overlay while
        // playing makes pause visible and leaves play as it was.
        if(isPlaying){
            findViewById<ImageView>(R.id.pauseButton).visibility=if(display)View.VISIBLE else View.GONE
        }else{
            findViewById<ImageView>(R.id.playButton).visibility=if(display)View.VISIBLE else View.GONE
        }
        // Stored last, after all visibilities are set.
        controlView = display
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without a path onCreate left before the player was made.
        if (!::player.isInitialized) return
        // The player is released first, then the controller.
        player.release()
        playerController.release()
    }
}
