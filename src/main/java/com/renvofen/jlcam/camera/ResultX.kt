/*
 * Success carries data, and Fail, typed Nothing, fits any ResultX<T> through the covariant T.
 */
package com.renvofen.jlcam.camera

/**
 * 接收数据的 Result 类
 */
sealed class ResultX<out T> {
    data class Success<out T>(val data: T) : ResultX<T>()
    data class Fail(val error: Throwable? = null) : ResultX<Nothing>()
}
