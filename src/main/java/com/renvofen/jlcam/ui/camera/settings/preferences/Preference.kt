/*
 * Base model for one settings row, holding its key, title, summary, view type and flags. A click
 * asks the view delegate to rebind the row. notifyChange forwards the row and a restore flag to
 * the registered changeEvent listener, if any. getSetValue, restore and copy are hooks that return
 * an empty string or do nothing until a subclass overrides them.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import unnamed.MLog

open class Preference {
    var key: String = ""

    open var title: String = ""

    open var summary: String = ""

    open var itemViewType: Int = VIEW_TYPE_ITEM

    var enable: Boolean = true

    open var isClickable: Boolean = false

    var setting: Boolean = false

    open var changeEvent: PreferenceChangeEvent? = null

    open fun onClick(viewDelegate: PreferenceViewDelegate) {
        viewDelegate.updatePreference(this)
    }

    open fun notifyChange(restore: Boolean = false) {
        MLog.d("notifyChange:$changeEvent ，$this")
        changeEvent?.onPreferenceChange(this, restore)
    }

    open fun getSetValue(): String? {
        return ""
    }

    open fun restore() {

    }

    open fun copy() {

    }

    interface PreferenceChangeEvent {
        fun onPreferenceChange(preference: Preference, restore: Boolean)
    }

    companion object {
        const val VIEW_TYPE_DIVIDING_LINE = 1
        const val VIEW_TYPE_ITEM = 2
    }
}
