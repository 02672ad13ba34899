/*
 * Pulls JPEG frames out of a byte stream in which each frame follows a text header that has a
 * Content-length line. readFrame first calls getFrameSize, which scans ahead for the start mark,
 * consumes the header text before it and parses the length. readBytes then takes exactly that many
 * bytes, starting at the start mark. Frames must be read one at a time on the same stream, because
 * each step leaves the stream positioned for the next one, and release closes the wrapped stream.
 */
package com.renvofen.jlcam

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream

class MjpegFrameParser(inStream: InputStream) {

    //传入的字节流
    private val stream: DataInputStream = DataInputStream(inStream)

    //mark可缓存的最大数量
    private val MAX_SIZE = 100

    //每一帧的大小的指示
    private val CONTENT = "Content-length:"

    // JPEG格式起始标志
    private val JPG_SMARK = byteArrayOf(0xFF.toByte(), 0xD8.toByte())

    // JPEG格式结束标志
    private val JPG_EMARK = byteArrayOf(0xFF.toByte(), 0xD9.toByte())

    /**
     * 释放资源
     */
    fun release() {
        try {
            stream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取一帧数据的大小
     * @return count数据
     */
    private fun getFrameSize(): Int {
        //Mark一定数量的数据,然后在调用Reset之前,至少读取这么多字节的数据,均得缓存
        stream.mark(MAX_SIZE)
        //跳帧读取数据,以固定[JPG_SMARK]为Jpg数据起始标志
        var i = 0
        var matched = 0
        //起始标志第二个字节的位置,未找到时为0
        var end = 0
        var b: Byte
        while (i < MAX_SIZE) {
            // readByte throws EOFException if the stream ends during the scan.
            b = stream.readByte()
            if (b == JPG_SMARK[matched]) {
                matched++
                if (matched == 2) {
                    end = i
                    break
                }
            } else {
                matched = 0
            }
            i++
        }
        //并调用Reset恢复到开始的位置
        stream.reset()
        // No start mark within MAX_SIZE bytes: those bytes are passed over, with no frame this
        // time.
        if (end == 0) {
            stream.readFully(ByteArray(MAX_SIZE))
            return 0
        }
        // end is the index of the mark's second byte, so end - 1 bytes come before the mark; for
        // example, a mark at 40 and 41 gives a 40-byte header and leaves the stream at the 0xFF.
        val bufferSize = end - 1
        val header = ByteArray(bufferSize)
        stream.readFully(header)
        //字节转String处理.
        val content = String(header, Charsets.UTF_8)
        val split = content.split("\n")
        for (s: String in split) {
            if (s.startsWith(CONTENT)) {
                //找到包含"Content-length:"
                val lastIndexOf = s.substringAfterLast(":").trim()
                // A value that is missing, not a number or negative gives 0, and readFrame then
                // returns an empty array.
                return (lastIndexOf.toIntOrNull()?.takeIf { it >= 0 } ?: 0)
            }
        }
        return 0
    }

    /**
     * 读取一帧图像,这里固定为jpg格式(可扩展)
     * @return jpg格式数据
     */
    fun readFrame(): ByteArray {
        //返回缓冲区的大小
        val size = getFrameSize()
        val data = readBytes(size)
        println("size:$size , data:${data.size}")
        return data
    }

    /**
     * Reads in chunks of at most 8192 bytes, looping because read may return fewer bytes than
     * asked; a size of 0 gives an empty array.
     */
    private fun readBytes(size: Int): ByteArray {
        val chunk = ByteArray(minOf(size, 8192))
        val out = ByteArrayOutputStream(chunk.size)
        var remaining = size
        while (remaining > 0) {
            val n = stream.read(chunk, 0, minOf(remaining, chunk.size))
            if (n < 0) throw EOFException()
            out.write(chunk, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }
}
