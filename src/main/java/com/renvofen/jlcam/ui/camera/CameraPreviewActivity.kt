package com.renvofen.jlcam.ui.camera

import androidx.appcompat.app.AppCompatActivity

class CameraPreviewActivity : AppCompatActivity()
