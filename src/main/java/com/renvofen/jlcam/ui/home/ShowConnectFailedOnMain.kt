/*
 * Calls showConnectFailed with the given id on the main dispatcher, so callers can use it from any
 * coroutine context.
 */
package com.renvofen.jlcam.ui.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ConnectFragment.showConnectFailedOnMain(strId: Int) {
    withContext(Dispatchers.Main) {
        showConnectFailed(strId)
    }
}
