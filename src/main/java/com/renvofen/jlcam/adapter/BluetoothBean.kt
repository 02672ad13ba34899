/*
 * Holds a device name, an address and a service UUID that defaults to empty.
 */
package com.renvofen.jlcam.adapter

data class BluetoothBean(
    var name: String?,
    var address: String,
    var serviceUUID: String = "",

)
