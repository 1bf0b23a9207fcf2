/*
 * Connects Firebase Cloud Messaging callbacks to the SDK. A refreshed token goes to
 * MSDKPushManager for upload, and a qualifying message becomes a local notification. Tapping that
 * notification broadcasts its task ID to NotificationClickReceiver. The remaining overrides only
 * call the base class.
 */
package com.cynorix.msdk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

/**
 * FCM entry point; a message carrying msdk_task_id is posted as a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static String TAG = "MSDK_PUSH>>>MyFirebaseMessagingService";
    private String mToken;

    public MyFirebaseMessagingService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A refreshed token is kept in mToken and uploaded through MSDKPushManager.
     */
    @Override public void onNewToken(String token) {
        super.onNewToken(token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // Kept only in this service instance; MSDKPushManager's cached token is not updated on
        // this path.
        mToken = token;
        MSDKPushManager.getInstance().updateFCMTokenToServer(token);
    }

    @Override public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if(remoteMessage == null) return;

		RemoteMessage.Notification notification = remoteMessage.getNotification();
		// A message without the msdk_task_id key, or without a notification payload, produces
		// nothing here.
		if (remoteMessage.getData() != null && remoteMessage.getData().containsKey("msdk_task_id")) {
			String taskID = remoteMessage.getData().get("msdk_task_id");
			if (notification != null) sendNotification(this, notification.getTitle(), notification.getBody(), taskID);
		}
    }

    @Override public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override public void onMessageSent(String msgID) {
        super.onMessageSent(msgID);
    }

    @Override public void onSendError(String msgID, Exception exception) {
        super.onSendError(msgID, exception);
    }

	private void sendNotification(Context context, String title, String content, String taskID) {
        // An explicit broadcast to NotificationClickReceiver, carrying the task ID as an extra.
        Intent notificationIntent = new Intent(this, NotificationClickReceiver.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("msdk_task_id", taskID);
		// A random request code gives each notification its own PendingIntent. Extras are not part
		// of intent matching, so with a fixed code the existing PendingIntent would be returned
		// and every tap would deliver the first task ID.
		int requestID = UUID.randomUUID().hashCode();
        final PendingIntent contentIntent = PendingIntent.getBroadcast(this, requestID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String CHANNEL_ID = "Default Channel";
        NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, CHANNEL_ID)
                .setTicker(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent);
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on every call does not add duplicates, because registering an
        // existing channel ID reuses that channel.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "notification",
            NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
		// A random ID makes each message appear separately instead of replacing the previous
		// notification.
		int notificationID = UUID.randomUUID().hashCode();
        Notification build = notificationBuilder.build();
		notificationManager.notify(notificationID, build);
    }
}
