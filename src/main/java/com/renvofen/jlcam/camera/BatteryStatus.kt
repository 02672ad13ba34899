/*
 * Turns the camera's battery level, counted in thirds, into a percentage.
 */
package com.renvofen.jlcam.camera

data class BatteryStatus(val Level: Int){
    fun getPower():Int{
        return if(Level>0){
            // Level 2 gives round(66.67) = 67, and level 3 gives 100.
            Math.round(Level/3f*100)
        }else{
            0
        }
    }

}
