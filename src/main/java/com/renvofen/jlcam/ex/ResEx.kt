/*
 * Turns resource ids and theme attribute ids into drawables, colors, strings and pixel sizes. The
 * attribute variants go through getAttrValue, which resolves one attribute from the current theme
 * into a TypedArray, hands it to a block, and recycles it before returning the block's result.
 */
package com.renvofen.jlcam.ex

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View

/**
 * The array holds only the requested attribute, so blocks read index 0. The TypedArray must not be
 * kept after the block returns.
 */
inline fun <T> Context.getAttrValue(id: Int, block: (TypedArray) -> T): T {
    theme.obtainStyledAttributes(intArrayOf(id)).apply {
        val result = block(this)
        recycle()
        return result
    }
}

fun Int.toDrawableByAttr(context: Context): Drawable? {
    return context.getAttrValue(this) {
        it.getDrawable(0)
    }
}

fun Context.dp(value: Int): Int {
    // toInt() truncates, so 10 dp at density 2.75 gives 27.5, which becomes 27.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
fun View.dp(value: Int): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()
}
fun Int.toDpByAttr(context: Context): Int {
    return context.getAttrValue(this) {
        // If the theme does not define the attribute, the result is 0.
        it.getDimensionPixelSize(0, 0)
    }
}

fun Int.toColor(context: Context): Int {
    return context.resources.getColor(this)
}

fun Int.toColorByAttr(context: Context): Int {
    return context.getAttrValue(this) {
        // If the theme does not define the attribute, the result is white.
        it.getColor(0, Color.WHITE)
    }
}
fun Int.toColor(view: View): Int {
    return view.context.resources.getColor(this)
}

fun Int.toString(context: Context): String {
    return context.getString(this)
}

fun Int.toDp(context: Context): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics).toInt()
}
