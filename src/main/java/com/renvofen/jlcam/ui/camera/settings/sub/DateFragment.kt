/*
 * Fragment that inflates the shared sub-settings layout and adds nothing else.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.BaseFragment

class DateFragment : BaseFragment() {
    override fun layout(): Int = R.layout.frg_sub_settings
}
