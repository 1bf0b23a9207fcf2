/*
 * Obtains a device identifier (did) from a backend and, in account mode, an account id, token and
 * epoch as well, then saves them and reports them to native code, NetworkManager and MSDKManager.
 * Each request goes either to the configured domain or to a fallback IP host. A parallel mode
 * sends requests to configured targets on a background thread. In that mode a main-looper Handler
 * starts a new round at each heartbeat, and a second Handler ends the whole retry after 15
 * seconds. All paths share this singleton's account fields, the static API_DOMAIN and the two
 * handler fields. init must run before the request methods so that the domain and the heartbeat
 * handler exist. A separate loop renews the token signature when ATSConfig says it is due, then
 * hands the new token to the account module by reflection.
 */
package com.cynorix.msdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.core.bean.AccountTokenSign;
import com.cynorix.msdk.core.config.ATSConfig;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.ParallelTarget;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.IPHost;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.CustomLog;
import com.cynorix.msdk.core.xlog.XLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton that holds the did and account state between network callbacks, so every caller must
 * go through getInstance rather than keep separate copies.
 */
public class DidManager {
    /**
     * Endpoint paths are appended to a base URL, which is API_DOMAIN for normal calls or a
     * target's IP for parallel calls.
     */
    private static final String API_UPLOAD_DID = "/api/v1/upDeviceInfo";
    private static final String API_GET_DID = "/api/v1/getDid";

    /**
     * Event name sent to MSDKManager.trackAttributionEvent when a domain request fails, with the
     * failure message as its value.
     */
    public static final String MSDK_CURL_ERROR = "msdk_curl_error";
    /**
     * Name of the SharedPreferences file that holds both the device-info string and the saved
     * epoch.
     */
    public static final String MSDK_DID_DEVICE_INFO = "msdk_did_device_info";
    /**
     * Key for the concatenated device identifiers written after a successful uploadDid.
     */
    public static final String SP_KEY_DID_DEVICE_INFO = "__Did_Device_Info__";
    /**
     * Key for the epoch returned with a did; initParams reloads it at startup.
     */
    public static final String SP_KEY_DID_EPOCH = "__Did_EPOCH__";

    // API Domain
    private static String API_DOMAIN = "";

    private static final String TAG = "[MSDK]DidManager";
    // 获取did 和 account 的URL
    private static final String API_GET_DID_ACCOUNT = "/api/v3/get-did-and-aid";


    /**
     * Opened lazily by whichever preferences accessor runs first; every accessor repeats the null
     * check, so none depends on call order.
     */
    private SharedPreferences preferences;

    // 初始化account相关
    public static boolean isAccountInited = false;
    /**
     * Current account id, filled by setAIDToken from a response or from the cached ATS object; an
     * empty string means no account yet, and checkParallelResult treats it as not logged in.
     */
    private String initAccountID = "";
    /**
     * Current account token; getInitAccountToken logs only whether it is empty, and
     * loopAccountSign overwrites it with a renewed token.
     */
    private String initAccountToken = "";
    /**
     * Epoch from the latest response; it is passed to postInitDidAccount together with the id and
     * token, and it is persisted only when non-empty.
     */
    private String initAccountEpoch = "";


    /**
     * Token-signature renewal path, used only by loopAccountSign against API_DOMAIN.
     */
    private static final String API_ATS_REFRESH = "/account/v3/token/refresh";


    // 通过反射取得的 MSDKAccountManager 实例
    private static Object accountManager;

    /**
     * Time in milliseconds of the last accepted getDid call; it starts at 0, so the first call
     * always passes the 5-second throttle.
     */
    private long LAST_GET_DID = 0; // getDid 在 5000ms 内不重复请求

    /**
     * Private so that DidSingletonHolder holds the only instance.
     */
    private DidManager() {}

    /**
     * The holder class is initialised on first access, so the instance is created lazily, and
     * class-initialisation rules make it created only once.
     */
    public static DidManager getInstance() {
        return DidSingletonHolder.INSTANCE;
    }

    /**
     * Always true; callers cannot switch the did-and-account mode off through this method.
     */
    public static boolean isSupportDidAndAccount() {
        return true;
    }

    /**
     * Always true, like isSupportDidAndAccount.
     */
    public static boolean isSupportDidAccountParallel() {
        return true;
    }



    /**
     * Initialisation-on-demand holder; the instance is built when getInstance first touches this
     * class.
     */
    private static class DidSingletonHolder {
        private static DidManager INSTANCE = new DidManager();
    }

    /**
     * initHandler runs first so that mHandler exists before any parallel round; the domain is then
     * read from app config, and initParams pushes the stored did and epoch to other components.
     */
    public void init() {
        initHandler();
        API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
        initParams();

    }


    /**
     * The two advertising-id getters are called only for their effect, because their return values
     * are discarded. Then the saved epoch and the saved did are handed to ShareDeviceUtils and
     * NetworkManager, so early requests carry the old values before a new did arrives.
     */
    private void initParams() {
        ShareDeviceUtils.getInstance().GetGoogleAdId();
        ShareDeviceUtils.getInstance().GetGoogleAsId();

        ShareDeviceUtils.getInstance().setDidEpoch(getDidEpoch());
        NetworkManager.getInstance().setDid(ShareDeviceUtils.getInstance().GetDid());
    }

    /**
     * mHandler starts a parallel round whenever it receives a message; mHandler15 ends the retry
     * window. Both run on the main looper, and null means nothing is scheduled.
     */
    private Handler mHandler, mHandler15;
    /**
     * Replaced with the configured target list at the start of every round; the background thread
     * reads it by index.
     */
    public static ArrayList<ParallelTarget> parallelTargets;
    /**
     * Set to true when a round is scheduled and cleared when the attempt cap is reached or
     * completeParallelRetry runs; startParallelRetry refuses to start while it is true.
     */
    public static boolean isParallelingDidAccount = false; // 是否正在执行竞速任务
    /**
     * Rounds started since the last reset; startParallelRequestInit increments it only while no
     * result exists.
     */
    public int parallelTaskCount = 0; // 竞速任务次数累加
    /**
     * Cap on rounds, recomputed from the heartbeat interval each round and never above 3.
     */
    public int parallelTaskCountMax = 3; // 竞速任务最大次数
    /**
     * Trace id shared by every request of one retry and sent as login_traceparent, so the server
     * can group them.
     */
    public String UUID_LOGIN_TRACE = "";

