/*
 * Bottom dialog that edits a point in time given as epoch milliseconds, split into year, month,
 * day, hour and minute. onCreate fills valueArray from the timestamp and shows the date and time
 * in two text views. Tapping either view opens the platform date or time picker, whose callback
 * overwrites the matching slots and relabels the view. getResult rebuilds milliseconds from the
 * five slots in the default time zone, so the original seconds and milliseconds are dropped.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class DatePreferencesDialog(
    context: Context,
    private val timestamp: Long
) : BottomSettingsDialog<Long>(context) {

    private val calendar = Calendar.getInstance()
    private val dateArray = IntArray(3)
    private val timeArray = IntArray(2)

    override fun contentLayout(): Int = R.layout.dialog_date_preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.dateTextView).setOnClickListener { dateDialog() }
        findViewById<TextView>(R.id.timeTextView).setOnClickListener { timeDialog() }

        // Calendar.MONTH is zero-based, so a March timestamp yields 2 here, and the label adds 1
        // to show 03.
        calendar.time = Date(timestamp)
        dateArray[0] = calendar.get(Calendar.YEAR)
        dateArray[1] = calendar.get(Calendar.MONTH)
        dateArray[2] = calendar.get(Calendar.DAY_OF_MONTH)

        valueArray[0] = dateArray[0]
        valueArray[1] = dateArray[1]
        valueArray[2] = dateArray[2]

        findViewById<TextView>(R.id.dateTextView).text = String.format("%d.%02d.%02d", dateArray[0], dateArray[1] + 1, dateArray[2])

        timeArray[0] = calendar.get(Calendar.HOUR_OF_DAY)
        timeArray[1] = calendar.get(Calendar.MINUTE)
        valueArray[3] = timeArray[0]
        valueArray[4] = timeArray[1]
        findViewById<TextView>(R.id.timeTextView).text = String.format("%02d:%02d", timeArray[0], timeArray[1])
    }

    override fun getResult(): Long {
        // GregorianCalendar also takes a zero-based month, so the stored slots go back unchanged,
        // and seconds come out as zero.
        return GregorianCalendar(valueArray[0], valueArray[1], valueArray[2], valueArray[3], valueArray[4]).timeInMillis
    }

    private fun dateDialog() {
        DatePickerDialog(context, { _, year, month, dayOfMonth ->
            valueArray[0] = year
            valueArray[1] = month
            valueArray[2] = dayOfMonth
            findViewById<TextView>(R.id.dateTextView).text = String.format("%d.%02d.%02d", year, month + 1, dayOfMonth)
        }, valueArray[0], valueArray[1], valueArray[2])
            .show()
    }

    private fun timeDialog() {
        // The picker opens at the current hour and minute slots, so reopening it starts from the
        // last choice. The false argument asks for the 12-hour layout.
        TimePickerDialog(context, { _, hourOfDay, minute ->
            valueArray[3] = hourOfDay
            valueArray[4] = minute
            findViewById<TextView>(R.id.timeTextView).text = String.format("%02d:%02d", hourOfDay, minute)
        }, valueArray[3], valueArray[4], false)
            .show()
    }

    // Selected year, month, day, hour and minute
    private val valueArray = IntArray(5)
}
