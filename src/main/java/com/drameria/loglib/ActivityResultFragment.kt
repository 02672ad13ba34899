/*
 * Hands an activity result to a one-shot callback: onActivityResult passes the request code,
 * result code and data to it, then clears it so it runs once.
 */
package com.drameria.loglib

import android.content.Intent
import androidx.fragment.app.Fragment

class ActivityResultFragment : Fragment() {
    var callback: ((Int, Int, Intent?) -> Unit)? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        callback?.invoke(requestCode, resultCode, data)
        callback = null
    }


    companion object {
        const val NAME = "ActivityResultFragment_op"
        const val REQUEST_CODE = 18745
    }
}
