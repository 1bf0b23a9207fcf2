/*
 * Throttles, merges and posts download notifications on a dedicated handler thread, and can hand
 * one ongoing notification at a time to the download service as its foreground notification.
 * Callers go through enqueueNotification or cancelNotification, whose queued tasks either post
 * progress directly through postNotification or pass through showNotification, which spaces posts
 * at least 900 ms apart and keeps one pending notification per download id. The static
 * lastNotifyTime and throttleUntil hold the pacing window, and the static foregroundId and
 * allowForeground track which download, if any, owns the service foreground. removeNotification
 * releases that ownership and may rebuild another running item from DownloadNotificationManager so
 * that item can take the slot over.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bytedance.hades.downloader.impl.DownloadComponentManager;
import com.bytedance.hades.downloader.impl.service.IDownloadServiceHandler;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;

import common.hades.downloader.DownloadHandlerThread;

public class DownloadNotificationHandler {
    /**
     * Time of the latest post, or the time reserved for the next delayed post; showNotification
     * may set it in the future, and postNotification only ever moves it forward.
     */
    public volatile static long lastNotifyTime = 0;
    /**
     * End of the delay window last set by showNotification; progress updates (status 4) arriving
     * within 900 ms after it are dropped, not queued.
     */
    public volatile static long throttleUntil = 0;

    /**
     * Holds at most one queued notification per download id until its delayed post runs; every
     * access synchronizes on this array, and replacing an entry makes the scheduled task post the
     * newer notification.
     */
    public final SparseArray<Notification> pendingNotifications = new SparseArray<>(2);
    public NotificationManager notificationManager;
    public final IDownloadServiceHandler serviceHandler;

    /**
     * Cleared by removeNotification when the service is not in the foreground at release time;
     * nothing shown sets it back, so once false no notification is promoted to foreground again.
     */
    public static boolean allowForeground = true;
    // -1 until foreground use is enabled, 0 while no notification holds the foreground
    public static int foregroundId = -1;

    public DownloadHandlerThread notifyThread;

    /**
     * The thread starts first, so enqueue calls on this instance always have a thread to post to.
     */
    public DownloadNotificationHandler() {
        startNotifyThread();

        // A download_service setting of 2 or more (the default is 2) enables foreground use by
        // moving foregroundId from -1 to 0; a lower value leaves it at -1, so postNotification
        // never claims the foreground.
        int downloadService = DownloadSetting.getInstance().optInt("download_service", 2);
        if (downloadService >= 2
                && foregroundId == -1) {
            foregroundId = 0;
        }
        serviceHandler = DownloadComponentManager.getDownloadServiceHandler();
    }

    /**
     * Caches the system NotificationManager on the first call and reuses it afterwards, ignoring
     * any context passed in later calls.
     */
    public final NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public final void postNotification(NotificationManager notificationManager, int downloadId, Notification notification) {
        // True only when no download holds the foreground (foregroundId 0, which also means
        // downloadId is not 0), foreground use is still allowed, and the notification is ongoing
        // and has a channel id; a paused item built with setOngoing(false) never qualifies.
        final boolean othersInForeground = foregroundId != downloadId
                && foregroundId == 0 && allowForeground
                && (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0
                && !TextUtils.isEmpty(notification.getChannelId());
        if (othersInForeground) {
            try {
                // Claims the foreground only when the service is alive and not yet in the
                // foreground, recording foregroundId before startForeground. In every other case,
                // including an exception, control falls through to a plain notify.
                if (foregroundId == 0 && serviceHandler != null && serviceHandler.isServiceAlive()) {
                    if (!serviceHandler.isServiceForeground()) {
                        foregroundId = downloadId;
                        serviceHandler.startForeground(downloadId, notification);
                        return;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (foregroundId == downloadId
                && (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
            removeNotification(notificationManager, downloadId, false);
            lastNotifyTime = System.currentTimeMillis();

            DownloadNotificationManager notificationManager1 = DownloadNotificationManager.getInstance();
            NotificationItem notificationItem = notificationManager1.getNotificationItem(downloadId);
            // Without a registered item, the notification is posted directly below.
            if (notificationItem != null) {
                notificationItem.updateNotification();
                return;
            }
        }

        try {
            long current = System.currentTimeMillis();
            // Only moves forward, so a future time reserved by showNotification is kept.
            if (lastNotifyTime < current) {
                lastNotifyTime = current;
            }
            // Failures from notify are swallowed and the notification is simply not shown.
            notificationManager.notify(downloadId, notification);
        } catch (Throwable th) {
            // ignore
        }
    }

    /**
     * Creates and starts the thread only once per handler.
     */
    public final void startNotifyThread() {
        if (notifyThread == null) {
            notifyThread = new DownloadHandlerThread("DownloaderNotifyThread");
            notifyThread.thread.start();
        }
    }

    public void enqueueNotification(final Context context, final int downloadId,
                                    final Notification notification, final int status) {
        // Id 0 is ignored. Queued work runs on the notify thread in posting order.
        if (notifyThread != null && downloadId != 0) {
            notifyThread.postDelayed(() -> {
                NotificationManager notificationManager = getNotificationManager(context);
                if (notificationManager == null) {
                    return;
                }
                // Progress (status 4) skips merging: it is posted at once if more than 900 ms have
                // passed since throttleUntil and is otherwise dropped. Every other status goes
                // through showNotification, so it is delayed rather than lost.
                if (status == 4) {
                    if (System.currentTimeMillis() - throttleUntil > 900) {
                        postNotification(notificationManager, downloadId, notification);
                    }
                } else if (status == -2
                        || status == -3) {
                    showNotification(notificationManager, downloadId, notification);
                } else {
                    showNotification(notificationManager, downloadId, notification);
                }
            }, 0);
        }
    }

    public void cancelNotification(final Context context, final int downloadId) {
        if (notifyThread != null && downloadId != 0) {
            // Dropping the pending entry first means a delayed task from showNotification finds
            // nothing and posts nothing; the removal itself then runs on the notify thread.
            synchronized (pendingNotifications) {
                pendingNotifications.remove(downloadId);
            }
            notifyThread.postDelayed(() -> {
                NotificationManager notificationManager = getNotificationManager(context);
                if (notificationManager == null) {
                    return;
                }
                removeNotification(notificationManager, downloadId, false);
            }, 0);
        }
    }

    public final void showNotification(NotificationManager notificationManager, int downloadId,
                                       Notification notification) {
        // 合并后续的通知
        synchronized (pendingNotifications) {
            // A post for this id is already scheduled, so the newer notification replaces the
            // queued one and that task posts it; several changes inside one window yield a single
            // post.
            int index = pendingNotifications.indexOfKey(downloadId);
            if (index >= 0 && index < pendingNotifications.size()) {
                pendingNotifications.setValueAt(index, notification);
                return;
            }
        }
        // Example: a post 300 ms ago gives age 300 and delta 600, while age 1200 gives delta 0. If
        // lastNotifyTime lies in the future from earlier reservations, age is negative and delta
        // exceeds 900, e.g. age -5000 gives 5900.
        long age = System.currentTimeMillis() - lastNotifyTime;
        int minAge = 900;
        long delta = age < minAge ? minAge - age : 0;
        // 加一个时间窗口，限制消息通知显示的最大延迟
        if (delta > 20000) {
            // An age of -25000 gives a delta of 25900, which is cut to 20000.
            delta = 20000;
        }
        // Reserves the slot: the next showNotification measures its 900 ms from this planned post
        // time, so queued posts for different ids are spaced apart.
        lastNotifyTime = throttleUntil = System.currentTimeMillis() + delta;
        if (delta <= 0) {
            postNotification(notificationManager, downloadId, notification);
        } else if (notifyThread != null) {
            synchronized (pendingNotifications) {
                pendingNotifications.put(downloadId, notification);
            }

            notifyThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Notification n;
                    // Takes and clears the entry in one locked step; null means cancelNotification
                    // or cancelAllNotification removed it in the meantime.
                    synchronized (pendingNotifications) {
                        n = pendingNotifications.get(downloadId);
                        pendingNotifications.remove(downloadId);
                    }
                    if (n != null) {
                        postNotification(notificationManager, downloadId, n);
                    }
                }
            }, delta);
        }
    }

    public final void removeNotification(NotificationManager notificationManager, final int downloadId, boolean isBatch) {
        // Releasing the foreground holder: stop the foreground, cancel its notification, then try
        // to hand the slot to another running download.
        if (foregroundId == downloadId) {
            // 删掉foreground
            foregroundId = 0;
            try {
                // If the service is not in the foreground at this point, foreground use is
                // switched off for good.
                if (serviceHandler != null
                        && !serviceHandler.isServiceForeground()) {
                    allowForeground = false;
                }
                if (serviceHandler != null) {
                    serviceHandler.stopForeground(true);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                notificationManager.cancel(downloadId);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // Batch removal from cancelAllNotification skips promotion, since every item is being
            // removed.
            if (allowForeground && !isBatch) {
                try {
                    // 从末尾开始查找
                    NotificationItem replaceNotification = null;
                    SparseArray<NotificationItem> allNotifications = DownloadNotificationManager
                            .getInstance().getAllNotificationItems();
                    if (allNotifications != null) {
                        // Scans from the last index down for the first downloading item (status 4)
                        // whose id differs from the removed one.
                        for (int i = allNotifications.size() - 1; i >= 0; i--) {
                            NotificationItem item = allNotifications.valueAt(i);
                            if (item != null
                                    && item.getStatus() == 4) {
                                final int id2 = item.getId();
                                if (id2 != downloadId && id2 != foregroundId) {
                                    replaceNotification = item;
                                    break;
                                }
                            }
                        }
                    }

                    // 找到其他正在运行的任务替换之
                    if (replaceNotification != null) {
                        // Its old notification is cancelled and rebuilt; the rebuilt one is queued
                        // with status 4, and postNotification can then make it the foreground
                        // holder because foregroundId is now 0.
                        int id2 = replaceNotification.getId();
                        try {
                            notificationManager.cancel(id2);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        replaceNotification.updateNotification();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        } else {
            // Not the foreground holder, so only the posted notification is cancelled.
            try {
                notificationManager.cancel(downloadId);
            } catch (Throwable th) {
                // ignore
            }
        }
    }
}
