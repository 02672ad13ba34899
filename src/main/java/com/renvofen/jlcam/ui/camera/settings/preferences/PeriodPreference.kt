/*
 * Holds an on/off time period whose start and stop are edited in a separate dialog that receives
 * this preference and its view delegate. The summary reads "start - stop" when on, for example
 * "09:00 - 17:00", and offText when off. copy() saves toggle, start and stop so restore() can put
 * them back and notify.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.PeriodPreferenceDialog

class PeriodPreference(val onText: String,
                       val offText: String,
                       var toggle: Boolean,
                       val timeStartTitle: String,
                       val timeStopTitle: String,
                       var timeStart: String,
                       var timeStop: String,
                       var timeSetStartCmd: String = "",
                       var timeSetStopCmd: String = "",
                       var timeSetStatusCmd: String = "")
  : Preference() {

  private var copyToggle = toggle
  private var copyTimeStart = timeStart
  private var copyTimeStop = timeStop

  override var summary: String = ""
    get() {
      return if (toggle) {
        "$timeStart - $timeStop"
      } else {
        offText
      }
    }

  override fun onClick(viewDelegate: PreferenceViewDelegate) {
    // No dialog opens while setting is true.
    if (setting) return
    val context = viewDelegate.getView().context
    PeriodPreferenceDialog(context, viewDelegate, this).show()
  }

  override fun copy() {
    super.copy()
    copyToggle = toggle
    copyTimeStart = timeStart
    copyTimeStop = timeStop
  }

  override fun restore() {
    super.restore()
    toggle = copyToggle
    timeStart = copyTimeStart
    timeStop = copyTimeStop
    notifyChange(true)
  }
}
