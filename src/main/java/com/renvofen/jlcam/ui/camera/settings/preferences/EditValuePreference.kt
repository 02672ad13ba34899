/*
 * Lets the user switch a text value on or off and edit it in a dialog, keeping a copy of the
 * toggle and value so restore() can put them back. The summary shows the value when on and offText
 * when off. Confirming first copies the old state, then stores the field's state, updates the row
 * through the delegate and notifies.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.content.DialogInterface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.R

class EditValuePreference(
  val hint: String,
  val onText: String,
  val offText: String,
  var toggle: Boolean,
  var value: String,
  val maxLength: Int = -1,
  val minLength: Int = -1
)
  : Preference() {


  private var copyToggle = toggle
  private var copyValue = value

  override var summary: String = ""
    get() = if (toggle) value else offText

  override fun restore() {
    super.restore()
    toggle = copyToggle
    value = copyValue
    notifyChange(true)
  }

  override fun copy() {
    super.copy()
    copyToggle = toggle
    copyValue = value
  }

  override fun getSetValue(): String {
    // On maps to "0" and off to "1".
    return if (toggle) "0" else "1"
  }

  override fun onClick(viewDelegate: PreferenceViewDelegate) {
    if (setting) return
    action(viewDelegate)
  }

  private fun action(viewDelegate: PreferenceViewDelegate) {
    val context = viewDelegate.getView().context
    val text = EditText(context)
    val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, context.resources.displayMetrics).toInt()
    text.layoutParams = (ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
      it.leftMargin = margin
      it.rightMargin = margin
    })
    text.setText(value)
    // A maxLength of -1 means no maximum; otherwise a length filter caps the entered text.
    if (maxLength != -1) {
      text.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    }

    text.hint = hint
    text.isEnabled = toggle
    text.inputType = InputType.TYPE_TEXT_VARIATION_URI
    // Only the listed uppercase letters and digits can be typed.
    text.keyListener =
      DigitsKeyListener.getInstance("QWERTYUIOPASDFGHJKLZXCVBNM0123456789")
    val builder = AlertDialog.Builder(context).setTitle(title)
    val frameLayout = FrameLayout(context)
    frameLayout.addView(text)

    // The confirm button is looked up after show(), since the dialog builds its buttons then; the
    // lookup may return null, which is checked below.
    val view: View? = builder.setView(frameLayout).setNegativeButton(R.string.text_cancel, null)
      .setPositiveButton(R.string.confirm
      ) { dialog, _ ->
        copy()
        // The field's enabled state mirrors the chosen list item, so it becomes the new toggle.
        toggle = text.isEnabled
        value = text.text.toString()
        viewDelegate.updatePreference(this)
        notifyChange()
        dialog.cancel()
      }
      .setSingleChoiceItems(arrayOf(offText, onText),
        if (toggle) 1 else 0
      ) { _: DialogInterface?, which: Int ->
        text.isEnabled = which == 1
        // Choosing off refills an empty field with the stored value, so confirm is not left
        // blocked by an empty entry.
        if (which == 0) {
          if (text.text.isEmpty()) {
            text.setText(value)
          }
        }
      }
      .show().findViewById(android.R.id.button1)
    if (view != null) {
      // With minLength -1 at least one character is needed; with minLength 4 a stored value of
      // "AB" opens with confirm disabled.
      view.isEnabled = value.length >= (if (minLength == -1) 1 else minLength)
    }
    text.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(editable: Editable) {}
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (view != null) {
          view.isEnabled = if (minLength == -1) text.text.isNotEmpty() else s.length >= minLength
        }
      }
    })
  }
}
