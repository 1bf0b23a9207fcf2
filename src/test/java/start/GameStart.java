/*
 * Runs the app's start end to end as one printed walk-through. Launch prepares a fresh process and
 * local server, the launcher activity extracts resources and hands over to the Unity activity, and
 * the test then makes the game's first SDK calls in order. Each call needs what the one before
 * produced: the account init takes the did that init obtained, and the tracked event is looked for
 * in the server's recorded events. until polls a condition with Launch.run between checks, so
 * main-looper and background work can progress.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.account.MSDKAccountManager;
import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;
import com.privotix.unityplugin.MobaGameUnityActivity;
import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.Utile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import msdkserver.CoreRoutes;
import msdkserver.MsdkServer;

/**
 * The program's start: the launcher on a new device, its extraction and hand-over to the Unity
 * activity, then what the game's C# calls first (MSDK init, the account's init and guest login, a
 * tracked event, the splash stopped). Each step is printed, and so is each UnitySendMessage.
 * Run: mvn -B -q test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    private static void step(String text) {
        System.out.println("[start] " + text);
    }

    @Test
    public void start() throws Exception {
        Launch.newProcess();
        step("server stand-in on " + MsdkServer.get().baseUrl());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MobaGameMainActivityWithExtractor> launcher = Launch.launcher(launch);
        step("launcher created, extracting Resources.dat behind the splash screen");
        // nextStarted returns the intent the launcher starts once extraction is done, the
        // hand-over to the Unity activity.
        Intent handOver = Launch.nextStarted(launcher.get());
        step("extracted to " + Launch.persistentAssets() + ": " + Launch.extracted());
        step("hand-over: " + handOver.getComponent().getShortClassName() + " with tag " + Utile.GetBuddleTag(handOver));

        Activity game = Launch.unity(handOver).get();
        step("Unity activity created, command line \"" + game.getIntent().getStringExtra("unity") + "\"");

        // The game's part, as its C# calls it once the engine is up.
        MSDKManager sdk = MSDKManager.getInstance();
        step("game: MSDKManager.init");
        sdk.init(UnityPlayer.currentActivity);
        // The did reads empty until init's work completes, so the account init must wait for it.
        until("the did", () -> !sdk.getDid().isEmpty());
        step("game: did " + sdk.getDid());

        step("game: MSDKAccountManager.init and the guest login by did");
        MSDKAccountManager.getInstance().init(UnityPlayer.currentActivity, sdk.getDid(), null);
        // The login result arrives as the JSON payload of a Unity message; resultCode 0 is what
        // the test accepts.
        JSONObject login = new JSONObject(until("the login", () -> message("MSDKAccountManager", "OnCallbackLoginWithDid")));
        assertEquals(0, login.getInt("resultCode"));
        step("game: logged in as a guest");

        step("game: trackEvent game_start");
        sdk.trackEvent("game_start", "{\"from\":\"start\"}");
        // Each poll flushes the stored records again, so the event can reach the server before the
        // check.
        until("game_start stored", () -> { sdk.flushRecords(); return received("game_start"); });
        step("server got game_start");

        step("game: StopSplashScreenFromCSharp");
        MobaGameUnityActivity.StopSplashScreenFromCSharp();
        // Running for 100 more lets the work posted by stopping the splash execute before the test
        // ends.
        Launch.run(100);
        step("started");
    }

    private static String message(String object, String method) {
        for (String[] m : UnityPlayer.getMessages()) {
            if (object.equals(m[0]) && method.equals(m[1])) {
                return m[2];
            }
        }
        // null means the message has not arrived yet, which until keeps polling on.
        return null;
    }

    private static Boolean received(String event) {
        // The recorded list is walked under its own monitor, so it is not iterated while another
        // holder of that lock changes it.
        synchronized (CoreRoutes.events) {
            for (JSONObject e : CoreRoutes.events) {
                if (event.equals(e.optString("event"))) {
                    return true;
                }
            }
        }
        // Returns null rather than false; until treats both as not ready.
        return null;
    }

    /** Runs the main looper until what answers non-null, for at most 20 s. */
    private static <T> T until(String what, Callable<T> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            T value = cond.call();
            // Both null and Boolean.FALSE count as not ready; any other value, such as the login
            // payload string, is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends at the deadline instead of spinning.
                fail("timed out waiting for " + what);
            }
            Launch.run(100);
        }
    }
}
