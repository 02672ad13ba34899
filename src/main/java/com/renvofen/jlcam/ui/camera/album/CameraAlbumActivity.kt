package com.renvofen.jlcam.ui.camera.album

import androidx.appcompat.app.AppCompatActivity

class CameraAlbumActivity : AppCompatActivity()
