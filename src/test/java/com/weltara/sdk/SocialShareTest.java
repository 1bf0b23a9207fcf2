/*
 * Tests SocialShare's share methods by reading the chooser each one starts for result. The chooser
 * helper takes the started intent, checks its request code and title, and returns the inner share
 * intent for the checks on action, type and extras. Paths come from the activity's cache dir, so
 * FileProvider can map them to content Uris under the "cache" root, which contentUri builds for
 * comparison. The request codes are 35 for text, 36 for one image, 37 for several images and 39
 * for video.
 */
package com.weltara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The game's system share: a chooser over the share intent, one request code per kind. */
@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {

    private Activity activity;
    private SocialShare share;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstance keeps the first context of the process; a new instance points it at this test's activity
        share = new SocialShare(activity);
        // FileProvider keeps the roots of the first data dir it saw; each test has a new one
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The chooser started for the request code, with its title; returns the share intent inside. */
    private Intent chooser(int requestCode, String title) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals(title, started.intent.getStringExtra(Intent.EXTRA_TITLE));
        // EXTRA_INTENT carries the wrapped share intent, which holds the action, type and extras
        // under test.
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String file(String name) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        // The file stays empty; only its existence and path matter to FileProvider.
        f.createNewFile();
        return f.getPath();
    }

    private String contentUri(String name) {
        // The expected form is the package name plus ".fileprovider" as authority, the root name
        // "cache", then the file name.
        return "content://" + activity.getPackageName() + ".fileprovider/cache/" + name;
    }

    @Test
    public void shareTextFillsTheBlanks() {
        // An empty subject and a null text are replaced by "Subject" and "Content", while the
        // given title is used for the chooser.
        share.shareText("Invite", "", null);
        Intent send = chooser(35, "Invite");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Content", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareSingleImageSendsItsContentUri() throws Exception {
        // A null title gives the chooser the default "Share Image".
        share.shareSingleImage(null, "Win", "Look", file("shot.png"));
        Intent send = chooser(36, "Share Image");
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse(contentUri("shot.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Win", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareMultipleImagesSkipsEmptyPaths() throws Exception {
        // Empty and null paths are dropped, leaving the two real files' Uris in their original
        // order.
        share.shareMultipleImage("Album", "s", "c", Arrays.asList(file("a.png"), "", null, file("b.png")));
        Intent send = chooser(37, "Album");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse(contentUri("a.png")), Uri.parse(contentUri("b.png"))), uris);
    }

    @Test
    public void shareMultipleImagesWithoutPathsSharesText() {
        // With no paths, the share falls back to a plain-text ACTION_SEND with no stream, under
        // the default title "Share Images".
        share.shareMultipleImage(null, null, "c", new ArrayList<String>());
        Intent send = chooser(37, "Share Images");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareVideoSendsItsContentUri() throws Exception {
        share.shareVideo(null, null, null, file("clip.mp4"));
        Intent send = chooser(39, "Share Video");
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse(contentUri("clip.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareVideoOutsideTheSharedFoldersFallsBackToText() {
        // /proc lies outside the provider's roots, so no content Uri can be made; the share still
        // goes out as text instead of failing.
        share.shareVideo(null, null, null, "/proc/clip.mp4");
        Intent send = chooser(39, "Share Video");
        assertEquals("text/plain", send.getType());
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }
}
