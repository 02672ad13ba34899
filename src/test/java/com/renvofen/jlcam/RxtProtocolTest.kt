/*
 * Tests RxtBleUtils' line-based protocol against a local socket server that answers each command
 * line with OK and records the payload of each WRITE. Setup order matters: the server thread
 * starts first, the fastble.address property is set to its port before BleManager connects, and
 * the test waits for onConnectSuccess to set device. Only then does it clear RxtBleUtils and
 * install a listener that logs each callback into heard. Tests feed bytes with receive, then
 * compare the decoded writes with expectWritten and the callback order with heard.
 */
package com.renvofen.jlcam

import android.bluetooth.BluetoothGatt
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.ble.RxtBleUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.Collections

/**
 * The RXT text protocol of RxtBleUtils against a scripted camera radio that records what the app
 * writes back.
 */
@RunWith(RobolectricTestRunner::class)
class RxtProtocolTest {
    /**
     * Port 0 lets the system pick a free port, which is read back through localPort.
     */
    private val server = ServerSocket(0)
    /**
     * Synchronized because the server thread adds to it while the test thread reads and clears it.
     */
    private val written: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val heard = mutableListOf<String>()
    private lateinit var device: BleDevice
    private val rxt get() = RxtBleUtils.getInstance()

    @Before
    fun connect() {
        Phone.atHome()
        Phone.bluetoothOn()
        Thread {
            server.accept().use { socket ->
                val out = socket.getOutputStream()
                socket.getInputStream().bufferedReader().forEachLine { line ->
                    val parts = line.split(" ")
                    // For a WRITE line the fourth space-separated field is hex-decoded into the
                    // payload text; getOrElse gives an empty payload when the line has fewer
                    // fields. Every line, WRITE or not, is answered with OK.
                    if (parts[0] == "WRITE") written.add(String(hex(parts.getOrElse(3) { "" })))
                    out.write("OK\n".toByteArray())
                    out.flush()
                }
            }
        }.apply { isDaemon = true }.start()
        System.setProperty("fastble.address", "127.0.0.1:${server.localPort}")
        BleManager.getInstance().connect("AA:BB:CC:DD:EE:01", object : BleGattCallback() {
            override fun onStartConnect() {}
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {}
            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                device = bleDevice
            }

            override fun onDisConnected(isActive: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {}
        })
        // receive dereferences device, so nothing may be fed until onConnectSuccess has assigned
        // it.
        Clock.until(what = "the link") { this::device.isInitialized }
        // rxt calls getInstance on every use, and clear runs before each test installs its own
        // listener.
        rxt.clear()
        rxt.setRxtBleListener(object : RxtBleUtils.RxtBleListener {
            override fun onPSWError() { heard.add("password error") }
            override fun onLowBattery() { heard.add("low battery") }
            override fun onOtherDeviceConnected() { heard.add("other phone") }
            override fun onNotSupportMode() { heard.add("not supported") }
            override fun onWriteFailed() { heard.add("write failed") }
            override fun onAPoK(bleAddress: String, wifiSSID: String, wifiPSW: String) { heard.add("AP $wifiSSID $wifiPSW") }
            override fun onBleBackTimeOut() { heard.add("time out") }
        })
    }

    @After
    fun close() {
        // Each test gets a new server socket, so teardown destroys the BLE manager, clears the
        // property and closes this test's server.
        BleManager.getInstance().destroy()
        System.clearProperty("fastble.address")
        server.close()
    }

    /**
     * Reads two hex digits per byte, so "4F4B" gives 0x4F 0x4B. An odd trailing digit is dropped
     * by the integer division.
     */
    private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    /**
     * Hands the text's bytes to onReceiveBleData as a single notification. password is the user's
     * password to compare against, or null where none applies.
     */
    private fun receive(text: String, password: String? = null) = rxt.onReceiveBleData(device, text.toByteArray(), password)

    private fun expectWritten(vararg lines: String) {
        // Waits until at least as many writes as expected have arrived, then requires an exact
        // ordered match, so an extra write in that window fails. Clearing afterwards means the
        // next call sees only new writes.
        Clock.until(what = "the replies ${lines.toList()}") { written.size >= lines.size }
        assertEquals(lines.toList(), written.toList())
        written.clear()
    }

    @Test
    fun messagesSplitOverNotificationsAreAnsweredWhenComplete() {
        // The SSID arrives in pieces, one of them empty. Nothing may be written until the CR LF
        // that ends the message is complete, and the pieces then join to TRAILCAM-.
        receive("SSID:TRAIL")
        receive("")
        receive("CAM-\r")
        Clock.idle(100)
        assertEquals(emptyList<String>(), written.toList())
        receive("\n")
        expectWritten("\$OK\$\r\n")
        assertEquals("TRAILCAM-", rxt.connectWifiSSID)

        // A password equal to the user's is answered with $OK$ and then an ID line carrying the
        // app's second device id.
        receive("PSWD:Trail#Cam9\r\n", "Trail#Cam9")
        expectWritten("\$OK\$\r\n", "ID${AppContext.get().getDeviceId_2()}\r\n")

        // An unknown command and a lone zero byte are each refused with $NG$.
        receive("HELLO\r\n")
        expectWritten("\$NG\$\r\n")
        rxt.onReceiveBleData(device, byteArrayOf(0), null)
        expectWritten("\$NG\$\r\n")
    }

    @Test
    fun aPasswordThatDiffersFromTheUsersIsAnErrorThatEndsTheAttempt() {
        // With a differing password the listener hears a password error, nothing is written back
        // and the link must close. A later BATL still reaches the listener.
        receive("PSWD:Trail#Cam9\r\n", "guess")
        Clock.idle(100)
        assertEquals(listOf("password error"), heard)
        assertEquals(emptyList<String>(), written.toList())
        Clock.until(what = "the link to close") { BleManager.getInstance().allConnectedDevice.isEmpty() }
        receive("BATL\r\n")
        assertEquals(listOf("password error", "low battery"), heard)
    }

    @Test
    fun anEncryptedPasswordGoesThroughTheNativeCipher() {
        // PSWE puts the password after a space rather than a colon. With the expected password it
        // is acknowledged and kept in connectWifiPSW.
        receive("PSWE Trail#Cam9\r\n", "Trail#Cam9")
        expectWritten("\$OK\$\r\n")
        assertEquals("Trail#Cam9", rxt.connectWifiPSW)
    }

    @Test
    fun theCameraCanRefuseWithLowBatteryOrAnotherPhone() {
        // BATL and NWF1 are each acknowledged with $OK$ and reported to the listener in order,
        // after which the link must close.
        receive("BATL\r\n")
        expectWritten("\$OK\$\r\n")
        receive("NWF1\r\n")
        expectWritten("\$OK\$\r\n")
        assertEquals(listOf("low battery", "other phone"), heard)
        Clock.until(what = "the link to close") { BleManager.getInstance().allConnectedDevice.isEmpty() }
    }

    @Test
    fun aCameraWithoutWifiIsNotSupported() {
        // NOWF is acknowledged, reported as not supported, and ends the link.
        receive("NOWF\r\n")
        expectWritten("\$OK\$\r\n")
        assertEquals(listOf("not supported"), heard)
        Clock.until(what = "the link to close") { BleManager.getInstance().allConnectedDevice.isEmpty() }
    }
}
