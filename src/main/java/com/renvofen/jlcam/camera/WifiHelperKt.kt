/*
 * Gathers top-level Wi-Fi helpers: binding the process to Wi-Fi, pinging a host, and reading the
 * router address, SSID, MAC and network id from WifiManager. The address steps repeat WifiHelper's
 * without the connection check.
 */
@file:JvmName("WifiHelperKt")

package com.renvofen.jlcam.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.renvofen.jlcam.ex.logD
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale

/**
 * Asks for any Wi-Fi network and, once one is available on Android M or later, binds the whole
 * process to it so that later sockets use it; errors while asking are printed and swallowed.
 */
fun bindToWifi(context: Context) {
    try {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        manager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                //只有在android 6以上才能绑定
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //绑定到当前的进程
                    manager.bindProcessToNetwork(network)
                }
                println("===============网络切换到wifi")
            }
        })
    } catch (e: Exception) {
        e.printStackTrace()
    }
}


fun getDeviceBrand(): String {
    // Lowercases with the device's default locale, so the result depends on that locale.
    return Build.MANUFACTURER.lowercase(Locale.getDefault())
}

/**
 * Sends one ping with a one-second deadline; exec throws IOException if ping cannot start, and
 * waitFor may throw InterruptedException.
 */
@Throws(IOException::class, InterruptedException::class)
fun checkPingConnect(ipString: String): Boolean {
    val p =
        Runtime.getRuntime().exec(arrayOf("ping", "-c", "1", "-w", "1", ipString))
    var isConnect = false
    try {
        val ins: InputStream = p.inputStream

        val reader = BufferedReader(InputStreamReader(ins))
        val buffer = StringBuffer()
        var line: String? = ""
        // Drains the output before waitFor so a full pipe cannot stall ping; the collected text is
        // not used.
        while (reader.readLine().also { line = it } != null) {
            buffer.append(line)
        }
        // Only exit status 0, a reply, gives true: 1 is no reply and 2 an error.
        isConnect = p.waitFor() == 0
    } finally {
        // also closes the process's streams
        p.destroy()
    }
    return isConnect
}


fun intIPToIp(ip: Int): String {
    return "${(ip and 0xFF)}.${(ip shr 8 and 0xFF)}.${(ip shr 16 and 0xFF)}.${(ip shr 24 and 0xFF)}"
}

/**
 * Same steps as WifiHelper.getWifiAddress without the connection check: null when Wi-Fi is off.
 */
fun getWifiRouteAddress(context: Context): String? {
    val wifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    if (!wifiManager.isWifiEnabled) return null
    val dhcpInfo = wifiManager.dhcpInfo
    var serverAddress = dhcpInfo.serverAddress
    if (serverAddress == 0) {
        // fall back to the gateway when no DHCP server address is reported
        serverAddress = dhcpInfo.gateway
    }
    return intIPToIp(serverAddress).trim()
}

/**
 * 获取当前wifi 名称
 */
fun getWifiName(context: Context): String {
    var wifiName = ""
    val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifiInfo: WifiInfo = wifiManager.connectionInfo
    Log.d("123->", "wifi=" + wifiInfo.ssid)
    logD("wifiInfo.ssid=" + wifiInfo.ssid)
    wifiName = wifiInfo.ssid
    // Uses the current SSID with its quotes removed, so "Cam" becomes Cam; an empty SSID, or one
    // containing unknown, falls back to the configured network with the same networkId.
    if (null != wifiName && wifiName.isNotEmpty() && !wifiName.contains("unknown")) {
        return wifiName.replace("\"", "")
    }
    val wifiId = wifiInfo.networkId
    val configuredNetworks = wifiManager.configuredNetworks
    wifiName = ""
    // The last configured network whose id matches wins; with no match the result is empty.
    configuredNetworks.forEach {
        if (it.networkId == wifiId) { //该SSID就是当前wifi连接后的SSID
            wifiName = it.SSID
        }
        println("123->  it.SSID=" + it.SSID)
        logD("configuredNetworks it.SSID=" + wifiInfo.ssid)
    }
    return wifiName.replace("\"", "")
}

fun getWifiMacAddress(context: Context): String? {
    val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifiInfo: WifiInfo = wifiManager.connectionInfo
    Log.d("123->", "wifi=" + wifiInfo.ssid)
    // Returns whatever MAC string WifiInfo reports, which may be null.
    return wifiInfo.macAddress
}


fun getWifiNetWorkId(context: Context): Int {
    val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifiInfo: WifiInfo = wifiManager.connectionInfo
    Log.d("123->", "wifi=" + wifiInfo.bssid)
    // Any exception while reading networkId gives -1.
    return try {
        wifiInfo.networkId
    } catch (e: Exception) {
        e.printStackTrace()
        -1
    }
}
