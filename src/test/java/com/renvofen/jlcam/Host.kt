package com.renvofen.jlcam

import android.app.Service
import android.content.Intent
import android.content.ServiceConnection
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * The Android host's part that Robolectric leaves to the test: binding to one of the app's own
 * services hands over that service's binder, as the system does (robolectric.properties).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class HostBinding : ShadowContextImpl() {
    @Implementation
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val component = intent.component
        if (component != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Service>
            val binder = Robolectric.buildService(type, intent).get().onBind(intent)
            shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
        }
        return super.bindService(intent, conn, flags)
    }
}

/** The phone as it is before any camera: Wi-Fi on and joined to a home network. */
object Phone {
    fun atHome() {
        val app = RuntimeEnvironment.getApplication()
        val wifi = app.getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager
        wifi.isWifiEnabled = true
        shadowOf(wifi).setDhcpInfo(android.net.DhcpInfo().apply { serverAddress = ip(192, 168, 0, 1); gateway = serverAddress })
    }

    /** An IPv4 address in the byte order of DhcpInfo. */
    fun ip(a: Int, b: Int, c: Int, d: Int) = a or (b shl 8) or (c shl 16) or (d shl 24)
}
