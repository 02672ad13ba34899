/*
 * Finds the address of the Wi-Fi network's DHCP server as a dotted string, or the gateway's
 * address when no server address is reported. Both public methods run the same steps: an optional
 * connection check, a Wi-Fi enabled check, a DhcpInfo read, the gateway fallback, then the int
 * conversion. getWifiAddress returns null when a check fails. testGetWifiAddress returns a text
 * naming the failed check, so its result can be logged as it is.
 */
package com.renvofen.jlcam.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build

class WifiHelper(context: Context) {
    /**
     * Only the application context is kept, so the helper does not hold on to the caller's
     * context.
     */
    private val aContext: Context = context.applicationContext

    /**
     * 整型IP地址到字符串
     */
    private fun intIPToIp(ip: Int): String {
        return "${(ip and 0xFF)}.${(ip shr 8 and 0xFF)}.${(ip shr 16 and 0xFF)}.${(ip shr 24 and 0xFF)}"
    }

    /**
     * With checkConnect false the Wi-Fi connection test is skipped; if the server and gateway are
     * both 0, the result is 0.0.0.0.
     */
    fun getWifiAddress(checkConnect: Boolean = false): String? {
        if (checkConnect && !wifiISConnect()) {
            return null
        }
        val wifiManager: WifiManager =
            aContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiState = wifiManager.wifiState
        if (!wifiManager.isWifiEnabled) {
            return null
        }
        val dhcpInfo = wifiManager.dhcpInfo
        var serverAddress = dhcpInfo.serverAddress
        if (serverAddress == 0) {
            // fall back to the gateway when no DHCP server address is reported
            serverAddress = dhcpInfo.gateway
        }
        return intIPToIp(serverAddress).trim()
    }

    fun testGetWifiAddress(checkConnect: Boolean = true): String {
        if (!wifiISConnect()) {
            return "wifiISConnect() = false"
        }
        val wifiManager: WifiManager =
            aContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiState = wifiManager.wifiState
        if (!wifiManager.isWifiEnabled) {
            return "isWifiEnabled =false"
        }
        val dhcpInfo = wifiManager.dhcpInfo
        var serverAddress = dhcpInfo.serverAddress
        if (serverAddress == 0) {
            // fall back to the gateway when no DHCP server address is reported
            serverAddress = dhcpInfo.gateway
        }
        return intIPToIp(serverAddress).trim()
    }

    /**
     * 是否网络已经连接
     */
    private fun wifiISConnect(): Boolean {
        // Below Android M the active network must be available, connected and of Wi-Fi type; from
        // M on, its capabilities must include Wi-Fi transport. With no active network the result
        // is false.
        val connectivityManager =
            aContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt < Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                if (networkInfo.isAvailable && networkInfo.isConnected) {
                    return networkInfo.type == ConnectivityManager.TYPE_WIFI
                }
                return false
            }
        } else {
            val network = connectivityManager.activeNetwork
            if (network != null) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                if (networkCapabilities != null) {
                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                }
            }
        }
        return false
    }
}
