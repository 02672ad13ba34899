/*
 * A Boolean callback: true reports connection success to the presenter; false shows a password
 * dialog for the Bluetooth address when isRxtBle is set, otherwise starts a Bluetooth connection
 * to that address.
 */
package com.renvofen.jlcam.ui.home

import com.renvofen.jlcam.adapter.BluetoothBean

class OnOpenWifiResult(
    private val fragment: ConnectFragment,
    private val isRxtBle: Boolean,
    private val bluetoothBean: BluetoothBean
) : (Boolean) -> Any {

    override fun invoke(isOpenSettings: Boolean) {
        if (isOpenSettings) {
            fragment.presenter.onConnectSuccess()
        } else {
            if (isRxtBle) {
                fragment.showPSWDialog(bluetoothBean.address)
            } else {
                fragment.connectBluetooth(bluetoothBean.address, isRxtBle)
            }
        }
    }
}
