/*
 * Shows a keypad for entering a duration as two-digit hour, minute and second fields, returning
 * "HH:MM:SS" or, in hm mode, "HH:MM". Callers chain setHour, setMinute and setSec before show to
 * give each field a default and a min/max range; onCreate then wires every key and field to one
 * listener and places the defaults. Digit keys go through setValue, which fills the active field
 * two digits at a time, clamps it and moves from seconds up to hours, while backspace and field
 * taps reset or move that active index. getResult reads the shown text.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.trailcampro.R

class TimePreferencesDialog(context: Context, private val hm: Boolean) : BottomSettingsDialog<String>(context) {
    override fun contentLayout(): Int {
        return R.layout.dialog_time
    }

    /**
     * Defaults from the setters; onCreate copies any non-empty one into its field.
     */
    private var _hour = ""
    private var _minute = ""
    private var _sec = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.number0View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number1View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number2View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number3View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number4View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number5View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number6View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number7View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number8View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number9View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.hourTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.minuteTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.secTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.hourNameTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.minuteNameTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.secNameTextView).setOnClickListener(onClickEvent)
        findViewById<ImageButton>(R.id.backspaceView).setOnClickListener(onClickEvent)

        // Field index 0 is seconds, 1 minutes, 2 hours; hm mode hides seconds and starts input at
        // minutes, otherwise at seconds.
        if (hm) {
            select(1)
            findViewById<TextView>(R.id.secTextView).visibility = View.GONE
            findViewById<TextView>(R.id.secNameTextView).visibility = View.GONE
        } else select(0)

        if (_hour.isNotEmpty()) { findViewById<TextView>(R.id.hourTextView).text = _hour }
        if (_minute.isNotEmpty()) { findViewById<TextView>(R.id.minuteTextView).text = _minute }
        if (_sec.isNotEmpty()) { findViewById<TextView>(R.id.secTextView).text = _sec }
    }

    private val onClickEvent = View.OnClickListener {
        when (it.id) {
            // Each digit key passes its own label text as the typed digit.
            R.id.number0View -> setValue((it as TextView).text.toString())
            R.id.number1View -> setValue((it as TextView).text.toString())
            R.id.number2View -> setValue((it as TextView).text.toString())
            R.id.number3View -> setValue((it as TextView).text.toString())
            R.id.number4View -> setValue((it as TextView).text.toString())
            R.id.number5View -> setValue((it as TextView).text.toString())
            R.id.number6View -> setValue((it as TextView).text.toString())
            R.id.number7View -> setValue((it as TextView).text.toString())
            R.id.number8View -> setValue((it as TextView).text.toString())
            R.id.number9View -> setValue((it as TextView).text.toString())
            // Tapping a value or its name moves input to that field and restarts its digit entry.
            R.id.hourTextView -> select(2)
            R.id.minuteTextView -> select(1)
            R.id.secTextView -> select(0)
            R.id.backspaceView -> backspace()
            R.id.hourNameTextView -> select(2)
            R.id.minuteNameTextView -> select(1)
            R.id.secNameTextView -> select(0)
        }
    }

    override fun doneButtonClickEvent() {
        // The base class's done handling runs before the dialog closes.
        super.doneButtonClickEvent()

        cancel()
    }

    /**
     * 设置小时
     *
     * @param h 默认值
     * @param min 最小值
     * @param max 最大值
     * @return this
     */
    fun setHour(h: Int, min: Int, max: Int): TimePreferencesDialog {
        // The default is clamped against the maximum given here.
        _hour = String.format("%02d", h.coerceAtMost(max))
        // Hour bounds use slot 2 of the bound arrays, matching the hour field index that setValue
        // reads.
        minValueArray[2] = min
        maxValueArray[2] = max
        return this
    }

    /**
     * 设置分钟
     *
     * @param m 默认值
     * @param min 最小值
     * @param max 最大值
     * @return this
     */
    fun setMinute(m: Int, min: Int, max: Int): TimePreferencesDialog {
        // As with hours, only the maximum clamps the default: m=75 with max 59 shows "59", while a
        // value below min is kept.
        _minute = String.format("%02d", m.coerceAtMost(max))
        minValueArray[1] = min
        maxValueArray[1] = max
        return this
    }

    /**
     * Seconds counterpart of setMinute, using slot 0.
     */
    fun setSec(s: Int, min: Int, max: Int): TimePreferencesDialog {
        _sec = String.format("%02d", s.coerceAtMost(max))
        minValueArray[0] = min
        maxValueArray[0] = max
        return this
    }

    override fun getResult(): String {
        // Built from the displayed text, so it holds the clamped values; hm mode leaves out
        // seconds, e.g. "01:30".
        val hour = findViewById<TextView>(R.id.hourTextView).text.toString()
        val minute = findViewById<TextView>(R.id.minuteTextView).text.toString()
        val sec = findViewById<TextView>(R.id.secTextView).text.toString()
        return if (hm) "$hour:$minute"
        else "$hour:$minute:$sec"
    }

    /**
     * Digits typed into the current field; select and backspace reset it, so it never exceeds two
     * characters.
     */
    private var numberStr = ""

    private fun backspace() {
        // Index 3 means every field has been filled, so all fields reset to "00" and input
        // restarts at the lowest visible field.
        if (index >= 3) {
            findViewById<TextView>(R.id.secTextView).text = "00"
            findViewById<TextView>(R.id.minuteTextView).text = "00"
            findViewById<TextView>(R.id.hourTextView).text = "00"

            select(if (hm) 1 else 0)
        } else {
            val textView = when (index) {
                0 -> findViewById<TextView>(R.id.secTextView)
                1 -> findViewById<TextView>(R.id.minuteTextView)
                else -> findViewById<TextView>(R.id.hourTextView)
            }
            // Clears only the current field, and the digits typed for it.
            textView.text = "00"
            numberStr = ""
        }
    }

    private var index = 0
    /**
     * Changing field discards partial digits so the next key starts a fresh value.
     */
    private fun select(index: Int) { this.index = index; numberStr = ""; tintTextView(index) }
    /**
     * Highlights the value and name of the active field; index 3 highlights none.
     */
    private fun tintTextView(index: Int) {
        findViewById<TextView>(R.id.secTextView).isSelected = index == 0
        findViewById<TextView>(R.id.secNameTextView).isSelected = findViewById<TextView>(R.id.secTextView).isSelected
        findViewById<TextView>(R.id.minuteTextView).isSelected = index == 1
        findViewById<TextView>(R.id.minuteNameTextView).isSelected = findViewById<TextView>(R.id.minuteTextView).isSelected
        findViewById<TextView>(R.id.hourTextView).isSelected = index == 2
        findViewById<TextView>(R.id.hourNameTextView).isSelected = findViewById<TextView>(R.id.hourTextView).isSelected
    }

    private fun setValue(s: String) {
        // Input ends once the hour field is complete and the index has passed 2.
        if (index >= 3) return
        numberStr += s
        tintTextView(index)
        val num = numberStr.toInt()
        val textView = when (index) {
            0 -> findViewById<TextView>(R.id.secTextView)
            1 -> findViewById<TextView>(R.id.minuteTextView)
            else -> findViewById<TextView>(R.id.hourTextView)
        }
        // Clamped to the field's range; for seconds, "7" shows "07", then "78" becomes 59 and
        // shows "59".
        textView.text = String.format("%02d", num.coerceAtLeast(minValueArray[index]).coerceAtMost(maxValueArray[index]))
        if (numberStr.length >= 2) {
            // After two digits input moves up one field, from seconds to minutes to hours, then to
            // 3.
            select(++index)
        }
    }

    private val minValueArray = intArrayOf(0, 0, 0)
    /**
     * Default ranges by field index: seconds 0..59, minutes 0..59, hours 0..23, until the setters
     * replace them.
     */
    private val maxValueArray = intArrayOf(59, 59, 23)
}
