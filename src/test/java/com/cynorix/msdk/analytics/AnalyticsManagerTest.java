/*
 * Drives AnalyticsManager through the Adjust, AppsFlyer, Facebook and Firebase channels as the
 * game would call it, and checks what each vendor SDK received by searching Robolectric's captured
 * log. setUp clears the manager's singleton, switches on the vendors' debug logging and registers
 * a listener that records every callback into heard. The helpers logged, heard, toUnity and
 * untilReported each check one outlet: the vendor log, the game listener, the messages sent to
 * Unity, and the data report held by CoreRoutes. Waits go through SdkRun.until, because the vendor
 * SDKs log and report on their own threads.
 */
package com.cynorix.msdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustSessionFailure;
import com.appsflyer.AppsFlyerProperties;
import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.SdkRun;
import com.cynorix.msdk.analytics.adjust.ShareAdjust;
import com.cynorix.msdk.analytics.base.AnalyticsType;
import com.cynorix.msdk.analytics.base.IAnalyticsListener;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import msdkserver.CoreRoutes;

/**
 * The game's analytics calls through AnalyticsManager. The vendors' servers are not rebuilt: their
 * requests fail, and what each vendor SDK was handed is read from its own debug log.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    /**
     * The Adjust channel reads its app token from this JSON; init is handed each channel's
     * parameters as a JSON string.
     */
    private static final String ADJUST = "{\"app_token\":\"abcdefghijkl\"}";
    private static final String APPSFLYER = "{\"dev_key\":\"local-dev-key\"}";
    private static final String FACEBOOK = "{\"app_id\":\"1234567\",\"client_token\":\"local-token\"}";
    /**
     * Both fields are strings, and each channel turns them into its own revenue form, as
     * trackEventHandsEachChannelTheRevenueAsItsCodeMapsIt shows.
     */
    private static final String MONEY = "{\"revenue\":\"1.5\",\"currency\":\"USD\"}";

    /**
     * A new manager is built for every test in setUp, so state set on it never carries from one
     * test into the next.
     */
    private AnalyticsManager analytics;
    /** What the game's listener heard: "callback type json". */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // A fresh manager, as at the game's start (channel SDKs keep their own state).
        Field instance = AnalyticsManager.class.getDeclaredField("mInstance");
        // The singleton field is private, so reflection is needed to null it; getInstance below
        // then builds a fresh manager.
        instance.setAccessible(true);
        instance.set(null, null);
        // Without this permission granted in the shadow application, the vendor SDKs would not
        // attempt their network requests, and so would not log them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // tearDown puts Adjust offline, and Adjust keeps that setting between tests, so each test
        // has to switch it back on.
        Adjust.setOfflineMode(false);
        // Firebase logs under the tag FA; making it loggable at VERBOSE lets ShadowLog keep the
        // lines the Firebase checks search for.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        FacebookSdk.setIsDebugEnabled(true);
        // With debug enabled and APP_EVENTS logging added, Facebook writes each app event as JSON
        // under FacebookSDK.AppEvents, which the purchase test matches.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Messages sent to Unity by an earlier test would otherwise satisfy toUnity.
        UnityPlayer.clearMessages();
        analytics = AnalyticsManager.getInstance();
        analytics.setDebug(true);
        // Every callback is stored as its name, then the channel type, then the JSON, each
        // separated by a space; heard() relies on that prefix.
        analytics.addListener(new IAnalyticsListener() {
            public void onSessionTrackingSucceeded(AnalyticsType t, String json) { heard.add("onSessionTrackingSucceeded " + t + " " + json); }
            public void onSessionTrackingFailed(AnalyticsType t, String json) { heard.add("onSessionTrackingFailed " + t + " " + json); }
            public void onEventTrackingSucceeded(AnalyticsType t, String json) { heard.add("onEventTrackingSucceeded " + t + " " + json); }
            public void onEventTrackingFailed(AnalyticsType t, String json) { heard.add("onEventTrackingFailed " + t + " " + json); }
            public void onAttributionChanged(AnalyticsType t, String json) { heard.add("onAttributionChanged " + t + " " + json); }
        });
    }

    /** Adjust would go on retrying its unreachable servers, and reporting each failure, after the test. */
    @After
    public void tearDown() {
        Adjust.setOfflineMode(true);
    }

    /**
     * The channel names use mixed case on purpose;
     * initsEachChannelFromItsParametersAndRefusesAnUnknownOne then asks for them in other cases,
     * which shows the lookup ignores case.
     */
    private void initAll() {
        analytics.init("adjust", ADJUST);
        analytics.init("AppsFlyer", APPSFLYER);
        analytics.init("facebookads", FACEBOOK);
        analytics.init("firebase", "{}");
    }

    /** A log line of a tag starting with tagPrefix that contains part. */
    private static boolean logged(String tagPrefix, String part) {
        try {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.startsWith(tagPrefix) && item.msg != null && item.msg.contains(part)) {
                    return true;
                }
            }
        } catch (java.util.ConcurrentModificationException e) {
            // a vendor thread is logging; look again on the next pass
        }
        return false;
    }

    /**
     * A synchronizedList has to be locked by hand while it is iterated, or a listener thread could
     * add to it in the middle of the loop. Appending a space to the callback name means only that
     * exact callback matches.
     */
    private boolean heard(String callback, String part) {
        synchronized (heard) {
            for (String h : heard) {
                if (h.startsWith(callback + " ") && h.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each recorded message is compared as game object, method and payload, in that order; only
     * messages to MSDKAnalyticsManager.OnCallbackAnalytics whose JSON names the callback are
     * counted.
     */
    private static boolean toUnity(String callback) {
        for (String[] m : UnityPlayer.getMessages()) {
            if ("MSDKAnalyticsManager".equals(m[0]) && "OnCallbackAnalytics".equals(m[1])
                    && m[2].contains("\"callback\":\"" + callback + "\"")) {
                return true;
            }
        }
        return false;
    }

    /** Flushes the data report until the stand-in holds an event of that name whose desc has all parts. */
    private static void untilReported(String event, String... parts) throws Exception {
        // Records are flushed on every pass, because events sit in the database until a batch is
        // sent. With no parts given, all stays true and the event name alone decides.
        SdkRun.until(event + " " + String.join(" ", parts), () -> {
            MSDKManager.getInstance().flushRecords();
            synchronized (CoreRoutes.events) {
                for (JSONObject e : CoreRoutes.events) {
                    String desc = e.optString("event_desc");
                    boolean all = event.equals(e.optString("event"));
                    for (String part : parts) {
                        all &= desc.contains(part);
                    }
                    if (all) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /**
     * The unknown channel "bogus" is given valid Adjust parameters so that only its name can cause
     * the refusal; an empty name is refused too.
     */
    @Test
    public void initsEachChannelFromItsParametersAndRefusesAnUnknownOne() {
        initAll();
        analytics.init("bogus", ADJUST);
        for (String channel : new String[]{"Adjust", "appsflyer", "FacebookAds", "firebase"}) {
            assertTrue(channel, analytics.isAvailable(channel));
        }
        assertFalse(analytics.isAvailable("bogus"));
        assertFalse(analytics.isAvailable(""));
        // Facebook takes app_id from the FACEBOOK JSON, and initialising it there leaves the SDK
        // marked as initialised.
        assertEquals("1234567", FacebookSdk.getApplicationId());
        assertTrue(FacebookSdk.isInitialized());
    }

    @Test
    public void trackEventHandsEachChannelTheRevenueAsItsCodeMapsIt() throws Exception {
        initAll();
        analytics.trackEvent("adjust", "abc123", MONEY);
        analytics.trackEvent("appsflyer", "af_purchase", MONEY);
        analytics.trackEvent("facebookads", "purchase", MONEY);
        analytics.trackEvent("firebase", "purchase", MONEY);
        // The revenue string "1.5" reaches Adjust as a number, which Adjust logs with five
        // decimals as 1.50000, next to the event token abc123.
        SdkRun.until("adjust event", () -> logged("Adjust", "event(1.50000 USD, 'abc123')"));
        SdkRun.until("appsflyer event", () -> logged("AppsFlyer", "sendTrackingWithEvent: af_purchase"));
        // Facebook receives the name "purchase" as its standard fb_mobile_purchase event, with the
        // currency and a numeric value to sum of 1.5.
        SdkRun.until("facebook purchase", () -> logged("FacebookSDK.AppEvents", "\"_eventName\":\"fb_mobile_purchase\"")
                && logged("FacebookSDK.AppEvents", "\"fb_currency\":\"USD\",\"_valueToSum\":1.5"));
        // Firebase receives the revenue as a Bundle holding value 1.5 and currency USD.
        SdkRun.until("firebase bundle", () -> logged("ShareFirebase", "Bundle[{value=1.5, currency=USD}]"));
    }

    @Test
    public void userInfoGivenBeforeAnyChannelIsReplayedToTheLaterOnes() throws Exception {
        // A did made unique by nanoTime means a log line left over from an earlier test cannot
        // match.
        String did = "did-" + System.nanoTime();
        analytics.setUserInfo("{\"msdk_did\":\"" + did + "\"}");
        analytics.init("appsflyer", APPSFLYER);
        analytics.init("adjust", ADJUST);
        // AppsFlyer takes the did as its user id during init, so it can be read at once; Adjust
        // adds it as a session parameter on its own thread, which is why that check waits.
        assertEquals(did, AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        SdkRun.until("adjust session parameter", () -> logged("Adjust", "msdk_did=" + did));
    }

    @Test
    public void consentAndCollectionSwitchesReachTheirChannels() throws Exception {
        analytics.init("adjust", ADJUST);
        analytics.init("firebase", "{}");
        // Channel names are given in mixed case here as well.
        analytics.applyAnalytics("Adjust", true);
        // The log below shows these three values arriving as eea "1", ad_personalization "0" and
        // ad_user_data "1": the second argument becomes ad_personalization and the third becomes
        // ad_user_data.
        analytics.setAdjustDMA("1", "0", "1");
        // These four values show up in the Firebase log as ad_storage denied, analytics_storage
        // granted, ad_user_data granted and a non-personalized-ads flag of 1.
        analytics.setFirebaseDMA("1", "0", "1", "0");
        analytics.applyAnalytics("firebase", false);
        try {
            SdkRun.until("adjust consent", () -> logged("Adjust", "measurement      enable"));
            SdkRun.until("adjust dma", () -> logged("Adjust",
                    "{\"google_dma\":{\"eea\":\"1\",\"ad_user_data\":\"1\",\"ad_personalization\":\"0\"}}"));
            SdkRun.until("firebase storage", () -> logged("FA", "ad_storage=denied,analytics_storage=granted"));
            SdkRun.until("firebase dma", () -> logged("FA", "ad_user_data=granted")
                    && logged("FA", "non_personalized_ads(_npa), 1"));
            SdkRun.until("firebase off", () -> logged("FA", "Setting app measurement enabled (FE): false"));
        } finally {
            // Firebase keeps collection switched off across tests, so it is switched back on even
            // when a check fails.
            analytics.applyAnalytics("firebase", true);
        }
    }

    @Test
    public void adjustResultsReachTheListenerTheGameAndTheDataReport() throws Exception {
        // Starts the SDK, which untilReported needs for its data report.
        SdkRun.start(false);
        // Makes results reach Unity as well, which the toUnity assertions check.
        analytics.setNativeListen(true);
        analytics.init("adjust", ADJUST);
        // Results handed to the config's listeners as Adjust hands them (its servers are not rebuilt).
        Field f = ShareAdjust.class.getDeclaredField("mAdjustConfig");
        f.setAccessible(true);
        AdjustConfig config = (AdjustConfig) f.get(ShareAdjust.getInstance());
        AdjustSessionFailure session = new AdjustSessionFailure();
        session.message = "Request failed";
        session.willRetry = true;
        config.onSessionTrackingFailedListener.onFinishedSessionTrackingFailed(session);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "local-network";
        attribution.trackerToken = "tracker1";
        // The attribution is sent before the event failure because the event's report takes its
        // network_name from the last attribution received.
        config.onAttributionChangedListener.onAttributionChanged(attribution);
        AdjustEventFailure failure = new AdjustEventFailure();
        failure.eventToken = "abc123";
        config.onEventTrackingFailedListener.onFinishedEventTrackingFailed(failure);

        // Each result arrives at the listener as JSON holding its fields, for example willRetry
        // true from the session failure.
        assertTrue(heard("onSessionTrackingFailed", "\"willRetry\":true"));
        assertTrue(heard("onAttributionChanged", "\"network\":\"local-network\""));
        assertTrue(heard("onEventTrackingFailed", "\"eventToken\":\"abc123\""));
        assertTrue(toUnity("onSessionTrackingFailed") && toUnity("onAttributionChanged")
                && toUnity("onEventTrackingFailed"));
        // The event's report carries the network of the attribution before it.
        untilReported("__adjust_callback__", "\"tracker_token\":\"abc123\"", "\"report_type\":\"Event\"",
                "\"network_name\":\"local-network\"");
    }

    @Test
    public void anEventWithoutAChannelGoesToTheDataReport() throws Exception {
        SdkRun.start(false);
        // The two-argument trackEvent names no channel, so the event goes only to the data report,
        // where its parameters become event_desc.
        analytics.trackEvent("boss_defeated", "{\"boss\":3}");
        untilReported("boss_defeated", "\"boss\":3");
    }

    @Test
    public void lifecycleAndBroadcastsReachTheChannels() throws Exception {
        analytics.init("adjust", ADJUST);
        // Pausing and resuming end and start an Adjust subsession, and each step is logged.
        analytics.onApplicationPause(true);
        SdkRun.until("adjust paused", () -> logged("Adjust", "Subsession end"));
        // The log is cleared so that only a subsession start logged after the resume can pass the
        // next check, not one logged at init.
        ShadowLog.clear();
        analytics.onApplicationPause(false);
        SdkRun.until("adjust resumed", () -> logged("Adjust", "Subsession start"));
        // An install-referrer broadcast handed to the manager reaches Adjust, which logs the
        // referrer string it is going to parse.
        analytics.onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=local"));
        SdkRun.until("adjust referrer", () -> logged("Adjust", "Referrer to parse (utm_source=local)"));
    }
}
