/*
 * Keeps app settings in a private SharedPreferences file. init must be called with a Context
 * before any property is read or set, or the lateinit context throws.
 */
package com.renvofen.jlcam

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object Preferences {
    private lateinit var context: Context
    private const val NAME = "_Preferences"

    //是否默认保存照片
    var defaultSaveToAlbum: Boolean = false
        get() {
            // Each read goes to storage, keyed by the property name, so the backing field set
            // below is never read back.
            return getSharePreferences().getBoolean(::defaultSaveToAlbum.name, false)
        }
        set(value) {
            field = value
            getSharePreferences().edit {
                putBoolean(::defaultSaveToAlbum.name, value)
            }
        }

    /**
     * Call by Application, initial context.
     * @param context Context
     */
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    private fun getSharePreferences(): SharedPreferences {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }
}
