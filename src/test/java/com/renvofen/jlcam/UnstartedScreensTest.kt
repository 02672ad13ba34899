/*
 * Robolectric tests that build screens and dialogs directly and exercise each on its own: time and
 * date pickers, the AVI player activity and fragment, preview paging, a download dialog, a Wi-Fi
 * observer, the home parent fragment, a choice dialog and the older settings menu. A CameraRig
 * rule supplies a camera whose media the tests add files to. Helpers make a 3-second AVI, host a
 * fragment in a bare FragmentActivity, and turn a file into an AlbumItem that points at the
 * camera's thumbnail and download URLs. Tests drain the main looper with Clock.idle, or poll with
 * Clock.until, before asserting.
 */
package com.renvofen.jlcam

import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cameradevice.Avi
import cameradevice.MediaFolder
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.camera.WifiObserver
import com.renvofen.jlcam.camera.download.FileDownload
import com.renvofen.jlcam.player.AVIPlayerFragment
import com.renvofen.jlcam.player.ijk.AviPlayerActivity
import com.renvofen.jlcam.ui.camera.album.AlbumViewModel
import com.renvofen.jlcam.ui.camera.album.CameraAlbumActivity
import com.renvofen.jlcam.ui.camera.album.CopyCameraMediaPreviewFragment
import com.renvofen.jlcam.ui.camera.album.Downloader
import com.renvofen.jlcam.ui.camera.album.PreviewActivity
import com.renvofen.jlcam.ui.camera.settings.MenuItemView
import com.renvofen.jlcam.ui.camera.settings.MenuSettingDelegate
import com.renvofen.jlcam.ui.camera.settings.sub.DatePreferencesDialog
import com.renvofen.jlcam.ui.camera.settings.sub.SetValueDialog
import com.renvofen.jlcam.ui.camera.settings.sub.SubMenuDialog
import com.renvofen.jlcam.ui.camera.settings.sub.TargetTimeDialog
import com.renvofen.jlcam.ui.camera.settings.sub.TimePreferencesDialog
import com.renvofen.jlcam.ui.home.ConnectFragment
import com.renvofen.jlcam.ui.home.HomeParentFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage
import com.renvofen.jlcam.ui.widget.SelectDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.awt.Color
import java.io.File

/** Screens and dialogs that no route of the app opens, started directly. */
@RunWith(RobolectricTestRunner::class)
class UnstartedScreensTest {
    @get:Rule
    val rig = CameraRig()
    /**
     * Read on each use, so it gives the application of the test that is currently running.
     */
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication()

    @Before
    fun phone() = Phone.atHome()

    /**
     * 30 frames at 10 fps make 3 s, which the player tests expect to read as 00:03. Each frame is
     * a 32x18 green picture.
     */
    private fun threeSecondVideo(): File = File(app.cacheDir, "clip.avi").also {
        Avi.write(it, List(30) { i -> Avi.picture(32, 18, Color.GREEN, i) }, 32, 18, 10)
    }

