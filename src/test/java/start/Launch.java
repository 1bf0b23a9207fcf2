/*
 * Recreates a cold app start for Robolectric tests inside one JVM. newProcess puts the plug-in's
 * statics back to their declared values. launcher and unity build and fully start the two
 * activities. nextStarted and run move the main looper's clock while giving background threads
 * real time. A test calls newProcess, starts the launcher, takes the hand-over intent from
 * nextStarted and passes it to unity; persistentAssets and extracted then show what was left on
 * disk.
 */
package start;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privotix.unityplugin.ActivityInstanceManager;
import com.privotix.unityplugin.DeviceEnvironment;
import com.privotix.unityplugin.MobaGameMainActivity;
import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;
import com.privotix.unityplugin.MobaGameUnityActivity;
import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.Utile;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part of the app start under Robolectric: a new process's state, the launcher's and the
 * Unity activity's lives, and the main looper run as the device's clock would run it.
 */
public final class Launch {

    private Launch() {
    }

    /**
     * What a new process starts with: the plug-in's statics as they are declared (Robolectric
     * already gives each run a new app and data folder).
     */
    public static void newProcess() throws Exception {
        set(DeviceEnvironment.class, "mPersistentDataPath", "");
        set(Utile.class, "mIsExiting", false);
        set(MobaGameUnityActivity.class, "mStaticActivity", null);
        set(MobaGameUnityActivity.class, "mDeepLinkUrl", "");
        set(MobaGameMainActivity.class, "mDeepLinkUrl", "");
        MobaGameUnityActivity.mDeepLinkUri = "";
        MobaGameMainActivityWithExtractor.mDisableBackButton = true;
        // Two tests point the launcher at another archive name, so the name is put back here
        // before every test; otherwise a later test would read that other file.
        MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME = "Resources.dat";
        ActivityInstanceManager.SetupEnvironment(null);
        UnityPlayer.currentActivity = null;
        // Cleared so that UnityPlayer.getMessages holds only what the current test caused to be
        // sent.
        UnityPlayer.clearMessages();
    }

    /** The launcher started with intent (created, started, resumed and shown). */
    public static ActivityController<MobaGameMainActivityWithExtractor> launcher(Intent intent) {
        return Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, intent).setup();
    }

    /** The Unity activity started with the intent the launcher sent. */
    public static ActivityController<MobaGameUnityActivity> unity(Intent intent) {
        return Robolectric.buildActivity(MobaGameUnityActivity.class, intent).setup();
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, until activity starts another one, and
     * returns that intent; fails after 20 s.
     */
    public static Intent nextStarted(Activity activity) throws Exception {
        // The 20 s deadline is real time, not looper time. Each pass through run(100) sleeps about
        // 5 ms, so the looper clock can move up to roughly 400 s before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // getNextStartedActivity takes the intent off Robolectric's queue, so a second call
            // gives the next start or null, never the same intent again.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            if (System.currentTimeMillis() > end) {
                fail("no activity started by " + activity.getClass().getSimpleName());
            }
            run(100);
        }
    }

    /** Runs the main looper for ms of its clock, giving the background threads time as well. */
    public static void run(long ms) throws InterruptedException {
        // ms is covered in 100 ms steps, rounded up: run(150) moves the clock 200 ms and run(0)
        // moves it not at all.
        for (long t = 0; t < ms; t += 100) {
            // idleFor only advances the main looper's clock, so this real sleep is what lets other
            // threads progress between steps; run(3000) sleeps 150 ms in all.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Where the launcher extracts and copies to. */
    public static String persistentAssets() {
        return DeviceEnvironment.GetPersistentAssetsDataPath();
    }

    /** The files under the persistent assets folder, markers included, as relative paths. */
    public static List<String> extracted() {
        List<String> out = new ArrayList<>();
        list(new File(persistentAssets()), "", out);
        // File.listFiles gives no fixed order, so the list is sorted to make results comparable
        // between runs.
        Collections.sort(out);
        return out;
    }

    private static void list(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        // listFiles gives null when the folder does not exist yet, as before any extraction, which
        // yields an empty list.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                list(f, prefix + f.getName() + "/", out);
            } else {
                out.add(prefix + f.getName());
            }
        }
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on cls itself, and field.set with a null
        // target works only for static fields; a wrong name throws and fails the test.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
