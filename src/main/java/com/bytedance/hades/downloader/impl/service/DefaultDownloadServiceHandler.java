/*
 * Keeps a weak reference to the running service, set in onServiceCreate and cleared in
 * onServiceDestroy, plus a flag for whether startForeground went through on it. The alive and
 * foreground answers are worked out from these on each call. A service that has been collected
 * therefore reads as not alive and not foreground, even while the flag is still true.
 */
package com.bytedance.hades.downloader.impl.service;

import android.app.Notification;
import android.app.Service;

import java.lang.ref.WeakReference;

/**
 * Tracks the download service (NotificationService) from its onCreate to its onDestroy. The
 * service is held weakly, so a service the system has dropped counts as dead. Foreground calls
 * made while no service runs do nothing.
 */
public class DefaultDownloadServiceHandler implements IDownloadServiceHandler {

    /**
     * Each method reads this field once into a local, so a clear from another thread cannot turn a
     * value already checked as non-null into null partway through.
     */
    private volatile WeakReference<Service> mService;
    private volatile boolean mForeground;

    public void onServiceCreate(Service service) {
        mService = new WeakReference<>(service);
        // A new service always starts out of the foreground, whatever the flag said for an earlier
        // instance.
        mForeground = false;
    }

    /**
     * Only the tracked service clears the slot, so a late onDestroy of an old instance keeps a
     * newer one.
     */
    public void onServiceDestroy(Service service) {
        WeakReference<Service> ref = mService;
        if (ref != null && ref.get() == service) {
            mService = null;
            mForeground = false;
        }
    }

    private Service getService() {
        WeakReference<Service> ref = mService;
        return ref == null ? null : ref.get();
    }

    @Override
    public boolean isServiceAlive() {
        return getService() != null;
    }

    @Override
    public boolean isServiceForeground() {
        return mForeground && isServiceAlive();
    }

    @Override
    public void startForeground(int id, Notification notification) {
        Service service = getService();
        if (service == null) {
            return;
        }
        service.startForeground(id, notification);
        // Set only after service.startForeground returns; if that call throws, the flag stays as
        // it was.
        mForeground = true;
    }

    @Override
    public void stopForeground(boolean removeNotification) {
        Service service = getService();
        // Cleared even when no service is alive, so the flag never outlives a stop request.
        mForeground = false;
        if (service != null) {
            service.stopForeground(removeNotification);
        }
    }
}
