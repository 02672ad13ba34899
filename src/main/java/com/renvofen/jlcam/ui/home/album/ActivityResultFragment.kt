/*
 * Hands an activity result received through the deprecated fragment callback to a one-shot
 * callback, passing request code, result code and data, then clears the callback so it runs at
 * most once.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Intent
import androidx.fragment.app.Fragment

class ActivityResultFragment : Fragment() {

    companion object {
        const val REQUEST_CODE = 18745
        const val NAME = "ActivityResultFragment_op"
    }

    var callback: ((Int, Int, Intent?) -> Unit)? = null

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callback?.invoke(requestCode, resultCode, data)
        callback = null
    }
}
