/*
 * Home screen used while the phone is joined to the camera's Wi-Fi access point. The preview,
 * album and settings buttons first run viewModel.connection, and the state it reports decides what
 * follows: a failure toast, opening the target activity, or a Wi-Fi password dialog. The power
 * button asks for confirmation and then runs viewModel.powerOff behind a progress dialog. When a
 * preference change is made from the password dialog, a loading dialog is stored in loadingDialog,
 * and the settingResult observer dismisses it. Every onResume checks the access point again and
 * reports loss to the presenter.
 */
package com.renvofen.jlcam.ui.home

import android.content.Intent
import android.net.wifi.WifiManager
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.clj.fastble.BleManager
import com.renvofen.jlcam.R
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ex.WifiStatusObserver
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.camera.CameraPreviewActivity
import com.renvofen.jlcam.ui.camera.ResetWifiPasswordDialog
import com.renvofen.jlcam.ui.camera.album.CameraAlbumActivity
import com.renvofen.jlcam.ui.camera.settings.CameraSettingsActivity
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference
import kotlin.LazyThreadSafetyMode
import unnamed.MLog

class HomeFragment(private val presenter: LostPresenter) : BaseFragment(), View.OnClickListener {

    companion object {
        // 两次点击按钮之间的点击间隔不能少于800ms
        private const val MIN_DELAY_TIME = 800
    }

