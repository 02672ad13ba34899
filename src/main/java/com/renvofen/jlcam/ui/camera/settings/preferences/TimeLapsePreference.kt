/*
 * Holds a three-way mode and a time string that are edited through a dialog. It keeps copies of
 * both values so that restore can roll them back to what copy last saved.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.TimeLapsePreferenceDialog

class TimeLapsePreference(
    val normalTitle: String,
    val tlTitle: String,
    val offTitle: String,
    var position: Int,
    var time: String,
    val normalMin: String,
    val tlMin: String,
    val normalMax: String,
    val tlMax: String,
) : Preference() {
    private var copyPosition = position
    private var copyTime = time
    override fun restore() {
        super.restore()
        position = copyPosition
        time = copyTime
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyPosition = position
        copyTime = time
    }

    /**
     * The getter ignores the backing field: position 0 gives normalTitle, 1 gives tlTitle, and any
     * other value, such as 2 or -1, gives offTitle.
     */
    override var summary: String = ""
        get() = when (position) {
            0 -> {
                normalTitle
            }
            1 -> {
                tlTitle
            }
            else -> {
                offTitle
            }
        }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        // No dialog opens while setting is true.
        if (setting) return
        val context = viewDelegate.view.context
        TimeLapsePreferenceDialog(context, this, viewDelegate).show()
    }
}
