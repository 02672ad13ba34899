/*
 * Downloads one task's url to a file on a worker thread and reports progress, completion and
 * cancellation back on the main thread. run calls download, which opens an HTTP connection,
 * streams the body into a sibling file with an ".mp4" suffix, checks its length against the size
 * the server gave, then renames it to the task's save file. A streaming failure or a length
 * mismatch restarts download recursively, up to MAX_RETRY times. The cancel flag may be set from
 * another thread and is checked before connecting and between reads; MainEvent posts every
 * callback to the main looper.
 */
package com.renvofen.jlcam.camera.download

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class FileDownloadRequest(val task: FileDownload.Task, event: Event) : Runnable {

    private val BUFFERSIZE = 3 * 1024 * 1024;

    /**
     * Progress is kept in volatile fields and sent through one reused Runnable, so when posts pile
     * up before the main thread runs them, each reports the newest values rather than the ones
     * current when it was posted.
     */
    class MainEvent(
        private val url: String,
        private val save: File,
        private val event: Event
    ) {
        @Volatile
        private var progress = 0

        @Volatile
        private var readSize = 0L

        @Volatile
        private var size = 0L

        fun postProgress(progress: Int, readSize: Long, size: Long) {
            this.progress = progress
            this.readSize = readSize
            this.size = size
            handler.post(runnable)
        }

        fun postComplete(error: Exception?) {
            handler.post {
                event.onDownloadComplete(url, save, error)
            }
        }

        fun postCancel(error: Exception?) {
            handler.post {
                event.onCancel(url, error)
            }
        }

        /**
         * Runs at the start of every attempt, retries included, so a retry's progress starts again
         * from zero.
         */
        fun resetNum() {
            progress = 0
            readSize = 0
            size = 0
        }

        private val handler = Handler(Looper.getMainLooper())

        private val runnable = Runnable {
            event.onDownloadProgress(url, progress, readSize, size)
        }
    }

    private val mainEvent = MainEvent(task.url, task.save, event)

    /**
     * Volatile because the read loop on the worker thread polls it while another thread sets it.
     */
    @Volatile
    var cancel = false

    /**
     * Never reset, so one request makes at most MAX_RETRY + 1 attempts in all.
     */
    private var retry = 0

    override fun run() {
        download()
    }

    private fun log(msg: String) {
        Log.d(this::class.java.simpleName, "============>>>$msg")
    }

    private fun download() {
        mainEvent.resetNum()
        // A request cancelled before it starts is reported through postComplete with an error, not
        // through postCancel.
        if (cancel) {
            mainEvent.postComplete(IllegalStateException("by cancel"))
            return
        }
        var httpConn: HttpURLConnection
        try {
            httpConn = URL(task.url).openConnection() as HttpURLConnection;
        } catch (e: Exception) {
            e.printStackTrace()
            log("文件下载失败：${e}")
            mainEvent.postComplete(e)
            return
        }
        val headerField = "Connection"
        httpConn.addRequestProperty(headerField, "close")
        // No response, or any response other than 200, is reported as a failed completion at once
        // and bypasses the retry in the finally block.
        val responseCode = try {
            httpConn.responseCode
        } catch (e: Exception) {
            mainEvent.postComplete(e)
            return
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            log("文件下载失败：responseCode=$responseCode")
            mainEvent.postComplete(IllegalStateException("responseCode = $responseCode"))
            return
        }
        // contentLength is -1 when the size is unknown, so the raw header is tried next, and the
        // size falls back to 0 when that is missing or not a number.
        var fileSize = httpConn.contentLength.toLong()
        if (fileSize == -1L) {
            val field = httpConn.getHeaderField("Content-Length")
            fileSize = field?.toLongOrNull() ?: 0L
        }
        log("文件长度：$fileSize")
        // Download into a temporary file that is renamed to the target once its length matches
        val path = File(task.save.absolutePath + ".mp4")
        var bf: BufferedOutputStream? = null
        var inputStream: InputStream? = null
        var fetchEx: Exception? = null
        try {
            inputStream = httpConn.inputStream
            bf = BufferedOutputStream(FileOutputStream(path));
            val bytes = ByteArray(BUFFERSIZE)
            var readSize = 0L
            var len = inputStream!!.read(bytes)
            var lastProgress = -1
            while (len > 0) {
                if (cancel) {
                    break
                }
                readSize += len
                // For example, 1,572,864 bytes read of 3,145,728 gives 0.5 × 100 = 50. A post is
                // sent only when this rounded percentage changes.
                val progress = Math.round(readSize.toFloat() / fileSize * 100)
                if (progress != lastProgress) {
                    mainEvent.postProgress(progress, readSize, fileSize)
                }
                bf.write(bytes, 0, len)
                len = inputStream.read(bytes)
                lastProgress = progress
            }
            // Turning a cancel into this exception sends it through the finally block, which
            // deletes the partial file and posts a cancel instead of retrying.
            if (cancel) {
                throw IllegalStateException("by cancel")
            }
        } catch (e: Exception) {
            fetchEx = e
        } finally {
            fetchEx?.let {
                it.printStackTrace()
                log("文件下载失败：${it}")
            }
            bf?.let { saveClose(it) }
            inputStream?.let { saveClose(it) }
            if (fetchEx == null) {
                // The length is checked only after both streams are closed, so buffered bytes have
                // reached the file.
                if (path.length() != fileSize) {
                    path.delete()
                    fetchEx = Exception("File exception")
                    log(
                        "文件下载失败：长度不一致>>> 本地：${
                            path.length()
                        } , 远程：$fileSize"
                    )
                } else {
                    log("文件下载成功：${task.url} >>> ${task.save.absolutePath}")
                    path.renameTo(task.save)
                }
            }
            // A failure other than a cancellation retries the download, up to MAX_RETRY times;
            // then it is reported as a failed completion.
            if (fetchEx != null) {
                if (fetchEx.message != "by cancel") {
                    // retry takes the values 0, 1 and 2 before the test fails, so the fourth
                    // failure in a row is the one reported.
                    if (retry++ < MAX_RETRY) download() else {
                        path.delete()
                        mainEvent.postComplete(fetchEx)
                    }
                } else {
                    path.delete()
                    mainEvent.postCancel(fetchEx)
                }
            } else {
                mainEvent.postComplete(null)
            }
        }
    }

    /**
     * Exceptions from close are swallowed so the second stream is still closed and the length
     * check still runs.
     */
    private fun saveClose(closeable: Closeable) {
        try {
            closeable.close()
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val MAX_RETRY = 3
    }

    interface Event {
        fun onCancel(url: String, error: Exception?)

        fun onDownloadProgress(url: String, progress: Int, readSize: Long, size: Long)

        fun onDownloadComplete(url: String, save: File, error: Exception?)
    }
}
