/*
 * Stands for libMSDK's purchase part (the SDK's native core is not in the tree): the `native`
 * methods of com.cynorix.msdk.iap.InAppPurchaseManager (nativeBuy, nativeInAppPurchaseEvent)
 * and InAppPurchaseNetwork (the four nativeOn... callbacks), written from the Java around them.
 * It drives a purchase through the Java steps in their order:
 *   buy -> InAppPurchaseNetwork.requestBuy (the server's pay_id)
 *       -> InAppPurchaseManager.IAB_purchaseProduct(sku, {"p":pay_id,"z":zone,"r":role})
 *   purchase event 300 -> InAppPurchaseNetwork.uploadReceipt (pay_id read back from the payload)
 *   receipt uploaded -> InAppPurchaseManager.IAB_consumeProduct, then Iab_purchaseCallback(300, order id)
 * and any failure on the way -> Iab_purchaseCallback(code, message): 3002 request-buy failed,
 * 3004 receipt upload failed, the store's code for a failed purchase (5001 when it gives none).
 * JSON is read and written through org.json on the Java side.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define IAP_MANAGER "com/cynorix/msdk/iap/InAppPurchaseManager"
#define IAP_NETWORK "com/cynorix/msdk/iap/InAppPurchaseNetwork"

/* Result codes as InAppPurchaseManager names them. */
#define PURCHASE_SUCCEEDED 300
#define CODE_SKU_ERROR 3001
#define CODE_REQUEST_BUY_FAILED 3002
#define CODE_UPLOAD_FAILED 3004
#define CODE_UNDEFINED 5001

#define MAX_UPLOADS 32

static pthread_mutex_t iap_lock = PTHREAD_MUTEX_INITIALIZER;

/* The buy waiting for its pay id and purchase: product and sub-product. */
static char *buy_product, *buy_sub_product;
/* Receipts on their way to the server, by the timeStamp the upload echoes back. */
static struct { char *time_stamp, *product; } uploads[MAX_UPLOADS];

