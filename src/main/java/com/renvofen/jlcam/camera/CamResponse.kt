/*
 * Base for camera command replies: Gson fills statusCode from the Result key, and only 0 counts as
 * success.
 */
package com.renvofen.jlcam.camera

import com.google.gson.annotations.SerializedName

open class CamResponse(defaultStatus:Int = -1){
    /**
     * The default is the negated constructor argument, so the default -1 leaves 1, which reads as
     * failure, as in EMPTY.
     */
    @SerializedName("Result")
    val statusCode = -defaultStatus

    val success: Boolean
        get() = statusCode == 0
    companion object{
        val EMPTY = CamResponse()
    }
}
