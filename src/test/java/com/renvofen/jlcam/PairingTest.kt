/*
 * Walks the connect flow on MainActivity against CameraRig's fake camera with Bluetooth on. The
 * user picks the camera from the Bluetooth list, gives its Wi-Fi password, and then joins its
 * network. chooseTheCamera and typePassword drive the dialogs in that order. Each test then checks
 * what follows: the device and password saved in Hawk, the hand-off to Wi-Fi settings for the KEY
 * model, or a new password dialog after a wrong entry.
 */
package com.renvofen.jlcam

import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonPrimitive
import com.orhanobut.hawk.Hawk
import com.renvofen.jlcam.adapter.DeviceBean
import com.renvofen.jlcam.ui.home.ConnectFragment
import com.renvofen.jlcam.ui.home.HomeFragment
import com.renvofen.jlcam.ui.widget.BluetoothListDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule
    val rig = CameraRig()
    private val camera get() = rig.camera
    private lateinit var main: MainActivity

    @Before
    fun phone() {
        Phone.atHome()
        Phone.bluetoothOn()
        // The camera holds its key percent-encoded, where %23 is '#', so the matching typed
        // password is Trail#Cam9.
        camera.setValue("WifiKey", "Trail%23Cam9")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Clock.idle()
    }

    private fun connectTab() = main.supportFragmentManager.fragments.first { it is ConnectFragment } as ConnectFragment

    /** Connect, then the camera in the Bluetooth list. */
    private fun chooseTheCamera() {
        main.findViewById<View>(R.id.connectButton).performClick()
        Clock.idle()
        // The list dialog is looked up by its "TAG" tag in ConnectFragment's child fragment
        // manager.
        val list = connectTab().childFragmentManager.findFragmentByTag("TAG") as BluetoothListDialog
        Clock.until(what = "the camera in the Bluetooth list") { list.adapter.itemCount == 1 }
        val recycler = list.dialog!!.findViewById<RecyclerView>(R.id.recycler_bluetooth)
        // A measure and layout pass is needed before the row's ViewHolder exists and can be
        // clicked.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 600, 600)
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Clock.idle()
    }

    private fun typePassword(password: String) {
        val dialog = Clock.latestDialog()!!
        dialog.findViewById<EditText>(R.id.viewInput).setText(password)
        dialog.findViewById<View>(R.id.viewConfirm).performClick()
        Clock.idle()
    }

    @Test
    fun pairingAnRxtCameraEndsOnHomeWithTheCameraSaved() {
        chooseTheCamera()
        typePassword("Trail#Cam9")
        // The camera's access point being up and at least two network requests from the app mark
        // the point where the phone may join.
        Clock.until(what = "the app asking for the camera's network") { camera.isAccessPointOn && Phone.requestedNetworks() >= 2 }
        Phone.joinCameraNetwork(camera)
        Clock.until(what = "Home") { main.supportFragmentManager.fragments.any { it is HomeFragment && it.isVisible } }

        val devices = Hawk.get<List<DeviceBean>>("deviceList", emptyList())
        assertEquals(1, devices.size)
        assertEquals(camera.ssid(), devices[0].name)
        assertEquals("AA:BB:CC:DD:EE:01", devices[0].bleMacAddress)
        assertTrue(devices[0].isRxtBle)
        // The password is saved decoded, as typed, under the camera's SSID.
        assertEquals("Trail#Cam9", Hawk.get("wifiInfo", HashMap<String, String>())[camera.ssid()])
        assertTrue(camera.ssid().startsWith("TRAILCAM-"))
    }

    @Test
    fun theKeyModelWakesTheCameraAndHandsOverToWifiSettings() {
        // These device settings switch the camera to the KEY model and give it a Bluetooth name.
        camera.setDeviceSetting("BleModel", JsonPrimitive("KEY"))
        camera.setDeviceSetting("BleName", JsonPrimitive("Trail Cam Pro"))
        chooseTheCamera()
        Clock.until(what = "the Wi-Fi settings") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).nextStartedActivity.action)
        // The camera's access point is already on by the time Wi-Fi settings open.
        assertTrue(camera.isAccessPointOn)
    }

    @Test
    fun aWrongPasswordIsToldAndAskedAgain() {
        chooseTheCamera()
        val first = Clock.latestDialog()
        typePassword("guess")
        val error = RuntimeEnvironment.getApplication().getString(R.string.text_wifi_psw_error)
        Clock.until(what = "the password error") { ShadowToast.showedToast(error) }
        val again = Clock.latestDialog()!!
        // The dialog that asks again is a new instance, not the first one reused.
        assertTrue(again !== first && again.isShowing)
        assertTrue(again.findViewById<View>(R.id.viewInput) != null)
    }
}
