/*
 * Tells the user that a connection attempt failed. When strId is -1, it opens one dialog that
 * leads to the system Wi-Fi settings. Any other value is shown as a short toast.
 */
package com.renvofen.jlcam.ui.home

import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.R

// strId 为 -1 时弹出跳转 WiFi 设置的对话框，否则直接提示该文字
suspend fun ConnectFragment.showConnectFailed(@StringRes strId: Int) {
    if (strId == -1) {
        // A dialog that is already showing is reused, so repeated failures don't stack dialogs. A
        // dismissed or never-created dialog is built again.
        if (failedDialog?.isShowing != true) {
            failedDialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.text_connect_wifi_failed)
                .setMessage(R.string.text_please_to_wifi_setting)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    failedDialog?.dismiss()
                    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                    // Request code 5431 tells this return apart from the 4343 used after a
                    // successful BLE write.
                    startActivityForResult(intent,5431)
                }.show()
        }
    } else {
        Toast.makeText(requireContext(), strId, Toast.LENGTH_SHORT).show()
    }
}
