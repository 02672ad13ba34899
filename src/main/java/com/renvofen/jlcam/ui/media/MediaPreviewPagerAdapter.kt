/*
 * Builds one ViewPager page per PreviewItem, loading its cover into a PhotoView with Glide. Video
 * items get a visible play icon and no zoom, and a tap on any cover calls onClickEvent.
 */
package com.renvofen.jlcam.ui.media

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R
import uk.co.senab.photoview.PhotoView

class MediaPreviewPagerAdapter(val list: List<PreviewItem>, private val onClickEvent: () -> Unit) : PagerAdapter() {

    /**
     * Created once and shared by every page, so a tap on any cover runs the same callback.
     */
    private val clickListener = View.OnClickListener { onClickEvent() }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, itemObject: Any) {
        container.removeView(itemObject as View)
    }

    /**
     * POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page from the current
     * list.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = list[position]
        val child = View.inflate(container.context, R.layout.view_album_preview_item, null)
        val photoView = child.findViewById<PhotoView>(R.id.coverView)
        photoView.setZoomable(!item.isPreviewVideo)
        container.addView(child)
        val playIconView = child.findViewById<ImageView>(R.id.playIconView)
        playIconView.visibility = if (item.isPreviewVideo) View.VISIBLE else View.GONE
        // Disk caching is off, so a cover is reused only from Glide's memory cache and is
        // otherwise fetched again from its URL.
        GlideApp.with(container.context)
                .load(item.previewCoverUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .into(photoView)
        child.isClickable = true
        photoView.setOnClickListener(clickListener)
        return child
    }

}
