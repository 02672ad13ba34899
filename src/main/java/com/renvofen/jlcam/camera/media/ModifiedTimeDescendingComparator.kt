/*
 * Orders album items newest first by passing the arguments to compareValues in swapped order, so
 * larger modifiyTime values sort earlier.
 */
package com.renvofen.jlcam.camera.media

import com.renvofen.jlcam.camera.AlbumItem
import kotlin.comparisons.compareValues

class ModifiedTimeDescendingComparator : Comparator<AlbumItem> {
    override fun compare(first: AlbumItem, second: AlbumItem): Int {
        return compareValues(second.modifiyTime, first.modifiyTime)
    }
}
