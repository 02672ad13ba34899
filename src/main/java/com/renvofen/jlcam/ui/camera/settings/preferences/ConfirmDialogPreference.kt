/*
 * Asks the user to confirm an action in a dialog with the preference title and given message; only
 * the confirm button reports a change.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.R

open class ConfirmDialogPreference(private val msg: String) : Preference() {



  override fun onClick(viewDelegate: PreferenceViewDelegate) {
    // No dialog opens while setting is true.
    if (setting) return
    val context = viewDelegate.getView().context
    AlertDialog.Builder(context)
      .setTitle(title)
      .setMessage(msg)
      .setNegativeButton(R.string.text_cancel, null)
      .setPositiveButton(R.string.confirm) { _, _ ->
        notifyChange()
      }
      .show()
  }

  override fun getSetValue(): String {
    return "0"
  }


}
