/*
 * Holds an on/off flag with a snapshot for undo: a click snapshots the flag, flips it and
 * notifies, while restore puts the snapshot back.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

class SwitchPreference(
    val onText: String = "",
    val offText: String = "",
    var isChecked: Boolean
) : Preference() {
    private var copyChecked = isChecked

    override fun restore() {
        super.restore()
        isChecked = copyChecked
        notifyChange(true)
    }

    override fun copy() {
        super.copy()
        copyChecked = isChecked
    }

    /**
     * Checked maps to "0" and unchecked to "1".
     */
    override fun getSetValue(): String {
        return if (isChecked) {
            "0"
        } else {
            "1"
        }
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        copy()
        isChecked = !isChecked
        super.onClick(viewDelegate)
        notifyChange()
    }
}
