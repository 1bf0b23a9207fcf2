/*
 * Keeps the current account identity and drives every account flow the game calls: device-ID
 * login, third-party sign-in, binding, unbinding, friend sync, cooldown/cancellation, reset and
 * transfer codes. Each interactive flow first records its intent in currentTokenIndex and then
 * launches a provider: the Google sign-in activity, the Facebook LoginManager, the TikTok AuthApi,
 * or a browser URL for Discord, Facebook web and Google web. The provider's answer comes back
 * through onActivityResult, the registered Facebook callback or performIntent, which read
 * currentTokenIndex to choose the matching backend request. Every outcome is turned into a JSON
 * result object and pushed to the engine through UnityBridge.UnitySendMessage, with tracking
 * events alongside. init must run first because it stores the activity, configures NetworkManager
 * and the API domain, and registers the lifecycle hooks that poll browser flows for a 15-second
 * timeout.
 */
package com.cynorix.msdk.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.cynorix.msdk.DAInitEventConst;
import com.cynorix.msdk.DidManager;
import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.UnityBridge;
import com.cynorix.msdk.account.bean.MSDKAccount;
import com.cynorix.msdk.account.bean.MSDKAccountLite;
import com.cynorix.msdk.account.bean.MSDKAccountResult;
import com.cynorix.msdk.account.bean.MSDKAccountTransferCode;
import com.cynorix.msdk.account.bean.MSDKBindingResult;
import com.cynorix.msdk.account.bean.MSDKCDStatus;
import com.cynorix.msdk.account.bean.MSDKCDStatusResult;
import com.cynorix.msdk.account.bean.MSDKInfoFriendResult;
import com.cynorix.msdk.account.bean.MSDKLoginResult;
import com.cynorix.msdk.account.bean.MSDKNormalCallbackResult;
import com.cynorix.msdk.account.bean.MSDKTransferCodeResult;
import com.cynorix.msdk.account.callback.MSDKAccountInfoCallback;
import com.cynorix.msdk.account.callback.MSDKAccountInitCallback;
import com.cynorix.msdk.account.callback.MSDKBindingCallback;
import com.cynorix.msdk.account.callback.MSDKCDStatusCallback;
import com.cynorix.msdk.account.callback.MSDKLoginCallback;
import com.cynorix.msdk.account.callback.MSDKNormalCallback;
import com.cynorix.msdk.account.request.MSDKEventConst;
import com.cynorix.msdk.account.request.MSDKNetworkConst;
import com.cynorix.msdk.account.request.MSDKParamConst;
import com.cynorix.msdk.core.bean.AccountTokenSign;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.DiscordConfig;
import com.cynorix.msdk.core.config.FacebookWebConfig;
import com.cynorix.msdk.core.config.GooglePlayWebConfig;
import com.cynorix.msdk.core.config.TikTokConfig;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.util.DeviceSystemUtil;
import com.cynorix.msdk.core.xlog.CustomLog;
import com.cynorix.msdk.core.xlog.XLogger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.tiktok.open.sdk.auth.AuthApi;
import com.tiktok.open.sdk.auth.AuthRequest;
import com.tiktok.open.sdk.auth.AuthResponse;
import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance holding the session: cached IDs and keys read lazily from
 * AppConfigManager, the in-flight flow marker, and per-provider flags for availability, web mode
 * and pending browser auth. All flows share this state, so starting a second flow before the first
 * answers redirects the first flow's callback into the second.
 */
public class MSDKAccountManager {

    public static final String TAG = "MSDKAccountManager";
    private static MSDKAccountManager instance;

    /**
     * Values for currentTokenIndex, which tells the shared provider callbacks what to do with a
     * token or code once it arrives. The values are distinct but not ordered by meaning (Kakao
     * bind is 14 while Kakao unbind is 10), so always compare against the named constants and
     * never against ranges.
     */
    private static final int GET_TOKEN_TO_DO_NULL = 0;          // 无需要动作
    private static final int GET_TOKEN_TO_LOGIN = 1;            // 通过token登录(需要处理结果)
    private static final int GET_TOKEN_TO_BINDING_GP = 2;        // 通过token绑定GP(需要处理结果)
    private static final int GET_TOKEN_TO_UNBINDING_GP = 3;        // 通过token解绑GP(需要处理结果)
    private static final int GET_TOKEN_TO_BINDING_FB = 4;        // 通过token绑定FB(需要处理结果)
    private static final int GET_TOKEN_TO_UNBINDING_FB = 5;        // 通过token解绑FB(需要处理结果)
    private static final int GET_TOKEN_TO_BINDING_TIKTOK = 6;    // 通过token绑定TikTok(需要处理结果)
    private static final int GET_TOKEN_TO_UNBINDING_TIKTOK = 7;    // 通过token解绑TikTok(需要处理结果)

    private static final int GET_TOKEN_TO_BINDING_DISCORD = 8;    // 绑定Discord(需要处理结果)
    private static final int GET_TOKEN_TO_UNBINDING_DISCORD = 9;    // 解绑Discord(需要处理结果)

    private static final int GET_TOKEN_TO_BINDING_KAKAO = 14;    // 绑定Kakao(需要处理结果)
    private static final int GET_TOKEN_TO_UNBINDING_KAKAO = 10;    // 解绑Kakao(需要处理结果)

    private static final int GET_TOKEN_TO_FRIEND_FB = 11;    // 拉取FB好友(需要处理结果)
    private static final int GET_TOKEN_TO_LOGIN_FRIENDS = 12;    // 授予好友权限登录(需要处理结果)
    private static final int GET_TOKEN_TO_BINDING_FB_FRIEDNS = 13;    // 授予好友权限绑定(需要处理结果)

    /**
     * Written just before each provider launch and read by FBProfileChanged, handleSignInResult,
     * handleAuthResponse, performIntent and the web timeout checks. None of those handlers resets
     * it, so a callback that arrives late is handled according to the flow started most recently.
     */
    private int currentTokenIndex = GET_TOKEN_TO_DO_NULL;

    /**
     * Name of the engine object that receives every result, followed by the method names on it;
     * UnitySendMessage uses these strings directly, so renaming any of them breaks delivery on the
     * receiving side.
     */
    public static String MSDK_UNITY_GB_ACCOUNT = "MSDKAccountManager";
    public static String MSDK_UNITY_METHOD_TP_LOGIN = "OnCallbackThirdPartyLogin";
    public static String MSDK_UNITY_METHOD_TP_BINDING = "OnCallbackThirdPartyBinding";
    public static String MSDK_UNITY_METHOD_ACCOUNT_INFO = "OnCallbackAccountInfo";
    public static String MSDK_UNITY_METHOD_CD_STATUS = "OnCallbackAccountCDStatus";
    public static String MSDK_UNITY_METHOD_LOGIN_WITH_DID = "OnCallbackLoginWithDid";
    public static String MSDK_UNITY_METHOD_ACCOUNT_GET_FRIENDS = "OnCallbackGetFriends";
    public static String MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS = "OnCallbackUpdateFriends";
    public static String MSDK_UNITY_METHOD_ACCOUNT_RESET = "OnCallbackAccountReset";
    public static String MSDK_UNITY_METHOD_ACCOUNT_TRANSFER_CODE_CREATE = "OnCallbackAccountTransferCodeCreate";
    public static String MSDK_UNITY_METHOD_ACCOUNT_TRANSFER_CODE_QUERY = "OnCallbackAccountTransferCodeQuery";
    public static String MSDK_UNITY_METHOD_ACCOUNT_TRANSFER_CODE_APPLY = "OnCallbackAccountTransferCodeApply";


    /**
     * Log tag shared by the provider init and auth messages, so one filter shows the progress of
     * every module's initialization.
     */
    public static final String MSDK_MODULE_INIT = "MSDK_MODULE_INIT";

    // google
    private final int RC_SIGN_IN_GP = 0x10002;
    private GoogleSignInClient mGoogleSignInClient;

    // Facebook
    private CallbackManager mFBCallbackManager;

    /**
     * Preference key in the file named by KEY_CODE_VERIFIER; initFBToken reads it (default true)
     * to detect the first run and then stores false.
     */
    public  static  String  FB_FIRST_SETUP="fb_first_setup";

    /**
     * Filled by init with the package name minus its dots, e.g. "com.demo.game" becomes
     * "comdemogame"; it prefixes the state sent to browser auth, so a Facebook web flow started at
     * 1234567 ms carries state "comdemogame_1234567".
     */
    public static  String PACKAGE_NAME="";

    /* ---------------------------- ---------------------------- ---------------------------- */
    //TikTok
    public static String CLIENT_KEY = "";
    /**
     * TikTok scope requested by authTiKTok; CLIENT_KEY and REDIRECT_URI start empty and are filled
     * from TikTokConfig by initTT, and authTiKTok refuses to launch while either is empty.
     */
    public static String SCOPE_BASIC = "user.info.basic";
    public static  String REDIRECT_URI = "";
    //记录TikTok code_verify
    public static String KEY_CODE_VERIFIER = "key_code_verifier";
    /**
     * Created anew by every authTiKTok call; performIntent ignores TikTok redirects while it is
     * null, so a redirect arriving after process restart produces no result.
     */
    private AuthApi authApi;
    /* ---------------------------- ---------------------------- ---------------------------- */

    //Discord授权地址
    public static String DISCORD_AUTH_URL = "";

    /**
     * Set by init; the web auth launches, TikTok auth, SharedPreferences access and the timeout
     * checks all require it to be non-null.
     */
    private Activity mCurrentActivity = null;
    /**
     * Cached configuration values where 0 or "" means not yet loaded; the getters below fill them
     * from AppConfigManager on first use and keep retrying while the load fails.
     */
    private int currentAppID = 0;
    private String currentAccountID = "";
    private String currentAccountToken = "";
    private String currentEncryptKey = "";
    private String currentSignatureKey = "";
    private String currentAppName = "";
    private int currentRegionID = 0;
    private int currentStoreID = 0;

    //google初始化标志
    private boolean isInitGP = false;
    //facebook初始化标志
    private boolean isInitFB = false;
    //tiktok初始化标志
    private boolean isInitTT = false;

    //是否采用facebook网页授权
    private boolean isFBWebLogin = false;
    //是否采用googleplay网页授权
    private boolean isGPWebLogin = false;
    //Kakao初始化标志
    private boolean isInitKakao = false;

    //Discord授权回调时间戳
    public static long DISCORD_TIMER = System.currentTimeMillis();
    //discord是否正在授权中
    public boolean isDiscordAuthing = false;
    //上次discord授权时间戳
    public long lastDiscordState = System.currentTimeMillis();

    //FACEBOOK WEB授权回调时间戳
    public static long FACEBOOK_WEB_TIMER = System.currentTimeMillis();
    //FACEBOOK WEB是否正在授权中
    public boolean isFacebookWebAuthing = false;
    //上次facebook web授权时间戳
    public long lastFacebookWebTimeState = System.currentTimeMillis();

    //是否有权限陪你FB好友
    public boolean isFacebookWebWithFriends = false;

    // Google WEB授权回调时间戳
    public static long GP_WEB_TIMER = System.currentTimeMillis();
    //上次Google授权时间戳
    public long lastGPWebTimeState = System.currentTimeMillis();
    //Google WEB是否正在授权中
    public boolean isGPWebAuthing = false;


    /**
     * get unique MSDKAccountManager instance
     *
     * @return instance
     */
    public static synchronized MSDKAccountManager getInstance() {
        if (instance == null) {
            instance = new MSDKAccountManager();
        }
        return instance;
    }


    /**
     * Call order matters: the network layer and API domain must be configured before initAccount
     * sends its first request, and mCurrentActivity must be set before any browser or TikTok flow.
     */
    public void init(Activity activity, String did, final MSDKAccountInitCallback callback) {

        // Ended by the initAccount callback; on the cached-token path the callback runs
        // synchronously, so the trace can close before init returns.
        MSDKTrace.getInstance().startTrace("MSDKInitAccount");

        mCurrentActivity = activity;

        initNetworkManager();

        initAppDomain();

        // The callback argument of init is invoked from this wrapper only; success comes either at
        // once from the cached token or later from the network response.
        initAccount(did, new MSDKNormalCallback() {
            @Override
            public void successCallback(String result) {
                if (callback != null) {
                    callback.initCallbackSuccess();
                }
                MSDKTrace.getInstance().endTrace("MSDKInitAccount", true);
            }

            @Override
            public void failedCallback(int errCode, String errMsg) {
                if (callback != null) {
                    callback.initCallbackFailed(errCode, errMsg);
                }
                MSDKTrace.getInstance().endTrace("MSDKInitAccount", false);
            }
        });


        // Logged as soon as initAccount has been started, not when its result arrives.
        XLogger.d("init_account", "success");

        // Reports the account module as initialized right away, independent of whether the account
        // request later succeeds.
        MSDKManager.getInstance().postModuleInitResult("MSDK_MOUDLE_ACCOUNT", true);

        // Registers application-wide hooks that watch resume, pause, stop and destroy to poll or
        // stop polling browser auth flows.
        setActivityLifecycleCallback();
        PACKAGE_NAME=activity.getPackageName();
        // Removing the dots keeps the package name usable inside the web state, which is later
        // split only by comparing the whole string "PACKAGE_NAME_timestamp".
        if(!TextUtils.isEmpty(PACKAGE_NAME)) {
            PACKAGE_NAME=PACKAGE_NAME.replaceAll("\\.", "");
        }
        BaseUtil.MSDKLogD(TAG,"PACKAGE_NAME="+PACKAGE_NAME);
    }

