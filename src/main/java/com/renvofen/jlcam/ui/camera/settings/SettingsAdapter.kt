/*
 * Shows a list of Preference items in a RecyclerView, and each item is bound to a row view chosen
 * by its itemViewType.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.ui.camera.settings.preferences.BasePreferenceView
import com.renvofen.jlcam.ui.camera.settings.preferences.DividingLinePreferenceView
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceView

class SettingsAdapter(private val event: Preference.PreferenceChangeEvent? = null) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    private var data = emptyList<Preference>()

    /**
     * Every row view must be a BasePreferenceView, or this cast throws.
     */
    class ViewHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view = itemView as BasePreferenceView
    }

    fun clear() {
        data = emptyList()
        notifyDataSetChanged()
    }

    fun submitList(list: List<Preference>) {
        data = list
        // Each submitted preference gets the adapter's event, which may be null, and then the
        // whole list redraws.
        list.forEach { p -> p.changeEvent = event }
        notifyDataSetChanged()
    }

    /**
     * Type 1 gets a dividing line, while type 2 and every other type get a PreferenceView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == 1) {
            ViewHolder(parent.context, DividingLinePreferenceView(parent.context))
        } else if (viewType == 2) {
            ViewHolder(parent.context, PreferenceView(parent.context))
        } else {
            ViewHolder(parent.context, PreferenceView(parent.context))
        }
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding only assigns the preference, and the row view fills itself from it.
        holder.view.preference = data[position]
    }

    override fun getItemViewType(position: Int): Int {
        return data[position].itemViewType
    }
}
