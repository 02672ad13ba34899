/*
 * Groups child preferences under one entry: assigning a change listener passes the same listener
 * to every child in the array, and a click opens a dialog built around this group.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.ScreenPreferenceDialog

class ScreenPreference(val preferences: Array<Preference>) :
    Preference() {
    override var changeEvent: PreferenceChangeEvent? = null
        set(value) {
            field = value
            for (preference in preferences) {
                preference.changeEvent = changeEvent
            }
        }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        val context = viewDelegate.view.context
        ScreenPreferenceDialog(context, this).show()
    }
}
