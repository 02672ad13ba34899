package com.renvofen.jlcam.ui.camera.album

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.ui.home.album.MediaStorage

/**
 * The camera album grid, filled a page at a time. A tap opens the item, or in select mode selects
 * it; a long press asks for select mode. Reaching the last cell asks for the next page until
 * [loadEnd].
 */
class CameraAlbumAdapter(
    private val clickEvent: AlbumItemView.ClickEvent<AlbumItem?>,
    private val onItemClick: (AlbumItem) -> Unit
) : RecyclerView.Adapter<CameraAlbumAdapter.ViewHolder>() {

    private val data = mutableListOf<AlbumItem>()
    private var selectView = false
    /** What was selected when select mode last changed: a delete removes these rows once it is done. */
    private var lastSelection = emptyList<AlbumItem>()
    private var loadMoreEvent: (() -> Unit)? = null
    private var loadEnd = false
    private var loading = false

    class ViewHolder(val view: AlbumItemView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(AlbumItemView(parent.context))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.view.data = item
        holder.view.selectView = selectView
        holder.view.clickEventListener = object : AlbumItemView.ClickEvent<AlbumItemView.ItemData> {
            override fun onClick(longClick: Boolean, item: AlbumItemView.ItemData?) {
                val albumItem = item as AlbumItem? ?: return
                when {
                    longClick -> clickEvent.onClick(true, albumItem)
                    selectView -> {
                        albumItem.select = !albumItem.select
                        clickEvent.onClick(false, albumItem)
                    }
                    else -> onItemClick(albumItem)
                }
            }
        }
        if (position == data.size - 1 && !loadEnd && !loading) {
            loading = true
            holder.view.post { loadMoreEvent?.invoke() }
        }
    }

    fun getData(): List<AlbumItem> = data

    /**
     * Appends one page; items already shown are not added twice.
     */
    fun submitList(list: List<AlbumItem>) {
        loading = false
        val added = list.filter { it !in data }
        data.addAll(added)
        notifyItemRangeInserted(data.size - added.size, added.size)
    }

    fun loadEnd() {
        loadEnd = true
        loading = false
    }

    fun setLoadMoreEvent(block: () -> Unit) {
        loadMoreEvent = block
    }

    /** Select mode starts and ends with nothing selected. */
    fun setSelectView(open: Boolean) {
        selectView = open
        lastSelection = getSelectItems()
        data.forEach { it.select = false }
        notifyDataSetChanged()
    }

    fun selectAll(select: Boolean) {
        data.forEach { it.select = select }
        notifyDataSetChanged()
    }

    fun getSelectItems(): List<AlbumItem> = data.filter { it.select }

    /**
     * Marks the items whose copy is on the phone.
     */
    fun updateDownloadState() {
        data.forEach {
            it.downloaded = MediaStorage.exists(it.fileName)
            if (it.downloaded) it.filePath = MediaStorage.getMediaFile(it.fileName)
        }
    }

    fun removeList(list: List<AlbumItem>) {
        data.removeAll(list)
        notifyDataSetChanged()
    }

    fun removeSelectItem() {
        removeList(lastSelection)
    }
}
