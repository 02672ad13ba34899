/*
 * Shows a dialog listing saved cameras and drives the connection to one of them: Bluetooth first,
 * then the camera's Wi-Fi access point, then the camera session. A row tap goes to searchWifi,
 * which marks the row Connecting and opens a BLE link in connectBluetooth. On that link the code
 * either writes a command or subscribes to notifications. Internal methods such as
 * directConnectWifi, searchWifiToConnect and toConnectWifi scan for and join the network whose
 * SSID equals the selected device's name. Once joined, delayConnect posts into a MergeLiveData
 * source, and the merged observer triggers realConnect, which polls until the phone is on the
 * camera AP and then runs onWifiConnected with up to five retries. State shared across these steps
 * lives in currentDevice, isConnecting, isRXTBle, isShow and the main-thread handler, whose
 * pending runnables are cleared before each new attempt and on dismiss.
 */
package com.renvofen.jlcam.ui.widget

import android.app.Dialog
import android.bluetooth.BluetoothGatt
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.wifi.ScanResult
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.drameria.loglib.SLog
import com.orhanobut.hawk.Hawk
import com.renvofen.jlcam.MainActivity
import com.renvofen.jlcam.R
import com.renvofen.jlcam.adapter.DeviceBean
import com.renvofen.jlcam.adapter.DeviceListAdapter
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.app.MergeLiveData
import com.renvofen.jlcam.ble.RxtBleUtils
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ex.WifiStatusObserver
import com.renvofen.jlcam.ex.WifiTools
import com.renvofen.jlcam.ex.getDeviceBrand
import com.renvofen.jlcam.ex.logD

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.LazyThreadSafetyMode

/**
 * Lifecycle hooks keep isShow in step with visibility: showDialog and onResume set it, hideDialog
 * and onStop clear it, and the connect paths check it before touching the activity.
 */
class DeviceListDialog : DialogFragment() {
    internal var isShow = false
    /**
     * Backing list handed to DeviceListAdapter in initListener; rows are then filled from stored
     * data by getDeviceList.
     */
    private val deviceList: MutableList<DeviceBean> = ArrayList()
    /**
     * Run by the add-camera button before the dialog closes; null until setOnClickListener is
     * called.
     */
    private var nextTakePhotoCallback: OnClickListener? = null
    private var mScreenHeight = 0
    private var mScreenWidth = 0
    private var mScreenDensity = 0f
    private lateinit var contentView: View
    internal lateinit var adapter: DeviceListAdapter
    private lateinit var recycleCamera: RecyclerView
    private lateinit var viewAddCamera: TextView
    private lateinit var viewTrips: TextView
    private lateinit var viewBack: TextView
    private lateinit var pbLoading: ProgressBarView
    /**
     * Device whose Wi-Fi network is being sought; set by searchWifi or directConnectWifi and read
     * by the SSID filter, the timeouts and onActivityResult.
     */
    internal var currentDevice: DeviceBean? = null
    internal var failedDialog: AlertDialog? = null
    /**
     * Chooses between the write path and the notify path after Bluetooth connects, and is passed
     * to the camera session setup in onWifiConnected.
     */
    internal var isRXTBle = false
    /**
     * Counts retries of onWifiConnected; a fresh call resets it to zero.
     */
    private var retryCount = 0
    /**
     * LazyThreadSafetyMode.NONE skips synchronization, which holds only while every first access
     * comes from one thread, such as the main thread.
     */
    internal val viewModel by lazy(LazyThreadSafetyMode.NONE) { DeviceListViewModel(this) }
    private val job = Job()
    /**
     * Coroutines launched here run on the main dispatcher and stop when onDestroy cancels job.
     */
    internal val mainScope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Carries the scan delay and timeout runnables; several paths call
     * removeCallbacksAndMessages(null), which drops every pending runnable, not just a single
     * timeout.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Merges the signals posted by delayConnect into one Boolean stream observed in initListener.
     */
    private val mergeLiveData = MergeLiveData()

