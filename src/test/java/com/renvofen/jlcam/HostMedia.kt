/*
 * Gives Robolectric a media provider under the authority media, backed by the real files in
 * DCIM/WILDCAM, plus a MediaScannerConnection shadow that reports each scan as done at once. query
 * chooses rows by the table segment of the URI and by a few selection forms, newest first, and
 * fills only the requested columns. call records the URIs of a delete request and returns a
 * PendingIntent for the app to launch; answerDelete then plays the user's reply by deleting those
 * files and delivering the activity result. install() has to run before the app's first media
 * query.
 */
package com.renvofen.jlcam

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/**
 * The Android host's media store, which Robolectric lacks: it indexes the real files of
 * DCIM/WILDCAM (photos as images, AVI videos as videos) and answers the system's delete request.
 */
class HostMediaStore : ContentProvider() {
    companion object {
        /**
         * Shared between call(), which sets it, and answerDelete(), which reads it; each new
         * request replaces the list.
         */
        private var pendingDelete: List<Uri> = emptyList()

        fun install() {
            Robolectric.setupContentProvider(HostMediaStore::class.java, "media")
        }

        fun folder(): File = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "WILDCAM")

        /** The system's confirmation of the app's last delete request: yes deletes the files. */
        fun answerDelete(activity: FragmentActivity, yes: Boolean) {
            val request = shadowOf(activity).lastIntentSenderRequest
            // Each URI's last segment is matched against id(); first() throws if no file has that
            // id.
            if (yes) pendingDelete.forEach { uri -> files().first { id(it) == uri.lastPathSegment!!.toLong() }.delete() }
            // Delivers the result for the request code of the last intent-sender request, with no
            // data.
            shadowOf(activity).callOnActivityResult(request.requestCode, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }

        private fun files(): List<File> = folder().listFiles()?.filter { it.isFile } ?: emptyList()

        /**
         * The path's hash masked to 31 bits, so the id is never negative: a hash of -1 gives
         * 2147483647.
         */
        private fun id(file: File) = file.absolutePath.hashCode().toLong() and 0x7fffffff

        /**
         * Only names ending in .AVI, in any case, count as video; every other file is reported as
         * image/jpeg.
         */
        private fun mime(file: File) = if (file.name.uppercase().endsWith(".AVI")) "video/avi" else "image/jpeg"
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val table = uri.pathSegments.getOrNull(1)
        val rows = files().filter {
            when (table) {
                "images" -> mime(it).startsWith("image")
                "video" -> mime(it).startsWith("video")
                else -> true
            }
        }.filter {
            val arg = args?.firstOrNull()
            // Spaces are removed, so "_data like ?" and "_data LIKE ?"-style forms written in this
            // lower-case spelling match; any other selection gives no rows.
            when (selection?.replace(" ", "")) {
                null -> true
                "_datalike?" -> arg == null || it.absolutePath.startsWith(arg.removeSuffix("%"))
                "_data=?" -> it.absolutePath == arg
                "bucket_display_name=?" -> it.parentFile!!.name == arg
                else -> false
            }
        }.sortedByDescending { it.lastModified() }
        // With no projection, these five columns are returned.
        val columns = projection ?: arrayOf("_id", "_data", "date_added", "bucket_display_name", "mime_type")
        val cursor = MatrixCursor(columns)
        rows.forEach { file ->
            cursor.addRow(columns.map {
                // date_added is in seconds; any column not named here receives the mime type.
                when (it) {
                    "_id" -> id(file)
                    "_data" -> file.absolutePath
                    "date_added" -> file.lastModified() / 1000
                    "bucket_display_name" -> file.parentFile!!.name
                    else -> mime(file)
                }
            }.toTypedArray())
        }
        return cursor
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // Expects the request's URIs in the clip_data extra; the method name is not checked, and a
        // missing extra throws.
        val clip = extras!!.getParcelable<ClipData>("clip_data")!!
        pendingDelete = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        // The caller gets a PendingIntent under the key result, and answerDelete later delivers
        // the reply to the activity.
        val confirm = PendingIntent.getActivity(context, 0, Intent("host.CONFIRM_DELETE"), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", confirm) }
    }

    /**
     * Insert, update and delete do nothing and report no rows changed.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The host's media scanner: it tells each caller that the paths it asked for are scanned. */
@Implements(MediaScannerConnection::class)
class HostMediaScanner {
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(context: Context, paths: Array<String>?, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
            // Calls back synchronously once per path with a null URI; null paths or a null
            // callback produce no calls.
            paths?.forEach { callback?.onScanCompleted(it, null) }
        }
    }
}
