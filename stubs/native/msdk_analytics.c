/*
 * Stands for libMSDK's analytics part (the SDK's native core is not in the tree): the two
 * `native` methods of com.cynorix.msdk.analytics.AnalyticsManager, written from the Java around
 * them. An event the game tracks without a channel goes into the SDK's own event path
 * (MSDKManager.trackEvent); a channel's session, event or attribution result, forwarded once
 * setNativeListen(true) is on, is handed to the game as
 * UnitySendMessage("MSDKAnalyticsManager", "OnCallbackAnalytics",
 *                  {"analytics_type","callback","parameters"}).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void analytics_clear(JNIEnv *env, const char *where) {
    if ((*env)->ExceptionCheck(env)) {
        fprintf(stderr, "[libMSDK stand-in] exception in %s\n", where);
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* JSON string body with quotes, backslashes and control characters escaped; the caller frees it. */
static char *analytics_escape(const char *s) {
    char *r = malloc(strlen(s) * 6 + 1), *p = r;
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { *p++ = '\\'; *p++ = (char) c; }
        else if (c < 0x20) p += sprintf(p, "\\u%04x", c);
        else *p++ = (char) c;
    }
    *p = 0;
    return r;
}

static char *analytics_utf(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c ? c : "");
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_analytics_AnalyticsManager_nativeTrackEvent(JNIEnv *env, jclass cls,
        jstring name, jstring params) {
    jclass msdk = (*env)->FindClass(env, "com/cynorix/msdk/MSDKManager");
    if (msdk == NULL) { analytics_clear(env, "MSDKManager"); return; }
    jmethodID get = (*env)->GetStaticMethodID(env, msdk, "getInstance", "()Lcom/cynorix/msdk/MSDKManager;");
    jmethodID track = get ? (*env)->GetMethodID(env, msdk, "trackEvent", "(Ljava/lang/String;Ljava/lang/String;)V") : NULL;
    if (track == NULL) { analytics_clear(env, "MSDKManager.trackEvent"); return; }
    jobject o = (*env)->CallStaticObjectMethod(env, msdk, get);
    if (o != NULL) (*env)->CallVoidMethod(env, o, track, name, params);
    analytics_clear(env, "MSDKManager.trackEvent");
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_analytics_AnalyticsManager_nativeOnEventCallback(JNIEnv *env, jclass cls,
        jstring type, jstring callback, jstring params) {
    char *t = analytics_utf(env, type), *c = analytics_utf(env, callback), *p = analytics_utf(env, params);
    char *et = analytics_escape(t), *ec = analytics_escape(c), *ep = analytics_escape(p);
    char *msg = malloc(strlen(et) + strlen(ec) + strlen(ep) + 64);
    sprintf(msg, "{\"analytics_type\":\"%s\",\"callback\":\"%s\",\"parameters\":\"%s\"}", et, ec, ep);

    jclass bridge = (*env)->FindClass(env, "com/cynorix/msdk/UnityBridge");
    jmethodID send = bridge ? (*env)->GetStaticMethodID(env, bridge, "UnitySendMessage",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V") : NULL;
    if (send != NULL) {
        (*env)->CallStaticVoidMethod(env, bridge, send, (*env)->NewStringUTF(env, "MSDKAnalyticsManager"),
                (*env)->NewStringUTF(env, "OnCallbackAnalytics"), (*env)->NewStringUTF(env, msg));
    }
    analytics_clear(env, "UnityBridge.UnitySendMessage");
    free(msg); free(et); free(ec); free(ep); free(t); free(c); free(p);
}
