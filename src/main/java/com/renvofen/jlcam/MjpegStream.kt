/*
 * Wraps a byte stream in MjpegInputStream and turns each JPEG it cuts out into a Bitmap; close
 * releases that reader.
 */
package com.renvofen.jlcam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import m.mifan.mjpegplayer.mjpeg.MjpegInputStream
import java.io.IOException
import java.io.InputStream

/**
 * An MJPEG stream read one decoded picture at a time.
 */
class MjpegStream(stream: InputStream) {
    private val frames = MjpegInputStream(stream)

    @Throws(IOException::class)
    fun readMjpegFrame(): Bitmap? {
        val frame = frames.getFrame()
        // getFrame blocks until a whole image is read. It throws IOException at end of stream or
        // after close. BitmapFactory gives null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(frame, 0, frame.size)
    }

    fun close() {
        frames.release()
    }
}
