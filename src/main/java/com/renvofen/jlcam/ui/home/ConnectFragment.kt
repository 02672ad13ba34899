/*
 * Runs the camera-pairing screen: a video pager, then a connect button that leads through a device
 * list or Bluetooth scan, a BLE handshake, a join to the camera's Wi-Fi access point and a camera
 * connection through the view model. Bluetooth, then location, are checked in that order before
 * the BLE list dialog opens, and the chosen device picks either a password-first path or a direct
 * BLE write path. Wi-Fi results and network events post timestamps into a MergeLiveData under
 * "wifiConnected_connectFragment", whose observer allows one trigger per 3 seconds and starts
 * realConnect or realConnect2. Flags such as isConnecting, isGoToWifiSetting and isRXTBle carry
 * state between these asynchronous steps, and dismissing the connect dialog disconnects and
 * destroys BleManager.
 */
package com.renvofen.jlcam.ui.home

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.drameria.loglib.SLog
import com.orhanobut.hawk.Hawk
import com.renvofen.jlcam.R
import com.renvofen.jlcam.adapter.BluetoothBean
import com.renvofen.jlcam.app.MergeLiveData
import com.renvofen.jlcam.ble.RxtBleUtils
import com.renvofen.jlcam.ex.WifiStatusObserver
import com.renvofen.jlcam.ex.WifiTools
import com.renvofen.jlcam.ex.getDeviceBrand
import com.renvofen.jlcam.ex.logD
import com.renvofen.jlcam.player.NicePlayerView
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.camera.ConnectionViewModel
import com.renvofen.jlcam.ui.widget.BluetoothListDialog
import com.renvofen.jlcam.ui.widget.DeviceListDialog
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The presenter is supplied by the host and is called once a camera connection succeeds; the class
 * also listens to player start and complete events from the pages.
 */
