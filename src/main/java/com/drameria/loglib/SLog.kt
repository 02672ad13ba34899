package com.drameria.loglib

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * File log: each line goes to logcat and, once saveLogFile(true) is set, is appended to [logFile]
 * in the app's cache by one background writer.
 */
object SLog {
    const val LOG_TAG = "SLog"

    lateinit var applicationContext: Context
        private set

    var logSaveLocal = false
        private set

    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

    val logFile: File
        get() = File(applicationContext.cacheDir, LOG_TAG + "_log.txt")

    private val writer: ExecutorService = Executors.newSingleThreadExecutor()

    fun initLog(context: Context): SLog {
        applicationContext = context.applicationContext
        return this
    }

    fun saveLogFile(save: Boolean): SLog {
        logSaveLocal = save
        return this
    }

    fun addRunnable(runnable: Runnable) {
        writer.execute(runnable)
    }

    fun slogD(msg: String) {
        Log.d(LOG_TAG, msg)
        if (!logSaveLocal) return
        val line = dateFormat.format(System.currentTimeMillis()) + " " + msg + "\r\n"
        addRunnable(Runnable { logFile.appendText(line) })
    }

    /**
     * A long press on an empty part of the activity's content opens the log.
     */
    fun attachActivity(activity: Activity) {
        activity.findViewById<View>(android.R.id.content).setOnLongClickListener {
            LogDetailsDialog.instance.show(activity)
            true
        }
    }
}
