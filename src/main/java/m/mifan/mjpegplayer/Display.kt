/*
 * Draws Bitmaps to a Surface through a native library that is loaded once in the companion
 * initializer. Every public method does nothing when that load failed, so callers need no check of
 * their own.
 */
package m.mifan.mjpegplayer

import android.graphics.Bitmap
import android.view.Surface

class Display {
    companion object {
        private var jniLoad = false
        init {
            try {
                System.loadLibrary("display")
                jniLoad = true
            } catch (e: Exception) {
                e.printStackTrace()
                jniLoad = false;
            } catch (e: UnsatisfiedLinkError) {
                e.printStackTrace()
                jniLoad = false
            }
        }
    }

    // 设置Surface
    private external fun setSurfaceFromJNI(surface: Surface): Boolean

    // 绘制bitmap到屏幕
    private external fun drawBitmapFromJNI(bitmap: Bitmap): Int

    // 释放Surface
    private external fun releaseSurfaceFromJNI()

    fun setSurface(surface: Surface) {
        if (!jniLoad) return
        setSurfaceFromJNI(surface)
    }

    fun drawBitmap(bitmap: Bitmap) {
        if (!jniLoad) return
        drawBitmapFromJNI(bitmap)
    }

    fun releaseSurface() {
        if (!jniLoad) return
        releaseSurfaceFromJNI()
    }

}
