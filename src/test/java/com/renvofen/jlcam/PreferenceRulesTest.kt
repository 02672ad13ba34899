/*
 * Checks how PreferenceBuilder turns a camera menu JSON, the camera's current values and a caption
 * dictionary into settings rows. It also checks how MenuBuilder, PreferenceTranslate and
 * WifiPreference.decode treat captions and Wi-Fi strings. The menu holds entries of many kinds, so
 * one build covers list, switch, time-lapse, period, text, Wi-Fi, sub-screen, confirm, reset and
 * plain rows. Captions with a "Caption Trans Idx" of -1 appear as written. Tests change the JVM's
 * default locale, and english sets it back to US after each one.
 */
package com.renvofen.jlcam

import com.google.gson.Gson
import com.renvofen.jlcam.camera.settings.MenuBuilder
import com.renvofen.jlcam.camera.settings.parser.MenuList
import com.renvofen.jlcam.camera.settings.parser.PreferenceCurrentValues
import com.renvofen.jlcam.camera.settings.parser.PreferenceTranslate
import com.renvofen.jlcam.ui.camera.settings.preferences.ConfirmDialogPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.EditValuePreference
import com.renvofen.jlcam.ui.camera.settings.preferences.ListPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.PeriodPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceBuilder
import com.renvofen.jlcam.ui.camera.settings.preferences.ResetPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.ScreenPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.SwitchPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.TimeLapsePreference
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PreferenceRulesTest {
    private val menu = """{"Menu Description":{"Menu":[
      {"Caption":"Mode","Caption Trans Idx":0,"get cmd":"Mode","item":[{"Caption":"Photo","Caption Trans Idx":1},{"Caption":"Video","Caption Trans Idx":2}]},
      {"Caption":"Audio","Caption Trans Idx":-1,"get cmd":"AudioRecording","item":[{"Caption":"On","Caption Trans Idx":-1},{"Caption":"Off","Caption Trans Idx":-1}]},
      {"Caption":"Lapse","Caption Trans Idx":-1,"get cmd":"TimeLapseMode","item":[
        {"Caption":"Normal","Caption Trans Idx":-1,"minHHMMSS":"000005","maxHHMMSS":"235959"},
        {"Caption":"TL","Caption Trans Idx":-1,"minHHMMSS":"000100","maxHHMMSS":"120000"},
        {"Caption":"Off","Caption Trans Idx":-1}]},
      {"Caption":"Target","Caption Trans Idx":-1,"get cmd":"TargetRecordingTime","set cmd":"Setup?TargetRecordingTime=","item":[
        {"Caption":"On","Caption Trans Idx":-1,
         "data description 2":{"Caption":"Start","Caption Trans Idx":-1,"get cmd":"StartHHMM","set cmd":"Setup?StartHHMM="},
         "data description 3":{"Caption":"Stop","Caption Trans Idx":-1,"get cmd":"StopHHMM","set cmd":"StopHHMM="}},
        {"Caption":"Off","Caption Trans Idx":-1}]},
      {"Caption":"Serial","Caption Trans Idx":-1,"get cmd":"SerialNoEn","item":[{"Caption":"On","Caption Trans Idx":-1,"min length":4,"max length":8,"Top hint":{"Caption":"A-Z","Caption Trans Idx":-1}},{"Caption":"Off","Caption Trans Idx":-1}]},
      {"Caption":"Wi-Fi","Caption Trans Idx":-1,"get cmd":"nocmd_wifi_settings","item":[{"get cmd":"ESSID","min length":4,"max length":16},{"get cmd":"WifiKey","min length":8}]},
      {"Caption":"Clock","Caption Trans Idx":-1,"get cmd":"nocmd_time_and_date","item":[{"Caption":"Clock","Caption Trans Idx":-1,"get cmd":"nocmd_time_and_date"},{"Caption":"Format","Caption Trans Idx":-1,"Number":3,"get cmd":"DateFormat","item":[{"Caption":"A","Caption Trans Idx":-1}]}]},
      {"Caption":"Format","Caption Trans Idx":-1,"get cmd":"Format","Top hint":{"Caption":"Note:All files\\ngo","Caption Trans Idx":-1}},
      {"Caption":"Reset","Caption Trans Idx":-1,"get cmd":"Reset","Top hint":{"Caption":"Sure?","Caption Trans Idx":-1}},
      {"Caption":"Version","Caption Trans Idx":-1,"get cmd":"FW Version"}
    ]}}"""
    /**
     * Values are keyed by each entry's get cmd, and some rows also read extra keys such as
     * TimeLapseHHMMSS, SerialNoSet and MAC.
     */
    private val values = """{"Mode":"1","AudioRecording":"0","TimeLapseMode":"1","TimeLapseHHMMSS":"000230","TargetRecordingTime":"1",
      "StartHHMM":"0800","StopHHMM":"1830","SerialNoEn":"0","SerialNoSet":"CAM1","ESSID":"CAM-A","WifiKey":"k","MAC":"AABBCCDDEEFF","FW Version":"V9"}"""
    /**
     * Index 0 has every language, index 1 has no English, and index 2 has only English, which lets
     * the fallback order be checked.
     */
    private val dictionary = """{"Dic":[{"English":"Mode","English2":"Mode","German":"Modus"},{"English2":"Photo","German":"Foto"},{"English":"Video"}]}"""

    private fun build(): List<Preference> = PreferenceBuilder(menu, PreferenceCurrentValues(values), PreferenceTranslate(dictionary)).build()

    @After
    fun english() = Locale.setDefault(Locale.US)

    @Test
    fun eachMenuEntryBecomesItsKindOfRow() {
        val rows = build()
        assertEquals(
            listOf(
                ListPreference::class, SwitchPreference::class, Preference::class, TimeLapsePreference::class,
                PeriodPreference::class, EditValuePreference::class, WifiPreference::class, ScreenPreference::class,
                ConfirmDialogPreference::class, ResetPreference::class, Preference::class
            ),
            rows.map { it::class }
        )
        // A divider row comes after Audio, so from here on each row index is one more than its
        // menu entry.
        assertEquals(Preference.VIEW_TYPE_DIVIDING_LINE, rows[2].itemViewType)
        assertEquals("AudioRecording", rows[1].key)
        // Mode "1" picks item 1, Video, whose dictionary index 2 holds only English.
        assertEquals("Video", rows[0].summary)
        // AudioRecording "0" is item 0, On, so the switch is checked.
        assertTrue((rows[1] as SwitchPreference).isChecked)

        val lapse = rows[3] as TimeLapsePreference
        assertEquals(1, lapse.position)
        // The time comes from TimeLapseHHMMSS "000230". The limits come from item 1, the selected
        // one, whose "000100" and "120000" become 00:01:00 and 12:00:00.
        assertEquals("00:02:30", lapse.time)
        assertEquals("00:01:00", lapse.tlMin)
        assertEquals("12:00:00", lapse.tlMax)

        val period = rows[4] as PeriodPreference
        // TargetRecordingTime "1" is item 1, Off, so the toggle is false.
        assertEquals(false, period.toggle)
        assertEquals("08:00" to "18:30", period.timeStart to period.timeStop)
        // The commands are the set cmds with any "Setup?" prefix and trailing "=" removed, so
        // "Setup?StartHHMM=" becomes StartHHMM.
        assertEquals(listOf("StartHHMM", "StopHHMM", "TargetRecordingTime"), listOf(period.timeSetStartCmd, period.timeSetStopCmd, period.timeSetStatusCmd))

        val serial = rows[5] as EditValuePreference
        // The text comes from SerialNoSet rather than the entry's SerialNoEn, and the hint and
        // lengths come from the On item.
        assertEquals(listOf("CAM1", "A-Z", "8", "4"), listOf(serial.value, serial.hint, serial.maxLength.toString(), serial.minLength.toString()))
        assertEquals("CAM1", serial.summary)

        val wifi = rows[6] as WifiPreference
        // The MAC keeps its last six characters, so AABBCCDDEEFF gives DDEEFF; the key is the
        // entry's get cmd.
        assertEquals(listOf("CAM-A", "DDEEFF", "nocmd_wifi_settings"), listOf(wifi.ssid, wifi.mac, wifi.key))
        // The WifiKey item gives no max length, so passMaxLength is -1.
        assertEquals(-1, wifi.passMaxLength)

        val screen = rows[7] as ScreenPreference
        // Only the Format sub-item becomes a row, and its untranslated caption gets its Number 3
        // in front with no space.
        assertEquals(listOf("3Format"), screen.preferences.map { it.title })

        val format = rows[8] as ConfirmDialogPreference
        assertEquals("0", format.getSetValue())
        // The Version row's summary is the value stored under its get cmd, FW Version.
        assertEquals("V9", rows[10].summary)
    }

    @Test
    fun aTimeLapseWithoutItemsAndARecordingTimeWithoutDescriptionsStillBuild() {
        val sparse = """{"Menu Description":{"Menu":[
          {"Caption":"Lapse","Caption Trans Idx":-1,"get cmd":"TimeLapseMode"},
          {"Caption":"Target","Caption Trans Idx":-1,"get cmd":"TargetRecordingTime","item":[{"Caption":"On","Caption Trans Idx":-1},{"Caption":"Off","Caption Trans Idx":-1}]}
        ]}}"""
        val rows = PreferenceBuilder(sparse, PreferenceCurrentValues(values), PreferenceTranslate(dictionary)).build()
        // A time-lapse entry with no items still yields its row, and a recording-time entry with
        // no data descriptions still yields a period row.
        assertEquals(listOf(TimeLapsePreference::class, PeriodPreference::class), rows.map { it::class })
        // With no descriptions there are no set cmds, so both commands come out empty.
        assertEquals("" to "", (rows[1] as PeriodPreference).let { it.timeSetStartCmd to it.timeSetStopCmd })
    }

    @Test
    fun theOlderMenuShowsTheNumberOfAnUntranslatedCaptionOnce() {
        val menus = Gson().fromJson(menu, MenuList::class.java).menuList
        val clock = MenuBuilder(dictionary, values, menus).getMenuList().first { it.cmd == "nocmd_time_and_date" }
        // The older MenuBuilder puts the Number before the caption with a space, and only once: "3
        // Format".
        assertEquals("3 Format", clock.item[1].name)
    }

    @Test
    fun captionsFollowThePhonesLanguageThenEnglish2ThenEnglish() {
        Locale.setDefault(Locale.GERMANY)
        val rows = build()
        assertEquals("Modus", rows[0].title)
        // Index 5 is past the three dictionary entries, so the given caption comes back.
        assertEquals("Mode", PreferenceTranslate(dictionary).getTranslateById(5, "Mode"))
        Locale.setDefault(Locale.FRANCE)
        // With no French column, indexes 0 and 1 fall back to English2 and index 2 falls back to
        // English.
        assertEquals(listOf("Mode", "Photo", "Video"), (0..2).map { PreferenceTranslate(dictionary).getTranslateById(it, "?") })
    }

    @Test
    fun wifiValuesAreDecodedOnceOrTwice() {
        fun decoded(ssid: String, password: String) = WifiPreference(ssid, password, 0, 0).decode().let { it.ssid to it.password }
        // Values with no escape are left as they are, including the '+'.
        assertEquals("My Cam" to "a+b", decoded("My Cam", "a+b"))
        // One level: %25 becomes '%', and in a value that has an escape, '+' becomes a space.
        assertEquals("50%" to "a b%", decoded("50%25", "a+b%25"))
        // Two levels: %2541 becomes %41 and then A, and %2525 becomes %25 and then %.
        assertEquals("aA" to "100%", decoded("a%2541", "100%2525"))
        // The lowercase escape %4f is left as written, while the uppercase %41 is decoded to A.
        assertEquals("a%4f" to "AA", decoded("a%4f", "A%41"))
    }
}
