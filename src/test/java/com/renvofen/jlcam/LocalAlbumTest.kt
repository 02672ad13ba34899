/*
 * Checks the phone-side album, where photos and a video saved in the host media folder are listed,
 * selected, shared, deleted and previewed. The @Before step writes the files with spaced-out
 * modification times and opens the photos tab. page, cells and loaded then switch pager pages and
 * force a RecyclerView layout so the cells exist and can be read. Deletes go through a system
 * delete request, which each test answers through HostMediaStore before checking the files on
 * disk. Two tests build the preview activities from the intent the album started.
 */
package com.renvofen.jlcam

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cameradevice.Avi
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.jlcam.ui.home.PhotosFragment
import com.renvofen.jlcam.ui.home.album.AlbumFragment
import com.renvofen.jlcam.ui.home.album.AlbumItemView
import com.renvofen.jlcam.player.FixSurfaceView
import com.renvofen.jlcam.ui.home.album.AviVideoPreviewActivity
import com.renvofen.jlcam.ui.home.album.MediaPreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalAlbumTest {
    private lateinit var main: MainActivity
    private lateinit var older: File
    private lateinit var newer: File
    private lateinit var video: File

    /** Two downloaded photos and a three-second video in DCIM/WILDCAM. */
    @Before
    fun downloads() {
        Phone.atHome()
        HostMediaStore.install()
        val folder = HostMediaStore.folder().apply { mkdirs() }
        // The two photos' modification times are 600,000 ms apart, with newer the later one. The
        // video's time falls 300,000 ms after older, between the two.
        older = File(folder, "_1700000000_PICT0001.JPG").apply { writeBytes(Avi.picture(64, 36, Color.RED, 0)); setLastModified(1_700_000_000_000) }
        newer = File(folder, "_1700000600_PICT0002.JPG").apply { writeBytes(Avi.picture(64, 36, Color.BLUE, 0)); setLastModified(1_700_000_600_000) }
        video = File(folder, "_1700000300_VIDEO0003.AVI").apply { setLastModified(1_700_000_300_000) }
        // Thirty 32×18 frames with the last argument 10 make the three-second clip that the player
        // later shows as 00:03.
        Avi.write(video, List(30) { Avi.picture(32, 18, Color.GREEN, it) }, 32, 18, 10)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.photosFragment
        Clock.idle()
    }

    private fun photos() = main.supportFragmentManager.fragments.first { it is PhotosFragment }

    private fun page(position: Int): AlbumFragment {
        photos().requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem = position
        Clock.idle()
        // Picks the page whose userVisibleHint is set, which is the one just selected, rather than
        // a neighbour the pager keeps alive.
        return photos().childFragmentManager.fragments.filterIsInstance<AlbumFragment>()
            .first { it.userVisibleHint }
    }

    private fun cells(page: AlbumFragment): List<AlbumItemView> {
        val recycler = page.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Without an exact measure and a layout pass the RecyclerView creates no children and
        // childCount stays 0. The 600 by 2000 size leaves room for every cell used here.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 600, 2000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) as AlbumItemView }
    }

    private fun loaded(position: Int, count: Int): List<AlbumItemView> {
        val page = page(position)
        // Cells load after the page shows, so the test waits for the count and then reads the
        // cells afresh.
        Clock.until(what = "$count cells") { cells(page).size == count }
        return cells(page)
    }

    private fun selectAll() {
        photos().requireView().findViewById<View>(R.id.selectActionButton).performClick()
        photos().requireView().findViewById<View>(R.id.selectAllButton).performClick()
        Clock.idle()
    }

    private fun confirm() {
        // Idles so the dialog is showing before it is read, clicks its positive button, then idles
        // again so the action it starts can run.
        Clock.idle()
        (Clock.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Clock.idle()
    }

    @Test
    fun thePagesShowThePhotosNewestFirstAndTheVideo() {
        // newer has the later modification time and comes first; the video sits alone on page 1.
        assertEquals(listOf(newer.path, older.path), loaded(0, 2).map { it.data!!.filePath })
        assertEquals(listOf(video.path), loaded(1, 1).map { it.data!!.filePath })
    }

    @Test
    fun selectAllThenDeleteRemovesTheFiles() {
        loaded(0, 2)
        selectAll()
        photos().requireView().findViewById<View>(R.id.deleteView).performClick()
        confirm()
        Clock.until(what = "the system's delete request") { shadowOf(main).lastIntentSenderRequest != null }
        // Accepting the delete request lets the removal finish, and only then does page 0 empty.
        HostMediaStore.answerDelete(main, yes = true)
        Clock.until(what = "the empty page") { cells(page(0)).isEmpty() }
        assertFalse(older.exists() || newer.exists())
        // The video on the other page was not selected, so it survives.
        assertTrue(video.exists())
    }

    @Test
    fun shareSendsTheSelectedFilesUris() {
        loaded(0, 2)
        selectAll()
        photos().requireView().findViewById<View>(R.id.shareView).performClick()
        // Share starts its intent directly, so nextStartedActivity already holds it without an
        // idle.
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals("image/*", share.type)
        assertEquals(2, share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun thePreviewPagerShowsItsPlaceAndDeletesItsPage() {
        loaded(0, 2)[0].performClick()
        val started = shadowOf(main).nextStartedActivity
        // a rotation made the screen again
        val preview = Robolectric.buildActivity(MediaPreviewActivity::class.java, started).setup().recreate().get()
        Clock.idle()
        val toolbar = preview.findViewById<Toolbar>(R.id.toolbar)
        // The clicked cell is newer, the first of two photos, hence 1/2.
        assertEquals("1/2", toolbar.title)

        preview.findViewById<View>(R.id.deleteView).performClick()
        confirm()
        Clock.until(what = "the system's delete request") { shadowOf(preview).lastIntentSenderRequest != null }
        // Kept so the next wait can tell a new request from this one, because
        // lastIntentSenderRequest stays set after it is answered.
        val declined = shadowOf(preview).lastIntentSenderRequest
        HostMediaStore.answerDelete(preview, yes = false)
        Clock.idle()
        // Declining leaves the file and its page in place, so the position stays 1/2.
        assertEquals("1/2", toolbar.title)

        preview.findViewById<View>(R.id.deleteView).performClick()
        confirm()
        Clock.until(what = "a second delete request") { shadowOf(preview).lastIntentSenderRequest !== declined }
        HostMediaStore.answerDelete(preview, yes = true)
        // After the delete is accepted the page goes and one photo remains, shown as 1/1.
        Clock.until(what = "the page removed") { toolbar.title == "1/1" }
        assertFalse(newer.exists())
    }

    @Test
    fun theAviPlayerOpensWithTheVideosDuration() {
        loaded(1, 1)[0].performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(AviVideoPreviewActivity::class.java.name, started.component!!.className)
        val player = Robolectric.buildActivity(AviVideoPreviewActivity::class.java, started).setup().get()
        Clock.idle()
        player.findViewById<View>(R.id.playControllerAreaView).performClick()
        Clock.idle()
        assertEquals("00:03", player.findViewById<TextView>(R.id.durationTextView).text.toString())

        // paused, it stays paused when its surface goes and comes back
        player.findViewById<View>(R.id.pauseButton).performClick()
        val surfaceView = player.findViewById<FixSurfaceView>(R.id.surfaceView)
        val holder = shadowOf(surfaceView).fakeSurfaceHolder
        // Destroys and recreates the surface on each callback in turn. The play button staying
        // visible means playback did not restart by itself.
        holder.callbacks.toList().forEach { it.surfaceDestroyed(holder); it.surfaceCreated(holder) }
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.playButton).visibility)

        // on a screen lower than the 16:9 picture, the parent's height sets the size
        surfaceView.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY))
        assertEquals(800 to 450, surfaceView.measuredWidth to surfaceView.measuredHeight)
    }
}
