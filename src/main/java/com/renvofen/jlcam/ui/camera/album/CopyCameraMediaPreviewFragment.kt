/*
 * Pages through a list of album items on top of MediaPreviewFragment and lets the user download or
 * delete the one on screen. start() copies the list, start position and page id into the
 * companion. A DataSourceDelegate hands these to the base class. Download and delete find the
 * current AlbumItem, set its select flag and call the matching AlbumViewModel action with the page
 * id. The status bar turns black while the fragment is attached.
 */
package com.renvofen.jlcam.ui.camera.album

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Menu
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.ui.media.DataSourceDelegate
import com.renvofen.jlcam.ui.media.MediaPreviewFragment
import com.renvofen.jlcam.ui.media.PreviewItem
import kotlin.LazyThreadSafetyMode

/**
 * 相机相册媒体的预览界面，支持下载与删除
 */
class CopyCameraMediaPreviewFragment : MediaPreviewFragment() {

    private var lastStatusBarColor: Int = 0

    /**
     * Serves the base class the static list, or an empty list when it is null.
     */
    private val dataSourceDelegate = object : DataSourceDelegate {
        override fun getMediaList(): List<PreviewItem> {
            return Companion.mediaList ?: listOf()
        }

        // The url is ignored; the item at the current page is used instead.
        override fun deleteMedia(url: String) {
            delete()
        }

        override suspend fun deleteMedia2(
            activity: FragmentActivity,
            url: Uri,
            path: String,
        ) {

        }

        // The page shown first is the position given to start.
        override fun getCurrentIndex(): Int {
            return Companion.which
        }

        override fun onEmpty() {
        }
    }

    /**
     * dataSourceDelegate is declared above this block, so it is already initialised here; declared
     * below, it would still be null when passed.
     */
    init {
        setDataSourceDelegate(dataSourceDelegate)
    }

    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
    }

    private fun delete() {
        val index = getCurrentItem()
        // -1 means no current page, so nothing is marked and the view model is not called.
        if (index == -1) return
        // If the entry is not an AlbumItem, no flag is set but the view model is still called.
        val item = mediaList?.getOrNull(index) as? AlbumItem
        item?.apply {
            select = true
        }
        viewModel.onDeleteAction(pid)
    }

    private fun download() {
        val index = getCurrentItem()
        if (index == -1) return
        val item = mediaList?.getOrNull(index) as? AlbumItem
        item?.apply {
            select = true
        }
        // Same flow as delete, but it asks the view model to download.
        viewModel.onDownloadAction(pid)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = context as? Activity
        activity?.window?.run {
            lastStatusBarColor = statusBarColor
            statusBarColor = Color.BLACK
        }
    }

    override fun onMenuCreate(menu: Menu) {
        super.onMenuCreate(menu)
        // Shows download and hides share in the menu the base class creates.
        menu.findItem(R.id.menu_download)?.isVisible = true
        menu.findItem(R.id.menu_share)?.isVisible = false
    }

    override fun onMenuItemClick(id: Int) {
        // The base class handles the other ids first; only download is added here.
        super.onMenuItemClick(id)
        when (id) {
            R.id.menu_download -> download()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the static list so the companion does not keep it after this fragment is gone.
        mediaList = null
    }

    override fun onDetach() {
        super.onDetach()
        val activity = context as? Activity
        activity?.window?.run {
            statusBarColor = lastStatusBarColor
        }
    }

    companion object {
        /**
         * start fills a new list, so later changes to the caller's list do not reach it.
         */
        private var mediaList: MutableList<PreviewItem>? = null
        private var which: Int = 0
        private var pid: Int = -1

        fun start(
            fragmentManager: FragmentManager?,
            containerViewId: Int,
            list: List<PreviewItem>,
            position: Int,
            pageId: Int
        ) {
            // With no manager nothing is stored and nothing is shown.
            if (null == fragmentManager) return
            mediaList = arrayListOf()
            list.let { mediaList?.addAll(it) }
            which = position
            pid = pageId
            fragmentManager
                .beginTransaction()
                .addToBackStack("preview")
                .replace(containerViewId, CopyCameraMediaPreviewFragment())
                .commit()
        }

    }
}
