/*
 * Ties the Android service lifecycle to the download service handler and answers notification
 * button presses. onCreate and onDestroy pass this instance to the handler only when it is the
 * default handler, so other handler types never see the service. onStartCommand sends CLICK_BTN
 * intents to onClickButton, which reports the click as an event and, for a paused download, asks
 * its notification item to redraw as downloading. The service cannot be bound.
 */
package com.bytedance.hades.downloader.impl.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bytedance.hades.downloader.impl.DownloadComponentManager;
import com.bytedance.hades.downloader.impl.service.DefaultDownloadServiceHandler;
import com.bytedance.hades.downloader.impl.service.IDownloadServiceHandler;

import internal.hades.downloader.EventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download service: while it runs, the default service handler can put an ongoing download
 * notification in its foreground. It also takes the notification's button (action CLICK_BTN with
 * the download's id and the status the button was drawn for).
 */
public class NotificationService extends Service {

    public static final String ACTION_CLICK_BTN = "com.bytedance.hades.CLICK_BTN";

    @Override
    public void onCreate() {
        super.onCreate();
        IDownloadServiceHandler handler = DownloadComponentManager.getDownloadServiceHandler();
        if (handler instanceof DefaultDownloadServiceHandler) {
            ((DefaultDownloadServiceHandler) handler).onServiceCreate(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action is ignored; missing id or status extras read as 0.
        if (intent != null && ACTION_CLICK_BTN.equals(intent.getAction())) {
            onClickButton(intent.getIntExtra("id", 0), intent.getIntExtra("status", 0));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver this command.
        return START_NOT_STICKY;
    }

    /**
     * The button is shown only for paused downloads (-2), as "resume": the click is reported and
     * the download's notification goes back to downloading (4). Other statuses are only reported.
     */
    private void onClickButton(int id, int status) {
        JSONObject params = new JSONObject();
        // A failed put is only printed; the event is still reported with the fields that went in.
        try {
            params.put("id", id);
            params.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventReporter.report("download_notification_click", params);
        if (status == -2) {
            NotificationItem item = DownloadNotificationManager.getInstance().getNotificationItem(id);
            // Null when the manager holds no item for this id; the click is then only reported.
            if (item != null) {
                item.refreshStatus(4);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The handler is told before super.onDestroy, so it stops counting this service as alive
        // before teardown begins.
        IDownloadServiceHandler handler = DownloadComponentManager.getDownloadServiceHandler();
        if (handler instanceof DefaultDownloadServiceHandler) {
            ((DefaultDownloadServiceHandler) handler).onServiceDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means no client can bind; the service is used only through start commands.
        return null;
    }
}
