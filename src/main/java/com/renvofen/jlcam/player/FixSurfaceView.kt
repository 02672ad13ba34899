package com.renvofen.jlcam.player

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View

class FixSurfaceView @JvmOverloads constructor(context: Context,
                                               attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0
): SurfaceView(context, attrs, defStyleAttr){

    /**
     * Target aspect ratio, width over height; a 1080 px wide view gets a height of 1080 / (16/9) =
     * 607 px.
     */
    private val ration = 16.0f / 9.0f;

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 对View的宽度进行测量(全屏)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = (width / ration).toInt()
        val screenHeight =resources.displayMetrics.heightPixels
        // Below the screen height, the view is sized to exactly 16:9 from the given width. Above
        // it, the height comes from the parent's height spec and the width follows at 16:9.
        if(height>screenHeight){
            setMeasuredDimension((View.MeasureSpec.getSize(heightMeasureSpec)*ration).toInt(), View.MeasureSpec.getSize(heightMeasureSpec))
        }else{
            setMeasuredDimension(width, (width / ration).toInt())
        }

    }

}
