package com.renvofen.jlcam

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import cameradevice.CameraDevice
import com.renvofen.jlcam.ui.StartUpActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the program as the phone would, with the camera stand-in powered on (its card and
 * settings in target/camera): the launcher activity, then the screen it opens, and writes what the
 * main screen shows to target/main-screen.png. README: "Start the program".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun start() {
        val camera = CameraDevice.start(File("target/camera"), "127.0.0.1")
        Phone.atHome()
        val splash = Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val decor = main.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/main-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The main screen is shown; picture: ${file.absolutePath}")
        camera.stop()
    }
}
