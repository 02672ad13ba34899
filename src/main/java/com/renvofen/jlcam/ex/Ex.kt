/*
 * Small extension helpers for toasts, LiveData, views, menu items and strings. unFastClick keeps a
 * shared map from view id to the time of the last accepted click, and it reads and updates that
 * map on the main thread.
 */
package com.renvofen.jlcam.ex

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.annotation.MainThread
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

fun <T> LiveData<T>.observeS(owner: LifecycleOwner, block: (T) -> Unit) {
    this.observe(owner, Observer { block(it) })
}
fun Context.toast(msg:String){
    Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
}
fun Context.toast(msg:Int){
    Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
}
fun Fragment.toast(msg:String){
    Toast.makeText(requireContext(),msg,Toast.LENGTH_LONG).show()
}
fun Fragment.toast(msg:Int){
    Toast.makeText(requireContext(),msg,Toast.LENGTH_SHORT).show()
}
var View.enable: Boolean
    get() = this.isEnabled
    set(value) {
        isEnabled = value
        // A disabled view is drawn at half opacity.
        alpha = if (value) 1f else 0.5f
    }
fun MenuItem.checked(color: Int, check: Int, normal: Int){
    // Each call flips the checked state and then picks the icon for the new state.
    isChecked = !isChecked
    setIcon(if(isChecked){check}else{normal})
    // mutate() gives this item its own drawable state, so the tint does not spread to other users
    // of the same drawable.
    DrawableCompat.setTint(icon.mutate(), color)
}

/**
 * Returns true when some '%' is followed by two uppercase hex digits. For example, "a%2Fb" is
 * true, while "a%2fb" and "50%" are false.
 */
fun String.hasUrlEncoded(): Boolean {
    for (i in 0 until this.length)
        // Because of the i + 2 < length check, a '%' in either of the last two positions is never
        // examined.
        if (this.toCharArray()[i] == '%' && i + 2 < this.length) {
            val c = this.toCharArray()[i + 1]
            val c2 = this.toCharArray()[i + 2]
            val isHex = (c in '0'..'9' || c in 'A'..'F') && (c2 in '0'..'9' || c2 in 'A'..'F')
            if (isHex) {
                return true
            }
        }
    return false
}
/**
 * There is no synchronization, so each value must be read from one thread only.
 */
fun <T> lazyFast(block: () -> T): Lazy<T> =
        lazy(LazyThreadSafetyMode.NONE, block)

fun getDeviceBrand():String = Build.BRAND

@PublishedApi
internal val fastClickArray = hashMapOf<Int, Long>()
/**
 * 防止重复点击事件 默认0.8秒内不可重复点击
 * @param intervalTime 时间间隔（millis）内多次点击，视为单次。
 * @param block 函数方法执行体。
 */
@MainThread
inline fun View.unFastClick(intervalTime: Long = 800, crossinline block: () -> Unit) {
    // With the default 800 ms, clicks at 0 and 500 ms run the block once. A click at 900 ms runs
    // it again and resets the stamp. Views that share an id also share one entry.
    if (fastClickArray.containsKey(id)) {
        (fastClickArray[id] ?: 0L).also {
            if ((System.currentTimeMillis() - it) > intervalTime) {
                fastClickArray[id] = System.currentTimeMillis()
                block()
            }
        }
    } else {
        fastClickArray[id] = System.currentTimeMillis()
        block()
    }
}
/**
 * Unwraps baseContext step by step until it finds an Activity. A context that is not a
 * ContextWrapper gives null.
 */
fun scanForActivity(context: Context): Activity? {
    return if (context is Activity) context else if (context is ContextWrapper) scanForActivity(
        context.baseContext
    ) else null
}
/**
 * Only uppercase A-F counts, matching hasUrlEncoded.
 */
fun isDigit16Char(c: Char) = c in '0'..'9' || c in 'A'..'F'
