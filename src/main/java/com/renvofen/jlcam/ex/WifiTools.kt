/*
 * Wraps Android Wi-Fi scanning and connection behind one shared instance. Scanning registers a
 * receiver for scan-result broadcasts, then a main-thread handler calls startScan again and again
 * and hands each result list to the current callback; repeating scans go on until stopScantWifi.
 * Connecting depends on the SDK level. From Android Q on, a NetworkRequest carrying a
 * WifiNetworkSpecifier is filed, and one shared NetworkCallback passes available, unavailable and
 * lost events to listeners stored by tag. Below Q, the saved WifiConfiguration list is searched,
 * rebuilt or added to, and then enabled. Helpers read the SSID, MAC, DHCP server or gateway, and
 * network id from WifiManager.
 */
package com.renvofen.jlcam.ex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.annotation.RequiresApi
import java.util.concurrent.ConcurrentHashMap

import com.renvofen.jlcam.R
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.intIPToIp

/**
 * The constructor is private, so the companion's lazy instance is the only one, and every caller
 * shares its scan state, receivers and listener maps.
 */
class WifiTools private constructor() {
    /**
     * Tracks whether wifiScanReceiver is registered, so registering and unregistering each happen
     * once. onReceive also drops results once stopScantWifi has cleared it.
     */
    private var hasRegister = false
    private val TAG = "wifi操作"

    /**
     * The application context comes from AppContext at construction; receivers, toasts and system
     * services all go through it.
     */
    private val context = AppContext.get()
    val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager


