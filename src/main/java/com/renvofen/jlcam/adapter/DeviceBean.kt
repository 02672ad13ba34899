/*
 * Holds a device's name, addresses, Wi-Fi password and connection flags; connectStatus holds one
 * of three states and starts as Disconnected.
 */
package com.renvofen.jlcam.adapter

data class DeviceBean(
    var name: String = "",
    var address: String = "",
    var wifiMacAddress: String = "",
    var bleMacAddress: String = "",
    var isConnected: Boolean = false,
    var wifiPSW: String = "",
    var isRxtBle: Boolean = false,//是否是rxt_ble 连接列表
    //连接状态
    var connectStatus: ConnectStatus = ConnectStatus.Disconnected
) {

    enum class ConnectStatus {
        Disconnected, Connecting, Connected
    }
}
