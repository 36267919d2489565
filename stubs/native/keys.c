/*
 * Stand-in for the native library "keys" that JNIHelper loads (not in the tree; on a device it
 * hides the client credentials). tools/android-prep.sh compiles it for the build machine, x86 or
 * Arm, into target/native/libkeys.so, on the tests' java.library.path. It holds no credentials:
 * getString(context, what) answers the system property "mcm.keys.<what>" (empty when unset),
 * the setting the stand-in device API server reads too.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_evdaro_w_installer_security_JNIHelper_getString(JNIEnv *env, jobject thiz, jobject context, jint what)
{
    char name[32];
    snprintf(name, sizeof name, "mcm.keys.%d", (int) what);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, ""));
}
