/*
 * Shows a list of preview items from a DataSourceDelegate in a swipeable pager, with toolbar and
 * bottom buttons to share or delete the page on screen. The delegate must be set before onViewInit
 * runs, because that method reads the item list and the starting page from it. A deletion removes
 * the item from the shared list, refreshes the adapter, and then either updates the "n/total"
 * title or calls the delegate's onEmpty when nothing is left. Below Android 11 the delegate
 * deletes at once; from Android 11 on, removal waits for the suspending delete and happens only if
 * the file no longer exists. Subclasses add to the toolbar through onMenuCreate and
 * onMenuItemClick.
 */
package com.renvofen.jlcam.ui.media

import android.os.Build
import android.view.Menu
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.viewpager.widget.ViewPager
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

open class MediaPreviewFragment:BaseFragment() {

    /**
     * Hook run after the album menu is inflated and after any hiding, so items a subclass adds or
     * shows here stay visible.
     */
    protected open fun onMenuCreate(menu: Menu){}

    /**
     * Called for every toolbar item click, after the built-in share or delete handling for that
     * item.
     */
    protected open fun onMenuItemClick(menuItemId:Int){}

    /**
     * Read only in onViewInit, so hideMenu has an effect only when called before the view is set
     * up.
     */
    private var hideMenu = false

    /**
     * Gives -1 when the fragment has no view, so callers must check before using it as a list
     * index.
     */
    protected fun getCurrentItem() = view?.findViewById<ViewPager>(R.id.viewPagerView)?.currentItem?:-1

    private lateinit var list:MutableList<PreviewItem>

    private lateinit var dataSourceDelegate: DataSourceDelegate

    fun setDataSourceDelegate(delegate: DataSourceDelegate){
        this.dataSourceDelegate = delegate
    }

    fun hideMenu(){
        hideMenu = true
    }

    private lateinit var adapter:MediaPreviewPagerAdapter

    override fun layout() = R.layout.frg_media_preview

    override fun onViewInit() {
        super.onViewInit()

        // Shares the delegate's list so removals here are seen by the data source
        list = dataSourceDelegate.getMediaList() as MutableList<PreviewItem>

        adapter = MediaPreviewPagerAdapter(list) {
        }

        view!!.findViewById<ViewPager>(R.id.viewPagerView).apply{
            adapter = this@MediaPreviewFragment.adapter
        }

        view!!.findViewById<ViewPager>(R.id.viewPagerView).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                updatePageTitle(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        view!!.findViewById<Toolbar>(R.id.toolbar).apply {
            inflateMenu(R.menu.menu_album)

            if (hideMenu) {
                // Menu.NONE is group id 0, so only items without their own group are hidden.
                menu.setGroupVisible(Menu.NONE, false)
            }

            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            setNavigationOnClickListener {
                requireActivity().finish()
            }

            // Runs after inflating and hiding, so the subclass sees the final default menu.
            onMenuCreate(menu)

            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.menu_share -> onMediaShare()
                    R.id.menu_delete -> AlertDialog.Builder(requireContext())
                            .setMessage(requireContext().getString(R.string.delete_file_tips))
                            .setNegativeButton(R.string.text_cancel, null)
                            .setPositiveButton(R.string.confirm) { _, _ -> onDelete() }
                            .show()
                }
                // Returning false tells the toolbar the click was not consumed.
                onMenuItemClick(item.itemId)
                false
            }
        }

        // The bottom delete button shows the same confirmation as the menu item; nothing is
        // deleted unless the user confirms.
        view!!.findViewById<FrameLayout>(R.id.deleteView).setOnClickListener {
            AlertDialog.Builder(requireContext())
                    .setMessage(requireContext().getString(R.string.delete_file_tips))
                    .setNegativeButton(R.string.text_cancel, null)
                    .setPositiveButton(R.string.confirm) { _, _ -> onDelete() }
                    .show()
        }

        view!!.findViewById<FrameLayout>(R.id.shareView).setOnClickListener {
            onMediaShare()
        }

        // The title is set directly for the starting page, so index 0 in a list of 5 shows "1/5".
        view!!.findViewById<ViewPager>(R.id.viewPagerView).currentItem = dataSourceDelegate.getCurrentIndex()
        updatePageTitle(view!!.findViewById<ViewPager>(R.id.viewPagerView).currentItem)
    }

    private fun onMediaShare() {
        if (list.isEmpty()) {
            return
        }

        val data = list[view!!.findViewById<ViewPager>(R.id.viewPagerView).currentItem]
        val path = data.previewUrl
        val uri = MediaStorage.getUri(requireContext(),path)
        val type = when(data.isPreviewVideo){
            true->{
                "video/*"
            }
            false->{
                "image/*"
            }
        }

        startActivity(ShareCompat.IntentBuilder.from(requireActivity())
                .setType(type)
                .setStream(uri)
                .intent)
    }

    /**
     * Reads both previewUrl, used as a file path, and fileUri from the page on screen before any
     * removal, so both refer to the same item.
     */
    private fun onDelete() {
        if (list.isNotEmpty()) {
            val data = list[view!!.findViewById<ViewPager>(R.id.viewPagerView).currentItem]
            val path = data.previewUrl
            val uri = list[view!!.findViewById<ViewPager>(R.id.viewPagerView).currentItem].fileUri
            // Before Android 11 the delegate call is not suspending, so the item is removed right
            // after it whatever its outcome.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                dataSourceDelegate.deleteMedia(path)
                // This removes the index read after the delete; with 3 items on page 2 (index 1),
                // index 1 goes and 2 items remain.
                list.removeAt(view!!.findViewById<ViewPager>(R.id.viewPagerView).currentItem)
                adapter.notifyDataSetChanged()
                if (list.isEmpty()) {
                    dataSourceDelegate.onEmpty()
                } else {
                    updatePageTitle(view!!.findViewById<ViewPager>(R.id.viewPagerView).currentItem)
                }
            } else {
                // Android 11+ deletes through the delegate's suspending path on the main thread
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        // Removal below runs only after deleteMedia2 returns and only when the file
                        // is gone, since the user may refuse; the page index is read again because
                        // the current page may change while suspended.
                        dataSourceDelegate.deleteMedia2(requireActivity(),uri!!,path)
                        if (File(path).exists()) return@withContext
                        // The screen may have gone while the request was pending.
                        val pager = view?.findViewById<ViewPager>(R.id.viewPagerView) ?: return@withContext

                        // Uses the pager's current page at this point, not the index read before
                        // the suspension.
                        list.removeAt(pager.currentItem)
                        adapter.notifyDataSetChanged()
                        if (list.isEmpty()) {
                            dataSourceDelegate.onEmpty()
                        } else {
                            updatePageTitle(pager.currentItem)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets a 1-based "position/size" title: position 1 of 4 items gives "2/4", and a negative
     * position counts as 0, so -1 gives "1/4". An empty list clears the title.
     */
    fun updatePageTitle(position: Int) {
        if(list.isEmpty()){
            view!!.findViewById<Toolbar>(R.id.toolbar).title = ""
            return
        }
        val current = position.coerceAtLeast(0) + 1
        view!!.findViewById<Toolbar>(R.id.toolbar).title = "${current}/${list.size}"
    }
}
