/*
 * Switch-type menu entry that adds a mutable checked state to the base fields.
 */
package com.renvofen.jlcam.camera.settings.menu

class SwitchMenu(uiType: Int, name: String, cmd: String, var isCheck: Boolean) : Menu(uiType, name, cmd)
