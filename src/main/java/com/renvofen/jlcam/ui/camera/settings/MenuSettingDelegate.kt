/*
 * Turns a tap on a settings menu into the matching input, chosen by the menu's uiType: a choice
 * list, a confirmation, an immediate toggle or a sub dialog. Every path except 106 reports the
 * result to the callback as an array of Property pairs, each a command and its value.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.ui.camera.settings.sub.SetValueDialog
import com.renvofen.jlcam.ui.camera.settings.sub.SubMenuDialog
import com.renvofen.jlcam.ui.camera.settings.sub.TargetTimeDialog

class MenuSettingDelegate(
    private val context: Context,
    private val callback: MenuSettingDelegateCallback
) {
    /**
     * One command to send: cmd names the setting and id carries its value as a string.
     */
    data class Property(val cmd: String, val id: String)
    interface MenuSettingDelegateCallback {
        fun onMenuSettingDelegateCallback(menu: Menu, property: Array<Property>)
    }

    /**
     * Types with no branch below, such as 103, do nothing on tap.
     */
    fun menuClick(menu: Menu) {
        when (menu.uiType) {
            100 -> {
                // The tapped index becomes the value sent, so the order of the items must match
                // the indices the command expects.
                val ss = menu.item.map { it.name }.toTypedArray()
                AlertDialog.Builder(context)
                    .setTitle(menu.name)
                    .setSingleChoiceItems(ss, menu.currentPositionInt) { di, i ->
                        callback.onMenuSettingDelegateCallback(menu, arrayOf(Property(menu.cmd, i.toString())))
                        di.dismiss()
                    }
                    .setNegativeButton(R.string.text_cancel) { di, _ -> di.dismiss() }
                    .show()
            }
            // Sends the fixed value "0", and only after the user confirms.
            101 -> {
                //直接设置
                AlertDialog.Builder(context)
                    .setTitle(menu.name + "?")
                    .setIcon(R.drawable.ic_warning_black_24dp)
                    .setNegativeButton(R.string.text_cancel, null)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        callback.onMenuSettingDelegateCallback(menu, arrayOf(Property(menu.cmd, "0")))
                    }
                    .show()
            }

            // Sends the opposite position with no dialog: "0" becomes "1", and any other value
            // becomes "0".
            102 -> {
                //开关
                callback.onMenuSettingDelegateCallback(
                    menu, arrayOf(Property(menu.cmd, if (menu.currentPosition == "0") "1" else "0"))
                )
            }
            104 -> {
                SetValueDialog(context, menu)
                    .setDoneButtonClickEvent { _, result ->
                        callback.onMenuSettingDelegateCallback(
                            menu, arrayOf(
                                Property(menu.cmd, if (result.on) "0" else "1"),
                                Property(menu.subCmd, result.value)
                            )
                        )
                    }.show()
            }

            106 -> {
                // Nothing here calls the callback.
                TargetTimeDialog(context, menu).show()
            }

            108 -> {
                // Types 108 and 110 differ only in the third SubMenuDialog argument, and each
                // returned pair becomes one Property.
                SubMenuDialog(context, menu, true)
                    .setDoneButtonClickEvent { _, list ->
                        callback.onMenuSettingDelegateCallback(
                            menu, list.map { Property(it.first, it.second) }.toTypedArray()
                        )
                    }
                    .show()
            }

            110 -> {
                SubMenuDialog(context, menu, false)
                    .setDoneButtonClickEvent { _, list ->
                        callback.onMenuSettingDelegateCallback(
                            menu, list.map { Property(it.first, it.second) }.toTypedArray()
                        )
                    }
                    .show()
            }
        }
    }
}