    /**
     * Builds the Google sign-in client; without the Google sign-in classes on the classpath it
     * returns early and leaves isInitGP false, so native Google login is reported as unsupported
     * unless web mode is on.
     */
    public void initGoogle(Activity activity, final String server_client_id) {
        if (!checkEvnGP()) {
            BaseUtil.MSDKLogD(TAG, "init google play login failed!");
            XLogger.d("init_googleplay", "failed by checkEvnGP");

            return;
        }
        isInitGP = true;
        String currentConfiConfig = "";
        try {
            // Reading the client ID from google-services.json can fail or find nothing; either way
            // currentConfiConfig stays empty and the caller's server_client_id is used.
            currentConfiConfig = getGPClientID(activity);
            Log.d(TAG,"read  config:"+currentConfiConfig);
            Log.d(TAG,"input config:"+server_client_id);
        }
        catch (Exception e){
            Log.d(TAG,"initGoogle error:"+e.toString());
        }
        String serverClientID = server_client_id;
        // A client ID found in google-services.json takes precedence over the one passed in.
        if (!TextUtils.isEmpty(currentConfiConfig)) {
            serverClientID = currentConfiConfig;
        }
        Log.d(TAG, "in used server_client_id:" + serverClientID);
        // requestIdToken makes GoogleSignInAccount.getIdToken non-null, which the switch, bind and
        // unbind requests send as identity_token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientID)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        XLogger.d("init_googleplay", "start init");

        BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "ACCOUNT_INIT_GP server_client_id:" + serverClientID);

    }

    /**
     * Skipped entirely when the Facebook SDK classes are missing and web mode is off; otherwise
     * clears a first-run session, registers the login callback and forces native mode.
     */
    public void initFB(Activity activity) {
        if(!checkEvnFB()){
            BaseUtil.MSDKLogD(TAG, "init facebook login failed!");
            XLogger.d("init_facebook", "failed by checkEvnFB");
            return;
        }
        initFBToken(activity);
        // Despite its name this only registers the Facebook login callback, once; it must run
        // before any LoginManager login so results have a receiver.
        logOutFB();

        isInitFB = true;
        isFBWebLogin=false;
    }

    //设置FaceBook登录是否采用网页授权
    public  void setFBLoginWithWeb(boolean use){
        isFBWebLogin=use;

    }


    //设置GooglePlay登录是否采用网页授权
    public  void setGPLoginWithWeb(boolean use){
        BaseUtil.MSDKLogD(TAG,"setGPLoginWithWeb:"+use);
        isGPWebLogin=use;
    }

    /**
     * TikTok is usable only when the SDK class is present, the TikTok app is installed, and the
     * config supplies both a client key and a redirect URI; any failure leaves isInitTT false.
     */
    public void initTT(Activity activity) {
        if (!checkEvnTT(activity)) {
            BaseUtil.MSDKLogD(TAG, "init tiktok login failed!");
            XLogger.d("init_tiktok", "failed by checkEvnTT");
            isInitTT=false;
            return;
        }


        // Config values overwrite the static keys only when the config exists; its fields may
        // still be empty, which the next check catches.
        TikTokConfig tikTokConfig=AppConfigManager.getTikTokConfig();

        if(tikTokConfig!=null) {
            CLIENT_KEY=tikTokConfig.clientKey;
            REDIRECT_URI=tikTokConfig.redirectUri;
        }

        if(TextUtils.isEmpty(CLIENT_KEY)||TextUtils.isEmpty(REDIRECT_URI)){
            isInitTT=false;
            BaseUtil.MSDKLogE(TAG,"init TikTok Param Failed: CLIENT_KEY="+CLIENT_KEY+" REDIRECT_URI="+REDIRECT_URI);
            return;
        }

        BaseUtil.MSDKLogD(TAG,"init TikTok Param Success: CLIENT_KEY="+CLIENT_KEY+" REDIRECT_URI="+REDIRECT_URI);
        isInitTT=true;
    }

    //facebook 回调
    private void FBProfileChanged(Profile profile) {
        String token = "";
        String userID = "";
        try {
            token = AccessToken.getCurrentAccessToken().getToken();
            userID = AccessToken.getCurrentAccessToken().getUserId();
            BaseUtil.MSDKLogD(TAG, "FB userID:" + userID);
            BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "Facebook Auth Success");
            if (TextUtils.isEmpty(token)) return;
            if (TextUtils.isEmpty(userID)) return;
        } catch (Exception e) {
            return;
        }

        // Routes the token by the flow that launched Facebook login; bind and unbind record the
        // provider step as succeeded before the server request, whose own result is tracked
        // separately.
        switch (currentTokenIndex) {
            case GET_TOKEN_TO_LOGIN:
                switchLoginWithThirdParty("FB", token, userID);
                break;
            case GET_TOKEN_TO_BINDING_FB:
                MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("FB"), MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                bindingThirdParty("FB", token, userID);
                break;
            case GET_TOKEN_TO_UNBINDING_FB:
                MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt("FB"), MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                unBindingThirdParty("FB", token, userID);
                break;
            case GET_TOKEN_TO_FRIEND_FB:
                requestUpdateFriendThirdParty("FB", token, userID);
                break;
            case GET_TOKEN_TO_LOGIN_FRIENDS:
                switchLoginWithThirdPartyFriends("FB", token, userID);
                break;
            case GET_TOKEN_TO_BINDING_FB_FRIEDNS:
                MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("FB"), MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                bindingThirdPartyFriends("FB", token, userID);
                break;
            default:
                break;
        }
    }

    /***
     * 常规登录，不需要好友权限
     * @param thirdParty
     * @param callback
     */
    public void loginWithThirdParty(final Activity activity, String thirdParty, MSDKLoginCallback callback) {

        // Ensures the Facebook callback is registered before any provider is launched.
        logOutFB();

        if ("GP".equals(thirdParty) ){
            if(!checkValidGP()) {
                if (callback != null) {
                    callback.loginFailed(thirdParty, -1, "not support login for google play!");
                }
                MSDKLoginResult result = new MSDKLoginResult();
                result.resultCode = -1;
                result.resultMessage = "not support login for google play!";
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, resultStr);
                return;
            }

            // In web mode the result arrives later through performIntent with host
            // googleplayoauth; otherwise through onActivityResult with RC_SIGN_IN_GP.
            if(isGPWebLogin){
                currentTokenIndex = GET_TOKEN_TO_LOGIN;
                authGooglePlayWeb();
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_LOGIN;
            accessToGoogle(activity);
        } else if ("FB".equals(thirdParty)) {
            if(!checkValidFB()) {
                if (callback != null) {
                    callback.loginFailed(thirdParty, -1, "not support login for facebook!");
                }
                MSDKLoginResult result = new MSDKLoginResult();
                result.resultCode = -1;
                result.resultMessage = "not support login for facebook!";
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, resultStr);
                return;
            }

            if(isFBWebLogin){
                currentTokenIndex = GET_TOKEN_TO_LOGIN;
                authFacebookWeb(false);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_LOGIN;
            accessToFB(activity);
        } else if("TIKTOK".equals(thirdParty)){
            if(!checkValidTT())
            {
                if (callback != null) {
                    callback.loginFailed(thirdParty, -1, "not support login for tiktok!");
                }
                MSDKLoginResult result = new MSDKLoginResult();
                result.resultCode = -1;
                result.resultMessage = "not support login for tiktok!";
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, resultStr);
                return;
            }
            // The TikTok result arrives through performIntent with host tiktokoauth, which calls
            // handleAuthResponse.
            currentTokenIndex = GET_TOKEN_TO_LOGIN;
            authTiKTok();
        }


        // Runs on every path that did not return early, including unrecognized provider names,
        // leaving the flow marked as a login.
        currentTokenIndex = GET_TOKEN_TO_LOGIN;
    }

    /***
     *  不是常规登录，需要好友权限登录
     * @param activity
     * @param thirdParty
     * @param callback
     */
    public void loginWithThirdPartyFriends(final Activity activity, String thirdParty, MSDKLoginCallback callback) {

        if ("FB".equals(thirdParty)) {
            logOutFB();
            if(!checkValidFB()) {
                if (callback != null) {
                    callback.loginFailed(thirdParty, -1, "not support login for facebook!");
                }
                MSDKLoginResult result = new MSDKLoginResult();
                result.resultCode = -1;
                result.resultMessage = "not support login for facebook!";
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, resultStr);
                return;
            }

            if(isFBWebLogin){
                currentTokenIndex = GET_TOKEN_TO_LOGIN_FRIENDS;
                authFacebookWeb(true);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_LOGIN_FRIENDS;
            accessToFBFriends(activity);
        } else {
            loginWithThirdParty(activity, thirdParty, callback);
        }
    }

    /***
     * 常规登录，不需要好友权限
     * @param thirdParty
     * @param token
     * @param openID
     */
    private void switchLoginWithThirdParty(String thirdParty, String token, String openID) {
        if ("FB".equals(thirdParty)) {
            switchLoginWithFB(token, openID, false);
        } else if ("GP".equals(thirdParty)) {
            switchLoginWithGP(token, openID);
        }
    }

    /***
     * 常规登录，需要好友权限
     * @param thirdParty
     * @param token
     * @param openID
     */
    private void switchLoginWithThirdPartyFriends(String thirdParty, String token, String openID) {
        if ("FB".equals(thirdParty)) {
            switchLoginWithFB(token, openID, true);
        } else if ("GP".equals(thirdParty)) {
            switchLoginWithGP(token, openID);
        }
    }

    /***
     * 使用Facebook登录CP
     * @param userToken
     * @param userID
     */
    private void switchLoginWithFB(String userToken, String userID, boolean isUpdateFriends) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("did", getDID());
        params.put("from_account_id", getAccountID());
        params.put("open_id", userID);

        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("token", userToken);
        params.put("is_update_friends", isUpdateFriends ? 2 : 1);

        // requestPost is asynchronous; both callbacks run after this method has returned and after
        // the Facebook logout below.
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/switch-to/facebook", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                // A successful response without an account ID leaves the stored ID and token
                // unchanged; loginSuccess still reports success when the object parsed, and
                // reports -1 only when parsing yields null.
                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObject(data);

                if (tempAccount != null && !TextUtils.isEmpty(tempAccount.accountID)) {
                    setAccountID(tempAccount.accountID);
                    setAccountToken(tempAccount.accountToken);
                }
                loginSuccess("FB", tempAccount);

                // This call only keeps the callback registered; the actual session logout already
                // happened when the request was sent.
                logOutFB();

                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.RESULT_SUCCESS, "");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                loginFailed("FB", code, msg);
                logOutFB();
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.RESULT_FAILED, msg + "," + code);
            }

        });
        // Logs out of the Facebook SDK immediately after the request is issued; the token is
        // already in params, so the request is unaffected and the next Facebook login starts
        // without a cached session.
        clearFBAccessTokenNoReason();
    }

    /***
     * 使用GP登录CP
     * @param userToken
     * @param userID
     */
    private void switchLoginWithGP(String userToken, String userID) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("did", getDID());
        params.put("from_account_id", getAccountID());
        params.put("google_account_id", userID);
        params.put("identity_token", userToken);
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/switch-to/google", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObject(data);

                if (tempAccount != null && !TextUtils.isEmpty(tempAccount.accountID)) {
                    setAccountID(tempAccount.accountID);
                    setAccountToken(tempAccount.accountToken);
                }
                loginSuccess("GP", tempAccount);

                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, MSDKEventConst.RESULT_SUCCESS, "");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                loginFailed("GP", code, msg);
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, MSDKEventConst.RESULT_FAILED, msg + "," + code);
            }

        });

    }

    /***
     * 使用GP登录网页登录CP
     * @param authCode
     */
    private void switchLoginWithGPWeb(String authCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("did", getDID());
        params.put("from_account_id", getAccountID());
        params.put("code", authCode);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/oauth-by-code/switch-to/google", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObject(data);

                if (tempAccount != null && !TextUtils.isEmpty(tempAccount.accountID)) {
                    setAccountID(tempAccount.accountID);
                    setAccountToken(tempAccount.accountToken);
                }
                loginSuccess("GP", tempAccount);

                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, MSDKEventConst.RESULT_SUCCESS, "");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                loginFailed("GP", code, msg);
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, MSDKEventConst.RESULT_FAILED, msg + "," + code);
            }

        });

    }

    //////////////////

    /***
     *
     * @param authCode
     * @param codeVerifier
     */
    private void switchLoginWithTikTok(String authCode,
                                       String codeVerifier,
                                       String clientKey,
                                       String redirectUri) {

        BaseUtil.MSDKLogD(TAG,"switchLoginWithTikTok: clientKey="+clientKey+" redirectUri="+redirectUri);

        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("did", getDID());
        params.put("from_account_id", getAccountID());
        params.put("auth_code", authCode);
        params.put("code_verifier", codeVerifier);
        params.put("client_key", clientKey);
        params.put("redirect_uri", redirectUri);
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/switch-to/tiktok", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObject(data);

                if (tempAccount != null && !TextUtils.isEmpty(tempAccount.accountID)) {
                    setAccountID(tempAccount.accountID);
                    setAccountToken(tempAccount.accountToken);
                }
                loginSuccess("TIKTOK", tempAccount);

                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_TIKTOK, MSDKEventConst.RESULT_SUCCESS, "");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                loginFailed("TIKTOK", code, msg);
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_TIKTOK, MSDKEventConst.RESULT_FAILED, msg + "," + code);
            }

        });
    }

    /**
     * Returns currentTokenIndex to the no-action value, which makes every provider callback fall
     * through without sending a result.
     */
    private void clearTokenIndex() {
        currentTokenIndex = GET_TOKEN_TO_DO_NULL;
    }

    /////////////////////// google login or logout////////////////////////////////////////

    /**
     * Google 登录
     *
     * @param activity
     */
    private void accessToGoogle(final Activity activity) {
        activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN_GP);
    }


