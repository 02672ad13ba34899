/*
 * Keeps the app's album folder under DCIM and the list of listeners told about media changes, and
 * opens or deletes the media files in it. init resolves the album folder once, and the path
 * helpers build on it. Both delete paths tell every registered MediaDataChangeEvent and then
 * rescan the paths so the system media index catches up. remove2 runs the system delete
 * confirmation through a headless fragment and suspends until the user answers. Each listener is
 * removed when its LifecycleOwner is destroyed.
 */
package com.renvofen.jlcam.ui.home.album

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.renvofen.jlcam.app.AppContext
import kotlinx.coroutines.CompletableDeferred
import unnamed.MLog
import java.io.File

object MediaStorage {

    /**
     * Must run before getPath, exists or createMediaFile, because they all read rootDir, which
     * only checkRootDir sets.
     */
    fun init(context: Context) {
        mContext = context
        checkRootDir()
    }

    private const val OLD_LOCAL_ALBUM_DIR = "JLWifiCamera"
    private const val LOCAL_ALBUM_DIR = "WILDCAM"
    private var mContext: Context? = null
    /**
     * Stays null when the folder neither exists nor can be created. In that case getPath returns
     * "", exists returns false and createMediaFile throws.
     */
    private var rootDir: String? = null


    /**
     * 获取相册路径
     */
    fun getPath(): String {
        return rootDir ?: ""
    }

