package com.renvofen.jlcam.camera.settings

/**
 * Maps setting command names and raw item types onto the app's display ui type codes. Anything not
 * listed gives -1, which MenuBuilder stores unchanged.
 */
class MenuTypeConverter {
    /**
     * detail ui type
     */
    fun convertByCmd(cmd: String): Int {
        // Several commands share a code: Format and Reset both give 101, and EndlessCapture shares
        // 102 with SideMotionSensors, AudioRecording and BeepSound.
        return when (cmd) {
            "TargetRecordingTime" -> {
                106
            }
            "EndlessCapture" -> {
                102
            }
            "Format" -> {
                101
            }
            "Mode", "Language", "VideoLength",
            "PhotoSeries", "VideoResolution",
            "ShotLag", "SensitivityMotionSensors",
            "TLVideoResolution", "PhotoResolution",
            "PhotoStamp"-> {
                100
            }
            "FW Version" -> {
                103
            }
            "Reset" -> {
                101
            }
            "SideMotionSensors", "AudioRecording", "BeepSound" -> {
                102
            }
            "SerialNoEn", "PasswordProtectionMode" -> {
                104
            }
            "nocmd" -> {
                // MenuBuilder reads each item's own value only under this type and under 108.
                110
            }
            "TimeLapseMode" -> {
                108
            }
            else -> {
                -1
            }
        }
    }

    /**
     * general ui type
     */
    fun convertByType(type: Int): Int {
        return when(type) {
            // Raw type 0 maps to 100, the same code that list commands get from convertByCmd.
            0-> 100
            7-> 109
            3-> 107
            else -> -1
        }
    }
}
