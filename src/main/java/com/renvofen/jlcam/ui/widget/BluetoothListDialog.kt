/*
 * Shows a centered dialog that scans for Bluetooth LE devices through FastBLE's BleManager and
 * lists those whose advertised name contains any of four camera name fragments, ignoring case.
 * Calling show() starts searchBluetooth, which waits on the main-thread coroutine scope until no
 * scan is running and nothing is connected, then starts a scan with no timeout and adds each new
 * matching device to the adapter. Tapping a row closes the dialog and passes that row's
 * BluetoothBean to OnOpenWifiListener. Every dismiss notifies OnCancelListener, stops scanning and
 * disconnects all devices. The isShow flag is set and cleared by showDialog, hideDialog, onResume
 * and onPause.
 */
package com.renvofen.jlcam.ui.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.scan.BleScanRuleConfig
import com.renvofen.jlcam.R
import com.renvofen.jlcam.adapter.BluetoothAdapter
import com.renvofen.jlcam.adapter.BluetoothBean
import com.renvofen.jlcam.ble.ScanRecordParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BluetoothListDialog : DialogFragment() {

    private var mContext: Activity?=null
    private var mScreenDensity: Float =0f
    private var mScreenHeight: Int =0
    private var mScreenWidth: Int =0
    private lateinit var contentView: View
    private lateinit var recycleBluetooth: RecyclerView
    private lateinit var tvCancel: TextView
    /**
     * Guards showDialog and hideDialog so that repeated calls neither show twice nor dismiss
     * twice.
     */
    private var isShow =false
    /**
     * Must be set through setOnOpenWifiListener before any row is tapped, or the click throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onOpenWifiListener: OnOpenWifiListener
    /**
     * The adapter is built on this list, and adapter.add appends scanned devices to it.
     */
    private val bluetoothList: MutableList<BluetoothBean> = mutableListOf()
    lateinit var adapter: BluetoothAdapter
    private var onCancelListener: OnCancelListener?=null
    private val job = Job()
    /**
     * Cancelling job in onDestroy stops any waiting loop or delay that searchBluetooth launched
     * here.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main+job)
    lateinit var pbLoading :ProgressBarView

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
    fun setOnOpenWifiListener(listener: OnOpenWifiListener) {
        this.onOpenWifiListener = listener
    }
    fun setOnCancelListener(onCancelListener: OnCancelListener) {
        Log.d("112121->","setOnCancelListener方法")
        this.onCancelListener = onCancelListener
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host context is not an Activity.
        mContext = context as Activity
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = context as Activity?
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        contentView = View.inflate(mContext, R.layout.dialog_bluetooth_list, null)
        // Must run after contentView is inflated, because it looks up the list, cancel button and
        // progress view inside it.
        initListener()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)
        val dm = DisplayMetrics()
        mContext!!.windowManager.defaultDisplay.getMetrics(dm)
        mScreenDensity = dm.density
        mScreenHeight = dm.heightPixels
        mScreenWidth = dm.widthPixels
        // Stops the back key from cancelling the dialog, so it is closed through the cancel button
        // or a row tap.
        this.isCancelable = false
        val dialogWindow = dialog.window
        dialogWindow?.let {
            it.setBackgroundDrawable(ColorDrawable(resources.getColor(android.R.color.transparent)))
            it.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val lp = it.attributes
            lp.gravity = Gravity.CENTER
            // Integer math: on a 1080 by 2340 screen the window is 1080*4/5 = 864 wide and 2340/2
            // = 1170 tall.
            lp.width = (mScreenWidth * 4 / 5)
            lp.height = (mScreenHeight * 1/2 )
           it.attributes = lp
        }
        return dialog
    }

    private fun initListener() {
        recycleBluetooth = contentView.findViewById(R.id.recycler_bluetooth)
        tvCancel = contentView.findViewById(R.id.bt_cancel)
        pbLoading = contentView.findViewById(R.id.pb_loading)
        adapter = BluetoothAdapter(bluetoothList)
        recycleBluetooth.layoutManager = LinearLayoutManager(context)
        recycleBluetooth.adapter = adapter
        adapter.setOnItemClick(object : BluetoothAdapter.OnItemClickListener{
            override fun onItemClick(view: View, position: Int) {
                // The dialog is closed first, so the listener runs after scanning is cancelled and
                // connected devices are disconnected.
                hideDialog()
                onOpenWifiListener.onOpenWifi(adapter.list[position])
            }
        })
        tvCancel.setOnClickListener {
            hideDialog()
        }
    }

    fun showDialog(fragmentManager: FragmentManager) {
        if (!isShow) {
            // The show override starts the search, and isShow is set at once so a second call
            // before onResume does nothing.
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

    /**
     * Runs for both the cancel button and row taps, so OnCancelListener is notified on each close.
     */
    override fun dismiss() {
        super.dismiss()
        onCancelListener?.apply {
            onCancel()
        }
        BleManager.getInstance().cancelScan()
        val allConnectedDevice = BleManager.getInstance().allConnectedDevice
        // Disconnects only when at least one device is connected.
        if(allConnectedDevice.isNotEmpty()){
            BleManager.getInstance().disconnectAllDevice()
        }
    }
    override fun onResume() {
        super.onResume()
        this.isShow = true
    }
    override fun onPause() {
        super.onPause()
        this.isShow = false
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        searchBluetooth()
    }

    fun searchBluetooth(){
        Log.d("123->", "BluetoothListDialog searchBluetooth")
        mainScope.launch {
            // Waits one second before checking the scanner state.
            delay(1000)
            // 等待扫描停止且没有已连接的设备
            while (true){
                if(BleManager.getInstance().scanSate == BleScanState.STATE_IDLE&&BleManager.getInstance().allConnectedDevice.isEmpty()){
                    break
                }
                Log.d("123->", "BluetoothListDialog 还未停止扫描")
                if(BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING){
                    BleManager.getInstance().cancelScan()

                }
                if(BleManager.getInstance().allConnectedDevice.isNotEmpty()){
                    BleManager.getInstance().disconnectAllDevice()
                }
                // Polls every 500 ms until the scanner is idle and nothing is connected, with no
                // limit on attempts.
                delay(500)
            }
            val bleScanRuleConfig = BleScanRuleConfig.Builder()
                .setAutoConnect(false)      // 连接时的autoConnect参数
                .setScanTimeOut(0)              // 扫描超时时间
                .build()

            // The rule applies to BleManager as a whole and is set again before every scan.
            BleManager.getInstance().initScanRule(bleScanRuleConfig)
            // Local to this search call, and set by onScanning or onScanFinished.
            var hasScanResult =false
            // 3秒钟后如果还是没有扫描到设备，重新触发一次搜索
            BleManager.getInstance().scan(object : BleScanCallback(){
                override fun onScanStarted(success: Boolean) {
                    pbLoading.visibility = View.VISIBLE
                    Log.d("123->", "BluetoothListDialog onScanStarted success=$success")
                    // If nothing has arrived after 3000 ms, searchBluetooth runs again, and its
                    // loop cancels this still-running scan before starting a new one; each empty
                    // retry schedules another.
                    Handler().postDelayed({
                        if (!hasScanResult){
                            // 如果没有扫描到设备,3秒钟后重新触发一次搜索
                            searchBluetooth()
                        }
                    }, 3000)

                }

                override fun onScanning(bleDevice: BleDevice?) {
                    println("123->  ${bleDevice?.name}\n${bleDevice?.mac}")
                    val uuids = bleDevice?.device?.uuids
                    println("123->  onScanning  uuids=${uuids}")
                    // Any device counts as a result, even one whose name doesn't match, so the
                    // retry is skipped.
                    hasScanResult =true
                    if (!TextUtils.isEmpty(bleDevice?.name)) {
                        if (bleDevice?.name?.contains("trail cam pro", true) == true||
                            bleDevice?.name?.contains("rxtble", true) == true||
                            bleDevice?.name?.contains("trailcam", true) == true||
                            bleDevice?.name?.contains("GcamPro", true) == true) {
                            pbLoading.visibility = View.GONE
                            // Devices are skipped by MAC if already listed, so repeated
                            // advertisements don't add duplicate rows.
                            if (!adapter.hasBlueDevice(bleDevice!!.mac)) {
                                var serviceUUIDS = ""
                                try {
                                    val scanRecord = ScanRecordParser.getAdvertisements(bleDevice.scanRecord)

                                    // Takes the text between the first and second "&&" of the
                                    // first entry naming the 128-bit service UUID list. If there
                                    // is no such entry, first throws. If there is no "&&", the
                                    // index throws. Both are caught, and serviceUUIDS stays empty.
                                    serviceUUIDS = scanRecord.first { !it.isNullOrEmpty() &&it.contains("Complete List of 128-bit Service Class UUIDs",true) }.split("&&")[1]

                                    println("123->  scanRecord=${scanRecord}")
                                    println("123->  scanRecord  serviceUUIDS=${serviceUUIDS}")
                                } catch (e: Exception) {
                                    e.printStackTrace()

                                }
                                // A null MAC is stored as an empty string.
                                adapter.add(BluetoothBean(bleDevice.name, bleDevice.mac ?: "", serviceUUIDS))
                            }
                        }
                    }
                }

                override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
                    // This method is called when scan finished.
                    hasScanResult =true
                    Log.d("123->", "scanResultList=${scanResultList}")
                }
            })
        }

    }

    interface OnOpenWifiListener {
        /**
         * Called with the tapped row's bean after the dialog has been dismissed.
         */
        fun onOpenWifi(bluetoothBean: BluetoothBean)

    }

    interface OnCancelListener {
        /**
         * Called from dismiss on every close, after the dialog is removed and before scanning is
         * cancelled.
         */
        fun onCancel()

    }
}
