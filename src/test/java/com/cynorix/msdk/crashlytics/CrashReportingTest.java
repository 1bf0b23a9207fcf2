/*
 * Starts crash reporting as the game does, then checks the provider setup and one uncaught
 * exception end to end. Each test first clears the static singletons by reflection and installs a
 * recording default handler. MSDKManager.initForCrashlytics then wraps that handler. A crash on a
 * worker thread must reach the notify listener with its extras, be passed to the recorded handler,
 * and arrive at the test server as a crash event after flushing.
 */
package com.cynorix.msdk.crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.SdkRun;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.crashlytics.base.CrashlyticsBase;
import com.cynorix.msdk.crashlytics.base.CrashlyticsType;
import com.cynorix.msdk.crashlytics.msdk.ShareCrashlyticsMSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import msdkserver.CoreRoutes;

/** Crash reporting as the game starts it: MSDKManager.initForCrashlytics with the shipped config. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    /**
     * Captured when the test instance is built, before setUp replaces it, so tearDown can give the
     * JVM-wide default handler back to later tests.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    /** The handler that was there before the SDK's, as the app or the platform installs it. */
    private final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<>());
    /**
     * Extras from each onHandleException call, appended in arrival order; the list is synchronized
     * because the crash arrives on another thread.
     */
    private final List<HashMap<String, String>> notified = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // A fresh process as far as crash reporting goes.
        reset(ShareCrashlyticsMSDK.class, "mInstance");
        // Without these resets a singleton built by an earlier test would keep its old handler
        // chain and listener.
        reset(CrashlyticsManager.class, "mInstance");
        reset(AppConfigManager.class, "crashlyticsManagerObject");
        // Installed before the SDK starts, so this is the handler the SDK finds in place, and
        // every exception it passes on lands in handedOn.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * Works only on static fields: with a null target, Field.set on an instance field throws
     * NullPointerException.
     */
    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * The listener is set after init, so the test never sees notifications fired during startup.
     */
    private Activity startForCrashlytics() {
        Activity activity = SdkRun.start(false);
        MSDKManager.getInstance().initForCrashlytics(activity);
        CrashlyticsManager.getInstance().setNotifyListener(new CrashlyticsBase.NotifyListener() {
            public void onHandleException(CrashlyticsType type, HashMap<String, String> extras) {
                assertEquals(CrashlyticsType.msdk, type);
                notified.add(extras);
            }

            public void onHandleANR(CrashlyticsType type, HashMap<String, String> extras) {
            }
        });
        return activity;
    }

    @Test
    public void initForCrashlyticsInstallsTheMsdkProviderAndRefusesUnknownTypes() {
        startForCrashlytics();
        assertTrue(CrashlyticsManager.getInstance().isAvailable("MSDK"));
        // The MSDK provider has taken over as the process-wide default handler, ahead of the one
        // setUp installed.
        assertSame(ShareCrashlyticsMSDK.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // bugly is a known type whose provider is not in the build; nosuch is no type at all.
        AppConfigManager.initCrashlytics("bugly", "{\"Enabled\":\"1\"}");
        AppConfigManager.initCrashlytics("nosuch", "{\"Enabled\":\"1\"}");
        // Both calls leave the manager's availability unchanged, and neither throws into the test.
        assertFalse(CrashlyticsManager.getInstance().isAvailable("bugly"));
        assertFalse(CrashlyticsManager.getInstance().isAvailable("nosuch"));
    }

    @Test
    public void anUncaughtExceptionIsToldReportedAndHandedOn() throws Exception {
        startForCrashlytics();
        CrashlyticsManager.getInstance().setDid("did-crash");
        CrashlyticsManager.getInstance().setUserInfo("{\"role_id\":\"role-7\"}");
        Thread game = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "game-worker");
        // The JVM runs the uncaught-exception handler on the dying thread before it ends, so join
        // returns only after notify and hand-on are done.
        game.start();
        game.join();

        assertEquals(1, notified.size());
        HashMap<String, String> extras = notified.get(0);
        assertEquals("game-worker", extras.get("thread"));
        assertEquals(IllegalStateException.class.getName(), extras.get("exception"));
        assertEquals("boom", extras.get("message"));
        assertEquals("did-crash", extras.get("did"));
        // The user info is stored as the JSON string it was given, so it is parsed again to
        // compare one field.
        assertEquals("role-7", new JSONObject(extras.get("user_info")).getString("role_id"));
        assertEquals("boom", handedOn.get(0).getMessage());

        // The crash event reaches the server asynchronously, so each poll flushes queued records
        // before scanning.
        SdkRun.until("crash event", () -> {
            MSDKManager.getInstance().flushRecords();
            // Iterating a synchronized list needs its lock held by hand, or a concurrent add can
            // throw ConcurrentModificationException.
            synchronized (CoreRoutes.events) {
                for (JSONObject e : CoreRoutes.events) {
                    if ("__crash_event__".equals(e.optString("event"))
                            && e.optString("event_desc").contains("did-crash")) {
                        return true;
                    }
                }
            }
            return false;
        });
    }
}
