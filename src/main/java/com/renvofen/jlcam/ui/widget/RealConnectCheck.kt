/*
 * Fails the connection if the phone is not on the camera AP while the dialog is showing.
 */
package com.renvofen.jlcam.ui.widget

/**
 * 真实的连接判断
 */
class RealConnectCheck(private val dialog: DeviceListDialog):  ()->Unit{
    override fun invoke() {
        if (!dialog.viewModel.isCameraAP(dialog.requireContext())) {
            if (dialog.isShow)
                dialog.onConnectFailed()
        }
    }
}
