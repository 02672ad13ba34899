/*
 * Reports Wi-Fi network arrivals and losses to an Event on the main thread, along with whether the
 * hosting lifecycle is currently started. The context must be a LifecycleOwner, and that lifecycle
 * drives everything: ON_CREATE registers the network callback, ON_DESTROY unregisters it and drops
 * pending posts, and ON_START/ON_STOP toggle visible. Network callbacks only post shared runnables
 * to the main looper, where Event receives them.
 */
package com.renvofen.jlcam.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

class WifiObserver(private val context: Context, private val event: Event) {
    /**
     * True between ON_START and ON_STOP; it is read when a runnable runs, not when the network
     * event happens.
     */
    internal var visible=false
    internal val mainHandler= Handler(Looper.getMainLooper())



    /**
     * Each runnable is one shared instance so removeCallbacks can find a still-pending post of the
     * same kind.
     */
    private val lostRunnable=Runnable { event.onLost(visible) }
    private val connectRunnable=Runnable { event.onConnect(visible) }

    private val networkCallback=object :ConnectivityManager.NetworkCallback(){
        override fun onLost(network: Network) {
            super.onLost(network)
            // Removing before posting keeps at most one pending onLost; two losses arriving before
            // the main thread runs produce a single call.
            mainHandler.removeCallbacks(lostRunnable)
            mainHandler.post(lostRunnable)
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            mainHandler.removeCallbacks(connectRunnable)
            mainHandler.post(connectRunnable)
        }
    }

    // After the callback: an owner that is already created replays ON_CREATE here at once.
    init {
        // A non-LifecycleOwner context, such as the application context, makes construction fail.
        val owner=context as? LifecycleOwner
            ?:throw IllegalArgumentException("需要带有LifecycleOwner接口的context对象！")
        owner.lifecycle.addObserver(object: GenericLifecycleObserver {
            private var observeEvent: Lifecycle.Event?=null
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // The observer detaches itself, but the when below still handles this ON_DESTROY.
                if(event==Lifecycle.Event.ON_DESTROY) source.lifecycle.removeObserver(this)
                if(observeEvent==null || event==observeEvent){
                    when(event){
                        Lifecycle.Event.ON_CREATE -> observe()
                        Lifecycle.Event.ON_DESTROY -> {
                            unObserve()
                            // A null token clears every pending runnable, so Event hears nothing
                            // after destroy.
                            mainHandler.removeCallbacksAndMessages(null)
                        }
                        Lifecycle.Event.ON_START -> visible=true
                        Lifecycle.Event.ON_STOP -> visible=false
                        else -> {}
                    }
                }//if
            }
        })
    }//init



    internal fun observe(){
        val manager =context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Matches any network with Wi-Fi transport; onAvailable fires for each such network.
        manager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build(),
            networkCallback
        )
    }


    internal fun unObserve(){
        val manager =context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.unregisterNetworkCallback(networkCallback)
    }

    interface Event{
        fun onConnect(visible:Boolean)
        fun onLost(visible:Boolean)
    }

}
