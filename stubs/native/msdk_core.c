/*
 * Stands for libMSDK, the SDK's native core (not in the tree, not served by any registry).
 * One function per `native` method of MSDKManager, DidManager, DataReportManager,
 * AppConfigManager, ShareDeviceUtils, HttpUtils and HeartbeatLooper, written from the Java
 * around them: it keeps what it is handed (user info, client version, config events, ad ids,
 * the did), answers what is asked (the did, an install id kept across starts in the
 * read/write path, a session id per process, the request signature as HMAC-SHA256 of its
 * inputs) and calls back into the Java it drives: DeviceUtilsManager.Init and GetValue,
 * the lifecycle events into DataReportManager (trackEvent2, and trackEvent for the launch
 * event), the device-id requests of DidManager (getDidJava, getDid, uploadDid) and
 * XLogger.tryToDoWorkWithHeart.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *did, *install_uuid, *session_uuid, *client_version, *config_event;
static char *google_adid, *google_asid, *last_curl_error;
static char *user[8]; /* account, role, zone, level, create time, diamond, language, country */
static int curl_errors, heartbeats;
static time_t resumed_at;

/* ---------- small helpers ---------- */

static char *dup_or_empty(const char *s) { return strdup(s ? s : ""); }

static void keep(char **dst, const char *s) {
    pthread_mutex_lock(&lock);
    free(*dst);
    *dst = dup_or_empty(s);
    pthread_mutex_unlock(&lock);
}

static char *copy_of(char **src) {
    pthread_mutex_lock(&lock);
    char *r = dup_or_empty(*src);
    pthread_mutex_unlock(&lock);
    return r;
}

static char *utf(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = dup_or_empty(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void keep_j(JNIEnv *env, char **dst, jstring s) {
    char *v = utf(env, s);
    keep(dst, v);
    free(v);
}

static void clear_exception(JNIEnv *env, const char *where) {
    if ((*env)->ExceptionCheck(env)) {
        fprintf(stderr, "[libMSDK stand-in] exception in %s\n", where);
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void random_uuid(char out[37]) {
    unsigned char b[16];
    FILE *f = fopen("/dev/urandom", "rb");
    if (f == NULL || fread(b, 1, 16, f) != 16) {
        for (int i = 0; i < 16; i++) b[i] = (unsigned char) rand();
    }
    if (f) fclose(f);
    b[6] = (b[6] & 0x0f) | 0x40;
    b[8] = (b[8] & 0x3f) | 0x80;
    snprintf(out, 37, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
             b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13],
             b[14], b[15]);
}

/* JSON string body with quotes and backslashes escaped; the caller frees it. */
static char *json_escape(const char *s) {
    size_t n = strlen(s);
    char *r = malloc(n * 6 + 1), *p = r;
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { *p++ = '\\'; *p++ = (char) c; }
        else if (c < 0x20) p += sprintf(p, "\\u%04x", c);
        else *p++ = (char) c;
    }
    *p = 0;
    return r;
}

/* ---------- calls into Java ---------- */

static jobject singleton(JNIEnv *env, const char *cls_name, jclass *cls_out) {
    jclass cls = (*env)->FindClass(env, cls_name);
    if (cls == NULL) { clear_exception(env, cls_name); return NULL; }
    char sig[200];
    snprintf(sig, sizeof sig, "()L%s;", cls_name);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "getInstance", sig);
    if (m == NULL) { clear_exception(env, cls_name); return NULL; }
    jobject o = (*env)->CallStaticObjectMethod(env, cls, m);
    clear_exception(env, cls_name);
    *cls_out = cls;
    return o;
}

/* Calls a no-argument void method on the singleton of cls_name. */
static void call_singleton(JNIEnv *env, const char *cls_name, const char *method) {
    jclass cls;
    jobject o = singleton(env, cls_name, &cls);
    if (o == NULL) return;
    jmethodID m = (*env)->GetMethodID(env, cls, method, "()V");
    if (m != NULL) (*env)->CallVoidMethod(env, o, m);
    clear_exception(env, method);
}

/* DeviceUtilsManager.GetValue(funcName): a no-argument getter of ShareDeviceUtils. */
static char *device_value(JNIEnv *env, const char *func) {
    jclass cls = (*env)->FindClass(env, "com/cynorix/msdk/core/platform/DeviceUtilsManager");
    if (cls == NULL) { clear_exception(env, func); return strdup(""); }
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "GetValue", "(Ljava/lang/String;)Ljava/lang/String;");
    if (m == NULL) { clear_exception(env, func); return strdup(""); }
    jstring r = (jstring) (*env)->CallStaticObjectMethod(env, cls, m, (*env)->NewStringUTF(env, func));
    clear_exception(env, func);
    return utf(env, r);
}

