/*
 * Runs the phone side of a text protocol over a BLE characteristic: notification chunks are
 * collected until the text ends with CRLF, and the keyword in the finished message decides the
 * reply. SSID, PSWD and PSWE messages fill connectWifiSSID and connectWifiPSW, with PSWE decoded
 * from a byte listing through PinCheckUtils. APOK ends the exchange by disconnecting and handing
 * MAC, SSID and password to the RxtBleListener. Replies go out through bleWriteBack or
 * bleIDWriteBack, and a write failure disconnects all devices before onWriteFailed. A main-thread
 * Handler runs an 18-second silence timeout that each chunk restarts, and the singleton also
 * offers a password dialog, per-device password storage and coroutine delay helpers.
 */
package com.renvofen.jlcam.ble

import android.content.Context
import android.net.wifi.ScanResult
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.drameria.loglib.SLog
import com.orhanobut.hawk.Hawk
import com.renvofen.jlcam.R
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.WifiHelper
import com.renvofen.library.PinCheckUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.LazyThreadSafetyMode

class RxtBleUtils private constructor(){

  companion object {
    /**
     * 蓝牙钥匙信息
     */
    const val msg = "BT_Key_On" //BT_Key_On
    const val BLUETOOTH_RXT_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb"
    const val BLUETOOTH_RXT_NOTIFY_UUID = "0000ffe4-0000-1000-8000-00805f9b34fb"
    const val BLUETOOTH_RXT_WRITE_UUID = "0000ffe9-0000-1000-8000-00805f9b34fb"

    /**
     * Created once under a lock, so every caller shares the same buffers, Wi-Fi fields and
     * listener.
     */
    val instance by lazy (mode=LazyThreadSafetyMode.SYNCHRONIZED) {
      RxtBleUtils()
    }
    @JvmName("sharedInstance") fun getInstance() = instance
  }

  /**
   * Callbacks raised by onReceiveBleData and the write helpers. onAPoK arrives on the main
   * dispatcher after the device has already been disconnected.
   */
  interface RxtBleListener{
    fun onPSWError()
    //电量过低
    fun onLowBattery()
    fun onOtherDeviceConnected()
    fun onNotSupportMode()
    fun onWriteFailed()
    /**
     * 此处返回成功后回调的参数
     * bleAddress表示蓝牙连接的mac地址
     * wifiSSID表示记录的wifi名称
     * wifiPSW表示记录的wifi密码
     */
    fun onAPoK(bleAddress: String, wifiSSID: String, wifiPSW: String)
    fun onBleBackTimeOut()
  }
  /**
   * Every callback goes through a null-safe call, so events that arrive after clear() has nulled
   * it are dropped.
   */
  var listener: RxtBleListener? = null

  fun setRxtBleListener(listener: RxtBleListener){
    this.listener = listener
  }

  /**
   * Text of the current message, which may be split across several notifications. It is reset
   * after each CRLF-terminated message is handled.
   */
  private val sb = StringBuilder()
  /**
   * The same message as decimal byte values joined by ", ", for example bytes 80 and 83 give "80,
   * 83". Keeping numbers lets the PSWE payload be cut out byte for byte.
   */
  private val byteSB = StringBuilder()
  var connectWifiSSID = ""
  var connectWifiPSW = ""
  private var bleMacAddress = ""
  /**
   * Set when APOK arrives. Only clear() resets it.
   */
  private var hasReceiveApOk = false
  fun isBackAPOk():Boolean = hasReceiveApOk

  val handler = Handler(Looper.getMainLooper())
  /**
   * Posted by onReceiveBleData. It is removed when a complete message arrives and again when APOK
   * finishes.
   */
  internal val bleBackTimeOut = Runnable {
    listener?.onBleBackTimeOut()
  }

  /**
   * Also drops the listener, so setRxtBleListener must be called again before the next session.
   * The pending bleBackTimeOut is not removed from the handler here.
   */
  fun clear(){
    sb.clear()
    byteSB.clear()
    connectWifiSSID = ""
    connectWifiPSW = ""
    bleMacAddress = ""
    hasReceiveApOk = false
    listener = null
  }

  fun stringToBytes(string: String):ByteArray{
    return string.toByteArray()
  }

