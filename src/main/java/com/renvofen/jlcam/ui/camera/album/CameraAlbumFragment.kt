/*
 * Shows one page of the camera's album in a RecyclerView, fetching media pages through the
 * activity-wide AlbumViewModel and reacting to its action and download events. Which page it is
 * comes from the "id" argument read in onActivityCreated. Download, delete and share actions carry
 * a pageId and are handled only by the fragment whose pageId matches, while select-all and
 * select-view reach every page. Before any download, camera HTTP image loading and Glide requests
 * are paused, and both resume on a Complete or Cancel download event.
 */
package com.renvofen.jlcam.ui.camera.album

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.ui.SpaceLineItemDecoration
import com.renvofen.jlcam.ui.ViewPagerFragment
import com.renvofen.jlcam.ui.camera.album.AlbumViewModel.Action
import com.renvofen.jlcam.ui.camera.album.AlbumViewModel.DownloadEvent
import com.renvofen.jlcam.ui.home.album.MediaStorage
import kotlin.LazyThreadSafetyMode

/**
 * 相机相册
 */
class CameraAlbumFragment : ViewPagerFragment() {
    /**
     * Replaced by the "id" argument in onActivityCreated; later compared with 1 and 2 to pick the
     * media kind and the share MIME type.
     */
    private var pageId: Int = R.string.camera_album_photo

