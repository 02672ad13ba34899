/*
 * Shows a modal progress dialog while a FileDownload works through a batch of tasks, and reports
 * when the batch starts and how it ends through downloadEvent. init inflates the layout and looks
 * up its views before the lazy dialog and downloader are first touched. addTask resets the labels
 * and shows the dialog, and the progress callbacks then fill it in. Dismissing the dialog, by
 * Cancel or after completion, cancels the downloader.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData

import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.download.FileDownload

import java.io.File

class Downloader(private val context: Context) : DialogInterface.OnDismissListener {

    /**
     * Set to Start in addTask, and to Complete with the success and fail lists once the downloader
     * reports every task done.
     */
    val downloadEvent = MutableLiveData<AlbumViewModel.DownloadEvent>()

    private lateinit var rootView: View

    /**
     * Built once, on first use, after init has inflated rootView, so each batch shows the same
     * dialog. It can't be cancelled by back or outside taps, so the Cancel button (no listener of
     * its own) is the user's way to dismiss it before the downloads end.
     */
    private val dialog by lazy(LazyThreadSafetyMode.NONE) {
        AlertDialog.Builder(context)
            .setView(rootView)
            .setTitle(R.string.downloading)
            .setCancelable(false)
            .setNegativeButton(R.string.text_cancel, null)
            .setOnDismissListener(this)
            .create()
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var progressTextView: TextView
    /**
     * The task index the count label shows; -1 means none yet, so the first progress callback
     * always writes the label.
     */
    private var currentIndex: Int = -1

    private lateinit var countTextView: TextView

    /**
     * Created on first use in addTask; its callbacks write the views found in init.
     */
    private val fileDownload: FileDownload by lazy(LazyThreadSafetyMode.NONE) {
        FileDownload(object : FileDownload.Event {
            override fun onTaskCancel(url: String) {
            }

            override fun onTaskProgress(
                url: String, progress: Int, taskIndex: Int, taskCount: Int,
                readSize: Long, size: Long
            ) {
                // Update the "index/count" label only when a new task starts
                if (currentIndex != taskIndex) {
                    countTextView.text = "$taskIndex/$taskCount"
                    currentIndex = taskIndex
                }
                progressBar.progress = progress
            }

            override fun onTaskComplete(url: String, save: File) {
            }

            override fun onAllTaskComplete(
                success: ArrayList<FileDownload.Task>,
                fail: ArrayList<FileDownload.Task>,
            ) {
                // Completion is posted before the dismiss, because dismissing runs onDismiss,
                // which cancels the downloader.
                downloadEvent.value = AlbumViewModel.DownloadEvent.Complete(success, fail)
                dialog.dismiss()
            }
        })
    }

    init {
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_downloader, null)
        progressBar = rootView.findViewById(R.id.progressBar)
        progressTextView = rootView.findViewById(com.renvofen.trailcampro.R.id.positionTextView)
        countTextView = rootView.findViewById(R.id.countTextView)
        currentIndex = -1
    }

    /**
     * Runs on every dismissal, both the Cancel button's and the one after onAllTaskComplete, so
     * cancel is called even after a finished batch.
     */
    override fun onDismiss(di: DialogInterface?) {
        fileDownload.cancel()
    }

    /**
     * Start is posted before the tasks are queued, then the labels are reset to "-" and the index
     * to -1; each batch reuses the one lazy dialog.
     */
    fun addTask(task: List<FileDownload.Task>) {
        downloadEvent.value = AlbumViewModel.DownloadEvent.Start
        fileDownload.addTask(task)
        currentIndex = -1
        progressBar.progress = 0
        progressTextView.text = "-"
        countTextView.text = "-"
        dialog.show()
    }

    /**
     * If addTask was never called, this first creates the downloader and then releases it.
     */
    fun release() {
        fileDownload.release()
    }
}
