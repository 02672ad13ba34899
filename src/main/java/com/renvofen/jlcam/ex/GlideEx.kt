package com.renvofen.jlcam.ex

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renvofen.jlcam.GlideApp

fun ImageView.loadImage(url: String?) {
    val view = this
    // A null source clears the view, cancelling any pending load and dropping the old image.
    if (url == null) GlideApp.with(view.context).clear(view)
    else
        GlideApp.with(view.context).load(url).centerCrop().into(view)
}

fun ImageView.loadImage(uri: Uri?) {
    val view = this
    if (uri == null) GlideApp.with(view.context).clear(view)
    else
        GlideApp.with(view.context).load(uri).centerCrop().into(view)
}

fun ImageView.loadImageFormMjegAvi(url: String?) {
    val view = this
    if (url == null) GlideApp.with(view.context).clear(view)
    else
        GlideApp.with(view.context).load(Uri.parse(url)).centerCrop().into(view)
}

fun ImageView.loadImageFormMjegAvi(uri: Uri?) {
    val view = this
    if (uri == null) GlideApp.with(view.context).clear(view)
    else
        GlideApp.with(view.context).load(uri).centerCrop().into(view)
}

fun ImageView.loadImageDontAnimate(url: String?) {
    val view = this
    if (url == null) GlideApp.with(view.context).clear(view)
    else {
        // Both memory and disk caches are skipped, so the same url is always fetched again.
        val options = RequestOptions().centerCrop().skipMemoryCache(true).diskCacheStrategy(
            DiskCacheStrategy.NONE
        )
        GlideApp.with(view.context).load(
            url
        )
            .apply(options)
            .into(view)
    }
}

fun ImageView.loadImageDontAnimateWith(url: String?) {
    // This local shadows View.context; it prefers the hosting Activity, and view.context is the
    // fallback when none is found.
    val context = scanForActivity(context)
    val view = this
    if (url == null)
        if (context==null) GlideApp.with(view.context).clear(view)
        else GlideApp.with(context as Context).clear(view)
    else {
        val options = RequestOptions().centerCrop().skipMemoryCache(true).diskCacheStrategy(
            DiskCacheStrategy.NONE
        )

        if (context==null) GlideApp.with(view.context)
            .load(url)
            .apply(options)
            .into(view)
        else GlideApp.with(context as Context)
            .load(url)
            .apply(options)
            .into(view)

    }
}

/**
 * Unlike the String overload, caching stays on and dontAnimate shows the image without a
 * transition.
 */
fun ImageView.loadImageDontAnimate(uri: Uri?) {
    val view = this
    if (uri == null) GlideApp.with(view.context).clear(view)
    else
        GlideApp.with(view.context).load(uri).centerCrop().dontAnimate().into(
            view
        )
}
