package com.renvofen.jlcam.ui.home

import android.content.Intent
import android.provider.Settings

fun ConnectFragment.openWifiSettings(bleAddress: String) {
    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
    intent.putExtra("bleMacAddress", bleAddress)
    // 5431 is the request code for returning from the Wi-Fi settings screen
    this.startActivityForResult(intent, 5431)
}
