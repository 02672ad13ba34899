/*
 * Shows a modal dialog for editing the Wi-Fi name and password stored in a WifiPreference,
 * pre-filled with its current ssid, password and mac. Length caps come from the preference and
 * apply only when they are not -1. The OK button stays disabled and dimmed until both fields are
 * non-empty, rechecked after every edit. On OK, the trimmed values are checked against the minimum
 * lengths: a short value shows a toast and closes the dialog without saving, otherwise the
 * preference is updated and notifyChange is called.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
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
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference

class WifiPreferencesDialog(private val context: Context, private val preference: WifiPreference) {
    fun show() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_wifi_preferences, null)
        val okBtn = view.findViewById<View>(R.id.okButton)
        val cancelBtn = view.findViewById<View>(R.id.cancelButton)
        val wifiNameV = view.findViewById<EditText>(R.id.wifiNameValueView)
        val macV = view.findViewById<TextView>(R.id.irrevocableTextView)
        val passwordV = view.findViewById<EditText>(R.id.passwordValueView)
        val tvTrips = view.findViewById<TextView>(R.id.tvTrips)
        val finalSsid = preference.ssid
        val finalPassword = preference.password
        wifiNameV.setText(finalSsid)
        macV.text = preference.mac
        passwordV.setText(finalPassword)

        // The hint fills the string resource's format argument with passMinLength.
        tvTrips.text = String.format(context.getString(R.string.text_wifi_setting_trips),preference.passMinLength)

        //SSID Maximum length filter
        if(preference.ssidMaxLength != -1) {
            // Replaces any filters set by the layout with a single length filter.
            wifiNameV.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(preference.ssidMaxLength))
        }

        //Password Maximum length filter
        if(preference.passMaxLength != -1){
            passwordV.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(preference.passMaxLength))
        }

        // Sets the starting state, because the watcher only runs on later edits; for example, ssid
        // "Cam" with an empty password gives disabled and alpha 0.5.
        val finalAllowConfirm = if(wifiNameV.text.isNotEmpty()) passwordV.text.isNotEmpty() else false
        okBtn.isEnabled = finalAllowConfirm
        okBtn.alpha = if(finalAllowConfirm) 1.0f else 0.5f

        // Stays null until show() below returns; the click listeners capture this var, so they
        // read the dialog once it exists.
        var alertDialog: AlertDialog? = null
        cancelBtn.setOnClickListener { alertDialog?.cancel() }
        okBtn.setOnClickListener {
            // checked as they will be stored
            val newSsid = wifiNameV.text.toString().trim()
            val newPassword = passwordV.text.toString().trim()

            //SSID blocks those that are too short
            if(newSsid.length < preference.ssidMinLength){
                val errorTip = String.format(context.getString(R.string.preference_wifi_ssid_min_length_tip),preference.ssidMinLength)
                Toast.makeText(context,errorTip, Toast.LENGTH_SHORT).show()
                alertDialog?.cancel()
                return@setOnClickListener
            }

            //Password blocked too short
            if(newPassword.length < preference.passMinLength){
                val tips = String.format(context.getString(R.string.preference_wifi_password_min_length_tip),preference.passMinLength)
                Toast.makeText(context, tips, Toast.LENGTH_SHORT).show()
                alertDialog?.cancel()
                return@setOnClickListener
            }

            //Copy Wifi preferences
            preference.copy()

            //Set ssid and password
            preference.ssid = newSsid.trim()
            preference.password = newPassword.trim()
            preference.notifyChange()
            alertDialog?.cancel()
        }

        // One watcher is shared by both fields and reads both fields rather than s; untrimmed text
        // is tested, so a field of only spaces still enables OK.
        val textWatch = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val allowConfirm = if(wifiNameV.text.isNotEmpty()) passwordV.text.isNotEmpty() else false
                okBtn.isEnabled = allowConfirm
                okBtn.alpha = if(allowConfirm) 1.0f else 0.5f
            }
            override fun afterTextChanged(editable: Editable) {}
        }
        wifiNameV.addTextChangedListener(textWatch)
        passwordV.addTextChangedListener(textWatch)

        // setCancelable(false) ignores back presses and outside touches, so only the two buttons
        // close the dialog.
        alertDialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .show()
    }
}
