/*
 * A ViewPager whose swiping can be switched off: while scrollEnable is false, both touch handling
 * and interception return false, so drags reach other views and the page stays put.
 */
package com.renvofen.jlcam.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class XViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(
    context, attrs
) {
    var scrollEnable = true

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (!scrollEnable) {
            false
        } else super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (!scrollEnable) {
            false
        } else super.onInterceptTouchEvent(ev)
    }
}
