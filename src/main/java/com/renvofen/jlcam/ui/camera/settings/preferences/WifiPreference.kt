/*
 * Holds Wi-Fi credentials with length limits, snapshots them for restore like the other
 * preferences, and opens an editing dialog on click. decode undoes values that arrive
 * percent-encoded once or twice and returns the same instance, so calls can be chained.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.WifiPreferencesDialog
import java.net.URLDecoder

class WifiPreference(
    var ssid: String,
    var password: String,
    val ssidMinLength: Int,
    val passMinLength: Int,
    val ssidMaxLength: Int = -1,
    val passMaxLength: Int = -1,
    val mac:String = "",
) : Preference() {
    companion object {
        /**
         * Matches four or more characters that include at least one uppercase letter, one
         * lowercase letter, one digit and one non-word character. Each lookahead rejects a string
         * that lacks one of these classes, and underscore is not accepted.
         */
        val PW_PATTERN = "^(?![A-Za-z0-9]+$)(?![a-z0-9\\W]+$)(?![A-Za-z\\W]+$)(?![A-Z0-9\\W]+$)[a-zA-Z0-9\\W]{4,}$".toRegex()
    }

    private var copySsid = ssid
    private var copyPassword = password

    override fun copy() {
        super.copy()
        copySsid = ssid
        copyPassword = password
    }

    override fun restore() {
        super.restore()
        ssid = copySsid
        password = copyPassword
        notifyChange(true)
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        val context = viewDelegate.view.context
        WifiPreferencesDialog(context, this).show()
    }

    fun decode(): WifiPreference {
        // A literal %25 marks a doubly encoded value. URLDecoder also turns + into a space and
        // throws IllegalArgumentException on a malformed escape.
        if (ssid.contains("%25")) {
            ssid = URLDecoder.decode(ssid, "utf-8")
        }

        if (password.contains("%25")) {
            password = URLDecoder.decode(password, "utf-8")
        }
        // Decode again when a percent-escape with two uppercase hex digits remains
        var find = false
        for (i in ssid.indices) {
            if (ssid[i] == '%' && i + 2 < ssid.length) {
                val c1 = ssid[i + 1]
                val c2 = ssid[i + 2]
                if ((c1 in '0'..'9' || c1 in 'A'..'F') && (c2 in '0'..'9' || c2 in 'A'..'F')) {
                    find = true
                    break
                }
            }
        }
        // Example: "a%2541" becomes "a%41" in the first pass and "aA" here. Lowercase hex such as
        // %4a is not detected by the scan.
        if (find) {
            ssid = URLDecoder.decode(ssid, "utf-8")
        }
        var find2 = false
        for (i in password.indices) {
            if (password[i] == '%' && i + 2 < password.length) {
                val c1 = password[i + 1]
                val c2 = password[i + 2]
                if ((c1 in '0'..'9' || c1 in 'A'..'F') && (c2 in '0'..'9' || c2 in 'A'..'F')) {
                    find2 = true
                    break
                }
            }
        }
        if (find2) {
            password = URLDecoder.decode(password, "utf-8")
        }
        return this
    }
}
