/*
 * Shows a dialog, closed only by its buttons, for editing the Wi-Fi name and password held in a
 * WifiPreference. The SSID is split so that only the part before its last six characters can be
 * edited, while those six are shown read-only and added back on save. OK checks the name length,
 * the password length and the password pattern, then writes ssid and password back and calls
 * notifyChange. Any failed check shows a toast and closes the dialog without saving. One shared
 * text watcher keeps OK disabled while either field is empty.
 */
package com.renvofen.jlcam.ui.camera

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference

class ResetWifiPasswordDialog(private val context: Context, private val preference: WifiPreference) {

    fun show() {
        // Declared before the listeners so their closures can close the dialog; it is only
        // assigned once the builder shows it at the end, before any click can happen.
        var dialog: AlertDialog? = null
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_reset_wifi_password, null)
        val okButton = dialogView.findViewById<View>(R.id.okButton)
        val cancelButton = dialogView.findViewById<View>(R.id.cancelButton)
        val nameValue = dialogView.findViewById<EditText>(R.id.wifiNameValueView)
        val passwordValue = dialogView.findViewById<EditText>(R.id.passwordValueView)
        val tvTrips = dialogView.findViewById<TextView>(R.id.tvTrips)
        val irrevocableTextView = dialogView.findViewById<TextView>(R.id.irrevocableTextView)

        passwordValue.setText(preference.password)
        // The ssid needs at least six characters or substring throws; e.g. "ABCDEF123456" gives
        // the editable "ABCDEF" and the fixed "123456".
        val serial = preference.ssid.substring(0,  preference.ssid.length-6)
        val serialNumber = preference.ssid.substring( preference.ssid.length-6,
            preference.ssid.length)
        nameValue.setText(serial)
        irrevocableTextView.text = serialNumber
        // The hint shown to the user takes passMinLength formatted into the resource string.
        tvTrips.text = String.format(context.getString(R.string.text_wifi_setting_trips),  preference.passMinLength)
        // -1 means no maximum, so no length filter is installed and any length can be typed.
        if ( preference.ssidMaxLength != -1) {
            nameValue.filters = arrayOf<InputFilter>( InputFilter.LengthFilter( preference.ssidMaxLength))
        }
        if ( preference.passMaxLength != -1) {
            passwordValue.filters = arrayOf<InputFilter>( InputFilter.LengthFilter( preference.passMaxLength))
        }

        cancelButton.setOnClickListener {
            dialog?.cancel()
        }
        okButton.setOnClickListener {
            val newSsid = nameValue.text.toString()
            val newPassword = passwordValue.text.toString()
            // Checks run in order (name minimum, password minimum, password pattern); the first
            // failure shows its tip and closes the dialog, so the typed input is lost.
            if (newSsid.length < preference.ssidMinLength) {
                val tips = String.format(context.getString(R.string.preference_wifi_ssid_min_length_tip),  preference.ssidMinLength)
                Toast.makeText(context, tips, Toast.LENGTH_SHORT).show()
                dialog?.cancel()
                return@setOnClickListener
            }
            if (newPassword.length < preference.passMinLength) {
                val tips = String.format(context.getString(R.string.preference_wifi_password_min_length_tip),  preference.passMinLength)
                Toast.makeText(context, tips, Toast.LENGTH_SHORT).show()
                dialog?.cancel()
                return@setOnClickListener
            }
            if (!WifiPreference.PW_PATTERN.matches(newPassword)) {
                Toast.makeText(context, context.getString(R.string.preference_wifi_password_format_tip), Toast.LENGTH_SHORT).show()
                dialog?.cancel()
                return@setOnClickListener
            }
            ///追加空格
            val originalName = newSsid
            // 确保总长度为10，不足部分用空格补齐
            val adjustedName = if (originalName.length < 10) {
                // Pads the name with spaces to ten characters; e.g. "Cam" gets seven spaces, so
                // the fixed six-character serial always starts at index 10, and names of ten or
                // more are kept as typed.
                val paddingLength = 10 - originalName.length
                val padding = if (paddingLength > 0) {
                    // 生成指定数量的空格
                    (1..paddingLength).joinToString("") { " " }
                } else {
                    ""
                }
                originalName + padding
            } else {
                originalName
            }

            // 重新组合最终名称
            val finalName = adjustedName+""+serialNumber



            preference.copy()
            // trim strips only leading and trailing whitespace of the combined name.
            preference.ssid = finalName.trim()
            preference.password = newPassword.trim()
            // Called only after both ssid and password have been assigned.
            preference.notifyChange()
            dialog?.cancel()
        }
        // One watcher serves both fields and reads both texts rather than s, so an edit in either
        // field recomputes whether OK is enabled.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val enable = nameValue.text.isNotEmpty() && passwordValue.text.isNotEmpty()
                okButton.isEnabled = enable
                okButton.alpha = if (enable) 1.0f else 0.5f
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        // Set once up front because the watcher fires only on later edits; e.g. with the password
        // prefilled and the name empty, OK starts disabled at half alpha.
        okButton.isEnabled = nameValue.text.isNotEmpty() && passwordValue.text.isNotEmpty()
        okButton.alpha = if (okButton.isEnabled) 1.0f else 0.5f
        nameValue.addTextChangedListener(watcher)
        passwordValue.addTextChangedListener(watcher)

        dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .show()
        // A transparent window background lets the inflated layout supply the visible background.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(context.resources.getColor(android.R.color.transparent)))
    }
}
