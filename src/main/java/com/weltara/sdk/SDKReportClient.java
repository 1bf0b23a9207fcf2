/*
 * SendLog, SendError and MUFSend all pass their reports into report, which formats the line under
 * the class lock and prints it to logcat. It then either appends the line to the stored log or,
 * before Init, queues it in memory. Init sets the preferences, tag and version, then replays the
 * queue in order. Queued lines are formatted when reported, so they keep the default tag and an
 * empty version.
 */
package com.weltara.sdk;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Launch log and error reporter of the plug-in. Every report becomes one line
 * "time|tag|version|kind|text" (kind LOG, ERROR or MUF), written to logcat under the tag given to
 * Init and appended to the launch log kept in the SharedPreferences given to Init, under
 * "launch_log", oldest first and at most MAX_LINES lines. Reports sent before Init are held in
 * memory and written out by Init.
 */
public class SDKReportClient {
    private static final String TAG = "SDKReportClient";
    private static final String KEY_LAUNCH_LOG = "launch_log";
    private static final int MAX_LINES = 200;

    private static SharedPreferences mPreferences = null;
    private static String mTag = TAG;
    private static String mVersion = "";
    private static final List<String> mPending = new ArrayList<>();

    /**
     * The version is the first "version" attribute in versionXml, or else the text of its first
     * "version" element; the stream is closed here.
     */
    public static synchronized void Init(SharedPreferences preferences, InputStream versionXml, String tag) {
        mPreferences = preferences;
        if (tag != null && !tag.isEmpty()) {
            mTag = tag;
        }
        mVersion = readVersion(versionXml);
        // append is not synchronized itself. It runs only under this lock, here or in report, so
        // replay and new reports never interleave.
        for (String line : mPending) {
            append(line);
        }
        mPending.clear();
    }

    public static void SendLog(String msg) {
        report("LOG", msg);
    }

    public static void SendError(String msg) {
        report("ERROR", msg);
    }

    /**
     * Reports name and params as "key=value" pairs: first the keys listed, comma separated, in
     * params' "rank" entry, in that order, then the other keys sorted. "rank" itself is left out.
     */
    public static void MUFSend(String name, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(name == null ? "" : name);
        if (params != null) {
            // A sorted copy, so removing keys from it leaves the caller's map untouched.
            Map<String, String> rest = new TreeMap<>(params);
            String rank = rest.remove("rank");
            if (rank != null) {
                // With params {model=m, abi=a, manufacturer=x, rank="manufacturer,model"} the text
                // is "name manufacturer=x model=m abi=a". Ranked keys absent from params, or
                // listed twice, are skipped because each key is removed once used.
                for (String key : rank.split(",")) {
                    key = key.trim();
                    if (rest.containsKey(key)) {
                        sb.append(' ').append(key).append('=').append(rest.remove(key));
                    }
                }
            }
            for (Map.Entry<String, String> entry : rest.entrySet()) {
                sb.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        report("MUF", sb.toString());
    }

    private static synchronized void report(String kind, String text) {
        // SimpleDateFormat is not thread-safe, so a new one per call needs no sharing; Locale.US
        // keeps the digits ASCII.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Line breaks become spaces so each report stays one line, which append relies on when it
        // splits the stored log. A null text becomes "null".
        String line = time + "|" + mTag + "|" + mVersion + "|" + kind + "|"
                + String.valueOf(text).replace('\n', ' ').replace('\r', ' ');
        if ("ERROR".equals(kind)) {
            Log.e(mTag, line);
        } else {
            Log.i(mTag, line);
        }
        if (mPreferences == null) {
            // Before Init the queue also holds at most MAX_LINES lines, dropping the oldest first.
            if (mPending.size() >= MAX_LINES) {
                mPending.remove(0);
            }
            mPending.add(line);
            return;
        }
        append(line);
    }

    private static void append(String line) {
        try {
            String log = mPreferences.getString(KEY_LAUNCH_LOG, "");
            // An empty log would split into one empty line, so it counts as none.
            String[] lines = log.isEmpty() ? new String[0] : log.split("\n");
            StringBuilder sb = new StringBuilder();
            // Keeps the newest MAX_LINES - 1 old lines so the new one makes MAX_LINES: with 200
            // stored, i starts at 1 and 199 are kept.
            for (int i = Math.max(0, lines.length - MAX_LINES + 1); i < lines.length; i++) {
                sb.append(lines[i]).append('\n');
            }
            sb.append(line);
            mPreferences.edit().putString(KEY_LAUNCH_LOG, sb.toString()).apply();
        } catch (Throwable e) {
            // Logged straight to logcat rather than through report, which would call append again.
            Log.e(TAG, "append, Throwable: " + e.toString());
        }
    }

    private static String readVersion(InputStream versionXml) {
        if (versionXml == null) {
            return "";
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(versionXml, null);
            String element = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String version = parser.getAttributeValue(null, "version");
                    if (version != null && !version.isEmpty()) {
                        return version;
                    }
                    // Remembered so a following text event can be matched to a "version" element.
                    // END_TAG clears it, so text after the closing tag is not taken.
                    element = parser.getName();
                } else if (event == XmlPullParser.TEXT && "version".equalsIgnoreCase(element)
                        && !parser.getText().trim().isEmpty()) {
                    return parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    element = null;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "readVersion, Throwable: " + e.toString());
        } finally {
            try {
                versionXml.close();
            } catch (Throwable e) {
            }
        }
        return "";
    }
}
