package com.renvofen.jlcam.camera.media

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.camera.AlbumItem

/**
 * The camera's whole file list, in the record form of MediaFiles.
 */
class MediaListParser {
    @SerializedName("fs")
    val list: MutableList<AlbumItem> = mutableListOf()
}
