package com.renvofen.jlcam.ui.widget

/**
 * The device list works with the same camera connection as the connect tab.
 */
typealias DeviceListViewModel = com.renvofen.jlcam.ui.camera.ConnectionViewModel