  /**
   * Called for each notification chunk. When inputPsw is given, it is compared with the device's
   * PSWD or PSWE value, and a mismatch disconnects and reports onPSWError. The keyword checks run
   * in order, so a message containing both SSID and PSWD is handled as SSID.
   */
  fun onReceiveBleData(
    bleDevice: BleDevice,
    data: ByteArray?,
    inputPsw: String? = null
  ) {
    //18秒后蓝牙没有返回，则返回异常
    handler.removeCallbacks(bleBackTimeOut)
    // Every call restarts the timer, even with null or empty data, so it fires only after 18
    // seconds with no notification at all.
    handler.postDelayed(bleBackTimeOut, 18*1000)

    if (data == null) {
      println("===========onCharacteristicChanged  response=null")
    }
    println("===========onCharacteristicChanged  response=${data?.joinToString()}")
    // An empty notification carries nothing to add to the message.
    data?.takeIf { it.isNotEmpty() }?.let { bytes ->

      println("===========onCharacteristicChanged  old=${bytes.joinToString()}")
      println("===========onCharacteristicChanged  new=${bytes.joinToString().byteStrToByteArray().joinToString()}")


      // Decoded with the default charset for the keyword checks, while byteMsg keeps the raw
      // values.
      val str = String(bytes)
      val byteMsg = bytes.joinToString()
      sb.append(str)

      if (byteSB.isNotEmpty()) {
        byteSB.append(", ")
      }
      byteSB.append(byteMsg)
      SLog.slogD("===========onCharacteristicChanged  str=$str sb=$sb ")
      if (sb.endsWith("\r\n")) {
        handler.removeCallbacks(bleBackTimeOut)
        if (sb.contains("SSID", true)) {
          println("===========onCharacteristicChanged  接受完毕 sb=$sb")
          // Skips the four-letter keyword and one separator character, so "SSID=home\r\n" yields
          // "home".
          connectWifiSSID =
            sb.substring(sb.indexOf("SSID") + 5)
              .replace("\r\n", "")
          sb.clear()
          byteSB.clear()
          bleWriteBack(bleDevice)
        } else if (sb.contains("PSWD", true)) {
          println("===========onCharacteristicChanged  接受完毕 sb=$sb")
          connectWifiPSW =
            sb.substring(sb.indexOf("PSWD") + 5)
              .replace("\r\n", "")
          // A null inputPsw means there is no user entry to compare, so the device's password is
          // accepted.
          if (inputPsw != null && inputPsw != connectWifiPSW
          ) {
            // The attempt ends here: the next one starts from empty buffers.
            sb.clear()
            byteSB.clear()
            BleManager.getInstance().disconnect(bleDevice)
            listener?.onPSWError()
            return
          } else {
            sb.clear()
            byteSB.clear()
            // An accepted password is answered with $OK$ and then an ID message, rather than only
            // the plain acknowledgement.
            bleIDWriteBack(bleDevice)
          }
        } else if (sb.contains("PSWE", true)) {
          println("===========onCharacteristicChanged  接受完毕 sb=$sb")
          println("===========onCharacteristicChanged  接受完毕 byteSB=$byteSB")
          try {
            val pswByteString = getPSWByteString()
            val rnByteString = getRNByteString()
            // Takes the text between the byte listing of "PSWE " and the trailing CRLF listing.
            // For example, byteSB "80, 83, 87, 69, 32, 9, 7, 13, 10" gives ", 9, 7, " at this
            // step.
            var encryptionWifiPSW = byteSB.substring(byteSB.indexOf(getPSWByteString()) + getPSWByteString().length, byteSB.length - getRNByteString().length)
            println("===========onCharacteristicChanged  PSWE a=$pswByteString b=$rnByteString encryptionWifiPSW=$encryptionWifiPSW")
            // Trims the separators left at each cut, so ", 9, 7, " becomes "9, 7" and
            // byteStrToByteArray gets no empty fields for parseInt to reject.
            if (encryptionWifiPSW.startsWith(", ")) {
              encryptionWifiPSW = encryptionWifiPSW.substring(2)
            }
            if (encryptionWifiPSW.endsWith(", ")) {
              encryptionWifiPSW = encryptionWifiPSW.substring(0, encryptionWifiPSW.length - 2)
            }
            println("===========onCharacteristicChanged  encryptionWifiPSW=$encryptionWifiPSW")
            val pscUtils = PinCheckUtils()
            // Any parse or decrypt exception is only printed, which leaves connectWifiPSW at its
            // previous value for the comparison below.
            connectWifiPSW = String(pscUtils.getPSWByteArray(encryptionWifiPSW.byteStrToByteArray()))
            println("===========onCharacteristicChanged  connectWifiPSW length=${connectWifiPSW.length}")
          }catch (e:Exception){
            e.printStackTrace()
          }

          if (inputPsw != null && inputPsw != connectWifiPSW
          ) {
            //先断开，再弹窗
            sb.clear()
            byteSB.clear()
            BleManager.getInstance().disconnect(bleDevice)
            listener?.onPSWError()
            return
          } else {
            sb.clear()
            byteSB.clear()
            bleIDWriteBack(bleDevice)
          }
        } else if (sb.contains("APOK", true)) {
          // Last step of the exchange: acknowledge, wait 2 s, disconnect, then wait 3 s more and
          // report onAPoK on the main thread. The timeout is removed again there because any chunk
          // arriving during those five seconds would have re-posted it.
          hasReceiveApOk = true
          println("===========onCharacteristicChanged  接受完毕 sb=$sb")
          sb.substring(sb.indexOf("APOK") + 5)
            .replace("\r\n", "")
          sb.clear()
          byteSB.clear()
          bleWriteBack(bleDevice)
          bleMacAddress = bleDevice.mac
          GlobalScope.launch {
            withContext(Dispatchers.IO){
              delay(2000)
              BleManager.getInstance().disconnect(bleDevice)
              delay(3000)
              withContext(Dispatchers.Main){
                handler.removeCallbacks(bleBackTimeOut)
                listener?.onAPoK(bleAddress = bleDevice.mac, connectWifiSSID, connectWifiPSW)
              }
            }

          }

        } else if (sb.contains("BATV", true)) {
          println("===========onCharacteristicChanged  接受完毕 sb=$sb")
          sb.substring(sb.indexOf("BATV") + 5)
            .replace("\r\n", "")
          sb.clear()
          byteSB.clear()
          bleWriteBack(bleDevice)
        }else if (sb.contains("BATL", true)) {
          println("===========onCharacteristicChanged  接受完毕 sb=$sb")
          listener?.onLowBattery()
          sb.clear()
          byteSB.clear()
          bleWriteBack(bleDevice)
        } else if (sb.contains("NOWF", true)) {
          sb.clear()
          byteSB.clear()
          // isFinishDisconnect makes the write callback drop all connections 500 ms after the
          // acknowledgement is written.
          bleWriteBack(bleDevice,isFinishDisconnect = true)
          listener?.onNotSupportMode()
        } else if (sb.contains("NWF0", true)) {
          sb.clear()
          byteSB.clear()
          bleWriteBack(bleDevice,isFinishDisconnect = true)
          listener?.onNotSupportMode()
        } else if (sb.contains("NWF1", true)) {
          sb.clear()
          byteSB.clear()
          bleWriteBack(bleDevice,isFinishDisconnect = true)

          listener?.onOtherDeviceConnected()
        } else if (sb.contains("BT_Key_On_Suc", true)) {
          sb.clear()
          byteSB.clear()
          println("123->  BT_Key_On_Suc")
        } else if (sb.contains("BLOK", true)) {
          sb.clear()
          byteSB.clear()
        } else {
          // Any other complete message is answered with $NG$.
          bleWriteBack(bleDevice,"\$NG\$\r\n")
        }
        // Reached by every branch that does not return, so the buffers are emptied even for the
        // unknown-message case.
        sb.clear()
        byteSB.clear()
      } else {
        val byteSBMsg = byteSB.toString()
        val completeMessage = sb.toString()
        // A chunk of one or two zero bytes without a terminator is answered with $NG$. Its text
        // stays in sb.
        if (byteMsg == "0" || byteMsg == "0, 0") {
          bleWriteBack(bleDevice,"\$NG\$\r\n")
        } else {
          println("123->  completeMessage=$completeMessage  byteMsg=$byteSBMsg ")
          // Ten seconds later, BT_Key_On is written if sb still holds exactly BT_Key_On_Suc with
          // no terminator and nothing more has arrived.
          handler.postDelayed({
            if (completeMessage == sb.toString() && completeMessage == "BT_Key_On_Suc") {
              bleWriteBack(bleDevice,"BT_Key_On")
            }
          }, 10000)
        }
      }
    }
  }

