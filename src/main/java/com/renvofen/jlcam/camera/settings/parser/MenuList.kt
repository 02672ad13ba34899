/*
 * Gson target for menu JSON: exposes the "Menu" array inside the "Menu Description" object as
 * menuList, and gives an empty list when either level is missing.
 */
package com.renvofen.jlcam.camera.settings.parser

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.camera.settings.Menu

class MenuList {
    @SerializedName("Menu Description")
    private var menuDescription: MenuDescription? = null

    private class MenuDescription {
        @SerializedName("Menu")
        val menuList: List<Menu> = emptyList()
    }

    val menuList: List<Menu>
        get() = menuDescription?.menuList ?: emptyList()
}
