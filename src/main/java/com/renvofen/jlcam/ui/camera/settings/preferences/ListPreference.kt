package com.renvofen.jlcam.ui.camera.settings.preferences

import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.R
import unnamed.MLog

class ListPreference(
  val entries: Array<Entry>,
  var entryValue: String,
) : Preference() {

  /**
   * Snapshot refreshed by copy() and used by restore().
   */
  private var copyEntryValue = entryValue

  override var summary: String = ""
    get() {
      val findIndexOfValue = findIndexOfValue(entryValue)
      // A value with no matching entry gives an empty summary.
      return if (findIndexOfValue >= 0) entries[findIndexOfValue].name else ""
    }

  override fun restore() {
    super.restore()
    entryValue = copyEntryValue
    notifyChange(true)
  }

  override fun copy() {
    super.copy()
    copyEntryValue = entryValue
  }

  override fun getSetValue(): String {
    return entryValue
  }

  /**
   * Linear search that returns the first match. Returns -1 when nothing matches or entries is
   * empty.
   */
  private fun findIndexOfValue(value: String): Int {
    val length = entries.size
    if (length > 0) {
      var i = 0
      while (true) {
        val i2 = i + 1
        if (entries[i].value == value) {
          return i
        }
        if (i2 >= length) {
          break
        }
        i = i2
      }
    }
    return -1
  }

  override fun onClick(viewDelegate: PreferenceViewDelegate) {
    if (setting) return
    val length = entries.size
    val ss = arrayOfNulls<CharSequence>(length)
    var i = 0
    while (i < length) {
      ss[i] = entries[i].name
      i = i.plus(1)
    }
    // Takes a snapshot before a choice is made, so restore() can undo the selection.
    copy()
    // -1 leaves no item checked in the dialog.
    val findIndexOfValue = findIndexOfValue(entryValue)
    val preference = this
    AlertDialog.Builder(viewDelegate.getView().context).setTitle(title)
      .setNegativeButton(R.string.text_cancel, null)
      .setSingleChoiceItems(ss, findIndexOfValue
      ) { dialogInterface, i2 ->
        preference.entryValue = preference.entries[i2].value
        super@ListPreference.onClick(viewDelegate)
        MLog.d("kkkkk: $preference")
        preference.notifyChange()
        // Picking an item applies it at once and closes the dialog. There is no confirm step.
        dialogInterface.cancel()
      }
      .show()
  }

}
