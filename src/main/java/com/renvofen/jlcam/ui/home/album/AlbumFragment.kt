/*
 * Shows one page of media items of a single type in a grid and reacts to taps, shared toolbar
 * events and file deletions. The AlbumViewModel is scoped to the activity, so every album page
 * observes the same check, share, delete and select-all events. Only the page visible to the user
 * acts on them. Items are loaded through getMedia for this page's type and fed to the adapter with
 * submitList. MediaStorage deletion notices remove matching items from the adapter on every page.
 * Pages should be built with new so the type argument exists, and onViewInit must run before data
 * is loaded.
 */
package com.renvofen.jlcam.ui.home.album

import android.os.Build
import android.util.TypedValue
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.SpaceLineItemDecoration
import com.renvofen.jlcam.ui.ViewPagerFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumFragment : ViewPagerFragment() {

    companion object {
        private const val EX_TYPE = "type"

        /**
         * The type goes into the arguments bundle, which the framework restores when it recreates
         * the fragment, so onViewInit can read it back.
         */
        fun new(type: Int): AlbumFragment {
            val frg = AlbumFragment()
            frg.arguments = bundleOf(EX_TYPE to type)
            return frg
        }
    }

    private lateinit var adapter: AlbumListAdapter
    private var type: Int = 1
    private lateinit var viewModel: AlbumViewModel

    override fun onViewInit() {
        super.onViewInit()
        // A checkbox tap switches every page into selection mode through the view model. A plain
        // tap opens a preview: a video opens on its own path and URI, while an image opens with
        // the whole adapter list and its position.
        adapter = AlbumListAdapter { checkbox, mediaInfo ->
            if (checkbox) {
                viewModel.onCheckEvent(true)
            } else {

                if (mediaInfo.isVideo) {
                    AviVideoPreviewActivity.open(
                        requireContext(),
                        mediaInfo.filePath,
                        mediaInfo.fileMediaUri.toString()
                    )
                } else {
                    MediaPreviewActivity.start(
                        requireContext(),
                        adapter.data,
                        mediaInfo.itemPosition
                    )
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).also {
            it.adapter = adapter
            // The 5 dp spacing is converted to pixels and truncated, so a density of 2.0 gives 10
            // px.
            it.addItemDecoration(
                SpaceLineItemDecoration(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        5f,
                        requireContext().resources.displayMetrics
                    ).toInt()
                )
            )
        }

        // Scoping to the activity gives all album pages one shared instance, so a single event
        // reaches each page.
        viewModel = ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
        // This throws only when there is no arguments bundle at all; a bundle made by new always
        // has the key.
        type = arguments?.getInt(EX_TYPE) ?: throw IllegalArgumentException("缺少参数 ->> 媒体类型")

        viewModel.addObserver(this, object : AlbumViewModel.ActionEvent {
            override fun onActionEvent(event: AlbumViewModel.Event) {
                // All pages receive each event, so this check limits share, delete and select
                // actions to the page on screen.
                if (isVisibleToUser) {
                    when (event) {
                        is AlbumViewModel.Event.Check -> {
                            adapter.selectView = event.isCheck
                        }
                        is AlbumViewModel.Event.Share -> onShare()
                        is AlbumViewModel.Event.Delete -> onDelete()
                        is AlbumViewModel.Event.SelectAll -> adapter.selectAll(event.select)

                    }
                }
            }
        })

        // Deletions are applied even on hidden pages, which keeps every list in step with storage.
        MediaStorage.addObserver(this, object : MediaStorage.MediaDataChangeEvent {
            override fun onMediaFileDelete(paths: Array<String>) {
                adapter.removeItem(paths)
            }

            override fun onMediaFileAdd(path: String) {
                TODO("not implemented")
            }
        })

    }

    /**
     * Returns true only after onViewInit has set viewModel and the list observer is attached,
     * otherwise false.
     */
    override fun onVisibleInitData(): Boolean {
        if (::viewModel.isInitialized){
            viewModel.getMedia(requireContext(), type).observe(this) { adapter.submitList(it) }
            return true
        }
        return false
    }

    override fun onLoadData() {
        // Each page reads its own type into its own LiveData, so one page's load never fills the
        // other page.
        viewModel.getMedia(requireContext(), type).observe(this) { adapter.submitList(it) }
    }

    override fun layout(): Int = R.layout.frg_album

    private fun onDelete() {
        adapter.getSelectItems().let {
            if (it.isEmpty()) {
                Toast.makeText(
                    requireContext(),
                    R.string.text_selected_item_empty,
                    Toast.LENGTH_SHORT
                )
                    .show()
                return
            }

            // The paths are copied into an array, which is the form both MediaStorage delete calls
            // take.
            val filePaths = Array(it.size) { index ->
                it[index].filePath
            }

            AlertDialog.Builder(requireContext())
                .setMessage(
                    if (it.size > 1) {
                        requireContext().getString(R.string.delete_files_tips, it.size.toString())
                    } else {
                        requireContext().getString(R.string.delete_file_tips)
                    }
                )
                .setNegativeButton(R.string.text_cancel, null)
                .setPositiveButton(R.string.confirm) { dialog, which ->
                    val sdkInt = Build.VERSION.SDK_INT

                    // Below Android R, files are deleted by path. From R on, the call takes the
                    // activity and each item's content URI, and the !! makes any item without a
                    // URI throw.
                    if (sdkInt < Build.VERSION_CODES.R) {
                        MediaStorage.deleteMediaFile(requireContext(), filePaths)
                    } else {
                        val uriList = it.map { mediaInfo ->
                            mediaInfo.fileMediaUri!!
                        }
                        // The coroutine switches straight to Main, so deleteMediaFile2 runs on the
                        // main thread after the click handler returns. requireActivity is
                        // evaluated at that point, so the fragment must still be attached.
                        GlobalScope.launch {
                            withContext(Dispatchers.Main) {
                                MediaStorage.deleteMediaFile2(requireActivity(),
                                    uriList,
                                    filePaths)
                            }
                        }
                    }
                    // Selection mode ends as soon as the user confirms, and the list shrinks later
                    // when MediaStorage reports the deletion.
                    viewModel.onCheckEvent(false)
                }
                .show()
        }
    }

    private fun onShare() {
        adapter.getSelectItems().let {
            if (it.isEmpty()) {
                Toast.makeText(
                    requireContext(),
                    R.string.text_selected_item_empty,
                    Toast.LENGTH_SHORT
                ).show()
                // This leaves only the let block, and since nothing follows it, the method
                // returns.
                return@let
            }

            val from = ShareCompat.IntentBuilder.from(requireActivity())
                .setType(if (type == 2) "video/*" else "image/*")

            it.forEach {
                // Items whose URI lookup returns null are skipped, and the share intent starts
                // even if none were added.
                from.addStream(
                    MediaStorage.getUri(requireContext(), it.filePath)
                        ?: return@forEach
                )
            }

            startActivity(from.intent)
            // Selection mode is turned off once the share chooser has been launched.
            viewModel.onCheckEvent(false)
        }
    }


}
