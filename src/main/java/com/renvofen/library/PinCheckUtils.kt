package com.renvofen.library

/**
 * Thin wrappers over functions in native-lib. The library loads when this class is first
 * initialized. If it is missing, UnsatisfiedLinkError is thrown and not caught.
 */
class PinCheckUtils {
    fun getPinKeyString(key: String, psw: String): String {
        return stringFromJNI(key, psw)
    }

    fun getPSWByteArray(psw: ByteArray): ByteArray {
        return byteArrayPSWFromJNI(psw)
    }

    fun getPSWString(psw: String): String {
        return stringPSWFromJNI(psw)
    }

    /**
     * Native methods implemented by the 'native-lib' native library.
     */
    private external fun stringFromJNI(key: String, psw: String): String
    private external fun stringPSWFromJNI(psw: String): String
    private external fun byteArrayPSWFromJNI(psw: ByteArray): ByteArray

    companion object {
        // Loads the 'native-lib' library when the class is initialized.
        init {
            System.loadLibrary("native-lib")
        }
    }
}
