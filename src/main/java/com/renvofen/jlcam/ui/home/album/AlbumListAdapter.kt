/*
 * A RecyclerView adapter over AlbumItemView cells, with a selection mode driven by selectView. One
 * shared listener sits between the cells and the caller's clickEvent. A long press outside
 * selection mode selects the item and switches the mode on. Taps toggle the select flag while in
 * selection mode and are forwarded to the caller otherwise. Each bind pushes the mode, the item
 * and that listener into the cell.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class AlbumListAdapter(clickEvent: (isLongClick:Boolean,item:AlbumItemView.AlbumItem)->Unit) : RecyclerView.Adapter<AlbumListAdapter.ViewHolder>() {
    val data = ArrayList<AlbumItemView.AlbumItem>()
    /**
     * For example, a long press on item A with selection off sets A.select to true, reports (true,
     * A) and turns selection on. A later tap on B only flips B.select.
     */
    private val clickEventListener : (isLongClick:Boolean,item:AlbumItemView.AlbumItem?)->Unit = {isLongClick, item ->
        if (isLongClick && !selectView){
            if (item != null){
                item.select = true
                clickEvent.invoke(true,item)
            }
            selectView = true
        }
        if (!isLongClick && selectView){
            item?.select = !(item?.select?:false)
        }
        if (!isLongClick && !selectView && item != null){
            clickEvent.invoke(false,item)
        }
    }
    var selectView = false
    set(value) {
        // Rows are rebound only on an actual change, so checkboxes appear or disappear. Select
        // flags are cleared whenever false is assigned, even if it was already false.
        if (value != field){
            field = value
            notifyDataSetChanged()
        }
        if (!value){
            data.forEach {
                it.select = false
            }
        }
    }

    fun removeItem(paths: Array<String>) {
        // Items are matched by filePath, and every item whose path appears in paths is removed.
        val toList = data.filter {
            paths.any{url->
                url==it.filePath
            }
        }.toList()
        if (toList.isNotEmpty()) {
            data.removeAll(toList)
            notifyDataSetChanged()
        }
    }

    fun selectAll(select: Boolean) {
        // Does nothing unless selection mode is on.
        if (!selectView){
            return
        }
        data.forEach {
            it.select = select
        }
        notifyDataSetChanged()
    }

    fun submitList(list:List<AlbumItemView.AlbumItem>) {
        if (data.size>0){
            data.clear()
        }
        data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns a new list of the selected items, in adapter order.
     */
    fun getSelectItems(): List<AlbumItemView.AlbumItem> {
        val selectItems = ArrayList<AlbumItemView.AlbumItem>()
        data.forEach {
            if (it.select){
                selectItems.add(it)
            }
        }
        return selectItems
    }

    class ViewHolder(context: Context) : RecyclerView.ViewHolder(AlbumItemView(context)){
            val view = itemView as AlbumItemView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):ViewHolder {
        return ViewHolder(parent.context)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.view.checkView = selectView
        holder.view.data = data[position].apply {
            // Stores the position the item was last bound at.
            itemPosition = position
        }
        holder.view.clickEventListener = clickEventListener
    }
}