    /**
     * Non-cancelable progress dialog shown while a delete runs and cancelled in the delete
     * callback.
     */
    internal val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_progress_view, null)
        AlertDialog.Builder(requireContext()).setCancelable(false).setView(view).create()
    }

    /**
     * Scoped to the activity, so sibling album pages share one ViewModel and see the same events,
     * which is why actions are filtered by pageId.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(requireActivity())[AlbumViewModel::class.java]
    }

    companion object {
        private const val EX_ID = "id"
        /**
         * Stores id under EX_ID so onActivityCreated can restore pageId.
         */
        fun new(id: Int): CameraAlbumFragment {
            return CameraAlbumFragment().apply {
                arguments = bundleOf(EX_ID to id)
            }
        }
    }

    /**
     * On click, an item not yet downloaded triggers the download prompt; a downloaded one has its
     * file scanned into media storage, then opens the video or the image preview.
     */
    internal val adapter by lazy(LazyThreadSafetyMode.NONE) {
        CameraAlbumAdapter(viewModel.itemClickEvent) {
            if (!it.downloaded) {
                showImagePreviewDialog(it)
            } else {
                //点击时扫描单个文件
                MediaStorage.scan(arrayOf(it.filePath))
                if (!it.isPreviewVideo()) {
                    CameraMediaPreviewFragment.start(requireActivity().supportFragmentManager, R.id.fragmentHostView, it, pageId, false)
                } else {
                    CameraAviMediaPreviewFragment.start(requireActivity().supportFragmentManager, R.id.fragmentHostView, it, pageId)
                }
            }
        }
    }

    /**
     * On confirm, the item is marked selected so the download includes it, and image loading is
     * paused; it resumes in the downloadEvent observer.
     */
    internal fun showImagePreviewDialog(item: AlbumItem) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.do_you_need_sty_phone_album)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.yes) { _, _ ->
                item.select = true
                CameraApi.stopGlideHttp()
                GlideApp.with(this).pauseAllRequests()
                viewModel.download(arrayListOf(item))
            }.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // pageId is set before the observers are registered, so their pageId checks compare
        // against the real page.
        arguments?.run {
            pageId = getInt(EX_ID)
        }
        viewModel.actionEvent.observe(this, Observer {
            when (it) {
                is Action.SelectAll -> adapter.selectAll(it.select)
                is Action.SelectView -> adapter.setSelectView(it.open)
                is Action.Download -> {
                    if (it.pageId == pageId) {
                        CameraApi.stopGlideHttp()
                        GlideApp.with(this).pauseAllRequests()
                        viewModel.download(adapter.getSelectItems())
                    }
                }
                is Action.Delete -> {
                    if (it.pageId == pageId) {
                        onDelete(it.showConfirmDialog)
                    }
                }
                is Action.Share -> {
                    if (it.pageId == pageId) {
                        onShare(if (pageId == 1) 1 else 2)
                    }
                }
            }
        })
        // Complete and Cancel are handled the same way: refresh download flags, resume paused
        // loading, redraw the list.
        viewModel.downloadEvent.observe(this, Observer {
            if (it is DownloadEvent.Complete) {
                adapter.updateDownloadState()
                CameraApi.startGlideHttp()
                GlideApp.with(this).resumeRequests()
                adapter.notifyDataSetChanged()
            }
            if (it is DownloadEvent.Cancel) {
                adapter.updateDownloadState()
                CameraApi.startGlideHttp()
                GlideApp.with(this).resumeRequests()
                adapter.notifyDataSetChanged()
            }
        })
        MediaStorage.addObserver(this, object : MediaStorage.MediaDataChangeEvent {
            override fun onMediaFileAdd(path: String) {
            }

            // Adapter items whose filePath is among the deleted paths are deleted through the
            // ViewModel, then removed from the adapter in its callback; added files are ignored.
            override fun onMediaFileDelete(paths: Array<String>) {
                val list = adapter.getData().filter {
                    paths.contains(it.filePath)
                }
                viewModel.delete(list) {
                    adapter.removeList(list)
                }
            }
        })
    }

    internal fun onMediaFilesLoad(result: List<AlbumItem>) {
        loadData(result)
        // An empty page means nothing more to fetch, so load-more is ended.
        if (result.isEmpty()) {
            //没有更多数据，按需终止加载更多
            adapter.loadEnd()
        }
    }

    private fun loadPageData(refresh: Boolean = false) {
        // The boolean asks for page 2's media; refresh is true only for the first load from
        // onViewInit.
        viewModel.getMediaFiles(pageId == 2, refresh, ::onMediaFilesLoad)
    }

    private fun onShare(type: Int) {
        val items = adapter.getSelectItems()
        if (items.isEmpty()) {
            Toast.makeText(requireContext(), R.string.text_selected_item_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Only downloaded items can be shared: with 3 selected and 1 downloaded, one stream is
        // added.
        val downloadItems = items.filterTo(ArrayList()) {
            it.downloaded
        }
        if (downloadItems.isEmpty()) {
            Toast.makeText(requireContext(), R.string.text_selected_item_no_download, Toast.LENGTH_SHORT).show()
            return
        }
        val builder = ShareCompat.IntentBuilder.from(requireActivity()).setType((if (type == 2) "video/*" else "image/*"))
        for (item in downloadItems) {
            val uri = requireContext().let {
                MediaStorage.getUri(it, item.filePath)
            } ?: continue
            builder.addStream(uri)
        }
        startActivity(builder.intent)
        // Leaves selection mode once the share intent is started.
        viewModel.onCloseSelectViewAction()
    }

    private fun onDelete(showConfirmDialog: Boolean) {
        val items = adapter.getSelectItems()
        // An empty selection returns silently, unlike onShare's toast.
        if (items.isEmpty()) return
        if (showConfirmDialog) {
            // More than one item uses the plural text with the count, so 3 items yield
            // delete_files_tips with "3".
            AlertDialog.Builder(requireContext())
                .setMessage(if (items.size > 1) requireContext().getString(R.string.delete_files_tips, items.size.toString()) else requireContext().getString(R.string.delete_file_tips))
                .setNegativeButton(R.string.text_cancel, null)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    loadingDialog.show()
                    viewModel.delete(items) {
                        loadingDialog.cancel()
                        adapter.removeSelectItem()
                    }
                }.show()
        } else {
            loadingDialog.show()
            viewModel.delete(items) {
                loadingDialog.cancel()
                adapter.removeSelectItem()
            }
        }
    }

    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            // 2dp converted to pixels for the item spacing, so 6 px at density 3.
            val space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, requireContext().resources.displayMetrics).toInt()
            addItemDecoration(SpaceLineItemDecoration(space))
        }
        // Each load-more request fetches the next page without refresh.
        adapter.setLoadMoreEvent {
            loadPageData()
        }
        loadPageData(true)
    }

    override fun layout() = R.layout.frg_camera_album

    private fun loadData(data: List<AlbumItem>) {
        // The adapter is attached on the first data delivery, not in onViewInit, and the loading
        // view is hidden after each submit.
        if (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter == null) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        }
        adapter.submitList(data)
        requireView().findViewById<View>(R.id.loadingView).visibility = View.GONE
    }
}
