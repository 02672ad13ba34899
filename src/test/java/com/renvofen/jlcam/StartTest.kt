/*
 * Checks the launch path. After 2.1 s of simulated time the splash screen starts MainActivity and
 * finishes itself. MainActivity, built from that intent, opens on the connect tab of a three-item
 * bottom navigation, with ConnectFragment as the only visible fragment and the connect button
 * showing.
 */
package com.renvofen.jlcam

import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.jlcam.ui.StartUpActivity
import com.renvofen.jlcam.ui.home.ConnectFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashOpensTheConnectTab() {
        Phone.atHome()
        val splash = Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
        // Advances the paused main looper so the splash screen's posted work runs before its
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavView)
        assertEquals(3, nav.menu.size())
        assertEquals(R.id.connectionFragment, nav.selectedItemId)
        // single throws if no fragment, or more than one, is visible.
        val shown = main.supportFragmentManager.fragments.single { it.isVisible }
        assertTrue(shown is ConnectFragment)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.connectButton).visibility)
    }
}
