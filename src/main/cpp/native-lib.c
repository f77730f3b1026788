/* The app's JNI library: SplashScreen loads it with System.loadLibrary("native-lib").
 * The app declares no native methods, so it only has to load. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
