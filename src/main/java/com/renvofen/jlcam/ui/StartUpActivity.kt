/*
 * Splash screen that waits 2000 ms on a handler, then opens MainActivity and finishes itself so
 * back does not return here.
 */
package com.renvofen.jlcam.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import com.renvofen.jlcam.MainActivity

class StartUpActivity : AppCompatActivity() {

    /**
     * Owns the delayed launch so onDestroy can drop it.
     */
    private val mainHandler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainHandler.postDelayed(
            {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            },
            2000
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the splash before the 2 s are up leaves the main screen unopened.
        mainHandler.removeCallbacksAndMessages(null)
    }
}
