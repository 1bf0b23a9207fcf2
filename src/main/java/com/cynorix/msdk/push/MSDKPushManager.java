/*
 * Manages push setup for the SDK through one shared instance that fetches the Firebase Cloud
 * Messaging token and uploads it with device and app identifiers to the configured backend. It
 * also forwards the token by reflection to the ShareAdjust and MSDKElvaManager classes when they
 * are on the classpath. init schedules the token fetch and a report of whether notifications are
 * enabled, and both depend on a non-empty device ID. Identifiers from AppConfigManager are read
 * lazily and cached in fields, while the API domain is read once when the instance is created.
 * Static helpers request the notification permission or open the system settings screens.
 */
package com.cynorix.msdk.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MSDKPushManager {
    public static final String TAG = "MSDKPushManager";
    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Created lazily by getInstance and never reset.
     */
    private static MSDKPushManager instance = null;
    private int currentAppID = 0;
    private int currentRegionID = 0;
    private int currentStoreID = 0;
    private String currentStore = "";
    /**
     * Empty until a successful token fetch in getFCMToken stores one; uploads triggered from the
     * messaging service's onNewToken do not update this field.
     */
    private String currentFCMToken = "";
    /**
     * Text of the last upload outcome, set by the request callbacks; empty until one of them runs.
     */
    public String FCMTokenStatus = "";

    /**
     * Synchronized so that concurrent first calls create only one instance. The domain is loaded
     * only here, so a domain configured after first access is not picked up.
     */
    public synchronized static MSDKPushManager getInstance() {
        if (instance == null) {
            instance = new MSDKPushManager();
            // init app domain
            instance.initAppDomain();
        }
        return instance;
    }

    /**
     * The work runs 5000 ms later on a Handler bound to the calling thread's Looper, so init must
     * be called on a thread that has one, such as the main thread.
     */
    public void init(){
        BaseUtil.MSDKLogD(TAG, "MSDKPushManager init");
        Handler mAppThreadHandler = new Handler();
        mAppThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MSDKTrace.getInstance().startTrace("MSDKInitPush");
                String did =MSDKManager.getInstance().getDid();
                // Without a device ID, neither the token nor the notification status is sent, and
                // nothing schedules another attempt.
                if(!TextUtils.isEmpty(did)){
                    BaseUtil.MSDKLogD(TAG, "start updatePushSettings");
                    getFCMToken();
                    updatePushSettings();
                    // The trace closes right after the token request starts, before its
                    // asynchronous result arrives.
                    MSDKTrace.getInstance().endTrace("MSDKInitPush", true);
                }else{
                    BaseUtil.MSDKLogE(TAG, "DID is empty,Push Module Init Failed！");
                    MSDKTrace.getInstance().endTrace("MSDKInitPush", false);
                }
                
            }
        }, 5000);
    }


    // sync notification enable/disable status
    private void updatePushSettings(){
        //notification status
        boolean isNotificationEnable = checkNotifySetting();
        // Reported on every successful init, not only when the status changes.
        DataReportNotifySetting(isNotificationEnable);
    }

    private void getFCMToken() {
        try {
            MSDKTrace.getInstance().startTrace("MSDKGetFCMToken");
            // The token arrives asynchronously in the listener. A successful non-empty token is
            // cached first, then sent to the backend and then to ShareAdjust.
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            MSDKTrace.getInstance().endTrace("MSDKGetFCMToken", false);
                            return;
                        }
        
                        // Get new FCM registration token
                        String token = task.getResult();
        
                        BaseUtil.MSDKLogD(TAG, "FCM Token:"+ token);
                        if(!TextUtils.isEmpty(token)) {
                            currentFCMToken = token;
                            updateFCMTokenToServer(token);
                            updateFCMTokenToAdjust(token);
                            MSDKTrace.getInstance().endTrace("MSDKGetFCMToken", true);
                        }
                    }
                });
        } catch (Exception ex){
            // Catches exceptions thrown while starting the request, for example from
            // FirebaseMessaging.getInstance; a failed task is handled inside the listener instead.
            BaseUtil.MSDKLogE(TAG,"ERROR FirebaseMessaging getToken!");
            MSDKTrace.getInstance().endTrace("MSDKGetFCMToken", false);
        }
    }

    public String getCurrentFCMToken(){
        if(TextUtils.isEmpty(currentFCMToken)) return "";
        return currentFCMToken;
    }

    /**
     * Static so it can run without the instance. With no application context it returns true, so
     * the reported status is "enabled".
     */
    public static boolean checkNotifySetting() {
        if (BaseUtil.getContext() != null) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(BaseUtil.getContext());
            boolean enable = notificationManagerCompat.areNotificationsEnabled();
            BaseUtil.MSDKLogD(TAG, "Notification is enable = " + enable);
            return enable;
        }
        return true;
    }

    public String getDID(){
        return MSDKManager.getInstance().getDid();
    }

    /**
     * Zero doubles as "not loaded". A missing key, a non-Integer value (ClassCastException) or a
     * null value (NullPointerException on unboxing) is swallowed and 0 is returned, so the lookup
     * repeats on the next call. The region and store ID getters work the same way.
     */
    public int getAppID(){
        if(currentAppID != 0) return currentAppID;
        try {
            currentAppID = (Integer)AppConfigManager.getAppConfig("app_id");
        }catch (Exception e){
        }
        return currentAppID;
    }

    public int getRegionID() {
        if(currentRegionID != 0) return currentRegionID;
        try {
            currentRegionID = (Integer)AppConfigManager.getAppConfig("region_id");
        }catch (Exception e){
        }
        return currentRegionID;
    }

    public int getStoreID() {
        if(currentStoreID != 0) return currentStoreID;
        try {
            currentStoreID = (Integer)AppConfigManager.getAppConfig("store_id");
        }catch (Exception e){
        }
        return currentStoreID;
    }

    /**
     * An empty field means "not loaded". A null config value is stored and returned as null, and
     * the lookup runs again on the next call.
     */
    public String getStore(){
        if(!TextUtils.isEmpty(currentStore)) return currentStore;
        try {
            currentStore = (String)AppConfigManager.getAppConfig("store");
        }catch (Exception e){
        }
        return currentStore;
    }

    /**
     * Cached ShareAdjust instance, shared by all calls and resolved once.
     */
    public static Object adjustObject = null;
    public void updateFCMTokenToAdjust(final String fcmToken){
        //sync token to adjust
        if(!checkEvnAdjust()) return;
        // Reflection avoids a compile-time dependency on ShareAdjust. Every failure here is caught
        // and only logged at debug level.
        try {
            Class<?> clazz = Class.forName("com.cynorix.msdk.analytics.adjust.ShareAdjust");
            if(adjustObject == null){
                // getDeclaredMethod throws NoSuchMethodException rather than returning null, so
                // the constructor fallback runs only when getInstance exists but returns null.
                // Passing clazz as the receiver works because a static method ignores it.
                Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
                if(getInstanceMethod != null){
                    adjustObject = getInstanceMethod.invoke(clazz);
                }
                if(adjustObject == null){
                    adjustObject = clazz.newInstance();
                }
            }
            if(adjustObject == null) return;
            // The target signature is setPushToken(String, Context); a mismatch throws into the
            // catch.
            Method setFCMTokenMethod = clazz.getMethod("setPushToken", String.class,Context.class);
            if(setFCMTokenMethod == null) return;
            // Skips silently while no application context is available.
            if(BaseUtil.getContext() == null) return;
            setFCMTokenMethod.invoke(adjustObject, fcmToken,BaseUtil.getContext());  
            BaseUtil.MSDKLogD(TAG, "updateFCMTokenToAdjust success:"+ fcmToken);
        } catch (Exception e) {
            BaseUtil.MSDKLogD(TAG, "updateFCMTokenToAdjust Error:"+ e.toString());
        }

    }


    /**
     * Base address for the token upload, filled by initAppDomain; it stays empty when the config
     * has no non-empty "domain".
     */
    public static String API_DOMAIN = "";
    public void updateFCMTokenToServer(String fcmToken){
        BaseUtil.MSDKLogD(TAG, "request updateFCMTokenToServer fcmToken:"+ fcmToken);
        // Null or empty tokens are ignored.
        if(TextUtils.isEmpty(fcmToken)) return;
        //params
        Map<String, Object> params = new HashMap<>();
        // Identifiers that were never loaded are sent as they are: 0 for the numeric IDs and "" or
        // null for the store.
        params.put("did", getDID());
        params.put("fcm_token", fcmToken);
        params.put("app_id", getAppID());
        params.put("region_id", getRegionID());
        params.put("store_id",getStoreID());
        params.put("store",getStore());

        // Posts to API_DOMAIN plus API_UPDATE_FCM_TOKEN. The callbacks only log and set
        // FCMTokenStatus, and nothing retries after a failure.
        NetworkManager.getInstance().requestPost(params, API_DOMAIN, API_UPDATE_FCM_TOKEN,false, new Callback(){
    
            @ Override
            public void onSuccess(int errCode, String errMessage, String rspBaseJsonData, String reqId, int SvrTime, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "updateFCMTokenToServer success");
                FCMTokenStatus = "update fcmToken success!";
            }
    
            @ Override
            public void onFailed(int errCode, String errMessage, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "updateFCMTokenToServer failed:"+errMessage+" errCode:"+errCode+" reqID:"+reqId);
                FCMTokenStatus = "update fcmToken failed!"+errMessage;
            }
            
        });

        //elva token
        try{
            // The MSDKElvaManager handoff runs whatever the server request's outcome. It uses the
            // same getInstance-or-constructor lookup as the ShareAdjust path, cached in
            // elvaObject.
            if(checkEvnElva()){
                try {
                    Class<?> clazz = Class.forName("com.cynorix.msdk.elva.MSDKElvaManager");
                    if(elvaObject == null){
                        Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
                        if(getInstanceMethod != null){
                            elvaObject = getInstanceMethod.invoke(clazz);
                        }
                        if(elvaObject == null){
                            elvaObject = clazz.newInstance();
                        }
                    }
                    // Returning here only skips the rest of the handoff, because the handoff is
                    // the method's last step.
                    if(elvaObject == null) return;
                    // This target method takes only the token string, with no Context.
                    Method setFCMTokenMethod = clazz.getMethod("setPushTokenAndPlatform", String.class);
                    setFCMTokenMethod.invoke(elvaObject, fcmToken); 
                    BaseUtil.MSDKLogD(TAG, "elva setPushTokenAndPlatform success:"+ fcmToken);
                } catch (Exception e) {
                    BaseUtil.MSDKLogD(TAG, "setPushTokenAndPlatform Error:"+ e);
                }
            }
        }catch (Exception e) {
            BaseUtil.MSDKLogE(TAG,"MSDKElvaManager setPushTokenAndPlatform failed!");
        }

    }

    public static Object elvaObject = null;
    /**
     * Class.forName checks that the class is present and initializes it if found; only
     * ClassNotFoundException counts as absent.
     */
    public boolean checkEvnElva(){
        try{
            Class<?> clazz = Class.forName("com.cynorix.msdk.elva.MSDKElvaManager");
            return true;
        }catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The same presence probe as checkEvnElva, applied to ShareAdjust.
     */
    public boolean checkEvnAdjust(){
        boolean res = true;
        try{
            Class<?> clazz = Class.forName("com.cynorix.msdk.analytics.adjust.ShareAdjust");
        }catch (ClassNotFoundException e) {
            res = false;
        }
        return res;
    }

    public void initAppDomain() {
        try {
            // A missing key or a non-String value is swallowed, which leaves API_DOMAIN unchanged.
            String domain_str = (String)AppConfigManager.getAppConfig("domain");
            if(!TextUtils.isEmpty(domain_str)){
                API_DOMAIN = domain_str;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Path appended to API_DOMAIN for the token upload.
     */
    public static String API_UPDATE_FCM_TOKEN = "/push/device/bind-did-fcm-token";
    public void DataReportNotifySetting(boolean isEnable) {
        
        BaseUtil.MSDKLogD(TAG, "request updateNotifySetting isEnable:"+ isEnable);
        // The status is encoded as 2 for enabled and 1 for disabled. For example, false yields
        // {"notification_status":1}, which is sent as the event's properties.
        String properties = "{\"notification_status\":"+(isEnable ? 2 : 1)+"}";
        MSDKManager.getInstance().trackEvent("__push_off_notification__",properties);
    }


    /**
     * On API 33+, the first call asks for the permission; after that, a denied permission with no
     * rationale to show opens settings instead of asking. Otherwise it requests with code 100,
     * delivered to the activity's onRequestPermissionsResult.
     */
    public static void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT>=33) {
            int ret = ActivityCompat.checkSelfPermission(activity,POST_NOTIFICATIONS);
            
            // When the permission is already granted, nothing happens.
            if (ret==PackageManager.PERMISSION_DENIED) {
                // The flag is stored under the permission name, in preferences named by TAG, and
                // marks that the system prompt was already requested once. When the flag is set
                // and no rationale is due, a new request would not show a prompt, so settings are
                // opened instead.
                SharedPreferences sp = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if(sp.getBoolean(POST_NOTIFICATIONS, false) && !ActivityCompat.shouldShowRequestPermissionRationale(activity,POST_NOTIFICATIONS)){
                    enableNotification(activity);
                }else{
                    // The flag is written before the request so the next call can tell a first
                    // request from a lasting denial.
                    sp.edit().putBoolean(POST_NOTIFICATIONS, true).apply();
                    ActivityCompat.requestPermissions(activity, new String[]{POST_NOTIFICATIONS}, 100);
                }
            } 
        } else {
            // below API 33 there is no runtime permission, only the notification switch
            if(!NotificationManagerCompat.from(activity).areNotificationsEnabled()){
                enableNotification(activity);
            }
        }
    }

    /**
     * Opens the app's notification settings page; if starting that screen throws, the app details
     * page is opened instead.
     */
    public static void enableNotification(Context context){
        try {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);

            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // fall back to the app details settings page
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        }
    }

    /**
     * Does nothing for a null activity, and shows the dialog only while notifications are
     * disabled.
     */
    public void checkNotificationDialog(final Activity activity,final String title,final String message,final String positiveText,final String negativeText) {
        if(activity==null) return;
        if(!NotificationManagerCompat.from(activity).areNotificationsEnabled()){
            // AlertDialog must be built and shown on the UI thread, so this method may be called
            // from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity).setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button opens the app details settings page, while the
                            // negative button only dismisses the dialog.
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package",activity.getPackageName(),null));
                            activity.startActivity(intent);
                            if(dialog != null) dialog.dismiss();
                        }
                    })
                    .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            if(dialog != null) dialog.dismiss();
                        }
                    })
                    .show();
                }
            });
            
        }

        
    }



}
