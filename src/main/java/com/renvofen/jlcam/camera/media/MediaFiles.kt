/*
 * Gson model of one page of a file listing: the page number, the total file count and that page's
 * album items.
 */
package com.renvofen.jlcam.camera.media

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.camera.AlbumItem

class MediaFiles {
    @SerializedName("page")
    val page: Int = 0

    @SerializedName("number_of_files")
    val totalSize: Int = 0

    @SerializedName("fs")
    val files: MutableList<AlbumItem> = mutableListOf()
}
