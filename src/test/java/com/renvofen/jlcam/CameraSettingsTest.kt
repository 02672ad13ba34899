/*
 * Drives the camera settings screen and checks that each kind of row (list choice, switch,
 * confirmation, text, period, time lapse, Wi-Fi and a nested screen) writes the expected key and
 * value to the camera, and that a refused change puts the row back. Rows are found by their title
 * text after laying out the RecyclerView of either the activity or a dialog's window. The helpers
 * choose, positive, done and pickTime all act on the newest dialog, so each must follow the click
 * that opened that dialog. sent polls the camera until it holds a value.
 */
package com.renvofen.jlcam

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.ui.camera.settings.CameraSettingsActivity
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraSettingsTest {
    @get:Rule
    val rig = CameraRig()
    private val camera get() = rig.camera
    private lateinit var settings: CameraSettingsActivity

    private fun open() {
        // Unlike the other test classes, this one resets the phone inside open() rather than in a
        // @Before method.
        Phone.atHome()
        settings = Robolectric.buildActivity(CameraSettingsActivity::class.java).setup().get()
        Clock.until(what = "the settings") { settings.findViewById<View>(R.id.loadingView).visibility == View.GONE }
    }

    private fun rows(root: ViewGroup): List<PreferenceView> {
        val recycler = root.findViewById<RecyclerView>(R.id.recyclerView)
        // 5000 pixels of height is enough for every row to be bound; children of any other type,
        // such as headers, are skipped by the as? cast.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 600, 5000)
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it) as? PreferenceView }
    }

    /**
     * The root defaults to the activity's window; for a nested screen shown in a dialog, that
     * dialog's decor view is passed instead.
     */
    private fun row(title: String, root: ViewGroup = settings.window.decorView as ViewGroup) =
        rows(root).first { it.findViewById<TextView>(R.id.titleView).text.toString() == title }

    private fun summary(title: String) = row(title).findViewById<TextView>(R.id.summaryView).text.toString()

    /**
     * !! fails the test at once if no dialog has been shown.
     */
    private fun dialog(): Dialog = Clock.latestDialog()!!

    private fun choose(index: Int) {
        val list = (dialog() as AlertDialog).listView
        // Clicks the list item at that position with no view, using the position as its id.
        list.performItemClick(null, index, index.toLong())
        Clock.idle()
    }

    private fun positive() {
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Clock.idle()
    }

    private fun done() {
        dialog().findViewById<View>(R.id.settingsDoneView).performClick()
        Clock.idle()
    }

    /** Types the digits in the time picker, which fills its lowest field first, then Done. */
    private fun pickTime(digits: String) {
        val picker = dialog()
        digits.forEach {
            // Looks up the ids number0View to number9View by name. The picker fills its lowest
            // field first, with each field's digits in normal order: "3006" sets minutes 30 and
            // then hours 06, which the camera stores as 0630, and "300200" sets seconds 30,
            // minutes 02 and hours 00, which is stored as 000230.
            val id = settings.resources.getIdentifier("number${it}View", "id", settings.packageName)
            picker.findViewById<View>(id).performClick()
        }
        done()
    }

    private fun sent(key: String, value: String) =
        Clock.until(what = "$key=$value on the camera") { camera.value(key) == value }

    @Test
    fun theListShowsTheCamerasSettingsWithTheirValues() {
        open()
        assertEquals("Photo", summary("Mode"))
        assertEquals("12MP", summary("Photo Resolution"))
        // The switches are checked against the camera's factory settings, which the rig starts
        // with for each test.
        assertTrue(row("Audio Recording").findViewById<CompoundButton>(R.id.switchView).isChecked)
        assertFalse(row("Beep Sound").findViewById<CompoundButton>(R.id.switchView).isChecked)
        assertEquals("Off", summary("Time Lapse"))
        assertEquals("Off", summary("Serial No"))
        assertEquals("V1.2.3", summary("Version"))
        assertTrue(rows(settings.window.decorView as ViewGroup).any { it.findViewById<TextView>(R.id.titleView).text == "Wi-Fi" })
    }

    @Test
    fun listSwitchConfirmAndResetChangesReachTheCamera() {
        // A photo on the card, so that formatting can be seen to empty it.
        camera.media().addPhoto()
        open()
        row("Mode").performClick()
        // Item 2 sends Mode 2, which the row then shows as Photo+Video.
        choose(2)
        sent("Mode", "2")
        assertEquals("Photo+Video", summary("Mode"))

        row("Audio Recording").performClick()
        sent("AudioRecording", "1")

        row("Format").performClick()
        positive()
        Clock.until(what = "the card formatted") { camera.media().files().isEmpty() }

        row("Default Setting").performClick()
        positive()
        // Default Setting brings Mode back from 2 to 0.
        sent("Mode", "0")
    }

    @Test
    fun textPeriodAndTimeLapseChangesReachTheCamera() {
        open()
        row("Serial No").performClick()
        // Choosing item 1 of the Serial No list opens a dialog with a text field, which
        // findEditText locates by walking the dialog's view tree.
        choose(1)
        val field = findEditText(dialog().window!!.decorView as ViewGroup)
        field.setText("CAM7")
        positive()
        sent("SerialNoSet", "CAM7")
        // Saving the text also sets SerialNoEn to 0 on the camera.
        assertEquals("0", camera.value("SerialNoEn"))

        row("Target Recording Time").performClick()
        // Turns the period on before both ends are picked.
        dialog().findViewById<CompoundButton>(R.id.switchView).isChecked = true
        val period = dialog()
        period.findViewById<View>(R.id.timeStartItemView).performClick()
        pickTime("3006")
        period.findViewById<View>(R.id.timeStopItemView).performClick()
        pickTime("4519")
        period.findViewById<View>(R.id.settingsDoneView).performClick()
        Clock.idle()
        sent("TargetRecordingTime", "0")
        assertEquals("0630", camera.value("TargetRecordingTimeStartHHMM"))
        assertEquals("1945", camera.value("TargetRecordingTimeStopHHMM"))

        row("Time Lapse").performClick()
        val timeLapse = dialog()
        timeLapse.findViewById<View>(R.id.tlItemView).performClick()
        pickTime("300200")
        timeLapse.findViewById<View>(R.id.settingsDoneView).performClick()
        Clock.idle()
        sent("TimeLapseMode", "1")
        assertEquals("000230", camera.value("TimeLapseHHMMSS"))
    }

    private fun findEditText(group: ViewGroup): EditText {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is EditText) return child
            // runCatching swallows the NoSuchElementException from a subtree that has no EditText,
            // so the search moves on to the next sibling; a match returns straight out of this
            // function from inside the inline lambda.
            if (child is ViewGroup) runCatching { return findEditText(child) }
        }
        throw NoSuchElementException()
    }

    @Test
    fun wifiAndScreenChangesReachTheCamera() {
        open()
        row("Wi-Fi").performClick()
        val wifi = dialog()
        wifi.findViewById<EditText>(R.id.wifiNameValueView).setText("FIELDCAM")
        wifi.findViewById<EditText>(R.id.passwordValueView).setText("Field#Cam42")
        wifi.findViewById<View>(R.id.okButton).performClick()
        sent("ESSID", "FIELDCAM")
        // The camera holds the key URL-encoded, so "#" arrives as %23 and is decoded here before
        // comparing.
        assertEquals("Field#Cam42", java.net.URLDecoder.decode(camera.value("WifiKey"), "UTF-8"))

        row("Time and Date").performClick()
        // Time and Date opens a dialog with its own list of rows, so Date Format is searched for
        // in that window.
        val screen = dialog().window!!.decorView as ViewGroup
        row("Date Format", screen).performClick()
        choose(1)
        sent("DateFormat", "1")
    }

    @Test
    fun aRefusedChangeRestoresTheRow() {
        open()
        // With motion reported, the camera is expected to refuse the Mode change.
        camera.motionDetected()
        row("Mode").performClick()
        choose(1)
        val failed = settings.getString(R.string.failed_setting, "Mode")
        // Waits for a toast showing the failed_setting text with the row title filled in.
        Clock.until(what = "the refusal") { ShadowToast.showedToast(failed) }
        assertEquals("Photo", summary("Mode"))
        // After the refusal, both the row's summary and the camera keep Photo and 0.
        assertEquals("0", camera.value("Mode"))
    }
}
