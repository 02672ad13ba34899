/*
 * Application subclass that sets up preferences, crash capture, media storage, Hawk, optional file
 * logging and the BLE manager, then binds AppService through mConnection. The static get() returns
 * the instance once onCreate has run. Heartbeat pause and resume calls go straight to the bound
 * service, so they need the connection to have completed. Hawk also stores the last handled app
 * version code and a short generated device id.
 */
package com.renvofen.jlcam.app

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import com.clj.fastble.BleManager
import com.drameria.loglib.SLog
import com.orhanobut.hawk.Hawk
import com.renvofen.jlcam.BuildConfig
import com.drameria.loglib.CatchException as CachException
import com.renvofen.jlcam.Preferences
import com.renvofen.jlcam.ui.home.album.MediaStorage
import java.util.UUID

class AppContext:Application() {

    companion object {
        private lateinit var instant: AppContext

        const val isNeedUpdateVersionCode = 10

        //app 公共服务绑定状态
        var serviceConnected = false

        @JvmStatic
        fun  get() = instant


    }

    private lateinit var appService: AppService

    /**
     * AppService.onBind returns a LocalBinder, which is why the cast holds here. The heartbeat
     * loop starts as soon as the service reference is set.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            serviceConnected = false
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            serviceConnected = true
            appService  = (service as AppService.LocalBinder).service
            appService.sendHeartbeatMessage()
        }

    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before the rest of the setup so get() returns this instance from this point on.
        instant = this
        Preferences.init(this)
        CachException().attach(this)
        MediaStorage.init(this)
        Hawk.init(this).build()

        if (BuildConfig.SAVE_LOG){
            //debug 版本日志存在文件
            SLog.initLog(this).saveLogFile(true)
        }
        //初始化蓝牙配置
        BleManager.getInstance().init(this);
        // Reconnects up to 4 times, 2000 ms apart. Writes are split into 20-byte pieces, with a 10
        // s operation timeout and a 20 s connect timeout.
        BleManager.getInstance()
            .enableLog(true)
            .setReConnectCount(4, 2000)
            .setSplitWriteNum(20)
            .setOperateTimeout(10_000).connectOverTime = 20_000;

        //初始化并启动后台服务。
        bindService(
            Intent(this, AppService::class.java),
            mConnection,
            Context.BIND_AUTO_CREATE
        )

    }



    fun reconnectService(){
        bindService(
            Intent(this, AppService::class.java),
            mConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /*tip service 后台进程*/
    fun pauseSendMsg(){
        // appService is lateinit, so calling this or restartSendMsg before onServiceConnected has
        // run throws UninitializedPropertyAccessException.
        appService.pauseSendHeartbeatMessage()
    }

    //恢复轮询 功能 。
    fun restartSendMsg(){
        appService.restartSendHeartbeatMessage()
    }



    /*关于app版本 处理*/
    //处理更新app版本的 工具类
    fun isNewAppVersion():Boolean {
        // The stored code is -1 when nothing was saved. Example: with nothing stored and installed
        // version 12, 0 <= 10 and 10 <= 12, so the result is true; after updateAppVersionCode
        // stores 12, 13 <= 10 fails and it returns false.
        val needCode:Int =  Hawk.get("appVersionCode",-1) ?: -1
        val appVsionCode = getAppVersionCode()
        return needCode + 1 <=  isNeedUpdateVersionCode && isNeedUpdateVersionCode <= appVsionCode
    }

    /**
     * 获取当前的app version code
     */
    private fun getAppVersionCode(): Int {
        var appVersionCode = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode is truncated to Int, and any failure in the package lookup
                // propagates to the caller.
                packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
            } else {
                packageManager.getPackageInfo(packageName, 0).versionCode
            }
        }catch (e: Throwable){
            throw e
        }
        return appVersionCode
    }

    /**
     * 更新处理完成 app version code
     */
    fun updateAppVersionCode(){
        val appVsionCode = getAppVersionCode()
        Hawk.put("appVersionCode", appVsionCode)
    }

    /*关于app设备id的处理*/

    fun getDeviceId_2():String{
        var id:String  = Hawk.get("deviceId","")?:""
        if (id.isEmpty()){
            // A new id equal to "0000" is dropped and generation retried recursively; any other
            // value is saved and reused on later calls.
            id = getUUID();
            if (id=="0000")
                return getDeviceId_2()
            Hawk.put("deviceId",id)
        }
        return id.uppercase()
    }
    private fun getUUID():String{
        // Keeps the first four hex characters of a random UUID with its dashes removed,
        // uppercased.
        val  strUUID = UUID.randomUUID().toString().replace("-", "")
        val uuid = StringBuffer()
        var i = 0
        do {
            uuid.append(strUUID[i])
            i++
        } while (i<4)
        return uuid.toString().uppercase()
    }
}