    /**
     * Built on first access with no locking. Every use in this class is in a UI callback.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        HomeViewModel(this)
    }

    /**
     * Attached to the preference only in the state 1 branch of jumpToPageById. Each change shows a
     * non-cancelable loading dialog before handing the preference to the view model, so the
     * settingResult observer has a dialog to close.
     */
    private val changeEvent = object : Preference.PreferenceChangeEvent {
        override fun onPreferenceChange(preference: Preference, restore: Boolean) {
            MLog.d("changeEvent:${preference.title} , restore:$restore")
            val loadingView =
                LayoutInflater.from(requireContext()).inflate(R.layout.dialog_progress_view, null)

            loadingDialog =
                AlertDialog.Builder(requireContext())
                    .setCancelable(false)
                    .setView(loadingView)
                    .setPositiveButton(getString(R.string.text_cancel)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            viewModel.preferenceChange(preference)
        }
    }

    private var wifiManager: WifiManager? = null
    /**
     * Assigned only by changeEvent. The settingResult observer dismisses it.
     */
    private lateinit var loadingDialog: AlertDialog
    private var lastClickTime: Long = 0

    override fun layout(): Int = R.layout.frg_home

    override fun onResume() {
        super.onResume()
        Log.d("123->", "HomeFragment onResume")
        // Runs each time the fragment returns to the foreground, so leaving the camera network
        // while away is reported to the parent.
        if (!WifiCamera.isCameraAP(requireContext())) {
            presenter.onCheckConnectLost()
        }
    }

    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<FrameLayout>(R.id.previewButton).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.storageButton).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.preferenceButton).setOnClickListener(this)
        // The confirm-and-power-off flow starts only while on the camera access point. Otherwise
        // the button just shows the lost-device toast.
        requireView().findViewById<ImageButton>(R.id.actionPowerButton).setOnClickListener {
            if (viewModel.isCameraAP(AppContext.get())) {
                onDisConnectExit()
            }else{
                Toast.makeText(requireContext(), R.string.lost_device, Toast.LENGTH_SHORT).show()
            }
        }

        viewModel.settingResult.observe(
            this,
            Observer { result ->
                loadingDialog.dismiss()
                // A failed result names the preference in the message by filling its title into
                // the failed_setting format string.
                if (!result.success) {
                    val message =
                        String.format(
                            resources.getString(R.string.failed_setting),
                            result.preference.title,
                        )

                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                }
            },
        )

        // Losing Wi-Fi closes the shutdown progress dialog. The safe call covers the case where
        // closeWifi never ran and exitDialog is still null.
        WifiStatusObserver.getInstance()
            .addObserver(this, object : WifiStatusObserver.OnWifiStatusChangeListener {
                override fun onAvailable(sSID: Boolean) {}

                override fun onWifiLost(ssid: Boolean) {
                    exitDialog?.dismiss()
                }
            })
    }

    /**
     * 退出连接并退出应用
     */
    private fun onDisConnectExit() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.confirm)
            .setMessage(R.string.disconnect_and_exit)
            .setPositiveButton(R.string.agree) { _, _ ->
                closeWifi()
            }
            .setNegativeButton(R.string.text_cancel, null)
            .show()
    }

    private var exitDialog: AlertDialog? = null

    /**
     * 关闭wifi
     */
    private fun closeWifi() {
        // The button is disabled and dimmed so the power-off request cannot be sent twice. The
        // powerOff callback restores it.
        val exitButton = requireView().findViewById<View>(R.id.actionPowerButton)
        exitButton.isEnabled = false
        exitButton.alpha = 0.5f
        val loadingView =
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_progress_view, null)
        loadingView.findViewById<TextView>(R.id.viewProgressText).setText(R.string.is_being_closed)
        exitDialog = AlertDialog.Builder(requireContext())
            .setCancelable(false)
            .setView(loadingView)
            .setPositiveButton(getString(R.string.text_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()

        viewModel.powerOff {
            // The view is looked up again here because this runs later, when powerOff completes.
            val exitButton = requireView().findViewById<View>(R.id.actionPowerButton)
            exitButton.isEnabled = true
            exitButton.alpha = 1f
        }
    }

    /**
     * 按钮点击事件
     */
    override fun onClick(v: View) {
        // Too-quick taps are dropped before any connection attempt or dialog starts.
        if (isFastClick()) {
            Log.d("123->", "onClick isFastClick")
            return
        }
        jumpToPageById(v.id)
    }

    private fun jumpToPageById(id: Int) {
        // When not on the camera network, the user is sent to the system Wi-Fi settings instead of
        // any camera page.
        if (!viewModel.isCameraAP(requireContext())){
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            return
        }
        val tag: String
        // Any id other than the two below falls back to the preview page, the same as
        // previewButton.
        val cls: Class<out AppCompatActivity> = when (id) {
            R.id.previewButton -> {
                tag = "Storage"
                CameraPreviewActivity::class.java
            }

            R.id.storageButton -> {
                tag = "Storage"
                CameraAlbumActivity::class.java
            }

            R.id.preferenceButton -> {
                tag = "Setup"
                CameraSettingsActivity::class.java
            }

            else -> {
                tag = "Storage"
                CameraPreviewActivity::class.java
            }
        }

        val connectingView =
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_progress_view, null)
        connectingView.findViewById<TextView>(R.id.viewProgressText).setText(R.string.connecting)

        // Besides closing the dialog, Cancel disconnects all BLE devices and destroys the
        // BleManager instance.
        val loading = AlertDialog.Builder(requireContext())
            .setCancelable(false)
            .setView(connectingView)
            .setPositiveButton(getString(R.string.text_cancel)) { dialog, _ ->
                dialog.dismiss()
                dialog.dismiss()
                BleManager.getInstance().disconnectAllDevice()
                BleManager.getInstance().destroy()
            }
            .show()

        // State -1 shows the failure toast. State 0 opens the activity chosen above. State 1 asks
        // for a new Wi-Fi password. The loading dialog is closed after any state, including values
        // not matched here.
        viewModel.connection(tag) { state: Int, preference: Preference ->
            when (state) {
                -1 ->
                    Toast.makeText(requireContext(),
                        R.string.connec_failed,
                        Toast.LENGTH_SHORT
                    ).show()

                0 -> startActivity(Intent(requireContext(), cls))
                1 -> {
                    // With changeEvent attached, confirming in the password dialog shows the
                    // loading dialog and sends the change to the view model.
                    preference.changeEvent = changeEvent
                    ResetWifiPasswordDialog(
                        requireContext(),
                        preference as WifiPreference,
                    ).show()
                }
            }
            loading.dismiss()
        }
    }

    private fun isFastClick(): Boolean {
        val nowTime = System.currentTimeMillis()
        // lastClickTime is updated even when a tap is rejected. Example: taps at 1000 and 1500 ms
        // give a gap of 500, which is under 800, so the second tap is dropped. A third tap at 2100
        // is measured from 1500, so it is dropped too. The first tap always passes because
        // lastClickTime starts at 0.
        val isFast = (nowTime - lastClickTime) < MIN_DELAY_TIME
        lastClickTime = nowTime
        return isFast
    }

    /**
     * Implemented by HomeParentFragment, which supplies itself to the constructor.
     */
    interface LostPresenter {

        fun onCheckConnectLost()
    }
}
