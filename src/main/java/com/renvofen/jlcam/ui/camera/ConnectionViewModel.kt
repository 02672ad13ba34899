/*
 * Connects the app to a Wi-Fi camera and keeps a saved list of known devices. Each camera call
 * runs in a coroutine launched on the scope inherited from LiveCoroutineScope, and its result goes
 * to a caller-supplied callback. invokeOnCompletion also sends a failure result whenever the
 * coroutine ends with an exception or is cancelled. Devices are stored in Hawk under "deviceList"
 * and passwords under "psw_"-prefixed keys. Both getDeviceList and addDevice delete the stored
 * list the first time AppContext reports a new app version.
 */
package com.renvofen.jlcam.ui.camera

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.orhanobut.hawk.Hawk
import com.renvofen.jlcam.adapter.DeviceBean
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import com.renvofen.jlcam.ex.WifiTools
import com.renvofen.jlcam.ex.logD
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectionViewModel(owner: LifecycleOwner) : LiveCoroutineScope(owner) {


    /**
     * Result codes passed as the first callback argument of connection.
     */
    companion object {
        const val BLOCK_EVENT_FAILED = -1
        const val BLOCK_EVENT_SUCCESS = 0
        const val BLOCK_EVENT_NEED_CHANGE_PASSWORD = 1
    }

    fun isCameraAP(context: Context): Boolean {
        return WifiCamera.isCameraAP(context)
    }

    /**
     * If checkWifiPassword is true, the callback gets NEED_CHANGE_PASSWORD with the decoded Wi-Fi
     * settings and no mode is set; otherwise setMode's success flag chooses between SUCCESS and
     * FAILED. The callback runs on the scope's dispatcher, with no switch to Main.
     */
    fun connection(mode: String, block: (Int, Preference) -> Unit) {
        scope.launch {
            var success = false
            if (WifiCamera.checkWifiPassword()) {
                success = true
                val preference = WifiCamera.getWifiSettingPreference().decode()
                block(BLOCK_EVENT_NEED_CHANGE_PASSWORD, preference)
                return@launch
            } else {
                val modeResultBean = WifiCamera.setMode(mode)
                if (modeResultBean.success) {
                    success = true
                    block(BLOCK_EVENT_SUCCESS, Preference())
                }
            }
            if (!success) {
                block(BLOCK_EVENT_FAILED, Preference())
            }
        }.invokeOnCompletion {
            if (it != null) {
                println("123->  connection failed e=$it")
                block(BLOCK_EVENT_FAILED, Preference())
            }
        }
    }

    /**
     * Resets the camera API, waits, then connects: connection() normally, or
     * connectionWithNotGetWifiInfo(mode) when isRXTBle is set. After a successful connection it
     * resets the API again with its default argument, between short delays.
     */
    fun connectionCamera(mode: String, isRXTBle: Boolean, block: (Boolean) -> Unit) {
        scope.launch {
            var resultState = false
            WifiCamera.resetCameraApi(5)
            delay(600)
            if (!isRXTBle) {
                resultState = WifiCamera.connection()
            } else {
                resultState = WifiCamera.connectionWithNotGetWifiInfo(mode)
            }
            if (resultState) {
                delay(500)
                WifiCamera.resetCameraApi()
                delay(600)
            }
            // Unlike connection and check, this callback is delivered on the main dispatcher.
            withContext(Dispatchers.Main) {
                block(resultState)
            }
        }.invokeOnCompletion {
            if (it != null) {
                block(false)
            }
        }
    }

    fun check(block: (Boolean) -> Unit) {
        scope.launch {
            val connected = WifiCamera.checkWifiConnected()
            block(connected)
        }.invokeOnCompletion {
            if (it != null) {
                block(false)
            }
        }
    }

    fun getDeviceList(): MutableList<DeviceBean> {
        // The first call after an app upgrade discards the saved list and records the new version
        // code.
        if (AppContext.get().isNewAppVersion()) {
            Hawk.delete("deviceList")
            AppContext.get().updateAppVersionCode()
        }
        return Hawk.get<MutableList<DeviceBean>>("deviceList", ArrayList<DeviceBean>())
    }

    fun addDevice(bleAddress: String, isRXTBle: Boolean = false): Boolean {
        var deviceList = mutableListOf<DeviceBean>()
        // If the stored list cannot be read, it is deleted and replaced with an empty list, so the
        // device can still be added.
        try {
            if (AppContext.get().isNewAppVersion()) {
                Hawk.delete("deviceList")
                AppContext.get().updateAppVersionCode()
            }
            deviceList = Hawk.get<MutableList<DeviceBean>>("deviceList", ArrayList<DeviceBean>())
        } catch (e: Exception) {
            e.printStackTrace()
            Hawk.delete("deviceList")
            deviceList = ArrayList()
        }
        val address = WifiTools.getInstance().getWifiRouteAddress() ?: ""
        val macAddress = WifiTools.getInstance().getWifiMacAddress() ?: ""
        val wifiName = WifiTools.getInstance().getWifiName()
        logD("addDevice  wifiName=$wifiName")
        // Without a Wi-Fi name, nothing is saved and false is returned.
        if (wifiName.isEmpty()) return false
        var containsMac = false
        // Entries are matched by BLE address, and every matching entry is overwritten with the
        // current Wi-Fi details.
        deviceList.forEach {
            if (it.bleMacAddress == bleAddress) {
                it.name = wifiName
                it.address = address
                it.wifiMacAddress = macAddress
                it.isRxtBle = isRXTBle
                containsMac = true

            }
        }

        // A new entry is appended only when no existing entry has this BLE address.
        if (!containsMac) {
            deviceList.add(
                DeviceBean(
                    wifiName,
                    address,
                    macAddress,
                    bleAddress,
                    false,
                    "",
                    isRXTBle
                )
            )
        }
        // The whole list is written back, replacing the stored copy.
        Hawk.put("deviceList", deviceList)
        return true
    }

    /**
     * Each password is stored under its own address; getPsw returns an empty string when none was
     * saved.
     */
    fun savePSW(address: String, password: String) {
        Hawk.put("psw_$address", password)
    }

    fun getPsw(address: String): String {
        return Hawk.get<String>("psw_$address", "")
    }
}
