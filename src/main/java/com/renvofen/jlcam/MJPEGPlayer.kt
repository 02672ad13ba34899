/*
 * Draws an MJPEG stream from an HTTP URL onto a SurfaceView's surface, using one background
 * thread. setDisplay hooks a callback that captures the surface. Drawing starts when a surface
 * exists and play has been called, in whichever order they happen. stop clears readyPlay and
 * cancels the task, and surface destruction also stops and releases the surface. release shuts the
 * pool down, after which no further drawing task can be submitted.
 */
package com.renvofen.jlcam

import android.graphics.Paint
import android.view.Surface
import android.view.SurfaceHolder
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future

class MJPEGPlayer {
    /**
     * With one thread, a second submitted display task waits until the running one exits.
     */
    private val threadPool = Executors.newFixedThreadPool(1)
    var surface: Surface? = null
    private var readyPlay = false
    private var displayFulter: Future<*>? = null
    var source: String? = null
    private val callback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            surface = holder.surface
            if (readyPlay) {
                workDisplayThread()
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Stopping first clears readyPlay, and the loop also breaks once surface is null.
            stop()
            surface?.release()
            surface = null
        }

    }

    private fun workDisplayThread() {
        displayFulter = threadPool.submit {
            display()
        }
    }

    fun release() {
        // cancel(true) interrupts the worker, but the loop itself only checks readyPlay and
        // surface.
        displayFulter?.cancel(true)
        threadPool.shutdownNow()
    }

    fun setDisplay(holder: SurfaceHolder) {
        holder.addCallback(callback)
    }

    /**
     * Calling play twice while a surface exists submits two tasks, and they run one after another.
     */
    fun play() {
        readyPlay = true
        if (surface != null) {
            workDisplayThread()
        }
    }

    fun stop() {
        readyPlay = false
        displayFulter?.cancel(true)
    }

    private fun display() {
        // A null or empty source ends the task without opening a connection or drawing.
        if (source.isNullOrEmpty()) {
            return
        }
        val mjpegStream = try {
            val url = URL(source)
            val urlcon = url.openConnection() as HttpURLConnection
            val input = urlcon.inputStream
            val bis  = BufferedInputStream(input)
            MjpegStream(bis)
        } catch (e: Exception) {
            // Any failure while opening the connection prints the error and ends this task, with
            // no retry.
            println("播放失败：${e}")
            return
        }
        // Runs until stop() clears readyPlay or the surface goes away. Each pass draws one frame,
        // if decoded, at the top-left corner. The stream, and so the connection, closes after.
        try {
            while (readyPlay) {
                // Reading the field into a local each pass lets surfaceDestroyed end the loop by
                // setting it to null.
                val surface = this.surface ?: break
                val canvas = surface.lockCanvas(null)
                val bitmap = mjpegStream.readMjpegFrame()
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, 0f, 0f, Paint())
                }
                // Every locked canvas is posted even when no frame decoded, so a null frame leaves
                // the previous picture content unchanged.
                surface.unlockCanvasAndPost(canvas)
            }
        } finally {
            mjpegStream.close()
        }
    }
}