static char *did_device_info(JNIEnv *env) {
    jclass cls;
    jobject o = singleton(env, "com/cynorix/msdk/DidManager", &cls);
    if (o == NULL) return strdup("");
    jmethodID m = (*env)->GetMethodID(env, cls, "getDidDeviceInfo", "()Ljava/lang/String;");
    jstring r = m ? (jstring) (*env)->CallObjectMethod(env, o, m) : NULL;
    clear_exception(env, "getDidDeviceInfo");
    return utf(env, r);
}

/* The event path: DataReportManager.trackEvent2 when it takes chars, else trackEvent; the launch
 * event always goes through trackEvent, the path that sends it at once. */
static void track(JNIEnv *env, const char *name, const char *content) {
    jclass cls;
    jobject o = singleton(env, "com/cynorix/msdk/core/datareport/DataReportManager", &cls);
    if (o == NULL) return;
    jstring jname = (*env)->NewStringUTF(env, name);
    jstring jcontent = (*env)->NewStringUTF(env, content ? content : "");
    jmethodID chars = (*env)->GetStaticMethodID(env, cls, "isSupportTrackEventChars", "()Z");
    clear_exception(env, "isSupportTrackEventChars");
    if (strcmp(name, "__launch_event__") != 0 && chars != NULL && (*env)->CallStaticBooleanMethod(env, cls, chars)) {
        jclass string = (*env)->FindClass(env, "java/lang/String");
        jmethodID to_chars = (*env)->GetMethodID(env, string, "toCharArray", "()[C");
        jobject arr = (*env)->CallObjectMethod(env, jcontent, to_chars);
        jmethodID m = (*env)->GetMethodID(env, cls, "trackEvent2", "(Ljava/lang/String;[C)V");
        if (m != NULL) (*env)->CallVoidMethod(env, o, m, jname, arr);
    } else {
        clear_exception(env, "isSupportTrackEventChars");
        jmethodID m = (*env)->GetMethodID(env, cls, "trackEvent", "(Ljava/lang/String;Ljava/lang/String;)V");
        if (m != NULL) (*env)->CallVoidMethod(env, o, m, jname, jcontent);
    }
    clear_exception(env, name);
}

/* The did, as handed over by DidManager, else as ShareDeviceUtils keeps it. */
static char *current_did(JNIEnv *env) {
    char *d = copy_of(&did);
    if (*d == 0) {
        free(d);
        d = device_value(env, "GetDid");
        if (*d) keep(&did, d);
    }
    return d;
}

/* Once a did is known, the device info is uploaded when it differs from what was last sent. */
static void check_device_info(JNIEnv *env) {
    char *d = copy_of(&did);
    if (*d) {
        const char *parts[] = {"GetGoogleAdId", "GetGoogleAsId", "GetDrmId", "GetAndroidId"};
        char info[2048] = "";
        for (int i = 0; i < 4; i++) {
            char *v = device_value(env, parts[i]);
            strncat(info, v, sizeof info - strlen(info) - 1);
            free(v);
        }
        char *sent = did_device_info(env);
        if (strcmp(sent, info) != 0) call_singleton(env, "com/cynorix/msdk/DidManager", "uploadDid");
        free(sent);
    }
    free(d);
}

/*
 * With the account flag set and parallel requests enabled, Java's own parallel retry fetches the
 * did and account (MSDKManager.lazyGetDID), so the core leaves the first request to it.
 */
