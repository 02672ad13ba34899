/*
 * Exercises the device list dialog that MainActivity opens from its connect button, with one saved
 * camera. savedCamera writes into Hawk what an earlier pairing leaves behind (version code, device
 * id, one DeviceBean and the Wi-Fi password under that camera's name), then starts the activity
 * and fetches the list by its fragment tag. The tests cover reconnecting until Home shows, the
 * row's status views, deleting the only camera, and a camera whose Wi-Fi never shows up.
 */
package com.renvofen.jlcam

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.google.gson.JsonPrimitive
import com.orhanobut.hawk.Hawk
import com.renvofen.jlcam.adapter.DeviceBean
import com.renvofen.jlcam.ui.home.HomeFragment
import com.renvofen.jlcam.ui.widget.DeviceListDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceListTest {
    @get:Rule
    val rig = CameraRig()
    private val camera get() = rig.camera
    private lateinit var main: MainActivity
    private lateinit var list: DeviceListDialog

    /** The camera was paired before, by this version of the app. */
    private fun savedCamera(rxt: Boolean) {
        Phone.atHome()
        Phone.bluetoothOn()
        Hawk.put("appVersionCode", 11)
        Hawk.put("deviceId", "1A2B")
        // With rxt the saved name is TRAILCAM-1A2B, which ends in the saved device id; otherwise
        // it is the camera's current network name.
        val name = if (rxt) "TRAILCAM-1A2B" else camera.ssid()
        // The camera holds the key URL-encoded, while the saved password Trail#Cam9 is its decoded
        // form.
        camera.setValue("WifiKey", "Trail%23Cam9")
        Hawk.put("deviceList", arrayListOf(DeviceBean(name, "192.168.1.8", "02:00:00:00:00:00", "AA:BB:CC:DD:EE:01", false, "", rxt)))
        Hawk.put("wifiInfo", hashMapOf(name to "Trail#Cam9"))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Clock.idle()
        main.findViewById<View>(R.id.connectButton).performClick()
        Clock.idle()
        list = main.supportFragmentManager.findFragmentByTag("TAG") as DeviceListDialog
    }

    private fun row(): View {
        val recycler = list.dialog!!.findViewById<RecyclerView>(R.id.recyclerCamera)
        // measure(0, 0) passes unspecified specs for both sides; the !! below fails if row 0 was
        // not bound.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 600, 600)
        return recycler.findViewHolderForAdapterPosition(0)!!.itemView
    }

    @Test
    fun reconnectingASavedCameraEndsOnHome() {
        savedCamera(rxt = true)
        row().findViewById<View>(R.id.viewConnect).performClick()
        // Waits until the camera's access point is on and at least two network callbacks have been
        // registered.
        Clock.until(what = "the app asking for the camera's network") { camera.isAccessPointOn && Phone.requestedNetworks() >= 2 }
        // Reconnecting renamed the camera's network to the saved name.
        assertEquals("TRAILCAM-1A2B", camera.ssid())
        Phone.joinCameraNetwork(camera)
        Clock.until(what = "Home") { main.supportFragmentManager.fragments.any { it is HomeFragment && it.isVisible } }
        // Reaching Home also dismisses the list.
        assertFalse(list.isAdded)
    }

    @Test
    fun aRowShowsTheStatusItIsGivenNow() {
        savedCamera(rxt = true)
        // Connecting shows the row's loading view; Connected then hides both the loading view and
        // the disconnected status.
        list.onStopConnecting(DeviceBean.ConnectStatus.Connecting)
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.viewConnectLoading).visibility)
        list.onStopConnecting(DeviceBean.ConnectStatus.Connected)
        val row = row()
        assertEquals(View.GONE to View.GONE, row.findViewById<View>(R.id.viewConnectLoading).visibility to row.findViewById<View>(R.id.viewStatusDisconnect).visibility)
    }

    @Test
    fun deletingTheOnlyCameraClosesTheList() {
        savedCamera(rxt = true)
        row().findViewById<View>(R.id.viewDelete).performClick()
        (Clock.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Clock.idle()
        // Hawk returns the empty default once the saved list is gone, so this passes whether the
        // key was removed or emptied.
        assertTrue(Hawk.get<List<DeviceBean>>("deviceList", emptyList()).isEmpty())
        assertFalse(list.isAdded)
    }

    @Test
    fun aCameraWhoseWifiNeverAppearsIsReportedAndTheRowReset() {
        // This device setting is set before the camera is saved, so the connection uses it from
        // the start.
        camera.setDeviceSetting("BleModel", JsonPrimitive("KEY"))
        savedCamera(rxt = false)
        row().findViewById<View>(R.id.viewConnect).performClick()
        Clock.until(what = "the camera waking") { camera.isAccessPointOn }
        // While the camera wakes, the row reports Connecting.
        assertEquals(DeviceBean.ConnectStatus.Connecting, list.adapter.getIndex(0).connectStatus)
        Clock.until(what = "Bluetooth let go") { BleManager.getInstance().allConnectedDevice.isEmpty() }
        // Advancing the main looper by 15 s and then 60 s runs delayed work that falls due within
        // those spans.
        Clock.idle(15_000)
        Clock.idle(60_000)
        val noDevice = RuntimeEnvironment.getApplication().getString(R.string.text_no_device)
        assertTrue(ShadowToast.showedToast(noDevice))
        // After the no-device toast the row falls back to Disconnected.
        assertEquals(DeviceBean.ConnectStatus.Disconnected, list.adapter.getIndex(0).connectStatus)
    }
}
