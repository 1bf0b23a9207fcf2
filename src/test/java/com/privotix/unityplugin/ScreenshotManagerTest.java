/*
 * Tests ScreenshotManager's screenshot detection against a fake media store registered under
 * MediaStore.AUTHORITY: inserting an image row notifies the content observer, the manager reads
 * the newest row, and it tells ScreenshotObject first OnMediaContentChanged and then, if the row
 * looks like a screenshot, OnScreenshot. setUp registers the fake store, makes a started Activity
 * the current Unity activity, reports a foreground process with the :UnityKillsMe suffix, then
 * sets the callback and starts listening; tearDown stops listening so the observer does not
 * outlive the test.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The game listens for screenshots through ScreenshotManager; new images come from the media store. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotManagerTest {
    /**
     * The path reported for a screenshot, in place of the image's real path, both in OnScreenshot
     * and from GetFilePath.
     */
    private static final String SHOT = "please_use_unity_screenshot";

    /** The device's media store: keeps the images added, newest first, and tells its observers of each. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so setUp can clear it and a test can add rows directly, bypassing insert and its
         * notification.
         */
        static final List<ContentValues> images = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Index 0 keeps the newest row first, so a query's first row is the latest image.
            images.add(0, values);
            getContext().getContentResolver().notifyChange(uri, null);
            // The id is the row count, so ids run 1, 2, 3 with each insert.
            return ContentUris.withAppendedId(uri, images.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the requested columns are filled, from matching keys of each row; a column the
            // row lacks comes back null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues image : images) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = image.get(projection[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    @Before
    public void setUp() {
        MediaStoreProvider.images.clear();
        // Registered before StartListen so the observer and its queries reach this store.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game in front, in the process the manifest gives it.
        RunningAppProcessInfo game = new RunningAppProcessInfo(
                UnityPlayer.currentActivity.getPackageName() + ":UnityKillsMe", Process.myPid(), null);
        game.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The shadow reports only this process, so no other entry decides whether the game is in
        // front.
        shadowOf((ActivityManager) UnityPlayer.currentActivity.getSystemService(Activity.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(game));
        UnityPlayer.clearMessages();
        // The savePath option goes with the callback's JSON; StartListen gets no options.
        ScreenshotManager.SetCallback("ScreenshotObject", "{\"savePath\":\"/storage/emulated/0/Pictures/Game\"}");
        ScreenshotManager.StartListen("{}");
    }

    @After
    public void tearDown() {
        ScreenshotManager.StopListen();
    }

    private static ContentValues image(String name) {
        ContentValues values = new ContentValues();
        values.put(Media.RELATIVE_PATH, "Pictures/Screenshots/");
        values.put(Media.DISPLAY_NAME, name);
        // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, both set to now so the row
        // looks freshly made.
        values.put(Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        return values;
    }

    /** The messages once the observer and the listener's thread are done with a change. */
    private static List<String[]> messagesAfterChange() throws InterruptedException {
        // Idling the main looper delivers the observer's change; the join then waits up to 10 s
        // for the named checking thread, so anything it sends is in the log.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("ScreenshotListener-checkNotifyThread".equals(t.getName())) {
                t.join(10000);
            }
        }
        return UnityPlayer.getMessages();
    }

    @Test
    public void newScreenshotIsToldAndOnlyOnce() throws Exception {
        UnityPlayer.currentActivity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, image("Screenshot_20261215-101010.png"));
        List<String[]> messages = messagesAfterChange();
        // Exactly two messages: the change with an empty body, then the screenshot.
        assertEquals(2, messages.size());
        assertArrayEquals(new String[]{"ScreenshotObject", "OnMediaContentChanged", ""}, messages.get(0));
        assertArrayEquals(new String[]{"ScreenshotObject", "OnScreenshot", SHOT}, messages.get(1));
        assertEquals(SHOT, ScreenshotManager.GetFilePath());

        // a change that brings no new image is not told as a screenshot again
        UnityPlayer.currentActivity.getContentResolver().notifyChange(Media.EXTERNAL_CONTENT_URI, null);
        // Only one more OnMediaContentChanged arrives: the newest row is the same image, so there
        // is no second OnScreenshot.
        assertEquals(3, messagesAfterChange().size());
    }

    @Test
    public void withoutItsKeywordAnImageIsNoScreenshot() throws Exception {
        // With the keyword removed the name no longer marks a screenshot; finally restores it for
        // later tests.
        ScreenshotManager.RemoveKeyword("screenshot");
        try {
            UnityPlayer.currentActivity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, image("Screenshot_20261215-111111.png"));
            List<String[]> messages = messagesAfterChange();
            assertEquals(1, messages.size());
            assertEquals("OnMediaContentChanged", messages.get(0)[1]);
        } finally {
            ScreenshotManager.AddKeyword("screenshot");
        }
    }

    @Test
    public void aCameraPhotoIsNoScreenshot() throws Exception {
        ContentValues photo = image("IMG_20261215_101010.jpg");
        // Fresh timestamps, but a camera folder and an IMG name, so only the change is told.
        photo.put(Media.RELATIVE_PATH, "DCIM/Camera/");
        UnityPlayer.currentActivity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, photo);
        List<String[]> messages = messagesAfterChange();
        assertEquals(1, messages.size());
        assertEquals("OnMediaContentChanged", messages.get(0)[1]);
    }

    @Test
    public void redoHandlesTheLastChangeAgain() throws Exception {
        // the store tells of a change before the new image can be read
        UnityPlayer.currentActivity.getContentResolver().notifyChange(Media.EXTERNAL_CONTENT_URI, null);
        // With the store empty the query has no first row, and the change message carries that
        // error text.
        assertArrayEquals(new String[]{"ScreenshotObject", "OnMediaContentChanged", "cursor can not moveToFirst"}, messagesAfterChange().get(0));

        // The row goes straight into the list, so no change is notified; only Redo makes the
        // manager look again.
        MediaStoreProvider.images.add(image("Screenshot_20261215-121212.png"));
        ScreenshotManager.Redo();
        List<String[]> messages = UnityPlayer.getMessages();
        // No wait is needed: when Redo returns, the log already holds three messages, the third
        // being the screenshot.
        assertEquals(3, messages.size());
        assertArrayEquals(new String[]{"ScreenshotObject", "OnScreenshot", SHOT}, messages.get(2));
    }

    @Test
    public void nothingIsToldAfterStopListen() throws Exception {
        ScreenshotManager.StopListen();
        UnityPlayer.currentActivity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, image("Screenshot_20261215-131313.png"));
        // After StopListen the insert's notification reaches no observer, so not even the change
        // message is sent.
        assertEquals(0, messagesAfterChange().size());
    }
}
