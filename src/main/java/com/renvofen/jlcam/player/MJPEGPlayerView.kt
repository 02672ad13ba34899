/*
 * A SurfaceView that plays an MJPEG stream fetched over HTTP and sizes its height from its width
 * by a set ratio. setSource stores the URL in the MjpegPlayer and starts it, and the player then
 * asks the delegate below for an input stream, which is opened with the view's single
 * OkHttpClient. Frames go to this view's own SurfaceHolder, handed to the player when the view is
 * built. setViewRatio changes the ratio and requests a new layout, so onMeasure picks up the new
 * height.
 */
package com.renvofen.jlcam.player

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import java.io.InputStream
import m.mifan.mjpegplayer.mjpeg.InStreamDelegate
import m.mifan.mjpegplayer.mjpeg.MjpegPlayer
import okhttp3.OkHttpClient
import okhttp3.Request

class MJPEGPlayerView @JvmOverloads constructor(context: Context,
                                                attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0
): SurfaceView(context, attrs, defStyleAttr){

    private var viewRatio = 16f / 9f

    private val okHttpClient = OkHttpClient()

    private val player = MjpegPlayer(object:InStreamDelegate{
        override fun getStream(url: String): InputStream? {
            // Cancels every queued or running call on this client, so an earlier stream still
            // being read is dropped before a new one opens.
            okHttpClient.dispatcher.cancelAll()
            val call = okHttpClient.newCall(Request.Builder().url(url).build())
            // execute is synchronous and blocks the calling thread until the response headers
            // arrive.
            val response = call.execute()
            // Gives null when the response has no body.
            return response.body?.byteStream()
        }
    })

    init {
        val holder = holder
        player.setDisplay(holder)
    }

    fun setEventListener(event: MjpegPlayer.Event){
        player.event = event
    }

    fun setViewRatio(ratio:Float){
        viewRatio = ratio
        requestLayout()
    }

    fun startPlayback(){
        player.start()
    }

    fun stopPlayback(){
        player.stop()
    }

    fun setSource(url: String?){
        // A null URL is ignored and leaves any current playback running.
        if(url!=null){
            player.dataSource = url
            startPlayback()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height ignores the height spec: a 1080-pixel width at 16:9 gives 1080 / 1.777… = 607.5,
        // rounded to 608.
        setMeasuredDimension(width, Math.round(width / viewRatio))
    }

}
