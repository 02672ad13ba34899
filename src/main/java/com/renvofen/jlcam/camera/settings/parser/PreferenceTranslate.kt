/*
 * Builds a translation list once, at construction, from a JSON "Dic" array. start picks a column
 * key from the default Locale and walks the array in order, so each entry's position becomes its
 * id. getTranslateById returns the entry at that id, or the caller's default.
 */
package com.renvofen.jlcam.camera.settings.parser

import org.json.JSONObject

import java.util.Locale

class PreferenceTranslate(private val jsonText: String) {
    private val translateList = mutableListOf<String>()

    private fun getKeyByLCode(code: String): String {
        return when (code) {
            "cs" -> "Czech"
            "da" -> "Danish"
            "de" -> "German"
            "en" -> "English2"
            "es" -> "Spanish"
            "fi" -> "Finnish"
            "fr" -> "French"
            "hr" -> "Hrvatski"
            "it" -> "Italian"
            "ja" -> "Japanese"
            "nl" -> "Dutch"
            "pl" -> "Polish"
            "pt" -> "Portuguese"
            "sk" -> "Slovensky"
            "sl" -> "Sloven\u0161\u010dina"
            "sv" -> "Swedish"
            "zhCN" -> "Chinese"
            "zhTW" -> "Taiwan"

            else -> "English2"
        }
    }

    private fun start() {
        // For Chinese the country is appended: language "zh" with country "TW" gives "zhTW", which
        // maps to "Taiwan".
        var lc = Locale.getDefault().language.lowercase(Locale.getDefault()).trim()
        if (lc == "zh") {
            lc += Locale.getDefault().country
        }
        try {
            val key = getKeyByLCode(lc)
            val jsonObject = JSONObject(jsonText)
            val array = jsonObject.optJSONArray("Dic")
            array?.let {
                for (i in 0 until it.length()) {
                    // Entries that are not objects add nothing, so the ids of all later entries
                    // shift down by one.
                    val obj = it.optJSONObject(i)
                    obj?.let {
                        // Uses the language column if present, otherwise "English2", otherwise
                        // "English".
                        val s = if (obj.has(key)) obj.optString(key)
                            ?: "" else if (obj.has("English2")) obj.optString("English2")
                            ?: "" else obj.optString("English")?:""
                        translateList.add(s)
                    }
                }
            }
        } catch (e: Exception) {
            // A parse error keeps whatever entries were added before it.
            e.printStackTrace()
        }
    }

    fun getTranslateById(id: Int, default: String): String {
        if (translateList.isEmpty()) {
            return default
        }
        val get = translateList.getOrNull(id)
        get?.let {
            return get
        } ?: return default
    }

    /**
     * translateList is declared above this block, so it is already initialized when start runs.
     */
    init {
        start()
    }
}