/////////////////////// Facebook or logout////////////////////////////////////////

    /***
     * 登录
     * @param activity
     */
    private void accessToFB(final Activity activity) {

        if (AccessToken.getCurrentAccessToken() != null) {
            BaseUtil.MSDKLogD(TAG, "AccessToken.getCurrentAccessToken() is not null");

            GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(),
                    "/me/permissions/",
                    null,
                    HttpMethod.DELETE,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                            BaseUtil.MSDKLogD(TAG, "deleteFBAccessToken response" + graphResponse.toString());

                            LoginManager.getInstance().logOut();

                            // Normal login requests only profile and email, so the resulting token
                            // lacks user_friends and updateAccountFriends will not reuse it.
                            Collection<String> c = Arrays.asList("public_profile", "email");

                            LoginManager.getInstance().logInWithReadPermissions(activity, c);
                        }
                    }

            );
            graphRequest.executeAsync();
        } else {
            BaseUtil.MSDKLogD(TAG, "AccessToken.getCurrentAccessToken() is null");
            Log.d(TAG, "accessToFB public_profile email");


            Collection<String> c = Arrays.asList("public_profile", "email");

            LoginManager.getInstance().logInWithReadPermissions(activity, c);
        }

    }

    /***
     * 好友登录
     * @param activity
     */
    private void accessToFBFriends(final Activity activity) {

        if (AccessToken.getCurrentAccessToken() != null) {

            GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(),
                    "/me/permissions/",
                    null,
                    HttpMethod.DELETE,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                            BaseUtil.MSDKLogD(TAG, "deleteFBAccessToken response" + graphResponse.toString());

                            LoginManager.getInstance().logOut();

                            Collection<String> c = Arrays.asList("public_profile", "email", "user_friends");

                            LoginManager.getInstance().logInWithReadPermissions(activity, c);
                        }
                    }

            );
            graphRequest.executeAsync();
        } else {

            Log.d(TAG, "accessToFB public_profile email user_friends");


            Collection<String> c = Arrays.asList("public_profile", "email", "user_friends");

            LoginManager.getInstance().logInWithReadPermissions(activity, c);
        }
    }

    /**
     * Logs out only when the cached token lacks user_friends, preserving a token that can still
     * serve friend updates; a missing token or permission set, or any exception, leaves the
     * session as is.
     */
    private void clearFBAccessToken() {
        BaseUtil.MSDKLogD(TAG, "clearFBAccessToken");
        try {
            com.facebook.AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();

            if (currentAccessToken == null) return;

            Set<String> permissions = currentAccessToken.getPermissions();

            if (permissions == null) return;

            if (!permissions.contains("user_friends")) {

                LoginManager.getInstance().logOut();

                BaseUtil.MSDKLogD(TAG, "clearFBAccessToken success");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unconditional SDK logout, used right after a token has been sent to the backend and after
     * the friend update fails with particular server codes.
     */
    private void clearFBAccessTokenNoReason() {
        LoginManager.getInstance().logOut();
        BaseUtil.MSDKLogD(TAG, "clearFBAccessToken clearFBAccessTokenNoReason success");
    }

    /**
     * On the first run after install (flag absent, read as true) any Facebook session restored by
     * the SDK is logged out, then the flag is stored as false with apply so later launches keep
     * their session.
     */
    private void initFBToken(Activity activity) {

        String alreadySetupState = activity.getSharedPreferences(KEY_CODE_VERIFIER,
                Context.MODE_PRIVATE).getBoolean(FB_FIRST_SETUP, true) ? "1" : "2";

        if (alreadySetupState.equals("1")) {
            LoginManager.getInstance().logOut();

            SharedPreferences pref = activity.getSharedPreferences(KEY_CODE_VERIFIER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(FB_FIRST_SETUP, false);
            editor.apply();

        }
    }


    /***
     * 设置登陆回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RC_SIGN_IN_GP) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
            return;
        }

        // Pass the activity result back to the Facebook SDK
        if (mFBCallbackManager != null) {
            mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * google  out.
     */
    public void logOutGP() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
        }
    }

    /**
     * Facebook logout
     */
    public void logOutFB() {
        initFBRegister();
    }


    /***
     * facebook login callback result
     */
    public void initFBRegister() {

        if (mFBCallbackManager != null) {
            return;
        }


        mFBCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFBCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                XLogger.d("init_facebook", "success");

                // When the profile is already loaded the token is processed at once; otherwise a
                // ProfileTracker waits for the profile, stops itself after the first change,
                // publishes the new profile, then processes the token.
                boolean hasAT = AccessToken.getCurrentAccessToken() != null;
                Profile profile = Profile.getCurrentProfile();
                if (hasAT && profile != null) {
                    FBProfileChanged(profile);
                } else {
                    ProfileTracker profileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile profile, Profile profile2) {
                            this.stopTracking();
                            Profile.setCurrentProfile(profile2);
                            FBProfileChanged(profile2);
                        }
                    };
                    profileTracker.startTracking();
                }
            }

            @Override
            public void onCancel() {
                BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "Facebook Auth Canceled");

                // Keeps the callback registered; it performs no logout.
                logOutFB();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_FB||currentTokenIndex == GET_TOKEN_TO_BINDING_FB_FRIEDNS) {
                    bindingThirdPartyFailed("FB", 1, -2, "FB Request Canceled");
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_FB) {
                    unBindingThirdPartyFailed("FB", 1, -2, "FB Request Canceled");
                } else if (currentTokenIndex == GET_TOKEN_TO_LOGIN||currentTokenIndex == GET_TOKEN_TO_LOGIN_FRIENDS) {
                    loginFailed("FB", -2, "FB Request Canceled");
                    MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.RESULT_FAILED, "FB Request Canceled");
                } else if (currentTokenIndex == GET_TOKEN_TO_FRIEND_FB) {
                    requestUpdateFriendThirdPartyFailed("FB", -2, "FB Request Canceled");
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (error != null) {
                    BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "Facebook Auth Failed: " + error.toString());
                }

                logOutFB();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_FB||currentTokenIndex == GET_TOKEN_TO_BINDING_FB_FRIEDNS) {
                    bindingThirdPartyFailed("FB", 1, -1, "FacebookException error:" + error.toString());
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_FB) {
                    unBindingThirdPartyFailed("FB", 1, -1, "FacebookException error:" + error.toString());
                } else if (currentTokenIndex == GET_TOKEN_TO_LOGIN||currentTokenIndex == GET_TOKEN_TO_LOGIN_FRIENDS) {
                    loginFailed("FB", -1, "FacebookException error:" + error.toString());
                } else if (currentTokenIndex == GET_TOKEN_TO_FRIEND_FB) {
                    requestUpdateFriendThirdPartyFailed("FB", -1, "FB Request Error:" + error.toString());
                }
            }
        });
    }

    /// Google 回调

    /**
     * @param task
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);

            // Signed in successfully, show authenticated UI.
            BaseUtil.MSDKLogD(TAG, "Google LoginSuccess gp_account_id:" + account.getId());

            XLogger.d("init_googleplay", "success");

            BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "Google Auth Success");

            // Login and friends login use the same Google request; the client is signed out before
            // each request so the next sign-in starts fresh.
            switch (currentTokenIndex) {
                case GET_TOKEN_TO_LOGIN:
                case GET_TOKEN_TO_LOGIN_FRIENDS:
                    logOutGP();
                    switchLoginWithThirdParty("GP", account.getIdToken(), account.getId());
                    break;
                case GET_TOKEN_TO_BINDING_GP:
                    logOutGP();
                    // The Google step is tracked as succeeded before the server request; the
                    // server outcome is tracked by bindingThirdPartySuccess or
                    // bindingThirdPartyFailed.
                    MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("GP"), MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                    bindingThirdParty("GP", account.getIdToken(), account.getId());
                    break;
                case GET_TOKEN_TO_UNBINDING_GP:
                    logOutGP();
                    MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt("GP"), MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                    unBindingThirdParty("GP", account.getIdToken(), account.getId());
                    break;
            }


        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.

            int errCode = e.getStatusCode();
            BaseUtil.MSDKLogD(TAG, "ApiException errorCode=" + errCode);
            BaseUtil.MSDKLogD(MSDK_MODULE_INIT, "ApiException errorCode=" + errCode);

            // Status code 12501 is reported as -2 and every other status as -1, e.g. status 7
            // yields resultCode -1. Only unbind, bind and plain login send a failure; a friends
            // login gets none.
            int resultCode = -1;
            if (12501 == errCode) {
                resultCode = -2;
            }
            if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_GP) {
                unBindingThirdPartyFailed("GP", 1, resultCode, e.toString());
            } else if (currentTokenIndex == GET_TOKEN_TO_BINDING_GP) {
                bindingThirdPartyFailed("GP", 1, resultCode, e.toString());
            } else if (currentTokenIndex == GET_TOKEN_TO_LOGIN) {
                loginFailed("GP", resultCode, "GP Access Failed");
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, MSDKEventConst.RESULT_FAILED, e.toString());
            }
        }
    }


    /***
     * 登录成功
     * @param thirdParty
     * @param tempAccount
     */
    private void loginSuccess(String thirdParty, MSDKAccountLite tempAccount) {
        if (tempAccount == null) {
            loginFailed(thirdParty, -1, "data convert failed");
            return;
        }
        MSDKLoginResult result = new MSDKLoginResult();
        result.resultCode = 0;
        result.resultMessage = "success";

        result.accoundID = tempAccount.accountID;
        result.accountToken = tempAccount.accountToken;

        result.accountTokenSign = tempAccount.accountTokenSign;

        result.thirdParty = thirdParty;

        result.accountInfoApple = tempAccount.accountInfoApple;
        result.accountInfoFB = tempAccount.accountInfoFB;
        result.accountInfoGP = tempAccount.accountInfoGP;
        result.accountInfoTiktok = tempAccount.accountInfoTiktok;
        result.accountInfoDiscord = tempAccount.accountInfoDiscord;

        result.accountAppID = tempAccount.accountAppID;
        result.accountRegionID = tempAccount.accountRegionID;
        result.accountStoreID = tempAccount.accountStoreID;

        result.accountCreateTime = tempAccount.accountCreateTime;

        result.accountCDState = tempAccount.accountCDState;

        result.accountTPInfos = tempAccount.accountTPInfos;

        result.accountCRTimes = tempAccount.accountCRTimes;
        result.accountCDLeft = tempAccount.accountCDLeft;
        result.accountRefundTotalPrice = tempAccount.accountRefundTotalPrice;
        result.accountRefundTotalNum = tempAccount.accountRefundTotalNum;

        String resultStr = result.toJson();
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, resultStr);
    }


    /***
     * 登录失败
     * @param thirdParty
     * @param code
     * @param msg
     */
    private void loginFailed(String thirdParty, int code, String msg) {
        BaseUtil.MSDKLogE(TAG, "Auth Failed:" + thirdParty);
        MSDKLoginResult result = new MSDKLoginResult();
        result.resultCode = code;
        result.resultMessage = msg;
        result.thirdParty = thirdParty;
        String resultStr = result.toJson();
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, resultStr);
    }

    /////////////////////////// 绑定相关的接口 ////////////////////////////////////////////////////////

    /***
     * 渠道绑定账号
     * @param thirdParty
     */
    public void bindingThirdParty(final Activity activity, String thirdParty, MSDKBindingCallback callback) {
        logOutFB();

        BaseUtil.MSDKLogD(TAG, "bindingThirdParty " + thirdParty);

        // Clears pending Discord and Facebook web flags so an earlier browser flow cannot time out
        // and report into this one.
        isFacebookWebAuthing=false;
        isDiscordAuthing=false;

        if ("GP".equals(thirdParty)) {
            if(!checkValidGP())
            {
                if (callback != null) {
                    callback.bindingFailed(thirdParty, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = true;
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
                return;
            }
            // The flow marker is set before choosing web or native so either return path routes
            // its result to binding.
            currentTokenIndex = GET_TOKEN_TO_BINDING_GP;
            if(isGPWebLogin){
                authGooglePlayWeb();
                return;
            }
            accessToGoogle(activity);
        } else if ("FB".equals(thirdParty)) {
            if(!checkValidFB())
            {
                if (callback != null) {
                    callback.bindingFailed(thirdParty, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = true;
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_BINDING_FB;
            if(isFBWebLogin){
                authFacebookWeb(false);
                return;
            }

            accessToFB(activity);
        } else if("TIKTOK".equals(thirdParty)){
            if(!checkValidTT())
            {
                if (callback != null) {
                    callback.bindingFailed(thirdParty, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = true;
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_BINDING_TIKTOK;
            authTiKTok();
        }else if("DISCORD".equals(thirdParty)){
            if(!checkValidDiscord())
            {
                if (callback != null) {
                    callback.bindingFailed(thirdParty, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = true;
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
                return;
            }
            // authDiscord returns silently without a valid Discord config, but checkValidDiscord
            // has already required one.
            currentTokenIndex = GET_TOKEN_TO_BINDING_DISCORD;
            authDiscord();
        }
    }

    /***
     * 绑定好友权限
     * @param activity
     * @param thirdParty
     * @param callback
     */
    public void bindingThirdPartyFriends(final Activity activity, String thirdParty, MSDKBindingCallback callback) {

        if ("FB".equals(thirdParty)) {
            logOutFB();

            BaseUtil.MSDKLogD(TAG, "bindingThirdParty " + thirdParty);

            isFacebookWebAuthing=false;
            isDiscordAuthing=false;

            if(!checkValidFB())
            {
                if (callback != null) {
                    callback.bindingFailed(thirdParty, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = true;
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
                return;
            }

            currentTokenIndex = GET_TOKEN_TO_BINDING_FB_FRIEDNS;
            if(isFBWebLogin){
                authFacebookWeb(true);
                return;
            }
            accessToFBFriends(activity);
        } else {
            bindingThirdParty(activity, thirdParty, callback);
        }
    }

    /**
     * Unbinding also needs the user to authenticate with the provider, because the backend request
     * carries the fresh token or code; results go to OnCallbackThirdPartyBinding with isBinding
     * false.
     */
    public void unBindingThirdParty(final Activity activity, String thirdParty, MSDKBindingCallback callback) {
        logOutFB();

        BaseUtil.MSDKLogD(TAG, "unBindingThirdParty" + thirdParty);

        isFacebookWebAuthing=false;
        isDiscordAuthing=false;

        if ("GP".equals(thirdParty)) {
            if(!checkValidGP())
            {
                if (callback != null) {
                    callback.unBindingFailed(thirdParty, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = false;
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_UNBINDING_GP;
            if(isGPWebLogin){
                authGooglePlayWeb();
                return;
            }
            accessToGoogle(activity);
        } else if ("FB".equals(thirdParty)) {
            if(!checkValidFB())
            {
                if (callback != null) {
                    callback.unBindingFailed(thirdParty, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = false;
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_UNBINDING_FB;
            if(isFBWebLogin){
                authFacebookWeb(false);
                return;
            }
            accessToFB(activity);
        }else if("TIKTOK".equals(thirdParty)){
            if(!checkValidTT())
            {
                if (callback != null) {
                    callback.unBindingFailed(thirdParty, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = false;
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_UNBINDING_TIKTOK;
            authTiKTok();
        }else if("DISCORD".equals(thirdParty)){
            if(!checkValidDiscord())
            {
                if (callback != null) {
                    callback.unBindingFailed(thirdParty, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = false;
                result.thirdParty = thirdParty;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_UNBINDING_DISCORD;
            authDiscord();
        }
    }

    /***
     * 绑定成功
     * @param thirdParty
     * @param tempAccount
     */
    public void bindingThirdPartySuccess(String thirdParty, MSDKAccountLite tempAccount) {

        MSDKBindingResult result = new MSDKBindingResult();
        result.resultCode = 0;
        result.resultMessage = "success";
        result.isBinding = true;
        result.thirdParty = thirdParty;

        result.accountInfoApple = tempAccount.accountInfoApple;
        result.accountInfoFB = tempAccount.accountInfoFB;
        result.accountInfoGP = tempAccount.accountInfoGP;
        result.accountInfoTiktok = tempAccount.accountInfoTiktok;
        result.accountInfoDiscord = tempAccount.accountInfoDiscord;

        result.accountTPInfo=tempAccount.accountTPInfo;


        String resultStr = result.toJson();
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
        MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt(thirdParty), MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_API, MSDKEventConst.RESULT_SUCCESS, "");
    }

    /**
     * trackStatus is the tracking step that failed: callers pass 1 for provider authorization
     * failures and 2 for backend request failures.
     */
    public void bindingThirdPartyFailed(String thirdParty, int trackStatus, int code, String msg) {

        MSDKBindingResult result = new MSDKBindingResult();
        result.resultCode = code;
        result.resultMessage = msg;
        result.isBinding = true;
        result.thirdParty = thirdParty;
        String resultStr = result.toJson();
        BaseUtil.MSDKLogD(TAG, MSDK_UNITY_METHOD_TP_BINDING + ":::" + resultStr);

        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
        MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt(thirdParty), trackStatus, MSDKEventConst.RESULT_FAILED, msg + "," + code);
    }

    /**
     * Unbinding success carries no account data, only the provider and isBinding false.
     */
    public void unBindingThirdPartySuccess(String thirdParty) {

        MSDKBindingResult result = new MSDKBindingResult();
        result.resultCode = 0;
        result.resultMessage = "success";
        result.isBinding = false;
        result.thirdParty = thirdParty;
        String resultStr = result.toJson();

        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
        MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt(thirdParty), MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_API, MSDKEventConst.RESULT_SUCCESS, "");

    }

    /**
     * Same step convention as bindingThirdPartyFailed: 1 for provider authorization, 2 for the
     * backend request.
     */
    public void unBindingThirdPartyFailed(String thirdParty, int trackStatus, int code, String msg) {

        MSDKBindingResult result = new MSDKBindingResult();
        result.resultCode = code;
        result.resultMessage = msg;
        result.isBinding = false;
        result.thirdParty = thirdParty;
        String resultStr = result.toJson();

        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
        MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt(thirdParty), trackStatus, MSDKEventConst.RESULT_FAILED, msg + "," + code);
    }

    // 拉取FB好友
    private void requestAccountFriendFB() {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("did", getDID());
        params.put("account_id", getAccountID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("third_type_id", 2);

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account-support/v3/friends/get", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                BaseUtil.MSDKLogD(TAG, "requestAccountFriendFB success:" + data);

                // The parsed friend list is sent on OnCallbackGetFriends with code 0 and provider
                // "FB".
                MSDKInfoFriendResult result = MSDKInfoFriendResult.convertToObject(data);

                result.resultCode = 0;
                result.resultMessage = "success";
                result.thirdParty = "FB";

                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_GET_FRIENDS, resultStr);

            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "requestAccountFriendFB failed:errCode=" + code + " errMsg=" + msg + " traceParent=" + traceParent);

                MSDKInfoFriendResult result = new MSDKInfoFriendResult();
                result.resultCode = code;
                result.resultMessage = msg;
                result.thirdParty = "FB";

                String resultStr = result.toJson();

                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_GET_FRIENDS, resultStr);
            }
        });
    }

    // 更新渠道好友
    private void requestUpdateFriendThirdParty(String thirdParty, String userToken, String userID) {

        BaseUtil.MSDKLogD(TAG, "requestUpdateFriendThirdParty:" + thirdParty + " userID:" + userID);

        if ("FB".equals(thirdParty)) {
            requestUpdateFriendFB(userToken, userID);
        }
    }

    // 更新渠道好友 FB
    private void requestUpdateFriendFB(String userToken, String userID) {

        BaseUtil.MSDKLogD(TAG, "requestUpdateFriendFB:");

        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("did", getDID());
        params.put("account_id", getAccountID());
        params.put("open_id", userID);
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("access_token", userToken);
        params.put("third_type_id", 2);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account-support/v3/friends/update", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                BaseUtil.MSDKLogD(TAG, "requestUpdateFriendFB success:" + data);

                MSDKInfoFriendResult result = MSDKInfoFriendResult.convertToObject(data);

                result.resultCode = 0;
                result.resultMessage = "success";
                result.thirdParty = "FB";

                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS, resultStr);

            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "requestUpdateFriendFB failed:errCode=" + code + " errMsg=" + msg + " traceParent=" + traceParent);

                MSDKInfoFriendResult result = new MSDKInfoFriendResult();
                result.resultCode = code;
                result.resultMessage = msg;
                result.thirdParty = "FB";

                String resultStr = result.toJson();

                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS, resultStr);

                // On either of these two server codes the Facebook session is logged out, so the
                // next updateAccountFriends finds no cached token and goes through a fresh friends
                // login.
                if (code == 6001003 || code == 6000500) {
                    clearFBAccessTokenNoReason();
                }
            }
        });
    }

    /**
     * Reports a friend-update failure that happened before any request was sent (cancel, error,
     * timeout); non-Facebook providers produce nothing.
     */
    private void requestUpdateFriendThirdPartyFailed(String thirdParty, int code, String msg) {

        BaseUtil.MSDKLogD(TAG, "requestUpdateFriendThirdPartyFailed:" + thirdParty + "code:" + code + " msg:" + msg);

        if ("FB".equals(thirdParty)) {

            BaseUtil.MSDKLogD(TAG, "requestUpdateFriendThirdParty:" + thirdParty);

            MSDKInfoFriendResult result = new MSDKInfoFriendResult();
            result.resultCode = code;
            result.resultMessage = msg;
            result.thirdParty = thirdParty;

            String resultStr = result.toJson();

            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS, resultStr);
        }
    }

    /***
     * 拉取好友
     */
    public void getAccountFriends(String thirdParty) {
        BaseUtil.MSDKLogD(TAG, "getAccountFriends:" + thirdParty);
        if ("FB".equals(thirdParty)) {
            requestAccountFriendFB();
        }
    }

    /***
     * 更新好友，进入不需要权限
     */
    public void updateAccountFriends(Activity activity, String thirdParty) {

        BaseUtil.MSDKLogD(TAG, "updateFriendThirdParty: thirdParty=" + thirdParty);

        if ("FB".equals(thirdParty)) {
            if(checkValidFB()) {
                currentTokenIndex = GET_TOKEN_TO_FRIEND_FB;
                if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired() && AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends")) {
                    if(isFBWebLogin){
                        authFacebookWeb(true);
                        return;
                    }
                    String userToken = AccessToken.getCurrentAccessToken().getToken();
                    String userID = AccessToken.getCurrentAccessToken().getUserId();

                    BaseUtil.MSDKLogD(TAG, "本地有FB AccessToken缓存");

                    requestUpdateFriendThirdParty("FB", userToken, userID);
                } else {

                    BaseUtil.MSDKLogD(TAG, "本地无FB AccessToken缓存");

                    if(isFBWebLogin){
                        authFacebookWeb(true);
                        return;
                    }
                    accessToFBFriends(activity);
                }
            }else{
                MSDKInfoFriendResult result = new MSDKInfoFriendResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.thirdParty = thirdParty;

                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS, resultStr);

            }
        }
    }

    //获取用于更新好友界面显示的 FB 权限授予时间
    public static long getFacebookAccessTokenDateTime() {
        long resultTime = 0;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !AccessToken.getCurrentAccessToken().isExpired() && AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends")) {
            Date tokenTime = AccessToken.getCurrentAccessToken().getDataAccessExpirationTime();
            if (tokenTime != null) {
                resultTime = tokenTime.getTime();
            }
        }
        return resultTime;
    }


    /**
     * Fetches full account details for the current account ID; the result reaches the engine only,
     * on OnCallbackAccountInfo.
     */
    public void requestAccountInfo(final MSDKAccountInfoCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/detail", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {


                MSDKAccount resultAccount = MSDKAccount.convertToObject(data);

                MSDKAccountResult result = new MSDKAccountResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                result.msdkAccount = resultAccount;

                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_INFO, resultStr);
                XLogger.d("account_info", "success", traceParent);
            }

            @Override
            public void onFailed(int errCode, String errMsg, String reqId, String traceParent) {


                MSDKAccountResult result = new MSDKAccountResult();
                result.resultCode = errCode;
                result.resultMessage = errMsg;

                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_INFO, resultStr);
                XLogger.d("account_info", "failed:errCode=" + errCode + "errMsg=" + errMsg, traceParent);
            }
        });
    }

    /**
     * Queries the account's cooldown status; success and failure both go to
     * OnCallbackAccountCDStatus with resultAction ACTION_REQUEST_STATUS so the receiver can tell
     * the three cooldown calls apart.
     */
    public void requestAccountCDStatus(final MSDKCDStatusCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/cooling-status", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {


                MSDKCDStatus tempCDStatus = MSDKCDStatus.convertToObject(data);

                MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_QUERY, MSDKEventConst.RESULT_SUCCESS, "");

                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                result.resultAction = MSDKCDStatusResult.ACTION_REQUEST_STATUS;
                result.msdkAccountCDStatus = tempCDStatus;

                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, resultStr);
            }

            @Override
            public void onFailed(int errCode, String errMsg, String reqId, String traceParent) {


                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = errCode;
                result.resultMessage = errMsg;
                result.resultAction = MSDKCDStatusResult.ACTION_REQUEST_STATUS;
                result.msdkAccountCDStatus = null;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, resultStr);
                MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_QUERY, MSDKEventConst.RESULT_FAILED, errMsg + "," + errCode);
            }
        });
    }

    /**
     * Submits the current account for cancellation; the response carries no status object, so
     * msdkAccountCDStatus is always null and ACTION_REQUEST_CD marks the action.
     */
    public void requestAccountToCD(final MSDKCDStatusCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/submit-cancelation", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {


                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                result.resultAction = MSDKCDStatusResult.ACTION_REQUEST_CD;
                result.msdkAccountCDStatus = null;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, resultStr);

                MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_REQUEST, MSDKEventConst.RESULT_SUCCESS, "");
            }

            @Override
            public void onFailed(int errCode, String errMsg, String reqId, String traceParent) {


                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = errCode;
                result.resultMessage = errMsg;
                result.resultAction = MSDKCDStatusResult.ACTION_REQUEST_CD;
                result.msdkAccountCDStatus = null;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, resultStr);

                MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_REQUEST, MSDKEventConst.RESULT_FAILED, errMsg + "," + errCode);
            }
        });
    }

    /**
     * Revokes a pending cancellation, reported with ACTION_CANCEL_CD on the same engine method as
     * the other cooldown calls.
     */
    public void requestAccountCancelCD(final MSDKCDStatusCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/revoke-cancelation", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {


                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                result.resultAction = MSDKCDStatusResult.ACTION_CANCEL_CD;
                result.msdkAccountCDStatus = null;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, resultStr);

                MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_CANCEL, MSDKEventConst.RESULT_SUCCESS, "");
            }

            @Override
            public void onFailed(int errCode, String errMsg, String reqId, String traceParent) {


                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = errCode;
                result.resultMessage = errMsg;
                result.resultAction = MSDKCDStatusResult.ACTION_CANCEL_CD;
                result.msdkAccountCDStatus = null;
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, resultStr);

                MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_CANCEL, MSDKEventConst.RESULT_FAILED, errMsg + "," + errCode);
            }
        });
    }


    // 重置账号
    public void accountReset() {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("account_id", getAccountID());
        params.put("did", getDID());
        params.put("system_language", DeviceSystemUtil.getSystemLanguage());

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/reset", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObject(data);

                if (tempAccount != null && !TextUtils.isEmpty(tempAccount.accountID)) {
                    setAccountID(tempAccount.accountID);
                    setAccountToken(tempAccount.accountToken);
                }

                MSDKNormalCallbackResult result = new MSDKNormalCallbackResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                String resultStr = result.toJson();

                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_RESET, resultStr);
                BaseUtil.MSDKLogD(TAG, "accountReset success");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                MSDKNormalCallbackResult result = new MSDKNormalCallbackResult();
                result.resultCode = code;
                result.resultMessage = msg;
                String resultStr = result.toJson();

                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_RESET, resultStr);
                BaseUtil.MSDKLogD(TAG, "accountReset failed, errCode:" + code + " errMsg:" + msg);
            }
        });
    }

    // 创建迁移码
    public void accountTransferCodeCreate(String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("account_id", getAccountID());
        params.put("did", getDID());
        params.put("password", password);
        params.put("system_language", DeviceSystemUtil.getSystemLanguage());

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/transfer-code/create", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountTransferCode tempCode = MSDKAccountTransferCode.convertToObject(data);

                MSDKTransferCodeResult result = new MSDKTransferCodeResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                result.msdkAccountTransferCode = tempCode;
                String resultStr = result.toJson();

                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_TRANSFER_CODE_CREATE, resultStr);
                BaseUtil.MSDKLogD(TAG, "accountTransferCodeCreate Success:" + resultStr);

                MSDKEventConst.trackEventCreateTCode(1, result.resultMessage, tempCode);
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                MSDKTransferCodeResult result = new MSDKTransferCodeResult();
                result.resultCode = code;
                result.resultMessage = msg;
                result.msdkAccountTransferCode = null;
                String resultStr = result.toJson();

                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_TRANSFER_CODE_CREATE, resultStr);
                BaseUtil.MSDKLogD(TAG, "accountTransferCodeCreate failed:" + resultStr);

                MSDKEventConst.trackEventCreateTCode(0, result.resultMessage, null);
            }
        });
    }

    // 拉取迁移码状态
    public void accountTransferCodeQuery() {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("account_id", getAccountID());
        params.put("did", getDID());
        params.put("system_language", DeviceSystemUtil.getSystemLanguage());

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/transfer-code/get", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountTransferCode tempCode = MSDKAccountTransferCode.convertToObject(data);

                MSDKTransferCodeResult result = new MSDKTransferCodeResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                result.msdkAccountTransferCode = tempCode;
                String resultStr = result.toJson();

                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_TRANSFER_CODE_QUERY, resultStr);
                BaseUtil.MSDKLogD(TAG, "accountTransferCodeQuery Success:" + resultStr);
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                MSDKTransferCodeResult result = new MSDKTransferCodeResult();
                result.resultCode = code;
                result.resultMessage = msg;
                result.msdkAccountTransferCode = null;
                String resultStr = result.toJson();

                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_TRANSFER_CODE_QUERY, resultStr);
                BaseUtil.MSDKLogD(TAG, "accountTransferCodeQuery failed:" + resultStr);
            }
        });
    }

    // 迁入账号(目标账号)
    public void accountTransferCodeApply(String transferCode, String password) {

        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("account_id", getAccountID());
        params.put("did", getDID());
        params.put("transfer_code", transferCode);
        params.put("password", password);
        params.put("system_language", DeviceSystemUtil.getSystemLanguage());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/transfer-code/bind", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObject(data);

                // The stored ID and token are updated before the null check, so a response that
                // parses with an ID is stored even though the same object is then reported.
                if (tempAccount != null && !TextUtils.isEmpty(tempAccount.accountID)) {
                    setAccountID(tempAccount.accountID);
                    setAccountToken(tempAccount.accountToken);
                }

                MSDKLoginResult result = new MSDKLoginResult();
                result.resultCode = 0;
                result.resultMessage = "success";

                // A response that cannot be parsed is routed through this callback's own onFailed
                // with -1, which also sends the failure to the engine and tracks it.
                if (tempAccount == null) {
                    onFailed(-1, "data convert failed", reqId, traceParent);
                    return;
                }
                result.accoundID = tempAccount.accountID;
                result.accountToken = tempAccount.accountToken;
                result.thirdParty = "TCODE";

                result.accountAppID = tempAccount.accountAppID;
                result.accountRegionID = tempAccount.accountRegionID;
                result.accountStoreID = tempAccount.accountStoreID;

                result.accountCreateTime = tempAccount.accountCreateTime;

                result.accountCDState = tempAccount.accountCDState;

                result.accountTPInfos = tempAccount.accountTPInfos;

                result.accountCRTimes = tempAccount.accountCRTimes;
                result.accountCDLeft = tempAccount.accountCDLeft;
                result.accountRefundTotalPrice = tempAccount.accountRefundTotalPrice;
                result.accountRefundTotalNum = tempAccount.accountRefundTotalNum;

                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_TRANSFER_CODE_APPLY, resultStr);
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_TCODE, MSDKEventConst.RESULT_SUCCESS, result.resultMessage);

                BaseUtil.MSDKLogD(TAG, "accountTransferCodeApply Success:" + data);
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                MSDKLoginResult result = new MSDKLoginResult();
                result.resultCode = code;
                result.resultMessage = msg;
                result.thirdParty = "";
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_TRANSFER_CODE_APPLY, resultStr);

                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_TCODE, MSDKEventConst.RESULT_FAILED, result.resultMessage);
                BaseUtil.MSDKLogD(TAG, "accountTransferCodeApply Failed: errCode:" + code + " msg:" + msg);
            }
        });
    }


    //////////// init 相关方法 ///////////////////////////////////////////////////////////////////////

    public void initNetworkManager() {
        String appName = getAppName();
        String encryptKey = getEncryptKey();
        String signatureKey = getSignatureKey();
        NetworkManager.getInstance().init(appName, encryptKey, signatureKey);
    }

    /**
     * Resolves the account for this device. A valid cached account token sign is used without any
     * network call; otherwise the device ID is exchanged for an account on the backend. Every path
     * reports on OnCallbackLoginWithDid as well as through the callback.
     */
    public void initAccount(String did, final MSDKNormalCallback callback) {

        ////////////////////////优先使用本地缓存的账号/////////////////////////////////////////////
        if (AppConfigManager.isATSValid()) {
            AccountTokenSign msdkATS = ShareDeviceUtils.getInstance().getATSObject();

            // The cache is used only when both AppConfigManager allows it and the stored object
            // reports itself valid; otherwise the network path runs.
            if (msdkATS != null && msdkATS.isValid()) {

                BaseUtil.MSDKLogD(TAG, "Account有缓存:" + msdkATS);

                setAccountID(msdkATS.getAccountID());
                setAccountToken(msdkATS.getAccountToken());

                MSDKNormalCallbackResult result = new MSDKNormalCallbackResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_LOGIN_WITH_DID, resultStr);

                DAInitEventConst.trackDAInitAccount(DAInitEventConst.DA_ID_FROM_ACCOUNT_LOCAL, DAInitEventConst.RESULT_SUCCESS, "");
                if (callback != null) {
                    callback.successCallback(msdkATS.toJson());
                }
                return;
            }
        }

        //////////////////////////////////////////////////////////////////////////////////////////

        MSDKTrace.getInstance().startTrace("MSDKAccountLogin");

        // An empty device ID fails at once with -1; no request is sent and the MSDKAccountLogin
        // trace just started is not ended.
        if (TextUtils.isEmpty(did)) {
            if (callback != null) {
                callback.failedCallback(-1, "did is empty");
            }
            MSDKNormalCallbackResult result = new MSDKNormalCallbackResult();
            result.resultCode = -1;
            result.resultMessage = "did is empty";
            String resultStr = result.toJson();
            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_LOGIN_WITH_DID, resultStr);
            return;
        }


        // Caches the app ID so getAppID returns it from memory afterward.
        currentAppID = getAppID();

        Map<String, Object> params = new HashMap<>();
        params.put("app_id", currentAppID);
        params.put("did", did);
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/account-id", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                // Any exception inside the success handling, including one thrown by the caller's
                // callback, is caught and recorded only through XLogger and the DA init event.
                try {
                    MSDKAccountLite tempAccount = MSDKAccountLite.convertToObject(data);

                    if (tempAccount != null && !TextUtils.isEmpty(tempAccount.accountID)) {
                        setAccountID(tempAccount.accountID);
                        setAccountToken(tempAccount.accountToken);
                    }


                    if (callback != null) {
                        callback.successCallback(data);
                    }

                    MSDKNormalCallbackResult result = new MSDKNormalCallbackResult();
                    result.resultCode = 0;
                    result.resultMessage = "success";
                    String resultStr = result.toJson();
                    UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_LOGIN_WITH_DID, resultStr);

                    MSDKTrace.getInstance().endTrace("MSDKAccountLogin", true);

                    DAInitEventConst.trackDAInitAccount(DAInitEventConst.DA_ID_FROM_ACCOUNT_NETWORK, DAInitEventConst.RESULT_SUCCESS, "");
                } catch (Exception e) {
                    XLogger.d(new CustomLog(CustomLog.CL_GET_ACCOUNT_ERR, "failed:" + e.getMessage()));
                    DAInitEventConst.trackDAInitAccount(DAInitEventConst.DA_ID_FROM_ACCOUNT_NETWORK, DAInitEventConst.RESULT_FAILED, e.getMessage());
                }
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                // The callback's message has the request ID appended after a comma, while the
                // engine receives the plain message.
                if (callback != null) {
                    callback.failedCallback(code, msg + "," + reqId);
                }

                MSDKNormalCallbackResult result = new MSDKNormalCallbackResult();
                result.resultCode = code;
                result.resultMessage = msg;


                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_LOGIN_WITH_DID, resultStr);


                MSDKTrace.getInstance().endTrace("MSDKAccountLogin", false);

                XLogger.d(new CustomLog(CustomLog.CL_GET_ACCOUNT_ERR, "failed:" + msg + ",errCode=" + code));

                DAInitEventConst.trackDAInitAccount(DAInitEventConst.DA_ID_FROM_ACCOUNT_NETWORK, DAInitEventConst.RESULT_FAILED, "code=" + code + " message=" + msg);
            }
        });

    }


    //////////// 绑定与解绑请求 ///////////////////////////////////////////////////////////////////////

    /**
     * bindingThirdParty 完成
     *
     * @param thirdParty
     * @param userToken
     * @param userID
     */
    public void bindingThirdPartyFriends(String thirdParty, String userToken, String userID) {
        if ("FB".equals(thirdParty)) {
            bindingThirdPartyFB(userToken, userID, true);
        } else if ("GP".equals(thirdParty)) {
            bindingThirdPartyGP(userToken, userID);
        }
    }

    /**
     * Token-based bind dispatch for Facebook and Google; TikTok, Discord, Kakao and the web flows
     * call their own bind methods.
     */
    public void bindingThirdParty(String thirdParty, String userToken, String userID) {
        if ("FB".equals(thirdParty)) {
            bindingThirdPartyFB(userToken, userID, false);
        } else if ("GP".equals(thirdParty)) {
            bindingThirdPartyGP(userToken, userID);
        }
    }

    /**
     * Links the Facebook user to the current account; the response is parsed with
     * convertToObjectClean before being reported.
     */
    public void bindingThirdPartyFB(String userToken, String userID, boolean isUpdateFriends) {

        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("app_id", getAppID());
        params.put("open_id", userID);
        params.put("token", userToken);
        params.put("region_id", getRegionID());
        params.put("is_update_friends", isUpdateFriends ? 2 : 1);

        params.put("store_id", getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/bind/facebook", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObjectClean(data);

                bindingThirdPartySuccess("FB", tempAccount);

                logOutFB();
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                bindingThirdPartyFailed("FB", 2, code, msg);

                logOutFB();
            }
        });

        // Same pattern as the Facebook switch: the SDK session is logged out as soon as the
        // request is sent, since the token has already been copied into params.
        clearFBAccessTokenNoReason();

    }

    /**
     * unBindingThirdParty 完成
     */
    public void unBindingThirdPartyFB(String userToken, String userID) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("open_id", userID);
        params.put("app_id", getAppID());
        params.put("token", userToken);
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/unbind/facebook", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                unBindingThirdPartySuccess("FB");

                logOutFB();
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                unBindingThirdPartyFailed("FB", 2, code, msg);

                logOutFB();
            }
        });

        clearFBAccessTokenNoReason();
    }


    /**
     * Links the Google account using the ID token from native sign-in.
     */
    public void bindingThirdPartyGP(String userToken, String userID) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("app_id", getAppID());
        params.put("google_account_id", userID);
        params.put("identity_token", userToken);
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/bind/google", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObjectClean(data);
                bindingThirdPartySuccess("GP", tempAccount);
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                bindingThirdPartyFailed("GP", 2, code, msg);
            }
        });
    }
    // GooglePlay网页授权账号
    public void bindingThirdPartyGPWeb(String authCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("account_id", getAccountID());
        params.put("code", authCode);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/oauth-by-code/bind/google", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObjectClean(data);
                bindingThirdPartySuccess("GP", tempAccount);
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                bindingThirdPartyFailed("GP", 2, code, msg);
            }
        });
    }


    /**
     * Unlinks the Google account; the fresh ID token shows the user controls the account being
     * removed.
     */
    public void unBindingThirdPartyGP(String userToken, String userID) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("app_id", getAppID());
        params.put("google_account_id", userID);
        params.put("identity_token", userToken);
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/unbind/google", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                unBindingThirdPartySuccess("GP");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                unBindingThirdPartyFailed("GP", 2, code, msg);
            }
        });
    }
    // GooglePlay网页解绑账号
    public void unBindingThirdPartyGPWeb(String authCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("account_id", getAccountID());
        params.put("code", authCode);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/oauth-by-code/unbind/google", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                unBindingThirdPartySuccess("GP");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                unBindingThirdPartyFailed("GP", 2, code, msg);
            }
        });
    }

    /***
     * tiktok 绑定账号
     * @param authCode
     * @param codeVerifier
     */
    public void bindingThirdPartyTiktok(String authCode, String codeVerifier,String clientKey,String redirectUri) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("auth_code", authCode);
        params.put("code_verifier", codeVerifier);
        params.put("client_key", clientKey);
        params.put("redirect_uri",redirectUri);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/bind/tiktok", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObjectClean(data);
                bindingThirdPartySuccess("TIKTOK", tempAccount);
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                bindingThirdPartyFailed("TIKTOK", 2, code, msg);
            }
        });
    }

    /**
     * Unlinks the TikTok account using the same PKCE parameters as binding.
     */
    public void unBindingThirdPartyTiktok(String authCode, String codeVerifier,String clientKey,String redirectUri) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("auth_code", authCode);
        params.put("code_verifier", codeVerifier);
        params.put("client_key", clientKey);
        params.put("redirect_uri",redirectUri);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/unbind/tiktok", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                unBindingThirdPartySuccess("TIKTOK");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                unBindingThirdPartyFailed("TIKTOK", 2, code, msg);
            }
        });
    }

    /**
     * Links the Discord account using the code from the discordoauth redirect.
     */
    public void bindingThirdPartyDiscord(String authCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("auth_code", authCode);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/bind/discord", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObjectClean(data);
                bindingThirdPartySuccess("DISCORD", tempAccount);
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                bindingThirdPartyFailed("DISCORD", 2, code, msg);
            }
        });
    }

    /**
     * Unlinks the Discord account using a fresh code from the same redirect.
     */
    public void unBindingThirdPartyDiscord(String authCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("auth_code", authCode);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/unbind/discord", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                unBindingThirdPartySuccess("DISCORD");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                unBindingThirdPartyFailed("DISCORD", 2, code, msg);
            }
        });
    }

    // kakao相关
    public  void bindingThirdPartyKakao(String accessToken){
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());

        params.put("access_token", accessToken);

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/bind/kakao", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObjectClean(data);
                bindingThirdPartySuccess("KAKAO", tempAccount);
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                bindingThirdPartyFailed("KAKAO", 2, code, msg);
            }
        });
    }
    /**
     * Unlinks a Kakao account by access token.
     */
    public  void unBindingThirdPartyKakao(String accessToken){
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("access_token", accessToken);

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/unbind/kakao", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                unBindingThirdPartySuccess("KAKAO");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                unBindingThirdPartyFailed("KAKAO", 2, code, msg);
            }
        });
    }
    /**
     * Switches the session to the Kakao-linked account; the argument is sent as access_token
     * despite its name.
     */
    private void switchLoginWithKakao(String authCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());

        params.put("did", getDID());

        params.put("from_account_id", getAccountID());

        params.put("access_token", authCode);

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/switch-to/kakao", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObject(data);

                if (tempAccount != null && !TextUtils.isEmpty(tempAccount.accountID)) {
                    setAccountID(tempAccount.accountID);
                    setAccountToken(tempAccount.accountToken);
                }
                loginSuccess("KAKAO", tempAccount);

                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_KAKAO, MSDKEventConst.RESULT_SUCCESS, "");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                loginFailed("KAKAO", code, msg);
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_KAKAO, MSDKEventConst.RESULT_FAILED, msg + "," + code);
            }

        });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    /***
     * 选择第三方接口
     * @param thirdParty
     * @param userToken
     * @param userID
     */
    public void unBindingThirdParty(String thirdParty, String userToken, String userID) {
        if ("FB".equals(thirdParty)) {
            unBindingThirdPartyFB(userToken, userID);
        } else if ("GP".equals(thirdParty)) {
            unBindingThirdPartyGP(userToken, userID);
        }
    }

    //////////// SET GET 相关方法  ///////////////////////////////////////////////////////////////////////

    public void setAccountID(String accountID) {
        currentAccountID = accountID;

        ShareDeviceUtils.getInstance().setCurrentAccountID(currentAccountID);
    }

    /**
     * Same dual write for the token; the token itself is never logged.
     */
    public void setAccountToken(String accountToken) {

        BaseUtil.MSDKLogD(TAG, "set accountToken");

        currentAccountToken = accountToken;

        ShareDeviceUtils.getInstance().setCurrentAccountToken(currentAccountToken);
    }

    /**
     * Memory wins; when empty, the ID comes from the cached account token sign if both validity
     * checks pass and is kept in memory, otherwise "" is returned and nothing is cached.
     */
    public String getAccountID() {

        if (!TextUtils.isEmpty(currentAccountID)) return currentAccountID;

        if (AppConfigManager.isATSValid() && ShareDeviceUtils.getInstance().checkATSValid()) {

            currentAccountID = ShareDeviceUtils.getInstance().getATSObject().getAccountID();

        } else {
            return "";
        }

        return currentAccountID;
    }

    /**
     * Same lookup order as getAccountID, applied to the token.
     */
    public String getAccountToken() {

        if (!TextUtils.isEmpty(currentAccountToken)) return currentAccountToken;

        if (AppConfigManager.isATSValid() && ShareDeviceUtils.getInstance().checkATSValid()) {
            currentAccountToken = ShareDeviceUtils.getInstance().getATSObject().getAccountToken();

        } else {
            return "";
        }

        return currentAccountToken;
    }

    /**
     * 0 means not yet loaded, so every call retries the config until it yields a non-zero value; a
     * missing key or a non-integer value leaves 0, which is then sent as app_id.
     */
    public int getAppID() {
        if (currentAppID != 0) {
            return currentAppID;
        }


        try {
            currentAppID = (int) AppConfigManager.getAppConfig("app_id");
        } catch (Exception e) {
        }

        return currentAppID;
    }

    /**
     * Same lazy load as getAppID for region_id; 0 is both the failure value and the unloaded
     * value.
     */
    public int getRegionID() {
        if (currentRegionID != 0) {
            return currentRegionID;
        }

        try {
            currentRegionID = (int) AppConfigManager.getAppConfig("region_id");
        } catch (Exception e) {
        }

        return currentRegionID;
    }

    /**
     * Same lazy load for store_id.
     */
    public int getStoreID() {
        if (currentStoreID != 0) {
            return currentStoreID;
        }

        try {
            currentStoreID = (int) AppConfigManager.getAppConfig("store_id");
        } catch (Exception e) {
        }

        return currentStoreID;
    }


    /**
     * Always read from MSDKManager, never cached here, so a changed device ID is picked up by the
     * next request.
     */
    public String getDID() {

        return MSDKManager.getInstance().getDid();
    }

    /**
     * Same lazy-load pattern for string config: "" means unloaded, and a failed load keeps
     * returning "" until the config provides a value.
     */
    public String getEncryptKey() {
        if (!TextUtils.isEmpty(currentEncryptKey)) {
            return currentEncryptKey;
        }


        try {
            currentEncryptKey = (String) AppConfigManager.getAppConfig("msdk_key");
        } catch (Exception e) {
        }

        return currentEncryptKey;
    }

    public String getSignatureKey() {

        if (!TextUtils.isEmpty(currentSignatureKey)) {
            return currentSignatureKey;
        }

        try {
            currentSignatureKey = (String) AppConfigManager.getAppConfig("payment_sign_key");
        } catch (Exception e) {
        }

        return currentSignatureKey;
    }


    public String getAppName() {


        if (!TextUtils.isEmpty(currentAppName)) {
            return currentAppName;
        }

        try {
            currentAppName = (String) AppConfigManager.getAppConfig("app_name");
        } catch (Exception e) {
        }

        return currentAppName;
    }


    /**
     * A configured domain replaces the shared static MSDKNetworkConst.API_DOMAIN, affecting every
     * later request; without one the default stays in place.
     */
    public void initAppDomain() {
        try {
            // 配置了domain则使用配置的
            String domain = (String) AppConfigManager.getAppConfig("domain");
            if (!TextUtils.isEmpty(domain)) {
                MSDKNetworkConst.API_DOMAIN = domain;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Detects the Google sign-in library by class lookup alone; it says nothing about Play
     * services on the device.
     */
    public boolean checkEvnGP() {
        boolean isValid = true;
        try {
            Class.forName("com.google.android.gms.auth.api.signin.GoogleSignIn");
        } catch (ClassNotFoundException ex) {
            isValid = false;

        }
        return isValid;
    }

    /**
     * Web mode needs no SDK, so it counts as available; otherwise availability means the Facebook
     * CallbackManager class can be loaded.
     */
    public boolean checkEvnFB() {
        if(isFBWebLogin){
            return true;
        }
        boolean isValid = true;
        try {
            Class.forName("com.facebook.CallbackManager");
        } catch (Exception ex) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Checks by package name through the application context; any name not installed gives false.
     */
    public boolean isAppInstalled(String uri) {
        PackageManager pm = BaseUtil.getContext().getApplicationContext().getPackageManager();
        try {
            pm.getApplicationInfo(uri, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
    //检测TikTok 是否已安装
    public boolean checkEvnTT() {
        return checkEvnTT(mCurrentActivity);
    }

    /**
     * Both the TikTok SDK class and an installed TikTok app are required; any exception, such as a
     * null context, counts as unavailable.
     */
    private boolean checkEvnTT(Context context) {
        try {
            Class.forName("com.tiktok.open.sdk.auth.AuthApi");

            boolean isInstalled = TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(context);

            return isInstalled;
        } catch (Exception ex) {
            return false;
        }

    }

    //检测和发布FB 是否有效
    public  boolean  checkValidFB(){

        return ((checkEvnFB() || isFBWebLogin));
    }

    //检测和发布GP 是否有效
    public  boolean  checkValidGP(){

        return ((isInitGP || isGPWebLogin));
    }

    //检测和发布TT 是否有效
    public  boolean  checkValidTT(){

        return ((isInitTT || checkEvnTT())&&(AppConfigManager.getTikTokConfig()!=null)
                 && !TextUtils.isEmpty(AppConfigManager.getTikTokConfig().clientKey)
                  && !TextUtils.isEmpty(AppConfigManager.getTikTokConfig().redirectUri));
    }
    //检测和发布 Discord 是否有效
    public  boolean  checkValidDiscord(){
        return  ((AppConfigManager.getDiscordConfig()!=null)
                && !TextUtils.isEmpty(AppConfigManager.getDiscordConfig().getDiscordAuthUri()));
    }

    // 尝试调用TikTok接口
    private void authTiKTok(){
        //每次授权生成新的 code_verifier
        SharedPreferences.Editor mPerferenceEditor = mCurrentActivity.getSharedPreferences(KEY_CODE_VERIFIER,
                Context.MODE_PRIVATE).edit();
        String codeVerifier = PKCEUtils.INSTANCE.generateCodeVerifier();
        mPerferenceEditor.putString(KEY_CODE_VERIFIER, codeVerifier);
        mPerferenceEditor.apply();
        BaseUtil.MSDKLogD(TAG, "codeV generated");

        AuthRequest mAuthRequest = new AuthRequest(
                CLIENT_KEY,
                SCOPE_BASIC,
                REDIRECT_URI,
                codeVerifier,
                null,
                null);

        // An empty parameter is always reported on the login method with provider "TIKTOK", even
        // when the flow is a bind or unbind.
        if(TextUtils.isEmpty(CLIENT_KEY)||TextUtils.isEmpty(SCOPE_BASIC)||TextUtils.isEmpty(REDIRECT_URI)||TextUtils.isEmpty(codeVerifier)){
            MSDKLoginResult result = new MSDKLoginResult();
            result.resultCode = -1;
            result.resultMessage = "param error for tiktok!";
            result.thirdParty = "TIKTOK";
            String resultStr = result.toJson();
            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, resultStr);
            return;
        }

        //Try With TIKTOK APP (方法1：直接调用TIKTOK)
        AuthApi.AuthMethod mAuthMethod = AuthApi.AuthMethod.TikTokApp;

        authApi = new AuthApi(mCurrentActivity);

        authApi.authorize(mAuthRequest, mAuthMethod);
    }


    /**
     * Must be called with the intent delivered to the host activity by a redirect; the URI host
     * selects the provider: tiktokoauth, discordoauth, facebookoauth or googleplayoauth. Other
     * hosts are ignored.
     */
    public void performIntent(Intent intent) {
        if (null == intent || null == intent.getData()) {
            return;
        }
        Uri data_uri = intent.getData();

        if (null == data_uri) {
            return;
        }

        BaseUtil.MSDKLogD(TAG, data_uri.toString());

        String dataHost = data_uri.getHost();

        //TikTok 回调(指定跳转后的界面)
        if ("tiktokoauth".equals(dataHost)) {
            if (authApi != null) {
                BaseUtil.MSDKLogD(TAG, intent.toString());
                handleAuthResponse(intent);
            }
        }else if("discordoauth".equals(dataHost)) // Discord 回调
        {
            // Clearing the pending flag first stops the timeout polling from also reporting this
            // flow.
            isDiscordAuthing = false;
            //code=xxxx&result=0&state=xxxx
            String code = data_uri.getQueryParameter("code");
            String result = data_uri.getQueryParameter("result");
            String state = data_uri.getQueryParameter("state");
            BaseUtil.MSDKLogD(TAG, "Discord回调: code=" + code + " result=" + result + " state=" + state);

            // Success needs result "0", a non-empty code and a state equal to the stored one, e.g.
            // after authDiscord stored -42 the URI must carry state=-42. The stored state is
            // replaced at once, so a repeated redirect is ignored.
            if ("0".equals(result) && !TextUtils.isEmpty(code) && String.valueOf(lastDiscordState).equals(state)) {
                lastDiscordState = System.currentTimeMillis();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_DISCORD) {
                    MSDKEventConst.trackEventAccountBind(MSDKParamConst.THIRD_PARTY_INT_DISCORD, MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                    bindingThirdPartyDiscord(code);
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_DISCORD) {
                    MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.THIRD_PARTY_INT_DISCORD, MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                    unBindingThirdPartyDiscord(code);
                }
            } else if(String.valueOf(lastDiscordState).equals(state)) {
                lastDiscordState = System.currentTimeMillis();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_DISCORD) {
                    bindingThirdPartyFailed("DISCORD", 1, -1, "auth failed");
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_DISCORD) {
                    unBindingThirdPartyFailed("DISCORD", 1, -1, "auth failed");
                }
            }
        }else if("facebookoauth".equals(dataHost)) { // FB Web 回调
            isFacebookWebAuthing = false;
            //code=xxxx&result=0&state=xxxx
            String code = data_uri.getQueryParameter("code");
            String result = data_uri.getQueryParameter("result");
            String state = data_uri.getQueryParameter("state");
            BaseUtil.MSDKLogD(TAG, "FacebookWeb回调: code=" + code + " result=" + result + " state=" + state);
            // Example: PACKAGE_NAME "comdemogame" and a flow started at 1234567 ms expect state
            // "comdemogame_1234567".
            String expectedFacebookState = PACKAGE_NAME + "_" + lastFacebookWebTimeState;

            // Bind and friends bind both call the same web bind; isFacebookWebWithFriends, set
            // when the browser was opened, decides is_update_friends.
            if ("0".equals(result) && !TextUtils.isEmpty(code) && expectedFacebookState.equals(state)) {
                BaseUtil.MSDKLogD(TAG, "FB WEB 授权成功，currentTokenIndex="+currentTokenIndex+" code="+code);
                lastFacebookWebTimeState = System.currentTimeMillis();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_FB) {

                    MSDKEventConst.trackEventAccountBind(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                    bindingThirdPartyFacebookWeb(code);

                } else if ( currentTokenIndex == GET_TOKEN_TO_BINDING_FB_FRIEDNS ) {

                    MSDKEventConst.trackEventAccountBind(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                    bindingThirdPartyFacebookWeb(code);

                }else if(currentTokenIndex == GET_TOKEN_TO_UNBINDING_FB) {
                    MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                    unBindingThirdPartyFacebookWeb(code);
                }else if(currentTokenIndex == GET_TOKEN_TO_LOGIN) {
                    BaseUtil.MSDKLogD(TAG, "FB WEB 授权成功:GET_TOKEN_TO_LOGIN");
                    switchLoginWithFacebookWeb(code);
                }else if(currentTokenIndex == GET_TOKEN_TO_LOGIN_FRIENDS) {
                    BaseUtil.MSDKLogD(TAG, "FB WEB 授权成功:GET_TOKEN_TO_LOGIN_FRIENDS");
                    switchLoginWithFacebookWeb(code);
                }else if(currentTokenIndex == GET_TOKEN_TO_FRIEND_FB) {
                    BaseUtil.MSDKLogD(TAG, "FB WEB 授权成功:GET_TOKEN_TO_FRIEND_FB");
                    requestUpdateFriendFacebookWeb(code);
                }
            } else if(expectedFacebookState.equals(state)) {
                BaseUtil.MSDKLogD(TAG, "FB WEB 授权失败，currentTokenIndex="+currentTokenIndex);
                lastFacebookWebTimeState = System.currentTimeMillis();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_FB||currentTokenIndex == GET_TOKEN_TO_BINDING_FB_FRIEDNS) {
                    bindingThirdPartyFailed("FB", 1, -1, "auth failed");
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_FB) {
                    unBindingThirdPartyFailed("FB", 1, -1, "auth failed");
                }else if(currentTokenIndex == GET_TOKEN_TO_LOGIN||currentTokenIndex == GET_TOKEN_TO_LOGIN_FRIENDS) {
                    loginFailed("FB", -1, "auth failed");
                    MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.RESULT_FAILED, "auth failed");
                }else if(currentTokenIndex == GET_TOKEN_TO_FRIEND_FB) {
                   requestUpdateFriendThirdPartyFailed("FB",-1,"auth failed");
                }
            }
        }else if("googleplayoauth".equals(dataHost)) { // GP Web 回调
            // Google web flows cover bind, unbind and plain login only; a state match with another
            // marker sends nothing.
            isGPWebAuthing = false;
            //code=xxxx&result=0&state=xxxx
            String code = data_uri.getQueryParameter("code");
            String result = data_uri.getQueryParameter("result");
            String state = data_uri.getQueryParameter("state");
            BaseUtil.MSDKLogD(TAG, "GooglePlayWeb回调: code=" + code + " result=" + result + " state=" + state);
            String expectedGPState = PACKAGE_NAME + "_" + lastGPWebTimeState;

            if ("0".equals(result) && !TextUtils.isEmpty(code) && expectedGPState.equals(state)) {
                BaseUtil.MSDKLogD(TAG, "GP WEB 授权成功，currentTokenIndex="+currentTokenIndex+" code="+code);
                lastGPWebTimeState = System.currentTimeMillis();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_GP) {

                    MSDKEventConst.trackEventAccountBind(MSDKParamConst.THIRD_PARTY_INT_GP, MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                    bindingThirdPartyGPWeb(code);

                }else if(currentTokenIndex == GET_TOKEN_TO_UNBINDING_GP) {
                    MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.THIRD_PARTY_INT_GP, MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                    unBindingThirdPartyGPWeb(code);
                }else if(currentTokenIndex == GET_TOKEN_TO_LOGIN) {
                    BaseUtil.MSDKLogD(TAG, "GP WEB 授权成功:GET_TOKEN_TO_LOGIN");
                    switchLoginWithGPWeb(code);
                }
            } else if(expectedGPState.equals(state)) {
                BaseUtil.MSDKLogD(TAG, "GP WEB 授权失败，currentTokenIndex="+currentTokenIndex);
                lastGPWebTimeState = System.currentTimeMillis();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_GP) {
                    bindingThirdPartyFailed("GP", 1, -1, "auth failed");
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_GP) {
                    unBindingThirdPartyFailed("GP", 1, -1, "auth failed");
                }else if(currentTokenIndex == GET_TOKEN_TO_LOGIN) {
                    loginFailed("GP", -1, "auth failed");
                    MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, MSDKEventConst.RESULT_FAILED, "auth failed");
                }
            }
        }
    }

    /**
     * Converts the TikTok redirect into an auth code and routes it by currentTokenIndex; any
     * exception is reported as -3 to the current flow.
     */
    private void handleAuthResponse(Intent intent) {
        try {
            // Without the AuthApi or an activity the response cannot be parsed, so the flow fails
            // with -1; the login branch is tracked as a binding failure event.
            if (authApi == null || mCurrentActivity == null) {
                BaseUtil.MSDKLogD(TAG, "authApi is null!");

                if (currentTokenIndex == GET_TOKEN_TO_BINDING_TIKTOK) {
                    bindingThirdPartyFailed("TIKTOK", 1, -1, "authApi is null!");
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_TIKTOK) {
                    unBindingThirdPartyFailed("TIKTOK", 1, -1, "authApi is null!");
                } else {
                    loginFailed("TIKTOK", -1, "authApi is null!");
                    MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, MSDKEventConst.RESULT_FAILED, "authApi is null!");
                }
                return;
            }

            BaseUtil.MSDKLogD(TAG, "handleAuthResponse Intent:" + intent.toString());
            SharedPreferences mPreferences = mCurrentActivity.getSharedPreferences(KEY_CODE_VERIFIER,
                    Context.MODE_PRIVATE);
            // The verifier stored by authTiKTok; an empty default means none was stored, and the
            // backend exchange will then not match.
            String codeVerifier = mPreferences.getString(KEY_CODE_VERIFIER, "");

            BaseUtil.MSDKLogD(TAG, "handleAuthResponse codeVerifier loaded");

            // REDIRECT_URI must match the one used in the request for the SDK to accept the
            // response.
            AuthResponse authResponse = authApi.getAuthResponseFromIntent(intent, REDIRECT_URI);
            String authCode = authResponse.getAuthCode();
            BaseUtil.MSDKLogD(TAG, "TikTok AuthCode:" + authCode);

            if (!TextUtils.isEmpty(authCode)) {
                switch (currentTokenIndex) {
                    case GET_TOKEN_TO_LOGIN:
                        switchLoginWithTikTok(authCode, codeVerifier,CLIENT_KEY,REDIRECT_URI);
                        break;
                    case GET_TOKEN_TO_BINDING_TIKTOK:
                        MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                        bindingThirdPartyTiktok(authCode, codeVerifier,CLIENT_KEY,REDIRECT_URI);
                        break;
                    case GET_TOKEN_TO_UNBINDING_TIKTOK:
                        MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_THIRD, MSDKEventConst.RESULT_SUCCESS, "");
                        unBindingThirdPartyTiktok(authCode, codeVerifier,CLIENT_KEY,REDIRECT_URI);
                        break;
                    // A code with no TikTok flow marked, e.g. after another provider's flow
                    // started, is reported as a -3 login failure.
                    default:
                        loginFailed("TIKTOK", -3, "unknown error");
                        break;
                }
            } else if (authResponse.getErrorCode() != 0) {
                int errorCode = authResponse.getErrorCode();

                BaseUtil.MSDKLogD(TAG, "TikTok Error:" + errorCode + "," + authResponse.getAuthError() + "," + authResponse.getAuthErrorDescription());

                MSDKBindingResult result = new MSDKBindingResult();

                // TikTok error codes are mapped to result codes: -1 and -3 become -3, -2 stays -2,
                // -4 stays -4, -5 becomes -1, and anything else, e.g. -7, becomes -10000.
                int resultCode = -1;
                switch (errorCode) {
                    case -1:
                        resultCode = -3;
                        break;
                    case -2:
                        resultCode = -2;
                        break;
                    case -3:
                        resultCode = -3;
                        break;
                    case -4:
                        resultCode = -4;
                        break;
                    case -5:
                        resultCode = -1;
                        break;
                    default:
                        resultCode = -10000;
                        break;
                }

                // Login failures carry the SDK's error message, while bind and unbind failures
                // carry the auth error description; in every case the raw error code is appended
                // to the text.
                switch (currentTokenIndex) {
                    case GET_TOKEN_TO_LOGIN:
                        loginFailed("TIKTOK", resultCode, authResponse.getErrorMsg() + errorCode);
                        MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_TIKTOK, MSDKEventConst.RESULT_FAILED, authResponse.getErrorMsg());
                        break;
                    case GET_TOKEN_TO_BINDING_TIKTOK:
                        result.resultCode = resultCode;
                        result.resultMessage = authResponse.getAuthErrorDescription() + errorCode;
                        result.isBinding = true;
                        result.thirdParty = "TIKTOK";
                        String resultStr = result.toJson();
                        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultStr);
                        MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, MSDKEventConst.RESULT_FAILED, String.valueOf(authResponse.getErrorCode()));
                        break;
                    case GET_TOKEN_TO_UNBINDING_TIKTOK:
                        result.resultCode = resultCode;
                        result.resultMessage = authResponse.getAuthErrorDescription() + errorCode;
                        result.isBinding = false;
                        result.thirdParty = "TIKTOK";
                        String resultUnbindStr = result.toJson();
                        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, resultUnbindStr);
                        MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_THIRD, MSDKEventConst.RESULT_FAILED, String.valueOf(authResponse.getErrorCode()));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, e.toString());
            if (currentTokenIndex == GET_TOKEN_TO_BINDING_TIKTOK) {
                bindingThirdPartyFailed("TIKTOK", 1, -3, "unknown error");
            } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_TIKTOK) {
                unBindingThirdPartyFailed("TIKTOK", 1, -3, "unknown error");
            } else {
                loginFailed("TIKTOK", -3, "unknown error");
                MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, MSDKEventConst.RESULT_FAILED, "unknown error -2");
            }

        }
    }


    /**
     * Opens the configured Discord auth URI in a browser with a fresh random state and marks the
     * flow pending; without a config it returns without any result.
     */
    public void authDiscord() {
        if ( AppConfigManager.getDiscordConfig()==null||TextUtils.isEmpty(AppConfigManager.getDiscordConfig().getDiscordAuthUri())){
            return;
        }

        DISCORD_AUTH_URL=AppConfigManager.getDiscordConfig().getDiscordAuthUri();

        // A random state is used for Discord, whereas the Facebook and Google web flows use
        // PACKAGE_NAME plus a timestamp.
        lastDiscordState = new SecureRandom().nextLong();

        Uri uri = Uri.parse(DISCORD_AUTH_URL + "&state=" + lastDiscordState);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        intent.setData(uri);

        // Without an activity no browser opens, yet the flow is still marked pending, so it is
        // reported as a timeout once 15 seconds pass.
        if (mCurrentActivity != null) {
            mCurrentActivity.startActivity(intent);

        }
        isDiscordAuthing = true;
        DISCORD_TIMER = System.currentTimeMillis();
    }

    /**
     * Opens the Facebook web auth page for the current flow; with a missing or invalid config it
     * returns without sending a result or starting the timeout.
     */
    public void authFacebookWeb(boolean  isFriends) {
        FacebookWebConfig facebook_web_config=AppConfigManager.getFacebookWebConfig();
        if ( facebook_web_config==null||!facebook_web_config.isValid() ) {
            return;
        }

        String auth_uri=facebook_web_config.getFacebookWebAuthUri();
        String client_id=facebook_web_config.getFacebookWebClientID();
        String redirect_uri=facebook_web_config.getFacebookWebRedirectUri();
        // isFriends adds user_friends, e.g. "public_profile,email,user_friends"; the same flag is
        // kept for the later bind or switch request.
        String scope_str="public_profile,email"+(isFriends?",user_friends":"");

        isFacebookWebWithFriends=isFriends;

        if(  !facebook_web_config.isValid() ){
            return;
        }

        // The timestamp doubles as the state suffix that performIntent compares against, so it
        // must be updated before the URI is built.
        lastFacebookWebTimeState = System.currentTimeMillis();

        // The query starts with "?", so the configured Facebook auth URI must not already contain
        // one.
        Uri uri = Uri.parse(auth_uri+"?client_id="+client_id+"&redirect_uri="+redirect_uri+"&state="+PACKAGE_NAME+"_"+lastFacebookWebTimeState+"&scope="+scope_str);

        BaseUtil.MSDKLogD(TAG, "facebook_web_url="+auth_uri+"?client_id="+client_id+"&redirect_uri="+redirect_uri+"&state="+PACKAGE_NAME+"_"+lastFacebookWebTimeState+"&scope="+scope_str);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        intent.setData(uri);

        if (mCurrentActivity != null) {
            mCurrentActivity.startActivity(intent);

        }
        isFacebookWebAuthing = true;
        FACEBOOK_WEB_TIMER = System.currentTimeMillis();
    }



    /**
     * Opens the Google web auth page; the parameters are appended with "&", so the configured URI
     * must already contain a query, unlike the Facebook one.
     */
    public void authGooglePlayWeb() {
        GooglePlayWebConfig gp_web_config=AppConfigManager.getGooglePlayWebConfig();
        if ( gp_web_config==null||!gp_web_config.isValid() ) {
            return;
        }
        String auth_uri=gp_web_config.getGPWebAuthUri();
        String client_id=gp_web_config.getGPClientID();
        String redirect_uri=gp_web_config.getGPWebRedirectUri();

        // Same state scheme as Facebook web: PACKAGE_NAME, an underscore, and the start time in
        // milliseconds.
        lastGPWebTimeState = System.currentTimeMillis();

        Uri uri = Uri.parse(auth_uri+"&client_id="+client_id+"&redirect_uri="+redirect_uri+"&state="+PACKAGE_NAME+"_"+lastGPWebTimeState);

        BaseUtil.MSDKLogD(TAG, "googleplay_web_url="+auth_uri+"&client_id="+client_id+"&redirect_uri="+redirect_uri+"&state="+PACKAGE_NAME+"_"+lastGPWebTimeState);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        intent.setData(uri);

        if (mCurrentActivity != null) {
            mCurrentActivity.startActivity(intent);

        }
        isGPWebAuthing = true;
        GP_WEB_TIMER = System.currentTimeMillis();
    }


    ////////////// 定时跳转接口 /////////////////////////////////////////////////////////////////////


    public void setActivityLifecycleCallback() {

        if (mCurrentActivity != null) {
            Application application = mCurrentActivity.getApplication();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Leaving any activity stops the one-second polling; it restarts on the next
                    // resume while a browser flow is pending.
                    endTimerForWeb();
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                //--------------------------------------------
                @Override
                public void onActivityStopped(Activity activity) {
                    endTimerForWeb();
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // 网页授权返回后检查是否超时，未超时则开始轮询
                    if (isDiscordAuthing && mCurrentActivity != null) {
                        long count = (System.currentTimeMillis() - DISCORD_TIMER) / 1000;

                        if (count > 15) {
                            isDiscordAuthing = false;
                            lastDiscordState = System.currentTimeMillis();
                            if (currentTokenIndex == GET_TOKEN_TO_BINDING_DISCORD) {
                                bindingThirdPartyFailed("DISCORD", 1, -2, "time out");
                            } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_DISCORD) {
                                unBindingThirdPartyFailed("DISCORD", 1, -2, "time out");
                            }

                        } else {
                            startTimerForWeb();
                        }
                    }else if (isFacebookWebAuthing && mCurrentActivity != null) { // isFacebookWebAuthing
                        long count = (System.currentTimeMillis() - FACEBOOK_WEB_TIMER) / 1000;
                        if (count > 15) {
                            BaseUtil.MSDKLogD(TAG,"FB授权超时15秒");
                            isFacebookWebAuthing = false;
                            lastFacebookWebTimeState = System.currentTimeMillis();
                            if (currentTokenIndex == GET_TOKEN_TO_BINDING_FB||currentTokenIndex == GET_TOKEN_TO_BINDING_FB_FRIEDNS) {
                                bindingThirdPartyFailed("FB", 1, -2, "time out");
                            } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_FB) {
                                unBindingThirdPartyFailed("FB", 1, -2, "time out");
                            }else if(currentTokenIndex == GET_TOKEN_TO_LOGIN||currentTokenIndex == GET_TOKEN_TO_LOGIN_FRIENDS) {
                                loginFailed("FB", -2, "time out");
                            }else if(currentTokenIndex == GET_TOKEN_TO_FRIEND_FB) {
                                requestUpdateFriendThirdPartyFailed("FB", -2, "time out");
                            }

                        } else {
                            startTimerForWeb();
                        }
                    }else if(isGPWebAuthing&& mCurrentActivity != null){ // isGPWebAuthing
                        long count = (System.currentTimeMillis() - GP_WEB_TIMER) / 1000;
                        if (count > 15) {
                            BaseUtil.MSDKLogD(TAG,"GP授权超时15秒");
                            isGPWebAuthing = false;
                            lastGPWebTimeState = System.currentTimeMillis();

                            BaseUtil.MSDKLogD(TAG,"currentTokenIndex="+ currentTokenIndex +" time out!");

                            if (currentTokenIndex == GET_TOKEN_TO_BINDING_GP) {
                                bindingThirdPartyFailed("GP", 1, -2, "time out");
                            } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_GP) {
                                unBindingThirdPartyFailed("GP", 1, -2, "time out");
                            }else if(currentTokenIndex == GET_TOKEN_TO_LOGIN) {
                                loginFailed("GP", -2, "time out");
                            }
                        } else {
                            startTimerForWeb();
                        }
                    }

                }

                @Override
                public void onActivityPaused(Activity activity) {
                    endTimerForWeb();
                }

                //--------------------------------------------

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }
            });
        }
    }


    /**
     * Replaces the handler with one whose messages call checkWebAuthStatus, then starts a
     * once-per-second message chain; it is called from the resume hook on the main thread, so the
     * no-argument Handler uses the main looper.
     */
    @SuppressLint("HandlerLeak")
    public void startTimerForWeb() {
        // Drops the previous handler reference before installing a new one.
        endTimerForWeb();
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                checkWebAuthStatus();
            }
        };
        sendMessage();
    }

    /**
     * Starts as a plain main-looper handler with no message handling; only startTimerForWeb
     * installs the checking handler.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Polling detects only timeouts; a successful or failed redirect is handled by performIntent,
     * which clears the pending flag so polling stops reporting.
     */
    public void checkWebAuthStatus() {

        BaseUtil.MSDKLogD(TAG, "checkWebAuthStatus");

        if (isDiscordAuthing && mCurrentActivity != null) {
            long count = (System.currentTimeMillis() - DISCORD_TIMER) / 1000;
            // Same 15-second limit as the resume check, measured in whole seconds, e.g. 15999 ms
            // counts as 15 and is not yet a timeout.
            if (count > 15) {
                isDiscordAuthing = false;
                endTimerForWeb();
                lastDiscordState = System.currentTimeMillis();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_DISCORD) {
                    bindingThirdPartyFailed("DISCORD", 1, -2, "time out");
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_DISCORD) {
                    unBindingThirdPartyFailed("DISCORD", 1, -2, "time out");
                }
            }
        } else if (isFacebookWebAuthing&& mCurrentActivity != null) { //isFacebookWebAuthing
            long count = (System.currentTimeMillis() - FACEBOOK_WEB_TIMER) / 1000;
            if (count > 15) {
                BaseUtil.MSDKLogD(TAG,"FB授权超时15秒");
                isFacebookWebAuthing = false;
                endTimerForWeb();
                lastFacebookWebTimeState = System.currentTimeMillis();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_FB||currentTokenIndex == GET_TOKEN_TO_BINDING_FB_FRIEDNS) {
                    bindingThirdPartyFailed("FB", 1, -2, "time out");
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_FB) {
                    unBindingThirdPartyFailed("FB", 1, -2, "time out");
                }else if(currentTokenIndex == GET_TOKEN_TO_LOGIN||currentTokenIndex == GET_TOKEN_TO_LOGIN_FRIENDS) {
                    loginFailed("FB", -2, "time out");
                    MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.RESULT_FAILED, "time out");
                }else if(currentTokenIndex == GET_TOKEN_TO_FRIEND_FB) {
                    requestUpdateFriendThirdPartyFailed("FB", -2, "time out");
                }
            }
        }else if(isGPWebAuthing && mCurrentActivity != null) { //isGPWebAuthing
            long count = (System.currentTimeMillis() - GP_WEB_TIMER) / 1000;
            if (count > 15) {
                BaseUtil.MSDKLogD(TAG,"GP授权超时15秒");
                isGPWebAuthing = false;
                endTimerForWeb();
                lastGPWebTimeState = System.currentTimeMillis();

                if (currentTokenIndex == GET_TOKEN_TO_BINDING_GP) {
                    bindingThirdPartyFailed("GP", 1, -2, "time out");
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_GP) {
                    unBindingThirdPartyFailed("GP", 1, -2, "time out");
                }else if(currentTokenIndex == GET_TOKEN_TO_LOGIN) {
                    loginFailed("GP", -2, "time out");
                    MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, MSDKEventConst.RESULT_FAILED, "time out,-2");
                }
            }
        }

    }

    /**
     * Polling stops by clearing the handler reference: the scheduled runnable checks the field
     * before sending and before rescheduling itself.
     */
    public void endTimerForWeb() {

        BaseUtil.MSDKLogD(TAG, "endTimerForWeb");

        if (handler != null) {
            handler = null;
        }
    }

    /**
     * Every 1000 ms sends an empty message, which triggers checkWebAuthStatus, and reschedules
     * itself while the handler field is non-null.
     */
    public void sendMessage() {
        try {
            if (handler == null) return;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (handler != null){
                            handler.sendEmptyMessage(0);
                            sendMessage();
                    }
                }
            }, 1000);
        } catch (Exception e) {
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    // Facebook网页授权账号
    public void bindingThirdPartyFacebookWeb(String authCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("code", authCode);
        params.put("is_update_friends", isFacebookWebWithFriends ? 2 : 1);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/oauth-by-code/bind/facebook", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObjectClean(data);
                bindingThirdPartySuccess("FB", tempAccount);
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                bindingThirdPartyFailed("FB", 2, code, msg);
            }
        });
    }


    // Facebook网页解绑账号
    public void unBindingThirdPartyFacebookWeb(String authCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", getAccountID());
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("code", authCode);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/oauth-by-code/unbind/facebook", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                unBindingThirdPartySuccess("FB");

            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {

                unBindingThirdPartyFailed("FB", 2, code, msg);

            }
        });
    }

    /**
     * Web variant of the Facebook switch: the backend exchanges the code itself, and the account
     * ID and token are stored before the result is reported.
     */
    private void switchLoginWithFacebookWeb(String authCode) {

        BaseUtil.MSDKLogD(TAG, "switchLoginWithFacebookWeb: authCode="+authCode);

        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("did", getDID());
        params.put("from_account_id", getAccountID());

        params.put("code", authCode);

        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());


        params.put("is_update_friends", isFacebookWebWithFriends ? 2 : 1);

        BaseUtil.MSDKLogD(TAG, "switchLoginWithFacebookWeb: map="+params);

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/oauth-by-code/switch-to/facebook", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                MSDKAccountLite tempAccount = MSDKAccountLite.convertToObject(data);

                if (tempAccount != null && !TextUtils.isEmpty(tempAccount.accountID)) {
                    setAccountID(tempAccount.accountID);
                    setAccountToken(tempAccount.accountToken);
                }

                loginSuccess("FB", tempAccount);

                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.RESULT_SUCCESS, "");
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                loginFailed("FB", code, msg);
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.RESULT_FAILED, msg + "," + code);
            }

        });
    }

    // 更新好友接口
    public void requestUpdateFriendFacebookWeb(String authCode) {

        BaseUtil.MSDKLogD(TAG, "requestUpdateFriendFacebookWeb:");

        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("did", getDID());
        params.put("account_id", getAccountID());

        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());

        params.put("third_type_id", 2);

        params.put("code", authCode);

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account-support/v1/friends/update-by-code", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {

                BaseUtil.MSDKLogD(TAG, "requestUpdateFriendFacebookWeb success:" + data);

                MSDKInfoFriendResult result = MSDKInfoFriendResult.convertToObject(data);

                result.resultCode = 0;
                result.resultMessage = "success";
                result.thirdParty = "FB";

                String resultStr = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS, resultStr);

            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "requestUpdateFriendFacebookWeb failed:errCode=" + code + " errMsg=" + msg + " traceParent=" + traceParent);

                MSDKInfoFriendResult result = new MSDKInfoFriendResult();
                result.resultCode = code;
                result.resultMessage = msg;
                result.thirdParty = "FB";

                String resultStr = result.toJson();

                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS, resultStr);
            }
        });
    }

    ////  模拟登录  ////////////////////////////////////////////////////////////////////////////////
    public void mockCPLogin() {
        BaseUtil.MSDKLogD(TAG, "mockCPLogin");
        initNetworkManager();
        initAppDomain();
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id", getStoreID());
        params.put("did", getDID());
        params.put("account_id", ShareDeviceUtils.getInstance().getCurrentAccountID());
        params.put("id_token", ShareDeviceUtils.getInstance().getCurrentAccountToken());

        if (AppConfigManager.isATSValid() && ShareDeviceUtils.getInstance().getATSObject() != null) {
            params.put("id_token_sign", ShareDeviceUtils.getInstance().getATSObject().getAccountTokenSign());
        }

        params.put("sdk_version", AppConfigManager.getMSDKSDKVersion());
        params.put("app_version", AppConfigManager.getAppVersionName());

        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v3/token/mock-verify", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "mockCPLogin success:" + data);
                // The toast is posted to the main looper so it shows whichever thread runs the
                // network callback.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(BaseUtil.getContext(), "模拟CP登录成功", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "mockCPLogin failed:errCode=" + code + " errMsg=" + msg + " traceParent=" + traceParent);
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(BaseUtil.getContext(), "模拟CP登录失败：" + code, Toast.LENGTH_SHORT).show());
            }
        });
    }


    /// /////////////////////////////////////////////////////////////////
    /// 辅助接口


    public static String makeFBHashKey(Context c) {
        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures.length > 0) {
                Signature signature = packageInfo.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                BaseUtil.MSDKLogW(TAG, hashKey);

                return hashKey;
            }
            return null;
        } catch (Exception e) {
            return e.toString();
        }
    }

    // read google-services.json
    public static String getJson(String fileName, Context context) {

        //将json数据变成字符串
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assetManager = context.getAssets();
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName)));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Scans the client entries of google-services.json for the one whose package matches this app,
     * and returns the client_id of its first oauth_client whose client_type is 3; no match, a
     * missing file or malformed JSON all give "".
     */
    public String getGPClientID(Context context) {
        try {
            String googleServicesJson = getJson("google-services.json", context);
            String packageName = context.getPackageName();
            JSONObject googleServicesJsonObject = new JSONObject(googleServicesJson);
            JSONArray clientLt = (JSONArray) googleServicesJsonObject.get("client");// 强转一下
            if (clientLt == null || clientLt.length() <= 0) {
                return "";
            }
            for (int i = 0; i < clientLt.length(); i++) {
                JSONObject clientObj = clientLt.getJSONObject(i);
                String myPackageName = clientObj.getJSONObject("client_info").getJSONObject("android_client_info").getString("package_name");
                if (!myPackageName.equals(packageName)) {
                    continue;
                }
                JSONArray oauthClientLt = clientLt.getJSONObject(i).getJSONArray("oauth_client");
                for (int j = 0; j < oauthClientLt.length(); j++) {
                    if (3 == oauthClientLt.getJSONObject(j).getInt("client_type")) {
                        return oauthClientLt.getJSONObject(j).getString("client_id");
                    }
                }
            }

        } catch (Exception e) {

        }
        return "";
    }

    /**
     * syncAccount
     */
    public void syncAccount(String accountID, String accountToken) {
        if(!TextUtils.isEmpty(accountID)&&!TextUtils.isEmpty(accountToken)){
            setAccountID(accountID);
            setAccountToken(accountToken);
        }
    }

    /**
     * clear local cache Account
     */
    public void clearLocalCacheAccount(){
        DidManager.getInstance().clearLocalCacheAccount();
        setAccountID("");
        setAccountToken("");
    }
}
