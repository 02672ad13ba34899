/*
 * Handles the BLE write for the path where the user joins the camera's Wi-Fi by hand. On success,
 * it waits one second, records the device on the fragment and opens the system Wi-Fi settings. On
 * failure, it closes the progress dialog and shows a toast.
 */
package com.renvofen.jlcam.ui.home

import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.drameria.loglib.SLog
import com.renvofen.jlcam.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectWriteCallback constructor(
    private val msg: String,
    private val fragment: ConnectFragment,
    private val bleDevice: BleDevice,
    private val isRxtBle:Boolean,
) :
    BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        // 发送成功
        SLog.slogD("蓝牙发送数据成功 msg=$msg")
        // 启动协程，延迟一秒后跳转到系统 WiFi 设置
        fragment.fragmentScope.launch(Dispatchers.Main) {
            delay(1000) // 协程延迟也不会阻塞主线程
            fragment.dismissConnectDialog()
            // These fields are set before leaving, so they still hold this device's MAC and BLE
            // type when the fragment gets the settings result.
            fragment.bleMacAddress = bleDevice.mac
            fragment.isRXTBle = isRxtBle
            fragment.isGoToWifiSetting = true
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            intent.putExtra("bleMacAddress", bleDevice.mac)
            // Request code 4343 differs from the 5431 used in showConnectFailed.
            fragment.startActivityForResult(intent, 4343)
        }
    }


    override fun onWriteFailure(exception: BleException) {
        // Only a toast is shown here; no disconnect is issued.
        fragment.dismissConnectDialog()
        Toast.makeText(fragment.requireContext(), R.string.send_failed, Toast.LENGTH_SHORT).show()
    }

}
