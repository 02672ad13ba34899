/*
 * Sets up Glide for the app. It adds a Uri-to-Bitmap decoder, MjpegAviDecoder, that shares Glide's
 * bitmap pool. It also sends every GlideUrl load through OkHttp, using the client from CameraApi.
 */
package com.renvofen.jlcam

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.renvofen.jlcam.camera.CameraApi
import java.io.InputStream
import okhttp3.OkHttpClient

@GlideModule
class GlideAppX : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // append puts this decoder after any decoders already registered for Uri to Bitmap in the
        // "Bitmap" bucket.
        registry.append("Bitmap", Uri::class.java, Bitmap::class.java, MjpegAviDecoder(glide.bitmapPool))
        // replace drops the existing GlideUrl loaders, so each network image request uses the
        // OkHttp client rather than Glide's default HTTP stack.
        registry.replace(GlideUrl::class.java, InputStream::class.java,
            OkHttpUrlLoader.Factory(okHttpClient)
        )
        super.registerComponents(context, glide, registry)
    }
    /**
     * The CameraApi client for images, made on first use.
     */
    private val okHttpClient: OkHttpClient
        get() = CameraApi.getGlideOkhttp()
}