    /**
     * Must run before a new retry so the count restarts and all requests of the retry share one
     * fresh trace id.
     */
    public void initParallelRequest() {
        parallelTaskCount = 0;
        UUID_LOGIN_TRACE = NetworkManager.generateTraceParent();
    }

    // 重新开启竞速任务，15秒后结束
    public void startParallelRetry() {
        // Parallel retry is skipped entirely in isNeedEncrptUsSkyStone mode, the same as getDid
        // and getDidJava.
        if (MSDKManager.getInstance().isNeedEncrptUsSkyStone) {
            return;
        }
        // Reset so that checkParallelResult records the local-cache success event again if a
        // cached ATS satisfies this retry.
        isAccountInited = false;
        // If a cached or earlier result already exists, the retry ends at once, and the current
        // did, id and token are posted without any request.
        if (checkParallelResult()) { // 再检测一遍结果
            completeParallelRetry(MSDKManager.getInstance().getDid(), getInitAccountID(), getInitAccountToken());
            return;
        }
        // Prevents a second chain of heartbeat rounds while one is running; the running chain ends
        // through the cap or through completion.
        if (isParallelingDidAccount) {
            BaseUtil.MSDKLogD(TAG, "DidAccount竞速循环任务正在进行中!");
            return;
        }
        BaseUtil.MSDKLogD(TAG, "DidAccount竞速循环任务Retry开启!");
        // Redundant with initParallelRequest, but it keeps the reset explicit before the handlers
        // are rebuilt.
        parallelTaskCount = 0; // 重试时，计数从0开始
        initParallelRequest(); // Trace 需要新的值
        // The timeout handler is created before the first round so that the 15-second message
        // below has a receiver. If startParallelRequestInit returns early because no config
        // exists, the timeout still fires and completes the retry with whatever values exist.
        initHandlerRetry();
        startParallelRequestInit();
        if (null != mHandler15) {
            // After 15000 ms, completeParallelRetry runs unless a success already removed this
            // message through clearHandlerRetry.
            mHandler15.sendEmptyMessageDelayed(0, 15 * 1000);
        }
    }

    /**
     * The did is requested at most once per 5 seconds. For example, a call at t=0 is sent, a call
     * at t=3000 is rejected, and a call at t=5000 is sent because 5000 < 5000 is false.
     */
    public void getDid() {
        Log.d(TAG, "isNeedEncrptUsSkyStone = " + MSDKManager.getInstance().isNeedUsSkyStone());
        if (MSDKManager.getInstance().isNeedEncrptUsSkyStone) {
            return;
        }
        if ((System.currentTimeMillis() - LAST_GET_DID) < 1000 * 5) {
            // 5s以内直接被弹回
            BaseUtil.MSDKLogD(TAG, "local rejected");
            return;
        }
        // The timestamp is updated before the request, so even a failed request blocks further
        // calls for 5 seconds.
        LAST_GET_DID = System.currentTimeMillis();
        getDidNormal();
    }

    /**
     * No throttle here; the endpoint is chosen by MSDKManager.isInitDidAccount, which selects the
     * did-plus-account request instead of the did-only one.
     */
    public void getDidJava() {
        if (MSDKManager.getInstance().isNeedEncrptUsSkyStone) {
            return;
        }
        if (MSDKManager.getInstance().isInitDidAccount) {
            getDidAccount();
        } else {
            getDidNormal();
        }
    }

    /**
     * Fallback entry that goes to the configured IP host instead of the domain, with the same
     * account-or-not choice as getDidJava.
     */
    public void getDidFromIP() {
        if (MSDKManager.getInstance().isInitDidAccount) {
            getDidAccountFromIP();
        } else {
            getDidFromIPNormal();
        }
    }

