package com.renvofen.jlcam.ui.media

import android.net.Uri

/**
 * Read by the preview pager: isPreviewVideo turns zoom off and shows the play icon.
 */
interface PreviewItem {
    val previewCoverUrl: String?
    val previewUrl: String
    val fileUri: Uri?
    val isPreviewVideo: Boolean
}
