/*
 * Keeps a map of open traces by name and a list of ended ones; initTraceLog resets both.
 * startTrace records a start time, and endTrace moves it into the list as a TraceItem and raises
 * needUpload. uploadToXlogger writes only the records from uploadedCount on. isNeedUpload and
 * setUploaded let a caller poll for new records, but that flag is kept apart from uploadedCount,
 * so the caller should call setUploaded after uploadToXlogger to keep them in step.
 */
package com.cynorix.msdk.core.trace;

import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Times the SDK's start-up steps. Each startTrace/endTrace pair by name gives one record: the
 * start offset from initTraceLog, the cost in ms and the result. Finished records are written to
 * XLogger under XLOG_TRACE_LOG once each, successes with d and failures with e. Calls come from
 * many threads, so every method is synchronized.
 */
public class MSDKTrace {
    private static final String TAG = "[MSDK]MSDKTrace";

    private static volatile MSDKTrace INSTANCE;

    /**
     * Also set when the instance is built, so traces started before any initTraceLog get offsets
     * from the instance's creation.
     */
    private long initTime = System.currentTimeMillis();
    private final Map<String, Long> startTimes = new HashMap<>();
    private final List<TraceItem> endedTraces = new ArrayList<>();
    /**
     * Records before this index have already been written to XLogger.
     */
    private int uploadedCount = 0;
    /**
     * Only setUploaded and initTraceLog clear this; uploadToXlogger leaves it set.
     */
    private boolean needUpload = false;

    public static MSDKTrace getInstance() {
        if (INSTANCE == null) {
            synchronized (MSDKTrace.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MSDKTrace();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Starts a new trace log: offsets count from now, and earlier records are dropped.
     */
    public synchronized void initTraceLog() {
        initTime = System.currentTimeMillis();
        // Open starts are dropped too, so an endTrace for a trace started before the reset is
        // skipped as not started.
        startTimes.clear();
        endedTraces.clear();
        // Reset with the list; otherwise an index past the new list's end would make
        // uploadToXlogger skip its new records.
        uploadedCount = 0;
        needUpload = false;
    }

    /**
     * A second start under the same name before its end restarts the timing.
     */
    public synchronized void startTrace(String traceName) {
        startTimes.put(traceName, System.currentTimeMillis());
        BaseUtil.MSDKLogD(TAG, "startTrace: " + traceName);
    }

    /**
     * Ends the open trace of that name. An end without an open start has no timing and is skipped.
     */
    public synchronized void endTrace(String traceName, boolean isSuccess) {
        // remove closes the trace, so a second endTrace with the same name is skipped as not
        // started.
        Long startTime = startTimes.remove(traceName);
        if (startTime == null) {
            BaseUtil.MSDKLogD(TAG, "endTrace: " + traceName + " was not started");
            return;
        }
        long endTime = System.currentTimeMillis();
        // Example: initTraceLog at 1000 ms, start at 1200 and end at 1450 give start 200 and cost
        // 250.
        endedTraces.add(new TraceItem(traceName, startTime - initTime, endTime - startTime, isSuccess));
        needUpload = true;
        BaseUtil.MSDKLogD(TAG, "endTrace: " + traceName + " cost:" + (endTime - startTime) + " success:" + isSuccess);
    }

    /**
     * True when a trace has ended since the last setUploaded.
     */
    public synchronized boolean isNeedUpload() {
        return needUpload;
    }

    public synchronized void setUploaded() {
        needUpload = false;
    }

    /**
     * Writes every record not written yet.
     */
    public synchronized void uploadToXlogger() {
        // Example: with five records and uploadedCount 3, items 3 and 4 are written, then the
        // count becomes 5.
        for (int i = uploadedCount; i < endedTraces.size(); i++) {
            TraceItem item = endedTraces.get(i);
            if (item.isSuccess) {
                XLogger.d(XLogger.XLOG_TRACE_LOG, item.toJson());
            } else {
                XLogger.e(XLogger.XLOG_TRACE_LOG, item.toJson());
            }
        }
        uploadedCount = endedTraces.size();
    }

    private static class TraceItem {
        private final String name;
        private final long startOffset;
        private final long cost;
        private final boolean isSuccess;

        TraceItem(String name, long startOffset, long cost, boolean isSuccess) {
            this.name = name;
            this.startOffset = startOffset;
            this.cost = cost;
            this.isSuccess = isSuccess;
        }

        String toJson() {
            JSONObject jsonObject = new JSONObject();
            // put fails only on a null name, which is then logged; the fields put before the
            // failure are still returned.
            try {
                jsonObject.put("name", name);
                jsonObject.put("start", startOffset);
                jsonObject.put("cost", cost);
                jsonObject.put("success", isSuccess);
            } catch (Exception e) {
                BaseUtil.MSDKLogE(TAG, "toJson error: " + e);
            }
            return jsonObject.toString();
        }
    }
}