    /**
     * Holds only the latest listener: startScantWifi replaces it and stopScantWifi resets it to a
     * no-op, so scan results reach one caller at a time.
     */
    private var wifiResultBack: ((List<ScanResult>) -> Unit) = {}
    /**
     * Bound to the main looper, so searchRunnable and every rescan run on the main thread
     * whichever thread started the scan.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable keeps the mode of the last startScantWifi: a repeating scan rescans every 6
     * seconds until stopScantWifi, a one-shot scan only retries a start that failed.
     */
    private var scanOnce = false
    private val searchRunnable = Runnable {
        searchWifiJob(scanOnce)
    }
    private val wifiScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // The list is read from WifiManager on each broadcast rather than from the intent.
            val scanResults = wifiManager.scanResults
            Log.d(TAG, "Wifi扫描完成$scanResults")
            if (hasRegister) {
                Log.d(TAG, "Wifi扫描完成 返回结果")
                wifiResultBack(scanResults)
            }
        }
    }


    companion object {
        /**
         * SYNCHRONIZED makes concurrent first accesses build a single instance.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { WifiTools() }
        /**
         * The property instance already compiles to a JVM getInstance(), so this function needs
         * another JVM name to avoid a signature clash.
         */
        @JvmName("sharedInstance") fun getInstance() = instance
    }

    /**
     * From Android Q, apps cannot switch Wi-Fi on themselves, so only a toast asks the user; older
     * versions enable it directly.
     */
    private fun openWifi() {
        if (!wifiManager.isWifiEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Toast.makeText(context, context.getString(R.string.text_open_wifi), Toast.LENGTH_SHORT).show()
            } else {
                wifiManager.isWifiEnabled = true
            }
        }
    }

    /**
     * Callback and mode are stored before the receiver is registered and the scan starts, so the
     * first broadcast and the first runnable already see them. A second call while registered only
     * swaps callback and mode. Example: startScantWifi(true, cb) whose startScan succeeds gives a
     * single scan with no repost.
     */
    fun startScantWifi(scanOnce: Boolean = false, callBack: ((List<ScanResult>) -> Unit)) {
        wifiResultBack = callBack
        this.scanOnce = scanOnce
        // 首先要注册一个BroadcastReceiver，用于监听搜索WIFI监听的Action
        if (!hasRegister) {
            val filter = IntentFilter()
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            context.registerReceiver(wifiScanReceiver, filter)
            hasRegister = true
        }
        searchWifiJob(scanOnce = scanOnce)
    }

    /**
     * Removing searchRunnable ends the rescan loop. If unregisterReceiver throws, the later resets
     * are skipped and hasRegister, the callback and any pending scan stay as they were.
     */
    fun stopScantWifi() {
        try {
            if (hasRegister) {
                context.unregisterReceiver(wifiScanReceiver)
            }
            hasRegister = false
            wifiResultBack = {}
            mHandler.removeCallbacks(searchRunnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun searchWifiJob(scanOnce: Boolean = false) {
        // 在启动扫描之前先要移除未执行完的任务
        // 开始扫描，如果扫描启动成功，6秒之后再执行下一次扫描，否则3秒后重试

        if (wifiManager.startScan()) {
            // Removing first keeps at most one scan queued after a successful start, even when
            // startScantWifi is called while a repeat is pending.
            mHandler.removeCallbacks(searchRunnable)
            if (!scanOnce) {
                // scanOnce skips the reschedule after a successful start; the failure branch
                // below still posts a retry, in the same mode.
                mHandler.postDelayed(searchRunnable, 1000L * 6)
            }

        } else {
            // Example: a repeating scan starts at 0 s and fails, so a retry runs at 3 s; if that
            // start succeeds, the next scan follows at 9 s.
            mHandler.postDelayed(searchRunnable, 1000L * 3)
        }
    }




    /**
     * Pre-Q connection through saved configurations; the result goes to callBack synchronously.
     * singleOrNull gives null both when no entry matches and when several do, so duplicate saved
     * entries take the add branch.
     */
    fun connectByConfig(ssid: String, password: String, callBack: (Boolean) -> Unit) {
        //通过configuredNetworks来获取以保存过的wifi的列表（不管是否成功连接上）
        val config = wifiManager.configuredNetworks.singleOrNull {
            it.SSID.replace("\"", "") == ssid
        }
//如果存在就保存，则尝试连接
        var r: Boolean
        if (config != null) {
            println("123->  connectByConfig config.networkId=${config.networkId}")
            // createWifiConfig has already removed the saved entry with the same quoted SSID, and
            // the new object keeps its default networkId; when updateNetwork returns -1, the old
            // config.networkId is tried instead.
            val w = createWifiConfig(ssid, password, WifiCapability.WIFI_CIPHER_WPA)
            val newID = wifiManager.updateNetwork(w)
            println("123->  connectByConfig newID=${newID}")
            r = wifiManager.enableNetwork(if (newID == -1) config.networkId else newID, true)
            println("123->  connectByConfig r=${r}")
            // If enabling fails, the entry is removed and a freshly built one is added and
            // enabled. r then reports whether enableNetwork accepted the request, not that
            // association finished.
            if (!r) {
                wifiManager.removeNetwork(config.networkId)
                val w2 = createWifiConfig(ssid, password, WifiCapability.WIFI_CIPHER_WPA)
                val addedID = wifiManager.addNetwork(w2)
                r = wifiManager.enableNetwork(addedID, true)
                println("123->  connectByConfig  removeNetwork createWifiConfig r=${r}")
            }
        } else {
            println("123->  config=null")
//如果不存在，则创建新的配置并尝试连接
            val w = createWifiConfig(ssid, password, WifiCapability.WIFI_CIPHER_WPA)
            val newID = wifiManager.addNetwork(w)
            r = wifiManager.enableNetwork(newID, true)
            println("123->  connectByConfig createWifiConfig  r=${r}")

        }
        callBack(r)
    }


    /**
     * WifiNetworkSpecifier exists only from Android Q, so this must run on Q or later.
     */
    fun connectByP2P(ssid: String, password: String, callBack: (Boolean) -> Unit) {

        val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()

        // The request removes the internet capability, so an access point without internet access
        // can satisfy it.
        val request: NetworkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(wifiNetworkSpecifier)
            .build()

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager



        // A new callback is created on every call and it only handles onAvailable, so callBack
        // only ever receives true. An unavailable network produces no call at all. The request of
        // the call before is withdrawn.
        simpleP2PCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                callBack(true)
            }
        }

        connectivityManager.requestNetwork(request, networkCallback)
        simpleP2PCallback = networkCallback
    }

    /**
     * Keeps the last callback of the untagged overload so the next call can withdraw its request;
     * it is separate from connectByP2PNetworkCallback.
     */
    private var simpleP2PCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * From Q on, tag and callLostBack go to the tagged connectByP2P; below Q they are ignored and
     * callBack is answered synchronously.
     */
    fun directConnectWifi(
        ssid: String,
        password: String,
        tag: String = "",
        callBack: (Boolean) -> Unit,
        callLostBack: () -> Unit
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectByP2P(ssid, password, tag, callBack, callLostBack)
        } else {
            //通过configuredNetworks来获取以保存过的wifi的列表（不管是否成功连接上）
            val config = wifiManager.configuredNetworks.singleOrNull {
                println("123-> configuredNetworks item=${it.SSID}")
                it.SSID.replace("\"", "") == ssid
            }
//如果存在就保存，则尝试连接
            if (config != null) {
                println("123->  config != null ")
                // The saved entry is first enabled as stored, with its stored password; only if
                // that fails is it replaced by one built from the given password.
                val r = wifiManager.enableNetwork(config.networkId, true)
                if (!r) {
                    wifiManager.removeNetwork(config.networkId)
                    val w2 = createWifiConfig(ssid, password, WifiCapability.WIFI_CIPHER_WPA)
                    val newID = wifiManager.addNetwork(w2)
                    callBack(wifiManager.enableNetwork(newID, true))
                } else {
                    callBack(r)
                }

            } else {
                println("123->  config=null")
//如果不存在，则创建新的配置并尝试连接
                val w = createWifiConfig(ssid, password, WifiCapability.WIFI_CIPHER_WPA)
                val newID = wifiManager.addNetwork(w)
                callBack(wifiManager.enableNetwork(newID, true))

            }
        }

    }

    fun clearConnectBack() {

    }

    /**
     * Callers null-check the values with ?.invoke when notifying. The maps are concurrent, since
     * the network callbacks read them on another thread while listeners may change them.
     */
    private val connectByP2PCallBackMap = ConcurrentHashMap<String, ((Boolean) -> Unit)?>()
    private val connectByP2PCallLostBackMap = ConcurrentHashMap<String, (() -> Unit)?>()

    /**
     * Drops the tag's listeners so later events of the shared callback no longer reach them; the
     * filed network request stays in place.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun removeConnectBack(tag: String) {
        if (connectByP2PCallBackMap.containsKey(tag)) {
            connectByP2PCallBackMap.remove(tag)
        }
        if (connectByP2PCallLostBackMap.containsKey(tag)) {
            connectByP2PCallLostBackMap.remove(tag)
        }
    }


    /**
     * Every tag shares connectByP2PNetworkCallback, so each stored listener gets every event,
     * whichever SSID it asked for. The same tag overwrites earlier listeners, and callers using
     * the default tag share one slot.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun connectByP2P(
        ssid: String,
        password: String,
        tag: String = "",
        callBack: (Boolean) -> Unit,
        callLostBack: () -> Unit
    ) {
        println("123->  连接WiFi connectByP2P ")

        connectByP2PCallBackMap[tag] = callBack
        connectByP2PCallLostBackMap[tag] = callLostBack
        val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()

        val request: NetworkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(wifiNetworkSpecifier)
            .build()

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager


        // 先注销旧的回调再重新请求；回调未注册时注销会抛异常，此时直接请求
        try {
            // One callback object can back only one request, so unregistering withdraws the
            // previous SSID's request before the new one is filed. If requestNetwork itself throws
            // here, the catch tries it once more.
            connectivityManager.unregisterNetworkCallback(connectByP2PNetworkCallback)
            connectivityManager.requestNetwork(request, connectByP2PNetworkCallback)
        } catch (e: Exception) {
            connectivityManager.requestNetwork(request, connectByP2PNetworkCallback)
            e.printStackTrace()
        }


    }

    /**
     * Unregistering releases the request, so the system drops the specifier connection. If that
     * throws, a suggestion for the current SSID with a fixed passphrase is removed instead.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun disconnectP2PNetwork() {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(connectByP2PNetworkCallback)
        } catch (e: Exception) {
            e.printStackTrace()
            disconnectBySug(getWifiName(), "12345678")
        }
    }

    /**
     * Shared by all tagged requests. onAvailable sends true and onUnavailable sends false to every
     * stored listener; onUnavailable fires when the request cannot be satisfied.
     */
    private val connectByP2PNetworkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            println("123-> connectByP2P  onAvailable")

            connectByP2PCallBackMap.forEach {
                it.value?.invoke(true)
            }
        }

        override fun onUnavailable() {
            println("123-> connectByP2P  onUnavailable")
            connectByP2PCallBackMap.forEach {
                it.value?.invoke(false)
            }
        }

        override fun onLost(network: Network) {
            println("123-> connectByP2P  onLost")
            // The SDK check guards disconnectP2PNetwork, which is Q-only, because this callback
            // object carries no API annotation.
            if (Build.VERSION.SDK_INT >= 29) {
                // The request is withdrawn before the lost listeners run. A listener that
                // reconnects therefore files a fresh request, and the unregister in connectByP2P
                // then throws and is caught.
                disconnectP2PNetwork()
                connectByP2PCallLostBackMap.forEach {
                    it.value?.invoke()
                }
            }

        }

        // Only logs whether the network is trusted and on Wi-Fi; no listener is notified.
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            val r1 = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            val r2 = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            println("123-> connectByP2P  onCapabilitiesChanged  r1=${r1}  r2=${r2}")

        }

        // Logs the time left before loss; listeners hear about loss only through onLost.
        override fun onLosing(network: Network, maxMsToLive: Int) {
            super.onLosing(network, maxMsToLive)
            println("123-> connectByP2P  maxMsToLive=${maxMsToLive} ")

        }
    }

    /**
     * status is a WifiManager STATUS_NETWORK_SUGGESTIONS_* code and is only logged. The
     * post-connection broadcast is sent only for suggestions built with
     * setIsAppInteractionRequired(true).
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectBySug(ssid: String, password: String) {
        val specifier = WifiNetworkSuggestion.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .setIsAppInteractionRequired(true)
            .build()


        val suggestionsList = listOf(specifier)
        val status = wifiManager.addNetworkSuggestions(suggestionsList)
        Log.d(TAG, status.toString())

        val intentFilter = IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)
        val broadcastReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {}
        }
        context.registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * Removal targets a suggestion built from the same SSID and passphrase; the status code is
     * only logged.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun disconnectBySug(ssid: String, password: String) {
        val specifier = WifiNetworkSuggestion.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .setIsAppInteractionRequired(true)
            .build()


        val suggestionsList = listOf(specifier)
        val status = wifiManager.removeNetworkSuggestions(suggestionsList)
        Log.d(TAG, status.toString())

        val intentFilter = IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)
        val broadcastReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {}
        }
        // the receiver of the call before gives way to this one
        suggestionReceiver?.let { context.unregisterReceiver(it) }
        suggestionReceiver = broadcastReceiver
        context.registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * Holds the last receiver registered by disconnectBySug, so the next call can unregister it.
     */
    private var suggestionReceiver: BroadcastReceiver? = null

    /**
     * WifiConfiguration expects the SSID in quotes, so "Cam" becomes "\"Cam\"". As a side effect,
     * any saved entry with that quoted SSID is removed and the configuration saved before the new
     * object is returned.
     */
    private fun createWifiConfig(
        ssid: String,
        password: String,
        type: WifiCapability
    ): WifiConfiguration {
        val config = WifiConfiguration()
        config.allowedAuthAlgorithms.clear()
        config.allowedGroupCiphers.clear()
        config.allowedKeyManagement.clear()
        config.allowedPairwiseCiphers.clear()
        config.allowedProtocols.clear()
        config.SSID = "\"" + ssid + "\""
        val tempConfig = wifiManager.configuredNetworks.singleOrNull {
            it.SSID == "\"" + ssid + "\""
        }
        tempConfig?.let {
            wifiManager.removeNetwork(tempConfig.networkId)
            wifiManager.saveConfiguration()
        }
        if (type == WifiCapability.WIFI_CIPHER_NO_PASS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else if (type == WifiCapability.WIFI_CIPHER_WEP) {
            config.hiddenSSID = true
            config.wepKeys[0] = "\"" + password + "\""
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            config.wepTxKeyIndex = 0
        } else if (type == WifiCapability.WIFI_CIPHER_WPA) {
            // A quoted key is taken as an ASCII passphrase rather than a hex key.
            config.preSharedKey = "\"" + password + "\""
            config.hiddenSSID = true
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            config.status = WifiConfiguration.Status.ENABLED
        }
        return config
    }

    /**
     * Matches substrings of ScanResult.capabilities in the order shown, and the first match wins.
     * Example: "[WPA2-PSK-CCMP][ESS]" contains "PSK" and maps to WPA. Strings without the three
     * substrings, such as "[ESS]", map to NO_PASS.
     */
    private fun getCipherType(capabilities: String): WifiCapability {
        return if (capabilities.contains("WEB")) {
            WifiCapability.WIFI_CIPHER_WEP
        } else if (capabilities.contains("PSK")) {
            WifiCapability.WIFI_CIPHER_WPA
        } else if (capabilities.contains("WPS")) {
            WifiCapability.WIFI_CIPHER_NO_PASS
        } else {
            WifiCapability.WIFI_CIPHER_NO_PASS
        }
    }

    /**
     * WifiInfo gives the SSID in quotes, or an "<unknown ssid>" text when not connected or without
     * location access. In that case the saved configuration with the same networkId is used, the
     * last match winning, and "" is returned if none matches.
     */
    fun getWifiName(): String {
        val connectionInfo = wifiManager.connectionInfo;
        Log.d("123->", "wifiName=${connectionInfo.ssid}")

        var wifiName = connectionInfo.ssid
        // SSID 不可用时，从已保存的配置中按 networkId 查找
        if (wifiName.isNullOrEmpty() || wifiName.contains("unknown")) {
            val networkId = connectionInfo.networkId
            wifiName = ""
            for (config in wifiManager.configuredNetworks) {
                if (config.networkId == networkId) {
                    wifiName = config.SSID
                }
            }
        }
        Log.d("123->", "wifiName=${wifiName}")
        // Strips the quotes, so "\"Cam\"" is returned as "Cam".
        return wifiName.replace("\"", "").replace("\"", "")
    }

    /**
     * Returns WifiInfo.macAddress unchanged; recent Android versions give apps a placeholder
     * instead of the real address.
     */
    fun getWifiMacAddress(): String? {
        val connectionInfo = wifiManager.connectionInfo;
        Log.d("123->", "wifi=${connectionInfo.ssid}")
        return connectionInfo.macAddress
    }

    /**
     * Prefers the DHCP server address and falls back to the gateway when it is 0. Returns null
     * when Wi-Fi is disabled.
     */
    fun getWifiRouteAddress(): String? {
        var ip: String? = null
        if (wifiManager.isWifiEnabled) {
            val dhcp: DhcpInfo = wifiManager.dhcpInfo
            val ipAddress: Int = dhcp.serverAddress
            ip = if (ipAddress == 0) {
                intIPToIp(dhcp.gateway)
            } else {
                intIPToIp(ipAddress)
            }
        }
        return ip?.trim()
    }

    /**
     * WifiInfo reports -1 when no network is connected; an exception while reading also yields -1.
     */
    fun getWifiNetWorkId(): Int {
        val connectionInfo = wifiManager.connectionInfo;
        Log.d("123->", "wifi=${connectionInfo.bssid}")
        return try {
            connectionInfo.networkId
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }


}
