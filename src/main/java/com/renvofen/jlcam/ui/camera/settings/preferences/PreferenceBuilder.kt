/*
 * Turns a JSON menu description into the flat list of rows shown on the camera settings screen.
 * build walks the "Menu" array and hands each entry to newPreference. newPreference picks a
 * Preference subclass from the entry's "get cmd" and fills it with translated captions from
 * translateDelegate and live values from currentValueDelegate. wrapper then stamps the key and
 * title onto the row. Device time strings pass through formatTime to become colon-separated before
 * they reach a row.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.util.Log

import com.renvofen.jlcam.camera.settings.parser.PreferenceCurrentValues
import com.renvofen.jlcam.camera.settings.parser.PreferenceTranslate

import org.json.JSONObject

/**
 * Both delegates are read while build runs, so the rows reflect the values they hold at that
 * moment, and later changes need a new build.
 */
class PreferenceBuilder(
    private val json: String,
    private val currentValueDelegate: PreferenceCurrentValues,
    private val translateDelegate: PreferenceTranslate
) {

    fun build(): List<Preference> {
        val results = mutableListOf<Preference>()
        // A missing "Menu Description" object or "Menu" array yields an empty list rather than an
        // error, and menu items that are not objects are skipped.
        val menuDescription = JSONObject(json).optJSONObject("Menu Description") ?: return results
        val menu = menuDescription.optJSONArray("Menu") ?: return results
        for (i in 0 until menu.length()) {
            val preferenceObj = menu.optJSONObject(i) ?: continue
            results.add(newPreference(preferenceObj))
            val cmd = preferenceObj.optString("get cmd") ?: ""
            // A dividing-line row with an empty key and title follows the AudioRecording and
            // PhotoResolution entries, which splits the list into groups.
            if (cmd == "AudioRecording" || cmd == "PhotoResolution") {
                results.add(Preference().also {
                    it.itemViewType = Preference.VIEW_TYPE_DIVIDING_LINE
                })
            }
        }
        return results
    }


    /**
     * Merges the SSID and password items into one row. The minimum lengths default to 0 and the
     * maximum lengths to -1 when absent.
     */
    private fun newWifiPreference(
        ssdiObj: JSONObject,
        passwordObj: JSONObject
    ): Preference {
        val ssidCmd = ssdiObj.optString("get cmd") ?: ""
        val passwordCmd = passwordObj.optString("get cmd") ?: ""
        val ssidMinLength = ssdiObj.optInt("min length")
        val pwdMinLength = passwordObj.optInt("min length")
        val ssidMaxLength = ssdiObj.optInt("max length", -1)
        val pwdMaxLength = passwordObj.optInt("max length", -1)
        // ssidMaxLen holds the current "MAC" value rather than a length, and the tail cut from it
        // below is what WifiPreference receives as its last argument.
        val ssidMaxLen = currentValueDelegate.getCurrentValue("MAC")
        val ssid = getCurrentValue(ssidCmd)
        val pwd = getCurrentValue(passwordCmd)

        // last six characters of the MAC address
        val ssidMaxLen2 = if (ssidMaxLen.isNotEmpty()) ssidMaxLen.substring(ssidMaxLen.length - 6, ssidMaxLen.length) else ""

        val preference = WifiPreference(
            ssid,
            pwd,
            ssidMinLength,
            pwdMinLength,
            ssidMaxLength,
            pwdMaxLength,
            ssidMaxLen2
        )
        return wrapper(preference, "WIFI", ssidCmd)
    }

    /**
     * Picks the row type from the entry's "get cmd", and any command not listed falls through to a
     * ListPreference over the entry's items.
     */
    private fun newPreference(obj: JSONObject): Preference {
        val title = getText(obj)
        val caption = obj.optString("Caption") ?: ""
        val get = obj.optString("get cmd") ?: ""
        var set = obj.optString("set cmd") ?: ""
        val data = obj.optJSONArray("item")
        // Each "item" becomes an Entry whose value is its index as a string, so three items get
        // the values "0", "1" and "2".
        val dataValues = data?.let { json ->
            Array(json.length()) {
                val entry = json.optJSONObject(it)
                Entry(getText(entry), it.toString())
            }
        } ?: arrayOf()
        val preference = when (get) {
            "Format" -> {
                // The hint keeps only the text after its first colon, or all of it when there is
                // none, and drops two-character backslash-n sequences, so "Warn:Data lost" becomes
                // "Data lost".
                ConfirmDialogPreference(getHint(obj).substringAfter(":").replace("\\n", ""))
            }
            "Reset" -> {
                ResetPreference(getHint(obj).substringAfter(":").replace("\\n", ""))
            }
            "SerialNoEn", "PasswordProtectionMode" -> {
                // These rows swap the JSON set cmd for a fixed key whose current value is the text
                // being edited. The first item supplies the hint and the length limits, and the
                // first and last entries give the two switch labels.
                set = if (get == "SerialNoEn") "SerialNoSet" else "Password"
                val item = data?.optJSONObject(0)
                val hint = getHint(item)
                val min = getMinLength(item)
                val max = getMaxLength(item)
                EditValuePreference(
                    hint,
                    dataValues.first().name,
                    dataValues.last().name,
                    getBooleanCurrentValue(get),
                    getCurrentValue(set),
                    max,
                    min
                )
            }
            "TimeDateYYMMDDhhmm" -> {
                Preference()
            }
            "nocmd_wifi_settings" -> {
                // Needs at least two items, with the SSID first and the password second, and
                // otherwise falls back to a plain row.
                data?.let {
                    if (it.length() >= 2)
                        newWifiPreference(it.optJSONObject(0), it.optJSONObject(1))
                    else null
                } ?: Preference()
            }
            "nocmd_time_and_date" -> {
                ScreenPreference(
                    data?.let {
                        // Every item is built recursively, including the first, but copyOfRange
                        // then drops that first one, so three items give a screen with two child
                        // rows.
                        Array(it.length()) { i -> newPreference(it.optJSONObject(i)) }
                            .copyOfRange(1, it.length())
                    } ?: arrayOf()
                )
            }
            "TimeLapseMode" -> {
                // A non-numeric current value counts as mode 0. The first and second items each
                // carry a min/max range, for example "000130" shown as "00:01:30". Missing labels
                // become empty strings.
                val value = getCurrentValue(get).toIntOrNull() ?: 0
                var hhmmss = getCurrentValue("TimeLapseHHMMSS")
                var minHHMMSS = ""
                var maxHHMMSS = ""
                var minHHMMSS2 = ""
                var maxHHMMSS2 = ""
                val first = data?.optJSONObject(0)
                if (first != null) {
                    minHHMMSS = formatTime(first.optString("minHHMMSS"))
                    maxHHMMSS = formatTime(first.optString("maxHHMMSS"))
                }

                val second = data?.optJSONObject(1)
                if (second != null) {
                    minHHMMSS2 = formatTime(second.optString("minHHMMSS"))
                    maxHHMMSS2 = formatTime(second.optString("maxHHMMSS"))
                }

                TimeLapsePreference(
                    dataValues.getOrNull(0)?.name ?: "",
                    dataValues.getOrNull(1)?.name ?: "",
                    dataValues.getOrNull(2)?.name ?: "",
                    value,
                    formatTime(hhmmss),
                    minHHMMSS,
                    minHHMMSS2,
                    maxHHMMSS,
                    maxHHMMSS2
                )
            }
            "TargetRecordingTime", "TargetRecordingTime2" -> {
                // Keeps only the text after the last "?" and strips "=", so "x?TargetTime="
                // becomes "TargetTime". The description set cmds below are reduced the same way.
                if (set.contains("?"))
                    set = set.split("?").last().replace("=", "")
                else set = set.replace("=", "")
                var disableMenuCmd2 = ""
                var setStartNumCmd2 = ""
                var localizedText2 = ""
                var disableMenuCmd3 = ""
                var setStartNumCmd3 = ""
                var localizedText3 = ""
                // The get cmds of data descriptions 2 and 3 are looked up as current values, and
                // those values are shown as times.
                data.optJSONObject(0)?.also { des1 ->
                    // a missing description leaves its command and text empty
                    des1.optJSONObject("data description 2")?.run {
                        disableMenuCmd2 = optString("get cmd") ?: ""
                        val setCmd2 = optString("set cmd") ?: ""
                        if (setCmd2.contains("?"))
                            setStartNumCmd2 = setCmd2.split("?").last().replace("=", "")
                        else setStartNumCmd2 = setCmd2.replace("=", "")
                        localizedText2 = getText(this)
                    }
                    des1.optJSONObject("data description 3")?.run {
                        disableMenuCmd3 = optString("get cmd") ?: ""
                        val setCmd3 = optString("set cmd") ?: ""
                        if (setCmd3.contains("?"))
                            setStartNumCmd3 = setCmd3.split("?").last().replace("=", "")
                        else setStartNumCmd3 = setCmd3.replace("=", "")
                        localizedText3 = getText(this)
                    }
                }
                PeriodPreference(
                    dataValues.first().name,
                    dataValues.last().name,
                    getBooleanCurrentValue(get),
                    localizedText2,
                    localizedText3,
                    formatTime(getCurrentValue(disableMenuCmd2)),
                    formatTime(getCurrentValue(disableMenuCmd3)),
                    setStartNumCmd2,
                    setStartNumCmd3,
                    set
                )
            }
            "EndlessCapture", "AudioRecording", "SideMotionSensors", "BeepSound" -> {
                // The checked state is true when the device reports "0" for the command.
                SwitchPreference(
                    dataValues.first().name,
                    dataValues.last().name,
                    getBooleanCurrentValue(get)
                )
            }
            "FW Version" -> {
                // A read-only row that shows the firmware version string as its summary.
                Preference().also {
                    it.summary = getCurrentValue(get)
                }
            }
            else -> {
                ListPreference(dataValues, getCurrentValue(get))
            }
        }
        // Every branch ends here, so the row is keyed by this entry's get cmd and titled with its
        // translated caption. For wifi this overwrites the "WIFI" title and SSID key that
        // newWifiPreference set.
        return wrapper(preference, title, get)
    }

    private fun getHint(obj: JSONObject?): String {
        return obj?.optJSONObject("Top hint")?.let {
            getText(it)
        } ?: ""
    }

    /**
     * Both limits fall back to -1 when the object or the key is absent.
     */
    private fun getMinLength(obj: JSONObject?): Int {
        return obj?.optInt("min length", -1) ?: -1
    }

    private fun getMaxLength(obj: JSONObject?): Int {
        return obj?.optInt("max length", -1) ?: -1
    }

    /**
     * Mutates and returns the same instance, overwriting any key or title set earlier.
     */
    private fun wrapper(value: Preference, caption: String, cmd: String): Preference {
        value.also {
            it.key = cmd
            it.title = caption
        }
        return value
    }

    private fun getCurrentValue(key: String): String {
        val crentStr = currentValueDelegate.getCurrentValue(key)
        Log.d("123->","getCurrentValue currentValueDelegate 2="+crentStr )
        return crentStr
    }
    /**
     * True only when the current value is exactly "0", and any other value, including an empty
     * one, gives false.
     */
    private fun getBooleanCurrentValue(key: String): Boolean {
        return currentValueDelegate.getCurrentValue(key) == "0"
    }

    /**
     * The caption index defaults to 0 when absent. A "Number" field is put in front of the
     * translated text, so "1." before "Mode" gives "1.Mode".
     */
    private fun getText(obj: JSONObject): String {
        val caption = obj.optString("Caption") ?: ""
        val captionId = obj.optInt("Caption Trans Idx")
        var text = getTranslateText(caption, captionId)
        if (obj.has("Number"))
            text = (obj.optString("Number") ?: "") + text
        return text
    }

    private fun getTranslateText(enText: String, captionId: Int): String {
        return translateDelegate.getTranslateById(captionId, enText)
    }

    /**
     * Inserts a colon after every second character except the last, so "123045" gives "12:30:45"
     * and "12345" gives "12:34:5", while null yields an empty string.
     */
    private fun formatTime(time: String?): String {
        if (time == null) return ""
        val stringBuilder = StringBuilder()
        var t = 0
        for ((i, c) in time.withIndex()) {
            t++
            stringBuilder.append(c)
            if (i < (time.length - 1) && t % 2 == 0)
                stringBuilder.append(":")
        }
        return stringBuilder.toString()
    }
}
