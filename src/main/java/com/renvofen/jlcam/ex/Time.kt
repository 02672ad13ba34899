package com.renvofen.jlcam.ex

object Time{
    fun formatTime(se: Int): String {
        val mmutes = se % 3600 / 60
        val sse = se % 60
        val hho = se / 3600
        // Hours are printed only when there are any: 125 seconds gives "02:05", 3725 "01:02:05".
        return if (hho > 0) String.format("%02d:%02d:%02d", hho, mmutes, sse)
        else String.format("%02d:%02d", mmutes, sse);
    }
}
