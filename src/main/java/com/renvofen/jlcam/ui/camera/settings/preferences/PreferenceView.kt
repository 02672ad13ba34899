/*
 * Renders one settings row: a title, an optional summary, and a switch shown only for switch rows.
 * Assigning preference rebinds every child view. A click passes the row itself as the delegate to
 * Preference.onClick, whose default calls updatePreference, so the row is rebound with the
 * possibly changed model.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.renvofen.jlcam.R

import android.widget.CompoundButton
import android.widget.TextView

class PreferenceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : BasePreferenceView(context, attrs, defStyle), PreferenceViewDelegate {

    /**
     * These getters call findViewById on every access and rely on the layout inflated in init.
     */
    private val titleView: TextView get() = findViewById(R.id.titleView)
    private val summaryView: TextView get() = findViewById(R.id.summaryView)
    private val switchView: CompoundButton get() = findViewById(R.id.switchView)

    override var preference: Preference? = null
        set(value) {
            field = value
            value?.let {
                // Disabled rows are dimmed to 20% opacity and stop taking clicks.
                setPreferenceEnable(it.enable)
                titleView.text = it.title
                if (it.summary.isNotEmpty()) {
                    summaryView.visibility = View.VISIBLE
                    summaryView.text = it.summary
                } else summaryView.visibility = View.GONE
                // Visibility is reset on every bind, so a view rebound from a switch row to
                // another kind hides its switch again.
                switchView.visibility = if (it is SwitchPreference) View.VISIBLE else View.GONE
                if (it is SwitchPreference) {
                    switchView.isChecked = it.isChecked
                }
            }
        }

    override fun getView(): View {
        return this
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_preference, this, true)
        layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        setBackgroundResource(R.drawable.selector_preference_item_bg)
        // Padding is 15dp vertically and 24dp horizontally, converted to pixels for the display
        // density.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics).toInt()
        val paddingHorizontal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        setPadding(paddingHorizontal, padding, paddingHorizontal, padding)
        isClickable = true
        setOnClickListener { preference?.onClick(this) }
    }

    override fun updatePreference(preference: Preference) {
        this.preference = preference
    }

    fun View.setPreferenceEnable(enable: Boolean) {
        alpha = if (enable) 1f else 0.2f
        isEnabled = enable
        isClickable = enable
    }
}
