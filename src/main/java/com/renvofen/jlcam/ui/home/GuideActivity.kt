package com.renvofen.jlcam.ui.home

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.jlcam.R

/**
 * How to use the app; the action bar's up arrow goes back.
 */
class GuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
