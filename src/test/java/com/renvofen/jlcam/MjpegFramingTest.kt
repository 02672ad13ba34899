/*
 * Feeds hand-built multipart MJPEG bytes to MjpegInputStream and MjpegFrameParser and checks that
 * whole JPEGs come out. Trickle splits reads into 1 to 7 bytes, and part wraps a picture in its
 * multipart header. Frame search must therefore work across chunk edges, junk bytes, and an
 * embedded thumbnail that carries its own end mark. A last test checks that release ends a socket
 * read blocked in another thread.
 */
package com.renvofen.jlcam

import cameradevice.Avi
import m.mifan.mjpegplayer.mjpeg.MjpegInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.Color
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class MjpegFramingTest {
    private val red = Avi.picture(64, 36, Color.RED, 0)
    private val blue = Avi.picture(64, 36, Color.BLUE, 1)

    /** Hands out at most a few bytes a read, as a network does. */
    private class Trickle(bytes: ByteArray) : InputStream() {
        private val data = ByteArrayInputStream(bytes)
        private var step = 0
        override fun read() = data.read()
        // Successive reads return at most 1, 2, … 7 bytes and then start again at 1, so markers
        // and headers get split across reads.
        override fun read(b: ByteArray, off: Int, len: Int) = data.read(b, off, minOf(len, 1 + step++ % 7))
    }

    private fun part(jpeg: ByteArray) =
        "--frame\r\nContent-Type: image/jpeg\r\nContent-length: ${jpeg.size}\r\n\r\n".toByteArray() + jpeg + "\r\n".toByteArray()

    /** The picture with a thumbnail (a whole JPEG, EOI included) in an APP1 segment after SOI. */
    private fun withThumbnail(jpeg: ByteArray): ByteArray {
        val payload = "Exif\u0000\u0000".toByteArray() + blue
        // The JPEG length field counts its own two bytes, so length is the payload plus 2. It is
        // written high byte first and must stay under 65,536 to fit.
        val length = payload.size + 2
        val app1 = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (length shr 8).toByte(), length.toByte()) + payload
        // The APP1 segment goes right after the 2-byte SOI, which puts the thumbnail's end mark
        // ahead of the outer picture's own.
        return jpeg.copyOfRange(0, 2) + app1 + jpeg.copyOfRange(2, jpeg.size)
    }

    @Test
    fun wholePicturesComeOutOfSplitReadsJunkAndThumbnails() {
        val thumbnailed = withThumbnail(red)
        val stream = ByteArrayOutputStream().apply {
            write("HTTP junk \u0001\u0002".toByteArray())
            write(part(red))
            // Stray bytes between parts, including an 0xFF that is not followed by a start mark,
            // must be skipped.
            write(byteArrayOf(0x00, 0xFF.toByte(), 0x17, 0x42))
            write(part(thumbnailed))
            write(part(blue))
        }.toByteArray()
        val frames = MjpegInputStream(Trickle(stream))
        assertArrayEquals(red, frames.getFrame())
        assertArrayEquals(thumbnailed, frames.getFrame())
        assertArrayEquals(blue, frames.getFrame())
    }

    @Test
    fun theFrameParserPassesOverAHundredBytesWithoutAStartMark() {
        val frames = MjpegFrameParser(ByteArrayInputStream(ByteArray(100) { 'x'.code.toByte() } + part(red)))
        // After 100 bytes with no start mark, the parser returns an empty frame for this call; the
        // next call then finds the picture.
        assertEquals(0, frames.readFrame().size)
        assertArrayEquals(red, frames.readFrame())
    }

    @Test
    fun releaseEndsAReadWaitingInAnotherThread() {
        ServerSocket(0).use { server ->
            val client = Socket("127.0.0.1", server.localPort)
            val peer = server.accept()
            val frames = MjpegInputStream(client.getInputStream())
            var failed: Exception? = null
            // The peer never writes, so getFrame blocks. Any exception it throws is kept for the
            // main thread to check.
            val reader = thread { failed = runCatching { frames.getFrame() }.exceptionOrNull() as Exception? }
            // Lets the reader reach its blocking read before release is called.
            Thread.sleep(200)
            frames.release()
            reader.join(5000)
            // release from this thread must turn the waiting read into an IOException within the
            // 5-second join.
            assertTrue(failed is IOException)
            peer.close()
        }
    }
}
