/* Stand-in for UtilMovp's native library (not in these sources): holds no secret and decodes nothing. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_melveren_gameballtap_UtilMovp_dlContext(JNIEnv *env, jobject self, jobject context) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_melveren_gameballtap_UtilMovp_isOk(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_melveren_gameballtap_UtilMovp_getting(JNIEnv *env, jobject self, jstring key, jobject context, jboolean extra, jint apiLevel) {
    return key;
}
