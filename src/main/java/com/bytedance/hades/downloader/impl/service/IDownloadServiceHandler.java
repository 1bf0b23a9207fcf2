/*
 * Lets callers query and change the download service's foreground state without holding the
 * Service itself; DefaultDownloadServiceHandler is the implementation shown.
 */
package com.bytedance.hades.downloader.impl.service;

import android.app.Notification;

/**
 * What the notification handler needs from the download service: whether it runs, whether it is
 * in the foreground, and moving it into and out of the foreground with a download's notification.
 */
public interface IDownloadServiceHandler {

    boolean isServiceAlive();

    boolean isServiceForeground();

    void startForeground(int id, Notification notification);

    void stopForeground(boolean removeNotification);
}