    /**
     * Cancelling job stops every coroutine in mainScope, including pending onConnectFailed work.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    fun setOnClickListener(cancelListener: OnClickListener) {
        Log.d("112121->", "setOnCancelListener方法")
        nextTakePhotoCallback = cancelListener
    }

    /**
     * Builds a plain Dialog around dialog_device_list, centred with a dimmed backdrop, cancellable
     * by Back but not by outside touches.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        contentView = View.inflate(requireContext(), R.layout.dialog_device_list, null)
        // Must run before getDeviceList, since it assigns the lateinit adapter and pbLoading views
        // that getDeviceList uses.
        initListener()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)
        val mDisplay = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(mDisplay)
        mScreenDensity = mDisplay.density
        mScreenHeight = mDisplay.heightPixels
        mScreenWidth = mDisplay.widthPixels
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(ColorDrawable(resources.getColor(android.R.color.transparent)))
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val layoutParams = dialogWindow.attributes
            layoutParams.gravity = Gravity.CENTER
            // Integer sizing: on a 1080 x 2340 screen the window is 1080*4/5 = 864 px wide and
            // 2340*1/2 = 1170 px tall.
            layoutParams.width = (mScreenWidth * 4 / 5).toInt()
            layoutParams.height = (mScreenHeight * 1 / 2).toInt()
            dialogWindow.attributes = layoutParams
        }
        getDeviceList()
        return dialog
    }

    /**
     * Loads the saved device list from Hawk into the adapter and hides the spinner on both success
     * and failure.
     */
    private fun getDeviceList() {
        try {
            // After an app version change the stored list is dropped and the stored version
            // updated, so the deletion happens once per new version.
            if (AppContext.get()!!.isNewAppVersion()) {
                Hawk.delete("deviceList")
                AppContext.get()!!.updateAppVersionCode()
            }
            val deviceList: MutableList<DeviceBean> = Hawk.get("deviceList", ArrayList())
            adapter.addAll(deviceList)
            pbLoading.visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
            Hawk.delete("deviceList")
            adapter.addAll(ArrayList())
            pbLoading.visibility = View.GONE
        }
    }

