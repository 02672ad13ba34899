/*
 * Holds three counts: total files, photos and videos, as plain integers.
 */
package com.renvofen.jlcam.camera

data class NumberOfFiles(
    /**
     * 文件总数
     */
    val NumberOfFiles: Int,
    /**
     * 照片数目
     */
    val NumberOfJPG: Int,
    /**
     * 视频数目
     */
    val NumberOfAVIS: Int,
)
