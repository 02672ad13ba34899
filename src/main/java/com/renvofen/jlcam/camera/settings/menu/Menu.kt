/*
 * Base menu entry with UI type, display name, command and a mutable summary.
 */
package com.renvofen.jlcam.camera.settings.menu

open class Menu(val uiType: Int, val name: String, val cmd: String) {
    var summary: String = ""
}