    /**
     * Set while onWifiConnected is waiting on the camera session, so realConnect does not start a
     * second one.
     */
    private var isConnecting = false
    /**
     * Binds views and the adapter, then wires row taps, deletion, the two buttons, Wi-Fi
     * availability events and the merged connection signal.
     */
    private fun initListener() {
        recycleCamera = contentView.findViewById(R.id.recyclerCamera)
        viewAddCamera = contentView.findViewById(R.id.viewAddCamera)
        viewTrips = contentView.findViewById(R.id.viewTrips)
        viewBack = contentView.findViewById(R.id.viewBack)
        pbLoading = contentView.findViewById(R.id.pb_loading)
        adapter = DeviceListAdapter(deviceList)
        recycleCamera.setLayoutManager(LinearLayoutManager(context))
        recycleCamera.setAdapter(adapter)
        adapter.setOnItemClick(object : DeviceListAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Each tap starts clean: the busy flag is reset and earlier wifiConnected signals
                // are cleared before a new attempt.
                isConnecting = false
                mergeLiveData.clearMergeLiveData("wifiConnected")
                isRXTBle = adapter.list.get(position).isRxtBle
                // If the phone is already on the camera's access point, the Bluetooth and scan
                // steps are skipped and the tap is handed to viewModel.check with an
                // ItemClickCallback for this row.
                if (viewModel.isCameraAP(requireContext())) {
                    viewModel.check(ItemClickCallback(this@DeviceListDialog, position))
                } else {
                    searchWifi(position, adapter.list.get(position).bleMacAddress, isRXTBle)
                }
            }

            override fun onDelete(view: View?, position: Int) {
                // A row that is mid-connection cannot be deleted.
                if (adapter.getIndex(position).connectStatus == DeviceBean.ConnectStatus.Connecting) return
                AlertDialog.Builder(requireContext())
                    .setMessage(R.string.text_delete_device_trips)
                    .setPositiveButton(R.string.confirm) { dialog: DialogInterface?, which: Int ->
                        adapter.remove(position)
                        // Removing the last saved device closes the dialog, as there is nothing
                        // left to pick.
                        if (adapter.list.isEmpty()) hideDialog()
                    }
                    .setNegativeButton(R.string.text_cancel) { dialog: DialogInterface?, which: Int -> }
                    .show()
            }
        })
        viewAddCamera.setOnClickListener { v: View? ->
            if (nextTakePhotoCallback != null) nextTakePhotoCallback!!.onClick()
            hideDialog()
        }
        viewBack.setOnClickListener { v: View? -> hideDialog() }
        WifiStatusObserver.getInstance()
            .addObserver(this, object : WifiStatusObserver.OnWifiStatusChangeListener {
                override fun onWifiLost(visible: Boolean) {
                    println("123->   DeviceList  onWifiLost visible=$visible")
                }

                override fun onAvailable(visible: Boolean) {
                    println("123->   DeviceList  onAvailable visible=$visible")
                    // When a network becomes available and it is the camera's access point,
                    // delayConnect is called with 500, which selects merge source 1.
                    if (visible && viewModel.isCameraAP(requireContext())) {
                        delayConnect("", false, 500)
                    }
                }
            })
        // Registers the wifiConnected merge; delayConnect later fetches its sources by index 0 and
        // 1.
        mergeLiveData.addLiveDataSource("wifiConnected", 2)
        var time: Long = 0
        // time lives in this closure and is shared by all emissions, which is what throttles
        // reconnects.
        mergeLiveData.observe(this) { result: Boolean ->
            println("============mergeLiveData result=$result")
            // A true result starts realConnect at most once per 3 s: with time at 5000 ms, a true
            // at 10000 ms passes (5000 > 3000) and sets time to 10000, while another true at 12000
            // ms is dropped (2000 ms).
            if (result && (System.currentTimeMillis() - time) > 3000) {
                time = System.currentTimeMillis()
                realConnect()
            }
        }
    }

    /**
     * Polls for the moment a camera session can start: 1 s after each call it checks the flags and
     * the access point, and if any check fails it schedules itself again 3 s later, repeating
     * until the checks pass.
     */
    private fun realConnect() {
        viewModel.postDelayed({
            val isCameraAP = viewModel.isCameraAP(requireContext())
            logD("delayConnect isConnecting=$isConnecting  isCameraAP=$isCameraAP")
            // Needs no session already in progress, the dialog visible and the phone on the camera
            // AP; otherwise it tries again.
            if (!isConnecting && isShow && isCameraAP) {
                onWifiConnected()
            } else {
                viewModel.postDelayed({ realConnect() }, 3000L)
            }
        }, 1000L)
    }

    /**
     * Only delayTime is read here: 500 selects merge source 1, and any other value, including the
     * 6000 default, selects source 0. The current time is posted so each call carries a new value,
     * and no waiting happens in this method.
     */
    private fun delayConnect(bleAddress: String, isRxtBle: Boolean = false, delayTime: Long = 6000L) {
        if (delayTime == 500L) {
            val liveDataSource: MutableLiveData<Long>? = mergeLiveData.getLiveDataSource("wifiConnected", 1)
            liveDataSource?.postValue(System.currentTimeMillis())
        } else {
            val liveDataSource: MutableLiveData<Long>? = mergeLiveData.getLiveDataSource("wifiConnected", 0)
            liveDataSource?.postValue(System.currentTimeMillis())
        }
    }

    /**
     * Opens the camera session over the joined network and retries on failure.
     */
    internal fun onWifiConnected(isRetry: Boolean = false) {
        // Only a fresh call resets the counter, so the retries below keep counting.
        if (!isRetry) retryCount = 0
        isConnecting = true
        println("123->   onWifiConnected")
        viewModel.connectionCamera("Setup", isRXTBle) { s: Boolean ->
            isConnecting = false
            if (s) {
                // Success only finishes while the dialog is still shown; the dialog closes and the
                // host, cast to MainActivity, is told.
                if (isShow) {
                    println("123->   deviceList onConnectSuccess ")
                    hideDialog()
                    (requireActivity() as MainActivity).onConnectSuccess()
                }
            } else {
                // After a fresh start, failures at counts 0 to 4 each trigger a retry and the
                // failure at count 5 gives up, so at most six attempts run before the send-command
                // error.
                if (retryCount < 5) {
                    retryCount++
                    onWifiConnected(true)
                } else {
                    onConnectFailed(R.string.send_command_failed)
                }
            }
        }
    }

    /**
     * Resets the row and buttons to the disconnected state.
     */
    private fun onConnectStatusFailed() {
        onStopConnecting()
    }

    /**
     * ConnectFailedTask resets the UI, then strId -1 offers the Wi-Fi settings and any other id is
     * shown as a toast. The work runs in mainScope, so it is cancelled once the fragment is
     * destroyed.
     */
    fun onConnectFailed(strId: Int = -1) {
        println("123-> connectByP2P onConnectFailed")
        mainScope.launch {
            //切回主线程刷新界面
            withContext(Dispatchers.Main) {
                ConnectFailedTask(this@DeviceListDialog, strId).execute()
            }
        }
    }

    /**
     * Hides the add button, shows the tips text and marks the row for bleAddress as Connecting.
     */
    internal fun onConnecting(bleAddress: String) {
        viewAddCamera.visibility = View.GONE
        viewTrips.visibility = View.VISIBLE
        adapter.refreshStatus(requireContext(), bleAddress, DeviceBean.ConnectStatus.Connecting)
    }

    /**
     * Reverses onConnecting, restoring the buttons and applying status through the adapter's
     * address-less refreshStatus.
     */
    internal fun onStopConnecting(status: DeviceBean.ConnectStatus = DeviceBean.ConnectStatus.Disconnected) {
        viewAddCamera.visibility = View.VISIBLE
        viewTrips.visibility = View.GONE
        adapter.refreshStatus(status)
    }

    /**
     * The flag blocks a second show while the dialog is already up; the fragment tag is fixed.
     */
    fun showDialog(fragmentManager: FragmentManager) {
        if (!isShow) {
            show(fragmentManager, "TAG")
            isShow = true
        }
    }

    fun hideDialog() {
        dismiss()
        isShow = false
    }

    /**
     * Tears down everything a connection attempt may have started: the scan, the connect callback
     * registered under the deviceList key in toConnectWifi, pending handler runnables and all BLE
     * links. Errors are swallowed so super.onDismiss still runs.
     */
    override fun onDismiss(dialog: DialogInterface) {
        try {
            WifiTools.getInstance().stopScantWifi()
            WifiTools.getInstance().removeConnectBack("deviceList")
            handler.removeCallbacksAndMessages(null)
            BleManager.getInstance().disconnectAllDevice()
            BleManager.getInstance().destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDismiss(dialog)
    }

    override fun onResume() {
        super.onResume()
        isShow = true
    }

    override fun onStop() {
        super.onStop()
        isShow = false
    }

    /**
     * Handles the return from system Wi-Fi settings opened by toConnectWifi with REQUEST_SET_WIFI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SET_WIFI) {
            //Wifi设置页返回，开始进行连接
            println("123->  requestCode == REQUEST_SET_WIFI")
            // On the camera AP the current row is marked Connecting and a fresh session attempt
            // starts; on any other network the attempt is abandoned.
            if (viewModel.isCameraAP(requireContext())) {
                currentDevice?.bleMacAddress?.let {
                    adapter.refreshStatus(requireContext(), it, DeviceBean.ConnectStatus.Connecting)
                }
                onWifiConnected()
            } else {
                onConnectStatusFailed()
            }
        }
    }

    /**
     * 连接周边设备
     *
     * @param position 适配器key
     */
    internal fun searchWifi(position: Int = -1, bleAddress: String = "", isRxtBle: Boolean = false) {
        // Starts the Bluetooth stage for a device, after dropping any existing BLE links.
        try {
            BleManager.getInstance().disconnectAllDevice()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Proceeds when this row is idle and no other row is busy. Otherwise a list tap (position
        // set) always stops, while an address-only call stops only if another device is busy, so
        // it can resume a row already Connecting.
        if (adapter.getConnectStatus(bleAddress) == DeviceBean.ConnectStatus.Disconnected
            && !adapter.hasOtherDeviceConnecting(bleAddress)
        ) {
            adapter.refreshStatus(
                requireContext(),
                bleAddress,
                DeviceBean.ConnectStatus.Connecting
            )
            onConnecting(bleAddress)
        } else {
            if (position == -1) {
                if (adapter.hasOtherDeviceConnecting(bleAddress)) {
                    return
                }
            } else {
                return
            }
        }
        // Wi-Fi must be on: the user is sent to system settings under request code 10013, and the
        // row is set back to Disconnected before returning.
        if (!WifiTools.getInstance().wifiManager.isWifiEnabled) {
            Toast.makeText(requireContext(), R.string.text_open_wifi, Toast.LENGTH_SHORT).show()
            startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 10013)
            adapter.refreshStatus(
                requireContext(),
                bleAddress,
                DeviceBean.ConnectStatus.Disconnected
            )
            return
        }
        // With Bluetooth off, enabling is requested, the attempt ends and the UI returns to idle.
        if (!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
            onStopConnecting()
            return
        }
        // Drops runnables left by a previous attempt before starting a new one.
        handler.removeCallbacksAndMessages(null)
        //列表内点击，重新连接
        currentDevice = if (position != -1) {
            adapter.list[position]
        } else adapter.getItemByBleAddress(bleAddress)
        connectBluetooth(bleAddress, isRxtBle)
    }

    /**
     * Fallback when no camera network was joined: resets a row still Connecting, clears pending
     * runnables, calls disconnectP2PNetwork on Android 10 and later, and asks the user to wait.
     */
    private val connectWifiTimeOutRunnable = Runnable {
        if (!viewModel.isCameraAP(requireContext())) {
            currentDevice?.run {
                if (adapter.getConnectStatus(this.bleMacAddress) == DeviceBean.ConnectStatus.Connecting) {
                    adapter.refreshStatus(
                        requireContext(),
                        this.bleMacAddress,
                        DeviceBean.ConnectStatus.Disconnected
                    )
                }
                handler.removeCallbacksAndMessages(null)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiTools.getInstance()
                .disconnectP2PNetwork()
            AlertDialog.Builder((requireActivity())).setMessage(R.string.text_need_wait_30_s)
                .setNegativeButton(
                    R.string.confirm
                ) { dialog: DialogInterface?, which: Int -> }
                .show()
        }
    }

    /**
     * Receives scan results and keeps those whose SSID equals the current device's name; with no
     * match nothing is done here and the pending search timeout stays armed.
     */
    internal fun searchWifiToConnect(
        scanResults: List<ScanResult>,
        bleAddress: String,
        isRxtBle: Boolean = false
    ) {
        Log.d("123->", "onReceive scanResults=$scanResults")
        val resultList = ArrayList<ScanResult>()
        scanResults.forEach { scanResult: ScanResult ->
            if (scanResult.SSID == currentDevice?.name) {
                resultList.add(scanResult)
            }
        }
        println("123->  filterList=$resultList")
        if (resultList.isNotEmpty()) {
            //停止扫描
            WifiTools.getInstance().stopScantWifi()
            // A match cancels the search timeout armed in directConnectWifi.
            handler.removeCallbacks(connectTimeOutRunnable)

            // Devices with isRxtBle set join at once; others wait 1 s through the view model
            // before joining the first match.
            if (isRxtBle) {
                toConnectWifi(resultList.first().SSID, bleAddress, isRxtBle)
            } else {
                viewModel.postDelayed({
                    toConnectWifi(resultList.first().SSID, bleAddress, isRxtBle)
                }, 1000L)
            }

        }
    }

    /**
     * Joins the camera network, using the password from WifiCamera.getWifiPSW for this SSID, by
     * one of three routes chosen by Android version and device brand.
     */
    private fun toConnectWifi(wifiSSID: String, bleAddress: String, isRxtBle: Boolean = false) {
        WifiTools.getInstance().wifiManager
        val wifiPSW = WifiCamera.getWifiPSW(wifiSSID)
        SLog.slogD("toConnectWifi  wifiSSID=$wifiSSID   wifiPsw=***   getDeviceBrand()=\${getDeviceBrand()")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later with this brand, the join is left to the user in system
            // settings and reported back through onActivityResult; it is skipped when the dialog
            // is not shown.
            if (getDeviceBrand() == "realme") {
                if (isShow) {
                    handler.post {
                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                        intent.putExtra("bleMacAddress", bleAddress)
                        startActivityForResult(intent, REQUEST_SET_WIFI)
                    }
                }
            } else {
                // Other Android 10+ devices use connectByP2P under the deviceList key that
                // onDismiss removes; success feeds merge source 0 through delayConnect's default,
                // and failure ends in onConnectFailed with -1.
                WifiTools.getInstance().connectByP2P(
                    wifiSSID,
                    wifiPSW,
                    "deviceList",
                    { isSuccess: Boolean ->

                        if (!isSuccess) {
                            println("123-> connectByP2P  result=$isSuccess")
                            onConnectFailed()
                        } else {
                            delayConnect(bleAddress, isRxtBle)
                        }
                    },
                    RealConnectCheck(this))
            }
        } else {
            // Below Android 10, connectByConfig joins using currentDevice's name, or an empty SSID
            // if no device is set.
            logD("connectByConfig   ssid=" + currentDevice?.name + "  password=***")
            WifiTools.getInstance()
                .connectByConfig(currentDevice?.name ?: "", wifiPSW) { suc: Boolean ->
                    if (!suc) {
                        onConnectFailed()
                    } else {
                        delayConnect(bleAddress, isRxtBle)
                    }
                }
        }
    }

    //直接连接wifi
    internal fun directConnectWifi(
        bleAddress: String = "",
        searchTime: Long = 60000,
        scanDelay: Long = 20000L,
        isRxtBle: Boolean = false
    ) {
        // Skips Bluetooth and goes straight to Wi-Fi; unlike searchWifi it continues even when the
        // row could not be marked Connecting.
        if (adapter.getConnectStatus(bleAddress) == DeviceBean.ConnectStatus.Disconnected
            && !adapter.hasOtherDeviceConnecting(bleAddress)
        ) {
            adapter.refreshStatus(
                requireContext(),
                bleAddress,
                DeviceBean.ConnectStatus.Connecting
            )
        }
        // Clears earlier runnables, then waits scanDelay before acting: with the defaults a scan
        // starts after 20 s and its timeout fires 60 s later, 80 s after this call, unless a match
        // cancels it.
        handler.removeCallbacksAndMessages(null)
        currentDevice = adapter.getItemByBleAddress(bleAddress)
        handler.postDelayed({
            // Devices with isRxtBle set join by name without scanning, so no search timeout is
            // armed for them.
            if (isRxtBle) {
                toConnectWifi(currentDevice?.name ?: "", bleAddress, isRxtBle)
            } else {
                handler.postDelayed(connectTimeOutRunnable, searchTime)
                WifiTools.getInstance()
                    .startScantWifi(callBack = SearchWifiCallback(this, bleAddress, isRxtBle))
            }
        }, scanDelay)
    }

    /**
     * Ends a search that found nothing: warns when not on the camera AP, resets a row still
     * Connecting, stops the scan and clears all pending runnables.
     */
    private val connectTimeOutRunnable = Runnable {
        if (!viewModel.isCameraAP(requireContext())) {
            Toast.makeText(requireContext(), R.string.text_no_device, Toast.LENGTH_SHORT).show()
        }
        currentDevice?.run {
            if (adapter.getConnectStatus(this.bleMacAddress) == DeviceBean.ConnectStatus.Connecting) {
                adapter.refreshStatus(
                    requireContext(),
                    this.bleMacAddress,
                    DeviceBean.ConnectStatus.Disconnected
                )
            }
            WifiTools.getInstance().stopScantWifi()
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Opens a BLE link to address; the result callbacks decide the next step.
     */
    private fun connectBluetooth(address: String, isRxtBle: Boolean = false) {
        SLog.slogD(" 开始蓝牙连接$address")
        val devices = BleManager.getInstance().allConnectedDevice
        // An existing link to the same address is dropped before connecting again.
        if (devices.any { it.mac == address }) {
            BleManager.getInstance().disconnectAllDevice()
        }
        BleManager.getInstance()
            .connect(address, object : BleGattCallback() {
                override fun onStartConnect() {
                }

                // A failed link releases BleManager and shows the Bluetooth error through
                // onConnectFailed.
                override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                    SLog.slogD("蓝牙连接失败原因" + exception.toString())
                    println(" 蓝牙连接失败原因" + exception.toString())
                    BleManager.getInstance().disconnectAllDevice()
                    BleManager.getInstance().destroy()
                    onConnectFailed(R.string.connect_bluetooth_failed)
                }

                override fun onConnectSuccess(
                    bleDevice: BleDevice,
                    gatt: BluetoothGatt,
                    status: Int
                ) {
                    println(" 蓝牙连接成功" + bleDevice.mac + "  " + bleDevice.name)

                    SLog.slogD("蓝牙连接成功")
                    // Without isRxtBle, the UTF-8 bytes of BT_Key_On are written to one fixed
                    // service and characteristic, with WifiOpenWriteCallback handling the outcome.
                    // Otherwise RxtBleUtils state is cleared and notifications are enabled on a
                    // different pair, with the command handed to WifiOpenNotifyCallback.
                    if (!isRxtBle) {
                        BleManager.getInstance().write(
                            bleDevice,
                            "0000ff00-0000-1000-8000-00805f9b34fb",
                            "0000ff01-0000-1000-8000-00805f9b34fb",
                            "BT_Key_On".toByteArray(),
                            WifiOpenWriteCallback(this@DeviceListDialog, bleDevice)
                        )
                    } else {
                        RxtBleUtils.getInstance().clear()
                        val command = "BT_Key_On"
                        BleManager.getInstance().notify(
                            bleDevice,
                            "0000ffe0-0000-1000-8000-00805f9b34fb",
                            "0000ffe4-0000-1000-8000-00805f9b34fb",
                            WifiOpenNotifyCallback(bleDevice, command, this@DeviceListDialog)
                        )
                    }

                }

                override fun onDisConnected(
                    isActiveDisConnected: Boolean,
                    device: BleDevice,
                    gatt: BluetoothGatt,
                    status: Int
                ) {
                    // Every disconnect releases BleManager, whatever its cause.
                    BleManager.getInstance().disconnectAllDevice()
                    BleManager.getInstance().destroy()
                    // Links closed by this app, or any drop once RxtBleUtils reports isBackAPOk,
                    // end silently; any other drop shows an interruption toast and resets the UI.
                    if (!isActiveDisConnected && !RxtBleUtils.getInstance().isBackAPOk()) {
                        Toast.makeText(
                            requireContext(),
                            R.string.connect_interrupt, Toast.LENGTH_SHORT
                        ).show()
                        SLog.slogD("蓝牙中断")
                        onStopConnecting()
                    }
                }

            })
    }

    /**
     * Shows the low-battery notice and resets the UI.
     */
    internal fun onShowLowBattery() {
        AlertDialog.Builder(requireContext()).setMessage(R.string.text_low_battery)
            .setPositiveButton(
                R.string.confirm
            ) { dialog: DialogInterface?, which: Int -> }.show()
        onStopConnecting()
    }

    /**
     * Shows msgId and resets the UI, except in the one case below.
     */
    internal fun showSupportDialog(msgId: Int = R.string.text_not_support_mode) {
        // If the message is text_not_support_connected_by_other while the phone is already on the
        // camera AP, the row is marked Connected and the session attempt starts instead of a
        // dialog.
        if (msgId == R.string.text_not_support_connected_by_other && viewModel.isCameraAP(
                requireContext()
            )
        ) {
            onStopConnecting(DeviceBean.ConnectStatus.Connected)
            onWifiConnected()
            return
        }
        AlertDialog.Builder(requireContext()).setMessage(msgId)
            .setPositiveButton(
                R.string.confirm
            ) { dialog: DialogInterface?, which: Int -> }.show()
        onStopConnecting()
    }

    /**
     * Shows the BLE back timeout notice and resets the UI.
     */
    internal fun showBackTimeOut() {
        AlertDialog.Builder(requireContext()).setMessage(R.string.text_ble_back_time_out)
            .setPositiveButton(
                R.string.confirm
            ) { dialog: DialogInterface?, which: Int -> }.show()
        onStopConnecting()
    }

    /**
     * Callback for the add-camera button, set through setOnClickListener.
     */
    interface OnClickListener {
        fun onClick()
    }

    companion object {
        /**
         * Request code for the settings screen opened in toConnectWifi, matched in
         * onActivityResult.
         */
        const val REQUEST_SET_WIFI = 5431
    }
}
