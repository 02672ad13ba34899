package com.renvofen.jlcam.camera.download

import androidx.collection.ArrayMap
import com.renvofen.jlcam.camera.AlbumItem
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FileDownload(private val event: Event) {

    private val _event = object : FileDownloadRequest.Event {
        override fun onDownloadProgress(url: String, progress: Int, readSize: Long, size: Long) {
            event.onTaskProgress(url, progress, taskIndex, taskCount, readSize, size)
        }

        override fun onDownloadComplete(url: String, save: File, error: Exception?) {
            // Every completion lowers the batch counter, including one whose url is no longer
            // tracked, and onAllTaskComplete fires once it reaches zero.
            taskCount--
            taskIndex++
            val task = requestMap.remove(url)
            event.onTaskComplete(url, save)
            // A completion whose request was already dropped from the map is still passed to
            // onTaskComplete but lands in neither result list.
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
        val request = FileDownloadRequest(task, _event)
        requestMap[task.url] = request
        threadPool.submit(request)
    }

    private var taskCount = 0

    private var taskIndex = 0

    /**
     * Earlier requests are flagged cancelled before the map is cleared, so their late callbacks
     * hit the untracked-url path. If two tasks share a url, the map keeps only the last one's
     * request.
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
        // With no tracked request, the pool is left running.
        if (requestMap.size == 0) {
            return
        }
        cancel()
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
