/*
 * Dialog-type menu entry that adds a hint string to the base fields.
 */
package com.renvofen.jlcam.camera.settings.menu

class DialogMenu(uiType: Int, name: String, cmd: String, val hint: String) : Menu(uiType, name, cmd)
