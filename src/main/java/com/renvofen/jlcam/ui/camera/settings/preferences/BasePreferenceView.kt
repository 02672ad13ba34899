/*
 * Serves as a ConstraintLayout base for preference rows, holding an optional preference that
 * subclasses may override and that starts as null.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

open class BasePreferenceView @JvmOverloads constructor(context: Context,
                              attrs: AttributeSet? = null,
                              defStyleAttr: Int = 0
)
  : ConstraintLayout(context, attrs, defStyleAttr) {

  open var preference: Preference? = null

}
