/*
 * Robolectric tests of the download notifications from end to end. Items are added to the
 * DownloadNotificationManager singleton and their progress or status is refreshed. The notify
 * thread's looper is then run forward, and the posted notification's content view is inflated so
 * its texts can be read. The tests cover progress spacing, the paused view with its resume button,
 * completed and failed results, cancelling, and the foreground notification moving to another
 * download. Manager, spacing stamps and posted notifications are process-wide, so setUp resets the
 * stamps and tearDown cancels everything.
 */
package com.bytedance.hades.downloader.impl.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.hades.downloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {
    /**
     * 1048576 bytes, so 30 * MB is the 30MB of the expected size texts.
     */
    private static final long MB = 1024 * 1024;

    private Application app;
    private DownloadNotificationManager manager;
    private ShadowNotificationManager shadowNm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = DownloadNotificationManager.getInstance();
        shadowNm = shadowOf((android.app.NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
        // the spacing stamps are process-wide: start each test with no recent post
        DownloadNotificationHandler.lastNotifyTime = 0;
        DownloadNotificationHandler.throttleUntil = 0;
    }

    @After
    public void tearDown() {
        manager.cancelAllNotification(app);
        // Flushes so the cancellations queued on the notify thread run before the next test.
        flush();
    }

    private NotificationItem add(int id) {
        NotificationItem item = new NotificationItem(app, id, "pack-" + id);
        manager.addNotification(id, item);
        return item;
    }

    /** Runs what the notify thread has due, delayed status posts included. */
    private void flush() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("DownloaderNotifyThread".equals(looper.getThread().getName())) {
                // Running this looper two seconds ahead also runs posts delayed up to that long.
                // Other loopers are left alone.
                shadowOf(looper).idleFor(Duration.ofSeconds(2));
            }
        }
    }

    private View shown(int id) {
        Notification n = shadowNm.getNotification(id);
        assertNotNull("notification " + id, n);
        // Applies the RemoteViews into a throwaway parent so findViewById reads what the user
        // would see.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    @Test
    public void progressIsShownAndThrottled() throws Exception {
        NotificationItem item = add(11);
        // Posted, because setUp cleared the spacing stamps.
        item.refreshProgress(30 * MB, 120 * MB);
        item.refreshProgress(60 * MB, 120 * MB); // within 500 ms: dropped
        flush();
        View v = shown(11);
        assertEquals("pack-11", text(v, R.id.download_desc));
        // Progress sizes keep one decimal, and 30 of 120 MB gives the bar 25.
        assertEquals("30.0MB/120.0MB", text(v, R.id.download_size));
        assertEquals("Downloading", text(v, R.id.download_status));
        assertEquals(25, ((ProgressBar) v.findViewById(R.id.download_progress_new)).getProgress());
        assertEquals(View.GONE, v.findViewById(R.id.download_action).getVisibility());

        // Waits 600 ms, past the spacing, so the same refresh is shown this time.
        Thread.sleep(600);
        item.refreshProgress(60 * MB, 120 * MB);
        flush();
        assertEquals("60.0MB/120.0MB", text(shown(11), R.id.download_size));
    }

    @Test
    public void pausedShowsResumeButtonThatResumes() {
        NotificationItem item = add(12);
        item.setCurBytes(30 * MB);
        item.setTotalBytes(120 * MB);
        // -2 gives the paused view, posted without FLAG_ONGOING_EVENT, so it is not an ongoing
        // notification.
        item.refreshStatus(-2);
        flush();
        View v = shown(12);
        assertEquals(0, shadowNm.getNotification(12).flags & Notification.FLAG_ONGOING_EVENT);
        // Paused sizes are whole units, unlike the one-decimal progress texts.
        assertEquals("30MB/120MB", text(v, R.id.download_size));
        assertEquals("Paused", text(v, R.id.download_status));
        assertEquals("Resume", text(v, R.id.download_action));

        // The click starts a service rather than an activity, and its intent carries the item's id
        // and its status at click time.
        v.findViewById(R.id.download_action).performClick();
        Intent click = shadowOf(app).getNextStartedService();
        assertEquals("com.bytedance.hades.CLICK_BTN", click.getAction());
        assertEquals(12, click.getIntExtra("id", 0));
        assertEquals(-2, click.getIntExtra("status", 0));
        // The click intent is delivered to NotificationService by hand, after which the item's
        // status must be 4.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, click);
        service.create().startCommand(0, 1).destroy();
        assertEquals(4, item.getStatus());
    }

    @Test
    public void completedAndFailedShowTheirResult() {
        add(13).refreshStatus(-3);
        add(14).refreshStatus(-1);
        flush();
        // A second flush also runs anything the first pass queued.
        flush();
        View done = shown(13);
        assertEquals("Download complete", text(done, R.id.download_result));
        assertEquals(View.GONE, done.findViewById(R.id.download_progress_new).getVisibility());
        // Completed downloads are posted on the strong channel.
        assertEquals("id_download_strong", shadowNm.getNotification(13).getChannelId());
        assertEquals("Download failed", text(shown(14), R.id.download_result));
    }

    @Test
    public void cancelOneThenAll() {
        add(15).refreshProgress(1, 10);
        add(16).refreshProgress(1, 10);
        add(17).refreshProgress(1, 10);
        flush();
        // One notification is shown per added id.
        assertEquals(3, shadowNm.size());

        manager.cancelNotification(app, 15);
        flush();
        assertNull(shadowNm.getNotification(15));
        // Cancelling removes the item from the manager as well as the shown notification.
        assertNull(manager.getNotificationItem(15));
        assertEquals(2, shadowNm.size());

        manager.cancelAllNotification(app);
        flush();
        assertEquals(0, shadowNm.size());
        assertNull(manager.getNotificationItem(16));
    }

    @Test
    public void foregroundPassesToAnotherDownloadWhenItsOwnerGoes() {
        // The service exists before the first post, so that post can make it foreground.
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        NotificationService service = controller.get();
        add(18).refreshProgress(1, 10);
        flush();
        // The first download's notification becomes the foreground one.
        assertEquals(18, shadowOf(service).getLastForegroundNotificationId());
        add(19).refreshProgress(1, 10);
        flush();
        assertNotNull(shadowNm.getNotification(19));

        manager.cancelNotification(app, 18);
        flush();
        // When its owner is cancelled, foreground passes to the remaining download, 19.
        assertEquals(19, shadowOf(service).getLastForegroundNotificationId());
        manager.cancelAllNotification(app);
        flush();
        controller.destroy();
    }
}
