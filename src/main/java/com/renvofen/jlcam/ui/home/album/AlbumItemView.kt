/*
 * A square grid cell that shows a media thumbnail through Glide, with a checkbox over it, and
 * reports taps and long presses to a listener set by its owner. Setting data loads or clears the
 * cover and copies the item's select flag onto the checkbox, while checkView shows or hides that
 * checkbox. A tap flips the checkbox only while it is visible, then calls the listener. The
 * listener, not this view, is expected to update the item's select flag to match.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.media.PreviewItem

class AlbumItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(
    context, attrs, defStyleAttr
) {
    var data : AlbumItem?=null
        set(value) {
            field = value
            if (value!=null){
                if (value.isVideo){
                    // Video covers go to Glide as a parsed Uri, while image covers go as the raw
                    // string; both are center-cropped.
                    val coverView = findViewById<ImageView>(R.id.coverView)
                    val coverUrl : String? = value.coverUrl
                    if (coverUrl == null){
                        GlideApp.with(coverView.context).clear(coverView)
                    }else{
                        GlideApp.with(coverView.context).load(Uri.parse(coverUrl)).centerCrop().into(coverView)
                    }
                }else{
                    val coverView = findViewById<ImageView>(R.id.coverView)
                    val coverUrl : String? = value.coverUrl
                    if (coverUrl == null){
                        GlideApp.with(coverView.context).clear(coverView)
                    }else{
                        GlideApp.with(coverView.context).load(coverUrl).centerCrop().into(coverView)
                    }
                }
                // Rebinding a recycled view needs this, so the checkbox reflects the new item's
                // flag and not the previous item's.
                findViewById<CheckBox>(R.id.checkboxView).isChecked = value.select
            }
        }
    var checkView = false
        set(value) {
            field = value
            findViewById<CheckBox>(R.id.checkboxView).visibility = if (value) View.VISIBLE else View.GONE
        }

    var clickEventListener : ((isLongClick:Boolean,item:AlbumItem?)->Unit)?=null
    init {
        LayoutInflater.from(context).inflate(R.layout.view_local_albumitem,this,true)
        setOnClickListener {
            // The checkbox is toggled by hand before the listener runs, so the visual state
            // changes at once without a rebind.
            if (findViewById<CheckBox>(R.id.checkboxView).visibility == View.VISIBLE){
                findViewById<CheckBox>(R.id.checkboxView).isChecked = !findViewById<CheckBox>(R.id.checkboxView).isChecked
            }
            clickEventListener?.invoke(false,data)
        }
        setOnLongClickListener {
            clickEventListener?.invoke(true,data)
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            true
        }
    }

    // Square item: height follows the measured width
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Children get the width spec for both axes, so they are laid out in the same square.
        measureChildren(widthMeasureSpec,widthMeasureSpec)
        setMeasuredDimension(width,width)
    }

     /**
      * Both preview URL and preview cover resolve to filePath, not coverUrl. select and
      * itemPosition are declared in the body, so they are left out of equals, hashCode and copy.
      */
     data class AlbumItem(val coverUrl:String, val isVideo:Boolean,val filePath:String, val timestamp:Long,val fileMediaUri: Uri?=null):PreviewItem{
         var select = false
         var itemPosition = 0
         override fun getPreviewUrl(): String {
             return filePath
         }
         override fun isPreviewVideo(): Boolean {
             return isVideo
         }
         override fun getPreviewCoverUrl(): String {
             return filePath
         }

         override fun getFileUri(): Uri? {
             return fileMediaUri
         }
     }
}
