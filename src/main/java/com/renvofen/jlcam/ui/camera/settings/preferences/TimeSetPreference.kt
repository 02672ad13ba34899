/*
 * Shows a time string, because summary always returns the current timeValue.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

class TimeSetPreference(var timeValue: String) : Preference() {
    override var summary: String = ""
        get() = timeValue
}
