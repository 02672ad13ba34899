/*
 * Glide loaders for ImageView. Each one clears the view's request when given null and otherwise
 * loads the image center-cropped. The variants differ in whether they bypass memory and disk
 * caches, turn off animation, or bind the request to the hosting Activity.
 */
package com.renvofen.jlcam.ex

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renvofen.jlcam.GlideApp

fun ImageView.loadImage(url: String?) {
    if (url == null) GlideApp.with(context).clear(this)
    else
        GlideApp.with(context).load(url).centerCrop().into(this)
}

fun ImageView.loadImage(uri: Uri?) {
    if (uri == null) GlideApp.with(context).clear(this)
    else
        GlideApp.with(context).load(uri).centerCrop().into(this)
}

/**
 * The string is parsed into a Uri first, so Glide loads it as a Uri model instead of a string
 * model.
 */
fun ImageView.loadImageFormMjegAvi(url: String?) {
    if (url == null) GlideApp.with(context).clear(this)
    else
        GlideApp.with(context).load(Uri.parse(url)).centerCrop().into(this)
}

fun ImageView.loadImageFormMjegAvi(uri: Uri?) {
    if (uri == null) GlideApp.with(context).clear(this)
    else
        GlideApp.with(context).load(uri).centerCrop().into(this)
}

fun ImageView.loadImageDontAnimate(url: String?) {
    if (url == null) GlideApp.with(context).clear(this)
    else {
        // Skipping both caches makes every call fetch the source again rather than reuse an
        // earlier copy.
        val options = RequestOptions().centerCrop().skipMemoryCache(true).diskCacheStrategy(
            DiskCacheStrategy.NONE
        )
        GlideApp.with(context).load(
            url
        )
            .apply(options)
            .into(this)
    }
}

fun ImageView.loadImageDontAnimateWith(url: String?) {
    // This local shadows View.context; it prefers the hosting Activity, and this.context is the
    // fallback when none is found.
    val context = scanForActivity(context)
    if (url == null)
        // When an Activity is found, Glide ties the clear or load to that Activity's lifecycle.
        if (context==null) GlideApp.with(this.context).clear(this)
        else GlideApp.with(context as Context).clear(this)
    else {
        val options = RequestOptions().centerCrop().skipMemoryCache(true).diskCacheStrategy(
            DiskCacheStrategy.NONE
        )

        if (context==null) GlideApp.with(this.context)
            .load(url)
            .apply(options)
            .into(this)
        else GlideApp.with(context as Context)
            .load(url)
            .apply(options)
            .into(this)

    }
}

/**
 * This is the only variant that calls dontAnimate, and it keeps Glide's default caching.
 */
fun ImageView.loadImageDontAnimate(uri: Uri?) {
    if (uri == null) GlideApp.with(context).clear(this)
    else
        GlideApp.with(context).load(uri).centerCrop().dontAnimate().into(
            this
        )
}
