package com.renvofen.jlcam.ex

object Time{
    fun formatTime(se: Int): String {
        val mmutes = se % 3600 / 60
        val sse = se % 60
        val hho = se / 3600
        // Only minutes and seconds are printed: 3725 seconds gives "02:05".
        return String.format("%02d:%02d", mmutes, sse);
    }
}
