/*
 * Opens an HTTP connection to a URL with the default GET method and returns its response body
 * stream, disconnecting and rethrowing if any step fails.
 */
package m.mifan.mjpegplayer.mjpeg

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpProtocol {
    @Throws(IOException::class)
    fun openInputStream(url: String,timeOut:Int): InputStream {
        //创建一个URL实例
        var conn: HttpURLConnection? = null
        return try {
            val mURL = URL(url)
            //通过openConnection 连接
            conn = mURL.openConnection() as HttpURLConnection
            //设置连接超时
            conn.setConnectTimeout(timeOut)
            return conn.inputStream
        } catch (e: Exception) {
            // conn is still null if URL parsing or openConnection failed, hence the safe call; the
            // caught exception is rethrown as is.
            conn?.disconnect()
            throw e
        }
    }
}
