/*
 * Robolectric tests for remote push. They feed tokens and messages into MyFirebaseMessagingService
 * and check what reaches the local test server, the notification manager and Unity. startSdk runs
 * the SDK start the game performs, waits for the did, then advances the main looper so the push
 * module's delayed init has run before any token is given. Tokens are checked by polling the
 * server's did-to-token map, because the upload happens asynchronously. The static MSDKPushManager
 * checks for notification settings and permission are exercised directly against the shadow
 * notification and package managers.
 */
package com.cynorix.msdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.SdkRun;
import com.cynorix.msdk.core.util.BaseUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import msdkserver.MsdkServer;
import msdkserver.PushRoutes;

@RunWith(RobolectricTestRunner.class)
public class MSDKPushManagerTest {
    /**
     * A new service instance is built in setUp for every test; tokens and messages are delivered
     * by calling its callbacks directly.
     */
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        UnityPlayer.clearMessages();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** Starts the SDK as the game does and waits for its did and its push module's delayed init. */
    private static String startSdk() throws Exception {
        SdkRun.start(false);
        SdkRun.last("OnCallbackModuleInit");
        SdkRun.until("did", () -> !MSDKManager.getInstance().getDid().isEmpty());
        // Idling the main looper for six seconds of shadow time runs the delayed init; a token
        // given before it has run is outside what these tests cover.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return MSDKManager.getInstance().getDid();
    }

    private static void awaitToken(String did, String token) throws Exception {
        // Polls until the server has stored exactly this token for the did, so a second token
        // passes only once it has replaced the first.
        SdkRun.until("token " + token, () -> token.equals(PushRoutes.fcmTokens.get(did)));
    }

    @Test
    public void initThenTheServiceTokenIsBoundToTheDid() throws Exception {
        String did = startSdk();
        service.onNewToken("fcm-token-1");
        awaitToken(did, "fcm-token-1");
        // The body of the latest bind request is checked, because earlier tests may have sent bind
        // requests of their own.
        List<MsdkServer.Received> sent = MsdkServer.get().received(PushRoutes.BIND_DID_FCM_TOKEN);
        JSONObject body = sent.get(sent.size() - 1).json;
        assertEquals(10001, body.getInt("app_id"));
        assertEquals("google", body.getString("store"));
        // FCMTokenStatus changes to this text only after the upload reports success, so it is also
        // polled.
        SdkRun.until("status", () -> "update fcmToken success!".equals(MSDKPushManager.getInstance().FCMTokenStatus));
    }

    @Test
    public void aNewTokenIsUploadedAgain() throws Exception {
        String did = startSdk();
        service.onNewToken("fcm-token-1");
        awaitToken(did, "fcm-token-1");
        service.onNewToken("fcm-token-2");
        awaitToken(did, "fcm-token-2");
    }

    @Test
    public void aMessageIsShownAndItsTapReachesTheGame() throws Exception {
        startSdk();
        Bundle data = new Bundle();
        // The gcm.n.* keys give the bundle a notification title and body the way FCM delivers
        // them, and msdk_task_id travels with it as a data field.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Event");
        data.putString("gcm.n.body", "Starts now");
        data.putString("msdk_task_id", "task-7");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Event", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts now", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Sending the content intent runs the tap path, which reports CallbackClickPushItem
        // carrying the message's msdk_task_id as taskID.
        posted.get(0).contentIntent.send();
        JSONObject click = SdkRun.last("OnCallbackPushModule");
        assertEquals("CallbackClickPushItem", click.getString("methodName"));
        assertEquals("task-7", click.getJSONObject("result").getString("taskID"));
    }

    @Test
    public void checkNotifySettingFollowsTheSystemSwitch() {
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        // checkNotifySetting follows the system notification switch on each call and keeps no
        // cached answer, so turning the switch off and on flips its result.
        assertFalse(MSDKPushManager.checkNotifySetting());
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(MSDKPushManager.checkNotifySetting());
    }

    @Test
    public void permissionRequestAsksOrOpensTheSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseUtil.setDefaultActivity(activity);
        // a fresh install is asked first; once denied without a rationale, the settings open
        MSDKPushManager.requestNotificationPermission(activity);
        // Robolectric records the runtime permission request as a started activity with this
        // action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        MSDKPushManager.requestNotificationPermission(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Once a rationale is due, the request goes through the permission dialog again instead of
        // the settings screen.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MSDKPushManager.requestNotificationPermission(activity);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
