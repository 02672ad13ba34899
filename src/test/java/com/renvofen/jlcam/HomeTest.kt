/*
 * Starts MainActivity with the phone already on the camera's Wi-Fi, so the app opens on Home, and
 * checks powering off, the forced change of a weak Wi-Fi key, and that each button opens its
 * screen. home(key) sets the camera's stored key, turns its access point on and joins it before
 * the activity is built. The tests then press buttons, answer dialogs, and read the camera's
 * values and request log.
 */
package com.renvofen.jlcam

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.renvofen.jlcam.ui.camera.CameraPreviewActivity
import com.renvofen.jlcam.ui.camera.album.CameraAlbumActivity
import com.renvofen.jlcam.ui.camera.settings.CameraSettingsActivity
import com.renvofen.jlcam.ui.home.ConnectFragment
import com.renvofen.jlcam.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val rig = CameraRig()
    private val camera get() = rig.camera
    private lateinit var main: MainActivity

    /** The phone is on the camera's Wi-Fi when the app starts, so it opens on Home. */
    private fun home(key: String) {
        Phone.atHome()
        // The key is written in the camera's URL-encoded form, for example Trail%23Cam9 for
        // Trail#Cam9.
        camera.setValue("WifiKey", key)
        camera.switchWifiOn()
        Phone.joinCameraNetwork(camera)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Clock.until(what = "Home") { main.supportFragmentManager.fragments.any { it is HomeFragment && it.isVisible } }
    }

    private fun visible(type: Class<*>) = main.supportFragmentManager.fragments.any { type.isInstance(it) && it.isVisible }

    @Test
    fun powerOffTurnsTheCameraOffAndGoesBackToTheConnectTab() {
        home("Trail%23Cam9")
        main.findViewById<View>(R.id.actionPowerButton).performClick()
        (Clock.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Clock.idle()
        // The positive answer raises a second dialog, which must stay open until the phone loses
        // the camera's network.
        val closing = Clock.latestDialog()!!
        Clock.until(what = "the camera to power off") { !camera.isPoweredOn }
        assertTrue(closing.isShowing)
        Phone.loseCameraNetwork()
        Clock.idle()
        assertFalse(closing.isShowing)
        assertTrue(visible(ConnectFragment::class.java))
        // The request log shows the power-off call that reached the camera.
        assertTrue(camera.requests().contains("/Misc?PowerOff"))
    }

    @Test
    fun aWeakKeyMustBeChangedBeforeAScreenOpens() {
        // With the key 12345678, pressing a screen button shows the Wi-Fi dialog instead of the
        // screen.
        home("12345678")
        main.findViewById<View>(R.id.previewButton).performClick()
        Clock.until(what = "the Wi-Fi dialog") { Clock.latestDialog()?.findViewById<View>(R.id.irrevocableTextView) != null }
        val dialog = Clock.latestDialog()!!
        // The dialog shows CCDDEE as the fixed part of the network name, which later ends up after
        // the typed name.
        assertEquals("CCDDEE", dialog.findViewById<android.widget.TextView>(R.id.irrevocableTextView).text.toString())

        dialog.findViewById<EditText>(R.id.passwordValueView).setText("abc12345")
        dialog.findViewById<View>(R.id.okButton).performClick()
        Clock.idle()
        val formatTip = RuntimeEnvironment.getApplication().getString(R.string.preference_wifi_password_format_tip)
        assertTrue(ShadowToast.showedToast(formatTip))
        // abc12345 is rejected with the format tip, and the camera keeps its old key.
        assertEquals("12345678", camera.value("WifiKey"))

        // Clock.until runs on the wall clock, so this pause is real time before the button is
        // pressed again.
        Thread.sleep(850)
        main.findViewById<View>(R.id.previewButton).performClick()
        // Waits for a different dialog instance that has an OK button, not the one already
        // checked.
        Clock.until(what = "the Wi-Fi dialog again") { Clock.latestDialog() !== dialog && Clock.latestDialog()?.findViewById<View>(R.id.okButton) != null }
        val again = Clock.latestDialog()!!
        again.findViewById<EditText>(R.id.wifiNameValueView).setText("MYCAM")
        again.findViewById<EditText>(R.id.passwordValueView).setText("Trail#Cam9")
        again.findViewById<View>(R.id.okButton).performClick()
        Clock.until(what = "the new key on the camera") { camera.value("WifiKey") != "12345678" }
        // The new network name is the typed name, a run of spaces and then CCDDEE.
        Clock.until(what = "the new name on the camera") { camera.ssid() == "MYCAM     CCDDEE" }
        assertEquals("Trail#Cam9", java.net.URLDecoder.decode(camera.value("WifiKey"), "UTF-8"))
    }

    @Test
    fun eachButtonOpensItsScreen() {
        home("Trail%23Cam9")
        val screens = listOf(
            R.id.previewButton to CameraPreviewActivity::class.java,
            R.id.storageButton to CameraAlbumActivity::class.java,
            R.id.preferenceButton to CameraSettingsActivity::class.java
        )
        for ((button, screen) in screens) {
            main.findViewById<View>(button).performClick()
            // Peeks without consuming; the next line takes the intent off the queue, so the next
            // loop round sees the next started activity.
            Clock.until(what = screen.simpleName) { shadowOf(main).peekNextStartedActivity()?.component?.className == screen.name }
            shadowOf(main).nextStartedActivity
            Thread.sleep(850)
        }
        // Storage and Setup modes are expected in the camera's request log.
        assertTrue(camera.requests().containsAll(listOf("/SetMode?Storage", "/SetMode?Setup")))
    }
}
