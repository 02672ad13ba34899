package com.renvofen.jlcam.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The loading spinner of the device lists.
 */
class ProgressBarView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)
