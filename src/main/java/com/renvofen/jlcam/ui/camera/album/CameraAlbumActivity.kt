/*
 * Hosts the album pager and its tabs and sends button presses to AlbumViewModel. It passes the id
 * of the page shown, so download, share and delete act on that page. Two LiveData streams drive
 * the screen: actionEvent switches select mode and the select-all label, and downloadEvent drives
 * the download bar. The activity itself keeps only the download's start time, which it gives back
 * to the view model with each progress event.
 */
package com.renvofen.jlcam.ui.camera.album

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.album.AlbumViewModel.Action
import com.renvofen.jlcam.ui.camera.album.AlbumViewModel.DownloadEvent

/**
 * The camera's album: a photo page and a video page, select mode with select all, download, share
 * and delete for the page shown, the download's progress, and previews over the pages.
 */
class CameraAlbumActivity : AppCompatActivity() {
    /**
     * ViewModelProviders.of keeps the view model across configuration changes. It is created on
     * first use, in the onCreate listeners.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(this)[AlbumViewModel::class.java]
    }
    private lateinit var pagerAdapter: AlbumViewPagerAdapter
    /**
     * Set by each Start event and passed to computeTime for every Progress event. It stays 0 until
     * a download starts.
     */
    private var downloadStartTime = 0L

    /**
     * Read when a button is clicked, so it follows the tab shown at that moment. It needs
     * pagerAdapter, which is set in onCreate.
     */
    private val pageId get() = pagerAdapter.getPageId(findViewById<ViewPager>(R.id.viewPagerView).currentItem)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_album)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        pagerAdapter = AlbumViewPagerAdapter(this, supportFragmentManager)
        findViewById<ViewPager>(R.id.viewPagerView).adapter = pagerAdapter
        findViewById<TabLayout>(R.id.tabLayoutView).setupWithViewPager(findViewById(R.id.viewPagerView))

        // Flips the view model's own flag. The views change only when Action.SelectView comes back
        // through actionEvent.
        findViewById<View>(R.id.selectActionButton).setOnClickListener { viewModel.onCheckEvent(!viewModel.selectViewIsOpen) }
        findViewById<View>(R.id.selectAllButton).setOnClickListener { viewModel.onSelectAll() }
        findViewById<View>(R.id.downloadView).setOnClickListener { viewModel.onDownloadAction(pageId) }
        findViewById<View>(R.id.shareView).setOnClickListener { viewModel.onShareAction(pageId) }
        findViewById<View>(R.id.deleteView).setOnClickListener { viewModel.onDeleteAction(pageId) }
        findViewById<View>(R.id.cancelDownloadView).setOnClickListener { viewModel.cancelDownload() }

        viewModel.actionEvent.observe(this) {
            // Actions other than these two are ignored here.
            when (it) {
                is Action.SelectView -> showSelectMode(it.open)
                is Action.SelectAll -> findViewById<TextView>(R.id.selectAllButton).setText(
                    if (it.select) R.string.text_cancel_select_all else R.string.text_select_all
                )
                else -> {}
            }
        }
        viewModel.downloadEvent.observe(this) { showDownload(it) }
    }

    private fun showSelectMode(open: Boolean) {
        findViewById<View>(R.id.bottomButton).visibility = if (open) View.VISIBLE else View.GONE
        findViewById<View>(R.id.selectAllButton).visibility = if (open) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.selectActionButton).setText(if (open) R.string.text_cancel else R.string.text_edit)
        // Every change of mode resets the label to select all.
        findViewById<TextView>(R.id.selectAllButton).setText(R.string.text_select_all)
    }

    private fun showDownload(event: DownloadEvent) {
        val bar = findViewById<View>(R.id.downloadBar)
        when (event) {
            is DownloadEvent.Start -> {
                // A new download starts the bar at 0 and shows it.
                downloadStartTime = System.currentTimeMillis()
                findViewById<ProgressBar>(R.id.progressBar).progress = 0
                findViewById<TextView>(R.id.downloadTimeView).setText(R.string.downloading)
                bar.visibility = View.VISIBLE
            }
            is DownloadEvent.Progress -> {
                findViewById<ProgressBar>(R.id.progressBar).progress = event.progress
                // The bar follows progress directly. The remaining-time text changes only when a
                // DownloadTime event arrives.
                viewModel.computeTime(event, downloadStartTime)
            }
            is DownloadEvent.DownloadTime -> findViewById<TextView>(R.id.downloadTimeView).text =
                getString(R.string.download_remaining, event.taskCount, event.timeStr)
            is DownloadEvent.Complete, is DownloadEvent.Cancel -> bar.visibility = View.GONE
            else -> {}
        }
    }

    override fun onBackPressed() {
        // Back first closes select mode, but only when no fragment is on the back stack. A
        // fragment shown over the pages is popped first.
        if (supportFragmentManager.backStackEntryCount == 0 && viewModel.selectViewIsOpen) {
            viewModel.onCheckEvent(false)
            return
        }
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts as back, so it also closes select mode or pops a fragment before leaving.
        onBackPressed()
        return true
    }
}
