/*
 * Queues every read and write on the report-event table onto one background thread and hands
 * results back through the caller's callbacks. The constructor submits the DAO lookup as the first
 * task, and because the executor is single-threaded and first-in-first-out, every later task runs
 * after `eventDao` is set. Most query callbacks run on that same database thread. Insert and
 * delete callbacks run wherever the DAO's future completes. Any failure inside a task is
 * swallowed, so the callback is simply never called.
 */
package com.cynorix.msdk.core.datareport.database;

import com.cynorix.msdk.core.datareport.database.callbacks.MSDKDatabaseCallback;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MSDKDatabaseHelper {

    private static final String TAG = "MSDKDatabaseHelper";

    private EventDao eventDao;
    private MSDKReportDatabase msdkReportDatabase;

    private static final String MSDK_DATABASE = "msdk_database";
    /**
     * Used when the constructor gets a non-positive limit. It is also the starting value of
     * `maxRecordCount`, which the constructor always overwrites.
     */
    private static int QUERY_EVENTS_LIMIT_DEFAULT = 5;
    /**
     * Row limit for the no-argument `findEvent`. For example, `new MSDKDatabaseHelper(-3)` stores
     * 5 and `new MSDKDatabaseHelper(20)` stores 20.
     */
    private int maxRecordCount = QUERY_EVENTS_LIMIT_DEFAULT;

    /**
     * One worker thread, so tasks run one at a time in the order they were submitted.
     */
    private ExecutorService databaseTask;


    public MSDKDatabaseHelper(int maxRecordCount) {
        this.maxRecordCount = maxRecordCount <= 0 ? QUERY_EVENTS_LIMIT_DEFAULT : maxRecordCount;
        databaseTask = Executors.newSingleThreadExecutor();
        // The database is opened on the worker thread rather than the caller's. Tasks submitted
        // later in the constructor's queue only see `eventDao` because they run after this one.
        databaseTask.execute(() -> {
            msdkReportDatabase = MSDKReportDatabase.getInstance();
            eventDao = msdkReportDatabase.eventDao();
        });
    }

    /**
     * Stores `event` and, if the write succeeds, passes the `Long` result from the DAO's future to
     * `callback`. The task finishes once the future is obtained, so the write may still be pending
     * when the next queued task starts.
     */
    public void insertEvent(ReportEvent event, MSDKDatabaseCallback.MSDKDatabaseInsertCallback callback) {
        try {
            databaseTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ListenableFuture<Long> eventInsert = eventDao.insertEvent(event);
                        // With `directExecutor`, the callback runs on whichever thread completes
                        // the future. A failed insert calls nothing.
                        Futures.addCallback(eventInsert, new FutureCallback<Long>() {
                            @Override
                            public void onSuccess(Long result) {
                                if (callback != null) {
                                    callback.onInsertSuccess(result);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }
                        }, MoreExecutors.directExecutor());
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database insertEvent: " + event.toString() + "error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other methods, this one does not wrap `execute`, so a rejected submission reaches
     * the caller. The list comes from `eventDao.reportAndUpdate(limit)`, and the callback runs on
     * the database thread.
     */
    public void reportAndUpdate(int limit, MSDKDatabaseCallback.MSDKDatabaseQueryCallback callback) {
        databaseTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ReportEvent> list = eventDao.reportAndUpdate(limit);
                    if (callback != null) {
                        // A slow callback here holds up every database task queued behind it.
                        callback.onQueryFinish(list);
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Fetches up to `limit` events through `getEvents` and hands the list to `callback` on the
     * database thread.
     */
    public void findEvent(int limit, MSDKDatabaseCallback.MSDKDatabaseQueryCallback callback) {
        try {
            databaseTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<ReportEvent> list = eventDao.getEvents(limit);
                        if (callback != null) {
                            callback.onQueryFinish(list);
                        }
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database findEvent: " + e.getMessage());
        }
    }

    /**
     * Same as `findEvent(int, callback)` but uses the limit fixed at construction. With the
     * default this calls `getEvents(5)`.
     */
    public void findEvent(MSDKDatabaseCallback.MSDKDatabaseQueryCallback callback) {
        try {
            databaseTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<ReportEvent> list = eventDao.getEvents(maxRecordCount);
                        if (callback != null) {
                            callback.onQueryFinish(list);
                        }
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database findEvent: " + e.getMessage());
        }
    }

    /**
     * Fire-and-forget: no callback and no result. The outer catch only covers submission.
     */
    public void updatePending() {
        try {
            // This lambda has no try/catch of its own, so a DAO exception here is not handled
            // inside the task.
            databaseTask.execute(() -> eventDao.updatePendingEvents());
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database findPending: " + e.getMessage());
        }

    }

    /**
     * Passes `limit` to `getLocalEventsCache` and reports the list on the database thread.
     */
    public void getLocalCache(int limit, MSDKDatabaseCallback.MSDKDatabaseQueryCallback callback) {
        try {
            databaseTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<ReportEvent> list = eventDao.getLocalEventsCache(limit);
                        if (callback != null) {
                            callback.onQueryFinish(list);
                        }
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database getLocalCache: " + e.getMessage());
        }
    }

    /**
     * Passes `size` unchanged to `getHalf`. Any halving happens in the DAO's query, not here.
     */
    public void getHalfEvents(int size, MSDKDatabaseCallback.MSDKDatabaseQueryCallback callback) {
        try {
            databaseTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<ReportEvent> list = eventDao.getHalf(size);
                        if (callback != null) {
                            callback.onQueryFinish(list);
                        }
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database getHalfEvents: " + e.getMessage());
        }
    }

    /**
     * Like `reportAndUpdate`, this does not guard the `execute` call. The DAO failure, by
     * contrast, is logged inside the task.
     */
    public void deleteHalfEvents(int size) {
        databaseTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    eventDao.deleteHalf(size);
                } catch (Throwable e) {
                    XLogger.d("run_time_error", "msdk_database deleteHalfEvents: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Counts all rows via `getAllSize` and reports the `int` on the database thread.
     */
    public void getEventSize(MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback callback) {
        try {
            databaseTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int size = eventDao.getAllSize();
                        if (callback != null) {
                            callback.onQueryFinish(size);
                        }
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database getEventSize: " + e.getMessage());
        }
    }

    /**
     * Same flow as `getEventSize` but uses the DAO's count for events not yet uploaded.
     */
    public void getEventSizeOfUnUpload(MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback callback) {
        try {
            databaseTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int size = eventDao.getAllSizeOfUnUpLoad();
                        if (callback != null) {
                            callback.onQueryFinish(size);
                        }
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database getEventSizeOfUnUpload: " + e.getMessage());
        }
    }

    /**
     * Same flow, using the DAO's count for events already uploaded.
     */
    public void getEventSizeOfUpLoaded(MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback callback) {
        try {
            databaseTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int size = eventDao.getAllSizeOfUpLoaded();
                        if (callback != null) {
                            callback.onQueryFinish(size);
                        }
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database getEventSizeOfUpLoaded: " + e.getMessage());
        }
    }

    /**
     * Logs the event id, then passes the `int` returned by `eventDao.updateEvent` to `callback`.
     */
    public void updateEvent(ReportEvent event, MSDKDatabaseCallback.MSDKDatabaseUpdateCallback callback) {
        try {
            databaseTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        BaseUtil.MSDKLogD("datareport", "update event " + event.id);
                        int i = eventDao.updateEvent(event);
                        if (callback != null) {
                            callback.onUpdateFinished(i);
                        }
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database updateEvent: " + e.getMessage());
        }
    }

    /**
     * Future-based like `insertEvent`: the callback fires only on successful completion and runs
     * on the completing thread via `directExecutor`.
     */
    public void deleteEvent(ReportEvent event, MSDKDatabaseCallback.MSDKDatabaseDeleteCallback callback) {
        try {
            databaseTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ListenableFuture<Void> eventDelete = eventDao.deleteEvent(event);
                        Futures.addCallback(eventDelete, new FutureCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                if (callback != null) {
                                    callback.onDeleteEventFinish();
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }
                        }, MoreExecutors.directExecutor());
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database deleteEvent: " + e.getMessage());
        }
    }

    /**
     * The DAO call blocks this task, so the callback fires only after `deleteEvents` returns
     * without throwing.
     */
    public void deleteEvents(List<ReportEvent> events, MSDKDatabaseCallback.MSDKDatabaseDeleteCallback callback) {
        try {
            databaseTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        eventDao.deleteEvents(events);
                        if (callback != null) {
                            callback.onDeleteEventFinish();
                        }
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
            XLogger.d("run_time_error", "msdk_database deleteEvents: " + e.getMessage());
        }
    }
}