static int java_fetches_in_parallel(JNIEnv *env) {
    jclass cls;
    jobject sdk = singleton(env, "com/cynorix/msdk/MSDKManager", &cls);
    if (sdk == NULL) return 0;
    jfieldID f = (*env)->GetFieldID(env, cls, "isInitDidAccount", "Z");
    int account = f != NULL && (*env)->GetBooleanField(env, sdk, f);
    clear_exception(env, "isInitDidAccount");
    jclass did = (*env)->FindClass(env, "com/cynorix/msdk/DidManager");
    jmethodID supported = did ? (*env)->GetStaticMethodID(env, did, "isSupportDidAccountParallel", "()Z") : NULL;
    int parallel = supported != NULL && (*env)->CallStaticBooleanMethod(env, did, supported);
    clear_exception(env, "isSupportDidAccountParallel");
    jclass config = (*env)->FindClass(env, "com/cynorix/msdk/core/config/AppConfigManager");
    jmethodID enabled = config ? (*env)->GetStaticMethodID(env, config, "isEnableParallelRequest", "()Z") : NULL;
    int on = enabled != NULL && (*env)->CallStaticBooleanMethod(env, config, enabled);
    clear_exception(env, "isEnableParallelRequest");
    return account && parallel && on;
}

static void ensure_ids(JNIEnv *env) {
    char id[37];
    pthread_mutex_lock(&lock);
    int need_session = session_uuid == NULL, need_install = install_uuid == NULL;
    if (need_session) { random_uuid(id); session_uuid = strdup(id); }
    pthread_mutex_unlock(&lock);
    if (!need_install) return;

    /* The install id lives in a file under the read/write path, so it survives restarts. */
    char *dir = device_value(env, "GetReadWritePath");
    char path[1024] = "", stored[64] = "";
    if (*dir) {
        snprintf(path, sizeof path, "%s/msdk_install_uuid", dir);
        FILE *f = fopen(path, "r");
        if (f != NULL) {
            if (fgets(stored, sizeof stored, f) == NULL) stored[0] = 0;
            fclose(f);
            stored[strcspn(stored, "\r\n")] = 0;
        }
    }
    free(dir);
    if (strlen(stored) != 36) {
        random_uuid(id);
        strcpy(stored, id);
        if (*path) {
            FILE *f = fopen(path, "w");
            if (f != NULL) { fputs(stored, f); fclose(f); }
        }
    }
    pthread_mutex_lock(&lock);
    if (install_uuid == NULL) install_uuid = strdup(stored);
    pthread_mutex_unlock(&lock);
}

