package com.renvofen.jlcam.ex

object Time{
    fun formatTime(se: Int): String {
        val minutes = se % 3600 / 60
        val seconds = se % 60
        val hours = se / 3600
        // Hours are printed only when there are any: 125 seconds gives "02:05", 3725 "01:02:05".
        return if (hours > 0) String.format("%02d:%02d:%02d", hours, minutes, seconds)
        else String.format("%02d:%02d", minutes, seconds);
    }
}
