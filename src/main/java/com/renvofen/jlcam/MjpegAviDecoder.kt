/*
 * Glide decoder that turns an AVI file holding MJPEG data into a bitmap of its first frame. It
 * opens the file at the URI's path, reads one frame through MjpegInputStream and releases the
 * stream. It then decodes those JPEG bytes with BitmapFactory and wraps the bitmap in a pooled
 * Glide resource. handles accepts every URI, so where this decoder applies depends entirely on how
 * it is registered.
 */
package com.renvofen.jlcam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import java.io.File
import java.io.FileInputStream
import m.mifan.mjpegplayer.mjpeg.MjpegInputStream

class MjpegAviDecoder(private val bitmapPool: BitmapPool) : ResourceDecoder<Uri, Bitmap> {
    override fun decode(source: Uri, width: Int, height: Int, options: Options): Resource<Bitmap>? {
        source.let {
            // Throws for a URI that has no path.
            val aviFile = File(it.path!!)
            val stream = FileInputStream(aviFile)
            val mJpegInputStream = MjpegInputStream(stream)
            val decodeOptions = BitmapFactory.Options()
            decodeOptions.outWidth = width
            decodeOptions.outHeight = height
            // The file closes whether or not a frame could be read.
            val firstFrameBytes = try {
                mJpegInputStream.getFrame(true)
            } finally {
                mJpegInputStream.release()
            }
            // decodeByteArray returns null for bytes it cannot decode, and BitmapResource.obtain
            // then returns null.
            val bitmap: Bitmap? = BitmapFactory.decodeByteArray(firstFrameBytes, 0, firstFrameBytes.size, decodeOptions)
            return BitmapResource.obtain(bitmap, bitmapPool)
        }
    }

    /**
     * Claims every source, so a URI that does not point to a readable MJPEG file fails inside
     * decode instead of being passed to another decoder.
     */
    override fun handles(source: Uri, options: Options): Boolean = true
}
