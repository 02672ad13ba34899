/*
 * Shows one camera album item full screen and lets the user delete it. start() stores the item,
 * page id and save flag in the companion and then puts a new fragment in the container on the back
 * stack. onViewInit reads that stored item to load the picture and set the toolbar title. Deleting
 * marks the item, tells the activity-scoped AlbumViewModel, deletes the file and pops the back
 * stack. The status bar turns black on attach and gets its old colour back on detach.
 */
package com.renvofen.jlcam.ui.camera.album

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.LazyThreadSafetyMode

class CameraMediaPreviewFragment : BaseFragment() {

    /**
     * Holds the status bar colour read in onAttach, which onDetach writes back; it stays 0 if the
     * context was not an Activity.
     */
    private var lastStatusBarColor: Int = 0
    /**
     * Taken from the activity, so fragments of the same activity get the same AlbumViewModel; NONE
     * adds no locking, so it must be first read on the main thread.
     */
    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = context as? Activity
        // The old colour must be saved before it is overwritten with black, or onDetach would
        // restore black.
        activity?.window?.run {
            lastStatusBarColor = statusBarColor
            statusBarColor = Color.BLACK
        }
    }

    /**
     * With the disk cache off, each preview reads the file again rather than a cached copy.
     */
    private fun load(imageView: ImageView, url: String) {
        GlideApp.with(requireContext())
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(requireView().findViewById(R.id.photoView))
    }

    override fun onViewInit() {
        super.onViewInit()
        requireView().apply {
            findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_album_delete)
            // When the companion holds no item, neither picture nor title is set and only the
            // toolbar icons appear.
            albumItem?.apply {
                // Only downloaded items load a picture from filePath; for the rest the view is
                // left empty.
                if (downloaded) {
                    load(findViewById(R.id.photoView), filePath)
                }
                findViewById<Toolbar>(R.id.toolbar).title = fileName
            }
            findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
            findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
                // Deleting needs confirmation; cancel just closes the dialog.
                if (it.itemId == R.id.menu_delete) {
                    AlertDialog.Builder(requireContext())
                        .setMessage(requireContext().getString(R.string.delete_file_tips))
                        .setNegativeButton(R.string.text_cancel, null)
                        .setPositiveButton(R.string.confirm) { _, _ ->
                            onDelete()
                        }
                        .show()
                }
                // Returning false reports the click as not consumed.
                return@setOnMenuItemClickListener false
            }
        }
    }

    private fun onDelete() {
        val item = albumItem ?: return
        // The view model call gets only the page id, not the item, so the select flag is set on
        // the item first.
        item.select = true
        viewModel.onDeleteAction(pid, false)
        // Below Android R the file is deleted by path. From R onward the media Uri is used, and the
        // path when no Uri is known.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R){
            MediaStorage.deleteMediaFile(requireContext(), arrayOf(item.filePath))
        }else{
            if (item.fileMediaUri == null) MediaStorage.deleteMediaFile(requireContext(), arrayOf(item.filePath))
            item.fileMediaUri?.let {
                listOf(it)
            }?.let {
                // deleteMedia2 runs on the main thread inside a coroutine, since it takes the
                // activity, which is taken now: the pop below detaches the fragment first.
                val host = requireActivity()
                // GlobalScope is not tied to this fragment, so the deletion keeps running after
                // the pop below destroys it.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        MediaStorage.deleteMediaFile2(
                            host,
                            it,
                            arrayOf(item.filePath)
                        )
                    }
                }
            }
        }
        // Runs right after the deletion is started, returning to the screen that called start.
        activity?.supportFragmentManager?.popBackStack()
    }

    override fun layout(): Int {
        return R.layout.frg_camera_media_preview
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the static item so the companion does not keep it once this fragment is gone.
        albumItem = null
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
         * Static state passed from start to the new instance; a second start overwrites it, so
         * only one preview's data is held.
         */
        private var albumItem: AlbumItem? = null
        private var pid: Int = -1
        private var saveToAlbum: Boolean = false

        /**
         * 预览相机的图片或视频
         */
        fun start(
            fragmentManager: FragmentManager?,
            containerViewId: Int,
            item: AlbumItem,
            pageId: Int,
            save: Boolean
        ) {
            // With no manager nothing is stored and nothing is shown.
            if (null == fragmentManager) return
            albumItem = item
            pid = pageId
            saveToAlbum = save
            // replace plus addToBackStack lets back or popBackStack bring the replaced fragment
            // back.
            fragmentManager
                .beginTransaction()
                .addToBackStack("preview")
                .replace(containerViewId, CameraMediaPreviewFragment())
                .commit()
        }

    }
}
