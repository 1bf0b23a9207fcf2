/*
 * Gathers device, advertising, install and account identifiers in one process-wide singleton that
 * the rest of the SDK and native code read through getters. init starts the Firebase id reads,
 * reads the Google advertising id and app set id asynchronously, reports each result to the native
 * callbacks, and fires the first-install report. The device id and the account token sign are
 * persisted in the SPHelp store under keys suffixed with the configured "environment" value, and
 * kept in fields after the first successful read. When the configuration enables the sky stone
 * option, the SkyStone getters look up store entries keyed by the raw identifier strings
 * themselves, and the Cache getters choose between those entries and the raw ids, keeping the
 * first non-empty choice in public fields.
 */
package com.cynorix.msdk.core.platform;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.core.bean.AccountTokenSign;
import com.cynorix.msdk.core.config.ABTestConfig;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.ClientExt;
import com.cynorix.msdk.core.config.SPHelp;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.network.AWSLogCallback;
import com.cynorix.msdk.core.network.SkyStoneManager;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.AndroidIdUtil;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.util.DeviceSystemUtil;
import com.cynorix.msdk.core.util.FirebaseUtil;
import com.cynorix.msdk.core.util.GoogleAdIdUtil;
import com.cynorix.msdk.core.util.GoogleAsidReadCallback;
import com.cynorix.msdk.core.util.GoogleAsidUtil;
import com.cynorix.msdk.core.util.InstallReferrerInfoCallback;
import com.cynorix.msdk.core.util.InstallReferrerUtil;
import com.cynorix.msdk.core.util.PackageInfoUtil;
import com.cynorix.msdk.core.util.SystemMemoryUtil;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class ShareDeviceUtils {
    /**
     * Filled lazily from SingletonHolder; class initialization of the holder runs at most once, so
     * every caller gets the same instance even if two threads race past the null check.
     */
    private static volatile ShareDeviceUtils mInstance = null;

    /**
     * Only setDidEpoch writes this, and it ignores empty input, so the value stays at the last
     * non-empty epoch seen.
     */
    private String mCurrentDidEpoch = "";
    /**
     * Cache for GetDid; an empty string means not loaded, so a store that holds no device id is
     * read again on every call.
     */
    private String mCurrentDid = "";

    /**
     * Null until initGoogleAdid finishes or setGoogleAdId is called; GetGoogleAdId turns null into
     * "".
     */
    private String mGoogleAdid;
    private String mGoogleAsid;
    private String mFirebaseAppInstanceID;
    private String mInstallReferrer;
    private String mUserCreateCountry;
    private AccountTokenSign mCurrentATSign;
    /**
     * Mirrors the account id and token of mCurrentATSign whenever that object is loaded or saved;
     * clearAccountAndToken resets both to "".
     */
    private String mCurrentAccountID = "";
    private String mCurrentAccountToken = "";
    /**
     * The three SkyStone caches hold store values looked up by the raw Android id, ad id and app
     * set id; an empty value is not treated as cached, so the lookup repeats until it yields
     * something.
     */
    public String AndroidIDSkyStoneCache = "";
    public String ADIDSkyStoneCache = "";
    public String ASIDSkyStoneCache = "";
    /**
     * Values chosen by the Cache getters, either the SkyStone lookup or the raw identifier
     * depending on isEnableUSSkyStone; once non-empty they are never recomputed except by
     * GetAndroidIDCacheMayEmpty.
     */
    public String SKY_STONE_CACHE_ANDROID_ID = "";
    public String SKY_STONE_CACHE_ADID = "";

    public String SKY_STONE_CACHE_ASID = "";

    private static final String TAG = "ShareDeviceUtils";

    private static class SingletonHolder {
        private static final ShareDeviceUtils INSTANCE = new ShareDeviceUtils();
    }

    private ShareDeviceUtils(){
    }

    public static ShareDeviceUtils getInstance() {
        if (mInstance == null) {
            mInstance = SingletonHolder.INSTANCE;
        }
        return mInstance;
    }

    /**
     * Order matters only in that both Google id reads return before their results arrive, so
     * sendInstallEvent here runs with whatever referrer value is already in mInstallReferrer,
     * possibly none, in which case "{}" is reported.
     */
    public void init() {
        FirebaseUtil.getFirebaseId();
        FirebaseUtil.getFirebaseAppId();

        initGoogleAdid();
        initGoogleAsid();

        sendInstallEvent();

    }

    /************************ 设备原始标识符 ************************/
    /**
     * This function returns the device id saved for the current environment
     */
    public String GetDid() {
        // 读取一次之后缓存
        if (!TextUtils.isEmpty(mCurrentDid)) {
            return mCurrentDid;
        }
        // The key joins a fixed prefix with the environment, so an environment of "test" reads
        // "sp_const_did_test"; each environment keeps its own device id.
        String env = (String) AppConfigManager.getAppConfig("environment");
        if (!TextUtils.isEmpty(env)) {
            mCurrentDid = SPHelp.getInstance(BaseUtil.getContext()).getStringValue("sp_const_did_" + env);
        } else {
            // Leaves the cache empty, so the next call tries the environment lookup again.
            Log.e(TAG, "GetDid error: evn empty!");
            mCurrentDid = "";
        }

        return mCurrentDid;
    }

    /**
     * Writes only the store and leaves mCurrentDid untouched, so a device id already cached by
     * GetDid stays in effect for this instance; empty input is ignored and nothing is overwritten.
     */
    public void SaveDid(String did) {
        if (TextUtils.isEmpty(did)) {
            return;
        }
        String env = (String) AppConfigManager.getAppConfig("environment");
        if (!TextUtils.isEmpty(env)) {
            SPHelp.getInstance(BaseUtil.getContext()).setStringValue("sp_const_did_" + env, did);
        } else {
            Log.e(TAG, "SetDid error: evn empty!");
        }
    }

    public void initGoogleAdid() {
        MSDKTrace.getInstance().startTrace("MSDKGetADID");
        // Off the main thread the Play ad id is read synchronously on the caller's thread and
        // native code is notified there; on the main thread the read is moved into an AsyncTask so
        // the blocking call never runs on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.d(TAG, formatString("GoogleAdId being read in the background"));
            String adId = GoogleAdIdUtil.getPlayAdId();
            Log.d(TAG, formatString("GoogleAdId read " + adId));
            MSDKTrace.getInstance().endTrace("MSDKGetADID", true);
            mGoogleAdid = adId;
            nativeOnGoogleAdIdRead(adId);
            return;
        }
        // doInBackground performs the read on a worker thread; onPostExecute runs back on the main
        // thread, where the field is set and native code is told.
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                String adId = GoogleAdIdUtil.getPlayAdId();
                Log.d(TAG, formatString("GoogleAdId read " + adId));
                return adId;
            }

            protected void onPostExecute(String result) {
                MSDKTrace.getInstance().endTrace("MSDKGetADID", true);
                mGoogleAdid = result;
                nativeOnGoogleAdIdRead(result);
            }
        }.execute();

    }

    public String GetGoogleAdId(){
        if (mGoogleAdid != null) {
            return mGoogleAdid;
        }else{
            return "";
        }
    }

    public void initGoogleAsid() {
        MSDKTrace.getInstance().startTrace("MSDKGetASID");

        // The callback decides what native code sees: success stores the id, notifies native code
        // and then starts the sky stone request for it; failure or cancel reports "" to native
        // code but leaves mGoogleAsid as it was.
        GoogleAsidUtil.getPlayAsid(new GoogleAsidReadCallback() {
            @Override
            public void onGoogleAsidReadSuccess(String asId) {
                mGoogleAsid = asId;
                Log.w(TAG," ASID = "+asId);
                nativeOnGoogleAsIdRead(asId);
                Log.w(TAG," ASID Finished");
                MSDKTrace.getInstance().endTrace("MSDKGetASID", true);

                // 发起美国 的加密请求
                startUSKeyStoneEncryptASID(mGoogleAsid);


            }

            @Override
            public void onGoogleAsidReadFailed(Exception exception) {
                nativeOnGoogleAsIdRead("");
                MSDKTrace.getInstance().endTrace("MSDKGetASID", false);
            }

            @Override
            public void onGoogleAsidReadCancel() {
                nativeOnGoogleAsIdRead("");
                MSDKTrace.getInstance().endTrace("MSDKGetASID", false);
            }
        });
    }

    public void setGoogleAsId(String tips){
            mGoogleAsid = tips;
    }

    /**
     * Implemented in the native library; each is called once per read attempt, with "" standing
     * for a failed or cancelled read.
     */
    private static native void nativeOnGoogleAdIdRead(String tips);
    private static native void nativeOnGoogleAsIdRead(String tips);


    public void setGoogleAdId(String tips){
        mGoogleAdid = tips;
    }

    public String GetGoogleAsId(){
        if (mGoogleAsid != null) {
            return mGoogleAsid;
        }else{
            return "";
        }
    }

    /**
     * This function returns a client generated random GUID
     *
     * @return
     */
    public String GetClientRandomId() {
        // A new random UUID on every call; nothing is stored, so two calls never return the same
        // id.
        try {
            UUID uuid = UUID.randomUUID();
            return uuid.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * This function returns package name
     *
     * @return
     */
    public String GetPackageName() {
        String name = PackageInfoUtil.getPackageName();
        return name;
    }

    /**
     * This function returns package sha1
     *
     * @return
     */
    public String GetPackageSh1() {
        return PackageInfoUtil.getPackageSh1();
    }

    /**
     * This function returns system memory
     *
     * @return
     */
    public int GetSystemMemory() {
        return SystemMemoryUtil.getSystemMemory();
    }

    /**
     * This function returns system disk
     *
     * @return
     */
    public int GetSystemDisk() {
        return SystemMemoryUtil.getSystemDiskMemory();
    }

    /**
     * This function returns Firebase Id
     *
     * @return
     */
    public String GetFirebaseId() {
        return FirebaseUtil.getFirebaseIdCache();
    }

    /**
     * This function returns Firebase App Id
     *
     * @return
     */
    public String GetFirebaseAppId() {
        return FirebaseUtil.getFirebaseAppIdCache();
    }

    /**
     * Locale.US keeps number formatting independent of the device language, so digits and
     * separators look the same on every device.
     */
    public String formatString(String defaultMsg, Object... args) {
        return String.format(Locale.US,defaultMsg,args);
    }

    /************************ 设备信息标识符 ************************/

    /**
     * This function returns os version
     *
     * @return
     */
    public String GetOsVersion() {
        return DeviceSystemUtil.getSystemVersion();
    }

    /**
     * This function returns system language
     *
     * @return
     */
    public String GetSystemLanguage() {
        return DeviceSystemUtil.getSystemLanguage();
    }

    /**
     * This function returns manufacture
     *
     * @return
     */
    public String GetManufacture() {
        return DeviceSystemUtil.getDeviceManufacturer();
    }

    /**
     * This function returns brand
     *
     * @return
     */
    public String GetBrand() {
        return DeviceSystemUtil.getDeviceBrand();
    }

    /**
     * This function returns device model
     *
     * @return
     */
    public String GetDeviceModel() {
        return DeviceSystemUtil.getSystemModel();
    }

    /**
     * 竖屏设备的宽度
     *
     * @return
     */
    public String GetScreenWidth() {
        // Taking the minimum and maximum of the two display sides gives portrait sizes regardless
        // of orientation: a 2400 x 1080 landscape display reports width 1080 and height 2400.
        return String.valueOf(Math.min(DeviceSystemUtil.getDisplayWidth(), DeviceSystemUtil.getDisplayHeight()));
    }

    /**
     * 竖屏设备的高度
     *
     * @return
     */
    public String GetScreenHeight() {
        return String.valueOf(Math.max(DeviceSystemUtil.getDisplayHeight(), DeviceSystemUtil.getDisplayWidth()));
    }


    /**
     * 获取 os 类型
     *
     * Android
     *
     * @return
     */
    public String GetOs(){
        return  "Android";
    }

    /**
     * This function returns cpu type
     *
     * @return
     */
    public String GetCpuType() {
        return DeviceSystemUtil.getCpuType();
    }

    /**
     * This function returns cpu number
     *
     * @return
     */
    public String GetCpuCores() {
        return String.valueOf(DeviceSystemUtil.getCpuCores());
    }

    /**
     * This function returns network type
     *
     * @return
     */
    public String GetNetworkType() {
        return DeviceSystemUtil.getNetworkType();
    }

    /**
     * This function returns operator name
     *
     * @return
     */
    public String GetCarrier() {
        return DeviceSystemUtil.getCarrier();
    }

    /**
     * This function returns data dir
     *
     * @return
     */
    public String GetReadWritePath() {
        return DeviceSystemUtil.getReadWritePath();
    }

    /**
     * 获取时区偏移量
     *
     * @return
     */
    public String GetZoneOffset() {
        return DeviceSystemUtil.getZoneOffset();
    }

    /**
     * 获取应用版本号
     *
     * @return
     */
    public String GetAppVersion() {
        return DeviceSystemUtil.getAppVersion();
    }

    /**
     * This function returns device emulator
     *
     * @return
     */
    public String GetEmulatorType() {
        return DeviceSystemUtil.IsEmulatorX86();
    }

    /**
     * 该函数用于获取DRMID
     *
     * @return
     */
    public String GetDrmId() {
        return DeviceSystemUtil.getDrmId();
    }
    /**
     * 设备是否使用了代理
     *
     * @return
     */
    public String GetProxyStatus() {
        return DeviceSystemUtil.getNetworkProxyStatus();
    }

    /**
     * 设备是否 root
     *
     * @return
     */
    public String GetIsRoot() {
        return DeviceSystemUtil.getIsRoot();
    }

    /**
     * These getters always return "" and never query the device.
     */
    public String GetHardwareInfo() {
        return "";
    }

    public String GetIMEI() {
        return "";
    }

    public String GetMac() {
        return "";
    }

    public String GetOaid() {
        return "";
    }

    public String GetSerial() {
        return "";
    }


    /************************ 匿名唯一标示符 ************************/
    public String GetFirebaseAppInstanceID() {
        // Set from outside through setFirebaseAppInstanceID; null before that and reported as "".
        if (mFirebaseAppInstanceID != null) {
            return mFirebaseAppInstanceID;
        }else{
            return "";
        }
    }

    public void setFirebaseAppInstanceID(String id) {
        mFirebaseAppInstanceID = id;
    }


    /**
     * Builds a ClientExt from the Firebase instance id and the AB test config and serializes it;
     * any exception is logged and "" is returned.
     */
    public String GetClientExt(){
        String clientExtStr = "";
        try {
            ClientExt clientExt = new ClientExt();

            // firebase instance id
            clientExt.setFirebaseAppInstanceID(GetFirebaseAppInstanceID());
            clientExt.setAbTestConfig(AppConfigManager.getAbTestConfig()==null?null:AppConfigManager.getAbTestConfig()); // AB测试对象

            // convert to json
            clientExtStr = clientExt.toJsonString();

        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG,e.getMessage());
        }
        return clientExtStr;
    }

    /**
     * Unlike GetClientExt, the JSON is assembled by hand and also carries the create country and
     * the DID epoch; if a put fails partway, the keys added so far are still returned.
     */
    public JSONObject GetClientExtJsonObject(){
        JSONObject clientExtJson = new JSONObject();
        try {
            ClientExt clientExt = new ClientExt();

            // firebase instance id
            clientExt.setFirebaseAppInstanceID(GetFirebaseAppInstanceID());
            clientExt.setAbTestConfig(AppConfigManager.getAbTestConfig()==null?null:AppConfigManager.getAbTestConfig()); // AB测试对象

            // ClientExt 对象转 json
            clientExtJson.put("firebase_app_instance_id", GetFirebaseAppInstanceID());
            clientExtJson.put("userCreateCountry",getUserCreateCountry());
            clientExtJson.put("epoch", getDidEpoch());


            // ab_info appears only when an AB test config exists, with short keys: status, eid
            // (test id), st and et (start and end time), subid and days.
            if(clientExt.getAbTestConfig()!=null){
                JSONObject abtestObj = new JSONObject();
                ABTestConfig abTestConfig=clientExt.getAbTestConfig();
                abtestObj.put("status", abTestConfig.getAbtStatus());
                abtestObj.put("eid", abTestConfig.getAbtID());
                abtestObj.put("st", abTestConfig.getAbtStartTime());
                abtestObj.put("subid", abTestConfig.getAbtSubID());
                abtestObj.put("days", abTestConfig.getAbtDays());
                abtestObj.put("et", abTestConfig.getAbtEndTime());
                clientExtJson.put("ab_info", abtestObj);
            }

        } catch (Exception ex) {
            BaseUtil.MSDKLogE(TAG,ex.getMessage());
        }

        return clientExtJson;
    }


    /************************ 安装事件上报 ************************/

    public void initInstallReferrer(){

        // The referrer connection is started on a new thread; success stores the referrer JSON and
        // failure stores "{}", and both then call sendInstallEvent.
        new Thread(()-> InstallReferrerUtil.startConnection(new InstallReferrerInfoCallback() {
            @Override
            public void onInstallReferrerReadSuccess(String stInstallReferrerJson) {
                mInstallReferrer = stInstallReferrerJson;
                // sendInstallEvent reports only while the first-time flag is unset, so if init has
                // already set the flag, this call only logs and the referrer read here is not
                // sent.
                sendInstallEvent();
            }

            @Override
            public void onInstallReferrerReadFailed() {
                mInstallReferrer = "{}";
                sendInstallEvent();
            }

        })).start();
    }

    /**
     * Null or empty referrer data is reported as an empty JSON object so callers always get
     * parseable JSON.
     */
    public String GetInstallReferrerJson(){
        BaseUtil.MSDKLogD(TAG,"GetInstallReferrerJson: "+mInstallReferrer);
        if(!TextUtils.isEmpty(mInstallReferrer)){
            return  mInstallReferrer;
        }else {
            return "{}";
        }
    }


    /************************ DID ************************/

    public void setUserCreateCountry(String country) {
        mUserCreateCountry = country;
    }

    public String getUserCreateCountry() {
        if (mUserCreateCountry == null) {
            return "";
        } else {
            return mUserCreateCountry;
        }
    }

    public void setDidEpoch(String did) {
        if (!TextUtils.isEmpty(did)) {
            Log.d(TAG, "ShareDeviceUtils.setDidEpoch:" + did);
            mCurrentDidEpoch = did;
        }
    }

    public String getDidEpoch() {
        if (mCurrentDidEpoch == null) {
            return "";
        } else {
            return mCurrentDidEpoch;
        }
    }

    /**
     * The "__FIRST_TIME__" app value acts as a once-only flag: while it is empty the flag is set
     * first and then the install and install-referrer events are tracked; every later call, in
     * this or any later run, only logs.
     */
    public void sendInstallEvent() {
        BaseUtil.MSDKLogD(TAG, "sendInstallEvent:" + mInstallReferrer);
        String qmNeedRepost = AppConfigManager.getAppStringValue("__FIRST_TIME__");
        if (TextUtils.isEmpty(qmNeedRepost)) {
            BaseUtil.MSDKLogD(TAG, "is first app install");

            // 首次安装
            AppConfigManager.setAppStringValue("__FIRST_TIME__", "true");
            // 上报安装事件
            DataReportManager.getInstance().trackEvent("__install_event__", "");
            DataReportManager.getInstance().trackEvent("__install_referrer__", GetInstallReferrerJson());
        } else {
            BaseUtil.MSDKLogD(TAG, "is not first app install");
        }
    }


    /************************ 帐号和票据 ************************/

    public AccountTokenSign getATSObject() {
        try {
            if (mCurrentATSign != null) {
                // 使用缓存
                BaseUtil.MSDKLogD(TAG, "getATSObject cache return:" + mCurrentATSign);
                return mCurrentATSign;
            }
            String env = (String) AppConfigManager.getAppConfig("environment");
            if (!TextUtils.isEmpty(env)) {
                String atsJson = SPHelp.getInstance(BaseUtil.getContext()).getStringValue("sp_const_ats_" + env);
                Gson gson = new Gson();

                // When the stored JSON is empty Gson yields null, and the next line then throws,
                // so the catch returns null and the cache stays unset.
                mCurrentATSign =  gson.fromJson(atsJson, AccountTokenSign.class);

                // 更新缓存
                setCurrentAccountID(mCurrentATSign.getAccountID());
                setCurrentAccountToken(mCurrentATSign.getAccountToken());
            } else {
                Log.e(TAG, "getATSObject error: evn empty!");
            }
        }catch (Exception e){
            return null;
        }
        return mCurrentATSign;
    }


    /**
     * Reads the raw token sign field from the loaded object; no object or an exception gives "".
     */
    public String getAccountTokenSign(){
        try{
            AccountTokenSign atsObject = getATSObject();
            if(atsObject!=null){
                return atsObject.accountTokenSign;
            }
        }catch (Exception e){
            return "";
        }
        return "";
    }

    /**
     * Returns the object's string form rather than its stored JSON, or "" when nothing could be
     * loaded.
     */
    public String getATSCache(){
        BaseUtil.MSDKLogD(TAG, "getATSCache...");
        AccountTokenSign ats = getATSObject();
        if (ats != null) {
            return ats.toString();
        } else {
            return "";
        }
    }

    /**
     * Two gates come first: ATS must be enabled and an ATS config present, otherwise the argument
     * is dropped without updating memory or the store.
     */
    public void saveATSJson(AccountTokenSign atsJson) {
        // 配置中未启用 ATS 时不处理
        if(!AppConfigManager.isATSValid()){
            return;
        }

        if(atsJson==null || AppConfigManager.getATSConfig()==null){
            return;
        }

        BaseUtil.MSDKLogD(TAG, "saveATSJson:" + atsJson);
        // The in-memory cache and mirror fields are updated before persisting, so even with no
        // environment the new value is used for the rest of this run.
        mCurrentATSign = atsJson;

        // 更新缓存
        setCurrentAccountID(mCurrentATSign.getAccountID());
        setCurrentAccountToken(mCurrentATSign.getAccountToken());

        String env = (String) AppConfigManager.getAppConfig("environment");
        if (!TextUtils.isEmpty(env)) {
            SPHelp.getInstance(BaseUtil.getContext()).setStringValue("sp_const_ats_" + env, atsJson.toJson());
        } else {
            Log.e(TAG, "saveAccountID error: evn empty!");
        }
    }



    public String getCurrentAccountToken() {
        return mCurrentAccountToken;
    }

    public void setCurrentAccountToken(String currentAccountToken) {
        mCurrentAccountToken = currentAccountToken;
    }

    public String getCurrentAccountID() {
        return mCurrentAccountID;
    }

    public void setCurrentAccountID(String currentAccountID) {
        mCurrentAccountID = currentAccountID;
    }

    /**
     * The store entry is blanked and the cache dropped only when the environment is known, but the
     * mirror fields are reset in every case.
     */
    public void clearAccountAndToken() {
        BaseUtil.MSDKLogD(TAG, "clearAccountAndToken...");
        String env = (String) AppConfigManager.getAppConfig("environment");
        if (!TextUtils.isEmpty(env)) {
            SPHelp.getInstance(BaseUtil.getContext()).setStringValue("sp_const_ats_" + env, "");
            mCurrentATSign = null;
            BaseUtil.MSDKLogD(TAG, "clearAccountAndToken success!");
        } else {
            BaseUtil.MSDKLogE(TAG, "clearAccountAndToken failed: evn empty!");
        }

        mCurrentAccountID="";
        mCurrentAccountToken="";

    }

    /**
     * Appends "error" to the account id and token of the loaded object, which is the same object
     * held in mCurrentATSign, so the in-memory change holds even if saveATSJson then declines to
     * persist it.
     */
    public void mockModifyAccountAndToken() {
        BaseUtil.MSDKLogD(TAG, "mockModifyAccountAndToken...");
        ShareDeviceUtils shareDeviceUtils = ShareDeviceUtils.getInstance();
        AccountTokenSign ats = shareDeviceUtils.getATSObject();
        if (ats != null) {
            ats.accountID += "error";
            ats.accountToken += "error";
            // 重新保存
            shareDeviceUtils.saveATSJson(ats);
        }
    }

    /**
     * 检查 帐号和票据 是否有效
     * 一般是 帐号 票据 为空
     * @return
     */
    public boolean checkATSValid(){
        // Delegates to the object's own isValid check; a missing object or any exception counts as
        // invalid.
        try{
            ShareDeviceUtils shareDeviceUtils = ShareDeviceUtils.getInstance();
            AccountTokenSign atsObject= shareDeviceUtils.getATSObject();
            if(atsObject!=null){
                return atsObject.isValid();
            }
        }catch (Exception e){
            return false;
        }
        return false;
    }

    /**
     * Looks up the store entry whose key is the current ad id string; the result is kept only once
     * non-empty.
     */
    public String GetADIDSkyStoneCache() {
        if (TextUtils.isEmpty(ADIDSkyStoneCache)) {
            ADIDSkyStoneCache = SPHelp.getInstance(BaseUtil.getContext()).getStringValue(GetGoogleAdId());
        }
        return ADIDSkyStoneCache;
    }

    /**
     * Same lookup keyed by the Android id; isValidSkyStoneParam and GetAndroidIDCache rely on it.
     */
    public String GetAndroidIdForSkyStone() {
        if (TextUtils.isEmpty(AndroidIDSkyStoneCache)) {
            AndroidIDSkyStoneCache = SPHelp.getInstance(BaseUtil.getContext()).getStringValue(GetAndroidId());
        }
        return AndroidIDSkyStoneCache;
    }



    private String GetASIDSkyStoneCache() {
        if (TextUtils.isEmpty(ASIDSkyStoneCache)) {
            ASIDSkyStoneCache = SPHelp.getInstance(BaseUtil.getContext()).getStringValue(GetGoogleAsId());
        }
        return ASIDSkyStoneCache;
    }

    public String GetAndroidId() {
        return AndroidIdUtil.getAndroidId();
    }
    public boolean isEnableUSSkyStone() { return AppConfigManager.isUsSkyStoneEnable(); }

    // 获取 android id
    public String GetAndroidIDCache() {
        // Chooses the SkyStone lookup or the raw Android id, and if the choice is empty returns
        // the raw Android id without caching it, so the next call chooses again.
        if (TextUtils.isEmpty(SKY_STONE_CACHE_ANDROID_ID)) {
            SKY_STONE_CACHE_ANDROID_ID = isEnableUSSkyStone()?GetAndroidIdForSkyStone():GetAndroidId();
        }
        if(TextUtils.isEmpty(SKY_STONE_CACHE_ANDROID_ID)){
            return GetAndroidId();
        }
        return SKY_STONE_CACHE_ANDROID_ID;
    }

    /**
     * Recomputes on every call and overwrites SKY_STONE_CACHE_ANDROID_ID even with "", with no
     * fallback to the raw id.
     */
    public String GetAndroidIDCacheMayEmpty() {
        Log.d("MSDK","isEnableUSSkyStone:"+isEnableUSSkyStone());
        String cache = "";
        if(isEnableUSSkyStone()){
            cache = GetAndroidIdForSkyStone();
        }else {
            cache = GetAndroidId();
        }
        return SKY_STONE_CACHE_ANDROID_ID = cache;
    }


    // 获取 ad id
    public String GetGoogleAdidCache() {
        // Unlike GetAndroidIDCache there is no fallback, so an empty choice is returned as "" and
        // retried on the next call.
        if (TextUtils.isEmpty(SKY_STONE_CACHE_ADID)) {
            SKY_STONE_CACHE_ADID = isEnableUSSkyStone()?GetADIDSkyStoneCache():GetGoogleAdId();
        }
        return SKY_STONE_CACHE_ADID;
    }

    // 获取 as id
    public String GetGoogleAsidCache() {
        // The ASID choice follows the same rule as the ad id: cached once non-empty, returned as
        // "" otherwise.
        if (TextUtils.isEmpty(SKY_STONE_CACHE_ASID)) {
            SKY_STONE_CACHE_ASID = isEnableUSSkyStone()?GetASIDSkyStoneCache():GetGoogleAsId();
        }
        return SKY_STONE_CACHE_ASID;
    }

    /**
     * True only when both the Android id and ad id lookups are non-empty; the ASID lookup is
     * logged but does not affect the result.
     */
    public boolean isValidSkyStoneParam() {
        if(!TextUtils.isEmpty(GetAndroidIdForSkyStone())&&!TextUtils.isEmpty(GetADIDSkyStoneCache())) {
            Log.i(TAG, "isValidSkyStoneParam true, AndroidID_US:" + GetAndroidIdForSkyStone() +" ADID_US:"+GetADIDSkyStoneCache() + " ASID_US:"+GetASIDSkyStoneCache());
            return true;
        }else {
            Log.i(TAG, "isValidSkyStoneParam false");
            return false;
        }
    }

    /**
     * Does nothing unless the option is enabled, or when the store already has an entry keyed by
     * this ASID, so a repeated read of the same ASID sends no second request.
     */
    public void startUSKeyStoneEncryptASID(String ASID) {
        if(AppConfigManager.isUsSkyStoneEnable()) {

            String asidUSSkyStone = SPHelp.getInstance(BaseUtil.getContext()).getStringValue(ASID);
            if (!TextUtils.isEmpty(asidUSSkyStone)) {
                Log.i(TAG, "startUSKeyStoneEncryptASID stop,asidUSSkyStone is exsit="+asidUSSkyStone);
                return;
            }

            // The sign value concatenates the Android id and the ad id; if the ad id has not been
            // read yet, GetGoogleAdId contributes "" and the sign is just the Android id.
            String sign_android_id = ShareDeviceUtils.getInstance().GetAndroidId()+ShareDeviceUtils.getInstance().GetGoogleAdId();

            String app_id = String.valueOf(AppConfigManager.getAppConfig("app_id"));
            // The callbacks only log the outcome; neither writes the store entry that is checked
            // above.
            SkyStoneManager.getInstance().skyStonePostASID(app_id, sign_android_id, ShareDeviceUtils.getInstance().GetAndroidId(), ASID, new AWSLogCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "startUSKeyStoneEncryptASID success");
                }
                @Override
                public void onFailed() {
                    Log.i(TAG, "startUSKeyStoneEncryptASID failed");
                }
            });
        }
    }

}
