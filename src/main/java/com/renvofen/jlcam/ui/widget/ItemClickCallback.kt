/*
 * Handles a tapped list item. If the phone is already on WiFi, it marks the device at position as
 * connecting and goes on; otherwise it starts a WiFi search for that device.
 */
package com.renvofen.jlcam.ui.widget

class ItemClickCallback(
    private val dialog: DeviceListDialog,
    private val position: Int
) : (Boolean) -> Unit {
    override fun invoke(isWifiConnected: Boolean) {
        if (isWifiConnected) {
            dialog.onConnecting(dialog.adapter.list[position].bleMacAddress)
            dialog.onWifiConnected()
        } else {
            dialog.searchWifi(
                position,
                dialog.adapter.list[position].bleMacAddress,
                dialog.isRXTBle
            )
        }
    }
}
