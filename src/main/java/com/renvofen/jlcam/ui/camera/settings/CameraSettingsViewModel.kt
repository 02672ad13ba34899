/*
 * Loads a Wi-Fi camera's settings list and sends single setting changes to the camera, publishing
 * the outcomes through two LiveData fields. Construction runs refresh, which switches the camera
 * mode, fills menuList and then syncs the time. preferenceChange marks a preference busy and
 * routes it by subtype to one of five senders. Each sender calls WifiCamera, rolls the preference
 * back on failure and posts a SettingResult. Every sender's completion handler clears the busy
 * flag, whether its coroutine finished normally or threw.
 */
package com.renvofen.jlcam.ui.camera.settings

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.renvofen.jlcam.camera.ResultX
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import com.renvofen.jlcam.ui.camera.settings.preferences.EditValuePreference
import com.renvofen.jlcam.ui.camera.settings.preferences.PeriodPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.TimeLapsePreference
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference

import unnamed.MLog

class CameraSettingsViewModel(owner: LifecycleOwner) : LiveCoroutineScope(owner),MenuSettingDelegate.MenuSettingDelegateCallback {

    /**
     * Holds Success with the camera's preference list, or Fail with the Throwable that ended
     * refresh.
     */
    val menuList = MutableLiveData<ResultX<List<Preference>>>()


    init {
        refresh()
    }

    override fun onMenuSettingDelegateCallback(
        menu: Menu,
        property: Array<MenuSettingDelegate.Property>
    ) {
        // Only logs the joined properties and makes no camera call.
        MLog.d("onMenuSettingDelegateCallback：" + property.joinToString())
    }

    fun refresh() {
        launch {
            // These suspend calls run in sequence, so a throw in setMode skips both the fetch and
            // the time sync.
            WifiCamera.setMode("Setup")

            menuList.value = ResultX.Success(WifiCamera.getPreferences())

            // Runs after menuList is filled, so a failure here still replaces the earlier Success
            // with Fail.
            WifiCamera.syncTime()
        }.invokeOnCompletion {
            // 这个block方法里的it代表当前协程出现的Throwable，如果执行成功则是null
            if (it != null) {
                // A cancelled job also passes a non-null CancellationException, so cancellation
                // reports Fail as well.
                menuList.value = ResultX.Fail(it)
            }
        }
    }


    fun preferenceChange(preference: Preference) {
        // Stays true until the chosen sender's completion handler resets it.
        preference.setting = true
        // The first matching subtype wins, and any other preference goes through the generic
        // key/value setting call.
        when (preference) {
            is PeriodPreference -> targetRecordingTimeSet(preference)
            is TimeLapsePreference -> timeLapseSet(preference)
            is EditValuePreference -> valueSet(preference)
            is WifiPreference -> wifiSet(preference)
            else -> setting(preference)
        }
    }

    private fun wifiSet(preference: WifiPreference) {
        launch {
            val response = WifiCamera.wifiSet(preference.ssid, preference.password)
            // Rollback happens before posting, so observers of settingResult already see the
            // restored value on failure.
            checkNeedRestore(response.success, preference)
            settingResult.value = SettingResult(response.success, preference)
        }.invokeOnCompletion {
            // A thrown exception is treated like a failed response: the preference is rolled back
            // and a false result is posted.
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    private fun valueSet(preference: EditValuePreference) {
        launch {
            val response = WifiCamera.valueSet(preference.toggle, preference.value, preference.key)
            checkNeedRestore(response.success, preference)
            settingResult.value = SettingResult(response.success, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    private fun targetRecordingTimeSet(preference: PeriodPreference) {
        launch {
            val response = WifiCamera.targetRecordingTimeSet(
                preference.toggle,
                preference.timeStart.replace(":", ""),
                preference.timeStop.replace(":", ""),
                preference.timeSetStartCmd,
                preference.timeSetStopCmd,
                preference.timeSetStatusCmd
            )
            checkNeedRestore(response.success, preference)
            settingResult.value = SettingResult(response.success, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    private fun timeLapseSet(preference: TimeLapsePreference) {
        launch {
            val response = WifiCamera.timeLapseSet(
                preference.position,
                preference.time.replace(":", "")
            )
            checkNeedRestore(response.success, preference)
            settingResult.value = SettingResult(response.success, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    private fun setting(preference: Preference) {
        launch {
            // A null set value is sent as an empty string rather than skipping the call.
            val response = WifiCamera.setting(preference.key, preference.getSetValue() ?: "")
            checkNeedRestore(response.success, preference)
            settingResult.value = SettingResult(response.success, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    /**
     * Restores the preference only on failure, so a successful change keeps the user's new value.
     */
    private fun checkNeedRestore(success: Boolean, preference: Preference) {
        if (!success) {
           preference.restore()
        }
    }

    /**
     * Pairs the outcome with the preference it belongs to, so an observer can update that one
     * entry.
     */
    data class SettingResult(val success: Boolean, val preference: Preference)

    val settingResult = MutableLiveData<SettingResult>()


}
