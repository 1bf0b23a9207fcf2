/*
 * Stands for libil2cpp, Unity's IL2CPP runtime (part of the engine; not in the tree, not served by
 * any registry). It carries the three natives the plug-in calls after System.loadLibrary("il2cpp"):
 * DeviceEnvironment.NativeGetCPUArchitecture, the machine's architecture in CPUArch's numbering
 * (1 x86 family, 2 armeabi-v7a, 3 arm64-v8a, 0 other); DeviceEnvironment.NativeGetIL2CPPVersion,
 * the runtime's metadata version; and MobaGameUnityActivity.NativeSetupIL2CPP, 0 when the runtime
 * is set up (the code counts any other value as an invalid build).
 */
#include <jni.h>
#include <string.h>
#include <sys/utsname.h>

#define IL2CPP_METADATA_VERSION 29

JNIEXPORT jint JNICALL
Java_com_privotix_unityplugin_DeviceEnvironment_NativeGetCPUArchitecture(JNIEnv *env, jclass cls)
{
    struct utsname name;
    if (uname(&name) != 0)
        return 0;
    if (strcmp(name.machine, "aarch64") == 0 || strcmp(name.machine, "arm64") == 0 || strcmp(name.machine, "armv8l") == 0)
        return 3;
    if (strncmp(name.machine, "arm", 3) == 0)
        return 2;
    if (strcmp(name.machine, "x86_64") == 0 || (name.machine[0] == 'i' && strcmp(name.machine + 2, "86") == 0))
        return 1;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_privotix_unityplugin_DeviceEnvironment_NativeGetIL2CPPVersion(JNIEnv *env, jclass cls)
{
    return IL2CPP_METADATA_VERSION;
}

/* The engine's runtime needs no setting up here: ready at once, and again on a later call. */
JNIEXPORT jint JNICALL
Java_com_privotix_unityplugin_MobaGameUnityActivity_NativeSetupIL2CPP(JNIEnv *env, jclass cls)
{
    return 0;
}
