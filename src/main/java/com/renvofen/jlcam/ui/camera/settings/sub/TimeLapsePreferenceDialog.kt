/*
 * Lets the user pick one of three time-lapse modes (normal, time-lapse or off, held as position 0,
 * 1 or 2) and, for the first two, a time from a TimePreferencesDialog bounded by that mode's min
 * and max strings. onCreate loads the position, time and titles from the preference. Choices stay
 * in the dialog's own fields until done writes them into the preference, notifies it and hands it
 * to the view delegate.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceViewDelegate
import com.renvofen.jlcam.ui.camera.settings.preferences.TimeLapsePreference

class TimeLapsePreferenceDialog (
    context: Context,
    private val preference: TimeLapsePreference,
    private val viewDelegate: PreferenceViewDelegate
) : BottomSettingsDialog<Any>(context) {
    override fun contentLayout(): Int {
        return R.layout.dialog_timelapse
    }

    override fun fullLayout(): Int {
        return FULL_LAYOUT_ALL
    }

    override fun getResult(): Any {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the saved choice and time, so pressing done without changes writes back the
        // same values.
        selectItem(preference.position)
        time = preference.time
        // Normal and time-lapse also open the picker for their own range; off only changes the
        // selection.
        findViewById<LinearLayout>(R.id.normalItemView).setOnClickListener {
            selectItem(0)
            showTimeSetDialog(0)
        }
        findViewById<LinearLayout>(R.id.tlItemView).setOnClickListener {
            selectItem(1)
            showTimeSetDialog(1)
        }
        findViewById<LinearLayout>(R.id.offItemView).setOnClickListener {
            selectItem(2)
        }

        findViewById<TextView>(R.id.normalTitleView).text = preference.normalTitle
        findViewById<TextView>(R.id.tlTitleView).text = preference.tlTitle
        findViewById<TextView>(R.id.offTitleView).text = preference.offTitle

        setTitleByInternal(preference.title)
    }

    override fun doneButtonClickEvent() {
        preference.copy()
        // Values are set before notifyChange so listeners and the delegate see them.
        preference.position = itemPosition
        preference.time = time
        preference.notifyChange()
        viewDelegate.updatePreference(preference)

        cancel()
    }

    /**
     * Picked time in the picker's "HH:MM:SS" form; it stays as loaded if the picker closes without
     * done.
     */
    private var time = ""

    private fun showTimeSetDialog(index: Int) {
        // Part i of each "H:M:S" split feeds field i, e.g. tlMax "23:59:59" gives hour max 23 and
        // minute and second max 59.
        val normalOffsets = if (index == 0) preference.normalMin.split(":") else preference.tlMin.split(":")
        val normalMaxes = if (index == 0) preference.normalMax.split(":") else preference.tlMax.split(":")
        val times = preference.time.split(":")
        // hm false keeps seconds visible; the setters run before show so the picker's onCreate can
        // place the defaults.
        TimePreferencesDialog(context, false)
            .setHour(
                timeStrToInt(times.getOrNull(0)),
                timeStrToInt(normalOffsets.getOrNull(0)),
                timeStrToInt(normalMaxes.getOrNull(0))
            )
            .setMinute(
                timeStrToInt(times.getOrNull(1)),
                timeStrToInt(normalOffsets.getOrNull(1)),
                timeStrToInt(normalMaxes.getOrNull(1))
            )
            .setSec(
                timeStrToInt(times.getOrNull(2)),
                timeStrToInt(normalOffsets.getOrNull(2)),
                timeStrToInt(normalMaxes.getOrNull(2))
            )
            .setDoneButtonClickEvent { _, s ->
                time = s
            }
            .show()
    }

    private fun timeStrToInt(s: String?): Int {
        // Missing or non-numeric parts such as "ab" become 0.
        return s?.toIntOrNull() ?: 0
    }

    private var itemPosition = 0
    /**
     * Checks exactly one radio button for 0..2 and records the position that done commits.
     */
    private fun selectItem(position: Int) {
        findViewById<RadioButton>(R.id.normalRadioButton).isChecked = position == 0
        findViewById<RadioButton>(R.id.tlRadioButton).isChecked = position == 1
        findViewById<RadioButton>(R.id.offRadioButton).isChecked = position == 2
        itemPosition = position
    }

    // Inserts ":" after every second character, e.g. "123456" -> "12:34:56"
    private fun formatTime(time: String): String {
        val timeBuff = StringBuilder()
        val maxIndex = time.length - 1
        var index = 0
        for (c in time) {
            index++
            timeBuff.append(c)
            // The maxIndex test stops a trailing colon: "1234" ends at index 4, past maxIndex 3,
            // giving "12:34".
            if (index <= maxIndex && index % 2 == 0) {
                timeBuff.append(":")
            }
        }
        return timeBuff.toString()
    }
}