static void iap_clear(JNIEnv *env, const char *where) {
    if ((*env)->ExceptionCheck(env)) {
        fprintf(stderr, "[libMSDK stand-in] exception in %s\n", where);
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static char *iap_utf(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c ? c : "");
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static char *iap_take(char **slot) {
    pthread_mutex_lock(&iap_lock);
    char *r = *slot;
    *slot = NULL;
    pthread_mutex_unlock(&iap_lock);
    return r ? r : strdup("");
}

/* new JSONObject(json).optString(key), or "" when json is not an object. */
static jstring iap_json_get(JNIEnv *env, jstring json, const char *key) {
    jclass cls = (*env)->FindClass(env, "org/json/JSONObject");
    jmethodID init = cls ? (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V") : NULL;
    jmethodID opt = cls ? (*env)->GetMethodID(env, cls, "optString", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    if (init == NULL || opt == NULL || json == NULL) { iap_clear(env, "JSONObject"); return (*env)->NewStringUTF(env, ""); }
    jobject o = (*env)->NewObject(env, cls, init, json);
    if (o == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return (*env)->NewStringUTF(env, "");
    }
    jstring r = (jstring) (*env)->CallObjectMethod(env, o, opt, (*env)->NewStringUTF(env, key));
    iap_clear(env, key);
    return r ? r : (*env)->NewStringUTF(env, "");
}

static jmethodID iap_static(JNIEnv *env, const char *cls_name, const char *name, const char *sig, jclass *cls) {
    *cls = (*env)->FindClass(env, cls_name);
    jmethodID m = *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
    if (m == NULL) iap_clear(env, name);
    return m;
}

static void iap_purchase_callback(JNIEnv *env, int status, jstring res) {
    jclass cls;
    jmethodID m = iap_static(env, IAP_MANAGER, "Iab_purchaseCallback", "(ILjava/lang/String;)V", &cls);
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, (jint) status, res);
    iap_clear(env, "Iab_purchaseCallback");
}

static void iap_purchase_failed(JNIEnv *env, int status, const char *res) {
    iap_purchase_callback(env, status, (*env)->NewStringUTF(env, res));
}

/* A getter of MSDKUserInfoManager.getInstance(). */
static jstring iap_user(JNIEnv *env, const char *getter) {
    jclass cls = (*env)->FindClass(env, "com/cynorix/msdk/MSDKUserInfoManager");
    jmethodID get = cls ? (*env)->GetStaticMethodID(env, cls, "getInstance", "()Lcom/cynorix/msdk/MSDKUserInfoManager;") : NULL;
    jmethodID m = get ? (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;") : NULL;
    jstring r = NULL;
    if (m != NULL) {
        jobject user = (*env)->CallStaticObjectMethod(env, cls, get);
        if (user != NULL) r = (jstring) (*env)->CallObjectMethod(env, user, m);
    }
    iap_clear(env, getter);
    return r ? r : (*env)->NewStringUTF(env, "");
}

/* The developer payload of a purchase: {"p": pay id, "z": zone, "r": role}. */
static jstring iap_payload(JNIEnv *env, jstring pay_id) {
    jclass cls = (*env)->FindClass(env, "org/json/JSONObject");
    jmethodID init = cls ? (*env)->GetMethodID(env, cls, "<init>", "()V") : NULL;
    jmethodID put = cls ? (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;") : NULL;
    jmethodID str = cls ? (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;") : NULL;
    if (init == NULL || put == NULL || str == NULL) { iap_clear(env, "JSONObject"); return NULL; }
    jobject o = (*env)->NewObject(env, cls, init);
    (*env)->CallObjectMethod(env, o, put, (*env)->NewStringUTF(env, "p"), pay_id);
    (*env)->CallObjectMethod(env, o, put, (*env)->NewStringUTF(env, "z"), iap_user(env, "getZoneId"));
    (*env)->CallObjectMethod(env, o, put, (*env)->NewStringUTF(env, "r"), iap_user(env, "getRoleId"));
    jstring r = (jstring) (*env)->CallObjectMethod(env, o, str);
    iap_clear(env, "payload");
    return r;
}

static void iap_keep_upload(const char *time_stamp, const char *product) {
    pthread_mutex_lock(&iap_lock);
    for (int i = 0; i < MAX_UPLOADS; i++) {
        if (uploads[i].time_stamp == NULL) {
            uploads[i].time_stamp = strdup(time_stamp);
            uploads[i].product = strdup(product);
            break;
        }
    }
    pthread_mutex_unlock(&iap_lock);
}

/* The product of the upload with this timeStamp, forgotten now; "" for one not started here. */
static char *iap_take_upload(const char *time_stamp) {
    char *product = NULL;
    pthread_mutex_lock(&iap_lock);
    for (int i = 0; i < MAX_UPLOADS && product == NULL; i++) {
        if (uploads[i].time_stamp != NULL && strcmp(uploads[i].time_stamp, time_stamp) == 0) {
            product = uploads[i].product;
            free(uploads[i].time_stamp);
            uploads[i].time_stamp = NULL;
            uploads[i].product = NULL;
        }
    }
    pthread_mutex_unlock(&iap_lock);
    return product ? product : strdup("");
}

/* ---------- com.cynorix.msdk.iap.InAppPurchaseManager ---------- */

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseManager_nativeBuy(JNIEnv *env, jclass self,
        jstring product_id, jstring sub_product_id) {
    char *product = iap_utf(env, product_id);
    if (*product == 0) {
        free(product);
        iap_purchase_failed(env, CODE_SKU_ERROR, "product id is empty");
        return;
    }
    pthread_mutex_lock(&iap_lock);
    free(buy_product);
    free(buy_sub_product);
    buy_product = product;
    buy_sub_product = iap_utf(env, sub_product_id);
    pthread_mutex_unlock(&iap_lock);
    jclass cls;
    jmethodID m = iap_static(env, IAP_NETWORK, "requestBuy", "(Ljava/lang/String;)V", &cls);
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, product_id);
    iap_clear(env, "requestBuy");
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseManager_nativeInAppPurchaseEvent(JNIEnv *env, jclass self,
        jint event_id, jint result_id, jstring message) {
    switch (event_id) {
    case PURCHASE_SUCCEEDED: {
        /* The store's purchase: its receipt goes to the server under the pay id of its payload. */
        jstring sku = iap_json_get(env, message, "sku");
        jstring time_stamp = iap_json_get(env, message, "timeStamp");
        jstring pay_id = iap_json_get(env, iap_json_get(env, message, "developerPayload"), "p");
        char *s = iap_utf(env, sku), *t = iap_utf(env, time_stamp);
        char *bought = iap_take(&buy_product), *sub = iap_take(&buy_sub_product);
        jstring sub_product = (*env)->NewStringUTF(env, strcmp(bought, s) == 0 ? sub : "");
        iap_keep_upload(t, s);
        free(s);
        free(t);
        free(bought);
        free(sub);
        jclass cls;
        jmethodID m = iap_static(env, IAP_NETWORK, "uploadReceipt",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
                "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", &cls);
        if (m != NULL) {
            (*env)->CallStaticVoidMethod(env, cls, m, sku, sub_product, pay_id,
                    iap_json_get(env, message, "orderId"), iap_json_get(env, message, "localPrice"),
                    iap_json_get(env, message, "localCurrency"), iap_json_get(env, message, "originalJson"),
                    iap_json_get(env, message, "signature"), time_stamp);
        }
        iap_clear(env, "uploadReceipt");
        break;
    }
    case -300:
        /* The purchase did not go through: the store's code, or 5001 when it gave none. */
        free(iap_take(&buy_product));
        free(iap_take(&buy_sub_product));
        iap_purchase_callback(env, result_id > 0 ? result_id : CODE_UNDEFINED, message);
        break;
    default:
        /* Setup, queries and consumes report to the game from Java; nothing waits on them here. */
        break;
    }
}

/* ---------- com.cynorix.msdk.iap.InAppPurchaseNetwork ---------- */

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnRequestBuyCallback(JNIEnv *env, jclass self,
        jstring pay_id) {
    pthread_mutex_lock(&iap_lock);
    char *product = buy_product ? strdup(buy_product) : NULL;
    pthread_mutex_unlock(&iap_lock);
    if (product == NULL) return;
    jstring payload = iap_payload(env, pay_id);
    jclass cls;
    jmethodID m = iap_static(env, IAP_MANAGER, "IAB_purchaseProduct", "(Ljava/lang/String;Ljava/lang/String;)V", &cls);
    if (m != NULL && payload != NULL) (*env)->CallStaticVoidMethod(env, cls, m, (*env)->NewStringUTF(env, product), payload);
    iap_clear(env, "IAB_purchaseProduct");
    free(product);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnRequestBuyFailedCallback(JNIEnv *env, jclass self,
        jstring json) {
    free(iap_take(&buy_product));
    free(iap_take(&buy_sub_product));
    iap_purchase_callback(env, CODE_REQUEST_BUY_FAILED, json);
}

/* The server has the receipt: the purchase is consumed and the game told of its order id. */
JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnUploadReceiptCallback(JNIEnv *env, jclass self,
        jstring json) {
    char *t = iap_utf(env, iap_json_get(env, json, "timeStamp"));
    char *product = iap_take_upload(t);
    jclass cls;
    jmethodID m = iap_static(env, IAP_MANAGER, "IAB_consumeProduct", "(Ljava/lang/String;)V", &cls);
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, (*env)->NewStringUTF(env, product));
    iap_clear(env, "IAB_consumeProduct");
    iap_purchase_callback(env, PURCHASE_SUCCEEDED, iap_json_get(env, json, "orderId"));
    free(t);
    free(product);
}

/* Not consumed, so the store hands the purchase over again on the next retry. */
JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnUploadReceiptFailedCallback(JNIEnv *env, jclass self,
        jstring json) {
    char *t = iap_utf(env, iap_json_get(env, json, "timeStamp"));
    free(iap_take_upload(t));
    free(t);
    iap_purchase_callback(env, CODE_UPLOAD_FAILED, json);
}
