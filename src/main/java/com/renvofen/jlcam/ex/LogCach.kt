/*
 * Collects messages in memory, each followed by a separator line. save overwrites a fixed file
 * with everything collected so far.
 */
package com.renvofen.jlcam.ex

import java.io.File

/**
 * 日志保存到本地
 */
object LogCach{
    private val buff=StringBuilder()
    fun write(msg:String) {
        buff.apply {
            append(msg)
            append("\n==============================")
        }
    }
    fun save() {
        buff.apply {
            // The buffer is never cleared, so each save rewrites every message since startup.
            if (length < 10) return
            val file = File("/sdcard/jl_android_app.log")
            file.writeText(toString())
        }
    }
}
