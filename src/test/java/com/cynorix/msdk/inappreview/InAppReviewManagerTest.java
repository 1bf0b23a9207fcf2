/*
 * Calls InAppReviewManager as the game would, where the Play Store app is not installed, and
 * checks what each call reports. setUp starts the SDK, makes the started activity current, and
 * clears the test server's events. After each call, reported flushes data-report records until a
 * review event reaches the server, then parses its event_desc. A review flow fails with a
 * non-empty message, while a store review starts a market intent and reports an empty message.
 */
package com.cynorix.msdk.inappreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cynorix.msdk.SdkRun;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.tools.ActivityUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import msdkserver.CoreRoutes;

/** The game's review calls through InAppReviewManager, on a device without the Play Store app. */
@RunWith(RobolectricTestRunner.class)
public class InAppReviewManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = SdkRun.start(false);
        ActivityUtil.getInstance().setCurrentActivity(activity);
        // Cleared so reported finds only the event from this test.
        CoreRoutes.events.clear();
    }

    @Test
    public void reviewFlowWithoutAStoreReportsTheFailure() throws Exception {
        InAppReviewManager.getInstance().launchReviewFlow();
        JSONObject report = reported();
        assertEquals(0, report.getInt("result_code"));
        assertFalse(report.getString("result_message").isEmpty());
    }

    @Test
    public void storeReviewOpensThePlayStorePage() throws Exception {
        InAppReviewManager.getInstance().launchStoreReview();
        // Robolectric records the intent instead of starting it, so the test can read which page
        // and package it targets.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
        JSONObject report = reported();
        assertEquals(0, report.getInt("result_code"));
        assertEquals("", report.getString("result_message"));
    }

    /** The content of the last review event the data report delivered to the server. */
    private static JSONObject reported() throws Exception {
        // A one-element array, because the polling lambda can only capture effectively final
        // locals.
        JSONObject[] found = new JSONObject[1];
        SdkRun.until("review event", () -> {
            // Flushed on every poll, because the event reaches the server only after the records
            // are sent.
            DataReportManager.getInstance().flushRecords();
            synchronized (CoreRoutes.events) {
                for (JSONObject e : CoreRoutes.events) {
                    if ("__review_store__".equals(e.optString("event"))) {
                        // No break, so among several review events the last one in the list is the
                        // one returned.
                        found[0] = e;
                    }
                }
            }
            return found[0] != null;
        });
        return new JSONObject(found[0].getString("event_desc"));
    }
}
