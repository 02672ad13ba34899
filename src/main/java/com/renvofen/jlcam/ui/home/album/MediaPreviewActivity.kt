/*
 * Hosts MediaPreviewFragment over a list of preview items handed over through companion fields
 * rather than intent extras. start copies the list and start position into those fields and
 * launches the screen. onCreate attaches the fragment and gives it a delegate that reads the
 * fields, deletes through MediaStorage and closes the screen when told the list is empty. Every
 * instance shares the fields, and a later start call replaces them.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.media.DataSourceDelegate
import com.renvofen.jlcam.ui.media.MediaPreviewFragment
import com.renvofen.jlcam.ui.media.PreviewItem

class MediaPreviewActivity: AppCompatActivity() {

    companion object { //临时数据，
        fun start(context: Context, list: List<PreviewItem>, position: Int) {
            // A fresh ArrayList is filled, so later changes to the caller's list do not reach the
            // preview.
            MediaPreviewActivity.mediaList = ArrayList()
            MediaPreviewActivity.mediaList?.addAll(list)
            MediaPreviewActivity.which = position
            context.startActivity(Intent(context, MediaPreviewActivity::class.java))
        }
        private var mediaList : MutableList<PreviewItem>? = null
        private var which = 0
    }

    private val dataSourceDelegate = object : DataSourceDelegate {
        override fun getMediaList(): List<PreviewItem> {
            // After onDestroy has cleared the field this returns an empty list.
            return mediaList ?: emptyList()
        }

        override fun deleteMedia(url: String) {
            MediaStorage.deleteMediaFile(applicationContext, arrayOf(url))
        }
        override suspend fun deleteMedia2(activity: FragmentActivity, url: Uri, path: String) {
            MediaStorage.deleteMediaFile2(activity, listOf(url), arrayOf(path))
        }

        // which is only set in start, so this is always the position the screen was opened with.
        override fun getCurrentIndex() = which

        override fun onEmpty() {
            // Finishing sets isFinishing, so onDestroy then releases the shared list.
            finish()
        }

    }

    /**
     * Releases the shared list when the screen closes for good; a screen made again, as after a
     * rotation, still needs it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!isFinishing) return
        mediaList?.clear()
        mediaList = null
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_media_preview)

        // A screen made again finds its fragment restored, and hands it the delegate too.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentHostView) as? MediaPreviewFragment
            ?: MediaPreviewFragment()

        fragment.setDataSourceDelegate(dataSourceDelegate)

        // hideMenu is called before the fragment is committed.
        fragment.hideMenu()

        supportFragmentManager.beginTransaction().replace(R.id.fragmentHostView, fragment).commit()

    }
}
