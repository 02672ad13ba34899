/*
 * One media entry from the camera's file list, filled by Gson from the short keys dt, n, s, t and
 * fid, and shown by the album grid and preview screens. Equality and hashing use only fid, but
 * ordering uses only modifiyTime. So two items with the same time compare as 0 yet are unequal
 * when their fid differs. The fields itemPosition, fileMediaUri, downloaded and select are not in
 * the JSON; the app sets them.
 */
package com.renvofen.jlcam.camera

import android.content.Context
import android.net.Uri
import android.text.format.Formatter

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.ui.camera.album.AlbumItemView
import com.renvofen.jlcam.ui.media.PreviewItem

class AlbumItem() : AlbumItemView.ItemData,PreviewItem, Comparable<AlbumItem> {
    /**
     * A video's preview cover is its thumbnail in coverUrl, while a photo serves as its own cover
     * through fileUrl.
     */
    override fun getPreviewCoverUrl(): String {
        return if (isPreviewVideo()) {
            coverUrl
        } else fileUrl
    }

    override val path: String get() {
        return filePath
    }

    override fun getPreviewUrl(): String {
        return fileUrl
    }

    override fun isPreviewVideo(): Boolean {
        return type == CameraApi.MEDIA_TYPE_VIDEO
    }

    var itemPosition: Int = 0
    var fileMediaUri: Uri? = null
    var downloaded: Boolean = false
    override fun getFileUri(): Uri? {
        return fileMediaUri
    }

    var select: Boolean = false

    override val image: String get() {
        return coverUrl
    }

    override fun isChecked(): Boolean {
        return select
    }

    override fun getSizeText(context: Context): String {
        return Formatter.formatFileSize(context, size)
    }

    override fun isDownload(): Boolean {
        return downloaded
    }

    var coverUrl: String = ""//封面地址
    var fileUrl: String = ""//文件地址
    var filePath: String = ""//文件在相机中的地址

    @SerializedName("dt")
    //媒体创建时间
    var modifiyTime: Long = 0
    /**
     * The getter adds the time as a prefix but the stored value has none, so modifiyTime 1700 and
     * stored name a.jpg read back as _1700_a.jpg.
     */
    @SerializedName("n")
    //文件名，读取时带上时间前缀
    var fileName: String = ""
        get() = "_${modifiyTime}_$field"

    @SerializedName("s")
    //文件大小 单位字节
    var size: Long = 0

    @SerializedName("t")
    //媒体类型
    var type: Int = 0

    @SerializedName("fid")
    //文件唯一标识
    var fid: String = ""


    /**
     * Only fid decides equality, so two items that both keep the default empty fid are equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is AlbumItem) {
            fid == other.fid
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return fid.hashCode()
    }

    /**
     * 按时间顺序来排序
     */
    override fun compareTo(other: AlbumItem): Int {
        // Orders by ascending modifiyTime; equal times give 0 whatever the fid.
        return when {
            this.modifiyTime < other.modifiyTime -> {
                -1
            }
            this.modifiyTime > other.modifiyTime -> {
                1
            }
            else -> {
                0
            }
        }
    }

    override fun toString(): String {
        return "AlbumItem(itemPosition=$itemPosition, fileMediaUri=$fileMediaUri, downloaded=$downloaded, select=$select, coverUrl='$coverUrl', fileUrl='$fileUrl', filePath='$filePath', modifiyTime=$modifiyTime, size=$size, type=$type, fid='$fid')"
    }


}
