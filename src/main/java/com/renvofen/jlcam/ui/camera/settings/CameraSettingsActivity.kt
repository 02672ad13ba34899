package com.renvofen.jlcam.ui.camera.settings

import androidx.appcompat.app.AppCompatActivity

class CameraSettingsActivity : AppCompatActivity()
