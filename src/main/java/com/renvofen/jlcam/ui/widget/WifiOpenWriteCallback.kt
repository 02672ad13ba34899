/*
 * Handles the result of a plain BLE write that asks the camera to open WiFi. On success it
 * schedules a switch from BLE to a WiFi join on the dialog's main scope; on failure it drops all
 * BLE links and reports send_ble_failed.
 */
package com.renvofen.jlcam.ui.widget

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.drameria.loglib.SLog
import com.renvofen.jlcam.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WifiOpenWriteCallback(
    private val dialog: DeviceListDialog,
    private val bleDevice: BleDevice
) : BleWriteCallback() {
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        // 发送数据到设备成功
        SLog.slogD(" 蓝牙发送数据成功")
        SLog.slogD("开启WiFi成功")
        // Waits 2 s, tears down BLE completely, then connects over WiFi as a non-RXT device after a
        // 15 s wait.
        dialog.mainScope.launch(Dispatchers.Main) {
            // The work runs in mainScope, so it stops if that scope is cancelled during the 2 s
            // delay.
            delay(2000)
            BleManager.getInstance().disconnectAllDevice()
            BleManager.getInstance().destroy()
            // Clears the RXT flag that a notify session may have set earlier.
            dialog.isRXTBle = false

            val mac = bleDevice.mac
            dialog.directConnectWifi(mac, scanDelay = 15 * 1000L, isRxtBle = false)
        }
    }

    override fun onWriteFailure(exception: BleException) {
        // 发送数据到设备失败
        SLog.slogD(" 蓝牙发送数据失败  ${exception}")
        SLog.slogD("开启WiFi失败")
        BleManager.getInstance().disconnectAllDevice()
        dialog.onConnectFailed(R.string.send_ble_failed)
    }
}
