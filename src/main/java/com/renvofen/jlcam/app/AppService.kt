/*
 * Bound service that runs a coroutine loop counting ten-second ticks while working is true. Pause
 * and restart only flip that flag, and LocalBinder hands same-process clients the service object
 * itself.
 */
package com.renvofen.jlcam.app

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppService :Service(){
    private val mBinder: IBinder = LocalBinder()
     var running = true
    /**
     * Volatile so that flag changes made on calling threads are seen by the IO loop.
     */
    @Volatile
    var working = true  //是否需要发送轮询消息


    var count = 0


    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    //保活轮询，working 时每 10s 计数一次
    fun sendHeartbeatMessage(){
        // Each call launches a new loop, which ends only when running becomes false.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                while (running){
                    if (working){
                        count++
                    }
                    delay(10_000)
                }
            }
        }
    }

    fun pauseSendHeartbeatMessage(){
        working = false
    }

    fun restartSendHeartbeatMessage() {
        working = true
    }

    inner class LocalBinder:Binder(){
        val service:AppService
            get() = this@AppService
    }
}
