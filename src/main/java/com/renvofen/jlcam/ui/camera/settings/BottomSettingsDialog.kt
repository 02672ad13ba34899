/*
 * Base for settings dialogs docked at the bottom of the screen. onCreate inflates the shared
 * frame, puts the subclass layout inside it and sizes the window. The done button passes getResult
 * to the listener. setTitleByInternal and hideDoneButton look up views of that frame, so they take
 * effect once onCreate has run.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.renvofen.jlcam.R

/**
 * A settings dialog at the bottom of the screen: a title bar with a done button over the content
 * of [contentLayout]. Done hands [getResult] to the listener set with [setDoneButtonClickEvent].
 */
abstract class BottomSettingsDialog<T>(context: Context) : Dialog(context) {

    companion object {
        const val FULL_LAYOUT_ALL = 1
        const val FULL_LAYOUT_HALF = 2
    }

    /**
     * Set by setDoneButtonClickEvent. While it is null, done does nothing.
     */
    private var doneEvent: ((BottomSettingsDialog<T>, T) -> Unit)? = null

    @LayoutRes
    abstract fun contentLayout(): Int

    /**
     * FULL_LAYOUT_ALL fills the screen's height, FULL_LAYOUT_HALF takes what the content needs.
     */
    open fun fullLayout(): Int = FULL_LAYOUT_HALF

    abstract fun getResult(): T

    open fun doneButtonClickEvent() {
        // getResult is called only when a listener is set.
        doneEvent?.let { it(this, getResult()) }
    }

    fun setDoneButtonClickEvent(block: (BottomSettingsDialog<T>, T) -> Unit): BottomSettingsDialog<T> {
        doneEvent = block
        return this
    }

    fun setTitleByInternal(title: String) {
        findViewById<TextView>(R.id.settingsTitleView)?.text = title
    }

    fun hideDoneButton() {
        findViewById<View>(R.id.settingsDoneView)?.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_bottom_settings)
        // attachToRoot true adds the subclass content straight into the frame's container.
        layoutInflater.inflate(contentLayout(), findViewById<FrameLayout>(R.id.settingsContentView), true)
        findViewById<View>(R.id.settingsDoneView)?.setOnClickListener { doneButtonClickEvent() }
        window?.apply {
            setGravity(Gravity.BOTTOM)
            // The width always fills the screen. Only the height depends on fullLayout.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (fullLayout() == FULL_LAYOUT_ALL) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }
}
