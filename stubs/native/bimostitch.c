/*
 * Stand-in for libbimostitch, the app's native stitching engine (C++, not rebuilt here).
 * It registers BimostitchJNIWrapper's two stitch natives and hands each call to the Java half of
 * this stand-in, StitcherStandIn, which does the work with Android's own graphics classes.
 */
#include <jni.h>

#define PKG "com/facebook/rethinkvision/Bimostitch/"
#define ARGS "L" PKG "BimostitchSettings;L" PKG "BimostitchCallBacks;)[Ljava/lang/String;"
#define FILES_SIG "([Ljava/lang/String;" ARGS
#define VIDEO_SIG "(L" PKG "VideoFrameGrabber;" ARGS

static jclass stand_in;
static jmethodID stitch_files, stitch_video;

static jobjectArray stitchFiles(JNIEnv *env, jclass cls, jobject files, jobject settings, jobject callbacks) {
    return (*env)->CallStaticObjectMethod(env, stand_in, stitch_files, files, settings, callbacks);
}

static jobjectArray stitchVideo(JNIEnv *env, jclass cls, jobject grabber, jobject settings, jobject callbacks) {
    return (*env)->CallStaticObjectMethod(env, stand_in, stitch_video, grabber, settings, callbacks);
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass wrapper = (*env)->FindClass(env, PKG "BimostitchJNIWrapper");
    jclass local = (*env)->FindClass(env, PKG "StitcherStandIn");
    if (wrapper == NULL || local == NULL)
        return JNI_ERR;
    stand_in = (*env)->NewGlobalRef(env, local);
    stitch_files = (*env)->GetStaticMethodID(env, stand_in, "stitch", FILES_SIG);
    stitch_video = (*env)->GetStaticMethodID(env, stand_in, "stitch", VIDEO_SIG);
    JNINativeMethod methods[] = {
        {"stitch", FILES_SIG, (void *) stitchFiles},
        {"stitch", VIDEO_SIG, (void *) stitchVideo},
    };
    if (stitch_files == NULL || stitch_video == NULL || (*env)->RegisterNatives(env, wrapper, methods, 2) != 0)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}
