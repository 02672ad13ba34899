/*
 * List-type menu entry holding selectable Property options and the selected index listWhich.
 */
package com.renvofen.jlcam.camera.settings.menu

import com.renvofen.jlcam.ui.camera.settings.MenuSettingDelegate.Property

class ListMenu(uiType: Int, name: String, cmd: String, val list: Array<Property>, var listWhich: Int) : Menu(uiType, name, cmd)
