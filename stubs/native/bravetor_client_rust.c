/*
 * Stand-in for the native client library bravetor_client_rust, the app's native core, which is
 * not in this repository. It implements only the four JNI calls NativeMediaBridge makes: it keeps
 * the storage dir and a global reference to the bridge, and prints one line per call to stderr.
 */
#include <jni.h>
#include <stdio.h>

static char storage_dir[4096];
static jobject bridge;

JNIEXPORT void JNICALL
Java_com_bravetor_bravetor_1client_NativeMediaBridge_nativeSetStorageDir(JNIEnv *env, jobject self, jstring dir)
{
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    if (chars == NULL) {
        return;
    }
    snprintf(storage_dir, sizeof storage_dir, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
    fprintf(stderr, "bravetor_client_rust: storage dir %s\n", storage_dir);
}

JNIEXPORT void JNICALL
Java_com_bravetor_bravetor_1client_NativeMediaBridge_nativeInit(JNIEnv *env, jobject self, jobject newBridge)
{
    if (bridge != NULL) {
        (*env)->DeleteGlobalRef(env, bridge);
    }
    bridge = (*env)->NewGlobalRef(env, newBridge);
    fprintf(stderr, "bravetor_client_rust: bridge registered (storage %s)\n", storage_dir);
}

JNIEXPORT void JNICALL
Java_com_bravetor_bravetor_1client_NativeMediaBridge_nativeOnFrameDecoded(JNIEnv *env, jobject self,
                                                                          jint width, jint height, jlong ptsUs)
{
    fprintf(stderr, "bravetor_client_rust: frame decoded %dx%d pts %lld\n", (int) width, (int) height,
            (long long) ptsUs);
}

JNIEXPORT void JNICALL
Java_com_bravetor_bravetor_1client_NativeMediaBridge_nativeRequestKeyframe(JNIEnv *env, jobject self)
{
    fprintf(stderr, "bravetor_client_rust: keyframe requested%s\n", bridge != NULL ? "" : " (no bridge)");
}
