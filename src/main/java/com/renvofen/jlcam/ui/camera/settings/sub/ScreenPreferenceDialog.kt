/*
 * Bottom dialog that lists a ScreenPreference's child preferences in a RecyclerView through a
 * SettingsAdapter, which receives the preference's changeEvent. It has no done button and its
 * result is the constant 0, so changes travel only through that event.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.jlcam.ui.camera.settings.SettingsAdapter
import com.renvofen.jlcam.ui.camera.settings.preferences.ScreenPreference
import com.renvofen.jlcam.ui.widget.NiceLinearLayoutManager

class ScreenPreferenceDialog(
    context: Context,
    private val preference: ScreenPreference
) : BottomSettingsDialog<Any>(context) {

    override fun contentLayout(): Int = R.layout.dialog_screen

    override fun fullLayout(): Int = FULL_LAYOUT_ALL

    override fun getResult(): Any = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitleByInternal(preference.title)

        SettingsAdapter(preference.changeEvent).apply {
            // toList hands the adapter a new list holding the children.
            submitList(preference.preferences.toList())
        }.also { adapter ->
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = NiceLinearLayoutManager(context)
        }

        hideDoneButton()
    }
}
