/*
 * Image button on a transparent background whose action value picks between the capture and record
 * drawables.
 */
package com.renvofen.jlcam.ui.camera

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageButton

import com.renvofen.jlcam.R

class CameraActionButton : AppCompatImageButton {

    constructor(context: Context) : this(context, null)
    /**
     * Each constructor chains to the three-argument one, passing null attributes and style 0.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    )

    // 2 shows the capture button, any other value the record button
    var action: Int = 1
        set(value) {
            field = value
            setImageResource(
                if (value == 2) R.drawable.shape_capture_button else R.drawable.shape_recode_button
            )
        }

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // Assigning here runs the setter so the record drawable shows from the start, which a
        // plain initializer would not do.
        action = 1
    }

}
