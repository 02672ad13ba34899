/*
 * Robolectric tests of MainActivity's settings tab and of logging through SLog. A fresh
 * MainActivity is built before each test. Tests switch tabs by setting the bottom navigation's
 * selected item and drain posted work with Clock.idle before reading views. The log tests poll
 * SLog.logFile until the expected text appears rather than reading it once.
 */
package com.renvofen.jlcam

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import com.drameria.loglib.SLog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.jlcam.ui.home.GuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        Phone.atHome()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Clock.idle()
    }

    @Test
    fun theGuideOpensFromTheSettingsTab() {
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.settingsFragment
        Clock.idle()
        assertEquals("V 1.0.11.20220826", main.findViewById<TextView>(R.id.versionView).text.toString())
        main.findViewById<TextView>(R.id.conditionTouchView).performClick()
        // The click only records the start intent. The guide screen is then built from that intent
        // so it receives the same extras.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, started.component!!.className)
        val guide = Robolectric.buildActivity(GuideActivity::class.java, started).setup().get()
        assertTrue(guide.window.decorView.findViewsWithText(main.getString(R.string.guide_text)))
        // Navigating up from the guide must finish it.
        guide.onSupportNavigateUp()
        assertTrue(guide.isFinishing)
    }

    /**
     * Searches this view and its descendants for views whose text contains the given text,
     * ignoring case. Returns true when at least one view matched.
     */
    private fun android.view.View.findViewsWithText(text: String): Boolean {
        val found = ArrayList<android.view.View>()
        findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
        return found.isNotEmpty()
    }

    @Test
    fun aLogLineLandsInTheLogFileAndShowsInTheLogDialog() {
        SLog.slogD("camera answered 42")
        Clock.until(what = "the log line") { SLog.logFile.exists() && SLog.logFile.readText().contains("camera answered 42") }
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.settingsFragment
        Clock.idle()
        val decor = main.window.decorView
        val down = SystemClock.uptimeMillis()
        // Presses at the horizontal centre, 60% of the way down the window, holds for the
        // long-press timeout plus 100 ms of simulated time, then releases at the same point. The
        // long press there is expected to open the log dialog.
        val (x, y) = decor.width / 2f to decor.height * 0.6f
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        Clock.idle(ViewConfiguration.getLongPressTimeout() + 100L)
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        Clock.idle()
        // The newest dialog must contain the line logged at the start of the test.
        assertTrue(Clock.latestDialog()!!.window!!.decorView.findViewsWithText("camera answered 42"))
    }

    @Test
    fun anUncaughtExceptionIsWrittenToTheLog() {
        val crash = IllegalStateException("lens cap on")
        // Calls the installed default handler directly instead of throwing on a thread. The !!
        // fails the test if no default handler is set.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        Clock.until(what = "the crash in the log") { SLog.logFile.exists() && SLog.logFile.readText().contains("lens cap on") }
    }
}
