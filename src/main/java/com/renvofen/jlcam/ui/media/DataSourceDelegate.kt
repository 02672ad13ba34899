/*
 * Contract a media preview screen uses to get its items and start index, delete media, and report
 * an empty list.
 */
package com.renvofen.jlcam.ui.media

import android.net.Uri
import androidx.fragment.app.FragmentActivity

interface DataSourceDelegate {

    fun getMediaList(): List<PreviewItem>
    fun getCurrentIndex(): Int
    fun onEmpty()

    fun deleteMedia(url:String)

    suspend fun deleteMedia2(activity:FragmentActivity, url: Uri, path: String)
}
