/*
 * Supplies the stream for a URL by opening an HTTP connection with a 5000 ms connect timeout.
 */
package m.mifan.mjpegplayer.mjpeg

import java.io.IOException
import java.io.InputStream

class DefaultInStreamDelegate : InStreamDelegate {

    @Throws(IOException::class)
    override fun getStream(url: String): InputStream {
        return HttpProtocol().openInputStream(url,5000)


    }
}
