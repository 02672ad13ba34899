/*
 * Drives a Wi-Fi camera from the home screen. Each action launches a coroutine that calls
 * WifiCamera and reports back through a callback, or, for Wi-Fi settings, through the
 * settingResult LiveData. An exception ending a coroutine is seen in invokeOnCompletion and
 * reported as a failed result. lastClickTime is used only by powerOff.
 */
package com.renvofen.jlcam.ui.home

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference
import kotlinx.coroutines.launch

class HomeViewModel(owner: LifecycleOwner) : LiveCoroutineScope(owner) {
    private var lastClickTime: Long = 0

    val settingResult = MutableLiveData<SettingResult>()
    fun isCameraAP(context: Context) = WifiCamera.isCameraAP(context)

    /**
     * Reports 1 with the decoded Wi-Fi preference when the password check passes. Otherwise it
     * switches to mode and reports 0 on success or -1 on failure, both with an empty Preference.
     */
    fun connection(mode: String, block: (result: Int, preference: Preference) -> Unit) {
        scope.launch {
            if (WifiCamera.checkWifiPassword()) {
                WifiCamera.getWifiSettingPreference().decode().run {
                    block(1, this)
                }
            } else if (!WifiCamera.setMode(mode).success) {
                block(-1, Preference())
            } else {
                block(0, Preference())
            }
        }.invokeOnCompletion { e ->
            if (e != null) {
                println("123->  connection failed e=$e")
                block(-1, Preference())
            }
        }
    }

    fun powerOff(block: (Boolean) -> Unit) {
        // A second press within one second of the last one is rejected
        if (System.currentTimeMillis() - lastClickTime <= 1000) {
            block(false)
            // A rejected press also restarts the window, so presses 600 ms apart are all rejected.
            lastClickTime = System.currentTimeMillis()
            return
        }
        // When the phone is not on the camera's access point, block is never invoked.
        if (!isCameraAP(AppContext.get())) return
        scope.launch {
            val result = WifiCamera.powerOff()
            block(result)
            lastClickTime = System.currentTimeMillis()
        }
    }

    fun preferenceChange(preference: Preference) {
        // wifiSet's completion handler sets this back to false.
        preference.setting = true
        when (preference) {
            is WifiPreference -> {
                wifiSet(preference)
            }
        }
    }

    private fun wifiSet(preference: WifiPreference) {
        launch {
            val response = WifiCamera.wifiSet(preference.ssid, preference.password)
            settingResult.value = SettingResult(response.success, preference)
        }.invokeOnCompletion { e ->
            preference.setting = false
            if (e != null) settingResult.value = SettingResult(false, preference)
        }
    }

    fun check(block: (Boolean) -> Unit) {
        scope.launch {
            val response = WifiCamera.setMode("VideoCapture")
            block(response.success)
        }.invokeOnCompletion { e ->
            if (e != null) block(false)
        }
    }

    data class SettingResult(val success: Boolean, val preference: Preference)
}
