/*
 * Routes share requests to per-channel sharers and turns each result into a JSON message for Unity
 * plus a tracked report event. There are two entry points. The older path stores an MSDKShareData
 * through setShareData, which must run before share() so the Facebook or TikTok sharer is
 * initialised and already holds the result callback. The V2 path first checks that the target app
 * is installed, then hands the request and a fresh listener from getShareListener to that
 * channel's sharer. The stored request is shared state read by share, onActivityResult and
 * handleShareResult. reportData is the single report map that the older-path callbacks write into,
 * and it is cleared at the start of each share.
 */
package com.cynorix.msdk.share;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.UnityBridge;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.share.facebook.FacebookShareListener;
import com.cynorix.msdk.share.facebook.ShareFacebook;
import com.cynorix.msdk.share.kakao.ShareKakao;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.share.scheme.ShareLine;
import com.cynorix.msdk.share.scheme.ShareNaver;
import com.cynorix.msdk.share.scheme.ShareSystem;
import com.cynorix.msdk.share.scheme.ShareTwitter;
import com.cynorix.msdk.share.scheme.ShareWhatsApp;
import com.cynorix.msdk.share.tiktok.ShareTiktok;
import com.cynorix.msdk.share.tiktok.TiktokShareListener;
import com.cynorix.msdk.tools.ActivityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MSDK的分享相关接口的管理类
 */
public class MSDKShareManager {

    /**
     * Event name used for every report this class tracks, on both the older and the V2 path.
     */
    public static String SHARE_DATA_REPORT_KEY = "__msdk_share_event__";

    /**
     * Values sent as "share_result" in reports.
     */
    private static final int REPORT_CODE_CANCEL = -2; //用户取消
    /**
     * Written only by the V2 listener, when onShareFailed receives code -1, as happens after a
     * failed install check.
     */
    private static final int REPORT_CODE_NO_INSTALL = -1; //未安装
    private static final int REPORT_CODE_SUCCESS = 0; //成功
    /**
     * Written only when share() itself throws.
     */
    private static final int REPORT_CODE_SYSTEM_ERROR = -3; // 系统错误
    /**
     * Used for every failure a sharer reports back, and on the V2 path for any failure code other
     * than -1.
     */
    private static final int REPORT_CODE_THIRD_ERROR = -4;// 三方错误

    /**
     * Unity object and method that receive every result message, as JSON carrying errorCode and
     * msg.
     */
    public static String MSDK_UNITY_GB_SHARE = "MSDKShareManager";
    public static String MSDK_UNITY_METHOD_SHARE_RESULT = "OnCallbackShareResult";

    /**
     * Report map for the older path: share() clears it and adds share_type and share_content, then
     * the callbacks installed in setShareData add the result and track it. The V2 path also clears
     * it and writes share_type and share_channel, but its listener reports from its own map.
     */
    private Map<String, Object> reportData;

    /**
     * Last request passed to setShareData, null until the first call; share() and both result
     * handlers read it.
     */
    private MSDKShareData shareData;

    private static final String PACKAGE_FB = "com.facebook.katana";
    private static final String PACKAGE_FB_LITE = "com.facebook.lite";
    private static final String PACKAGE_TWITTER = "com.twitter.android";
    private static final String PACKAGE_WHATSAPP = "com.whatsapp";
    private static final String PACKAGE_KAKAO = "com.kakao.talk";
    private static final String PACKAGE_TT = "com.ss.android.ugc.aweme.mobile";
    private static final String PACKAGE_LINE = "jp.naver.line.android";
    private static final String PACKAGE_NAVER = "com.nhn.android.navercafe";

    /**
     * Maps package name to display name for the apps this class knows about, and is read by
     * getInstalledApps. It is static but is filled only when the singleton is constructed.
     */
    private static final HashMap<String, String> packages = new HashMap<>();

    /**
     * Holder idiom: the instance, and with it the filled packages map, is created on the first
     * getInstance call, and class initialisation guarantees this happens once.
     */
    private static class SingletonHolder {
        private static MSDKShareManager INSTANCE = new MSDKShareManager();
    }

