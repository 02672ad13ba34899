/*
 * Plays an MJPEG source onto the surface of a SurfaceHolder. A single-thread executor runs one
 * DisplayRunnable at a time, which opens the stream through streamDelegate, reads frames, decodes
 * them to bitmaps and draws them via display. Playback begins only once start() has set readyPlay
 * and the surface callback has set surfaceReady, and whichever comes second launches workThread.
 * Stopping clears the runnable's work flag, whose setter also releases its stream so that a
 * blocked read ends. The worker posts its events to the main thread, and dataSource must be set
 * before either trigger fires.
 */
package m.mifan.mjpegplayer.mjpeg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.Executors
import m.mifan.mjpegplayer.Display

class MjpegPlayer(private val streamDelegate: InStreamDelegate = DefaultInStreamDelegate()) {

    interface Event {
        fun onSizeChange(w: Int, h: Int) {}
        fun onStateChange(state: Int)
    }

    var dataSource: String? = null
    var event: Event? = null

    private val threadPool = Executors.newSingleThreadExecutor()
    private val display = Display()
    /**
     * Frames of this many bytes or fewer are skipped as empty or partial.
     */
    private val dropFrameSize = 200
    /**
     * After a skipped frame, frames arriving within this many milliseconds are dropped too; for
     * example, a skip at t=1000 drops a frame at 1050 but shows one at 1120.
     */
    private val dropFrameMinDuration = 100
    private val uiHandler = Handler(Looper.getMainLooper())

    private var readyPlay: Boolean = false
    var surfaceReady: Boolean = false
        private set
    private var displayRunnable: DisplayRunnable? = null
    private var surfaceHolder: SurfaceHolder? = null


    @Synchronized
    fun start() {
        event?.onStateChange(STATE_PLAY_READY)
        this.readyPlay = true
        if (surfaceReady) workThread(dataSource, surfaceHolder?.surface)
    }

    @Synchronized
    fun stop() {
        readyPlay = false
        // The work setter also releases the runnable's stream, so a read blocked inside getFrame
        // fails and the loop exits.
        displayRunnable?.work = false
        log("=======player stop")
    }

    @Synchronized
    private fun stopBySurfaceDestroyed() {
        displayRunnable?.work = false
    }

    fun release() {
        uiHandler.removeCallbacksAndMessages(null)
        stop()
        // After shutdownNow the executor rejects new tasks, so this player cannot play again.
        threadPool.shutdownNow()
    }

    private fun workThread(source: String?, surface: Surface?) {
        if (source.isNullOrEmpty() || surface == null) {
            throw IllegalArgumentException("dataSource or surface is null or empty")
        }
        // The executor has only one thread, so a new runnable starts only after the previous run()
        // has returned.
        displayRunnable?.work = false
        if (readyPlay) {
            displayRunnable = DisplayRunnable(source, surface)
            threadPool.execute(displayRunnable)
        }
    }


    inner class DisplayRunnable(private val source: String, private val surface: Surface) :
        Runnable {
        @Volatile
        var work: Boolean = true
            set(value) {
                field = value
                if (!value) inStream?.release()
            }

        @Volatile
        var isRunning = false
            private set
        private var inStream: MjpegInputStream? = null
        override fun run() {
            log("================")
            val inputStream = try {
                streamDelegate.getStream(source)
            } catch (e: Exception) {
                e.printStackTrace()
                var ins: InputStream? = null
                // Retries 16 times, 2 s apart, so a source can take about 32 s to fail. stop() ends
                // the retries, so the worker thread is free for the next playback.
                for (i in 15 downTo 0) {
                    if (!work) break
                    try {
                        Thread.sleep(2000)
                        ins = streamDelegate.getStream(source)
                        if (ins != null) break
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                ins
            }
            if (inputStream == null) {
                log("================ stream ==null")
                // A source that never answered is an error, unless stop() ended the attempts.
                if (work) event?.let { uiHandler.post { it.onStateChange(STATE_PLAY_ERROR) } }
                return
            }
            inStream = MjpegInputStream(BufferedInputStream(inputStream))
            // Starts at 0, so the drop window applies only after a frame has been skipped.
            var beforeShowTime: Long = 0
            isRunning = true
            var isFirst = true
            var frame: ByteArray? = null
            var bmp: Bitmap? = null
            // Ends when work is cleared, when the stream fails, on OutOfMemoryError, or when
            // drawing throws.
            while (work) {
                try {
                    frame = inStream?.getFrame()
                } catch (e: Exception) {
                    if (!work) e.printStackTrace()
                    // the stream closed: stop() ended it, or else it broke
                    break
                }
                if (frame == null || frame.size <= dropFrameSize) {
                    log("================跳过帧")
                    beforeShowTime = System.currentTimeMillis()
                    continue
                } else if (System.currentTimeMillis() - beforeShowTime < dropFrameMinDuration) {
                    log("================放弃显示当前帧")
                    continue
                }
                // Re-checked so that no decode starts after stop() was called during the read.
                if (!work) break
                try {
                    bmp = BitmapFactory.decodeStream(BufferedInputStream(ByteArrayInputStream(frame)))
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    log("=========================OutOfMemoryError")
                    break
                } catch (e: Exception) {
                    e.printStackTrace()
                    log("================图片解析异常")
                }
                // decodeStream returns null for data it cannot decode, and such frames are not
                // drawn.
                if (bmp == null || bmp.isRecycled) continue
                // Runs once per runnable; w and h are copied so that the posted lambda never
                // touches bmp.
                if (isFirst) {
                    isFirst = false
                    val w = bmp.width
                    val h = bmp.height
                    event?.let {
                        uiHandler.post {
                            it.onSizeChange(w, h)
                            it.onStateChange(STATE_RENDERED_FIRST_FRAME)
                        }
                    }
                }
                try {
                    if (surface.isValid && work) {
                        display.drawBitmap(bmp)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    log("=========================surface.isValid")
                    break
                }
            }
            bmp?.recycle()
            log("=========================end")
            isRunning = false
            inStream?.release()
            // work is still set, so the loop ended by itself; after a 500 ms pause this is
            // reported as an error.
            if (work) {
                SystemClock.sleep(500)
                event?.let {
                    uiHandler.post { it.onStateChange(STATE_PLAY_ERROR) }
                }
            }
        }


    }

    private fun log(msg: String) {
    }


    private val callback = object : SurfaceHolder.Callback {
        // stop() also clears readyPlay, so after the surface is recreated, playback resumes only
        // if start() is called again.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            display.releaseSurface()
            stop()
            surfaceReady = false
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            display.setSurface(holder.surface)
            surfaceReady = true
            // Throws IllegalArgumentException if dataSource is null or empty, even when start()
            // was never called.
            workThread(dataSource, holder.surface)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

    }

    fun setDisplay(holder: SurfaceHolder) {
        // Removing before adding keeps the callback registered once when the same holder is passed
        // repeatedly.
        holder.removeCallback(callback)
        holder.addCallback(callback)
        surfaceHolder = holder
    }

    companion object {
        const val STATE_PLAY_READY = 1
        const val STATE_PLAY_STOP = 2
        const val STATE_PLAY_ERROR = 3
        const val STATE_RENDERED_FIRST_FRAME = 4
    }
}
