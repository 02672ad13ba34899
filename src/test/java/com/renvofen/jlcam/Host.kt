package com.renvofen.jlcam

import android.app.Dialog
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import cameradevice.CameraDevice
import com.bumptech.glide.Glide
import com.renvofen.jlcam.ble.RxtBleUtils
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ex.WifiStatusObserver
import com.renvofen.jlcam.ex.WifiTools
import com.renvofen.jlcam.ui.home.album.MediaStorage
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.time.Duration

/**
 * The Android host's part that Robolectric leaves to the test: binding to one of the app's own
 * services hands over that service's binder, as the system does (robolectric.properties).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class HostBinding : ShadowContextImpl() {
    @Implementation
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val component = intent.component
        if (component != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Service>
            val binder = Robolectric.buildService(type, intent).get().onBind(intent)
            shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
        }
        return super.bindService(intent, conn, flags)
    }
}

/** The main thread's clock runs with the real one while other threads work. */
object Clock {
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun until(seconds: Int = 20, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
            idle(20)
        }
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()
}

/** The phone's radios and networks, as its system sets them. */
object Phone {
    private val app get() = RuntimeEnvironment.getApplication()
    private val wifi get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** A new app process: the app's process-wide objects start again with this application. */
    fun newProcess() {
        Glide.tearDown()
        for (type in listOf(WifiTools::class.java, WifiStatusObserver::class.java, RxtBleUtils::class.java)) {
            val lazy = type.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
            val fresh = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, fresh)
        }
        MediaStorage::class.java.getDeclaredField("rootDir").apply { isAccessible = true }.set(null, null)
        MediaStorage.init(app)
        WifiCamera::class.java.getDeclaredField("currentMode").apply { isAccessible = true }.set(null, "")
    }

    /** Wi-Fi on and joined to a home network; the user granted what the app asks for. */
    fun atHome() {
        newProcess()
        shadowOf(app).grantPermissions(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN
        )
        wifi.isWifiEnabled = true
        setNetwork("HomeNet", ip(192, 168, 0, 1))
    }

    fun bluetoothOn() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BluetoothAdapter.getDefaultAdapter().enable()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    private fun setNetwork(ssid: String, server: Int) {
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { serverAddress = server; gateway = server })
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("\"$ssid\"")
        shadowOf(info).setMacAddress("02:00:00:00:00:00")
        shadowOf(wifi).setConnectionInfo(info)
    }

    /** The camera's access point, as the Wi-Fi scan sees it. */
    fun seeCameraNetwork(camera: CameraDevice) {
        val result = ScanResult().apply { SSID = camera.ssid(); capabilities = "[WPA2-PSK-CCMP]" }
        shadowOf(wifi).setScanResults(listOf(result))
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    /**
     * The phone joins the camera's access point, which the camera's DHCP serves as 192.168.1.8,
     * and tells everyone who asked for a Wi-Fi network.
     */
    fun joinCameraNetwork(camera: CameraDevice) {
        if (!camera.isAccessPointOn) fail("the camera's Wi-Fi is off")
        setNetwork(camera.ssid(), ip(192, 168, 1, 8))
        val network = ShadowNetwork.newInstance(1)
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onAvailable(network) }
        Clock.idle()
    }

    /** The camera's access point goes away; the phone falls back to home. */
    fun loseCameraNetwork() {
        setNetwork("HomeNet", ip(192, 168, 0, 1))
        val network = ShadowNetwork.newInstance(1)
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onLost(network) }
        Clock.idle()
    }

    fun requestedNetworks() = shadowOf(connectivity).networkCallbacks.size

    /** An IPv4 address in the byte order of DhcpInfo. */
    fun ip(a: Int, b: Int, c: Int, d: Int) = a or (b shl 8) or (c shl 16) or (d shl 24)
}

/** The camera stand-in, powered on with a new card and its factory settings for one test. */
class CameraRig : ExternalResource() {
    private val folder = TemporaryFolder()
    lateinit var camera: CameraDevice
    val root: File get() = folder.root

    override fun before() {
        folder.create()
        camera = CameraDevice.start(folder.root, "127.0.0.1")
    }

    override fun after() {
        camera.stop()
        folder.delete()
    }
}

/** The camera's access point name as its settings hold it. */
fun CameraDevice.ssid(): String = java.net.URLDecoder.decode(value("ESSID"), "UTF-8")