    private MSDKShareManager() {
        reportData = new HashMap<>();

        packages.put(PACKAGE_FB, "facebook");
        packages.put(PACKAGE_FB_LITE, "facebook lite");
        packages.put(PACKAGE_TWITTER, "twitter");
        packages.put(PACKAGE_WHATSAPP, "whatsApp");
        packages.put(PACKAGE_KAKAO, "kakao");
        packages.put(PACKAGE_TT, "tiktok");
        packages.put(PACKAGE_LINE, "line");
        packages.put(PACKAGE_NAVER, "naver");
    }

    public static MSDKShareManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Stores the request and, for FACEBOOK, MESSENGER and TIKTOK, inits the sharer and replaces its
     * callback. Each callback sends to Unity first, then reports, then calls the listener of the
     * request passed here, not of any later one. Any throw reaches that listener as code 301, and a
     * null request gets no callback.
     */
    public MSDKShareManager setShareData(final MSDKShareData shareData) {
        try {
            this.shareData = shareData;
            // A type other than these three stores the request without installing any callback. A
            // null request fails on this line and lands in the catch.
            if (shareData.getShareType() == MSDKShareType.FACEBOOK || shareData.getShareType() == MSDKShareType.MESSENGER) {
                ShareFacebook.getInstance().init();
                ShareFacebook.getInstance().setCallbackListener(new FacebookShareListener() {
                    @Override
                    public void onShareSuccess() {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("errorCode", 0);
                            json.put("msg", "success");

                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Reporting has its own catch-all so that a failing tracker cannot stop
                        // the listener call below. The values are added to reportData, which still
                        // holds the share_type and share_content written by share().
                        try {
                            reportData.put("share_result_message", "success");
                            reportData.put("share_result", REPORT_CODE_SUCCESS);
                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportData).toString());
                        } catch (Throwable ex) {
                        }

                        // The request's listener may be null, as it is for the bare requests built
                        // by share(MSDKShareDataV2). In that case only Unity and the report see
                        // the result.
                        if (shareData.getListener() != null) {
                            shareData.getListener().onShareSuccess();
                        }
                    }

                    @Override
                    public void onShareCancel() {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("errorCode", -2);
                            json.put("msg", "cancel");

                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            reportData.put("share_result_message", "user cancel");
                            reportData.put("share_result", REPORT_CODE_CANCEL);
                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY,
                                    new JSONObject(reportData).toString());
                        } catch (Throwable ex) {
                        }

                        if (shareData.getListener() != null) {
                            shareData.getListener().onShareCancel();
                        }
                    }

                    @Override
                    public void onShareError(int code, String msg) {
                        JSONObject json = new JSONObject();
                        try {
                            // Unity always gets -4 here, while the listener below still receives
                            // the sharer's own code and message. For example, code 5 reaches Unity
                            // as -4 but reaches the listener as 5.
                            json.put("errorCode", -4);
                            json.put("msg", msg);

                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            reportData.put("share_result_message", msg);
                            reportData.put("share_result", REPORT_CODE_THIRD_ERROR);
                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY,
                                    new JSONObject(reportData).toString());
                        } catch (Throwable ex) {
                        }

                        if (shareData.getListener() != null) {
                            shareData.getListener().onShareFailed(code, msg);
                        }
                    }
                });
            } else if (shareData.getShareType() == MSDKShareType.TIKTOK) {
                // The TikTok callback mirrors the Facebook one: Unity gets 0 for success, -4 with
                // the sharer's msg for failure and -2 for cancel, with the matching report codes.
                ShareTiktok.getInstance().init();
                ShareTiktok.getInstance().setCallbackListener(new TiktokShareListener() {
                    @Override
                    public void onShareSuccess() {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("errorCode", 0);
                            json.put("msg", "success");

                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            reportData.put("share_result_message", "success");
                            reportData.put("share_result", REPORT_CODE_SUCCESS);

                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportData).toString());
                        } catch (Throwable ex) {
                        }

                        if (shareData.getListener() != null) {
                            shareData.getListener().onShareSuccess();
                        }
                    }

                    @Override
                    public void onShareFailed(int code, String msg) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("errorCode", -4);
                            json.put("msg", msg);

                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            reportData.put("share_result_message", msg);
                            reportData.put("share_result", REPORT_CODE_THIRD_ERROR);
                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY,
                                    new JSONObject(reportData).toString());
                        } catch (Throwable ex) {
                        }

                        if (shareData.getListener() != null) {
                            shareData.getListener().onShareFailed(code, msg);
                        }
                    }

                    @Override
                    public void onShareCancel() {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("errorCode", -2);
                            json.put("msg", "cancel");

                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            reportData.put("share_result_message", "user cancel");
                            reportData.put("share_result", REPORT_CODE_CANCEL);
                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY,
                                    new JSONObject(reportData).toString());
                        } catch (Throwable ex) {
                        }

                        if (shareData.getListener() != null) {
                            shareData.getListener().onShareCancel();
                        }

                    }
                });
            }
        } catch (Throwable ex) {
            // A throw during init or listener setup reaches only the listener. No Unity message or
            // report is sent for it.
            if (shareData != null && shareData.getListener() != null) {
                shareData.getListener().onShareFailed(301, ex.getMessage());
            }
        }
        // Returns this so the share can be chained, e.g. getInstance().setShareData(data).share().
        return this;
    }

    /**
     * 分享操作
     */
    public void share() {
        try {
            // Clearing first drops the result and content keys left by the previous share, so each
            // report describes only the current request.
            reportData.clear();
            MSDKShareType shareType = this.shareData.getShareType();
            // A null type makes the switch throw, and the catch turns that into listener code 301.
            // If no request is stored at all, the catch does nothing.
            switch (shareType) {
                case FACEBOOK:
                    reportData.put("share_type", 1);
                    // Photo, video and link are each checked, and every non-empty one is shared,
                    // so share_content keeps the last one set. For example, a request with a photo
                    // and a link makes two share calls and reports share_content 3.
                    if (!TextUtils.isEmpty(this.shareData.getPhotoPath())) {
                        reportData.put("share_content", 1);
                        ShareFacebook.getInstance().sharePhoto(this.shareData.getPhotoPath());
                    }
                    if (!TextUtils.isEmpty(this.shareData.getVideoPath())) {
                        reportData.put("share_content", 2);
                        ShareFacebook.getInstance().shareVideo(this.shareData.getVideoPath());
                    }
                    if (!TextUtils.isEmpty(this.shareData.getLink())) {
                        reportData.put("share_content", 3);
                        ShareFacebook.getInstance().shareLink(this.shareData.getLink(), this.shareData.getTag());
                    }
                    break;
                // Messenger shares only a photo. Video and link are ignored, and the share is
                // reported under the same share_type 1 as Facebook.
                case MESSENGER:
                    reportData.put("share_type", 1);
                    if (!TextUtils.isEmpty(this.shareData.getPhotoPath())) {
                        reportData.put("share_content", 1);
                        ShareFacebook.getInstance().shareMessengerPhoto(this.shareData.getPhotoPath());
                    }
                    break;
                case TIKTOK:
                    // If neither path is set, nothing is shared and the map holds only share_type.
                    reportData.put("share_type", 2);
                    if (!TextUtils.isEmpty(this.shareData.getPhotoPath())) {
                        reportData.put("share_content", 1);
                        ShareTiktok.getInstance().sharePhoto(this.shareData.getPhotoPath());
                    }

                    if (!TextUtils.isEmpty(this.shareData.getVideoPath())) {
                        reportData.put("share_content", 2);
                        ShareTiktok.getInstance().shareVideo(this.shareData.getVideoPath());
                    }
                    break;
            }
        } catch (Throwable ex) {
            // The listener gets 301 first, then the report is written with -3 and the exception
            // message. Without a listener, no report is sent either.
            if (shareData != null && shareData.getListener() != null) {
                shareData.getListener().onShareFailed(301, ex.getMessage());

                reportData.put("share_result", REPORT_CODE_SYSTEM_ERROR);
                reportData.put("share_result_message", ex.getMessage());

                try {
                    DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportData).toString());
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Returns quietly on null. On this path, results reach Unity and the report only through the
     * listener built by getShareListener.
     */
    public void share(MSDKShareDataV2 shareData) {
        if (shareData == null) {
            return;
        }

        // The install check runs before reportData is touched. A missing app, or a channel the
        // check does not recognise, fails with -1 (Unity errorCode -1, report share_result -1) and
        // nothing is shared.
        if(!checkInstalled(shareData.getShareChannel())) {
            getShareListener(shareData).onShareFailed(-1, "app not installed");
            return;
        }

        // These keys serve the callbacks that setShareData installs below; the V2 listener reports
        // from its own map.
        reportData.clear();
        reportData.put("share_type", shareData.getShareType());
        reportData.put("share_channel", shareData.getShareChannel());

        BaseUtil.MSDKLogD("shareTag", "share: " + shareData.toString());

        switch (shareData.getShareChannel()) {
            case MSDKShareDataV2.SHARE_CHANNEL_FACEBOOK:
                MSDKShareData facebookData = new MSDKShareData();
                facebookData.setShareType(MSDKShareType.FACEBOOK);
                // A bare request carrying only a type: setShareData initialises the sharer and
                // installs its callback, and storing it lets onActivityResult route Facebook
                // results. Its listener is null, so that callback only messages Unity and writes
                // the report.
                setShareData(facebookData);
                ShareFacebook.getInstance().share(shareData, getShareListener(shareData));
                break;
            case MSDKShareDataV2.SHARE_CHANNEL_TIKTOK:
                MSDKShareData tiktokData = new MSDKShareData();
                tiktokData.setShareType(MSDKShareType.TIKTOK);
                // The same applies for TikTok, so that handleShareResult forwards the result
                // intent to the TikTok sharer.
                setShareData(tiktokData);
                ShareTiktok.getInstance().share(shareData, getShareListener(shareData));
                break;
            case MSDKShareDataV2.SHARE_CHANNEL_TWITTER:
                ShareTwitter.getInstance().share(shareData, getShareListener(shareData));
                break;
            case MSDKShareDataV2.SHARE_CHANNEL_WHATSAPP:
                ShareWhatsApp.getInstance().share(shareData, getShareListener(shareData));
                break;
            case MSDKShareDataV2.SHARE_CHANNEL_SYSTEM:
                ShareSystem.getInstance().share(shareData, getShareListener(shareData));
                break;
            case MSDKShareDataV2.SHARE_CHANNEL_KAKAO:
                ShareKakao.getInstance().share(shareData, getShareListener(shareData));
                break;
            case MSDKShareDataV2.SHARE_CHANNEL_LINE:
                ShareLine.getInstance().share(shareData, getShareListener(shareData));
                break;
            case MSDKShareDataV2.SHARE_CHANNEL_NAVER:
                ShareNaver.getInstance().share(shareData, getShareListener(shareData));
                break;
        }
    }

    /**
     * Returns JSON such as {"installed_app":["whatsApp","kakao"]}, naming the known apps found
     * among the installed packages, in HashMap iteration order. Any throw leaves the empty result
     * it started with.
     */
    public String getInstalledApps() {
        final HashMap<String, String> tempPackages = new HashMap<>();
        String result = "";
        try {
            //获取所有安装的app的packageName
            List<PackageInfo> packageInfos = ActivityUtil.getInstance().getCurrentActivity().getPackageManager()
                    .getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            // Only the keys matter: the map acts as a set for the containsKey lookups below.
            for (PackageInfo packageInfo : packageInfos) {
                tempPackages.put(packageInfo.packageName, "");
                Log.i("packageTag", "getInstalledApps: " + packageInfo.packageName);
            }

            JSONObject object = new JSONObject();

            JSONArray jsonArray = new JSONArray();
            // Facebook and Facebook Lite are separate entries, so both names appear when both apps
            // are installed.
            Set<Map.Entry<String, String>> entries = packages.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                if (tempPackages.containsKey(entry.getKey())) {
                    jsonArray.put(entry.getValue());
                }
            }

            object.put("installed_app", jsonArray);

            result = object.toString();
        } catch (Throwable e) {
        }

        return result;
    }

    /**
     * Runs the same package scan as getInstalledApps, then maps it per channel. Facebook Lite does
     * not count for the Facebook channel. An unknown channel, or any throw during the scan,
     * returns false.
     */
    private boolean checkInstalled(int shareChannel) {
        final HashMap<String, String> tempPackages = new HashMap<>();
        try {
            //获取所有安装的app的packageName
            List<PackageInfo> packageInfos = ActivityUtil.getInstance().getCurrentActivity().getPackageManager()
                    .getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo packageInfo : packageInfos) {
                tempPackages.put(packageInfo.packageName, "");
            }

            switch (shareChannel) {
                case MSDKShareDataV2.SHARE_CHANNEL_FACEBOOK:
                    return tempPackages.containsKey(PACKAGE_FB);
                case MSDKShareDataV2.SHARE_CHANNEL_TIKTOK:
                    return tempPackages.containsKey(PACKAGE_TT);
                case MSDKShareDataV2.SHARE_CHANNEL_TWITTER:
                    return tempPackages.containsKey(PACKAGE_TWITTER);
                case MSDKShareDataV2.SHARE_CHANNEL_WHATSAPP:
                    return tempPackages.containsKey(PACKAGE_WHATSAPP);
                case MSDKShareDataV2.SHARE_CHANNEL_SYSTEM:
                    // 系统分享无需检查安装
                    return true;
                case MSDKShareDataV2.SHARE_CHANNEL_KAKAO:
                    return tempPackages.containsKey(PACKAGE_KAKAO);
                case MSDKShareDataV2.SHARE_CHANNEL_LINE:
                    return tempPackages.containsKey(PACKAGE_LINE);
                case MSDKShareDataV2.SHARE_CHANNEL_NAVER:
                    return tempPackages.containsKey(PACKAGE_NAVER);
            }
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * Built fresh for each share. Its own report map is seeded with type and channel, so a later
     * share's reportData.clear() does not touch this report.
     */
    private MSDKShareListener getShareListener(MSDKShareDataV2 shareData) {
        final Map<String, Object> reportDataV2 = new HashMap<>();
        reportDataV2.put("share_type", shareData.getShareType());
        reportDataV2.put("share_channel", shareData.getShareChannel());

        return new MSDKShareListener() {
            @Override
            public void onShareSuccess() {
                JSONObject json = new JSONObject();
                try {
                    json.put("errorCode", 0);
                    json.put("msg", "success");

                    UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    reportDataV2.put("share_result_message", "success");
                    reportDataV2.put("share_result", REPORT_CODE_SUCCESS);
                    DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportDataV2).toString());
                } catch (Throwable ex) {
                }
            }

            @Override
            public void onShareFailed(int code, String msg) {
                JSONObject json = new JSONObject();
                try {
                    json.put("errorCode", code);
                    json.put("msg", msg);

                    UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    reportDataV2.put("share_result_message", msg);
                    // Unity receives the code unchanged, but the report maps it: -1 becomes
                    // REPORT_CODE_NO_INSTALL, and any other code, e.g. 301, becomes -4.
                    reportDataV2.put("share_result", code == -1 ? REPORT_CODE_NO_INSTALL : REPORT_CODE_THIRD_ERROR);
                    DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportDataV2).toString());
                } catch (Throwable ex) {
                }
            }

            @Override
            public void onShareCancel() {
            }
        };
    }

    /**
     * Must be forwarded from the host activity. Only Facebook and Messenger consume it. TikTok
     * results come through handleShareResult, and other types are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the request stored by setShareData, including the bare one that
        // share(MSDKShareDataV2) stores, so results go to whichever sharer was set up last.
        if (shareData == null || shareData.getShareType() == null) return;
        if (shareData.getShareType() == MSDKShareType.TIKTOK) {
            return;
        } else if (shareData.getShareType() == MSDKShareType.FACEBOOK || shareData.getShareType() == MSDKShareType.MESSENGER) {
            ShareFacebook.getInstance().handleShareResult(requestCode, resultCode, data);
        }
    }

    /**
     * 使用Tiktok分享时，需调用此方法
     */
    public void handleShareResult(Intent intent) {
        try {
            // Acts only when the stored request is TIKTOK, and returns at once when none is
            // stored. Any throw from the TikTok handler is swallowed, so a bad intent produces no
            // callback from here.
            if (shareData == null || shareData.getShareType() == null) return;
            if (shareData.getShareType() == MSDKShareType.TIKTOK) {
                ShareTiktok.getInstance().handleShareResult(intent);

            }
        } catch (Throwable ex) {
        }
    }

    /**
     * 是否支持链接分享的功能
     *
     * @return true:支持；false:不支持
     */
    public static boolean isSupportLink() {
        // A constant answer; it checks neither installed apps nor channel.
        return true;
    }
}
