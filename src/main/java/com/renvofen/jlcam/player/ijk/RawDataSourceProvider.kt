/*
 * Lets the player read a slice of a file described by an AssetFileDescriptor. Positions count from
 * the descriptor's start offset, and reads never pass its length.
 */
package com.renvofen.jlcam.player.ijk

import android.content.res.AssetFileDescriptor
import tv.danmaku.ijk.media.player.misc.IMediaDataSource
import java.io.FileInputStream
import java.nio.ByteBuffer

/**
 * Serves the bytes of a raw resource to the player.
 */
class RawDataSourceProvider(private val descriptor: AssetFileDescriptor) : IMediaDataSource {
    private val channel = FileInputStream(descriptor.fileDescriptor).channel

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= descriptor.length) return -1
        // -1 marks a position at or past the end. Otherwise the read is clipped: length 100,
        // position 90, size 32 reads 10 bytes.
        val count = minOf(size.toLong(), descriptor.length - position).toInt()
        return channel.read(ByteBuffer.wrap(buffer, offset, count), descriptor.startOffset + position)
    }

    override fun getSize(): Long = descriptor.length

    override fun close() {
        channel.close()
        descriptor.close()
    }
}
