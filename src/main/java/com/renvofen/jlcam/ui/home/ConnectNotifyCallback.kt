/*
 * Drives the BLE step of camera pairing. Once notifications are enabled, msg is written to a fixed
 * service and characteristic. Each notification is then parsed by the shared RxtBleUtils instance,
 * using the password the fragment holds for this device's MAC. The parsed results come back
 * through a listener that updates ConnectFragment. On success, it saves the Wi-Fi credentials and
 * starts a Wi-Fi search in the fragment's scope. Every other result closes the progress dialog or
 * shows a dialog or toast.
 */
package com.renvofen.jlcam.ui.home

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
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
import kotlinx.coroutines.withContext

class ConnectNotifyCallback constructor(
    private val bleDevice: BleDevice,
    private val msg: String,
    private val fragment: ConnectFragment,
    private val isRxtBle:Boolean,
) :
    BleNotifyCallback() {
    override fun onNotifySuccess() {
        SLog.slogD(" 监听成功  onNotifySuccess ")

        // The write is sent only after notification succeeds, so the camera's replies arrive in
        // onCharacteristicChanged.
        BleManager.getInstance().write(
            bleDevice,
            "0000ffe0-0000-1000-8000-00805f9b34fb",
            "0000ffe9-0000-1000-8000-00805f9b34fb",
            msg.toByteArray(),
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                    SLog.slogD(" 蓝牙发送数据成功  $msg")
                }

                override fun onWriteFailure(exception: BleException) {
                    SLog.slogD(" 蓝牙发送数据失败  $exception")
                    // A failed write disconnects every BLE device, not only this one.
                    BleManager.getInstance().disconnectAllDevice()
                    Toast.makeText(fragment.requireContext(), R.string.send_failed, Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onCharacteristicChanged(data: ByteArray) {
        // The listener is set again before each parse, on a shared instance. Results therefore go
        // to the most recently installed callback's fragment and device.
        RxtBleUtils.getInstance()
            .setRxtBleListener(object : RxtBleUtils.RxtBleListener {
                override fun onPSWError() {
                    fragment.dismissConnectDialog()
                    Toast.makeText(
                        fragment.requireContext(),
                        R.string.text_wifi_psw_error,
                        Toast.LENGTH_SHORT
                    ).show()
                    // The retry is keyed by this device's MAC.
                    fragment.onPSWErrorRetry(bleDevice.mac)
                }

                override fun onAPoK(bleAddress: String, wifiSSID: String, wifiPSW: String) {
                    fragment.bleMacAddress = bleAddress
                    fragment.isRXTBle = isRxtBle

                    // The saved SSID and the searched SSID both have getDeviceId_2() appended, so
                    // they match.
                    WifiCamera.saveWifiInfo("$wifiSSID${AppContext.get().getDeviceId_2()}", wifiPSW)
                    // The Job is kept in connectWifiJob so the fragment holds a handle to the
                    // pending search. isStopConnecting is read on Main when the coroutine runs, so
                    // a stop set before then skips the search.
                    fragment.connectWifiJob = fragment.fragmentScope.launch {
                        withContext(Dispatchers.Main) {
                            if (!fragment.isStopConnecting) {
                                fragment.searchWifi(bleAddress, wifiSSID + AppContext.get().getDeviceId_2(), wifiPSW)
                            }
                        }
                    }

                }

                override fun onBleBackTimeOut() {
                    // The only action on this dialog is a confirm button that just closes it.
                    AlertDialog.Builder(fragment.requireContext())
                        .setMessage("未收到蓝牙回复AP OK")
                        .setPositiveButton(R.string.confirm){_,_->}
                        .show()
                }

                override fun onNotSupportMode() {
                    // Called with no argument, showSupportDialog uses its default message.
                    fragment.showSupportDialog()
                }

                override fun onOtherDeviceConnected() {
                    fragment.showSupportDialog(R.string.text_not_support_connected_by_other)
                }

                override fun onWriteFailed() {
                    fragment.dismissConnectDialog()
                    Toast.makeText(fragment.requireContext(), R.string.send_failed, Toast.LENGTH_SHORT).show()
                }

                override fun onLowBattery() {
                    fragment.onLowBatteryDialog()
                }
            })
        RxtBleUtils.getInstance()
            .onReceiveBleData(bleDevice, data, fragment.getPsw(bleDevice.mac))
    }

    /**
     * Nothing the camera sends could be heard, so the attempt ends here.
     */
    override fun onNotifyFailure(exception: BleException) {
        // Nothing the camera sends could be heard, so the attempt ends here.
        fragment.dismissConnectDialog()
        Toast.makeText(fragment.requireContext(), R.string.send_ble_failed, Toast.LENGTH_SHORT).show()
    }

}
