/*
 * Switches to the main dispatcher before telling the fragment that the connection failed.
 */
package com.renvofen.jlcam.ui.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ConnectFragment.connectWifiFailed() {
    withContext(Dispatchers.Main) {
        this@connectWifiFailed.onConnectFailed()
    }
}
