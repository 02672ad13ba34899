/*
 * Parses a flat JSON object into a map from key to string value, which getCurrentValue reads with
 * an empty-string fallback.
 */
package com.renvofen.jlcam.camera.settings.parser

import org.json.JSONObject

import unnamed.MLog

class PreferenceCurrentValues(json: String) {
    private val values = mutableMapOf<String, String>()

    init {
        // Malformed JSON makes the constructor throw, and nothing here catches it.
        val jsonObject = JSONObject(json)
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            values[key] = jsonObject.optString(key) ?: ""
        }
    }

    fun getCurrentValue(key: String): String {
        MLog.d("getCurrentValue:$key=${values[key]}")
        return values[key] ?: ""
    }
}
