/*
 * Draws one square album cell with a thumbnail, a size label, a download-done mark and an optional
 * checkbox. Assigning data binds all these views from an ItemData, and updateDownloadState
 * refreshes only the mark. selectView shows or hides the checkbox and syncs its state from the
 * item. Clicks and long clicks go to clickEventListener once it has been set, and a plain click
 * also flips a visible checkbox.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R

class AlbumItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Everything a cell needs to bind one album entry.
     */
    interface ItemData {

        val path: String  //path地址

        val image: String? //预览图

        fun isChecked(): Boolean //是否选中

        fun isDownload(): Boolean //是否下载完成

        fun getSizeText(context: Context): String   //获取文件大小描述
    }

    interface ClickEvent<T : ItemData?> {
        fun onClick(longClick: Boolean, item: T?)
    }

    /**
     * Assigning null keeps the field but leaves the views showing whatever was bound before.
     */
    var data: ItemData? = null
        set(value) {
            field = value
            if (value != null) {
                val coverView = findViewById<ImageView>(R.id.coverView)
                val image = value.image
                // A missing image clears any earlier load from this reused view, so the old
                // thumbnail is not left in place.
                if (image == null) {
                    GlideApp.with(coverView.context).clear(coverView)
                } else {

                    // Memory and disk caching are both off, so every bind loads the image from its
                    // source again.
                    val options = RequestOptions()
                    options.centerCrop().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                    GlideApp.with(coverView.context)
                        .load(image)
                        .apply(options)
                        .into(coverView)
                }
                findViewById<CheckBox>(R.id.checkboxView).isChecked = value.isChecked()
                findViewById<TextView>(R.id.sizeView).text = value.getSizeText(context)
                findViewById<ImageView>(R.id.downloadDoneView).visibility = if (value.isDownload()) VISIBLE else GONE
            }
        }
    lateinit var clickEventListener: ClickEvent<ItemData>

    fun updateDownloadState() {
        // Re-reads isDownload from the current data; with no data the mark is hidden.
        findViewById<ImageView>(R.id.downloadDoneView).visibility = if (data?.isDownload() == true) VISIBLE else GONE
    }

    var selectView: Boolean = false
        set(value) {
            field = value
            findViewById<CheckBox>(R.id.checkboxView).visibility = if (field) VISIBLE else GONE
            if (field) {
                // The box is only synced when it is shown; hiding it leaves its checked state as
                // it was.
                findViewById<CheckBox>(R.id.checkboxView).isChecked = data?.isChecked() ?: false
            }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_albumitem, this, true)
        setOnClickListener {
            val checkbox = findViewById<CheckBox>(R.id.checkboxView)
            if (checkbox.visibility == View.VISIBLE) {
                // Only the on-screen box is flipped; the item's own checked state is not changed
                // here.
                checkbox.isChecked = !checkbox.isChecked
            }
            // The lateinit check makes clicks before a listener is set do nothing instead of
            // throwing.
            if (this::clickEventListener.isInitialized) {
                clickEventListener.onClick(false, data)
            }
        }

        setOnLongClickListener {
            if (this::clickEventListener.isInitialized) {
                clickEventListener.onClick(true, data)
            }
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            true
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        // The width spec is used for both dimensions to keep the cell square; e.g. a 300 px wide
        // column gives a 300 × 300 cell.
        measureChildren(widthMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(size, size)
    }
}
