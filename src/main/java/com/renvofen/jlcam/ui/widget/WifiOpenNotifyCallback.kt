/*
 * Drives the BLE exchange that asks a camera to open its WiFi. Once notifications are enabled, it
 * writes msg to the device. Any notify or write failure disconnects every BLE device and reports
 * send_ble_failed. Each incoming notification registers a listener on the RxtBleUtils singleton
 * and hands it the data, and the listener passes each outcome to the dialog. A reported access
 * point saves the credentials and starts a WiFi join; errors show the matching dialog or message.
 */
package com.renvofen.jlcam.ui.widget

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.drameria.loglib.SLog
import com.renvofen.jlcam.R
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.ble.RxtBleUtils
import com.renvofen.jlcam.camera.WifiCamera
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WifiOpenNotifyCallback(
    private val bleDevice: BleDevice,
    private val msg: String,
    private val dialog: DeviceListDialog
) : BleNotifyCallback() {
    override fun onNotifySuccess() {
        SLog.slogD(" 监听成功  onNotifySuccess ")
        // Writes msg as UTF-8 bytes through the given service and write characteristic UUIDs.
        BleManager.getInstance().write(
            bleDevice,
            "0000ffe0-0000-1000-8000-00805f9b34fb",
            "0000ffe9-0000-1000-8000-00805f9b34fb",
            msg.toByteArray(),
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                    SLog.slogD(" 蓝牙发送数据成功  ${msg}")
                }

                override fun onWriteFailure(exception: BleException) {
                    SLog.slogD(" 蓝牙发送数据失败  ${exception}")
                    // Disconnects all devices, not only bleDevice, before the failure is reported.
                    BleManager.getInstance().disconnectAllDevice()
                    dialog.onConnectFailed(R.string.send_ble_failed)
                }
            })
    }

    override fun onNotifyFailure(exception: BleException?) {
        BleManager.getInstance().disconnectAllDevice()
        dialog.onConnectFailed(R.string.send_ble_failed)
        //提示监听失败
    }

    override fun onCharacteristicChanged(data: ByteArray?) {
        // The listener is replaced on every notification, so the singleton reports to this dialog
        // and device.
        RxtBleUtils.getInstance().setRxtBleListener(object : RxtBleUtils.RxtBleListener {
            override fun onPSWError() {
                // WiFi密码错误时不做处理
            }

            override fun onAPoK(bleAddress: String, wifiSSID: String, wifiPSW: String) {
                dialog.isRXTBle = true
                // The saved SSID is the reported one with the device id appended.
                WifiCamera.saveWifiInfo(wifiSSID + AppContext.get().getDeviceId_2(), wifiPSW)
                dialog.mainScope.launch(Dispatchers.Main) {
                    val mac = bleDevice.mac
                    // Joins after 3 s, sooner than the 15 s wait after a plain write.
                    dialog.directConnectWifi(mac, scanDelay = 3000L, isRxtBle = true)
                }
            }

            override fun onBleBackTimeOut() {
                dialog.showBackTimeOut()
            }

            override fun onNotSupportMode() {
                dialog.showSupportDialog()
            }

            override fun onOtherDeviceConnected() {
                dialog.showSupportDialog(R.string.text_not_support_connected_by_other)
            }

            override fun onWriteFailed() {
                dialog.onConnectFailed(R.string.send_ble_failed)
            }

            override fun onLowBattery() {
                dialog.onShowLowBattery()
            }

        })
        RxtBleUtils.getInstance().onReceiveBleData(bleDevice, data)

    }
}
