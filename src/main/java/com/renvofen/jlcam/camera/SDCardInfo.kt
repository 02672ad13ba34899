/*
 * Derives total, free and used sizes from two raw counts that are kept private.
 */
package com.renvofen.jlcam.camera

data class SDCardInfo(
    //总容量b
    private val TotalSize: Long,
    //剩余容量
    private val FreeSize: Long,
) {
    /**
     * Uses the scaled values, so raw 10 and 4 give 5120 − 2048 = 3072; a non-positive raw value
     * counts as 0.
     */
    val usedSize get() = totalSize - freeSize

    val totalSize get() = if (TotalSize > 0L) 512L * TotalSize else 0L

    val freeSize get() = if (FreeSize > 0L) 512L * FreeSize else 0L
}
