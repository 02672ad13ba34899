/*
 * Sets itself as the process-wide default crash handler in attach, passes each crash to the
 * handler that was set before it, then kills the process.
 */
package com.renvofen.jlcam.ex

import android.app.Application
import android.content.Context

class CatchException : Thread.UncaughtExceptionHandler {
    private var context: Context? = null
    var exceptionHandler: Thread.UncaughtExceptionHandler? = null
    fun attach(application: Application) {
        context = application
        exceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (exceptionHandler != null) exceptionHandler!!.uncaughtException(t, e)
        // This runs even when no earlier handler exists, so the process always ends.
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
