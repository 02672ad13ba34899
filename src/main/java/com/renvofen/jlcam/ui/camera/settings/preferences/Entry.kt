package com.renvofen.jlcam.ui.camera.settings.preferences

/**
 * One choice of a list preference: the text shown and the value sent.
 */
data class Entry(val name: String, val value: String)
