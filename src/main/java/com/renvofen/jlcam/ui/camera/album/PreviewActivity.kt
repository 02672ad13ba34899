/*
 * Opens a full-screen preview of a list of media items, passing the list through static companion
 * fields rather than the Intent. start copies the list and the start position, then launches the
 * activity. onCreate places a MediaPreviewFragment and gives it a delegate that reads those
 * fields. The list is dropped only when the activity is truly finishing.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.media.DataSourceDelegate
import com.renvofen.jlcam.ui.media.MediaPreviewFragment
import com.renvofen.jlcam.ui.media.PreviewItem

class PreviewActivity : AppCompatActivity() {

    companion object {

        /**
         * Shared by every instance; null before start and after a finishing onDestroy, when the
         * delegate hands back an empty list.
         */
        private var mediaList: MutableList<PreviewItem>? = null
        private var which: Int = 0

        fun start(context: Context, list: List<PreviewItem>, position: Int) {
            // A fresh list, so later changes to the caller's list don't reach the preview.
            mediaList = mutableListOf()
            mediaList?.addAll(list)
            which = position
            context.startActivity(Intent(context, PreviewActivity::class.java))
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // a screen made again, as after a rotation, still needs the list
        if (!isFinishing) return
        mediaList?.clear()
        mediaList = null
    }

    private val dataSourceDelegate = object : DataSourceDelegate {
        override fun getMediaList(): List<PreviewItem> {
            // An empty list stands in when start was never called or the list was already cleared.
            return mediaList ?: listOf()
        }

        override suspend fun deleteMedia2(activity: FragmentActivity, url: Uri, path: String) {

        }

        override fun deleteMedia(url: String) {
           TODO("not implemented")
        }

        override fun getCurrentIndex(): Int {
            return which
        }

        // Finishing here also clears the shared list in onDestroy.
        override fun onEmpty() {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        window.statusBarColor = Color.BLACK


        // A screen made again finds its fragment restored, and hands it the delegate too.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentHostView) as? MediaPreviewFragment
            ?: MediaPreviewFragment()
        fragment.setDataSourceDelegate(dataSourceDelegate)
        //不能删除
        fragment.hideMenu()

        // Commits on every onCreate, including a recreation where the restored fragment was found.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentHostView, fragment)
            .commit()
    }
}
