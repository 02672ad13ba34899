/*
 * Confirm-dialog row type that differs from its parent only by class.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

class ResetPreference(msg: String) : ConfirmDialogPreference(msg)
