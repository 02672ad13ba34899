/*
 * Reports a failed connection: it stops the dialog's connecting state, then shows a toast for
 * strId, or, when strId is -1, a dialog leading to the system WiFi settings.
 */
package com.renvofen.jlcam.ui.widget

import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.R

/**
 * 连接失败处理
 */
class ConnectFailedTask(
    private val dialog: DeviceListDialog,
    private val strId: Int
) {
    fun execute(){
        dialog.onStopConnecting()
        if (strId == -1) {
            // The != true test also covers a null failedDialog, so repeated failures never stack a
            // second dialog.
            if (dialog.failedDialog?.isShowing != true) {
                dialog.failedDialog = AlertDialog.Builder(dialog.requireContext())
                    .setTitle(R.string.text_connect_wifi_failed)
                    .setMessage(R.string.text_please_to_wifi_setting)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        dialog.failedDialog?.dismiss()
                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                        val bean = dialog.currentDevice
                        // The extra holds null when no device is current.
                        intent.putExtra("bleMacAddress", bean?.bleMacAddress)
                        dialog.startActivityForResult(intent, 5431)
                    }
                    .show()
            }
        } else {
            Toast.makeText(dialog.requireContext(), strId, Toast.LENGTH_SHORT)
                .show()
        }
    }
}
