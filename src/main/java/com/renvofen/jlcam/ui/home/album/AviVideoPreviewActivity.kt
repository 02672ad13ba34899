/*
 * Plays one AVI video full screen from a file path and offers share and delete actions in the
 * toolbar menu. open() passes the path and a uri string as intent extras. onCreate reads them,
 * gives the path to AVIPlayerView and shows the file name in the toolbar. The menu handler shares
 * by a uri looked up from the path. It deletes by path below Android R, and by the parsed uri
 * together with the path from R onward.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import com.renvofen.jlcam.R
import com.renvofen.jlcam.player.AVIPlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AviVideoPreviewActivity : AppCompatActivity() {
    private var videoPath = ""
    private var videoUri = ""
    companion object {
        @JvmStatic
        fun open(context: Context, path:String, uriString:String) {
            val i = Intent(context, AviVideoPreviewActivity::class.java)
            i.putExtra("path", path)
            i.putExtra("uri", uriString)
            context.startActivity(i)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_avi_video_preview)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // A missing path extra makes onCreate return here, so the player gets no source and
        // videoPath stays empty, which also turns off the menu actions below.
        videoPath = intent?.getStringExtra("path") ?: return
        // The uri is optional and defaults to an empty string; only the delete branch for Android
        // R and later reads it.
        videoUri = intent?.getStringExtra("uri") ?: ""

        findViewById<AVIPlayerView>(R.id.playerView).setDataSource(videoPath)

        // The name is the last slash-separated segment, e.g. "/sdcard/DCIM/a.avi" gives "a.avi"; a
        // path with no slash is used whole.
        findViewById<Toolbar>(R.id.toolbar).title = videoPath.split("/").last()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The flags are set again each time the window regains focus, for example after the delete
        // dialog closes, so the bars stay hidden with sticky immersive mode.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // An empty path means onCreate bailed out early, so no file is shared or deleted.
        if (videoPath.isEmpty()) return super.onOptionsItemSelected(item)
        if (item.itemId == R.id.menu_share) {
            val uri = MediaStorage.getUri(this, videoPath)
            startActivity(
                ShareCompat.IntentBuilder.from(this)
                    .setType("video/*")
                    .setStream(uri)
                    .intent
            )
        } else if (item.itemId == R.id.menu_delete) {
            val builder = AlertDialog.Builder(this)
            builder
                .setMessage(getString(R.string.delete_file_tips))
                .setNegativeButton(R.string.text_cancel, null)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        MediaStorage.deleteMediaFile(this, arrayOf(videoPath))
                        finish()
                    } else  GlobalScope.launch {
                        val uriList = listOf(Uri.parse(videoUri))
                        withContext(Dispatchers.Main) {
                            MediaStorage.deleteMediaFile2(
                                this@AviVideoPreviewActivity,
                                uriList,
                                arrayOf(videoPath)
                            )
                            // finish runs only after deleteMediaFile2 has returned.
                            finish()
                        }
                    }
                }
                .show()
        }
        // The base result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Items from menu_album are dispatched by id in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_album, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
