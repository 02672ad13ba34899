/*
 * The camera's mode names as strings; isMediaMode is true only for the photo and video capture
 * modes.
 */
package com.renvofen.jlcam.camera

object CameraMode{
    const val CAMERA = "Camera"
    const val SETUP = "Setup"
    const val PHOTO = "PhotoCapture"
    const val VIDEO = "VideoCapture"
    const val STORAGE = "Storage"
    fun isMediaMode(mode:String):Boolean{
        return mode==VIDEO||mode==PHOTO
    }
}
