/*
 * Installs itself as the process-wide default uncaught exception handler and keeps the handler it
 * replaced. When SLog file saving is on, a crash queues a task on SLog's writer that appends a
 * timestamped stack trace to the log file. The throwable then goes to the earlier handler, and the
 * process is killed. The task reads SLog.applicationContext, so SLog.initLog must have run first.
 */
package com.drameria.loglib

import android.app.Application
import android.content.Context
import android.os.Process
import java.io.File
import java.io.FileNotFoundException
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset

class CatchException : Thread.UncaughtExceptionHandler {
    private var context: Context? = null
    var exceptionHandler: Thread.UncaughtExceptionHandler? = null

    fun attach(application: Application) {
        context = application

        // The earlier handler is saved before this one replaces it, so a crash still reaches the
        // platform's handler or another library's handler afterwards.
        this.exceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            if (SLog.logSaveLocal) {
                SLog.addRunnable(Runnable {
                    val logFile = File(
                        SLog.applicationContext.cacheDir.absolutePath,
                        SLog.LOG_TAG + "_log.txt"
                    )
                    if (!logFile.exists()) {
                        logFile.createNewFile()
                    }
                    val info = StringWriter()
                    val printWriter = PrintWriter(info)
                    // The full stack trace, including its causes, is written into a string so it
                    // can go into the file.
                    e.printStackTrace(printWriter)
                    val result = info.toString()
                    logFile.appendText(
                        SLog.dateFormat.format(
                            System.currentTimeMillis()
                        ) + " " + result + "\r\n",
                        Charset.defaultCharset()
                    )
                })
            }

        } catch (e1: FileNotFoundException) {
            e1.printStackTrace()
        }

        if (exceptionHandler != null) {
            exceptionHandler?.uncaughtException(t, e)
        }

        Process.killProcess(Process.myPid())
    }
}
