/*
 * Plays the path passed in the "path" extra with IjkMediaPlayer on a SurfaceView. onCreate sets
 * the data source and starts prepareAsync, but the display is attached only in surfaceCreated, so
 * preparation may begin before any surface exists. The player is released in onDestroy.
 */
package com.renvofen.jlcam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class Main3Activity : AppCompatActivity() {

    companion object {
        /**
         * This is the launch path that puts the "path" extra onCreate reads, so always start the
         * activity through it.
         */
        fun start(context: Context, path: String) {
            val intent = Intent(context, Main3Activity::class.java)
            intent.putExtra("path", path)
            context.startActivity(intent)
        }
    }

    private val mPlayer = IjkMediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main3)

        // getStringExtra returns null when the extra is absent, for example if the activity is
        // started without start().
        mPlayer.setDataSource(intent.getStringExtra("path"))
        findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                mPlayer.setDisplay(findViewById<SurfaceView>(R.id.surfaceView).holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

            }
            override fun surfaceDestroyed(holder: SurfaceHolder) {

            }

        })
        mPlayer.prepareAsync()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is created with the activity and released here once, so it is not reused
        // after destruction.
        mPlayer.release()
    }
}
