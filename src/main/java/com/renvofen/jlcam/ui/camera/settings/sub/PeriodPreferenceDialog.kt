/*
 * Bottom dialog that edits a PeriodPreference, which holds an on/off switch and start and stop
 * times kept as strings. Each time row opens a TimePreferencesDialog whose done callback writes
 * the chosen string straight into that row's value view, so the views hold the draft state. The
 * switch listener shows or hides both rows and swaps the title text. On done, the switch state and
 * both value strings are written back into the same preference object, which is then notified,
 * passed to the view delegate, and the dialog is closed.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.core.view.isVisible

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.jlcam.ui.camera.settings.preferences.PeriodPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceViewDelegate

class PeriodPreferenceDialog(
    context: Context,
    private val viewDelegate: PreferenceViewDelegate,
    private val preference: PeriodPreference
) : BottomSettingsDialog<Pair<String, String>>(context) {

    override fun contentLayout(): Int = R.layout.dialog_target_time

    override fun fullLayout(): Int = FULL_LAYOUT_ALL

    override fun getResult(): Pair<String, String> {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<LinearLayout>(R.id.timeStartItemView).setOnClickListener {
            TimePreferencesDialog(context, true)
                .setDoneButtonClickEvent { _, value ->
                    findViewById<TextView>(R.id.timeStartValueView).text = value
                }
                .show()
        }

        findViewById<LinearLayout>(R.id.timeStopItemView).setOnClickListener {
            TimePreferencesDialog(context, true)
                .setDoneButtonClickEvent { _, value ->
                    findViewById<TextView>(R.id.timeStopValueView).text = value
                }
                .show()
        }

        // This listener is registered before the initial state below is set. Setting isChecked
        // fires it only on an actual change, so the following lines also set the title and row
        // visibility explicitly.
        findViewById<Switch>(R.id.switchView).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.timeStartItemView).isVisible = isChecked
            findViewById<LinearLayout>(R.id.timeStopItemView).isVisible = isChecked
            findViewById<TextView>(R.id.switchTitleView).text = if (isChecked) preference.onText else preference.offText
        }

        findViewById<Switch>(R.id.switchView).isChecked = preference.toggle
        findViewById<TextView>(R.id.switchTitleView).text = if (preference.toggle) preference.onText else preference.offText
        findViewById<TextView>(R.id.timeStartTitleView).text = preference.timeStartTitle
        findViewById<TextView>(R.id.timeStopTitleView).text = preference.timeStopTitle
        findViewById<TextView>(R.id.timeStartValueView).text = preference.timeStart
        findViewById<TextView>(R.id.timeStopValueView).text = preference.timeStop
        findViewById<LinearLayout>(R.id.timeStartItemView).isVisible = preference.toggle
        // The stop row always mirrors the start row's visibility.
        findViewById<LinearLayout>(R.id.timeStopItemView).isVisible = findViewById<LinearLayout>(R.id.timeStartItemView).isVisible

        setTitleByInternal(preference.title)
    }

    override fun doneButtonClickEvent() {
        super.doneButtonClickEvent()
        preference.copy()
        // This mutates the preference object passed into this dialog, so the caller's instance
        // sees the new values.
        preference.apply {
            toggle = findViewById<Switch>(R.id.switchView).isChecked
            timeStart = findViewById<TextView>(R.id.timeStartValueView).text.toString()
            timeStop = findViewById<TextView>(R.id.timeStopValueView).text.toString()
        }.also {
            it.notifyChange()
            viewDelegate.updatePreference(it)
            cancel()
        }
    }
}
