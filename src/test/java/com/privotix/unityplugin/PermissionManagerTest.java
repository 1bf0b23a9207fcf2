/*
 * Checks how PermissionManager reports permission requests to the game: each outcome is a message
 * to PermissionManagerPlugin whose method names the outcome and whose body is permission|code
 * pairs joined by semicolons, where 0 is granted and -1 denied. Each test builds a fresh
 * MobaGameUnityActivity, clears the message log and turns the static rationale switch off, then
 * plays the system itself by calling onRequestPermissionsResult or onActivityResult with the
 * request code Robolectric recorded.
 */
package com.privotix.unityplugin;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The game asks for permissions through PermissionManager; the answers reach PermissionManagerPlugin. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private MobaGameUnityActivity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(MobaGameUnityActivity.class).get();
        UnityPlayer.clearMessages();
        PermissionManager.SetShowRationale(false);
    }

    /**
     * Reads the final entry of the log, which the asserts treat as the answer to the most recent
     * request.
     */
    private static String[] lastMessage() {
        List<String[]> messages = UnityPlayer.getMessages();
        return messages.get(messages.size() - 1);
    }

    /** The system's permission dialog answers the last request through the game's activity. */
    private void answer(int result) {
        // Reusing the recorded request code and permissions routes the answer to the pending
        // request; one result is given, so this fits single-permission requests only.
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void grantedPermissionsSucceedAtOnce() {
        shadowOf(game.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        assertTrue(PermissionManager.IsPermissionGranted(game, CAMERA + ";" + RECORD_AUDIO));

        // Both are granted already, so RequestSuccess comes without a dialog and each entry
        // carries code 0.
        PermissionManager.RequestUserPermissions(game, CAMERA + ";" + RECORD_AUDIO);
        assertArrayEquals(new String[]{"PermissionManagerPlugin", "RequestSuccess", CAMERA + "|0;" + RECORD_AUDIO + "|0"}, lastMessage());
    }

    @Test
    public void deniedPermissionFails() {
        assertFalse(PermissionManager.IsPermissionGranted(game, CAMERA));
        PermissionManager.RequestUserPermissions(game, CAMERA);
        // A permission not yet granted goes to the system dialog, and the shadow records exactly
        // which ones were asked.
        assertArrayEquals(new String[]{CAMERA}, shadowOf(game).getLastRequestedPermission().requestedPermissions);

        answer(PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new String[]{"PermissionManagerPlugin", "RequestFailed", CAMERA + "|-1"}, lastMessage());

        // a dialog that is interrupted answers with empty arrays
        PermissionManager.RequestUserPermissions(game, CAMERA);
        // The same request code but no permissions and no results: the failure then carries an
        // empty body.
        game.onRequestPermissionsResult(shadowOf(game).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertArrayEquals(new String[]{"PermissionManagerPlugin", "RequestFailed", ""}, lastMessage());
    }

    @Test
    public void rationaleIsShownBeforeAskingAgain() {
        // Both the system's rationale flag and the plug-in's switch are on; with both, the plug-in
        // reports ShowRationale with code -1 and opens no dialog.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        PermissionManager.SetShowRationale(true);
        PermissionManager.RequestUserPermissions(game, CAMERA);
        assertArrayEquals(new String[]{"PermissionManagerPlugin", "ShowRationale", CAMERA + "|-1"}, lastMessage());
        assertEquals(null, shadowOf(game).getLastRequestedPermission());

        // the game has explained why, and asks again
        PermissionManager.RequestPermissionsAfterShowRationale(game, CAMERA);
        // The request made after the rationale does reach the dialog, and a grant ends in
        // RequestSuccess.
        answer(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{"PermissionManagerPlugin", "RequestSuccess", CAMERA + "|0"}, lastMessage());
    }

    @Test
    public void writeSettingsAskedOnTheSettingsPage() {
        AppOpsManager appOps = (AppOpsManager) game.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED means writing settings is not allowed, so the user must be sent to the
        // system settings page.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), game.getPackageName(), AppOpsManager.MODE_ERRORED);
        PermissionManager.RequestWriteSettingPermission(game);
        ShadowActivity.IntentForResult page = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        // The data uri names this package so the page opens for this app.
        assertEquals("package:" + game.getPackageName(), page.intent.getDataString());

        // the user allows it there and comes back
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), game.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // RESULT_CANCELED still gives RequestSuccess: the outcome follows the app-op mode set just
        // before, not the page's result code.
        game.onActivityResult(page.requestCode, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[]{"PermissionManagerPlugin", "RequestSuccess", "android.permission.WRITE_SETTINGS|0"}, lastMessage());
    }

    @Test
    public void notificationSettingsOpenForThisApp() {
        PermissionManager.LaunchNotificationSetting(game);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.getAction());
        // The package travels as the EXTRA_APP_PACKAGE extra rather than as a data uri.
        assertEquals(game.getPackageName(), page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