    /**
     * 获取文件Uri
     */
    private fun getUri(cr: ContentResolver, path: String): Uri? {
        var cursor: Cursor? = null
        try {
            // Looks up the external files table by matching the DATA column to the absolute path.
            // The content URI is built from the _ID of the first matching row.
            cursor = cr.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.MediaColumns._ID),
                MediaStore.MediaColumns.DATA + "=?", arrayOf(path), null
            )
            if (cursor != null && cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                return MediaStore.Files.getContentUri("external", id.toLong())
            }
        } catch (e: Exception) {
        } finally {
            cursor?.close()
        }
        // Reached when no row matches or the query throws, so callers must handle a null URI.
        return null
    }

    fun getUri(context: Context, path: String): Uri? {
        // From API N on, the path is resolved through MediaStore to a content URI. Older versions
        // get a plain file URI.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val contentResolver = context.contentResolver
            MediaStorage.getUri(contentResolver, path)
        } else {
            Uri.fromFile(File(path))
        }
    }

    fun view(context: Context, path: String, isVideo: Boolean) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val contentResolver = context.contentResolver
            getUri(contentResolver, path)
        } else {
            Uri.fromFile(File(path))
        }
        val type = if (isVideo) "video/*" else "image/*"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setType(type)
        // Lets the viewer app read the content URI it receives.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, type)
        context.startActivity(intent)
    }

    /**
     * Passes no MIME types and no completion callback. It uses the application context, not a
     * caller's context.
     */
    fun scan(files: Array<String>) = MediaScannerConnection.scanFile(AppContext.get(), files, null, null)

    private fun checkRootDir() {
        // Makes repeated init calls no-ops once the folder is known.
        if (rootDir != null) {
            return
        }
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        // The result is DCIM/WILDCAM on the public external storage.
        val albumDir = File(dcim, LOCAL_ALBUM_DIR)
        if (!albumDir.exists()) {
            if (albumDir.mkdirs()) {
                rootDir = albumDir.absolutePath
            }
        } else {
            rootDir = albumDir.absolutePath
        }
    }

    fun getMediaFile(name: String) = rootDir + "/" + name

    fun exists(name: String) = rootDir?.let {
        // Only the last path segment is checked. For example, "a/b/c.jpg" is looked up as
        // rootDir/c.jpg.
        File(it, getFileName(name)).exists()
    } == true

    fun createMediaFile(name: String) = File(rootDir ?: throw IllegalArgumentException("rootDir == null"), getFileName(name))

    /**
     * 删除媒体文件
     *
     * @param paths 路径
     */
    fun deleteMediaFile(context: Context, paths: Array<String>) {
        try {
            for (i in paths) {
                // File.delete reports failure by returning false rather than throwing, so the loop
                // goes on past files it could not remove.
                File(i).delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Listeners are told and the scan runs whatever each delete returned.
        notifyDeleteEvent(paths)
        scan(paths)
    }

    suspend fun deleteMediaFile2(activity: FragmentActivity, uris: List<Uri>, paths: Array<String>) {
        val ret = remove2(activity, uris)
        // Listeners are told only when the user confirmed the system delete dialog.
        if (ret) {
            notifyDeleteEvent(paths)
            scan(paths)
        }
    }

    interface MediaDataChangeEvent {
        /**
         * 添加媒体项目的回调
         *
         * @param path 路径
         */
        fun onMediaFileAdd(path: String)

        /**
         * 删除媒体项目的回调
         *
         * @param paths 路径
         */
        fun onMediaFileDelete(paths: Array<String>)
    }

    /**
     * 通知删除事件
     *
     * @param paths 路径
     */
    private fun notifyDeleteEvent(paths: Array<String>) {
        observerEvents.forEach {
            it.onMediaFileDelete(paths)
        }
    }

    /**
     * 通知添加事件
     *
     * @param path 路径
     */
    private fun notifyAddEvent(path: String) {
        observerEvents.forEach {
            it.onMediaFileAdd(path)
        }
    }

    /**
     * Has no synchronization, so adding, removing and notifying are expected on one thread.
     */
    private val observerEvents: MutableList<MediaDataChangeEvent> by lazy(LazyThreadSafetyMode.NONE) {
        mutableListOf<MediaDataChangeEvent>()
    }

    /**
     * 添加监听器，生命周期销毁时自动移除
     * @param event MediaDataChangeEvent
     */
    fun addObserver(lifecycleOwner: LifecycleOwner, event: MediaDataChangeEvent) {
        // Adding the same event twice keeps two entries, and each destroy removes one occurrence.
        observerEvents.add(event)
        val observeEvent: Lifecycle.Event? = Lifecycle.Event.ON_DESTROY
        lifecycleOwner.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, lifecycleEvent: Lifecycle.Event) {
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY) {
                    // Unregisters this lifecycle observer so the owner does not keep holding it
                    // after destruction.
                    source.lifecycle.removeObserver(this)
                }
                if (observeEvent == null || lifecycleEvent == observeEvent) {
                    MLog.d("MediaStorage:removeObserver:$event")
                    observerEvents.remove(event)
                }
            }
        })

    }

    private fun getFileName(name: String): String {
        // lastIndexOf returns -1 when there is no separator, so adding 1 keeps the whole name. For
        // "DCIM/x.jpg" the separator is at index 4, giving "x.jpg".
        val lastIndexOf = name.lastIndexOf(File.separatorChar) + 1
        return name.substring(lastIndexOf)
    }


    /**
     * 通过系统确认对话框删除媒体项目，返回用户是否同意删除
     */
    suspend fun remove2(activity: FragmentActivity, uris: List<Uri>): Boolean {
        val manager = activity.supportFragmentManager
        val exist = manager.findFragmentByTag("ActivityResultFragment_op") as? ActivityResultFragment
        // Reuses the tagged fragment so repeated calls do not stack fragments. commitNow attaches
        // it before it is used to start the request.
        val fragment = exist ?: ActivityResultFragment().also {
            manager.beginTransaction().add(it, "ActivityResultFragment_op").commitNowAllowingStateLoss()
        }
        val deferred = CompletableDeferred<Boolean>()
        // Replaces any earlier callback. The result is true only for RESULT_OK together with the
        // same request code passed below.
        fragment.callback = { receiveOpResult, resultCode, data ->
            val result = resultCode == Activity.RESULT_OK && receiveOpResult == 18745
            deferred.complete(result)
        }
        try {
            val intentSender = MediaStore.createDeleteRequest(activity.contentResolver, uris).intentSender
            // If building or launching the request throws, the method returns false at once and
            // never waits on the deferred.
            fragment.startIntentSenderForResult(intentSender, 18745, null, 0, 0, 0, null)
        } catch (e: Exception) {
            e.printStackTrace()
            fragment.callback = null
            return false
        }
        // Suspends until the fragment's callback completes the deferred.
        return deferred.await()
    }
}
