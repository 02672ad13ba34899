package m.mifan.mjpegplayer.mjpeg

import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/**
 * Cuts whole JPEG images (SOI to EOI) out of a byte stream: the parts of a
 * multipart/x-mixed-replace stream, or the frames of an MJPEG AVI file. Whatever lies between
 * images (part headers, boundaries, AVI chunks) is skipped.
 */
class MjpegInputStream(private val stream: InputStream) {
    @Volatile
    private var released = false
    private val frame = ByteArrayBuffer(64 * 1024)

    /**
     * The next whole image; every frame is found the same way, the first included.
     */
    @Throws(IOException::class)
    fun getFrame(isFirst: Boolean = false): ByteArray {
        frame.reset()
        // start of image
        var previous = read()
        var current = read()
        while (previous != 0xFF || current != SOI) {
            previous = current
            current = read()
        }
        frame.write(0xFF)
        frame.write(SOI)
        // header segments, each with its length, up to the start of scan; an embedded thumbnail
        // inside a segment is carried along whole
        while (true) {
            var marker = read()
            while (marker != 0xFF) marker = read()
            while (marker == 0xFF) marker = read()
            frame.write(0xFF)
            frame.write(marker)
            if (marker == EOI) return frame.toByteArray()
            if (marker == SOI || marker in RST0..RST7 || marker == TEM) continue
            val high = read()
            val low = read()
            frame.write(high)
            frame.write(low)
            repeat(((high shl 8) or low) - 2) { frame.write(read()) }
            if (marker == SOS) break
        }
        // entropy-coded data, where FF is followed by 00 or a restart marker until EOI
        previous = 0
        while (true) {
            current = read()
            frame.write(current)
            if (previous == 0xFF && current == EOI) return frame.toByteArray()
            previous = current
        }
    }

    private fun read(): Int {
        if (released) throw IOException("released")
        val b = stream.read()
        if (b < 0) throw EOFException()
        return b
    }

    /**
     * Closes the stream; a read waiting in another thread ends with an IOException.
     */
    fun release() {
        released = true
        try {
            stream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val SOI = 0xD8
        private const val EOI = 0xD9
        private const val SOS = 0xDA
        private const val TEM = 0x01
        private const val RST0 = 0xD0
        private const val RST7 = 0xD7
    }
}
