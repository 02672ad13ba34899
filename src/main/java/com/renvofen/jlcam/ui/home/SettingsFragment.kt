/*
 * Shows the settings screen. Tapping the conditions row opens GuideActivity, and the version label
 * is filled in.
 */
package com.renvofen.jlcam.ui.home

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.BaseFragment

class SettingsFragment : BaseFragment() {

    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<View>(R.id.conditionTouchView).setOnClickListener {
            startActivity(Intent(requireContext(), GuideActivity::class.java))
        }

        // This is a fixed literal, so it changes only when edited here.
        requireView().findViewById<TextView>(R.id.versionView).text = "V 1.0.11.20220826"
    }

    override fun layout(): Int = R.layout.frg_settings
}
