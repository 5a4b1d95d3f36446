/*
 * Stand-in for libsqmkex, the native library behind net.ixvatro.sqmk.android.lib.utils.Ugh
 * (reached through NativeBridge); the product's own library is not available.
 *   www  passes its string through unchanged: it decodes nothing, so the hidden constants stay as
 *        they are and act as opaque names.
 *   pgr2 copies an InputStream to an OutputStream, calling the listener as it goes, and returns
 *        the byte count.
 *   kwsk, ktkr copy plainly (ktkr at most limitLength bytes): the download cipher is not rebuilt,
 *        and the key is not used.
 *   thx  does nothing.
 * A Java exception thrown by a stream or the listener ends the call and reaches the Java caller.
 */
#include <jni.h>

/*
 * Copies source to target in blocks of bufferSize bytes, at most limit bytes when limit >= 0.
 * With a listener, reports (read so far, -1, 0) after each block: the total is not known here.
 */
static jlong copy(JNIEnv *env, jobject source, jobject target, jobject listener, jint bufferSize,
        jlong limit) {
    jclass inClass = (*env)->FindClass(env, "java/io/InputStream");
    jclass outClass = (*env)->FindClass(env, "java/io/OutputStream");
    if (inClass == NULL || outClass == NULL) return 0;
    jmethodID read = (*env)->GetMethodID(env, inClass, "read", "([BII)I");
    jmethodID write = (*env)->GetMethodID(env, outClass, "write", "([BII)V");
    jmethodID onProgress = NULL;
    if (listener != NULL) {
        onProgress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onProgress", "(JJI)V");
        if (onProgress == NULL) return 0;
    }
    jbyteArray buffer = (*env)->NewByteArray(env, bufferSize);
    if (read == NULL || write == NULL || buffer == NULL) return 0;

    jlong count = 0;
    while (limit < 0 || count < limit) {
        jint want = bufferSize;
        if (limit >= 0 && limit - count < want) want = (jint)(limit - count);
        jint n = (*env)->CallIntMethod(env, source, read, buffer, 0, want);
        if ((*env)->ExceptionCheck(env) || n < 0) break;
        if (n == 0) continue;
        (*env)->CallVoidMethod(env, target, write, buffer, 0, n);
        if ((*env)->ExceptionCheck(env)) break;
        count += n;
        if (onProgress != NULL) {
            (*env)->CallVoidMethod(env, listener, onProgress, count, (jlong)-1, (jint)0);
            if ((*env)->ExceptionCheck(env)) break;
        }
    }
    (*env)->DeleteLocalRef(env, buffer);
    return count;
}

/*
 * The one caller (NativeBridge.copyWithListener) passes (8, true): bufferKb is the block size in
 * KiB, and flush flushes the target at the end. The last report is (count, count, 100).
 */
JNIEXPORT jlong JNICALL Java_net_ixvatro_sqmk_android_lib_utils_Ugh_pgr2(JNIEnv *env, jclass cls,
        jobject source, jobject target, jobject listener, jint bufferKb, jboolean flush) {
    jint bufferSize = bufferKb > 0 ? bufferKb * 1024 : 8192;
    jlong count = copy(env, source, target, listener, bufferSize, -1);
    if ((*env)->ExceptionCheck(env)) return count;
    if (flush) {
        jmethodID flushMethod = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/io/OutputStream"), "flush", "()V");
        (*env)->CallVoidMethod(env, target, flushMethod);
        if ((*env)->ExceptionCheck(env)) return count;
    }
    if (listener != NULL) {
        jmethodID onProgress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onProgress", "(JJI)V");
        (*env)->CallVoidMethod(env, listener, onProgress, count, count, (jint)100);
    }
    return count;
}

JNIEXPORT void JNICALL Java_net_ixvatro_sqmk_android_lib_utils_Ugh_thx(JNIEnv *env, jclass cls) {
}

JNIEXPORT jstring JNICALL Java_net_ixvatro_sqmk_android_lib_utils_Ugh_www(JNIEnv *env, jclass cls,
        jstring text) {
    return text;
}

JNIEXPORT void JNICALL Java_net_ixvatro_sqmk_android_lib_utils_Ugh_kwsk(JNIEnv *env, jclass cls,
        jbyteArray key, jobject source, jobject target) {
    copy(env, source, target, NULL, 8192, -1);
}

JNIEXPORT void JNICALL Java_net_ixvatro_sqmk_android_lib_utils_Ugh_ktkr(JNIEnv *env, jclass cls,
        jbyteArray key, jobject source, jobject target, jlong limitLength) {
    copy(env, source, target, NULL, 8192, limitLength);
}
