/*
 * The cipher kinds a Wi-Fi network can use: WEP, WPA, or no password.
 */
package com.renvofen.jlcam.ex

enum class WifiCapability {
    WIFI_CIPHER_WEP,
    WIFI_CIPHER_WPA,
    WIFI_CIPHER_NO_PASS
}
