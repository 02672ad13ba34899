/*
 * Shows one AVI recording from the album full-screen in a player view and lets the user delete it.
 * start() creates the fragment, sets the album item and page id fields, and swaps it into the
 * container on the back stack; onViewInit then titles the toolbar and hands the file path to the
 * player. While attached, the host activity uses sensor orientation, immersive full-screen flags
 * and a black status bar, and on detach the saved flags and color are put back. A confirmed delete
 * flags the item, notifies the shared view model, removes the file through MediaStorage, then pops
 * back.
 */
package com.renvofen.jlcam.ui.camera.album

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.player.AVIPlayerView
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraAviMediaPreviewFragment : BaseFragment() {
    private var albumItem: AlbumItem? = null
    /**
     * Obtained from the activity rather than the fragment, so it is the AlbumViewModel instance
     * shared with other fragments of that activity; the lazy delegate takes no lock.
     */
    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
    }
    /**
     * Page id passed to onDeleteAction; it stays -1 unless start() sets it.
     */
    private var pid = -1

    override fun onViewInit() {
        super.onViewInit()

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.inflateMenu(R.menu.menu_album_delete)
        toolbar.setNavigationOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.menu_delete) {
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.delete_file_tips))
                    .setNegativeButton(R.string.text_cancel, null)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        onDelete()
                    }
                    .show()
            }
            // Returns false for every menu item, reporting the click as not consumed even after
            // the dialog is shown.
            false
        }
        toolbar.title = albumItem?.fileName

        // With no item or path, the player gets no source, though the toolbar is already set up.
        val source = albumItem?.filePath ?: return
        requireView().findViewById<AVIPlayerView>(R.id.playerView).setDataSource(source)
    }

    private fun onDelete() {
        val item = albumItem ?: return
        // The item is flagged as selected before the view model's delete action is called with the
        // page id.
        item.select = true
        viewModel.onDeleteAction(pid, false)
        // Below API 30, or when no media URI is known, the file is deleted by path alone;
        // otherwise deleteMediaFile2 gets the URI and path on the main thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            MediaStorage.deleteMediaFile(requireContext(), arrayOf(item.filePath))
        } else {
            if (item.fileMediaUri == null) {
                MediaStorage.deleteMediaFile(requireContext(), arrayOf(item.filePath))
            } else {
                item.fileMediaUri?.also {
                    val uris = listOf(it)
                    // taken now: the pop below detaches the fragment before the coroutine runs
                    val host = requireActivity()
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            MediaStorage.deleteMediaFile2(
                                host,
                                uris,
                                arrayOf(item.filePath)
                            )
                        }
                    }
                }
            }
        }
        activity?.supportFragmentManager?.popBackStack()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player view is looked up again and released when the fragment's view is torn down.
        requireView().findViewById<AVIPlayerView>(R.id.playerView).release()
    }

    private var lastsystemUiVisibility: Int = 0
    private var lastStatusBarColor: Int = 0
    /**
     * The current UI flags and status bar color are saved before being replaced, so onDetach can
     * restore them.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? Activity)?.also {
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            lastsystemUiVisibility = it.window.decorView.systemUiVisibility
            it.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            it.window?.apply {
                lastStatusBarColor = this.statusBarColor
                statusBarColor = Color.BLACK
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        (context as? Activity)?.also {
            // Orientation is set to portrait, not to the value it had before attach.
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            it.window.decorView.systemUiVisibility = lastsystemUiVisibility
            it.window?.apply {
                statusBarColor = lastStatusBarColor
            }
        }
    }

    override fun layout(): Int {
        return R.layout.frg_camera_avi_media_preview
    }

    companion object {
        /**
         * A null fragment manager makes this a no-op; the "preview" back stack entry is what the
         * toolbar's navigation and onDelete pop to return.
         */
        fun start(fragmentManager: FragmentManager?, containerViewId: Int, item: AlbumItem, pageId: Int) {
            fragmentManager ?: return
            fragmentManager.beginTransaction()
                .addToBackStack("preview")
                .replace(containerViewId, CameraAviMediaPreviewFragment().also {
                    it.albumItem = item
                    it.pid = pageId
                })
                .commit()
        }
    }
}
