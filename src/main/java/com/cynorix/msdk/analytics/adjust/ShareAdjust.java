/*
 * Connects the Adjust attribution SDK to the MSDK analytics layer. init builds one AdjustConfig,
 * hooks the session, event and attribution callbacks, and starts tracking, while trackEvent turns
 * a flat parameter map into an Adjust event. Each callback result is sent twice: as JSON to the
 * registered IAnalyticsListener, and as a compact "__adjust_callback__" report that
 * postToMSDKTrackEvent hands to MSDKManager through reflection. The attribution callback caches
 * network, campaign, adgroup and creative in mapReportData, and later session and event reports
 * copy these fields from there. The callbacks are installed only if a listener is already set, so
 * setListener must run before init.
 */
package com.cynorix.msdk.analytics.adjust;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.cynorix.msdk.analytics.base.AnalyticsBase;
import com.cynorix.msdk.analytics.base.AnalyticsType;
import com.cynorix.msdk.analytics.base.IAnalyticsListener;
import com.cynorix.msdk.core.util.FileUtil;
import com.cynorix.msdk.tools.JsonUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class ShareAdjust extends AnalyticsBase {
	private final String TAG = "ShareAdjust";

	/**
	 * Lazily created by getInstance. The Adjust calls used here are static, so this object mainly
	 * holds the config, the attribution cache and the event counter.
	 */
	private static ShareAdjust mInstance;

	/**
	 * Built on the first successful init and reused by later calls. A second init keeps the app
	 * token and context of the first one.
	 */
	private AdjustConfig mAdjustConfig = null;
	/**
	 * Last attribution values, keyed "network", "campaign", "adgroup" and "creative". It stays
	 * null until the first attribution callback arrives, and GetReportData reads it for session
	 * and event reports.
	 */
	private HashMap<String,String> mapReportData = null;
	
	/**
	 * Counts reported event successes. Only the value zero lets
	 * postToDataReport(AdjustEventSuccess) send a report, so at most one is sent for the life of
	 * the instance.
	 */
	private int countOfTrackEvent = 0;

	private ShareAdjust() {}
	
	/**
	 * Double-checked locking: the lock is taken only while the instance is still null, and the
	 * second check stops two racing threads from each building one.
	 */
	public static ShareAdjust getInstance() {
		if (mInstance == null) {
			synchronized (ShareAdjust.class) {
				if (mInstance == null) {
					mInstance = new ShareAdjust();
				}
			}
		}
		return mInstance;
	}
	
	@Override
	public String getSDKVersion() {
		return Adjust.getSdkVersion();
	}
	
	/**
	 * The context argument is not used. The flag goes straight to Adjust as measurement consent.
	 */
	public void applyAnalytics(Context context, boolean enable) {
		Adjust.trackMeasurementConsent(enable);
	}
	
	@Override
	public void init(Context context, HashMap<String, Object> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			if (isDebug()) {
				Log.e(TAG, "init, parameters is null or empty");
			}
			return;
		}
		
		// Stored before the Enabled check, so a disabled call still records the context.
		setContext(context);

		try {
			// "0" or "false" stops init before any Adjust call, so nothing is tracked. Any other
			// value, such as "1" or "true", continues. A failure while reading the flag, such as a
			// null value, is swallowed and init goes on.
			if(parameters.containsKey("Enabled")) {
				String Enabled = parameters.get("Enabled").toString();
				if (Enabled.equals("0") || Enabled.equals("false")) {
					if (isDebug()) {
						Log.w(TAG, "init, Enabled: " + Enabled);
					}
					return;
				}
			}
		} catch (Throwable e) {}

		try {
			// The keys are tried in order "app_id", then "AppId", then "app_token", and the first
			// present key wins. If none is present the string stays empty and init returns below.
			String appId = "";
			if (parameters.containsKey("app_id")) {
				appId = parameters.get("app_id").toString();
			} else if (parameters.containsKey("AppId")) {
				appId = parameters.get("AppId").toString();
			} else if (parameters.containsKey("app_token")) {
				appId = parameters.get("app_token").toString();
			}

			if (TextUtils.isEmpty(appId)) {
				if (isDebug()) {
					Log.e(TAG, "init, appId is null or empty");
				}
				return;
			}

			// The third AdjustConfig argument is the environment. A debug build sends to "sandbox"
			// with verbose logging, and any other build sends to "production" with info logging.
			String token = "production";
			LogLevel level = LogLevel.INFO;
			if (isDebug()) {
				token = "sandbox";
				level = LogLevel.VERBOSE;
			}

			if (mAdjustConfig == null) {
				mAdjustConfig = new AdjustConfig(getContext(), appId, token);
			}
			
			// The log level is set on every init, even when the config is reused, so it follows
			// the current isDebug value.
			mAdjustConfig.setLogLevel(level);

			// setFbAppId is called through reflection so the code still compiles against an SDK
			// without that method. If the method is missing, the exception is printed and init
			// carries on.
			if (parameters.containsKey("fb_app_id")) {
				try {
					mAdjustConfig.getClass().getMethod("setFbAppId", String.class).invoke(mAdjustConfig, parameters.get("fb_app_id").toString());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			
			
			// This must run after the config exists. It also depends on a listener already set
			// through setListener, because otherwise no tracking callbacks are attached.
			setConfigListener();
			
			// Each deep link URL received is written to a file through FileUtil. Returning true
			// tells Adjust to go on and launch the link.
			mAdjustConfig.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {

				@Override
				public boolean launchReceivedDeeplink(Uri deeplink) {
					FileUtil.getInstance().write2File(deeplink.toString());
					Log.d(TAG, "Deep link URL: " + deeplink);
					return true;
				}
			});

			if (!TextUtils.isEmpty(appId)) {
				// onCreate starts the SDK with this config. The onResume call that follows starts
				// a session at once instead of waiting for the next resume().
				Adjust.onCreate(mAdjustConfig);
				Adjust.onResume();
			}
		} catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "init, Throwable: " + e.toString());
			}
		}
	}

	@Override
	public void setUserInfo(HashMap<String, Object> parameters) {
		// The base class gets the parameters first, even when they are null or empty.
		super.setUserInfo(parameters);

		if (parameters == null || parameters.isEmpty()) {
			if (isDebug()) {
				Log.e(TAG, "setUserinfo, parameters is null or empty");
			}
			return;
		}

		if (!parameters.containsKey("msdk_did")) {
			return;
		}
		// Only "msdk_did" is used. It becomes a session callback parameter and is attached to
		// every later session, and the value must be a String or the cast fails.
		Adjust.addSessionCallbackParameter("msdk_did", (String)parameters.get("msdk_did"));

	}

	@Override
	public void trackEvent(String event, HashMap<String, Object> parameters) {
		if (TextUtils.isEmpty(event)) {
			if (isDebug()) {
				Log.e(TAG, "trackEvent, eventToken is null or empty");
			}
			return;
		}

		try {
			AdjustEvent adjustEvent = new AdjustEvent(event);

			if (parameters != null && !parameters.isEmpty()) {
				// Revenue is set only when both keys are present, and then both are removed from
				// the caller's map so they are not also sent as partner parameters. For example,
				// {"revenue":"1.99","currency":"EUR","level":"3"} gives revenue 1.99 EUR and one
				// partner parameter, level=3.
				if (parameters.containsKey("revenue") && parameters.containsKey("currency")) {
					adjustEvent.setRevenue(Double.valueOf(parameters.get("revenue").toString()),
							parameters.get("currency").toString());
					parameters.remove("revenue");
					parameters.remove("currency");
				}

				// "orderId", "callbackId" and "callbackParameters" are not removed, so the loop
				// below also sends each of them as a partner parameter.
				if (parameters.containsKey("orderId")) {
					adjustEvent.setOrderId(parameters.get("orderId").toString());
				}

				if (parameters.containsKey("callbackId")) {
					adjustEvent.setCallbackId(parameters.get("callbackId").toString());
				}

				if (parameters.containsKey("callbackParameters")) {
					HashMap<String, Object> callbackParameters = null;
					try {
						// The value must be a JSON object string, such as "{\"uid\":\"42\"}",
						// which becomes callback parameter uid=42. If parsing fails, it is logged,
						// the callback parameters are skipped and the event is still tracked.
						JSONObject jsonCallbackParameters = new JSONObject(parameters.get("callbackParameters")
								.toString());
						callbackParameters = JsonUtil.jsonToHashMap(jsonCallbackParameters);
					} catch (Throwable e) {
						if (isDebug()) {
							Log.e(TAG, "trackEvent, Parse callbackParameters Throwable: " + e.toString());
						}
					}
					if (callbackParameters != null) {
						for (String k : callbackParameters.keySet()) {
							adjustEvent.addCallbackParameter(k, callbackParameters.get(k).toString());
						}
					}
				}
				if (parameters != null) {
					// Every remaining key is sent with toString(), so a null value throws here and
					// the event is dropped.
					for (String k : parameters.keySet()) {
						adjustEvent.addPartnerParameter(k, parameters.get(k).toString());
					}
				}
			}

			Adjust.trackEvent(adjustEvent);
		} catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "trackEvent, Throwable: " + e.toString());
			}
		}
	}

	/**
	 * Installs five callbacks that all follow the same steps: copy the response fields into a JSON
	 * object, log it in debug, pass the string to mAnalyticsListener tagged AnalyticsType.adjust,
	 * then build the MSDK report. A JSON error leaves a partly filled object, which is still
	 * forwarded.
	 */
	private void setConfigListener() {
		if (mAdjustConfig == null || mAnalyticsListener == null) {
			return;
		}

		mAdjustConfig.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {

			@Override
			public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
				JSONObject join = new JSONObject();
				try {
					join.put("adid", sessionSuccessResponseData.adid);
					join.put("message", sessionSuccessResponseData.message);
					join.put("timestamp", sessionSuccessResponseData.timestamp);
					join.put("jsonResponse", sessionSuccessResponseData.jsonResponse);
				} catch (Throwable e) {
					if (isDebug()) {
						Log.e(TAG, "setConfigListener, onFinishedSessionTrackingSucceeded, Build Json, Throwable: "
								+ e.toString());
					}
				}
				if (isDebug()) {
					Log.d(TAG, "setConfigListener, onFinishedSessionTrackingSucceeded, " + join.toString());
				}

				mAnalyticsListener.onSessionTrackingSucceeded(AnalyticsType.adjust, join.toString());
				postToDataReport(sessionSuccessResponseData);
			}
		});
		mAdjustConfig.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {

			@Override
			public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
				JSONObject join = new JSONObject();
				try {
					join.put("adid", sessionFailureResponseData.adid);
					join.put("message", sessionFailureResponseData.message);
					join.put("timestamp", sessionFailureResponseData.timestamp);
					join.put("jsonResponse", sessionFailureResponseData.jsonResponse);
					// Only the failure payloads carry willRetry, so listeners can tell a transient
					// failure from a final one.
					join.put("willRetry", sessionFailureResponseData.willRetry);
				} catch (Throwable e) {
					if (isDebug()) {
						Log.e(TAG, "setConfigListener, onFinishedSessionTrackingFailed, Build Json, Throwable: "
								+ e.toString());
					}
				}
				if (isDebug()) {
					Log.d(TAG, "setConfigListener, onFinishedSessionTrackingFailed, " + join.toString());
				}

				mAnalyticsListener.onSessionTrackingFailed(AnalyticsType.adjust, join.toString());
				postToDataReport(sessionFailureResponseData);
			}
		});

		mAdjustConfig.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {

			@Override
			public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
				JSONObject join = new JSONObject();
				try {
					join.put("adid", eventSuccessResponseData.adid);
					join.put("message", eventSuccessResponseData.message);
					join.put("timestamp", eventSuccessResponseData.timestamp);
					join.put("eventToken", eventSuccessResponseData.eventToken);
					join.put("callbackId", eventSuccessResponseData.callbackId);
					join.put("jsonResponse", eventSuccessResponseData.jsonResponse);
				} catch (Throwable e) {
					if (isDebug()) {
						Log.e(TAG, "setConfigListener, onFinishedEventTrackingSucceeded, Build Json, Throwable: "
								+ e.toString());
					}
				}
				if (isDebug()) {
					Log.d(TAG, "setConfigListener, onFinishedEventTrackingSucceeded, " + join.toString());
				}

				mAnalyticsListener.onEventTrackingSucceeded(AnalyticsType.adjust, join.toString());
				postToDataReport(eventSuccessResponseData);
			}
		});

		mAdjustConfig.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {

			@Override
			public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
				JSONObject join = new JSONObject();
				try {
					join.put("adid", eventFailureResponseData.adid);
					join.put("message", eventFailureResponseData.message);
					join.put("timestamp", eventFailureResponseData.timestamp);
					join.put("eventToken", eventFailureResponseData.eventToken);
					join.put("callbackId", eventFailureResponseData.callbackId);
					join.put("jsonResponse", eventFailureResponseData.jsonResponse);
					join.put("willRetry", eventFailureResponseData.willRetry);
				} catch (Throwable e) {
					if (isDebug()) {
						Log.e(TAG, "setConfigListener, onFinishedEventTrackingFailed, Build Json, Throwable: "
								+ e.toString());
					}
				}
				if (isDebug()) {
					Log.d(TAG, "setConfigListener, onFinishedEventTrackingFailed, " + join.toString());
				}

				mAnalyticsListener.onEventTrackingFailed(AnalyticsType.adjust, join.toString());
				postToDataReport(eventFailureResponseData);
			}
		});

		mAdjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {

			@Override
			public void onAttributionChanged(AdjustAttribution attribution) {
				JSONObject join = new JSONObject();
				try {
					join.put("adid", attribution.adid);
					join.put("clickLabel", attribution.clickLabel);
					join.put("creative", attribution.creative);
					join.put("adgroup", attribution.adgroup);
					join.put("campaign", attribution.campaign);
					join.put("network", attribution.network);
					join.put("trackerName", attribution.trackerName);
					join.put("trackerToken", attribution.trackerToken);
					// The cache is written inside the JSON try block. If an earlier put throws,
					// the cache keeps the previous attribution.
					if (mapReportData == null) {
						mapReportData = new HashMap<String,String>();
					}
					// The newest attribution overwrites each key. Session and event reports sent
					// after this point carry these values.
					mapReportData.put("network", attribution.network);
					mapReportData.put("campaign", attribution.campaign);
					mapReportData.put("adgroup", attribution.adgroup);
					mapReportData.put("creative", attribution.creative);
				} catch (Throwable e) {
					if (isDebug()) {
						Log.e(TAG, "setConfigListener, onAttributionChanged, Build Json, Throwable: " + e.toString());
					}
				}
				
				if (isDebug()) {
					Log.d(TAG, "setConfigListener, onAttributionChanged, " + join.toString());
				}
				
				// The cache is updated before this call and before postToDataReport, so any report
				// built by those calls already sees the new attribution.
				mAnalyticsListener.onAttributionChanged(AnalyticsType.adjust, join.toString());
				postToDataReport(attribution);
			}
		});

		return;
	}

	/**
	 * Session failures are reported with the same "Session" type as successes, so the MSDK report
	 * cannot tell them apart.
	 */
	public void postToDataReport(AdjustSessionFailure adjustSessionFailure){
		if(adjustSessionFailure == null){
			return;
		}
		
		JSONObject join = new JSONObject();
		try {
			
			if(!TextUtils.isEmpty(adjustSessionFailure.adid)){
				join.put("adjust_id", adjustSessionFailure.adid);
			}
			
			join.put("report_type", "Session");
			
			// Empty cached values are left out. Before any attribution arrives, GetReportData
			// returns "" for every key, so the report holds only adjust_id and report_type.
			if(!TextUtils.isEmpty(GetReportData("network"))){
				join.put("network_name", GetReportData("network"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("campaign"))){
				join.put("campaign_name", GetReportData("campaign"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("adgroup"))){
				join.put("adgroup_name", GetReportData("adgroup"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("creative"))){
				join.put("creative", GetReportData("creative"));
			}
			
			
			// The report is sent only if the whole JSON build succeeded. The debug log below runs
			// either way.
			postToMSDKTrackEvent("__adjust_callback__", join.toString());
		}catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "postToDataReport, adjustSessionSuccess, Build Json, Throwable: " + e.toString());
			}
		}
		
		if (isDebug()) {
			Log.d(TAG, "postToDataReport," + join.toString());
		}
		
	}
	
	/**
	 * Builds the same cached-attribution report as the session failure overload, but from a
	 * successful session.
	 */
	public void postToDataReport(AdjustSessionSuccess adjustSessionSuccess){
		
		if(adjustSessionSuccess == null){
			return;
		}
		
		JSONObject join = new JSONObject();
		try {
			
			if(!TextUtils.isEmpty(adjustSessionSuccess.adid)){
				join.put("adjust_id", adjustSessionSuccess.adid);
			}
			
			join.put("report_type", "Session");
			
			if(!TextUtils.isEmpty(GetReportData("network"))){
				join.put("network_name", GetReportData("network"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("campaign"))){
				join.put("campaign_name", GetReportData("campaign"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("adgroup"))){
				join.put("adgroup_name", GetReportData("adgroup"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("creative"))){
				join.put("creative", GetReportData("creative"));
			}
			
			
			postToMSDKTrackEvent("__adjust_callback__", join.toString());
		}catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "postToDataReport, adjustSessionSuccess, Build Json, Throwable: " + e.toString());
			}
		}
		
		if (isDebug()) {
			Log.d(TAG, "postToDataReport," + join.toString());
		}		
		
	}
	
	/**
	 * Returns without any call when the token is empty or the context is null. Otherwise the token
	 * is passed to Adjust together with the context.
	 */
	public void setPushToken(String pushToken, Context context){
		if(TextUtils.isEmpty(pushToken) || context == null){
			return;
		}
		
		if (isDebug()) {
			Log.d(TAG, "setPushToken success!");
		}
		
		Adjust.setPushToken(pushToken, context);
	}
	
	/**
	 * Unlike event successes, every event failure is reported, because this overload has no
	 * counter check.
	 */
	public void postToDataReport(AdjustEventFailure adjustEventFailure){
		if(adjustEventFailure == null){
			return;
		}
		
		JSONObject join = new JSONObject();
		try {
			
			if(!TextUtils.isEmpty(adjustEventFailure.eventToken)){
				// The event token is written under the "tracker_token" key, the same key the
				// attribution report uses for its tracker token.
				join.put("tracker_token", adjustEventFailure.eventToken);
			}
			
			if(!TextUtils.isEmpty(adjustEventFailure.adid)){
				join.put("adjust_id", adjustEventFailure.adid);
			}
			
			join.put("report_type", "Event");
			
			if(!TextUtils.isEmpty(GetReportData("network"))){
				join.put("network_name", GetReportData("network"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("campaign"))){
				join.put("campaign_name", GetReportData("campaign"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("adgroup"))){
				join.put("adgroup_name", GetReportData("adgroup"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("creative"))){
				join.put("creative", GetReportData("creative"));
			}
			
			
			postToMSDKTrackEvent("__adjust_callback__", join.toString());
		}catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "postToDataReport, adjustSessionSuccess, Build Json, Throwable: " + e.toString());
			}
		}
		
		if (isDebug()) {
			Log.d(TAG, "postToDataReport," + join.toString());
		}
		
	}
	
	public void postToDataReport(AdjustEventSuccess adjustEventSuccess){
		if(adjustEventSuccess == null){
			return;
		}
		
		// only the first successful event is reported
		if(countOfTrackEvent != 0){
			return;
		}
		// The counter is raised before the JSON is built. A report whose build fails still uses up
		// the single allowed report.
		countOfTrackEvent++;
		
		JSONObject join = new JSONObject();
		try {
			
			if(!TextUtils.isEmpty(adjustEventSuccess.eventToken)){
				join.put("tracker_token", adjustEventSuccess.eventToken);
			}
			
			if(!TextUtils.isEmpty(adjustEventSuccess.adid)){
				join.put("adjust_id", adjustEventSuccess.adid);
			}
			
			join.put("report_type", "Event");
			
			if(!TextUtils.isEmpty(GetReportData("network"))){
				join.put("network_name", GetReportData("network"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("campaign"))){
				join.put("campaign_name", GetReportData("campaign"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("adgroup"))){
				join.put("adgroup_name", GetReportData("adgroup"));
			}
			
			
			if(!TextUtils.isEmpty(GetReportData("creative"))){
				join.put("creative", GetReportData("creative"));
			}
			
			
			postToMSDKTrackEvent("__adjust_callback__", join.toString());
		}catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "postToDataReport, adjustSessionSuccess, Build Json, Throwable: " + e.toString());
			}
		}
		
		if (isDebug()) {
			Log.d(TAG, "postToDataReport," + join.toString());
		}
		
		
	}
	
	/**
	 * This report takes every field directly from the attribution object instead of the cache, and
	 * adds tracker_name and click_label. Empty fields are left out.
	 */
	public void postToDataReport(AdjustAttribution adjustAttribution){
		if(adjustAttribution == null){
			return;
		}
		
		JSONObject join = new JSONObject();
		try {
			
			if(!TextUtils.isEmpty(adjustAttribution.trackerToken)){
				join.put("tracker_token", adjustAttribution.trackerToken);
			}
			
			if(!TextUtils.isEmpty(adjustAttribution.trackerName)){
				join.put("tracker_name", adjustAttribution.trackerName);
			}
			
			if(!TextUtils.isEmpty(adjustAttribution.network)){
				join.put("network_name", adjustAttribution.network);
			}
			
			if(!TextUtils.isEmpty(adjustAttribution.campaign)){
				join.put("campaign_name", adjustAttribution.campaign);
			}
			
			if(!TextUtils.isEmpty(adjustAttribution.adgroup)){
				join.put("adgroup_name", adjustAttribution.adgroup);
			}
			
			if(!TextUtils.isEmpty(adjustAttribution.creative)){
				join.put("creative", adjustAttribution.creative);
			}
			
			if(!TextUtils.isEmpty(adjustAttribution.clickLabel)){
				join.put("click_label", adjustAttribution.clickLabel);
			}
			
			if(!TextUtils.isEmpty(adjustAttribution.adid)){
				join.put("adjust_id", adjustAttribution.adid);
			}
			
			join.put("report_type", "Attribution");

			postToMSDKTrackEvent("__adjust_callback__", join.toString());
		} catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "postToDataReport, adjustAttribution, Build Json, Throwable: " + e.toString());
			}
		}
		
		if (isDebug()) {
			Log.d(TAG, "postToDataReport," + join.toString());
		}
	}
	
	/**
	 * All reports arrive with eventName "__adjust_callback__" and eventDesc set to a JSON string.
	 * Errors are always logged, even outside debug mode.
	 */
	public void postToMSDKTrackEvent(String eventName, String eventDesc) {
		if (isDebug()) {
			Log.d(TAG, "PostDatReport To MSDK: eventName=" + eventName + "eventDesc=" + eventDesc);
		}

		try {
			// MSDKManager is looked up by reflection so this module has no compile-time dependency on it
			Class<?> msdkClass = Class.forName("com.cynorix.msdk.MSDKManager");
			Method msdkMethodGetInstance = msdkClass.getDeclaredMethod("getInstance");
			Object msdkObj = null;
			if (null != msdkMethodGetInstance) {
				// getInstance is expected to be static, so the receiver argument is ignored. If it
				// returns null, a new object is built with the public no-argument constructor.
				msdkObj = msdkMethodGetInstance.invoke(msdkClass);
			}
			if (null == msdkObj) {
				msdkObj = msdkClass.newInstance();
			}

			try {
				// getMethod finds only public methods, so MSDKManager.trackEvent(String, String)
				// must be public.
				Method msdkTrackEvent = msdkClass.getMethod("trackEvent", String.class, String.class);

				if (null != msdkTrackEvent) {
					msdkTrackEvent.invoke(msdkObj, eventName, eventDesc);
				}

			} catch (Throwable e) {
				Log.e(TAG, "postToMSDKTrackEvent Throwable: " + e.toString());
			}
		} catch (Throwable e) {
			Log.e(TAG, "postToMSDKTrackEvent: " + e.toString());
		}
	}
	
	@Override
	public void setListener(IAnalyticsListener listener) {
		super.setListener(listener);
	
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A new AdjustReferrerReceiver is created for each broadcast and handed the intent.
			// Any exception from it is swallowed.
			new  AdjustReferrerReceiver().onReceive(context, intent);
		} catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "onReceive, Throwable: " + e.toString());
			}
		}
	}
	
	@Override
	public void resume() {
		try {
			Adjust.onResume();
			
		} catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "resume, Throwable: " + e.toString());
			}
		}
	}
	
	@Override
	public void pause() {
		try {
			Adjust.onPause();
		} catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "pause, Throwable: " + e.toString());
			}
		}
	}
	
	/**
	 * Never returns null. An empty key, a missing cache or a missing key all give "", so callers
	 * can test with TextUtils.isEmpty alone.
	 */
	public String GetReportData(String strKey){
		if(TextUtils.isEmpty(strKey)){
			return "";
		}
		String strvalue = null;
		
		if(mapReportData != null && !mapReportData.isEmpty()){
			if(mapReportData.containsKey(strKey)){
				strvalue = mapReportData.get(strKey);
			}
		}

		if(strvalue == null){
			strvalue = "";
		}
		return strvalue;
	}

	/**
	 * Third-party sharing is always enabled here. The three values are sent as given, as
	 * "google_dma" granular options, and there is no check on their format.
	 */
	public void setAdjustDMA(String eea, String adPersonalization, String adUserData) {

		AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(true);

		adjustThirdPartySharing.addGranularOption("google_dma", "eea", eea);
		adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", adPersonalization);
		adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", adUserData);
		Adjust.trackThirdPartySharing(adjustThirdPartySharing);
	}

}
