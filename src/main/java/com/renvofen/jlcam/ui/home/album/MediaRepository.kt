/*
 * Queries the device media store for images or videos and hands each row to a mapper that the
 * caller supplies. Both public getters go through the generic query. It first asks the media
 * scanner to scan the configured path, suspends until the scan reports completion, then runs a
 * ContentResolver query on the IO dispatcher. Video rows are read by queryVideo and every other
 * URI by the single-argument query, and each turns cursor rows into Media values sorted newest
 * first. The path given at construction is shared by the scan and by the row filters.
 */
package com.renvofen.jlcam.ui.home.album

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 查询媒体文件仓库
 */
@Suppress("BlockingMethodInNonBlockingContext")
class MediaRepository(context: Context, private val path: String = "") {

    /**
     * The application context is kept instead of the passed one, so the repository does not hold a
     * shorter-lived context such as an Activity.
     */
    private val appContext = context.applicationContext


    /**
     * 查询图片
     */
    suspend fun <T> getImage(map: (Media) -> T): List<T> {
        // Rows from this URI are read by the single-argument query and, on Android 10 and later,
        // get content URIs under the same images collection.
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return query(uri, map)
    }

    /**
     * 查询视频
     */
    suspend fun <T> getVideo(map: (Media) -> T): List<T> {
        // Only an exact match with this URI in query routes the request to queryVideo.
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        return query(uri, map)
    }


