package m.mifan.mjpegplayer.mjpeg

import java.io.IOException
import java.io.InputStream

/**
 * Opens the byte stream behind a source address.
 */
interface InStreamDelegate {
    @Throws(IOException::class)
    fun getStream(url: String): InputStream?
}
