/*
 * A growable byte buffer: each write appends at count and reallocates buf when it is full, and
 * toByteArray returns a copy of only the bytes written so far. reset just rewinds count and keeps
 * the allocated array for reuse.
 */
package m.mifan.mjpegplayer.mjpeg

class ByteArrayBuffer(size: Int) {
    private var buf: ByteArray
    private var count: Int

    private fun ensureCapacity(minCapacity: Int) {
        // overflow-conscious code
        if (minCapacity - buf.size > 0) grow(minCapacity)
    }

    private fun grow(minCapacity: Int) {
        // overflow-conscious code
        val oldCapacity = buf.size
        // Doubles the capacity, falling back to minCapacity when that is larger: size 4 needing 10
        // bytes doubles to 8, so 10 is used, and a size 0 buffer always grows to exactly
        // minCapacity.
        var newCapacity = oldCapacity shl 1
        if (newCapacity - minCapacity < 0) newCapacity = minCapacity
        if (newCapacity - MAX_ARRAY_SIZE > 0) newCapacity = hugeCapacity(minCapacity)
        buf = buf.copyOf(newCapacity)
    }

    @Throws(OutOfMemoryError::class)
    private fun hugeCapacity(minCapacity: Int): Int {
        // A negative minCapacity means count plus the write length overflowed Int, so no array can
        // hold the data.
        if (minCapacity < 0) throw OutOfMemoryError() // overflow
        return if (minCapacity > MAX_ARRAY_SIZE) Int.MAX_VALUE else MAX_ARRAY_SIZE
    }

    fun write(b: Int) {
        ensureCapacity(count + 1)
        buf[count] = b.toByte()
        count += 1
    }

    fun write(b: ByteArray, off: Int, len: Int) {
        if (off < 0 || off > b.size || len < 0 || off + len - b.size > 0) {
            throw IndexOutOfBoundsException()
        }
        ensureCapacity(count + len)
        System.arraycopy(b, off, buf, count, len)
        count += len
    }

    fun reset() {
        count = 0
    }

    fun toByteArray(): ByteArray {
        return buf.copyOf(count)
    }

    fun size(): Int {
        return count
    }

    companion object {
        /**
         * 最大数组大小
         */
        private const val MAX_ARRAY_SIZE = Int.MAX_VALUE - 8
    }

    init {
        buf = ByteArray(size)
        count = 0
    }
}
