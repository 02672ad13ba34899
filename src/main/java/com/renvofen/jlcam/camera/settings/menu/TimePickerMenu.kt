/*
 * Time-picker menu entry that carries an hms string beside the base fields.
 */
package com.renvofen.jlcam.camera.settings.menu

class TimePickerMenu(uiType: Int, name: String, cmd: String, val hms: String) : Menu(uiType, name, cmd)
