/*
 * Bottom dialog for a Menu entry, with a switch and an editable text field filled with the menu's
 * summary. getResult reads the switch state and the field text at the moment it is called, and the
 * done button only closes the dialog.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.core.view.isVisible

import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog

class SetValueDialog(
    context: Context,
    private val menu: Menu
) : BottomSettingsDialog<SetValueDialog.Result>(context) {

    override fun contentLayout(): Int = R.layout.dialog_set_value

    override fun fullLayout(): Int = FULL_LAYOUT_HALF

    override fun getResult(): Result {
        return Result(
            findViewById<Switch>(R.id.switchView).isChecked,
            findViewById<EditText>(R.id.valueEditView).text.toString()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.menuNameView).text = menu.name
        findViewById<EditText>(R.id.valueEditView).setText(menu.summary)
        // Checking the switch shows the field, selects its text and focuses it, so typing replaces
        // the old value. Unchecking the switch hides the field.
        findViewById<Switch>(R.id.switchView).setOnCheckedChangeListener { _, isChecked ->
            findViewById<EditText>(R.id.valueEditView).isVisible = isChecked
            if (isChecked) {
                findViewById<EditText>(R.id.valueEditView).selectAll()
                findViewById<EditText>(R.id.valueEditView).requestFocus()
            }
        }
        // The switch starts on only when the menu's current position is 0. The field text is still
        // returned in the result when the switch is off.
        findViewById<Switch>(R.id.switchView).isChecked = menu.currentPositionInt == 0

        setTitleByInternal(menu.name)
    }

    override fun doneButtonClickEvent() {
        super.doneButtonClickEvent()
        cancel()
    }

    data class Result(
        val on: Boolean,
        val value: String
    )
}
