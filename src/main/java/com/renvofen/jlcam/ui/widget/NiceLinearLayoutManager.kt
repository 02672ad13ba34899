package com.renvofen.jlcam.ui.widget

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The vertical list layout of the settings dialogs.
 */
class NiceLinearLayoutManager(context: Context) : LinearLayoutManager(context)
