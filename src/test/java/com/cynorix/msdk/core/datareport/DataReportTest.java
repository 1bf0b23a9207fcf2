/*
 * Checks the data report path end to end: MSDKManager.trackEvent stores an event in the local
 * database, flushRecords sends the stored rows to the server, and a row is deleted once it has
 * been delivered. received filters what CoreRoutes has recorded, and trackAndFlush runs the whole
 * path for one event. The user info and client version that were set before tracking travel with
 * each event.
 */
package com.cynorix.msdk.core.datareport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.SdkRun;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import msdkserver.CoreRoutes;

@RunWith(RobolectricTestRunner.class)
public class DataReportTest {

    private final MSDKManager sdk = MSDKManager.getInstance();

    /**
     * Copies the matches while holding the list's lock, because server threads add to
     * CoreRoutes.events.
     */
    private static List<JSONObject> received(String event) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (CoreRoutes.events) {
            for (JSONObject e : CoreRoutes.events) {
                if (event.equals(e.optString("event"))) {
                    out.add(e);
                }
            }
        }
        return out;
    }

    /** Tracks an event, flushes once it is stored (or a full batch took it), and waits until the server has it. */
    private JSONObject trackAndFlush(String event, String params) throws Exception {
        sdk.trackEvent(event, params);
        // Waits for the row or for the server, since a batch that fills up is sent on its own and
        // its row may already be gone before it is seen.
        SdkRun.until(event + " stored", () -> !SdkRun.rows(event).isEmpty() || !received(event).isEmpty());
        sdk.flushRecords();
        SdkRun.until(event + " at the server", () -> !received(event).isEmpty());
        return received(event).get(0);
    }

    @Test
    public void trackedEventsReachTheServerAndLeaveTheDatabase() throws Exception {
        SdkRun.start(false);
        // An event tracked while pre-events are disabled is dropped; the loop below checks that no
        // received push click carries the "dropped" marker.
        sdk.setPreEventEnable(false);
        sdk.trackEvent("__push_click__", "{\"msdk_task_id\":\"dropped\"}");
        sdk.setPreEventEnable(true);
        JSONObject event = trackAndFlush("level_up", "{\"level\":\"3\"}");
        assertEquals("{\"level\":\"3\"}", event.getString("event_desc"));
        // The row is deleted only after the server has accepted the send.
        SdkRun.until("level_up row gone", () -> SdkRun.rows("level_up").isEmpty());
        for (JSONObject click : received("__push_click__")) {
            assertTrue(!click.getString("event_desc").contains("dropped"));
        }
    }

    /** The launch event that init tracks is sent at once, with no batch or flush. */
    @Test
    public void launchEventReachesTheServerAtInit() throws Exception {
        SdkRun.start(false);
        SdkRun.until("__launch_event__ at the server", () -> !received("__launch_event__").isEmpty());
    }

    @Test
    public void eventsCarryTheUserInfoAndClientVersion() throws Exception {
        SdkRun.start(false);
        // User info and client version are set before the event is tracked, so the event carries
        // the values asserted below.
        HashMap<String, String> user = new HashMap<>();
        user.put("accountId", "acc-7");
        user.put("roleId", "role-7");
        user.put("zoneId", "zone-7");
        sdk.setUserInfo(user);
        sdk.updateClientVersion("2.0.1");
        JSONObject event = trackAndFlush("role_event", "{}");
        assertEquals("acc-7", event.getString("account_id"));
        assertEquals("role-7", event.getString("role_id"));
        assertEquals("zone-7", event.getString("zone_id"));
        assertEquals("2.0.1", event.getString("client_version"));
    }
}
