/*
 * Holds photo and video counts that Gson reads from JSON. For each count it derives the zero-based
 * index of the last 16-item page.
 */
package com.renvofen.jlcam.camera.media

import com.google.gson.annotations.SerializedName

class MediaFileSize {
    @SerializedName("NumberOfJPG")
    val photo: Int = 0

    @SerializedName("NumberOfAVIS")
    val video: Int = 0

    val pageOfPhoto
        get(): Int {
            // Gives (count - 1) / 16 for positive counts: 16 gives 0, 32 gives 1 and 33 gives 2. A
            // count of 0 also gives 0.
            val overflowPage = photo / 16
            return if (overflowPage == 1 && photo % 16 == 0) {
                0
            } else if (overflowPage > 1 && photo % 16 == 0) {
                overflowPage - 1
            } else {
                (overflowPage)
            }
        }

    val pageOfVideo
        get(): Int {
            // Uses the same paging rule as pageOfPhoto, applied to the video count.
            val overflowPage = video / 16
            return if (overflowPage == 1 && video % 16 == 0) {
                0
            } else if (overflowPage > 1 && video % 16 == 0) {
                overflowPage - 1
            } else {
                (overflowPage)
            }
        }
}
