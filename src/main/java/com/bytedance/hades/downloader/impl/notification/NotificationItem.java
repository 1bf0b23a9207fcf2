/*
 * Holds one download's notification state (id, title, status and byte counts) and builds a custom
 * RemoteViews notification from it. refreshProgress and refreshStatus update that state and call
 * updateNotification, which builds through createNotification and passes the result, with the
 * current status, to DownloadNotificationManager.notify, leaving throttling and foreground
 * decisions to the handler. Status 4 shows as downloading, -2 as paused, -1 as failed and -3 as
 * complete. Only status 4 and statuses outside these four leave the notification ongoing, which
 * the handler reads to grant or release the service foreground.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bytedance.hades.downloader.R;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;

import common.hades.downloader.DownloadUtils;

class NotificationItem {

    private Context mContext;

    private int mId;
    private String mTitle;

    private int mStatus;
    private long mCurBytes;
    private long mTotalBytes;

    /**
     * Time of the last accepted progress refresh; 0 means none yet, so the first refresh always
     * passes.
     */
    private long mLastTime;
    /**
     * Minimum spacing in milliseconds between progress rebuilds in refreshProgress.
     */
    private int mNotifyDuration;

    private static final String NOTIFICATION_GROUP = "hades";


    public NotificationItem(Context context, int id, String title) {
        mContext = context;
        mId = id;
        mTitle = title;
        mNotifyDuration = 500;
    }

    private Notification createNotification() {
        // Default channel id; switched to the strong channel below for failed and completed items.
        String channelId = "id_download_default";
        Context context = mContext;

        int smallIcon = getSmallIcon();
        // Failed (-1) and completed (-3) downloads use the high-importance channel
        if (mStatus != -3 && mStatus != -1) {
            try {
                // Created lazily and stored in a static DownloadUtils field so later builds reuse
                // it; the default channel is silent and shows no badge, and a failure only skips
                // creation.
                if (DownloadUtils.defaultChannel == null) {
                    DownloadUtils.defaultChannel = new NotificationChannel("id_download_default", "channel_download",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    DownloadUtils.defaultChannel.setSound(null, null);
                    DownloadUtils.defaultChannel.setShowBadge(false);
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                            .createNotificationChannel(DownloadUtils.defaultChannel);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            try {
                // The strong channel has high importance and vibration enabled.
                if (DownloadUtils.strongChannel == null) {
                    DownloadUtils.strongChannel = new NotificationChannel("id_download_strong", "channel_download",
                            NotificationManager.IMPORTANCE_HIGH);
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    DownloadUtils.strongChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(DownloadUtils.strongChannel);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            channelId = "id_download_strong";
        }

        Notification.Builder builder;
        try {
            builder = new Notification.Builder(context, channelId);
        } catch (NoSuchMethodError e) {
            builder = new Notification.Builder(context);
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setGroup(NOTIFICATION_GROUP);
        builder.setGroupSummary(false);
        builder.setSmallIcon(smallIcon);
        // Ongoing by default; the paused, failed and complete cases clear it below, and
        // DownloadNotificationHandler reads FLAG_ONGOING_EVENT to grant or release the foreground.
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setContentIntent(getClickContentIntent());

        RemoteViews remoteViews = createRemoteViews();
        remoteViews.setOnClickPendingIntent(R.id.download_action, getClickBtnIntent());
        remoteViews.setTextViewText(R.id.download_desc, mTitle);

        int progressViewId = R.id.download_progress_new;
        remoteViews.setViewVisibility(progressViewId, View.VISIBLE);

        // Percentage of bytes done, e.g. 30,000,000 of 120,000,000 gives 25; a total of 0 or less
        // leaves the bar at 0.
        int progress = 0;
        if (mTotalBytes > 0) {
            progress = (int) (mCurBytes * 100 / mTotalBytes);
        }
        remoteViews.setProgressBar(progressViewId, 100, progress, false);

        final int appIconId = R.id.download_icon;
        int appIcon = 0;
        Context appContext = mContext;
        if (appContext != null) {
            // Looks up the app's icon for the icon view; on any failure, or a zero icon, the view
            // is left as the layout defines it.
            try {
                PackageManager packageManager = appContext.getPackageManager();
                String packageName = appContext.getPackageName();
                ApplicationInfo appInfo = packageManager != null
                        ? packageManager.getApplicationInfo(packageName, 0) : null;
                if (appInfo != null) {
                    appIcon = appInfo.icon;
                }
            } catch (Throwable ignore) {
            }
        }
        if (appIcon != 0) {
            remoteViews.setImageViewResource(appIconId, appIcon);
        }

        String downloadedSizeText = "";
        String downloadStatusText = "";
        String downloadResultText = "";
        String actionText = "";

        // Each case fills in texts and toggles views; a status outside these four leaves every
        // text empty and keeps the layout's visibility, apart from the size and action rules
        // below.
        switch (mStatus) {
            case 4: {
                downloadedSizeText = DownloadUtils.formatBytes(mCurBytes, true) + "/"
                        + DownloadUtils.formatBytes(mTotalBytes, true);
                downloadStatusText = getString(R.string.download_notification_downloading);

                remoteViews.setViewVisibility(R.id.download_progress_new, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.download_text, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.download_action, View.GONE);
                remoteViews.setViewVisibility(R.id.download_result, View.GONE);
            }
            break;
            case -2: {
                downloadedSizeText = DownloadUtils.formatBytes(mCurBytes, false) + "/"
                        + DownloadUtils.formatBytes(mTotalBytes, false);
                // Only the paused state sets an action text, so the resume button is visible only
                // here, and its click reaches NotificationService with this status.
                downloadStatusText = getString(R.string.download_notification_paused);
                actionText = getString(R.string.download_notification_resume);

                remoteViews.setViewVisibility(R.id.download_text, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.download_progress_new, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.download_action, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.download_result, View.GONE);
                builder.setOngoing(false);
            }
            break;
            case -1: {
                // Failed and complete hide progress, size text and action, and show a single
                // result line.
                downloadResultText = getString(R.string.download_notification_failed);

                remoteViews.setViewVisibility(R.id.download_action, View.GONE);
                remoteViews.setViewVisibility(R.id.download_progress_new, View.GONE);
                remoteViews.setViewVisibility(R.id.download_text, View.GONE);
                remoteViews.setViewVisibility(R.id.download_result, View.VISIBLE);
                builder.setOngoing(false);
            }
            break;
            case -3: {
                downloadResultText = getString(R.string.download_notification_complete);

                remoteViews.setViewVisibility(R.id.download_action, View.GONE);
                remoteViews.setViewVisibility(R.id.download_progress_new, View.GONE);
                remoteViews.setViewVisibility(R.id.download_text, View.GONE);
                remoteViews.setViewVisibility(R.id.download_result, View.VISIBLE);
                builder.setOngoing(false);
            }
            break;
        }
        remoteViews.setTextViewText(R.id.download_size, downloadedSizeText);
        // INVISIBLE rather than GONE keeps the size view's space in the layout when the total is
        // unknown.
        if (mTotalBytes <= 0) {
            remoteViews.setViewVisibility(R.id.download_size, View.INVISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.download_size, View.VISIBLE);
        }
        remoteViews.setTextViewText(R.id.download_status, downloadStatusText);
        remoteViews.setTextViewText(R.id.download_result, downloadResultText);
        // Hides the action whenever no action text was set, overriding any visibility set in the
        // switch.
        if (TextUtils.isEmpty(actionText)) {
            remoteViews.setViewVisibility(R.id.download_action, View.GONE);
        } else {
            remoteViews.setTextViewText(R.id.download_action, actionText);
        }

        Notification notification = builder.build();
        // The custom view is assigned after build, replacing any content view the builder
        // produced.
        notification.contentView = remoteViews;
        return notification;
    }

    private RemoteViews createRemoteViews() {
        int layoutId = R.layout.download_notification_layout;
        RemoteViews views = new RemoteViews(mContext.getPackageName(), layoutId);
        try {
            // Applies the material background colour only when DownloadUtils reports it should; a
            // failure leaves the layout's own background.
            if (DownloadUtils.useMaterialBackground(mContext)) {
                int bgColor = R.color.download_notification_material_background_color;
                views.setInt(R.id.download_root, "setBackgroundColor", mContext.getResources().getColor(bgColor));
            }
        } catch (Throwable ignore) {
        }
        return views;
    }

    private PendingIntent getClickBtnIntent() {
        Intent targetIntent = new Intent(mContext, NotificationService.class);
        targetIntent.setAction("com.bytedance.hades.CLICK_BTN");
        targetIntent.putExtra("id", mId);
        targetIntent.putExtra("status", mStatus);
        // Request code mId gives each download its own PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes the id and status extras on every rebuild, so a paused item sends status -2.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(mContext, mId, targetIntent, flag);
    }

    private PendingIntent getClickContentIntent() {
        Context context = mContext;
        Intent clickIntent;
        // A notification_click setting of 0 or more (the default is 1) opens
        // NotificationClickActivity; a negative value opens the app's launch intent instead.
        boolean useProxyClickActivity = DownloadSetting.getInstance().optInt("notification_click", 1) >= 0;
        if (useProxyClickActivity) {
            clickIntent = new Intent(context, NotificationClickActivity.class);
        } else {
            clickIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code mId keeps each download's content intent separate.
        return PendingIntent.getActivity(context, mId, clickIntent, flags);
    }

    private int getSmallIcon() {
        return android.R.drawable.stat_sys_download_done;
    }

    private String getString(int resId) {
        return mContext.getResources().getString(resId);
    }

    private void notify(Notification notification) {
        if (notification == null) {
            return;
        }
        // mStatus is sent as the flags argument, which the handler uses as the status that chooses
        // between direct progress posting and merged, delayed showing.
        DownloadNotificationManager.getInstance().notify(mContext, mId, mStatus, notification);
    }

    public int getId() {
        return mId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void refreshProgress(long downloaded, long total) {
        long current = System.currentTimeMillis();
        // Limits rebuilds to one per mNotifyDuration: at 500 ms, calls at 1000, 1300 and 1600 ms
        // rebuild at 1000 and 1600 only. A dropped call does not store its byte counts, so the
        // shown progress waits for the next accepted call.
        if (mLastTime != 0 && current - mLastTime < mNotifyDuration) {
            return;
        }
        mLastTime = current;
        mCurBytes = downloaded;
        mTotalBytes = total;
        // Any accepted progress refresh forces the downloading status, even after a pause or
        // failure.
        mStatus = 4;
        updateNotification();
    }

    public void refreshStatus(int status) {
        // Not throttled, so every status change rebuilds the notification.
        mStatus = status;
        updateNotification();
    }

    public void setCurBytes(long curBytes) {
        // Stores the count without rebuilding; it appears at the next refresh, as does the total
        // set below.
        mCurBytes = curBytes;
    }

    public void setTotalBytes(long totalBytes) {
        mTotalBytes = totalBytes;
    }

    public void updateNotification() {
        if (mContext == null) {
            return;
        }
        // Catches Exception only, so a failed build or notify is logged and the notification
        // skipped, while an Error propagates.
        try {
            Notification notification = createNotification();
            notify(notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