    /**
     * 查询文件  EXTERNAL_CONTENT_URI：外存    INTERNAL_CONTENT_URI：内存
     * @param uri: EXTERNAL_CONTENT_URI->外存
     *             INTERNAL_CONTENT_URI->内存
     * 方法：
     *      1、检测媒体库      MediaScannerConnection
     *      2、获取Uri通知     MediaScannerConnection.OnScanCompletedListener
     *      3、查询媒体库文件即可 ContentResolver
     */
    private suspend fun <T> query(uri: Uri, map: (Media) -> T) = withContext(Dispatchers.IO) {
        // Set from the scanner callback and polled below; it is the only link between the scan and
        // the query that follows it.
        var isScanCompleted = false
        // Only the one path is scanned, so a single onScanCompleted call is expected and it ends
        // the wait.
        MediaScannerConnection.scanFile(
            appContext,
            arrayOf(path),
            arrayOf("video/*", "image/*", "*/*"),
            object : MediaScannerConnection.MediaScannerConnectionClient {
                override fun onMediaScannerConnected() {
                }

                override fun onScanCompleted(path: String?, uri: Uri?) {
                    Log.d("123->", "onScanCompleted   path=$path  uri=$uri")
                    isScanCompleted = true
                }
            })
        // Polling suspends rather than blocks, and delay stops on cancellation, so cancelling the
        // caller's coroutine also ends this wait.
        while (!isScanCompleted) {
            delay(500)
        }
        // The one-argument call resolves to the private overload below, not back to this method.
        val data =if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) queryVideo(uri) else query(uri)
        // The mapper still runs inside withContext, so it executes on the IO dispatcher.
        data.map(map)
    }

    /**
     * 查询图片
     */
    @SuppressLint("Recycle")
    private fun query(uri: Uri): List<Media> {
        // Columns are looked up by name below, so the order of this projection does not matter.
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED
        )
        val isVideo = uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // The Images, Audio and Video DATA constants all name the same _data column, so this
        // filters on the file path.
        val selection = MediaStore.Audio.Media.DATA + " like ?"

        // A prefix match: with path "/sdcard/DCIM/", the value "/sdcard/DCIM/%" matches
        // "/sdcard/DCIM/a.jpg".
        val selectionArgs: Array<String>? = if (path.isEmpty()) null else arrayOf("${path}%")
        // Newest rows come first because DATE_ADDED is sorted descending.
        val sortOrder = MediaStore.Images.Media.DATE_ADDED + " desc"
        // A null cursor gives an empty list without any scan result being checked.
        val query =
            appContext.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
                ?: return emptyList()


        val list = mutableListOf<Media>()
        // Any exception while reading rows ends the loop silently, and the rows read so far are
        // still returned.
        try {
            while (query.moveToNext()) {
                var contentUri: Uri? = null
                val id = query.getLong(query.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                // Below Android 10 contentUri stays null, so callers only get the file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                }
                val data =
                    query.getString(query.getColumnIndex(MediaStore.Images.Media.DATA))
                val added =
                    query.getLong(query.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))
                list.add(Media(data, added, isVideo,contentUri))
            }
        } catch (e: Exception) {
        } finally {
            // Errors from closing the cursor are ignored so they cannot replace the list being
            // returned.
            try {
                query.close()
            } catch (e: Exception) {
            }
        }
        return list
    }

    @SuppressLint("Recycle", "InlinedApi")
    private fun queryVideo(uri: Uri): List<Media> {
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED
        )

        val isVideo = uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val selection =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?"
            else MediaStore.Audio.Media.DATA + " like ?"

        // On Android 10 and later the path is ignored and only videos whose bucket display name
        // equals WILDCAM match; earlier versions use the same path-prefix filter as query.
        val selectionArgs: Array<String>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  arrayOf("WILDCAM")
        else if (path.isEmpty()) null else arrayOf("${path}%")
        val sortOrder = MediaStore.Images.Media.DATE_ADDED + " desc"
        val query =
            appContext.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
                ?: return emptyList()

        val list = mutableListOf<Media>()
        try {
            while (query.moveToNext()) {
                val id = query.getLong(query.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                var contentUri: Uri? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                }
                val data =
                    query.getString(query.getColumnIndex(MediaStore.Video.Media.DATA))
                // Unlike the DATA lookup, a missing DATE_ADDED column throws here, which the catch
                // below turns into an early return of the partial list.
                val date = query.getLong(query.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))
                list.add(Media(data, date, isVideo,contentUri))
            }
        } catch (e: Exception) {
        } finally {
            try {
                query.close()
            } catch (e: Exception) {
            }
        }
        return list
    }

    /**
     * 查询文件  EXTERNAL_CONTENT_URI：外存    INTERNAL_CONTENT_URI：内存
     */
    @SuppressLint("Recycle", "InlinedApi")
    private fun queryFiles(uri: Uri): List<Media> {
        // Uses the same filters as queryVideo, but the query runs against the external Files
        // collection; the passed URI only decides isVideo.
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_ADDED
        )

        val isVideo = uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val selection =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?"
            else MediaStore.Audio.Media.DATA + " like ?"

        val selectionArgs: Array<String>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  arrayOf("WILDCAM")
        else if (path.isEmpty()) null else arrayOf("${path}%")
        val sortOrder = MediaStore.Images.Media.DATE_ADDED + " desc"
        val query =
            appContext.contentResolver.query(MediaStore.Files.getContentUri("external"), projection, selection, selectionArgs, sortOrder)
                ?: return emptyList()

        val list = mutableListOf<Media>()
        try {
            while (query.moveToNext()) {
                val id = query.getLong(query.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                var contentUri: Uri? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Content URIs here point into the Files collection rather than the images or
                    // video collections.
                    contentUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)
                }
                val data =
                    query.getString(query.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA))
                val date = query.getLong(query.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))
                query.getLong(query.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE))
                list.add(Media(data, date, isVideo,contentUri))
            }
        } catch (e: Exception) {
        } finally {
            try {
                query.close()
            } catch (e: Exception) {
            }
        }
        return list
    }


    /**
     * One row per matching media item. date holds DATE_ADDED, which the media store keeps in
     * seconds since the epoch. isVideo is true only when the queried URI was the external video
     * collection.
     */
    data class Media(
        /**
         * 文件路径
         */
        val path: String,
        /**
         * 添加时间
         */
        val date: Long,
        /** 是否是视频 **/
        val isVideo: Boolean,
        /** ContentUri 兼容安卓10**/
        val uri: Uri? = null
    )
}