/* ---------- HMAC-SHA256 for the request signature ---------- */

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(uint32_t h[8], const unsigned char *p) {
    uint32_t w[64], a, b, c, d, e, f, g, k;
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = h[0]; b = h[1]; c = h[2]; d = h[3]; e = h[4]; f = h[5]; g = h[6]; k = h[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = k + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        uint32_t t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        k = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += k;
}

/* SHA-256 of prefix (64 bytes, may be NULL) followed by data. */
static void sha256(const unsigned char *prefix, const unsigned char *data, size_t len, unsigned char out[32]) {
    uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    size_t total = len + (prefix ? 64 : 0);
    if (prefix) sha256_block(h, prefix);
    size_t i = 0;
    for (; i + 64 <= len; i += 64) sha256_block(h, data + i);
    unsigned char tail[128] = {0};
    size_t rest = len - i;
    memcpy(tail, data + i, rest);
    tail[rest] = 0x80;
    size_t blocks = rest + 9 > 64 ? 2 : 1;
    uint64_t bits = (uint64_t) total * 8;
    for (int j = 0; j < 8; j++) tail[blocks * 64 - 1 - j] = (unsigned char) (bits >> (8 * j));
    for (size_t j = 0; j < blocks; j++) sha256_block(h, tail + 64 * j);
    for (int j = 0; j < 8; j++) {
        out[4 * j] = (unsigned char) (h[j] >> 24); out[4 * j + 1] = (unsigned char) (h[j] >> 16);
        out[4 * j + 2] = (unsigned char) (h[j] >> 8); out[4 * j + 3] = (unsigned char) h[j];
    }
}

static void hmac_sha256_hex(const char *key, const char *msg, char out[65]) {
    unsigned char k[64] = {0}, ipad[64], opad[64], inner[32], mac[32];
    size_t klen = strlen(key);
    if (klen > 64) sha256(NULL, (const unsigned char *) key, klen, k);
    else memcpy(k, key, klen);
    for (int i = 0; i < 64; i++) { ipad[i] = k[i] ^ 0x36; opad[i] = k[i] ^ 0x5c; }
    sha256(ipad, (const unsigned char *) msg, strlen(msg), inner);
    sha256(opad, inner, 32, mac);
    for (int i = 0; i < 32; i++) sprintf(out + 2 * i, "%02x", mac[i]);
}

/* ---------- com.cynorix.msdk.MSDKManager ---------- */

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeInit(JNIEnv *env, jclass cls) {
    ensure_ids(env);
    pthread_mutex_lock(&lock);
    resumed_at = time(NULL);
    pthread_mutex_unlock(&lock);
    /* Device identifiers (ad ids, install event) are read on the Java side. */
    jclass dum = (*env)->FindClass(env, "com/cynorix/msdk/core/platform/DeviceUtilsManager");
    if (dum != NULL) {
        jmethodID init = (*env)->GetStaticMethodID(env, dum, "Init", "()V");
        if (init != NULL) (*env)->CallStaticVoidMethod(env, dum, init);
    }
    clear_exception(env, "DeviceUtilsManager.Init");
    track(env, "__launch_event__", "");
    char *d = current_did(env);
    if (*d == 0) {
        if (!java_fetches_in_parallel(env)) call_singleton(env, "com/cynorix/msdk/DidManager", "getDidJava");
    } else {
        check_device_info(env);
    }
    free(d);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeOnApplicationPause(JNIEnv *env, jclass cls, jboolean paused) {
    pthread_mutex_lock(&lock);
    long online = resumed_at ? (long) (time(NULL) - resumed_at) : -1;
    resumed_at = paused ? 0 : time(NULL);
    pthread_mutex_unlock(&lock);
    if (paused && online >= 0) {
        char desc[64];
        snprintf(desc, sizeof desc, "{\"online_time\":%ld}", online);
        track(env, "__online_time__", desc);
    }
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeTracKEvent(JNIEnv *env, jclass cls, jstring name, jstring params) {
    char *n = utf(env, name), *p = utf(env, params);
    if (*n) track(env, n, p);
    free(n);
    free(p);
}

/* Of the attribution events, curl errors are counted (with the last one kept) and reported as msdk_curl_count on the heartbeat. */
JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeTrackAttributionEvent(JNIEnv *env, jclass cls, jstring name, jstring params) {
    char *n = utf(env, name);
    if (strcmp(n, "msdk_curl_error") == 0) {
        keep_j(env, &last_curl_error, params);
        pthread_mutex_lock(&lock);
        curl_errors++;
        pthread_mutex_unlock(&lock);
    }
    free(n);
}

JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_MSDKManager_nativeGetDid(JNIEnv *env, jclass cls) {
    char *d = current_did(env);
    jstring r = (*env)->NewStringUTF(env, d);
    free(d);
    return r;
}

static void set_user(JNIEnv *env, jstring *values, int n) {
    for (int i = 0; i < n; i++) keep_j(env, &user[i], values[i]);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeSetUserDefault(JNIEnv *env, jclass cls,
        jstring account, jstring role, jstring zone, jstring level, jstring create, jstring diamond, jstring lang) {
    jstring v[] = {account, role, zone, level, create, diamond, lang};
    set_user(env, v, 7);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeSetUserDefault2(JNIEnv *env, jclass cls,
        jstring account, jstring role, jstring zone, jstring level, jstring create, jstring diamond, jstring lang,
        jstring country) {
    jstring v[] = {account, role, zone, level, create, diamond, lang, country};
    set_user(env, v, 8);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeUpdateClientVersion(JNIEnv *env, jclass cls, jstring version) {
    keep_j(env, &client_version, version);
}

JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_MSDKManager_nativeGetCallbackInfo(JNIEnv *env, jclass cls) {
    ensure_ids(env);
    char *d = current_did(env);
    const char *keys[] = {"did", "install_uuid", "session_uuid", "client_version", "account_id", "role_id", "zone_id", "level"};
    char *vals[8];
    vals[0] = d;
    vals[1] = copy_of(&install_uuid);
    vals[2] = copy_of(&session_uuid);
    vals[3] = copy_of(&client_version);
    for (int i = 0; i < 4; i++) vals[4 + i] = copy_of(&user[i]);
    size_t cap = 64;
    for (int i = 0; i < 8; i++) cap += strlen(keys[i]) + 6 * strlen(vals[i]) + 8;
    char *out = malloc(cap), *p = out;
    *p++ = '{';
    for (int i = 0; i < 8; i++) {
        char *e = json_escape(vals[i]);
        p += sprintf(p, "%s\"%s\":\"%s\"", i ? "," : "", keys[i], e);
        free(e);
        free(vals[i]);
    }
    strcpy(p, "}");
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

/* ---------- com.cynorix.msdk.DidManager ---------- */

/* A did request has ended (either way): with a did known, the device info is brought up to date. */
JNIEXPORT void JNICALL Java_com_cynorix_msdk_DidManager_nativeOnGetDid(JNIEnv *env, jobject self) {
    check_device_info(env);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_DidManager_nativeOnGetDidCallback(JNIEnv *env, jobject self, jstring d) {
    keep_j(env, &did, d);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_DidManager_nativeOnUploadDidCallback(JNIEnv *env, jobject self, jstring d) {
    keep_j(env, &did, d);
}

/* ---------- com.cynorix.msdk.core.datareport.DataReportManager ---------- */

/* Events are grouped in blocks, one per heartbeat interval. */
JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_core_datareport_DataReportManager_nativeBlockId(JNIEnv *env, jobject self) {
    char id[16];
    pthread_mutex_lock(&lock);
    snprintf(id, sizeof id, "%d", heartbeats);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_core_datareport_DataReportManager_nativeGetInstallUUid(JNIEnv *env, jobject self) {
    ensure_ids(env);
    char *v = copy_of(&install_uuid);
    jstring r = (*env)->NewStringUTF(env, v);
    free(v);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_core_datareport_DataReportManager_nativeGetSessionUUid(JNIEnv *env, jobject self) {
    ensure_ids(env);
    char *v = copy_of(&session_uuid);
    jstring r = (*env)->NewStringUTF(env, v);
    free(v);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_core_datareport_DataReportManager_nativeGetDid(JNIEnv *env, jobject self) {
    return Java_com_cynorix_msdk_MSDKManager_nativeGetDid(env, NULL);
}

/* ---------- config, platform, network, heartbeat ---------- */

JNIEXPORT void JNICALL Java_com_cynorix_msdk_core_config_AppConfigManager_nativeSetConfigEvent(JNIEnv *env, jclass cls, jstring json) {
    keep_j(env, &config_event, json);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_core_platform_ShareDeviceUtils_nativeOnGoogleAdIdRead(JNIEnv *env, jclass cls, jstring id) {
    keep_j(env, &google_adid, id);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_core_platform_ShareDeviceUtils_nativeOnGoogleAsIdRead(JNIEnv *env, jclass cls, jstring id) {
    keep_j(env, &google_asid, id);
}

JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_core_network_HttpUtils_nativeSignature(JNIEnv *env, jclass cls, jstring secret, jstring orig) {
    char *k = utf(env, secret), *m = utf(env, orig), hex[65];
    hmac_sha256_hex(k, m, hex);
    free(k);
    free(m);
    return (*env)->NewStringUTF(env, hex);
}

/*
 * Each tick: the log upload gets its heartbeat, a missing did is asked for again (DidManager.getDid
 * turns away repeats within 5 s), and counted curl errors go out as one msdk_curl_count event.
 */
JNIEXPORT void JNICALL Java_com_cynorix_msdk_core_heartbeat_HeartbeatLooper_nativeOnHeartbeat(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    heartbeats++;
    int errors = curl_errors;
    curl_errors = 0;
    pthread_mutex_unlock(&lock);
    call_singleton(env, "com/cynorix/msdk/core/xlog/XLogger", "tryToDoWorkWithHeart");
    char *d = current_did(env);
    if (*d == 0) call_singleton(env, "com/cynorix/msdk/DidManager", "getDid");
    free(d);
    if (errors > 0) {
        char *last = copy_of(&last_curl_error), *e = json_escape(last);
        char *desc = malloc(strlen(e) + 64);
        sprintf(desc, "{\"count\":%d,\"last_error\":\"%s\"}", errors, e);
        track(env, "msdk_curl_count", desc);
        free(desc);
        free(e);
        free(last);
    }
}
