/*
 * Backs a two-tab pager of photo and video albums. Each position maps to a type code (1 photo, 2
 * video), and each page is a CameraAlbumFragment built for that code.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.renvofen.jlcam.R

class AlbumViewPagerAdapter(val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val titles = intArrayOf(R.string.camera_album_photo, R.string.camera_album_video)
    // 1 photo, 2 video
    private val types = intArrayOf(1, 2)


    fun getPageId(position: Int): Int {
        // Out-of-range positions return 0 instead of throwing, unlike getItem.
        return types.getOrNull(position) ?: 0
    }

    override fun getItem(position: Int): Fragment {
        return CameraAlbumFragment.new(types[position])
    }


    override fun getCount(): Int {
        // The page count comes from titles, so titles and types must stay the same length.
        return titles.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return context.getString(titles[position])
    }
}
