/*
 * Writes each report at info level under one fixed tag, so tests can read events back from the
 * log.
 */
package internal.hades.downloader;

import android.util.Log;

import org.json.JSONObject;

/**
 * The downloader's telemetry: each event goes to the log as one line, its name then its
 * parameters as JSON.
 */
public class EventReporter {

    private static final String TAG = "Hades-J-EventReporter";

    public static void report(String event, JSONObject params) {
        Log.i(TAG, event + " " + params);
    }
}
