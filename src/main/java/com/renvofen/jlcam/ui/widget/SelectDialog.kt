/*
 * Shows a centered, dimmed popup offering three choices (connect Wi-Fi, open Bluetooth, scan),
 * passes each tap to a caller-supplied listener and then closes itself. The caller must register
 * that listener with setOnClickOpenBlueTooth before any button is pressed. showDialog and
 * hideDialog guard against a double show or dismiss through the isShow flag, which onResume and
 * onPause also keep in step with the dialog's visible lifecycle. onCreateDialog inflates the
 * layout, wires the buttons and sizes the window to four fifths of the screen width.
 */
package com.renvofen.jlcam.ui.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.renvofen.jlcam.R

class SelectDialog : DialogFragment() {
    private lateinit var mContext: Activity
    /**
     * True while the dialog is showing; set by showDialog and onResume, cleared by hideDialog and
     * onPause.
     */
    private var isShow = false
    private lateinit var btConnectWifi: TextView
    private var mScreenDensity = 0f
    private var mScreenHeight = 0
    private var mScreenWidth = 0
    private lateinit var btBlueTooth: TextView
    private lateinit var btScan: TextView
    private lateinit var contentView: View;
    /**
     * Must be assigned before a button is tapped, because the click handlers call it directly and
     * an unset lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var onOpenBlueToothClick: OnOpenBlueToothClick

    interface OnOpenBlueToothClick {
        fun onClickConnectWifi()
        fun onClickOpenBluetooth()
        fun onScan()
    }

    fun setOnClickOpenBlueTooth(clickOpenBlueToothClick: OnOpenBlueToothClick) {
        this.onOpenBlueToothClick = clickOpenBlueToothClick
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as Activity
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = context as Activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        contentView = View.inflate(requireContext(), R.layout.dialog_select, null)
        // Runs right after inflation so the buttons are found in the new view and wired before the
        // dialog appears.
        initListener()

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)
        val metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        mScreenDensity = metrics.density
        mScreenHeight = metrics.heightPixels
        mScreenWidth = metrics.widthPixels
        val window = dialog.window
        if (window != null) {
            // A transparent window background leaves only the inflated layout visible.
            window.setBackgroundDrawable(
                ColorDrawable(
                    resources.getColor(
                        android.R.color.transparent
                    )
                )
            )
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val lp = window.attributes
            lp.gravity = Gravity.CENTER
            // Four fifths of the screen width in integer pixels; a 1080 px wide screen gives 864.
            lp.width = mScreenWidth * 4 / 5
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = lp
        }
        return dialog
    }

    private fun initListener() {
        btConnectWifi = contentView.findViewById(R.id.bt_connect_wifi)
        btBlueTooth = contentView.findViewById(R.id.bt_bluetooth_open)
        btScan = contentView.findViewById(R.id.bt_scan)
        btConnectWifi.setOnClickListener {
            onOpenBlueToothClick.onClickConnectWifi()
            hideDialog()
        }
        btBlueTooth.setOnClickListener {
            onOpenBlueToothClick.onClickOpenBluetooth()
            hideDialog()
        }
        btScan.setOnClickListener {
            onOpenBlueToothClick.onScan()
            hideDialog()
        }
    }

    fun showDialog(fragmentManager: FragmentManager) {
        // Ignores repeated calls while the dialog is already showing, so the fragment is not added
        // twice under the same tag.
        if (!isShow) {
            show(fragmentManager, "TAG")
            isShow = true
        }
    }

    fun hideDialog() {
        if (isShow) {
            dismiss()
            isShow = false
        }
    }

    override fun onResume() {
        super.onResume()
        isShow = true
    }

    override fun onPause() {
        super.onPause()
        isShow = false
    }
}
