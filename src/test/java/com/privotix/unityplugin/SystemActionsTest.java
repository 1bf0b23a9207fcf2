/*
 * Tests AndroidUtile's static helpers by calling each one on a freshly set-up Activity and reading
 * the result back from Robolectric shadows: started intents, the clipboard, wake locks, stream
 * volume, media metadata and the media player. Started activities queue up, and
 * getNextStartedActivity takes them oldest first, so each test's asserts follow the order of its
 * calls. The file helper writes a small real file under files/media for the helpers that need an
 * existing path. Static state that outlives a test (Utile's exit mark and FileProvider's root
 * cache) is reset inside the tests that touch it.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceView;

import androidx.core.content.FileProvider;

import com.weltara.sdk.Utile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The system actions the game asks of AndroidUtile. */
@RunWith(RobolectricTestRunner.class)
public class SystemActionsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can start other
        // activities and serve as the Context for system services; each test gets a new one.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void exitGameTellsBothActivitiesToEnd() throws Exception {
        try {
            // ExitGame is expected to start two activities, the extractor activity first and then
            // the Unity activity, each with its own tag; assertTag takes them in that order, so
            // swapping the two asserts would fail.
            AndroidUtile.ExitGame(activity);
            assertFalse(Utile.canRestart(activity));
            assertTag(MobaGameMainActivityWithExtractor.class, 600);
            assertTag(MobaGameUnityActivity.class, 6000);
        } finally {
            // The exit mark lasts for the process; later tests start a fresh game.
            Field exiting = Utile.class.getDeclaredField("mIsExiting");
            // The field is read reflectively, and setAccessible lets the write succeed whatever
            // its access modifier; it is static, so the instance argument is null.
            exiting.setAccessible(true);
            exiting.setBoolean(null, false);
        }
    }

    @Test
    public void reStartTellsTheUnityActivity() {
        AndroidUtile.ReStart(activity, 0);
        assertTag(MobaGameUnityActivity.class, 3000);
    }

    @Test
    public void wakeLockHeldUntilUnlocked() {
        AndroidUtile.WakeLock(activity);
        // getLatestWakeLock returns the most recent lock created through the shadow PowerManager,
        // so the second assert checks that UNLock released that same lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AndroidUtile.UNLock();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void mailAndBrowser() {
        AndroidUtile.sendEmail("help@example.com", "my order", activity);
        // The mail intent has to be taken before OpenBrowser runs, or the next read would return
        // it instead of the browser intent.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("my order", mail.getStringExtra(Intent.EXTRA_TEXT));

        AndroidUtile.OpenBrowser(activity, "https://example.com/news", "com.android.chrome", "com.google.android.apps.chrome.Main");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
        // The browser intent is explicit: the package and class passed to OpenBrowser become its
        // component.
        assertEquals(new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"), browser.getComponent());
    }

    @Test
    public void copyTextToClipboard() {
        AndroidUtile.CopyTextToClipboard(activity, "INVITE-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void soundVolumeInPercentOfTheStream() {
        // Volume reads back as a fraction of the stream's maximum: 100 percent gives 1, and the
        // test expects -5 to read back as 0; the 0.1 tolerance on stream 5 allows for 50 percent
        // landing on a whole volume index.
        AndroidUtile.ChangeSoundVolume(activity, 4, 100);
        assertEquals(1f, AndroidUtile.GetSoundVolume(activity, 4), 0f);
        AndroidUtile.ChangeSoundVolume(activity, 4, -5);
        assertEquals(0f, AndroidUtile.GetSoundVolume(activity, 4), 0f);
        AndroidUtile.ChangeSoundVolume(activity, 5, 50);
        assertEquals(0.5f, AndroidUtile.GetSoundVolume(activity, 5), 0.1f);
    }

    @Test
    public void liveWallpaperPlaysTheSavedVideo() throws Exception {
        File video = file("wallpaper.mp4");
        // SetLiveWallpaper returns true and opens the system live-wallpaper picker, preselected on
        // MyVideoWallpaperService.
        assertTrue(AndroidUtile.SetLiveWallpaper(activity, video.getPath()));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(activity, MyVideoWallpaperService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // The wallpaper runs later, in a process of its own: it takes the path that was saved.
        MyVideoWallpaperService.setVideoPath(null);
        DataSource source = DataSource.toDataSource(activity, Uri.fromFile(video));
        // Registering media info for the same DataSource lets the shadow player prepare this file
        // (3000 ms duration, no preparation delay); the assert on the data source relies on it
        // being built from the same Uri.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        // The create listener captures the shadow of whichever MediaPlayer the engine builds,
        // because the engine does not expose its player.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(shadow));
        WallpaperService.Engine engine = Robolectric.setupService(MyVideoWallpaperService.class).onCreateEngine();
        // What the system's attach gives the engine: its (not preview) wallpaper connection.
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", Shadow.newInstanceOf(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper")));
        engine.onSurfaceCreated(new SurfaceView(activity).getHolder());
        // Idling runs the work posted by onSurfaceCreated, so the player has reached STARTED
        // before the asserts.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(source, player.get().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
    }

    @Test
    public void videoDurationAndCover() throws Exception {
        File video = file("clip.mp4");
        // The duration and the frame are keyed by the file's path, so the helpers must read the
        // retriever by that exact path.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        // The retriever's first frame (getFrameAtTime() reads the frame at 1 us).
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));

        // The expected result lists each video in the folder as name, "|", duration and "&"; the
        // folder holds only clip.mp4, so it is "clip.mp4|1500&".
        assertEquals("clip.mp4|1500&", AndroidUtile.getVideoDuration(activity, video.getParent()));
        AndroidUtile.updateVideo(activity, video.getPath(), "clip", "Game");
        // updateVideo writes the cover next to the video as the video path plus ".jpg"; a non-zero
        // length shows the frame was written.
        assertTrue(new File(video.getPath() + ".jpg").length() > 0);

        // The media store refuses an app's raw _data path since Android 10 (scoped storage): the
        // gallery gets neither file, no scan is asked for, and the game is not thrown at.
        AndroidUtile.udpateMedia(activity, video.getPath() + ".jpg");
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void fileUriThroughTheFileProvider() throws Exception {
        // FileProvider keeps each authority's folders for the process, and every test has folders
        // of its own: forget them before and after.
        Map<?, ?> roots = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        // Clearing before the call makes the provider resolve its roots against this test's files
        // dir, not one cached by an earlier test.
        roots.clear();
        try {
            Uri uri = AndroidUtile.GetFileUri(activity, file("shot.png"));
            // The expected Uri is the package name plus ".fileprovider" as authority, the root
            // name "files" for filesDir, then the path below it, "media/shot.png".
            assertEquals("content://" + activity.getPackageName() + ".fileprovider/files/media/shot.png", uri.toString());
        } finally {
            roots.clear();
        }
    }

    @Test
    public void readAssetsContent() throws Exception {
        // The expected text is read from the source tree with a path relative to the working
        // directory, so the test must run from the module root.
        String expected = new String(Files.readAllBytes(new File("src/main/assets/MSDKApp-Info.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(expected, AndroidUtile.ReadAssetsContent(activity, "MSDKApp-Info.json"));
        // A missing asset yields null rather than an exception.
        assertNull(AndroidUtile.ReadAssetsContent(activity, "missing.txt"));
    }

    /**
     * Takes the next started intent and checks its target class and the "__ACTIVITY_TAG_" extra; a
     * missing extra reads as 0, so it fails against any non-zero expected tag.
     */
    private void assertTag(Class<?> target, int tag) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        assertEquals(tag, intent.getIntExtra("__ACTIVITY_TAG_", 0));
    }

    /** A small file under the app's files/media, as the game writes its media. */
    private File file(String name) throws Exception {
        File file = new File(activity.getFilesDir(), "media/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Twelve fixed bytes give the file real content, so the helpers that open it find a
            // non-empty file.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        return file;
    }
}
