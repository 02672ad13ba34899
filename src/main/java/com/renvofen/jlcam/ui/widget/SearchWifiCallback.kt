/*
 * Passes a WiFi scan result list to the dialog, together with the BLE address and RXT flag
 * captured when the search started.
 */
package com.renvofen.jlcam.ui.widget

import android.net.wifi.ScanResult

/**
 * 搜索wifi
 */
class SearchWifiCallback(
    private val dialog: DeviceListDialog,
    private val bleAddress: String,
    private val isRxtBle: Boolean
) : (List<ScanResult>) -> Unit {
    override fun invoke(wifiList: List<ScanResult>) {
        dialog.searchWifiToConnect(wifiList, bleAddress, isRxtBle)
    }
}
