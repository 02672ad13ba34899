/*
 * Lets the user pick a start time and a stop time in a bottom dialog, with a switch that shows or
 * hides both rows. Tapping either row opens a TimePreferencesDialog. The picked value is written
 * straight into that row's value text, as returned and without reformatting. The dialog title
 * comes from menu.name.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import kotlin.Pair

class TargetTimeDialog(
    context: Context,
    private val menu: Menu
) : BottomSettingsDialog<Pair<String,String>>(context) {
    override fun contentLayout(): Int {
        return R.layout.dialog_target_time
    }

    override fun fullLayout(): Int {
        return FULL_LAYOUT_ALL
    }

    override fun getResult(): Pair<String,String> {
        return Pair("","")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<LinearLayout>(R.id.timeStartItemView).setOnClickListener {
            TimePreferencesDialog(context,true).setDoneButtonClickEvent { dialog, newValue ->
                findViewById<TextView>(R.id.timeStartValueView).text = newValue
            }.show()
        }
        findViewById<LinearLayout>(R.id.timeStopItemView).setOnClickListener {
            TimePreferencesDialog(context,true).setDoneButtonClickEvent { dialog, newValue ->
                findViewById<TextView>(R.id.timeStopValueView).text = newValue
            }.show()
        }
        // Row visibility changes only when the switch is toggled. Until then, it is whatever the
        // layout sets.
        findViewById<Switch>(R.id.switchView).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.timeStartItemView).visibility = if(isChecked) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.timeStopItemView).visibility = if(isChecked) View.VISIBLE else View.GONE
        }
        // Called after super.onCreate, which the other onCreate code here also follows.
        setTitleByInternal(menu.name)
    }
}
