/*
 * Stand-in for the app's native-lib (see README, "Stand-ins").
 * The camera's Wi-Fi key cipher is the camera's own and unknown here, so this library returns the
 * bytes it is given unchanged; the camera stand-in sends PSWE with the key unchanged to match.
 * Only the member the app calls is here.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_renvofen_library_PinCheckUtils_byteArrayPSWFromJNI(JNIEnv *env, jobject thiz, jbyteArray psw) {
    jsize length = (*env)->GetArrayLength(env, psw);
    jbyteArray result = (*env)->NewByteArray(env, length);
    jbyte *bytes = (*env)->GetByteArrayElements(env, psw, NULL);
    (*env)->SetByteArrayRegion(env, result, 0, length, bytes);
    (*env)->ReleaseByteArrayElements(env, psw, bytes, JNI_ABORT);
    return result;
}
