/*
 * Screen with two buttons for trying out settings dialogs. One opens the time dialog, whose done
 * callback logs the chosen value and cancels the dialog. The other opens the date dialog, seeded
 * with the current time in milliseconds.
 */
package com.renvofen.jlcam

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.jlcam.ui.camera.settings.sub.DatePreferencesDialog
import com.renvofen.jlcam.ui.camera.settings.sub.TimePreferencesDialog
import unnamed.MLog

class UITestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uitest)

        val buttonTime = findViewById<Button>(R.id.button1)
        buttonTime.setOnClickListener {
            TimePreferencesDialog(this, true)
                .setDoneButtonClickEvent { dialog, time ->
                    MLog.d("time:$time")
                    dialog.cancel()
                }
                .show()
        }

        val buttonDate = findViewById<Button>(R.id.button2)
        buttonDate.setOnClickListener {
            DatePreferencesDialog(this, System.currentTimeMillis()).show()
        }
    }
}