    /**
     * Sends device parameters to the did endpoint on API_DOMAIN. On success it saves the did and
     * epoch and notifies native code; on failure it only notifies and logs.
     */
    public void getDidNormal() {
        BaseUtil.MSDKLogD(TAG, "start request getDidNormal");
        MSDKTrace.getInstance().startTrace("MSDKGetDID");
        // The domain can still be empty if init ran before config was ready, so it is read again
        // here; the request is abandoned only if the value read is empty.
        if (TextUtils.isEmpty(API_DOMAIN)) {
            XLogger.w(new CustomLog(CustomLog.CL_GET_DID_ERR,
                    "API domain is empty"));
            try {
                API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
                BaseUtil.MSDKLogD(TAG, "API_DOMAIN: " + API_DOMAIN);
                if (TextUtils.isEmpty(API_DOMAIN)) {
                    return;
                }
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "API_DOMAIN Exception: " + e);
            }
            if (!TextUtils.isEmpty(API_DOMAIN)) {
                XLogger.w(new CustomLog(CustomLog.CL_GET_DID_ERR,
                        "API domain is reloaded"));
            }
        }
        // Copied into a final local so that the request uses the domain as it was at this point.
        final String mUrl = API_DOMAIN;
        NetworkManager.getInstance().requestPost(generatePostParam(), mUrl,
                API_GET_DID, false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: " + msg + data);
                JSONObject jsonObject = null;
                try {
                    // JSONObject.getString throws when a key is missing, so a response without did
                    // or epoch jumps to the catch, and nothing is saved or sent to native code.
                    jsonObject = new JSONObject(data);
                    String jsonData = jsonObject.getString("did");
                    // epoch
                    initAccountEpoch = jsonObject.getString("epoch");
                    if (!TextUtils.isEmpty(jsonData)) {
                        // Order matters: NetworkManager gets the new did before it is persisted,
                        // native code is notified after saveLocalDid, and the epoch is stored
                        // last. An empty did skips all four steps, but the trace is still ended as
                        // a success.
                        NetworkManager.getInstance().setDid(jsonData);
                        saveLocalDid(jsonData);
                        nativeOnGetDid();
                        setDidEpoch(initAccountEpoch);
                    }
                    MSDKTrace.getInstance().endTrace("MSDKGetDID", true);
                    XLogger.d("get_did", "success:" + jsonData, traceParent);
                    DAInitEventConst.trackDAInitDID(DAInitEventConst.DA_ID_FROM_DID_NETWORK, DAInitEventConst.RESULT_SUCCESS, "");//did
                } catch (Throwable e) {
                    XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                            "failed:" + e), traceParent);
                    DAInitEventConst.trackDAInitDID(DAInitEventConst.DA_ID_FROM_DID_NETWORK, DAInitEventConst.RESULT_FAILED, e.getMessage());
                }

            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                // Native code is notified even on failure so it can continue with whatever did it
                // already holds.
                nativeOnGetDid();
                MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, msg);
                XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                        "failed:" + msg), traceParent);
                DAInitEventConst.trackDAInitDID(DAInitEventConst.DA_ID_FROM_DID_NETWORK, DAInitEventConst.RESULT_FAILED, msg);

            }
        });
    }
    public void getDidFromIPNormal() {
        // Returns without a request unless the domain-IP config is valid, so callers cannot tell a
        // skipped request from one that is still pending.
        if (!AppConfigManager.getDomainIPConfig().isValid()) {
            XLogger.d("get_did", "ipDomain read failed!");
            return;
        }
        BaseUtil.MSDKLogD(TAG, "getDidFromIPNormal start");

        XLogger.d("get_did", "start request getDid from ip");

        IPHost ip = NetworkManager.getInstance().getIPHostForDomain();
        // The URL is plain http with the raw IP; the host name from IPHost is passed separately to
        // requestPostForIP.
        String url = "http://" + ip.ip;

        BaseUtil.MSDKLogD(TAG, "start request getDid from ip:" + ip.toString());

        NetworkManager.getInstance().requestPostForIP(generatePostParam(), url,
                API_GET_DID, ip.host, false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                // Success handling matches getDidNormal, but no MSDK_CURL_ERROR attribution event
                // is sent on failure for the IP path.
                BaseUtil.MSDKLogD(TAG, "onSuccess: requestPostForIP " + msg + data);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(data);
                    String jsonData = jsonObject.getString("did");
                    // epoch
                    initAccountEpoch = jsonObject.getString("epoch");

                    if (!TextUtils.isEmpty(jsonData)) {
                        NetworkManager.getInstance().setDid(jsonData);
                        saveLocalDid(jsonData);
                        nativeOnGetDid();
                        setDidEpoch(initAccountEpoch);
                    }
                    MSDKTrace.getInstance().endTrace("MSDKGetDID", true);
                    XLogger.d("get_did", "success from ipDomain:" + jsonData, traceParent);
                    DAInitEventConst.trackDAInitDID(DAInitEventConst.DA_ID_FROM_DID_NETWORK, DAInitEventConst.RESULT_SUCCESS, "");//did
                } catch (Throwable e) {
                    XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                            "failed from ipDomain:" + e), traceParent);
                    DAInitEventConst.trackDAInitDID(DAInitEventConst.DA_ID_FROM_DID_NETWORK, DAInitEventConst.RESULT_FAILED, e.getMessage());
                }

            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                nativeOnGetDid();
                XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                        "failed:" + msg), traceParent);
                DAInitEventConst.trackDAInitDID(DAInitEventConst.DA_ID_FROM_DID_NETWORK, DAInitEventConst.RESULT_FAILED, msg);

            }
        });
    }


    /**
     * Account form of getDidNormal: it posts the did and account parameters and expects
     * account_id, id_token and epoch in the response together with the did.
     */
    public void getDidAccount() {
        BaseUtil.MSDKLogD(TAG, "start request getDidAndAccount");
        // Same domain reload as in getDidNormal; an empty result abandons the request.
        if (TextUtils.isEmpty(API_DOMAIN)) {
            XLogger.w(new CustomLog(CustomLog.CL_GET_DID_ERR,
                    "API domain is empty"));
            try {
                API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
                BaseUtil.MSDKLogD(TAG, "API_DOMAIN: " + API_DOMAIN);
                if (TextUtils.isEmpty(API_DOMAIN)) {
                    return;
                }
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "API_DOMAIN Exception: " + e);
            }
            if (!TextUtils.isEmpty(API_DOMAIN)) {
                XLogger.w(new CustomLog(CustomLog.CL_GET_DID_ERR,
                        "API domain is reloaded"));
            }
        }
        final String mUrl = API_DOMAIN;
        NetworkManager.getInstance().requestPost(generatePostParamAndAccount(),
                mUrl, API_GET_DID_ACCOUNT, false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: " + msg + data);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(data);
                    // A missing account_id or id_token throws before postInitDidAccount, so the
                    // account is only reported to MSDKManager when all fields are present.
                    String jsonData = jsonObject.getString("did");
                    // 保存值到本地
                    setAIDToken(jsonObject.getString("account_id"), jsonObject.getString("id_token"));
                    // epoch
                    initAccountEpoch = jsonObject.getString("epoch");
                    // setAIDToken must run before this call because postInitDidAccount reads the
                    // fields it has just set. The account is posted before the did is saved, and
                    // it is posted even when the did is empty.
                    MSDKManager.getInstance().postInitDidAccount(initAccountID, initAccountToken, initAccountEpoch);
                    if (!TextUtils.isEmpty(jsonData)) {
                        NetworkManager.getInstance().setDid(jsonData);
                        saveLocalDid(jsonData);
                        nativeOnGetDid();
                        setDidEpoch(initAccountEpoch);
                    }
                    MSDKTrace.getInstance().endTrace("MSDKGetDID", true);
                    XLogger.d("get_did", "success:" + jsonData, traceParent);
                    DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_SUCCESS, "");//did&account
                } catch (Throwable e) {
                    XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                            "failed:" + e), traceParent);
                    DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_FAILED, "");
                }

            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                // Native code is notified on failure; the account fields keep their earlier
                // values.
                nativeOnGetDid();
                MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, msg);
                XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                        "failed:" + msg), traceParent);
                DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_FAILED, "");
            }
        });
    }

    public void getDidAccountFromIP() {
        // IP-host version of getDidAccount; it is skipped when the domain-IP config is invalid.
        if (!AppConfigManager.getDomainIPConfig().isValid()) {
            XLogger.d("get_did", "ipDomain read failed!");
            return;
        }
        BaseUtil.MSDKLogD(TAG, "getDidAccountFromIP start");
        XLogger.d("get_did", "start request getDid from ip");

        IPHost ip = NetworkManager.getInstance().getIPHostForDomain();
        // Plain http to the raw IP, with ip.host passed as a separate argument, the same as
        // getDidFromIPNormal.
        String url = "http://" + ip.ip;

        BaseUtil.MSDKLogD(TAG, "start request getDid from ip:" + ip.toString());
        NetworkManager.getInstance().requestPostForIP(generatePostParamAndAccount(), url,
                API_GET_DID_ACCOUNT,ip.host, false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: requestPostForIP " + msg + data);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(data);
                    String jsonData = jsonObject.getString("did");
                    // 保存值到本地
                    setAIDToken(jsonObject.getString("account_id"), jsonObject.getString("id_token"));
                    // epoch
                    initAccountEpoch = jsonObject.getString("epoch");
                    // Same order as getDidAccount: the account is stored and posted first, then
                    // the did is saved.
                    MSDKManager.getInstance().postInitDidAccount(initAccountID, initAccountToken, initAccountEpoch);
                    if (!TextUtils.isEmpty(jsonData)) {
                        NetworkManager.getInstance().setDid(jsonData);
                        saveLocalDid(jsonData);
                        nativeOnGetDid();
                        setDidEpoch(initAccountEpoch);
                    }
                    MSDKTrace.getInstance().endTrace("MSDKGetDID", true);
                    XLogger.d("get_did", "success from ipDomain:" + jsonData, traceParent);
                    DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_SUCCESS, "");//did&account
                } catch (Throwable e) {
                    XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                            "failed from ipDomain:" + e), traceParent);
                    DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_FAILED, "");
                }

            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                nativeOnGetDid();
                XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                        "failed:" + msg), traceParent);
                // Unlike the domain variant, the failure record carries the code and the message.
                DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_FAILED, "code=" + code + " errorMessage=" + msg);
            }
        });
    }


    /**
     * Sends the device parameters to the upload endpoint. A returned did only updates
     * NetworkManager and records the device fingerprint; it is not persisted through saveLocalDid
     * here.
     */
    public void uploadDid() {
        XLogger.d("upload_did", "start request upload did");
        MSDKTrace.getInstance().startTrace("MSDKUpdateDID");
        // API_DOMAIN is used as it is, without the empty-domain reload that the get methods
        // perform.
        NetworkManager.getInstance().requestPost(generatePostParam(),
                API_DOMAIN, API_UPLOAD_DID, false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: uploadDid" + data);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(data);
                    String jsonData = jsonObject.getString("did");
                    // The device-info string is written only when a non-empty did comes back, so
                    // getDidDeviceInfo reflects the identifiers sent with the last successful
                    // upload.
                    if (!TextUtils.isEmpty(jsonData)) {
                        NetworkManager.getInstance().setDid(jsonData);
                        // 保存deviceInfo
                        setDidDeviceInfo();
                    }
                    MSDKTrace.getInstance().endTrace("MSDKUpdateDID", true);
                    XLogger.d("upload_did", "success:" + jsonData, traceParent);
                } catch (Throwable e) {
                    // A parse failure ends the MSDKUpdateDID trace as failed, the same as a
                    // network failure.
                    XLogger.e("upload_did", "failed:" + e);
                    MSDKTrace.getInstance().endTrace("MSDKUpdateDID", false);
                }

            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, msg);
                MSDKTrace.getInstance().endTrace("MSDKUpdateDID", false);

                XLogger.e("upload_did", "failed:meg:" + msg + " reqId:" + reqId, traceParent);
            }
        });
    }

    /**
     * Builds one string from the advertising ids, the DRM id and the Android id with no separator
     * and stores it under SP_KEY_DID_DEVICE_INFO; any failure, such as a missing context, is
     * swallowed.
     */
    private void setDidDeviceInfo() {
        Context context;
        try {
            context = BaseUtil.getContext();
            if (null == preferences) {
                preferences = context.getSharedPreferences(MSDK_DID_DEVICE_INFO, context.MODE_PRIVATE);
            }
            String deviceInfo = ShareDeviceUtils.getInstance().GetGoogleAdId() + ShareDeviceUtils.getInstance().GetGoogleAsId()
                    + ShareDeviceUtils.getInstance().GetDrmId() + ShareDeviceUtils.getInstance().GetAndroidId();
            BaseUtil.MSDKLogD(TAG, deviceInfo);
            preferences.edit().putString(SP_KEY_DID_DEVICE_INFO, deviceInfo).apply();
        } catch (Throwable e) {
            // do nothing
        }

    }

    /**
     * Returns the stored device-info string, or an empty string when nothing was stored or reading
     * failed.
     */
    public String getDidDeviceInfo() {
        Context context;
        String info = "";
        try {
            context = BaseUtil.getContext();
            if (null == preferences) {
                preferences = context.getSharedPreferences(MSDK_DID_DEVICE_INFO, context.MODE_PRIVATE);
            }
            info = preferences.getString(SP_KEY_DID_DEVICE_INFO, "");
        } catch (Throwable e) {
            // do nothing
        }
        return info;
    }

    /**
     * An empty epoch is ignored, so a previously saved value survives a response without a usable
     * epoch.
     */
    private void setDidEpoch(String epoch) {
        try {
            if (TextUtils.isEmpty(epoch)) {
                return;
            }
            Context context = BaseUtil.getContext();

            if (null == preferences) {
                preferences = context.getSharedPreferences(MSDK_DID_DEVICE_INFO, context.MODE_PRIVATE);
            }

            // The value is written to preferences and also to ShareDeviceUtils, whose copy is sent
            // as "epoch" in account requests.
            preferences.edit().putString(SP_KEY_DID_EPOCH, epoch).apply();
            ShareDeviceUtils.getInstance().setDidEpoch(epoch);
            BaseUtil.MSDKLogD(TAG, "setDidEpoch:" + epoch);
        } catch (Throwable e) {
            // do nothing
        }
    }

    /**
     * Returns the persisted epoch, or an empty string if none was saved or the context is
     * unavailable; initParams uses this to seed ShareDeviceUtils at startup.
     */
    public String getDidEpoch() {
        try {
            Context context = BaseUtil.getContext();
            if (null == preferences) {
                preferences = context.getSharedPreferences(MSDK_DID_DEVICE_INFO, context.MODE_PRIVATE);
            }

            String epoch = preferences.getString(SP_KEY_DID_EPOCH, "");
            BaseUtil.MSDKLogD(TAG, "getDidEpoch:" + epoch);
            return epoch;
        } catch (Throwable e) {
            // do nothing
        }
        return "";
    }



    /**
     * Device description shared by the did and upload requests; a new map is built for each call,
     * so values reflect the device at call time.
     */
    private Map<String, Object> generatePostParam() {
        Map<String, Object> builder = new HashMap<>();
        builder.put("system_language", ShareDeviceUtils.getInstance().GetSystemLanguage());
        builder.put("system_disk", ShareDeviceUtils.getInstance().GetSystemDisk());
        builder.put("system_memory", ShareDeviceUtils.getInstance().GetSystemMemory());
        builder.put("screen_height", ShareDeviceUtils.getInstance().GetScreenHeight());
        builder.put("screen_width", ShareDeviceUtils.getInstance().GetScreenWidth());
        builder.put("cpu_type", ShareDeviceUtils.getInstance().GetCpuType());
        builder.put("cpu_cores", ShareDeviceUtils.getInstance().GetCpuCores());
        builder.put("firebase_instance_id", ShareDeviceUtils.getInstance().GetFirebaseId());
        builder.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
        return builder;
    }
    /**
     * 获取DidAccount的参数
     */
    private Map<String, Object> generatePostParamAndAccount() {
        // The same nine device fields as generatePostParam, plus app, region and store ids from
        // config, the current did, the stored epoch and the account fields; the three builders
        // must be kept in step.
        Map<String, Object> builder = new HashMap<>();
        builder.put("system_language", ShareDeviceUtils.getInstance().GetSystemLanguage());
        builder.put("system_disk", ShareDeviceUtils.getInstance().GetSystemDisk());
        builder.put("system_memory", ShareDeviceUtils.getInstance().GetSystemMemory());
        builder.put("screen_height", ShareDeviceUtils.getInstance().GetScreenHeight());
        builder.put("screen_width", ShareDeviceUtils.getInstance().GetScreenWidth());
        builder.put("cpu_type", ShareDeviceUtils.getInstance().GetCpuType());
        builder.put("cpu_cores", ShareDeviceUtils.getInstance().GetCpuCores());
        builder.put("firebase_instance_id", ShareDeviceUtils.getInstance().GetFirebaseId());
        builder.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());

        builder.put("app_id", AppConfigManager.getAppConfig("app_id"));
        builder.put("region_id", AppConfigManager.getAppConfig("region_id"));
        builder.put("store_id", AppConfigManager.getAppConfig("store_id"));
        builder.put("did", NetworkManager.getInstance().getDid());

        //epoch
        builder.put("epoch", ShareDeviceUtils.getInstance().getDidEpoch());
        // The account keys sit inside a try, so an exception while reading the ATS object drops
        // only id_token_sign, and account_id and id_token are already in the map.
        try {
            builder.put("account_id", getInitAccountID());
            builder.put("id_token", getInitAccountToken());
            // The signature is added only when the ATS config is valid, so servers without that
            // config never receive id_token_sign.
            if (AppConfigManager.isATSValid()) {
                builder.put("id_token_sign", ShareDeviceUtils.getInstance().getATSObject().getAccountTokenSign());
            }
        } catch (Exception e) {
            // do nothing
        }
        return builder;
    }

    /**
     * 竞速请求的参数，额外带上
     *  "login_traceparent":"traceparent generated"
     */
    private Map<String, Object> generatePostParamAndAccount(String traceParent) {
        // Same content as the account builder without arguments, plus login_traceparent, so every
        // request of one parallel retry carries the same trace id.
        Map<String, Object> builder = new HashMap<>();
        builder.put("system_language", ShareDeviceUtils.getInstance().GetSystemLanguage());
        builder.put("system_disk", ShareDeviceUtils.getInstance().GetSystemDisk());
        builder.put("system_memory", ShareDeviceUtils.getInstance().GetSystemMemory());
        builder.put("screen_height", ShareDeviceUtils.getInstance().GetScreenHeight());
        builder.put("screen_width", ShareDeviceUtils.getInstance().GetScreenWidth());
        builder.put("cpu_type", ShareDeviceUtils.getInstance().GetCpuType());
        builder.put("cpu_cores", ShareDeviceUtils.getInstance().GetCpuCores());
        builder.put("firebase_instance_id", ShareDeviceUtils.getInstance().GetFirebaseId());
        builder.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
        builder.put("app_id", AppConfigManager.getAppConfig("app_id"));
        builder.put("region_id", AppConfigManager.getAppConfig("region_id"));
        builder.put("store_id", AppConfigManager.getAppConfig("store_id"));
        builder.put("did", NetworkManager.getInstance().getDid());
        //epoch
        builder.put("epoch", ShareDeviceUtils.getInstance().getDidEpoch());
        //trace_parent
        builder.put("login_traceparent", traceParent);
        // As in the other account builder, a failure here leaves out only the later keys and the
        // map is still returned.
        try {
            builder.put("account_id", getInitAccountID());
            builder.put("id_token", getInitAccountToken());
            if (AppConfigManager.isATSValid()) {
                builder.put("id_token_sign", ShareDeviceUtils.getInstance().getATSObject().getAccountTokenSign());
            }
        } catch (Exception e) {
            // do nothing
        }
        return builder;
    }

    public String getInitAccountID() {
        // The id is logged in full, but getInitAccountToken logs only whether the token is empty.
        Log.d("MSDKManager", "initAccountID:" + initAccountID);
        return initAccountID;
    }

    public String getInitAccountToken() {
        // Masks the token in logs as "***" unless it is empty.
        Log.d("MSDKManager", "initAccountToken:" + (TextUtils.isEmpty(initAccountToken) ? "empty" : "***"));
        return initAccountToken;
    }

    /**
     * Native hook called after a did attempt, on success and on failure alike.
     */
    private native void nativeOnGetDid();

    /**
     * Native hook that receives the new did before ShareDeviceUtils stores it.
     */
    private native void nativeOnGetDidCallback(String did);

    private native void nativeOnUploadDidCallback(String did);

    /**
     * Always true; it checks nothing.
     */
    public boolean isAccountTokenValid() {
        return true;
    }

    /**
     * Always true; it checks nothing.
     */
    public boolean isAccountTokenNeedExpireTime() {
        return true;
    }


    public void saveLocalDid(final String did) {
        // An empty did is logged and dropped, so a stored did is never replaced by an empty one
        // through this method.
        if (!TextUtils.isEmpty(did)) {
            //JNI
            nativeOnGetDidCallback(did);
            ShareDeviceUtils.getInstance().SaveDid(did);
        } else {
            Log.e(TAG, "saveLocalDid error: did is empty");
        }
        return;
    }

    /*
    竞速START
     */
    public void startParallelRequestInit() {
        // Without a parallel-request config no round runs and isParallelingDidAccount is left
        // unchanged.
        if (AppConfigManager.getParallelRequestConfig() == null) {
            return;
        }
        // Rounds are counted only while no result exists. With the cap at 3, rounds 1, 2 and 3
        // run, and the fourth call clears isParallelingDidAccount and stops rescheduling.
        if (!checkParallelResult()) {
            parallelTaskCount++;
            if (parallelTaskCount > parallelTaskCountMax) {
                BaseUtil.MSDKLogD(TAG, "已达到最大竞速任务次数：" + parallelTaskCountMax);
                isParallelingDidAccount = false; // 暂停循环
                return;
            } else {
                BaseUtil.MSDKLogD(TAG, "开启竞速任务 第 " + parallelTaskCount + " 次");
            }
        }
        // The heartbeat interval sets both the delay before the next round and the cap.
        int mParallelHeartBeatTime = AppConfigManager.getParallelRequestConfig().getParallelHeartBeatTime();
        // 按心跳间隔计算15秒内的次数
        try {
            // The cap is the number of heartbeats in 15 seconds plus one, capped at 3. For
            // example, 5000 ms gives 15000/5000+1 = 4, capped to 3, and 10000 ms gives 2. A zero
            // interval throws ArithmeticException and the catch sets 3. The new cap applies from
            // the next round's check.
            int calc = 15000 / mParallelHeartBeatTime + 1;
            parallelTaskCountMax = calc;
            if (parallelTaskCountMax > 3) {
                parallelTaskCountMax = 3; // 最多三次
            }
        } catch (Exception e) {
            parallelTaskCountMax = 3;
        }
        BaseUtil.MSDKLogD(TAG, "计算最大竞速次数:" + parallelTaskCountMax);
        // clearHandler nulls mHandler after a success or completion, so it is rebuilt here before
        // a round is scheduled.
        if (null == mHandler) {
            initHandler();
        }
        isParallelingDidAccount = true;
        // The delayed message calls this method again, so rounds repeat at each heartbeat until
        // the cap is reached or a success clears mHandler.
        mHandler.sendEmptyMessageDelayed(0, mParallelHeartBeatTime);
        BaseUtil.MSDKLogD(TAG, "startParallelRequestInit 竞速登录任务开启：" + UUID_LOGIN_TRACE);

        // Pause between targets within one round, read fresh from config for each round.
        final int mIntervalTime = AppConfigManager.getParallelRequestConfig().getParallelIntervalTime();
        parallelTargets = AppConfigManager.getParallelRequestConfig().getParallelTargets();
        BaseUtil.MSDKLogD(TAG, "parallelTargets size = " + parallelTargets.size() +
                " IntervalTime = " + mIntervalTime);
        // 用新的线程来执行请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Targets are tried in list order on a separate thread so that sleeping does
                    // not block the main looper. Requests are asynchronous, so the check after
                    // each send mainly sees results from earlier targets, and the loop stops as
                    // soon as one has succeeded.
                    int size = parallelTargets.size();
                    for (int i = 0; i < size; i++) {
                        DidManager.this.getDidAccountByParallel(parallelTargets.get(i), UUID_LOGIN_TRACE);
                        if (DidManager.this.checkParallelResult()) {
                            BaseUtil.MSDKLogD(TAG, "竞速成功，线程提前结束");
                            return;
                        } else {
                            BaseUtil.MSDKLogD(TAG, "Parallel Request 等待毫秒: " + mIntervalTime);
                            // An interrupt or any other exception ends this round's loop; it is
                            // logged, and the next heartbeat still starts a new round.
                            Thread.sleep(mIntervalTime);
                        }
                    }
                    BaseUtil.MSDKLogD(TAG, "竞速结束，线程正常结束");
                } catch (Exception e) {
                    BaseUtil.MSDKLogD(TAG, "Parallel Request e: " + e.toString());
                }
            }
        }).start();
    }

    // 处理竞速结果返回
    public boolean checkParallelResult() {
        // ATS
        ATSConfig atsConfig = AppConfigManager.getATSConfig();
        // Two ways count as success. One is a valid cached ATS object, whose id and token are
        // loaded into the fields. The other is a non-empty did, account id and token. Both cancel
        // the heartbeat handler. The cached path also re-posts the account to MSDKManager on every
        // call, so this check has side effects.
        if (atsConfig != null && atsConfig.isValid()) {
            BaseUtil.MSDKLogD(TAG, atsConfig.toString());
            AccountTokenSign ats = ShareDeviceUtils.getInstance().getATSObject();
            if (null != ats && ats.isValidLite()) {
                BaseUtil.MSDKLogD(TAG, "有缓存:" + ats);
                setAIDToken(ats.getAccountID(), ats.getAccountToken());
                clearHandler();
                MSDKManager.getInstance().postInitDidAccount(initAccountID, initAccountToken, initAccountEpoch);
                // The local-cache success event is recorded only while isAccountInited is false;
                // startParallelRetry resets that flag.
                if (!isAccountInited) {
                    DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_LOCAL, DAInitEventConst.RESULT_SUCCESS, "");
                }
                BaseUtil.MSDKLogD(TAG, "直接返回CP缓存结果");
                return true;
            }
        }

        // Only the heartbeat is cancelled on this path; the 15-second handler stays scheduled
        // until completeParallelRetry clears it.
        if (!TextUtils.isEmpty(MSDKManager.getInstance().getDid()) &&
                !TextUtils.isEmpty(getInitAccountID()) && !TextUtils.isEmpty(getInitAccountToken())) {
            BaseUtil.MSDKLogD(TAG, "checkParallelResult is true,登录成功，结束竞速任务!");
            clearHandler();
            return true;
        }
        return false;
    }

    //请求竞速
    public void getDidAccountByParallel(ParallelTarget requestPlatform, String traceParent) {
        // If an earlier target already succeeded, this target is skipped, which limits duplicate
        // requests within one round.
        if (checkParallelResult()) { // 本次请求还没开始，前一次已经成功了，直接返回
            return;
        }

        BaseUtil.MSDKLogD(TAG, " 竞速:" + "getDidAccountByParallel" +
                requestPlatform + ",login_traceparent:" + traceParent);

        if (null == requestPlatform) {
            return;
        }

        // IPv6 targets are accepted but send nothing, so they use up only the interval time of the
        // round.
        if (requestPlatform.isIPV6()) {
            // IPv6 目标不发请求
        } else {
            if (requestPlatform.isDomain()) {
                // For domain targets a randomly chosen address from the target is the base URL,
                // and the request goes through requestPost just as with API_DOMAIN.
                final String mUrl = requestPlatform.getRandomIP();
                NetworkManager.getInstance().requestPost(generatePostParamAndAccount(traceParent), mUrl,
                        API_GET_DID_ACCOUNT, false, new Callback() {
                    @Override
                    public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onSuccess: " + msg + data);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(data);
                            String jsonData = jsonObject.getString("did");
                            // 保存值到本地
                            setAIDToken(jsonObject.getString("account_id"), jsonObject.getString("id_token"));
                            // epoch
                            initAccountEpoch = jsonObject.getString("epoch");
                            // The account is posted first; completeParallelRetry then ends the
                            // retry and cancels both handlers before the did is saved. It passes
                            // the did from the response even when that did is empty.
                            MSDKManager.getInstance().postInitDidAccount(initAccountID, initAccountToken, initAccountEpoch);
                            completeParallelRetry(jsonData, initAccountID, initAccountToken);
                            if (!TextUtils.isEmpty(jsonData)) {
                                NetworkManager.getInstance().setDid(jsonData);
                                saveLocalDid(jsonData);
                                nativeOnGetDid();
                                setDidEpoch(initAccountEpoch);
                            }
                            //ats 没用zai的话会有报错，这里判断下
                            try {
                                // id_token_sign and expire_time are optional: when either is
                                // missing, only the ATS cache write is skipped, and the account
                                // and did stay saved.
                                String id_token_sign = jsonObject.getString("id_token_sign");
                                int expire_time = jsonObject.getInt("expire_time");
                                // 保存ATS
                                AccountTokenSign sign = new AccountTokenSign(initAccountID,
                                        initAccountToken, id_token_sign, expire_time);
                                // The saved ATS object is what checkParallelResult reads, so a
                                // later retry can finish from the cache without any request.
                                ShareDeviceUtils.getInstance().saveATSJson(sign);
                            } catch (Exception e) {
                                //do nothing
                            }
                            DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_SUCCESS, "");
                            XLogger.d("get_did", "success:did=" + jsonData + " aid=" + initAccountID, traceParent);
                        } catch (Throwable e) {
                            XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                                    "failed:" + e), traceParent);
                            DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_FAILED, "");
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg, String reqId, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                        nativeOnGetDid();
                        XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                                "failed:" + msg), traceParent);
                        DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_FAILED, "code=" + code + " errorMsg=" + msg);
                    }
                });
            } else if (requestPlatform.isIPV4()) {
                // IPv4 targets are called over plain http at a random IP, and paralletHost is
                // passed separately to requestPostForIP.
                String url = "http://" + requestPlatform.getRandomIP();
                String host = requestPlatform.paralletHost;
                NetworkManager.getInstance().requestPostForIP(generatePostParamAndAccount(traceParent), url,
                        API_GET_DID_ACCOUNT,host, false, new Callback() {
                    @Override
                    public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onSuccess: requestPostForIP " + msg + data);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(data);
                            String jsonData = jsonObject.getString("did");
                            // 保存值到本地
                            setAIDToken(jsonObject.getString("account_id"), jsonObject.getString("id_token"));
                            // epoch
                            initAccountEpoch = jsonObject.getString("epoch");
                            // Same order as the domain branch, but this branch does not save an
                            // ATS object and it ends the MSDKGetDID trace.
                            MSDKManager.getInstance().postInitDidAccount(initAccountID, initAccountToken, initAccountEpoch);
                            completeParallelRetry(jsonData, initAccountID, initAccountToken);
                            if (!TextUtils.isEmpty(jsonData)) {
                                NetworkManager.getInstance().setDid(jsonData);
                                saveLocalDid(jsonData);
                                nativeOnGetDid();
                                setDidEpoch(initAccountEpoch);
                            }
                            MSDKTrace.getInstance().endTrace("MSDKGetDID", true);
                            DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_SUCCESS, "");
                            XLogger.d("get_did", "success from ipDomain:" + jsonData, traceParent);
                        } catch (Throwable e) {
                            XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                                    "failed from ipDomain:" + e), traceParent);
                            DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_FAILED, "");
                        }

                    }

                    @Override
                    public void onFailed(int code, String msg, String reqId, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                        // A failed target only logs and notifies native code; the round continues
                        // with the next target after the interval.
                        nativeOnGetDid();
                        XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR,
                                "failed:" + msg), traceParent);
                        DAInitEventConst.trackDAInitDidAndAccount(DAInitEventConst.DA_ID_FROM_DID_AND_ACCOUNT_NETWORK, DAInitEventConst.RESULT_FAILED, "code=" + code + " errorMsg=" + msg);
                    }
                });
            }
        }
    }

    public void initHandler() {
        // Any message on this handler starts a new round; it runs on the main looper, but the
        // requests of each round go out on a background thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                startParallelRequestInit();
            }
        };
    }

    // 到时后结束竞速任务
    public void initHandlerRetry() {
        // The 15-second timeout completes the retry with whatever did, id and token exist at that
        // moment, and they may be empty.
        mHandler15 = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                completeParallelRetry(MSDKManager.getInstance().getDid(), getInitAccountID(), getInitAccountToken());
            }
        };
    }

    public void clearHandlerRetry() {
        if (null != mHandler15) {
            // Removing pending messages and nulling the field stops a scheduled timeout from
            // calling completeParallelRetry a second time.
            mHandler15.removeCallbacksAndMessages(null);
            mHandler15 = null;
        }
    }

    public void clearHandler() {
        if (null != mHandler) {
            // Nulling the field makes startParallelRequestInit build a new heartbeat handler the
            // next time a round is requested.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    public void completeParallelRetry(String did, String aid, String token) {
        // Clears the running flag and cancels both handlers before posting, so no further round or
        // timeout follows. It can still be called more than once per retry, for example from a
        // late response, and each call posts again.
        isParallelingDidAccount = false;
        clearHandlerRetry();
        clearHandler();
        MSDKManager.getInstance().postDidAccount(did, aid, token);
        BaseUtil.MSDKLogD(TAG, "竞速任务结束~！");
    }

    /*
    清除缓存的Account和Token
     */
    public void clearLocalCacheAccount() {
        BaseUtil.MSDKLogD(TAG, "clearLocalCacheAccount");
        // Clears only the account and token stored in ShareDeviceUtils; initAccountID and
        // initAccountToken in this instance keep their values.
        ShareDeviceUtils.getInstance().clearAccountAndToken();
    }

    /*
    账号循环更新Sign
     */
    public void loopAccountSign() {
        // Without a valid ATS object there is nothing to renew; ATSConfig.isNeedRefresh then
        // decides from the stored token time whether renewal is due.
        if (!ShareDeviceUtils.getInstance().checkATSValid()) {
            BaseUtil.MSDKLogD(TAG, "loopAccountSign  ATS is not valid!");
            return;
        }
        try {
            // A missing ATS config or ATS object throws here, and the outer catch swallows it, so
            // no request is sent.
            if (AppConfigManager.getATSConfig()
                    .isNeedRefresh(ShareDeviceUtils.getInstance().getATSObject().getAccountTokenTime())) {
                BaseUtil.MSDKLogD(TAG, "loopAccountSign start...");
                NetworkManager.getInstance().requestPost(generatePostParamAndAccount(), API_DOMAIN,
                        API_ATS_REFRESH, false, new Callback() {
                    @Override
                    public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onSuccess: " + msg + data);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            String id_token_sign = jsonObject.getString("id_token_sign");
                            // An empty id_token_sign in the response means no renewal is needed,
                            // and the stored ATS object is kept.
                            if (TextUtils.isEmpty(id_token_sign)) {
                                BaseUtil.MSDKLogD(TAG, "loopAccountSign 不用续期");
                                return;
                            }
                            int expire_time = jsonObject.getInt("expire_time");
                            initAccountToken = jsonObject.getString("id_token");
                            BaseUtil.MSDKLogE(TAG, "loopAccountSign aid:" + initAccountID
                                    + " etime:" + expire_time);

                            // The renewed values are saved only when the account id, token and
                            // signature are all present.
                            if (TextUtils.isEmpty(initAccountID)
                                    || TextUtils.isEmpty(initAccountToken)
                                    || TextUtils.isEmpty(id_token_sign)) {
                                BaseUtil.MSDKLogD(TAG, "loopAccountSign 续期失败! 数据缺失");
                                return;
                            }
                            // 保存ATS
                            AccountTokenSign sign = new AccountTokenSign(initAccountID,
                                    initAccountToken, id_token_sign, expire_time);
                            // The ATS cache is written first so that checkParallelResult sees the
                            // new signature; the account module is then given the renewed token.
                            ShareDeviceUtils.getInstance().saveATSJson(sign);
                            syncAccount(initAccountID, initAccountToken);
                            BaseUtil.MSDKLogD(TAG, "loopAccountSign 续期成功!");

                        } catch (Throwable e) {
                            BaseUtil.MSDKLogE(TAG, "loopAccountSign 续期失败:" + e);
                        }
                    }

                    @Override
                    public void onFailed(int code, String error, String reqId, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onFailed: " + error);
                    }
                });
            } else {
                BaseUtil.MSDKLogD(TAG, "loopAccountSign 还没到刷新时间");
            }
        } catch (Exception e) {
            // do nothing
        }
    }


    /**
     * 通过反射把 AID 和 Token 同步给 MSDKAccountManager
     *
     * @param aid
     * @param token
     */
    public void syncAccount(String aid, String token) {
        try {
            // The account class is looked up by name, so this works without a compile-time
            // dependency. If the class is absent, ClassNotFoundException is caught and only
            // printed.
            Class c = Class.forName("com.cynorix.msdk.account.MSDKAccountManager");
            // The instance is resolved once and kept in the static accountManager. The static
            // getInstance is tried first, and a no-argument constructor is the fallback when it
            // returns null. The class argument passed to invoke is ignored, as Java reflection
            // does for static methods.
            if (null == accountManager) {
                Method method0 = c.getDeclaredMethod("getInstance");
                if (method0 != null) {
                    accountManager = method0.invoke(c);
                }
                if (accountManager == null) {
                    accountManager = c.newInstance();
                }
            }
            if (accountManager != null) {
                // Any failure in lookup or invocation is caught below, so a sync error never
                // reaches the network callback that called this method.
                Method method = c.getMethod("syncAccount", String.class, String.class);
                if (method != null) {
                    method.invoke(accountManager, aid, token);
                }
            }
        } catch (Throwable e) {
            try {
                e.printStackTrace();
            } catch (Throwable t) {
                // do nothing
            }
        }
    }


    public void setAIDToken(String aid, String token) {
        // The values are stored without checks, so empty strings replace the current id and token
        // both here and in ShareDeviceUtils.
        this.initAccountID = aid;
        this.initAccountToken = token;

        // ShareDeviceUtils receives the same values so that its copy stays equal to these fields.
        ShareDeviceUtils.getInstance().setCurrentAccountID(aid);
        ShareDeviceUtils.getInstance().setCurrentAccountToken(token);

    }

}