  /**
   * Writes msg as default-charset bytes to the write characteristic, and the default is $OK$ plus
   * CRLF. On failure every device is disconnected and onWriteFailed follows one second later on
   * the main thread.
   */
  private fun bleWriteBack(bleDevice: BleDevice, msg: String = "\$OK\$\r\n",isFinishDisconnect: Boolean = false) {
    BleManager.getInstance().write(bleDevice, BLUETOOTH_RXT_SERVICE_UUID, BLUETOOTH_RXT_WRITE_UUID, msg.toByteArray(), object :
      BleWriteCallback() {
      override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        println(" 蓝牙发送数据成功  $msg")
        if (isFinishDisconnect) {
          GlobalScope.launch {
            withContext(Dispatchers.Main) {
              delay(500)
              BleManager.getInstance().disconnectAllDevice()
            }
          }
        }
      }

      override fun onWriteFailure(exception: BleException) {
        println(" 蓝牙发送数据失败  $exception")
        //回调失败
        GlobalScope.launch {
          withContext(Dispatchers.Main) {
            BleManager.getInstance().disconnectAllDevice()
            delay(1000)
            listener?.onWriteFailed()
          }
        }
      }
    })
  }

  /**
   * Two-stage reply: once the $OK$ write succeeds, it waits 500 ms and calls itself with "ID" plus
   * the device id. The startsWith("ID") check stops after that second write.
   */
  private fun bleIDWriteBack(bleDevice: BleDevice, msg: String = "\$OK\$\r\n") {
    BleManager.getInstance().write(bleDevice, BLUETOOTH_RXT_SERVICE_UUID, BLUETOOTH_RXT_WRITE_UUID, msg.toByteArray(), object :
      BleWriteCallback() {
      override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        SLog.slogD(" 蓝牙发送数据成功  $msg")
        if (!msg.startsWith("ID")) {
          GlobalScope.launch {
            withContext(Dispatchers.Main) {
              delay(500)
              bleIDWriteBack(bleDevice, "ID${AppContext.get().getDeviceId_2()}\r\n")
            }
          }
        }
      }

      override fun onWriteFailure(exception: BleException) {
        SLog.slogD(" 蓝牙发送数据失败  $exception")
        GlobalScope.launch {
          withContext(Dispatchers.Main) {
            BleManager.getInstance().disconnectAllDevice()
            delay(1000)
            listener?.onWriteFailed()
          }
        }
      }
    })
  }

  /**
   * 本地保存密码
   */
  fun savePSW(address: String, password: String) {
    // Keyed per device address, so address X uses key psw_X. getPsw returns an empty string when
    // nothing was saved.
    Hawk.put("psw_$address", password)
  }

  /**
   * 读取密码
   */
  private fun getPsw(address: String): String {
    return Hawk.get<String>("psw_$address", "")
  }

  /**
   * 将数字结果字符串转变为byte
   */
  private fun String.byteStrToByteArray(): ByteArray {
    // Expects the ", "-joined format from joinToString. Values are parsed as Int and then
    // narrowed, so "200" and "-56" both become the byte -56.
    val parts = split(", ")
    val byteArray = ByteArray(parts.size)
    for (i in parts.indices) {
      byteArray[i] = Integer.parseInt(parts[i]).toByte()
    }
    return byteArray
  }

  /**
   * Byte listing of the keyword plus one space, in the same joined format as byteSB, so it can be
   * located inside it.
   */
  private fun getPSWByteString(): String {
    return "PSWE ".toByteArray().joinToString()
  }

  private fun getRNByteString(): String {
    return "\r\n".toByteArray().joinToString()
  }

  /**
   * The dialog closes on confirm before the entry is checked, so an empty entry only shows a
   * toast. callback receives the address and the typed text only when the text is non-empty.
   */
  fun showPSWDialog(address: String, context: Context,callback: (String, String) -> Unit) {
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_input_psw, null)
    val dialog = AlertDialog.Builder(context)
      .setView(view)
      .setCancelable(false)
      .show()
    val viewInput = view.findViewById<EditText>(R.id.viewInput)
    view.findViewById<Button>(R.id.viewCancel).setOnClickListener { dialog.dismiss() }
    view.findViewById<Button>(R.id.viewConfirm).setOnClickListener {
      dialog.dismiss()
      val psw = viewInput.text.toString()
      if (psw.isNotEmpty()){
        callback.invoke(address, psw)
      } else {
        Toast.makeText(context, R.string.text_psw_not_empty, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * 是否为机芯的AP热点
   */
  fun isCameraAP(context: Context):Boolean{
    // Compares the address WifiHelper reports, skipping its connection check, with one fixed
    // address.
    return WifiHelper(context).getWifiAddress(checkConnect = false) == "192.168.1.1"
  }

  /**
   * Jobs from the tagged postDelayed overload, keyed by tag. A later job with the same tag
   * replaces the map entry.
   */
  private var postDelayedJob = HashMap<String,Job>()

  /**
   * Waits in GlobalScope and then runs block on the main dispatcher. With an empty tag the job is
   * not stored, so cancelPostDelayed cannot reach it.
   */
  fun postDelayed(block: () -> Unit, delayTime: Long,tag: String = "") {
    val job = GlobalScope.launch {
      delay(delayTime)
      withContext(Dispatchers.Main) {
        block()
      }
    }
    if (tag.isNotEmpty()){
      postDelayedJob[tag] = job
    }
  }

  /**
   * Cancels each stored job that is still active. The entries stay in the map afterwards.
   */
  fun cancelPostDelayed(){
    postDelayedJob.keys.forEach {
      if (postDelayedJob[it]?.isActive == true){
        postDelayedJob[it]?.cancel()
      }
    }
  }

  /**
   * Untracked form, which cancelPostDelayed never sees.
   */
  fun postDelayed(block: () -> Unit, delayTime: Long) {
    GlobalScope.launch {
      delay(delayTime)
      withContext(Dispatchers.Main) {
        block()
      }
    }
  }

  /**
   * Exact, case-sensitive SSID match. No match or an empty list gives an empty result.
   */
  fun filter(scanResults:List<ScanResult>,wifiName: String):List<ScanResult>{
    return scanResults.filter {
      it.SSID == wifiName
    }
  }

}
