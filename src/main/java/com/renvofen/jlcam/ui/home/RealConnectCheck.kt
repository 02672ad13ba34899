/*
 * If the device is not on the camera's access point while the fragment is showing, this check
 * closes the connect dialog and reports the connection as failed.
 */
package com.renvofen.jlcam.ui.home

class RealConnectCheck(private val fragment: ConnectFragment) : () -> Any {

    override fun invoke() {
        if (!fragment.viewModel.isCameraAP(fragment.requireContext())) {
            if (fragment.isShow) {
                fragment.dismissConnectDialog()
                fragment.onConnectFailed()
            }
        }
    }
}
