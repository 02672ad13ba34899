/*
 * Drives the camera album screen against a camera that the CameraRig rule starts fresh for each
 * test, checking the listing, download, delete and share-then-preview-delete flows. Each test
 * first puts files on the camera's card through camera.media(). open() then builds the activity
 * and waits for the first listing. cells() lays out the photo page's RecyclerView by hand so its
 * item views exist, select() enters selection mode and clicks cells by position, and confirm()
 * presses the positive button of the newest dialog. One test drives FileDownload directly, using a
 * local socket that holds back a download until a second batch has been queued.
 */
package com.renvofen.jlcam

import android.content.DialogInterface
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import cameradevice.MediaFolder
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.download.FileDownload
import com.renvofen.jlcam.ui.camera.album.AlbumItemView
import com.renvofen.jlcam.ui.camera.album.CameraAlbumActivity
import com.renvofen.jlcam.ui.camera.album.CameraAlbumFragment
import com.renvofen.jlcam.ui.camera.album.CameraMediaPreviewFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CameraAlbumTest {
    @get:Rule
    val rig = CameraRig()
    /**
     * A getter, so that every access reads the camera the rule set up in before() for the current
     * test.
     */
    private val camera get() = rig.camera
    private lateinit var album: CameraAlbumActivity

    @Before
    fun phone() = Phone.atHome()

    private fun open() {
        album = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup().get()
        // Clock.until sleeps 20 ms and advances the main looper by 20 ms on each round, and fails
        // after 20 seconds; while the page has no view yet, the safe calls give null and the loop
        // keeps waiting.
        Clock.until(what = "the photo page") { photoPage().view?.findViewById<View>(R.id.loadingView)?.visibility == View.GONE }
    }

    /**
     * first() throws if the fragment has not been added yet, so this is only called after open().
     */
    private fun photoPage() = album.supportFragmentManager.fragments.first { it is CameraAlbumFragment } as CameraAlbumFragment

    private fun cells(): List<AlbumItemView> {
        val recycler = photoPage().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring at exactly 600 by 2000 pixels and laying out makes the list bind children;
        // only cells that fit in that area are returned, which covers the few items these tests
        // add.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 600, 2000)
        // The cast fails if the list holds any child that is not an AlbumItemView.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) as AlbumItemView }
    }

    private fun select(vararg positions: Int) {
        album.findViewById<View>(R.id.selectActionButton).performClick()
        // Idles so that the switch to selection mode is applied before the cells are laid out and
        // clicked.
        Clock.idle()
        val cells = cells()
        // Positions are child indices in layout order, so 0 is the newest file, as the first test
        // shows.
        positions.forEach { cells[it].performClick() }
    }

    private fun confirm() {
        // Idling first lets the dialog raised by the preceding click be shown before it is read;
        // idling after lets the work posted by the button's handler run.
        Clock.idle()
        (Clock.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Clock.idle()
    }

    @Test
    fun thePhotoPageListsTheCamerasPhotosNewestFirstWithSizes() {
        val photos = List(3) { camera.media().addPhoto() }
        // The video is added, but three cells are expected, so the photo page lists photos only.
        camera.media().addVideo(1000)
        open()
        val cells = cells()
        assertEquals(3, cells.size)
        // Reversed because cell 0 is expected to hold the last photo added, cell 1 the one before
        // it, and so on.
        photos.reversed().forEachIndexed { i, photo ->
            assertEquals(Formatter.formatFileSize(album, photo.length()), cells[i].findViewById<TextView>(R.id.sizeView).text.toString())
            assertEquals(photo.name, (cells[i].data as com.renvofen.jlcam.camera.AlbumItem).fid)
        }
    }

    @Test
    fun downloadingTwoSelectedPhotosSavesAndMarksThem() {
        repeat(3) { camera.media().addPhoto() }
        open()
        select(0, 1)
        album.findViewById<View>(R.id.downloadView).performClick()
        // Waits both for the progress bar to hide and for the second cell's item to report that it
        // is downloaded.
        Clock.until(what = "the downloads") { album.findViewById<View>(R.id.downloadBar).visibility == View.GONE && cells()[1].data!!.isDownload() }
        // listFiles()!! fails if the storage path is not a directory; comparing sorted names means
        // exactly the two selected files, and nothing else, were saved there.
        val saved = File(MediaStorage.getPath()).listFiles()!!.map { it.name }.sorted()
        val expected = cells().take(2).map { (it.data as com.renvofen.jlcam.camera.AlbumItem).fileName }.sorted()
        assertEquals(expected, saved)
        assertEquals(View.VISIBLE, cells()[0].findViewById<View>(R.id.downloadDoneView).visibility)
        assertEquals(View.GONE, cells()[2].findViewById<View>(R.id.downloadDoneView).visibility)
    }

    @Test
    fun aDownloadThatCannotBeSavedEndsAsNotDownloaded() {
        camera.media().addPhoto()
        open()
        // Replaces the storage directory with an empty regular file of the same name, so saving a
        // download into it cannot succeed.
        File(MediaStorage.getPath()).apply { deleteRecursively(); writeText("") }
        select(0)
        album.findViewById<View>(R.id.downloadView).performClick()
        Clock.until(what = "the download to end") { album.findViewById<View>(R.id.downloadBar).visibility == View.GONE }
        // The failed save must leave the item unmarked once the progress bar is gone.
        assertFalse(cells()[0].data!!.isDownload())
    }

    @Test
    fun aNewDownloadBatchIsNotEndedByTheBatchItReplaced() {
        val url = CameraApi.getDownloadUrl(camera.media().addPhoto().name)
        // Port 0 picks a free port; this socket accepts the first task's connection but answers
        // only later, which keeps the first batch running.
        val stalled = ServerSocket(0)
        val ended = mutableListOf<List<String>>()
        val download = FileDownload(object : FileDownload.Event {
            override fun onTaskCancel(url: String) {}
            override fun onTaskProgress(url: String, progress: Int, taskIndex: Int, taskCount: Int, readSize: Long, size: Long) {}
            override fun onTaskComplete(url: String, save: File) {}
            // Records the successful URLs of each call, so the test can count how many batches
            // reported an end.
            override fun onAllTaskComplete(success: ArrayList<FileDownload.Task>, fail: ArrayList<FileDownload.Task>) {
                ended.add(success.map { it.url })
            }
        })
        fun task(url: String, name: String) = FileDownload.Task(url, File(RuntimeEnvironment.getApplication().cacheDir, name), AlbumItem())
        // The first batch holds the stalled URL and then the real photo.
        download.addTask(listOf(task("http://127.0.0.1:${stalled.localPort}/", "a.jpg"), task(url, "b.jpg")))
        // accept() blocks until the first task connects; while that task waits for a response, a
        // new batch holding only the photo is added, and only then does the stalled server answer
        // with a one-byte body; use closes the socket.
        stalled.accept().use { first ->
            download.addTask(listOf(task(url, "b.jpg")))
            first.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\nx".toByteArray())
        }
        Clock.until(what = "the new batch") { ended.isNotEmpty() }
        // Exactly one end is reported, for the new batch with only the photo URL: the batch it
        // replaced reports nothing.
        assertEquals(listOf(listOf(url)), ended)
    }

    @Test
    fun deletingASelectedPhotoRemovesItOnTheCamera() {
        val photos = List(2) { camera.media().addPhoto() }
        open()
        select(0)
        album.findViewById<View>(R.id.deleteView).performClick()
        confirm()
        Clock.until(what = "the delete") { cells().size == 1 }
        // Cell 0 is the newest photo, photos[1], so only photos[0] may remain on the camera.
        assertEquals(listOf(photos[0].name), camera.media().files(MediaFolder.PHOTO).map { it.name })
    }

    @Test
    fun aPreviewDeletesOnlyItsPhotoAfterAnotherWasShared() {
        val photos = List(2) { camera.media().addPhoto() }
        // Puts a local copy of each photo into MediaStorage, named from an underscore, its
        // modification time in seconds, another underscore and its name.
        photos.forEach { File(MediaStorage.getPath(), "_${it.lastModified() / 1000}_${it.name}").writeBytes(it.readBytes()) }
        open()
        // Cell 1 holds the older photo, photos[0], which is shared; the preview then opened from
        // cell 0 shows photos[1].
        select(1)
        album.findViewById<View>(R.id.shareView).performClick()
        Clock.idle()
        cells()[0].performClick()
        Clock.idle()
        val preview = album.supportFragmentManager.findFragmentById(R.id.fragmentHostView) as CameraMediaPreviewFragment
        // Runs the toolbar's delete action directly through its menu, without showing the menu.
        preview.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_delete, 0)
        confirm()
        Clock.until(what = "the delete") { cells().size == 1 }
        // Only the previewed photo is deleted; the earlier shared selection is not.
        assertEquals(listOf(photos[0].name), camera.media().files(MediaFolder.PHOTO).map { it.name })
    }

    @Test
    fun anEmptyCameraShowsAnEmptyPage() {
        open()
        // open() has already waited for loading to end, so zero cells here means an empty listing
        // rather than one that is still loading.
        assertEquals(0, cells().size)
    }
}
