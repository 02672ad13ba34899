/*
 * Draws a full-width separator row 15 dp tall, filled with the information background color. It
 * acts as its own view delegate and only stores the preference it is given.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvofen.jlcam.R

class DividingLinePreferenceView @JvmOverloads constructor(context: Context,
                                 attrs: AttributeSet? = null,
                                 defStyleAttr: Int = 0
)
  : BasePreferenceView(context, attrs, defStyleAttr), PreferenceViewDelegate {

  init {
    // Converts 15 dp to pixels and truncates, so a density of 1.5 gives 22.5, stored as 22.
    val i = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, resources.displayMetrics)
      .toInt()
    layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, i)
    setBackgroundResource(R.color.informationBgColor)
  }

  override fun getView(): View {
    return this
  }

  override fun updatePreference(preference: Preference) {
    this.preference = preference
  }



}
