/*
 * Keeps a process-wide registry of NotificationItem objects keyed by download id, and forwards
 * posting and cancelling to the single DownloadNotificationHandler it owns. Items register through
 * addNotification, then rebuild themselves and call notify, which queues work on the handler's
 * thread; cancellation clears registry entries and queued posts before removing what is on screen.
 * The registry array is guarded by synchronizing on itself, and every method that takes an id
 * rejects or ignores id 0.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.SparseArray;

import com.bytedance.hades.downloader.api.data.DownloadStatus;

public class DownloadNotificationManager {

    public static final int NOTIFICATION_FLAG__SHOW_NORMAL = 0x01;
    public static final int NOTIFICATION_FLAG__ONLY_BACKGROUND = 0x02;
    public static final int NOTIFICATION_FLAG__SHOW_TOAST = 0x04;

    private final SparseArray<NotificationItem> notificationItemArray;
    private final DownloadNotificationHandler mDownloadNotificationHandler;
    /**
     * Cached result of areNotificationsEnabled; null means not yet queried, and
     * flushNotificationEnabled resets it to null.
     */
    private Boolean notificationEnabled;
    private volatile static DownloadNotificationManager instance;

    private DownloadNotificationManager() {
        notificationItemArray = new SparseArray<>();
        mDownloadNotificationHandler = new DownloadNotificationHandler();
        notificationEnabled = null;
    }

    /**
     * Double-checked locking; the volatile field makes the constructed manager visible to other
     * threads once it is assigned.
     */
    public static DownloadNotificationManager getInstance() {
        if (instance == null) {
            synchronized (DownloadNotificationManager.class) {
                if (instance == null) {
                    instance = new DownloadNotificationManager();
                }
            }
        }
        return instance;
    }

    /**
     * A second item for the same id replaces the first.
     */
    public void addNotification(int downloadId, NotificationItem item) {
        if (downloadId != 0 && item != null) {
            synchronized (notificationItemArray) {
                notificationItemArray.put(downloadId, item);
            }
        }
    }

    public boolean areNotificationsEnabled(Context context) {
        // Asks the system once and reuses the answer until flushNotificationEnabled is called, so
        // a settings change in between goes unnoticed.
        boolean enabled = notificationEnabled == null ?
                (notificationEnabled = mDownloadNotificationHandler.getNotificationManager(context)
                        .areNotificationsEnabled()) :
                notificationEnabled;
        return enabled;
    }

    public void cancel(Context context, int downloadId) {
        if (context != null && downloadId != 0) {
            mDownloadNotificationHandler.cancelNotification(context, downloadId);
        }
    }

    public void cancelAllNotification(Context context) {
        final int size;
        final int[] downloadIds;
        // Snapshots every id and empties the registry in one locked step, so the items can no
        // longer be looked up or promoted afterwards.
        synchronized (notificationItemArray) {
            size = notificationItemArray.size();
            downloadIds = new int[size];
            for (int i = 0; i < size; i++) {
                int downloadId = notificationItemArray.keyAt(i);
                downloadIds[i] = downloadId;
            }
            notificationItemArray.clear();
        }
        DownloadNotificationHandler handler = mDownloadNotificationHandler;
        // The registry is cleared even when there is no thread, no context or no item; only the
        // on-screen cleanup is skipped.
        if (handler.notifyThread != null && context != null && size != 0) {
            NotificationManager notificationManager = handler.getNotificationManager(context);
            // Queued posts are dropped first, so delayed tasks from showNotification find nothing
            // to post.
            synchronized (handler.pendingNotifications) {
                for (int i = 0; i < size; i++) {
                    int downloadId = downloadIds[i];
                    handler.pendingNotifications.remove(downloadId);
                }
            }
            for (int i = 0; i < size; i++) {
                int downloadId = downloadIds[i];
                if (notificationManager != null) {
                    // isBatch true stops removeNotification from promoting another item while all
                    // are being cancelled; this runs on the caller's thread, not the notify
                    // thread.
                    handler.removeNotification(notificationManager, downloadId, true);
                }
            }
        }
    }

    public void cancelNotification(Context context, int downloadId) {
        // Unregisters first, so the item is no longer found by getNotificationItem or counted by
        // hasDownloadingNotification, then cancels it on screen.
        removeNotification(downloadId);
        cancel(context, downloadId);
    }

    public void flushNotificationEnabled() {
        notificationEnabled = null;
    }

    /**
     * Returns the live array; the lock covers only the return, so callers such as
     * removeNotification iterate over it without the lock.
     */
    public SparseArray<NotificationItem> getAllNotificationItems() {
        synchronized (notificationItemArray) {
            return notificationItemArray;
        }
    }

    public NotificationItem getNotificationItem(int downloadId) {
        NotificationItem notificationItem = null;
        if (downloadId != 0) {
            synchronized (notificationItemArray) {
                notificationItem = notificationItemArray.get(downloadId);
            }
        }
        return notificationItem;
    }

    public boolean hasDownloadingNotification() {
        boolean hasDowning = false;
        synchronized (this.notificationItemArray) {
            if (notificationItemArray != null && notificationItemArray.size() != 0) {
                for (int i = 0; i < notificationItemArray.size(); i++) {
                    NotificationItem value = notificationItemArray.valueAt(i);
                    // Scans every item without stopping early; any item whose status
                    // DownloadStatus counts as downloading makes the result true.
                    if (value != null && DownloadStatus.isDownloadingStatus(value.getStatus())) {
                        hasDowning = true;
                    }
                }
            }
        }
        return hasDowning;
    }

    public void notify(Context context, int downloadId, int flags, Notification notification) {
        if (context != null && downloadId != 0 && notification != null) {
            // flags is passed on as the status that enqueueNotification switches on;
            // NotificationItem supplies its current mStatus here.
            mDownloadNotificationHandler.enqueueNotification(context, downloadId, notification, flags);
        }
    }

    /**
     * Only unregisters and returns the item (null if absent or id 0); the posted notification
     * stays until cancel runs.
     */
    public NotificationItem removeNotification(int downloadId) {
        NotificationItem notificationItem = null;
        if (downloadId != 0) {
            synchronized (notificationItemArray) {
                notificationItem = notificationItemArray.get(downloadId);
                if (notificationItem != null) {
                    notificationItemArray.remove(downloadId);
                }
            }
        }
        return notificationItem;
    }
}
