package com.renvofen.jlcam.camera

import com.google.gson.GsonBuilder
import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Gson that accepts the camera's loosely formed JSON.
 */
object LenientGsonConverterFactory {
    fun create(): Converter.Factory = GsonConverterFactory.create(GsonBuilder().setLenient().create())
}
