/*
 * Tracks Wi-Fi connectivity for the whole app through one shared instance and sends availability
 * and loss events to listeners tied to lifecycle owners. init takes the application context, then
 * registers a Wi-Fi network callback and a broadcast receiver; unObserve undoes both. The network
 * callback records the loss time and posts a runnable to the main thread, which calls every
 * registered listener with its owner's current visibility flag. Separately, the receiver binds the
 * process to Wi-Fi when Wi-Fi connects and clears that binding when it disconnects.
 */
package com.renvofen.jlcam.ex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

class WifiStatusObserver private constructor(){

    private val mainHandler:Handler = Handler(Looper.getMainLooper())
    private var connectivityManager: ConnectivityManager? = null
    private val wifiReceiver = WifiReceiver()
    private var mContext:Context? = null
    /**
     * Visibility per owner: false when added and after ON_STOP, true after ON_RESUME. The entry is
     * removed together with the listener on ON_DESTROY.
     */
    internal val lifecycleOwnerVisibleMap = HashMap<LifecycleOwner,Boolean>()
    internal val lifecycleOwnerCallBackMap = HashMap<LifecycleOwner,OnWifiStatusChangeListener>()
    /**
     * Epoch milliseconds of the most recent onLost. It stays 0 until a loss is seen, and only this
     * class writes it.
     */
    var lastLostTime : Long = 0

        private set

    companion object {
        /**
         * Lazy creation under a lock yields a single instance even if several threads reach it
         * first at the same time.
         */
        val instance: WifiStatusObserver by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WifiStatusObserver()
        }
        /**
         * Lets Java callers reach the singleton as sharedInstance().
         */
        @JvmName("sharedInstance") fun getInstance() = instance
    }

    interface OnWifiStatusChangeListener {
        fun onAvailable(isVisible:Boolean)
        fun onWifiLost(isVisible:Boolean)
    }

    /**
     * Must run before any listener can be notified, because the callback and the receiver are only
     * registered here. The application context is kept so that holding it in the singleton does
     * not pin an activity.
     */
    fun init(context:Context){
        mContext = context.applicationContext
        connectivityManager = mContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        observe()
        observeReceiver()
    }

    /**
     * A listener stays registered until its owner reaches ON_DESTROY. Adding the same owner again
     * replaces its listener in both maps but adds another lifecycle observer.
     */
    fun addObserver(lifecycleOwner: LifecycleOwner,onWifiStatusChangeListener: OnWifiStatusChangeListener){
        lifecycleOwnerVisibleMap[lifecycleOwner] = false
        lifecycleOwnerCallBackMap[lifecycleOwner] = onWifiStatusChangeListener
        lifecycleOwner.lifecycle.addObserver(object : GenericLifecycleObserver{
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Unhooking first means this observer receives no further events once the owner is
                // destroyed. The when below still runs for this event and drops the owner's
                // entries.
                if(event == Lifecycle.Event.ON_DESTROY){
                    source.lifecycle.removeObserver(this)
                }
                when(event){
                    Lifecycle.Event.ON_RESUME ->{
                        lifecycleOwnerVisibleMap[lifecycleOwner] = true
                    }
                    Lifecycle.Event.ON_STOP ->{
                        lifecycleOwnerVisibleMap[lifecycleOwner] = false
                    }
                    Lifecycle.Event.ON_DESTROY ->{
                        lifecycleOwnerVisibleMap.remove(lifecycleOwner)
                        lifecycleOwnerCallBackMap.remove(lifecycleOwner)
                    }
                    else ->{
                    }
                }
            }
        })
    }

    /**
     * Only networks with Wi-Fi transport trigger networkCallback.
     */
    private fun observe() {
        connectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build(), networkCallback)
    }

    /**
     * Unregistering the receiver is wrapped in try/catch because unregistering a receiver that is
     * not registered throws.
     */
    fun unObserve(){
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        unObserveReceiver()
    }


    private fun observeReceiver(){
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        mContext?.registerReceiver(wifiReceiver,intentFilter)
    }

    private fun unObserveReceiver(){
        try {
            mContext?.unregisterReceiver(wifiReceiver)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * A missing visibility entry is treated as not visible.
     */
    private val lostRunnable =  Runnable {
            if(lifecycleOwnerCallBackMap.isNotEmpty()){
                lifecycleOwnerCallBackMap.keys.forEach {
                    lifecycleOwnerCallBackMap[it]?.onWifiLost(lifecycleOwnerVisibleMap[it] ?: false)
                }
            }
    }

    private val  connectRunnable = Runnable {
            if(lifecycleOwnerCallBackMap.isNotEmpty()){
                lifecycleOwnerCallBackMap.keys.forEach {
                    lifecycleOwnerCallBackMap[it]?.onAvailable(lifecycleOwnerVisibleMap[it] ?: false)
                }
            }
    }

    private  val networkCallback : ConnectivityManager.NetworkCallback =  object:ConnectivityManager.NetworkCallback(){
        override fun onLost(network: Network) {
            super.onLost(network)
            lastLostTime = System.currentTimeMillis()
            // Removing any still-pending post first means a burst of losses before the main thread
            // runs collapses into one notification pass.
            mainHandler.removeCallbacks(lostRunnable)
            mainHandler.post(lostRunnable)
        }

        // Uses the same coalescing as onLost for availability; lastLostTime is left unchanged
        // here.
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            mainHandler.removeCallbacks(connectRunnable)
            mainHandler.post(connectRunnable)
        }

    }

    /**
     * Asks the system for a Wi-Fi network and, once one is available on API 23 or later, routes
     * the whole process's default traffic through it. The one-shot callback then unregisters
     * itself, so later Wi-Fi changes do not rebind until this is called again.
     */
    fun bindToWifi(){
        try {
            val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectivityManager?.bindProcessToNetwork(network)
                    }
                    println("===============网络切换到wifi")
                    connectivityManager?.unregisterNetworkCallback(this)
                }
            }
            //创建一个请求对象
            val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
            connectivityManager?.requestNetwork(request, networkCallback)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    inner class WifiReceiver : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent == null)return
            if (intent.action.equals(WifiManager.RSSI_CHANGED_ACTION, false)) {
                //signal strength changed
            }
            // A CONNECTED state triggers bindToWifi, while DISCONNECTED clears the process binding
            // so traffic falls back to the system default network.
            if (intent.action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION, false)) {
                val info = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                if (info?.state == NetworkInfo.State.DISCONNECTED){
                    //wifi network is disconnected
                    println("123->  WifiReceiver wifi断开 ")
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        // Passing null removes the binding made by bindToWifi.
                        connectivityManager?.bindProcessToNetwork(null)
                    }
                }else if(info?.state == NetworkInfo.State.CONNECTED){
                    println("123->  WifiReceiver wifi连接 ")
                    bindToWifi()
                }
            }
            if (intent.action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION, false)) {
                intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
            }
        }

    }

}
