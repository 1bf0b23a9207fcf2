/*
 * Exercises the DynamicDelivery singleton over Play Core's split install manager on a device
 * without a store. setUp resets Play Core's process-wide state, builds the Unity activity with a
 * "maps" split in its package info, and inits delivery; tearDown calls fini. The listener records
 * every callback as a string in heard, so each test asserts the exact sequence and count of
 * events. storeSays hands a session update straight to every registered receiver for the update
 * action, and confirm plays one confirmation round trip.
 */
package com.weltara.sdk.googleplaycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.privotix.unityplugin.MobaGameUnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Feature delivery as the game drives it, with Play Core's own manager on a device without the Play
 * Store: start tasks fail with PLAY_STORE_NOT_FOUND (-14); the store's session updates are played by
 * the test as the broadcast the store sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicDeliveryTest {

    /**
     * The listener looks for this text in the error and records a match as "no store", so the
     * asserts don't depend on the rest of the message.
     */
    private static final String NO_STORE = "Split Install Error(-14)";
    /**
     * The singleton is shared by every test, which is why each test pairs init in setUp with fini
     * in tearDown.
     */
    private final DynamicDelivery delivery = DynamicDelivery.getInstance();
    private final List<String> heard = new ArrayList<>();
    private final DynamicDelivery.InstallListener listener = new DynamicDelivery.InstallListener() {
        public void onTaskSuccess(String module) { heard.add("success " + module); }
        public void onTaskFailure(String module, String error) { heard.add("failure " + module + (error.contains(NO_STORE) ? " no store" : " " + error)); }
        // Only the "status" entry of the state map is recorded, so the asserts read the status as
        // text, e.g. "state chat 8".
        public void onStateUpdate(String module, HashMap<String, String> state) { heard.add("state " + module + " " + state.get("status")); }
        public void onResult(String module, boolean success) { heard.add("result " + module + " " + success); }
    };
    /** The game's Unity activity, which the store's dialog answers. */
    private MobaGameUnityActivity game;

    @Before
    public void setUp() throws Exception {
        // Play Core 1.9.0 keeps, for the process, the manager and the update receiver it made with
        // the first test's application; each test has an application of its own
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.play.core.splitinstall.k"), "a", null);
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.play.core.splitinstall.t"), "c", null);
        // The activity is only constructed, not taken through its lifecycle; it serves as the
        // Context and as the activity that receives the dialog's result.
        game = Robolectric.buildActivity(MobaGameUnityActivity.class).get();
        // the app as installed, with its "maps" feature module
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).splitNames = new String[]{"maps"};
        delivery.init(game);
    }

    @After
    public void tearDown() {
        delivery.fini();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The store's update for session 0: without a store the start task never yields a session id,
     * so the request keeps 0 until the task's failure is delivered.
     */
    private void storeSays(int status) {
        Bundle state = new Bundle();
        state.putInt("status", status);
        // The update names "chat", the module the tests request.
        state.putStringArrayList("module_names", new ArrayList<>(Collections.singletonList("chat")));
        // The PendingIntent's action "store.CONFIRM" is what confirm expects the game to start.
        state.putParcelable("user_confirmation_intent",
                PendingIntent.getActivity(game, 1, new Intent("store.CONFIRM"), PendingIntent.FLAG_IMMUTABLE));
        Intent update = new Intent("com.google.android.play.core.splitinstall.receiver.SplitInstallUpdateIntentService")
                .putExtra("session_state", state);
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Calling onReceive directly delivers the update synchronously instead of going
            // through a broadcast.
            if (w.intentFilter.hasAction(update.getAction())) w.broadcastReceiver.onReceive(game, update);
        }
    }

    /** The store asks for confirmation, the game shows the store's dialog and the user answers. */
    private void confirm(int resultCode) {
        delivery.startInstall("chat", listener);
        // The update with status 8 gives startConfirmationDialogForResult the store's intent to
        // start.
        storeSays(8);
        delivery.startConfirmationDialogForResult(game, "chat");
        ShadowActivity.IntentForResult dialog = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("store.CONFIRM", dialog.intent.getAction());
        assertEquals(8000, dialog.requestCode);
        // Idling after the result lets the start task's posted failure arrive, so each round ends
        // with "failure chat no store" after the result.
        shadowOf(game).receiveResult(dialog.intent, resultCode, null);
        idle();
    }

    @Test
    public void initFindsTheInstalledModules() {
        assertEquals(Collections.singleton("maps"), delivery.getInstalledModules());
        assertTrue(delivery.isInstalled("maps"));
        assertFalse(delivery.isInstalled("chat"));
    }

    @Test
    public void startInstallWithoutAStoreFailsAndCanBeTriedAgain() {
        delivery.startInstall("chat", listener);
        idle();
        delivery.startInstall("chat", listener);
        idle();
        // Both attempts fail alike, so a failed request does not block a retry of the same module.
        assertEquals(Arrays.asList("failure chat no store", "failure chat no store"), heard);
    }

    @Test
    public void confirmationReportsSuccessOnlyWhenConfirmed() {
        confirm(Activity.RESULT_OK);
        confirm(Activity.RESULT_CANCELED);
        // Each round yields state 8, the result (true for RESULT_OK, false for RESULT_CANCELED),
        // then the start task's failure.
        assertEquals(Arrays.asList("state chat 8", "result chat true", "failure chat no store",
                "state chat 8", "result chat false", "failure chat no store"), heard);
    }

    @Test
    public void cancelInstallDropsTheRequest() {
        delivery.startInstall("chat", listener);
        // After cancelling, neither the store's update nor the task's failure reaches the
        // listener.
        delivery.cancelInstall("chat");
        storeSays(2);
        idle();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void deferredInstallAndUninstallWithoutAStoreLeaveTheModules() {
        delivery.deferredInstall("chat");
        delivery.deferredUninstall("maps");
        idle();
        // Without a store, neither deferred call changes the module set.
        assertEquals(Collections.singleton("maps"), delivery.getInstalledModules());
    }

    @Test
    public void finiCancelsListeningAndForgetsTheManager() {
        delivery.startInstall("chat", listener);
        delivery.fini();
        storeSays(2);
        idle();
        assertTrue(heard.isEmpty());
        // After fini, getInstalledModules returns null and isInstalled is false even for the
        // declared split.
        assertNull(delivery.getInstalledModules());
        assertFalse(delivery.isInstalled("maps"));
    }
}
