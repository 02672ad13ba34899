/*
 * Shows a Menu's entries as a list in a bottom dialog. Tapping a row either opens a date picker, a
 * time picker or a single-choice list, or records the tapped row's index at once. SubMenuAdapter
 * draws the rows with SubMenuItemView, tracks the radio selection when selectEnable is set, and
 * passes each tap to subMenuActionHandler. Each branch of that handler clears the shared result,
 * fills it with command/value pairs and reports through doneButtonClickEvent.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.jlcam.ui.widget.NiceLinearLayoutManager
import kotlin.Pair

class SubMenuDialog(
    context: Context,
    private val menu: Menu,
    private val selectEnable:Boolean
) : BottomSettingsDialog<List<Pair<String, String>>>(context) {

    /**
     * Assigned in onCreate. Read later by the nested-list branch, which can only run after rows
     * exist, so it is set by then.
     */
    private lateinit var adapter :SubMenuAdapter

    override fun contentLayout(): Int {
        return R.layout.dialog_sub_menu
    }

    override fun fullLayout(): Int {
        return FULL_LAYOUT_ALL
    }

    /**
     * Cleared before every write, so it holds only the latest choice. getResult hands out this
     * same mutable list.
     */
    private val result = mutableListOf<Pair<String, String>>()
    override fun getResult(): List<Pair<String, String>> {
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleByInternal(menu.name)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = NiceLinearLayoutManager(context)
        // With the button hidden, results reach the caller only through the doneButtonClickEvent
        // calls in subMenuActionHandler.
        hideDoneButton()
        // menu.currentPositionInt is the initially checked row. It is only drawn when selectEnable
        // is true.
        adapter = SubMenuAdapter(menu.item, menu.currentPositionInt,selectEnable){
            subMenuActionHandler(it)
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun subMenuActionHandler(menuItem: Menu.MenuItem) {
        when (menuItem.uiType) {
            // date item
            107 -> {
                // An empty or non-numeric value falls back to 0: "abc" gives 0L.
                DatePreferencesDialog(context, menuItem.value.toLongOrNull() ?: 0)
                    .setDoneButtonClickEvent { _, newValue ->
                        result.clear()
                        result.add(menuItem.subCmd to newValue.toString())
                        doneButtonClickEvent()
                    }.show()
            }

            // time item
            109 -> {
                TimePreferencesDialog(context,false)
                    .setDoneButtonClickEvent { _, newValue ->
                        result.clear()
                        // Gives two pairs in a fixed order: the menu command with the tapped row's
                        // index, then the item's subCmd with the time with its colons removed, so
                        // "08:30" becomes "0830".
                        result.add(menu.cmd to menu.item.indexOf(menuItem).toString())
                        result.add(menuItem.subCmd to newValue.replace(":",""))
                        doneButtonClickEvent()
                    }.show()
            }

            // nested list item: choosing an entry applies it immediately
            100 -> {
                val itemList = menuItem.item
                val names = itemList.map { item -> item.name }.toTypedArray()
                // A non-numeric valueId preselects the first entry.
                val chooseValueIndex = menuItem.valueId.toIntOrNull() ?: 0
                AlertDialog.Builder(context)
                    .setTitle(menuItem.name)
                    .setSingleChoiceItems(names, chooseValueIndex) { dialog, which ->
                        menuItem.updateValue(which)
                        // Redraws the rows so the changed item's summary is rebound.
                        adapter.notifyDataSetChanged()
                        result.clear()
                        result.add(menuItem.subCmd to which.toString())
                        doneButtonClickEvent()
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.text_cancel) { dialog, _ ->
                        dialog.dismiss()
                    }.show()
            }

            else -> {
                result.clear()
                // The tapped row, whether or not the adapter keeps it as its selection.
                result.add(menu.cmd to menu.item.indexOf(menuItem).toString())
                doneButtonClickEvent()
            }
        }
    }

    /**
     * A selectPosition of -1 means no row is checked. Each click listener captures the position it
     * was bound at.
     */
    private class SubMenuAdapter constructor(
        private val data: List<Menu.MenuItem>,
        var selectPosition: Int = -1,
        private val selectEnable: Boolean,
        private val itemClickEvent: (Menu.MenuItem) -> Unit

    ) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.context)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.view.data = data[position]
            // When selection is off, the radio is hidden by the next line, so its checked state is
            // left alone.
            if (selectEnable) {
                holder.view.setCheck(position == selectPosition)
            }
            holder.view.setCheckViewVisible(selectEnable)
            holder.view.setClickEvent {
                if(selectEnable){
                    val oldPosition = selectPosition
                    selectPosition = position
                    // Refreshes both the old and the new row so that only one radio stays checked.
                    // For example, with row 2 selected, tapping row 5 rebinds rows 2 and 5. With
                    // no prior selection (-1), only the new row is refreshed.
                    if (oldPosition >= 0) {
                        notifyItemChanged(oldPosition)
                    }
                    notifyItemChanged(selectPosition)
                }
                // Runs whether or not selection is enabled.
                itemClickEvent(data[position])
            }
        }
    }

    private class ViewHolder(context: Context) : RecyclerView.ViewHolder(SubMenuItemView(context))  {
        /**
         * The cast always holds because the constructor passes a SubMenuItemView to the
         * superclass.
         */
        val view: SubMenuItemView = itemView as SubMenuItemView
    }
}
