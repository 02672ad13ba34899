/*
 * Shows the camera's settings and sends changes through CameraSettingsViewModel. Rows report each
 * change to changeEvent. A restore only redraws. Any other change opens a progress dialog that
 * cannot be cancelled and hands the preference to the view model. settingResult closes that dialog
 * and redraws the list. On failure it shows a toast naming the preference.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.ResultX
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference

/**
 * The camera's settings as a list. A change goes to the camera through the view model while a
 * progress dialog shows; a refused one is rolled back and told.
 */
class CameraSettingsActivity : AppCompatActivity() {
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) { CameraSettingsViewModel(this) }
    /**
     * The dialog of the change in progress. Each change replaces it, and settingResult dismisses
     * the last one.
     */
    private var progress: AlertDialog? = null

    /**
     * Refers to adapter, which is declared below. This works because it runs only when a row
     * reports a change, after construction.
     */
    private val changeEvent: Preference.PreferenceChangeEvent = object : Preference.PreferenceChangeEvent {
        override fun onPreferenceChange(preference: Preference, restore: Boolean) {
            if (restore) {
                // A restore asks nothing of the camera. Redrawing shows the value the preference
                // now holds.
                adapter.notifyDataSetChanged()
                return
            }
            progress = AlertDialog.Builder(this@CameraSettingsActivity)
                .setCancelable(false)
                .setView(LayoutInflater.from(this@CameraSettingsActivity).inflate(R.layout.dialog_progress_view, null))
                .show()
            viewModel.preferenceChange(preference)
        }
    }
    private val adapter: SettingsAdapter = SettingsAdapter(changeEvent)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@CameraSettingsActivity)
            adapter = this@CameraSettingsActivity.adapter
        }
        viewModel.menuList.observe(this) {
            // The loading view goes away on success and on failure alike.
            findViewById<View>(R.id.loadingView).visibility = View.GONE
            when (it) {
                is ResultX.Success -> adapter.submitList(it.data)
                is ResultX.Fail -> Toast.makeText(this, R.string.connec_failed, Toast.LENGTH_SHORT).show()
            }
        }
        viewModel.settingResult.observe(this) {
            progress?.dismiss()
            // The list is redrawn on success and failure alike, so a refused change shows whatever
            // value the preference holds after it.
            adapter.notifyDataSetChanged()
            if (!it.success) {
                Toast.makeText(this, getString(R.string.failed_setting, it.preference.title), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