class ConnectFragment(internal val presenter: ConnectPresenter) : BaseFragment(),
    NicePlayerView.NicePlayerListener {
    /**
     * The lazy initializer has no locking in NONE mode, so the view model should first be touched
     * from the main thread only.
     */
    internal val viewModel by lazy(LazyThreadSafetyMode.NONE) { ConnectionViewModel(this) }
    internal var bleMacAddress: String = ""
    private var deviceListDialog: DeviceListDialog? = null
    private var connectCameraDialog: AlertDialog? = null
    private var connectDialog: AlertDialog? = null
    private var listDialog: BluetoothListDialog? = null
    private var mTimer: Timer? = null
    private var mTimerTask: TimerTask? = null
    private lateinit var mVideoPage: ViewPager

    /**
     * Counts camera-connection retries; it is reset to 0 on every attempt that is not itself a
     * retry.
     */
    private var retryCount = 0
    /**
     * True while a camera connection is in flight; it is cleared by the connection callback or
     * when the camera dialog is dismissed, and realConnect and realConnect2 skip work while it is
     * set.
     */
    private var isConnecting = false
    /**
     * Set to false when a connect dialog is shown and to true when it is cancelled or dismissed,
     * so other code can tell that the user stopped the attempt.
     */
    internal var isStopConnecting = false
    /**
     * Chosen per selected device in showBleListDialog and then passed to the camera connection and
     * to addDevice.
     */
    internal var isRXTBle = false
    internal var isShow = false
    /**
     * Marks that the user was sent to system Wi-Fi settings by hand, so the next merged trigger
     * takes realConnect2 instead of realConnect.
     */
    internal var isGoToWifiSetting = false

    // 当前是否正在播放视频
    private var isPlayingVideo = false
    /**
     * Merges timestamp sources under one key; posting to source index 0 or 1 is how Wi-Fi success
     * and network events ask for a connection attempt.
     */
    private val mergeLiveData = MergeLiveData()
    /**
     * Cancelled whenever the connect dialog is cancelled or dismissed.
     */
    internal var connectWifiJob: Job? = null
    /**
     * Holds the last failure dialog shown by onConnectFailed.
     */
    internal var failedDialog: AlertDialog? = null

    override fun layout(): Int = R.layout.frg_connect

    override fun onViewInit() {
        super.onViewInit()
        mVideoPage = rootView.findViewById(R.id.videoPage)
        mVideoPage.adapter = ViewPagerAdapter(requireContext(), childFragmentManager)
        mVideoPage.offscreenPageLimit = 3
        mVideoPage.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Keeps the bottom radio group in step with the pager; positions outside 0 to 2 leave
            // the current check as it is.
            override fun onPageSelected(position: Int) {
                view?.findViewById<RadioGroup>(R.id.rgBottom)?.apply {
                    when (position) {
                        0 -> check(R.id.rbVideo1)
                        1 -> check(R.id.rbVideo2)
                        2 -> check(R.id.rbVideo3)
                    }
                }
            }
        })
        // The connect button opens the device list or goes straight to the Bluetooth search.
        view?.findViewById<LinearLayout>(R.id.connectButton)
            ?.setOnClickListener { jumpToPageById() }
        setViewPagerTouchListener()

        // The observer is registered with this fragment as owner, and onAvailable is the only
        // event that starts a connection.
        WifiStatusObserver.getInstance().addObserver(
            this,
            object : WifiStatusObserver.OnWifiStatusChangeListener {
                override fun onWifiLost(visible: Boolean) {
                    println("123->   DeviceList  onWifiLost visible=$visible")
                }

                override fun onAvailable(visible: Boolean) {
                    println("123->   DeviceList  onAvailable visible=$visible")
                    // After a manual trip to Wi-Fi settings, a new network only counts once it is
                    // the camera's access point, and it then posts to source index 1.
                    if (isGoToWifiSetting) {
                        if (viewModel.isCameraAP(requireContext())) {
                            mergeLiveData.getLiveDataSource(
                                "wifiConnected_connectFragment",
                                1
                            )?.postValue(System.currentTimeMillis())
                        }
                    }
                    // A visible network with no manual settings trip pending goes through
                    // delayConnect's 500 path, which posts only if viewModel.check succeeds.
                    if (visible && !isGoToWifiSetting) {
                        println("123->   DeviceList  onAvailable delayConnect")
                        delayConnect("", 500)
                    }
                }
            }
        )
        // The key is registered with 2 here, while callers post to indexes 0 and 1 of the same
        // key.
        mergeLiveData.addLiveDataSource("wifiConnected_connectFragment", 2)
        // Kept in the observer closure so the throttle survives across emissions.
        var time = 0L
        mergeLiveData.observe(this) {
            println("============mergeLiveData result=$it")
            val nowTime = System.currentTimeMillis()
            // Throttle example: a true result at 10000 ms is taken and sets time, one at 12000 ms
            // is dropped (2000 is not over 3000), and one at 13500 ms is taken.
            if ((it) && nowTime - time > 3000) {
                time = System.currentTimeMillis()
                // The flag is reset before realConnect2 runs, so a later trigger falls back to
                // realConnect unless the flag is set again.
                if (isGoToWifiSetting) {
                    isGoToWifiSetting = false
                    realConnect2()
                } else {
                    realConnect()

                }
            }
        }
    }

    /**
     * After 1 second, connects to the camera if the connect dialog is still up, nothing is in
     * flight and the phone is on the camera's access point. Otherwise it waits 3 more seconds and
     * reports a failure if that dialog is still showing, so a stalled attempt fails about 4
     * seconds after the trigger.
     */
    private fun realConnect() {
        viewModel.postDelayed({
            val isCameraAP = viewModel.isCameraAP(requireContext())
            logD("delayConnect isConnecting=$isConnecting  isCameraAP=$isCameraAP")
            // Dismissing the connect dialog here also runs its dismiss listener, which disconnects
            // and destroys BleManager before the Wi-Fi camera connection starts.
            if (!isConnecting && connectDialog?.isShowing == true && isCameraAP) {
                dismissConnectDialog()
                connectCamera()
                return@postDelayed
            }
            // This failure check is only reached when the immediate connect conditions did not
            // hold.
            viewModel.postDelayed(
                {
                    if (connectDialog?.isShowing == true) {
                        onConnectFailed()
                    }
                },
                3000
            )
        }, 1000)
    }

    /**
     * Used after a return from manual Wi-Fi settings; the 3 second delay leaves time for the
     * network to settle before the connect conditions are checked.
     */
    private fun realConnect2() {
        viewModel.postDelayed({
            val isCameraAP = viewModel.isCameraAP(requireContext())
            logD("delayConnect isConnecting=$isConnecting  isCameraAP=$isCameraAP")
            // An attempt already in flight wins, so this trigger is dropped with no failure
            // report.
            if (isConnecting) {
                return@postDelayed
            }
            // Requires the camera dialog opened by onActivityResult for REQUEST_SET_WIFI, not the
            // BLE connect dialog.
            if (connectCameraDialog?.isShowing == true && isCameraAP) {
                connectCamera()
            }
        }, 3000)
    }

    /**
     * A delayTime of exactly 500 selects the checked path, posting to index 1 only when
     * viewModel.check passes; any other value, including the default 6000, posts to index 0 at
     * once.
     */
    private fun delayConnect(bleAddress: String, delayTime: Long = 6000) {
        if (delayTime == 500L) {

            viewModel.check {
                if (it) {
                    mergeLiveData.getLiveDataSource("wifiConnected_connectFragment", 1)
                        ?.postValue(System.currentTimeMillis())
                }
            }
        } else {
            mergeLiveData.getLiveDataSource("wifiConnected_connectFragment", 0)
                ?.postValue(System.currentTimeMillis())
        }
    }

    /**
     * A strId of -1 means the default "connect camera failed" message; any other value is used as
     * the message resource.
     */
    internal fun onConnectFailed(strId: Int = -1) {
        println("123-> connectByP2P onConnectFailed")
        fragmentScope.launch {
            dismissConnectDialog()
            // The go-to-Wi-Fi-settings button uses REQUEST_TWO_SET_WIFI, so on return
            // onActivityResult tries the camera connection directly if the phone is on the
            // camera's access point.
            failedDialog = AlertDialog.Builder(requireContext())
                .setMessage(if (strId == -1) R.string.text_connect_camera_failed else strId)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.text_go_to_wifi_setting) { _, _ ->
                    startActivityForResult(
                        Intent(Settings.ACTION_WIFI_SETTINGS),
                        REQUEST_TWO_SET_WIFI
                    )
                }
                .show()
        }
    }

    /**
     * Reads the value stored by Hawk under "psw_" plus the address, giving an empty string when
     * nothing is stored.
     */
    fun getPsw(address: String): String = Hawk.get("psw_$address", "")


    /**
     * 连接Wifi
     *
     * @param wifiName wifi名字
     * @param wifiPSW  wifi密码
     */
    fun searchWifi(
        bleAddress: String = "",
        wifiName: String,
        wifiPSW: String,
    ) {
        // Wi-Fi must be on before a join is tried; otherwise the user is asked to enable it in
        // settings.
        if (WifiTools.getInstance().wifiManager.isWifiEnabled) {
            toConnectWifi(bleAddress, wifiName, wifiPSW)
            return
        }
        Toast.makeText(requireContext(), R.string.text_open_wifi, Toast.LENGTH_SHORT).show()
        // Request code 10013 matches none of the branches in onActivityResult, so coming back from
        // settings starts nothing here.
        startActivityForResult(
            Intent(Settings.ACTION_WIFI_SETTINGS),
            10013
        )
    }

    private fun toConnectWifi(bleAddress: String, wifiName: String, wifiPSW: String) {
        WifiTools.getInstance().wifiManager
        // The stored map is read only for logging.
        val wifiInfoMap: HashMap<String, String> =
            Hawk.get("wifiInfo", HashMap())
        println("123->  wifiInfoMap=$wifiInfoMap   getDeviceBrand()=${getDeviceBrand()}")
        logD("wifiInfoMap==$wifiInfoMap ")
        SLog.slogD("toConnectWifi   wifiName=$wifiName")
        // From Android Q on, the Wi-Fi join goes through connectByP2P, or through system settings
        // for one brand; older versions use connectByConfig.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // For this brand no programmatic join is tried: if the connect dialog is up, it is
            // dismissed and the user is sent to Wi-Fi settings with REQUEST_SET_WIFI and
            // isGoToWifiSetting set.
            if (getDeviceBrand() == "realme") {
                if (connectDialog?.isShowing == true) {
                    fragmentScope.launch {
                        withContext(Dispatchers.Main) {
                            dismissConnectDialog()
                            isGoToWifiSetting = true
                            startActivityForResult(
                                Intent(Settings.ACTION_WIFI_SETTINGS),
                                REQUEST_SET_WIFI
                            )
                        }
                    }
                }
            } else {
                // The first callback reports the join result: a failure shows the failure dialog,
                // and a success posts a trigger to source index 0 through delayConnect.
                WifiTools.getInstance().connectByP2P(wifiName, wifiPSW, "deviceList", { result ->
                    //连接失败
                    if (!result) {
                        onConnectFailed()
                    } else {
                        delayConnect(bleAddress)
                    }
                }, {
                    // The second callback falls back to manual Wi-Fi settings, but only while the
                    // connect dialog is still showing.
                    if (connectDialog?.isShowing == true) {
                        fragmentScope.launch {
                            dismissConnectDialog()
                            isGoToWifiSetting = true
                            startActivityForResult(
                                Intent(Settings.ACTION_WIFI_SETTINGS),
                                REQUEST_SET_WIFI
                            )
                        }
                    }
                })
            }
        } else {
            // On older versions the result is handled the same way as the first connectByP2P
            // callback.
            logD("connectByConfig   ssid=$wifiName")
            WifiTools.getInstance().connectByConfig(wifiName, wifiPSW) {
                if (!it) {
                    onConnectFailed()
                } else {
                    delayConnect(bleAddress)
                }
            }
        }
    }


    /**
     * isShow and the carousel task follow the resume and pause cycle.
     */
    override fun onResume() {
        super.onResume()
        isShow = true
        executeDelayedTask()
        view?.apply {
            // The button shows "connect camera" when the view model has saved devices and "add
            // camera" when the list is null or empty.
            findViewById<ImageView>(R.id.viewButtonState)
                .isSelected = !viewModel.getDeviceList().isNullOrEmpty()
            findViewById<TextView>(R.id.viewButtonText).text =
                if (findViewById<ImageView>(R.id.viewButtonState).isSelected) {
                    getString(R.string.text_connect_camera)
                } else {
                    getString(R.string.text_add_camera)
                }
        }
    }

    override fun onPause() {
        super.onPause()
        isShow = false
        killDelayedTask()
    }

    /**
     * Player callbacks from the pages stop the carousel task while a video plays and start it
     * again when playback ends.
     */
    override fun onCompletePlayListener() {
        isPlayingVideo = false
        executeDelayedTask()
    }

    override fun onStartPlayListener() {
        isPlayingVideo = true
        killDelayedTask()
    }

    private fun jumpToPageById() {
        // With no saved device list the device dialog is skipped and the Bluetooth search starts
        // at once.
        if (Hawk.get<List<Any>>("deviceList", ArrayList()).isNullOrEmpty()) {
            searchBluetooth()
            return
        }
        // The dialog is shown on the activity's fragment manager, and its add action leads to the
        // same Bluetooth search.
        deviceListDialog = DeviceListDialog()
        deviceListDialog!!.showDialog(requireActivity().supportFragmentManager)
        deviceListDialog!!.setOnClickListener(object : DeviceListDialog.OnClickListener {
            override fun onClick() = searchBluetooth()
        })
    }

    /**
     * 判断是否能支持蓝牙，然后获取蓝牙设备名称，然后去连接蓝牙
     */
    private fun searchBluetooth() {
        // The return inside apply leaves searchBluetooth itself; if the view is null, the BLE
        // support check is skipped.
        view?.apply {
            if (!BleManager.getInstance().isSupportBle) {
                val snackbar = Snackbar.make(
                    findViewById(R.id.connectButton),
                    R.string.not_support_Bluetooth,
                    Snackbar.LENGTH_LONG
                )
                snackbar.view.setBackgroundColor(Color.RED)
                snackbar.setActionTextColor(Color.WHITE)
                snackbar.show()
                return
            }
        }
        // Checks run in a fixed order: Bluetooth enabled, then location services, then the device
        // list, and each unmet step sends the user to the matching system screen.
        if (!BleManager.getInstance().isBlueEnable) {
            val intent =
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(intent, REQUEST_ENABLE_BT)
        } else {
            // BLE scanning on Android needs location services on, so without them the user is sent
            // to location settings and the list is not shown.
            if (!isLocationEnable()) {
                Toast.makeText(requireContext(), R.string.text_open_location_service, Toast.LENGTH_SHORT).show()
                //去打开位置信息设置界面
                startActivity(android.content.Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                return
            }
            showBleListDialog()
        }
    }

    /**
     * Opens the scan list; the selected device decides between the password-first path and the
     * direct BLE path.
     */
    private fun showBleListDialog() {
        listDialog = BluetoothListDialog()
        listDialog!!.showDialog(childFragmentManager)
        listDialog!!.setOnOpenWifiListener(object : BluetoothListDialog.OnOpenWifiListener {
            override fun onOpenWifi(bluetoothBean: BluetoothBean) {
                // By operator precedence this reads (name contains "rxtble", ignoring case, and
                // the service UUID is SERVICE_CLASS_UUIDS_RXT) or the service UUID is
                // SERVICE_CLASS_UUIDS_G_CAME_PRO, so a G_CAME_PRO device counts whatever its name.
                isRXTBle = bluetoothBean.name?.contains("rxtble", true) == true &&
                        bluetoothBean.serviceUUID == SERVICE_CLASS_UUIDS_RXT ||
                        bluetoothBean.serviceUUID == SERVICE_CLASS_UUIDS_G_CAME_PRO

                // Clears earlier merged state so a stale Wi-Fi trigger from a previous attempt
                // does not start this one.
                mergeLiveData.clearMergeLiveData("wifiConnected_connectFragment")

                // If the phone is already on the camera's access point and the check passes, BLE
                // setup is skipped and the camera is connected directly.
                if (viewModel.isCameraAP(requireContext())) {
                    viewModel.check {
                        if (it) {
                            connectCamera()
                        } else if (isRXTBle) {
                            showPSWDialog(bluetoothBean.address)
                        } else {
                            connectBluetooth(bluetoothBean.address, isRXTBle)
                        }
                    }
                } else {
                    if (isRXTBle) {
                        showPSWDialog(bluetoothBean.address)
                    } else {
                        connectBluetooth(bluetoothBean.address, isRXTBle)
                    }
                }
            }
        })
    }


    /**
     * The request codes are checked with separate ifs, so each one is handled on its own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list is shown after the enable-Bluetooth screen without checking resultCode.
        if (requestCode == REQUEST_ENABLE_BT) {
            showBleListDialog()
        }
        // After a manual Wi-Fi join, the camera dialog is shown first so that realConnect2's
        // isShowing check can pass, and then a trigger is posted to index 0.
        if (requestCode == REQUEST_SET_WIFI) {
            println("123->  requestCode == REQUEST_SET_WIFI")
            if (viewModel.isCameraAP(requireContext())) {
                showConnectCameraDialog()
                mergeLiveData.getLiveDataSource("wifiConnected_connectFragment", 0)
                    ?.postValue(System.currentTimeMillis())
            }
        }
        // The second-step settings return connects only when the phone is on the camera's access
        // point and viewModel.check passes.
        if (requestCode == REQUEST_TWO_SET_WIFI) {
            Log.d("123-->", "直接第二步连接WiFi")
            if (!viewModel.isCameraAP(requireContext())) {
                return
            }
            viewModel
                .check {
                    if (it) {
                        connectCamera()
                    }
                }
        }
    }

    private fun showConnectCameraDialog() {
        // The dialog is built once and reused, so its dismiss listener resetting isConnecting
        // holds for every later attempt.
        if (connectCameraDialog == null) {
            val deviceDialog = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_progress_view, null)
            deviceDialog.findViewById<TextView>(R.id.viewProgressText)
                .setText(R.string.connecting)
            connectCameraDialog = AlertDialog.Builder(requireContext())
                .setCancelable(false)
                .setView(deviceDialog)
                .setOnDismissListener {
                    //取消回调
                    isConnecting = false
                }
                .setPositiveButton(getString(R.string.text_cancel)) { dialog, which ->
                    dialog.dismiss()
                }
                .show()
        } else {
            // Reshowing is guarded so a visible dialog is not shown twice.
            if (!connectCameraDialog!!.isShowing) {
                connectCameraDialog?.show()
            }
        }
    }

    /**
     * Up to 5 retries follow the first attempt, for 6 in all: a failure with retryCount 4 makes it
     * 5 and retries, and the next failure sees 5, dismisses the dialog and shows a toast.
     */
    private fun connectCamera(isRetry: Boolean = false) {
        if (!isRetry) {
            retryCount = 0
        }
        // This is set before the dialog is shown and cleared in the callback, so realConnect and
        // realConnect2 ignore triggers while an attempt runs.
        isConnecting = true
        showConnectCameraDialog()
        viewModel.connectionCamera("Setup", isRXTBle) {
            isConnecting = false
            if (it) {
                connectCameraDialog?.dismiss()
                println("123->  presenter.onConnectSuccess()")
                // The device is recorded with the current bleMacAddress and isRXTBle before the
                // presenter hears of the success.
                viewModel.addDevice(bleMacAddress, isRXTBle)


                presenter.onConnectSuccess()
            } else {
                if (retryCount < 5) {
                    retryCount++
                    connectCamera(true)
                } else {
                    connectCameraDialog?.dismiss()
                    Toast.makeText(requireContext(), R.string.send_command_failed, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    /**
     * 蓝牙连接
     */
    fun connectBluetooth(address: String, isRxtBle: Boolean) {
        // Any existing link to the same address is dropped first so the connect call starts fresh.
        SLog.slogD("开始蓝牙连接$address")
        isGoToWifiSetting = false
        if (BleManager.getInstance().allConnectedDevice.any { it.mac == address }) {
            //已经连接
            BleManager.getInstance().disconnectAllDevice()
        }
        // Callers on the password path show the connect dialog themselves before calling here, so
        // it is shown here only for other devices.
        if (!isRxtBle) {
            showConnectDialog(R.string.send_bluetooth_instruction)
        }
        // A connect failure shows a toast and dismisses the connect dialog, which also runs its
        // BLE teardown listener.
        BleManager.getInstance()
            .connect(address, object : BleGattCallback() {
                override fun onStartConnect() {}
                override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                    Toast.makeText(
                        requireContext(),
                        R.string.connect_bluetooth_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                    dismissConnectDialog()
                    SLog.slogD("蓝牙连接失败原因$exception")
                }

                override fun onConnectSuccess(
                    bleDevice: BleDevice,
                    gatt: BluetoothGatt,
                    status: Int
                ) {
                    SLog.slogD("蓝牙连接成功" + bleDevice.mac + "  " + bleDevice.name)
                    // Password-path devices subscribe to notifications on the G_CAME_PRO service
                    // and hand replies to ConnectNotifyCallback; other devices write the
                    // "BT_Key_On" bytes and let ConnectWriteCallback carry on.
                    if (isRxtBle) {
                        RxtBleUtils.getInstance().clear()
                        //发送dn ON
                        BleManager.getInstance()
                            .notify(
                                bleDevice,
                                SERVICE_CLASS_UUIDS_G_CAME_PRO,
                                "0000ffe4-0000-1000-8000-00805f9b34fb",
                                ConnectNotifyCallback(bleDevice, RxtBleUtils.msg, this@ConnectFragment, isRxtBle)
                            )
                    } else {
                        BleManager.getInstance()
                            .write(
                                bleDevice,
                                BLUETOOTH_SERVICE_UUID,
                                BLUETOOTH_WRITE_UUID,
                                "BT_Key_On".toByteArray(),
                                false,
                                ConnectWriteCallback("BT_Key_On", this@ConnectFragment, bleDevice, isRxtBle)
                            )
                    }
                }

                override fun onDisConnected(
                    isActiveDisConnected: Boolean,
                    bleDevice: BleDevice,
                    gatt: BluetoothGatt,
                    status: Int
                ) {
                    // Disconnects started on this side, or after RxtBleUtils reports isBackAPOk,
                    // are expected and not reported as interruptions.
                    if (isActiveDisConnected || RxtBleUtils.getInstance().isBackAPOk()) {
                        return
                    }
                    Toast.makeText(requireContext(), R.string.connect_interrupt, Toast.LENGTH_SHORT)
                        .show()
                    SLog.slogD("蓝牙中断")
                    dismissConnectDialog()
                }
            })
    }

    /**
     * Shows the low-battery notice and ends the attempt by dismissing the connect dialog.
     */
    fun onLowBatteryDialog(){
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.text_low_battery)
            .setPositiveButton(R.string.confirm){_,_ ->
            }
            .show()
        dismissConnectDialog()
    }

    fun showSupportDialog(msgId: Int = R.string.text_not_support_mode) {
        // A "connected by other" message while the phone is already on the camera's access point
        // is not shown; the 500 path of delayConnect is tried instead.
        if (
            msgId == R.string.text_not_support_connected_by_other &&
            viewModel.isCameraAP(requireContext())
        ) {
            delayConnect("", 500)
            return
        }
        AlertDialog.Builder(requireContext())
            .setMessage(msgId)
            .setPositiveButton(R.string.confirm) { _, _ -> }
            .show()
        dismissConnectDialog()
    }

    /**
     * Reopens the password dialog for the same device so the user can enter it again.
     */
    fun onPSWErrorRetry(macAddress: String) {
        showPSWDialog(macAddress)
    }

    /**
     * Each call creates a new dialog and replaces connectDialog.
     */
    private fun showConnectDialog(msgId: Int = R.string.connecting) {
        isStopConnecting = false
        val deviceDialog =
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_progress_view, null)
        deviceDialog.findViewById<TextView>(R.id.viewProgressText)
            .setText(msgId)
        // Cancel disconnects all devices, destroys BleManager, marks the attempt stopped and
        // cancels connectWifiJob, and the dismiss listener then runs the same steps again.
        connectDialog = AlertDialog.Builder(requireContext())
            .setCancelable(false)
            .setView(deviceDialog)
            .setPositiveButton(getString(R.string.text_cancel)) { dialog, which ->
                dialog.dismiss()
                BleManager.getInstance().disconnectAllDevice()
                BleManager.getInstance().destroy()
                isStopConnecting = true
                connectWifiJob?.cancel()
            }
            .show()
        // Every dismissal runs this teardown, including dismissConnectDialog calls on success
        // paths such as realConnect.
        connectDialog?.setOnDismissListener {
            BleManager.getInstance().disconnectAllDevice()
            BleManager.getInstance().destroy()
            isStopConnecting = true
            connectWifiJob?.cancel()
        }
    }

    /**
     * Dismissing here always runs the BLE teardown set up in showConnectDialog.
     */
    fun dismissConnectDialog() {
        connectDialog?.dismiss()
    }

    /**
     * The dialog can only be closed by its buttons because it is not cancelable.
     */
    fun showPSWDialog(address: String) {
        val deviceDialog =
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_input_psw, null)
        val alertDialog = AlertDialog.Builder(requireContext())
            .setView(deviceDialog)
            .setCancelable(false)
            .show()

        val viewInput = deviceDialog.findViewById<EditText>(R.id.viewInput)

        deviceDialog.findViewById<MaterialButton>(R.id.viewCancel)
            .setOnClickListener {
                alertDialog.dismiss()
            }
        deviceDialog.findViewById<MaterialButton>(R.id.viewConfirm)
            .setOnClickListener {
                // An empty password keeps the dialog open with a toast; a non-empty one is saved,
                // the connect dialog is shown and the password-path BLE connection starts.
                if (viewInput.text.toString().isNotEmpty()) {
                    alertDialog.dismiss()
                    viewModel.savePSW(address, viewInput.text.toString())
                    showConnectDialog()
                    connectBluetooth(address, true)
                } else {
                    Toast.makeText(
                        requireContext(),
                        R.string.text_psw_not_empty, Toast.LENGTH_SHORT
                    ).show()
                }
                // The soft keyboard is hidden after either outcome.
                hideSoftInput()
            }
    }

    /**
     * 判断定位服务（GPS或网络定位）是否打开
     *
     * @return true 表示开启
     */
    private fun isLocationEnable(): Boolean {
        // Returns true when either the GPS or the network location provider is enabled.
        var result = false
        val locationManager: LocationManager =
            context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        result = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
        return result
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment reaches the
     * resumed state.
     */
    inner class ViewPagerAdapter(
        val context: Context,
        fm: FragmentManager
    ) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {


        /**
         * Each page gets its position and this fragment.
         */
        override fun getItem(position: Int): Fragment = VideoPageFragment(position, this@ConnectFragment)

        override fun getCount(): Int = 1
    }

    // 设置触屏事件监听
    private fun setViewPagerTouchListener() {
        // Touches pause the carousel while the user holds the pager and resume it on lift, unless
        // a video is playing.
        mVideoPage.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // 用户触摸，如果当前不是播放视频状态直接停止任务
                    if (!isPlayingVideo) {
                        killDelayedTask()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // 持续触摸，如果当前不是播放视频状态直接停止任务
                    if (!isPlayingVideo) {
                        killDelayedTask()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // 用户抬起，如果当前不是播放视频状态再执行轮播任务
                    if (!isPlayingVideo) {
                        executeDelayedTask()
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the pager still handles swipes
            // itself.
            false
        }
    }

    // 页面切换方法
    private fun showNextPage() {
        // Wraps from page 2 back to 0: 0 becomes 1, 1 becomes 2, 2 becomes 0.
        mVideoPage.currentItem = if (mVideoPage.currentItem == 2) {
            0
        } else {
            mVideoPage.currentItem + 1
        }
    }

    private fun executeDelayedTask() {
    }

    private fun killDelayedTask() {
    }

    /**
     * Implemented by the host to move on once the camera connection and addDevice have finished.
     */
    interface ConnectPresenter {
        fun onConnectSuccess()
    }

    companion object {
        const val BLUETOOTH_SERVICE_UUID = "0000ff00-0000-1000-8000-00805f9b34fb"
        const val BLUETOOTH_WRITE_UUID = "0000ff01-0000-1000-8000-00805f9b34fb"
        /**
         * The request codes tell the activity results apart in onActivityResult.
         */
        const val REQUEST_ENABLE_BT = 1234
        const val REQUEST_SCAN_CODE = 4345
        const val REQUEST_SET_WIFI = 4343
        const val REQUEST_TWO_SET_WIFI = 4321
        const val SERVICE_CLASS_UUIDS_RXT = "f43ad98d-3c98-455a-99ab-6e6e958e3529"
        const val SERVICE_CLASS_UUIDS_G_CAME_PRO = "0000ffe0-0000-1000-8000-00805f9b34fb"
        const val SERVICE_CLASS_UUIDS_TAG = "Complete List of 128-bit Service Class UUIDs"
    }

}