    private fun host(fragment: Fragment): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The bare activity has no layout, so a FrameLayout with the host id is set as content.
        // commitNow adds the fragment synchronously before the looper is drained.
        activity.setContentView(FrameLayout(activity).apply { id = R.id.fragmentHostView })
        activity.supportFragmentManager.beginTransaction().add(R.id.fragmentHostView, fragment).commitNow()
        Clock.idle()
        return activity
    }

    private fun cameraItem(file: File) = AlbumItem().apply {
        fid = file.name
        fileName = file.name
        // lastModified is in milliseconds and is divided by 1000, so modifiyTime holds seconds;
        // for example 5,500 ms becomes 5.
        modifiyTime = file.lastModified() / 1000
        type = MediaFolder.type(file)
        size = file.length()
        // fid is the file name set above, so both URLs name the same file on the camera.
        coverUrl = CameraApi.getThumbUrl(fid)
        fileUrl = CameraApi.getDownloadUrl(fid)
    }

    @Test
    fun theUiTestScreensTimeAndDateDialogsReturnTheirValues() {
        val screen = Robolectric.buildActivity(UITestActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.button1).performClick()
        val time = Clock.latestDialog() as TimePreferencesDialog
        // Backspace removes the 7, so only the digits 3, 0, 1 and 4 count toward the 14:30 result.
        time.findViewById<View>(R.id.number7View).performClick()
        time.findViewById<View>(R.id.backspaceView).performClick()
        "3014".forEach {
            // Resolves each digit's button id by name, such as number3View, through getIdentifier.
            time.findViewById<View>(screen.resources.getIdentifier("number${it}View", "id", screen.packageName)).performClick()
        }
        assertEquals("14:30", time.getResult())
        time.findViewById<View>(R.id.settingsDoneView).performClick()
        assertFalse(time.isShowing)
        // Built directly with these arguments, the dialog yields 30 hours, an hour count past a
        // day's 23, read back as 30:05.
        val longer = TimePreferencesDialog(screen, true).setHour(30, 0, 40).setMinute(5, 0, 59).apply { show() }
        assertEquals("30:05", longer.getResult())
        longer.dismiss()

        screen.findViewById<View>(R.id.button2).performClick()
        val date = Clock.latestDialog() as DatePreferencesDialog
        // getResult is in epoch milliseconds. Its hour and minute in the default time zone must
        // match the HH:MM text the dialog shows.
        val shown = date.findViewById<TextView>(R.id.timeTextView).text.toString()
        val result = java.util.Calendar.getInstance().apply { timeInMillis = date.getResult() }
        assertEquals(shown, String.format("%02d:%02d", result.get(java.util.Calendar.HOUR_OF_DAY), result.get(java.util.Calendar.MINUTE)))
    }

    @Test
    fun aviPlayerActivityPlaysAnAviPath() {
        val intent = android.content.Intent(app, AviPlayerActivity::class.java).putExtra("path", threeSecondVideo().path)
        val screen = Robolectric.buildActivity(AviPlayerActivity::class.java, intent).setup().get()
        Clock.idle()
        // Tapping the control area starts playback. After 1 s the duration reads 00:03 and the
        // pause button is showing.
        screen.findViewById<View>(R.id.playControllerAreaView).performClick()
        Clock.idle(1000)
        assertEquals("00:03", screen.findViewById<TextView>(R.id.durationTextView).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.pauseButton).visibility)
        // without a path it closes at once
        Robolectric.buildActivity(AviPlayerActivity::class.java).setup().destroy()
    }

    @Test
    fun aviPlayerFragmentPlaysAnAviPath() {
        // AVIPlayerFragment.new builds the fragment for the path, and host attaches it and idles
        // before the tap.
        val fragment = AVIPlayerFragment.new(threeSecondVideo().path)
        host(fragment)
        fragment.requireView().findViewById<View>(R.id.playControllerAreaView).performClick()
        Clock.idle(1000)
        assertEquals("00:03", fragment.requireView().findViewById<TextView>(R.id.durationTextView).text.toString())
    }

    @Test
    fun previewActivityPagesItsList() {
        // Three photos are added to the camera. Starting at index 1 makes the toolbar read 2/3, a
        // 1-based position over the count.
        val items = List(3) { cameraItem(rig.camera.media().addPhoto()) }
        val caller = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        PreviewActivity.start(caller, items, 1)
        // start only records an intent on caller, and the screen is built from that intent.
        val screen = Robolectric.buildActivity(PreviewActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        Clock.idle()
        assertEquals("2/3", screen.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun theCopyPreviewOffersDownloadForCameraItems() {
        val items = List(2) { cameraItem(rig.camera.media().addPhoto()) }
        val album = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup().get()
        // Hosted on CameraAlbumActivity, whose layout provides fragmentHostView. With start index
        // 0 the title reads 1/2, and camera items offer download but not share.
        CopyCameraMediaPreviewFragment.start(album.supportFragmentManager, R.id.fragmentHostView, items, 0, 1)
        Clock.idle()
        val toolbar = album.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("1/2", toolbar.title)
        assertTrue(toolbar.menu.findItem(R.id.menu_download).isVisible)
        assertFalse(toolbar.menu.findItem(R.id.menu_share).isVisible)
    }

    @Test
    fun theDownloaderDialogDownloadsItsTasks() {
        val photo = rig.camera.media().addPhoto()
        val item = cameraItem(photo)
        val screen = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        val downloader = Downloader(screen)
        var done: AlbumViewModel.DownloadEvent? = null
        // done keeps the latest download event, and the test later waits until that event is
        // Complete.
        downloader.downloadEvent.observe(screen, Observer { done = it })
        // One task fetches the item's URL into a media file created under the same file name.
        downloader.addTask(listOf(FileDownload.Task(item.fileUrl, MediaStorage.createMediaFile(item.fileName), item)))
        // A dialog shows while the task runs and must be gone once Complete arrives. The stored
        // bytes must equal the photo on the camera.
        assertTrue(Clock.latestDialog()!!.isShowing)
        Clock.until(what = "the download") { done is AlbumViewModel.DownloadEvent.Complete }
        assertTrue(photo.readBytes().contentEquals(File(MediaStorage.getMediaFile(item.fileName)).readBytes()))
        assertFalse(Clock.latestDialog()!!.isShowing)

        val again = cameraItem(rig.camera.media().addPhoto())
        // A second task on the same Downloader must show the dialog again and write its file, so
        // the downloader keeps working after one completion.
        downloader.addTask(listOf(FileDownload.Task(again.fileUrl, MediaStorage.createMediaFile(again.fileName), again)))
        assertTrue(Clock.latestDialog()!!.isShowing)
        Clock.until(what = "the second download") { File(MediaStorage.getMediaFile(again.fileName)).exists() }
    }

    @Test
    fun aWifiObserverMadeByAStartedScreenHearsTheWifiNetwork() {
        val screen = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        val heard = mutableListOf<String>()
        WifiObserver(screen, object : WifiObserver.Event {
            override fun onConnect(visible: Boolean) { heard.add("connect $visible") }
            override fun onLost(visible: Boolean) { heard.add("lost $visible") }
        })
        val connectivity = shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java))
        // A copy of the registered callbacks is iterated, and each is told that network 1 is
        // available.
        connectivity.networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        Clock.idle()
        // Exactly one event is expected: connect, with visible true.
        assertEquals(listOf("connect true"), heard)
    }

    @Test
    fun homeParentShowsTheConnectScreenOffTheCameraNetwork() {
        val parent = HomeParentFragment()
        host(parent)
        // Off the camera network, the child shown in home_parent must be the connect screen.
        assertTrue(parent.childFragmentManager.findFragmentById(R.id.home_parent) is ConnectFragment)
    }

    @Test
    fun theSelectDialogHandsOnItsChoice() {
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val chosen = mutableListOf<String>()
        val dialog = SelectDialog()
        // The listener is set before showDialog. Tapping bt_scan must reach onScan only and remove
        // the dialog, so isAdded is false after idle.
        dialog.setOnClickOpenBlueTooth(object : SelectDialog.OnOpenBlueToothClick {
            override fun onClickConnectWifi() { chosen.add("wifi") }
            override fun onClickOpenBluetooth() { chosen.add("bluetooth") }
            override fun onScan() { chosen.add("scan") }
        })
        dialog.showDialog(screen.supportFragmentManager)
        Clock.idle()
        dialog.dialog!!.findViewById<View>(R.id.bt_scan).performClick()
        Clock.idle()
        assertEquals(listOf("scan"), chosen)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun theOlderSettingsUiOpensItsDialogsForTheCamerasMenu() {
        // runBlocking holds the test thread until the camera's settings are fetched. They are
        // keyed by cmd so each step can pick its menu by name.
        val menus = runBlocking { WifiCamera.getAllSettings() }.associateBy { it.cmd }
        val screen = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        val sent = mutableListOf<String>()
        // The callback flattens each property to cmd=id, so sent records in order everything the
        // delegate hands on.
        val delegate = MenuSettingDelegate(screen, object : MenuSettingDelegate.MenuSettingDelegateCallback {
            override fun onMenuSettingDelegateCallback(menu: com.renvofen.jlcam.camera.settings.Menu, property: Array<MenuSettingDelegate.Property>) {
                property.forEach { sent.add("${it.cmd}=${it.id}") }
            }
        })
        // A row bound to the Mode menu shows its current value, Photo, and its click forwards to
        // menuClick.
        val row = MenuItemView(screen).apply { data = menus.getValue("Mode"); click { delegate.menuClick(it) } }
        assertEquals("Photo", row.findViewById<TextView>(R.id.currentValueView).text.toString())
        // Clicking the row opens a list dialog, and choosing position 1 sends Mode=1.
        row.findViewById<View>(R.id.itemView).performClick()
        (Clock.latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        Clock.idle()
        assertEquals(listOf("Mode=1"), sent)

        // SerialNoEn opens a value dialog. Entering CAM9 and pressing Done sends two properties,
        // the enable flag and then the value; drop(1) skips the earlier Mode entry.
        delegate.menuClick(menus.getValue("SerialNoEn"))
        val value = Clock.latestDialog() as SetValueDialog
        value.findViewById<TextView>(R.id.valueEditView).text = "CAM9"
        value.findViewById<View>(R.id.settingsDoneView).performClick()
        assertEquals(listOf("SerialNoEn=1", "SerialNoSet=CAM9"), sent.drop(1))

        // These two menus open a SubMenuDialog and a TargetTimeDialog; only the dialog type is
        // checked.
        delegate.menuClick(menus.getValue("TimeLapseMode"))
        assertTrue(Clock.latestDialog() is SubMenuDialog)
        delegate.menuClick(menus.getValue("TargetRecordingTime"))
        assertTrue(Clock.latestDialog() is TargetTimeDialog)

        // Format asks for confirmation in an AlertDialog, and its positive button sends Format=0.
        delegate.menuClick(menus.getValue("Format"))
        (Clock.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Clock.idle()
        assertEquals("Format=0", sent.last())
    }
}
