/*
 * Reply to the password-validity check; needChange is true only when NeedReSet is 1, so the
 * default -1 reads as false.
 */
package com.renvofen.jlcam.camera

data class NeedChangePassword(val Result:Int = -1,val NeedReSet:Int = -1){
    val needChange
        get() = NeedReSet == 1
}
