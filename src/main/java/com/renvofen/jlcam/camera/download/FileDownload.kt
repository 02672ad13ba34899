package com.renvofen.jlcam.camera.download

import androidx.collection.ArrayMap
import com.renvofen.jlcam.camera.AlbumItem
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FileDownload(private val event: Event) {

    private val _event = object : FileDownloadRequest.Event {
        override fun onDownloadProgress(url: String, progress: Int, readSize: Long, size: Long) {
            // taskIndex counts up as taskCount counts down, so together they give the batch size
            event.onTaskProgress(url, progress, taskIndex, taskIndex + taskCount, readSize, size)
        }

        override fun onDownloadComplete(url: String, save: File, error: Exception?) {
            // Every completion of the current batch lowers the batch counter, and
            // onAllTaskComplete fires once it reaches zero.
            taskCount--
            taskIndex++
            val task = requestMap.remove(url)
            event.onTaskComplete(url, save)
            // addTask passes on the completions of tracked requests alone.
            task ?: return
            if (error == null) {
                task.task.item.filePath = save.absolutePath
                task.task.item.downloaded = true
                successTaskList.add(task.task)
            } else {
                failTaskList.add(task.task)
            }
            if (taskCount <= 0) {
                // Completions are posted to the main looper, so the counter and both lists are
                // only touched on the main thread.
                event.onAllTaskComplete(successTaskList, failTaskList)
            }
        }

        override fun onCancel(url: String, error: Exception?) {
            event.onTaskCancel(url)
        }
    }

    /**
     * Created on first submit, with no guard for concurrent first access. The single thread runs
     * requests one at a time, in submission order.
     */
    private val threadPool: ExecutorService by lazy(LazyThreadSafetyMode.NONE) {
        Executors.newSingleThreadExecutor()
    }

    private val requestMap = ArrayMap<String, FileDownloadRequest>()

    private val successTaskList = ArrayList<Task>()

    private val failTaskList = ArrayList<Task>()

    private fun addTask(task: Task) {
        val request = FileDownloadRequest(task, object : FileDownloadRequest.Event by _event {
            // A request of an earlier batch, even one with the same url, no longer counts.
            override fun onDownloadComplete(url: String, save: File, error: Exception?) {
                if (requestMap[url]?.task === task) _event.onDownloadComplete(url, save, error)
            }
        })
        requestMap[task.url] = request
        threadPool.submit(request)
    }

    private var taskCount = 0

    private var taskIndex = 0

    /**
     * Earlier requests are flagged cancelled before the map is cleared, so their late completions
     * are dropped. If two tasks share a url, the map keeps only the last one's request.
     */
    fun addTask(task: List<Task>) {
        successTaskList.clear()
        failTaskList.clear()
        cancel()
        requestMap.clear()
        this.taskIndex = 0
        taskCount = task.size
        task.forEach {
            addTask(it)
        }
    }

    fun release() {
        // With no tracked request there is nothing to cancel, but the pool still shuts down.
        if (requestMap.size != 0) {
            cancel()
        }
        threadPool.shutdownNow()
    }

    fun cancelCurrent() {

    }

    fun cancel() {
        requestMap.values.forEach {
            it.cancel = true
        }
    }

    private fun checkAndCreateParentDir(path: String): File {
        val file = File(path)
        if (!file.exists()) {
            val parentFile = file.parentFile
            if (!parentFile.exists()) {
                parentFile.mkdirs()
            }
        }
        return file
    }

    data class Task(
        val url: String,
        val save: File,
        val item: AlbumItem
    )

    interface Event {
        fun onTaskCancel(url: String)

        fun onTaskProgress(
            url: String,
            progress: Int,
            taskIndex: Int,
            taskCount: Int,
            readSize: Long,
            size: Long
        )

        fun onTaskComplete(url: String, save: File)

        fun onAllTaskComplete(success: ArrayList<Task>, fail: ArrayList<Task>)
    }
}
