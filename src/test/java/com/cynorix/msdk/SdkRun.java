/*
 * Drives the SDK from a test the way the game would: start brings up MsdkServer, a Robolectric
 * activity and one of the two SDK inits, and until pumps the main looper until a condition holds.
 * messages and last read what the SDK sent to Unity, and rows reads what it stored in its report
 * database. Callbacks posted to the main looper reach UnityPlayer only while until is running, so
 * last waits through until before it reads the newest payload.
 */
package com.cynorix.msdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;

import com.cynorix.msdk.core.datareport.database.MSDKReportDatabase;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import msdkserver.MsdkServer;

/** The game's side of the SDK jobs: starting it as the game does and waiting on what it answers. */
public final class SdkRun {

    private SdkRun() {
    }

    /** The server stand-in, a fresh activity and MSDKManager.init or initWithAccount on it. */
    public static Activity start(boolean withAccount) {
        // The returned value is dropped; the call is made before either SDK init.
        MsdkServer.get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before either init call is made.
        UnityPlayer.currentActivity = activity;
        if (withAccount) {
            // initWithAccount takes no activity, so the default activity is registered through
            // BaseUtil first.
            com.cynorix.msdk.core.util.BaseUtil.setDefaultActivity(activity);
            MSDKManager.getInstance().initWithAccount();
        } else {
            MSDKManager.getInstance().init(activity);
        }
        return activity;
    }

    /** Runs the main looper until cond holds, for at most 20 s. */
    public static void until(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Boolean.TRUE.equals counts a null from cond as not yet true.
        while (!Boolean.TRUE.equals(cond.call())) {
            // cond is checked before the deadline, so it always runs at least once; fail throws an
            // AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs the tasks queued on the main looper, then sleeps 50 ms so background threads
            // can post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The payloads Unity's MSDKManager object got for method, oldest first. */
    public static List<String> messages(String method) {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.getMessages()) {
            // Each message is {game object, method, payload}; only those sent to the MSDKManager
            // object for this method are kept.
            if ("MSDKManager".equals(m[0]) && method.equals(m[1])) {
                out.add(m[2]);
            }
        }
        return out;
    }

    /** The upload marks of the stored report rows of one event, oldest first. */
    public static List<Integer> rows(String event) {
        List<Integer> out = new ArrayList<>();
        try (Cursor c = MSDKReportDatabase.getInstance().getOpenHelper().getReadableDatabase().query(
                "SELECT upload FROM ReportEvent WHERE event_content LIKE ? ORDER BY id",
                new Object[]{"%\"event\":\"" + event + "\"%"})) {
            while (c.moveToNext()) {
                out.add(c.getInt(0));
            }
        }
        return out;
    }

    /** The last payload for method as JSON, after waiting for one. */
    public static JSONObject last(String method) throws Exception {
        // Waits for at least one payload, then reads the list again and takes the newest, so
        // earlier payloads for the same method are skipped.
        until(method, () -> !messages(method).isEmpty());
        List<String> all = messages(method);
        return new JSONObject(all.get(all.size() - 1));
    }
}
