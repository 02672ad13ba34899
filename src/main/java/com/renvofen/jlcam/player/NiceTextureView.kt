/*
 * Sizes the view to the video's aspect ratio. adaptVideoSize stores the frame size and asks for a
 * new layout only when it changes. onMeasure then fills the allowed width or height, whichever
 * keeps the ratio.
 */
package com.renvofen.jlcam.player

import android.content.Context
import android.view.TextureView

/**
 * A TextureView that keeps the video's aspect ratio inside the space it is given.
 */
class NiceTextureView(context: Context) : TextureView(context) {
    private var videoWidth = 0
    private var videoHeight = 0

    fun adaptVideoSize(videoWidth: Int, videoHeight: Int) {
        if (this.videoWidth != videoWidth || this.videoHeight != videoHeight) {
            this.videoWidth = videoWidth
            this.videoHeight = videoHeight
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = getDefaultSize(videoWidth, widthMeasureSpec)
        var height = getDefaultSize(videoHeight, heightMeasureSpec)
        // Until a video size is set, the default measured size stands.
        if (videoWidth > 0 && videoHeight > 0) {
            val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
            val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
            // The ratios are compared by cross-multiplying in Long, with no division and no Int
            // overflow. A maxHeight of 0 lets the width rule. Example: space 1080x1920 and video
            // 1280x720 give 1080*720 <= 1920*1280, so the size is 1080x607.
            if (maxHeight == 0 || maxWidth.toLong() * videoHeight <= maxHeight.toLong() * videoWidth) {
                width = maxWidth
                height = (maxWidth.toLong() * videoHeight / videoWidth).toInt()
            } else {
                height = maxHeight
                width = (maxHeight.toLong() * videoWidth / videoHeight).toInt()
            }
        }
        setMeasuredDimension(width, height)
    }
}
