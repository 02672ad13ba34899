/*
 * Lets the user pick one named entry from a fixed list in a dialog, storing the chosen entry's
 * value and showing its name as the summary. The value is copied when the dialog opens so
 * restore() can return to it, and picking an item closes the dialog at once.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.R
import unnamed.MLog

class ListPreference(
  val entries: Array<Entry>,
  var entryValue: String,
) : Preference() {

  private var copyEntryValue = entryValue

  override var summary: String = ""
    get() {
      val findIndexOfValue = findIndexOfValue(entryValue)
      // A value not in the list gives an empty summary.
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
   * Returns the first index whose value matches, or -1 when none does or the list is empty.
   */
  private fun findIndexOfValue(value: String): Int {
    val length = entries.size
    if (length > 0) {
      var i = 0
      while (true) {
        val next = i + 1
        if (entries[i].value == value) {
          return i
        }
        if (next >= length) {
          break
        }
        i = next
      }
    }
    return -1
  }

  override fun onClick(viewDelegate: PreferenceViewDelegate) {
    if (setting) return
    val length = entries.size
    val names = arrayOfNulls<CharSequence>(length)
    var i = 0
    while (i < length) {
      names[i] = entries[i].name
      i++
    }
    copy()
    // If the current value is not found, the index -1 leaves no item checked.
    AlertDialog.Builder(viewDelegate.getView().context).setTitle(title)
      .setNegativeButton(R.string.text_cancel, null)
      .setSingleChoiceItems(names, findIndexOfValue(entryValue)
      ) { dialog, which ->
        entryValue = entries[which].value
        super@ListPreference.onClick(viewDelegate)
        MLog.d("kkkkk: $this")
        notifyChange()
        dialog.cancel()
      }
      .show()
  }

}
