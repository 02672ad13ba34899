/*
 * Chooses the home child once, when the view is created. It shows HomeFragment if the phone is on
 * the camera access point and ConnectFragment otherwise, passing itself to either one as the
 * presenter.
 */
package com.renvofen.jlcam.ui.home

import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ui.BaseFragment

class HomeParentFragment : BaseFragment(), ConnectFragment.ConnectPresenter,
    HomeFragment.LostPresenter {
    override fun layout(): Int = R.layout.frg_home_parent

    override fun onViewInit() {
        super.onViewInit()
        val fragment: BaseFragment = if (WifiCamera.isCameraAP(requireContext())) {
            HomeFragment(this)
        } else {
            ConnectFragment(this)
        }

        childFragmentManager.beginTransaction()
            .replace(R.id.home_parent, fragment)
            .commit()
    }

    /**
     * Both presenter callbacks are empty, so the child chosen in onViewInit is never swapped
     * afterwards.
     */
    override fun onConnectSuccess() {

    }

    override fun onCheckConnectLost() {

    }

}
