package com.renvofen.jlcam.ui.camera.album

import androidx.lifecycle.LifecycleOwner
import com.renvofen.jlcam.camera.download.FileDownload
import com.renvofen.jlcam.coroutine.LiveCoroutineScope

/**
 * A coroutine scope tied to the given lifecycle owner, with a nullable FileDownload slot and a
 * download entry point.
 */
class DownloadViewModel(owner: LifecycleOwner) : LiveCoroutineScope(owner) {

    private var fileDownload: FileDownload? = null

    fun download() {

    }
}
