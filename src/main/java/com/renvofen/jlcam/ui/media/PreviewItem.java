package com.renvofen.jlcam.ui.media;

import android.net.Uri;

/**
 * Read by the preview pager: isPreviewVideo turns zoom off and shows the play icon.
 * A Java interface, so implementers override the getters and callers may read them as properties.
 */
public interface PreviewItem {
    String getPreviewCoverUrl();

    String getPreviewUrl();

    Uri getFileUri();

    boolean isPreviewVideo();
}
