/*
 * Logging helpers that tag each line with the app's label plus "->". The throwable variants print
 * the full stack trace into a StringWriter and log it as one message.
 */
package com.renvofen.jlcam.ex

import android.util.Log
import com.renvofen.jlcam.app.AppContext
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat

const val logSaveLocal = false
/**
 * This is resolved once, on first use of this file's members, so AppContext.get() must already
 * return a context before the first log call.
 */
val LOG_TAG:String = AppContext.get().getString(AppContext.get().applicationInfo.labelRes)
val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
fun logD(message: String){
    Log.d(LOG_TAG+"->",message)
}
fun logD(exception: Exception){
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    exception.printStackTrace(pw)
    Log.d(LOG_TAG+"->",sw.toString())
}
fun logE(message: String){
    Log.e(LOG_TAG+"->",message)
}
fun logE(throwable: Throwable){
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    throwable.printStackTrace(pw)
    Log.e(LOG_TAG+"->",sw.buffer.toString())
}
fun logI(message:String){
    Log.i(LOG_TAG + "->", message)
}
