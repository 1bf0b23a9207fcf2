/*
 * Drives the launcher activity and the game activity under Robolectric and checks what each start
 * leaves behind. It looks at files extracted or copied into the persistent assets directory,
 * entries in the LaunchLog shared preferences, and the intent handed to the next activity, whose
 * int tag is read through Utile.GetBuddleTag. A test creates the launcher from an intent, takes
 * the intent it started, and where needed builds the game activity from it with Launch.unity.
 * Later steps arrive as new intents carrying a tag under the __ACTIVITY_TAG_ extra, so the order
 * of calls within a test matters.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.View;

import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;
import com.privotix.unityplugin.MobaGameUnityActivity;
import com.privotix.unityplugin.R;
import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.Utile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Deep link for the VIEW-intent tests; it must come back unchanged in the hand-over extra, the
     * cached file and getDeepLinkURI.
     */
    private static final String LINK = "mobagame://invite?from=test";

    /**
     * Controller from the most recent launch; tests reuse it to deliver follow-up intents, so a
     * launch must happen first.
     */
    private ActivityController<MobaGameMainActivityWithExtractor> launcher;

    @Before
    public void newProcess() throws Exception {
        // Runs before every test; secondLaunchSkipsTheExtraction calls it again between two
        // launches while the files written by the first stay on disk.
        Launch.newProcess();
    }

    /** Starts the launcher with intent and returns what it hands over. */
    private Intent launch(Intent intent) throws Exception {
        launcher = Launch.launcher(intent);
        // Read right after the launcher is created, so the result is the intent it started during
        // its own startup.
        return Launch.nextStarted(launcher.get());
    }

    private static String read(String path) throws Exception {
        // Whole file read as UTF-8; a missing file makes readAllBytes throw, which fails the test
        // instead of yielding an empty string.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static String launchLog() {
        // Mode 0 is MODE_PRIVATE; an absent launch_log reads as an empty string, so the contains
        // checks then fail rather than throw.
        return RuntimeEnvironment.getApplication().getSharedPreferences("LaunchLog", 0).getString("launch_log", "");
    }

    private static Intent tag(int tag) {
        // Only the tag extra is set; the push test chains further putExtra calls onto the returned
        // intent.
        return new Intent().putExtra("__ACTIVITY_TAG_", tag);
    }

    @Test
    public void firstLaunchExtractsAndStartsUnityWithTheDeepLink() throws Exception {
        Intent handOver = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        String assets = Launch.persistentAssets();
        // The marker text shows this library came from the archive, not from the asset copy path
        // checked in missingResourcesDatIsReportedAndTheAssetsCopied.
        assertTrue(read(assets + "comlibs/arm64-v8a/liblogic.bytes").contains("extracted from Resources.dat"));
        // The failure tests assert that this marker is absent after a broken archive.
        assertTrue(new File(assets + "_extractor_2019_").exists());
        assertTrue(new File(assets + "version/android/realversion.xml").exists());
        assertEquals(MobaGameUnityActivity.class.getName(), handOver.getComponent().getClassName());
        assertEquals(400, Utile.GetBuddleTag(handOver));
        assertEquals(LINK, handOver.getStringExtra("__DEEP_LINK_TAG_"));
        assertFalse(Launch.unity(handOver).get().isFinishing());
    }

    @Test
    public void secondLaunchSkipsTheExtraction() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        String lib = Launch.persistentAssets() + "comlibs/arm64-v8a/liblogic.bytes";
        // Overwriting the extracted library lets the test tell a skipped extraction, where the
        // content stays "kept", from a repeated one.
        Files.write(new File(lib).toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        Launch.newProcess();
        launcher = Launch.launcher(new Intent(Intent.ACTION_MAIN));
        // The launcher still hands over with tag 400 on this second start.
        assertEquals(400, Utile.GetBuddleTag(shadowOf(launcher.get()).getNextStartedActivity()));
        assertEquals("kept", read(lib));
    }

    /** An archive the extractor can not read ends in the no-space error and no hand-over. */
    @Test
    public void brokenResourcesDatIsReportedAndUnityNotStarted() throws Exception {
        MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME = "unity_commands.txt";
        launcher = Launch.launcher(new Intent(Intent.ACTION_MAIN));
        Launch.run(3000);
        assertTrue(launchLog().contains("Extract Error:"));
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
        assertFalse(new File(Launch.persistentAssets() + "_extractor_2019_").exists());
    }

    /** A libResources.so whose payload can not be unpacked ends like a broken Resources.dat. */
    @Test
    public void brokenLibResourcesIsReportedAndUnityNotStarted() throws Exception {
        File libDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lib");
        libDir.mkdirs();
        // An empty file: it exists, but it has no payload to unpack.
        new File(libDir, "libResources.so").createNewFile();
        // Pointing nativeLibraryDir at this folder puts the empty libResources.so where the
        // application's native libraries are looked up.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libDir.getPath();
        launcher = Launch.launcher(new Intent(Intent.ACTION_MAIN));
        Launch.run(3000);
        assertTrue(launchLog().contains("unzip callback, onError"));
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
        assertFalse(new File(Launch.persistentAssets() + "_extractor_2019_").exists());
    }

    @Test
    public void missingResourcesDatIsReportedAndTheAssetsCopied() throws Exception {
        MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME = "Missing.dat";
        // A missing archive does not stop the hand-over; tag 400 still comes back.
        assertEquals(400, Utile.GetBuddleTag(launch(new Intent(Intent.ACTION_MAIN))));
        // The log joins the file name and NOT EXIST with no space between them.
        assertTrue(launchLog().contains("Missing.datNOT EXIST"));
        assertTrue(read(Launch.persistentAssets() + "UnityData/data.unity3d").contains("copied from the APK assets"));
        // The copy path leaves its own marker file, separate from the extraction marker.
        assertTrue(new File(Launch.persistentAssets() + "_Copy_XML_V1_").exists());
    }

    /** 3000 restarts through the launcher (2000), which checks the extraction again before 400. */
    @Test
    public void restartGoesThroughTheLauncherAndReExtracts() throws Exception {
        ActivityController<MobaGameUnityActivity> unity = Launch.unity(launch(new Intent(Intent.ACTION_MAIN)));
        String realVersion = Launch.persistentAssets() + "version/android/realversion.xml";
        // With realversion.xml deleted, its reappearance after the later 400 hand-over shows the
        // extraction check ran again.
        new File(realVersion).delete();
        unity.newIntent(tag(3000));
        Intent back = Launch.nextStarted(unity.get());
        assertEquals(2000, Utile.GetBuddleTag(back));
        assertEquals(MobaGameMainActivityWithExtractor.class.getName(), back.getComponent().getClassName());
        // The game activity both finishes and kills the process when it sends the 2000 intent
        // back.
        assertTrue(unity.get().isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
        // The returned intent is delivered by hand to the existing launcher controller to continue
        // the restart.
        launcher.newIntent(back);
        assertEquals(400, Utile.GetBuddleTag(Launch.nextStarted(launcher.get())));
        assertTrue(new File(realVersion).exists());
    }

    @Test
    public void killTagsEndBothActivities() throws Exception {
        ActivityController<MobaGameUnityActivity> unity = Launch.unity(launch(new Intent(Intent.ACTION_MAIN)));
        unity.newIntent(tag(6000));
        assertTrue(unity.get().isFinishing());
        // The kill is asserted only after the game activity has gone through pause, stop and
        // destroy.
        unity.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Cleared so the next assertion reflects the launcher's own kill for tag 600, not the
        // earlier one.
        ShadowProcess.clearKilledProcesses();
        launcher.newIntent(tag(600));
        assertTrue(launcher.get().isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Push tags reach PushNoticationProcess (scheduled, removed) and are passed on to Unity as 700. */
    @Test
    public void pushTagsScheduleAndRemoveTheNotification() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        JobScheduler jobs = (JobScheduler) launcher.get().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Tag 30001 carries name, title, body and delay as string extras; one pending job results,
        // and the launcher starts the game with tag 700.
        launcher.newIntent(tag(30001).putExtra("name", "daily").putExtra("title", "t").putExtra("body", "b").putExtra("delay", "60"));
        assertEquals(700, Utile.GetBuddleTag(Launch.nextStarted(launcher.get())));
        assertEquals(1, jobs.getAllPendingJobs().size());
        // Tag 30002 removes the notification by its PushName extra, which matches the name given
        // when it was scheduled.
        launcher.newIntent(tag(30002).putExtra("PushName", "daily"));
        assertEquals(0, jobs.getAllPendingJobs().size());
        launcher.newIntent(tag(30001).putExtra("name", "weekly").putExtra("delay", "60"));
        // Tag 30003 has no name, yet afterwards no job is pending, including the weekly one
        // scheduled just before.
        launcher.newIntent(tag(30003));
        assertEquals(0, jobs.getAllPendingJobs().size());
    }

    @Test
    public void deepLinkIsCachedToFilesAndReadOnce() throws Exception {
        Activity game = Launch.unity(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)))).get();
        assertEquals(LINK, read(game.getFilesDir() + "/cached_deep_link.txt"));
        // Each UnityPlayer message is an array whose index 1 holds the method name; the game must
        // announce that the file was written.
        assertTrue(UnityPlayer.getMessages().stream().anyMatch(m -> m[1].equals("OnDeepLinkFileWritten")));
        assertEquals(LINK, MobaGameUnityActivity.getDeepLinkURI());
        // A second read returns an empty string, so the link is consumed by the first call.
        assertEquals("", MobaGameUnityActivity.getDeepLinkURI());
    }

    @Test
    public void splashIsStoppedFromTheGame() throws Exception {
        Activity game = Launch.unity(launch(new Intent(Intent.ACTION_MAIN))).get();
        View splash = game.findViewById(R.id.my_relative_layout_id);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // A static call with no activity argument, which still has to change the running game
        // activity's view.
        MobaGameUnityActivity.StopSplashScreenFromCSharp();
        // INVISIBLE is expected here, not GONE.
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    /** Before the mend, a failed copy with no Unity activity yet threw a NullPointerException. */
    @Test
    public void soCopyFailureWithoutTheUnityActivityIsReported() {
        // The LaunchLog preferences are passed so the failure message lands where launchLog reads
        // it; the other two arguments are null.
        SDKReportClient.Init(RuntimeEnvironment.getApplication().getSharedPreferences("LaunchLog", 0), null, null);
        // No game activity has been created in this test before the copy is attempted.
        assertFalse(MobaGameUnityActivity.CopySOToAppLib());
        assertTrue(launchLog().contains("Copy so failed"));
    }
}
