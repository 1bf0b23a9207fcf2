/*
 * Follows SDKImageHelper's photo flow on a MobaGameUnityActivity: TakePhoto or OpenAlbum starts a
 * chooser for result, the test plays the camera, album or crop app by writing a JPEG to the uri it
 * was handed and calling onActivityResult, and the helper writes its files into the save folder
 * and sends their paths to PhotoObject. Request codes 11, 12 and 13 mark the camera, album and
 * crop steps. UnityPlayer.currentActivity is set to the activity, and the FileProvider cache is
 * cleared before and after each test so each fresh app's folders resolve.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Photos: the camera or the album, then the crop, then the saved files told to the game. */
@RunWith(RobolectricTestRunner.class)
public class SDKImageHelperTest {
    private MobaGameUnityActivity game;
    /**
     * Path of a new photo folder in the activity's files dir, without a trailing slash; TakePhoto
     * is given it both with and without one.
     */
    private String saveDir;

    /** FileProvider keeps the folders of the first app it served in a static cache; each test has its own. */
    @After
    public void clearFileProviderCache() throws Exception {
        // sCache is a private static field, reached by reflection and opened with setAccessible
        // before it is read.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        // Cleared here too, in case an earlier test filled the cache without this class's
        // teardown.
        clearFileProviderCache();
        game = Robolectric.buildActivity(MobaGameUnityActivity.class).get();
        UnityPlayer.currentActivity = game;
        UnityPlayer.clearMessages();
        File photos = new File(game.getFilesDir(), "photo");
        // mkdirs returns false if the folder already exists, so the assert fails unless the test
        // starts from a new files dir.
        assertTrue(photos.mkdirs());
        saveDir = photos.getPath();
        SDKImageHelper.SetImageHelper("PhotoObject");
    }

    /** The chooser started for result, and the intent it wraps. */
    private Intent started(int requestCode) {
        ShadowActivity.IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, chooser.requestCode);
        // The chooser wraps the real intent in EXTRA_INTENT; the action and output uri are on that
        // inner intent.
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** What a camera or crop app does with the uri it was given. */
    private void writeImage(Uri uri, int size) throws Exception {
        OutputStream out = game.getContentResolver().openOutputStream(uri);
        // A blank square bitmap of the given size, written as JPEG at quality 90.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The crop app writes its result to the output it was given and returns no uri. */
    private Intent crop() throws Exception {
        Intent crop = started(13);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        writeImage((Uri) crop.getParcelableExtra("output"), 400);
        // An empty intent with no data: the crop result lives only in the output file.
        game.onActivityResult(13, Activity.RESULT_OK, new Intent());
        return crop;
    }

    @Test
    public void takePhotoGivesTheImageAndTheHDImage() throws Exception {
        // true asks for the HD image as well.
        SDKImageHelper.TakePhoto(saveDir + "/", true, 300);
        Intent camera = started(11);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writeImage((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 800);
        // The camera returns no data intent; the image is read from the output uri, and its HD
        // backup is saved before the crop starts.
        game.onActivityResult(11, Activity.RESULT_OK, null);
        assertTrue(new File(saveDir, "sdk_backup_image_hd.jpg").length() > 0);

        crop();
        List<String[]> messages = UnityPlayer.getMessages();
        // The normal image is told before the HD one, each as a full path in the save folder.
        assertArrayEquals(new String[]{"PhotoObject", "OnGetImage", saveDir + "/sdk_image.jpg"}, messages.get(0));
        assertArrayEquals(new String[]{"PhotoObject", "OnGetHDImage", saveDir + "/sdk_image_hd.jpg"}, messages.get(1));
        assertTrue(new File(saveDir, "sdk_image.jpg").length() > 0);
        assertTrue(new File(saveDir, "sdk_image_hd.jpg").length() > 0);
    }

    @Test
    public void openAlbumCopiesThePickedImageAndCropsIt() throws Exception {
        File picked = new File(game.getCacheDir(), "holiday.jpg");
        Uri pickedUri = AndroidUtile.GetFileUri(game, picked);
        writeImage(pickedUri, 600);
        // An HD photo first: this normal one is still cropped at 150.
        SDKImageHelper.TakePhoto(saveDir, true, 256);
        // Taking the camera request off the shadow lets the next started() see the album chooser.
        started(11);

        SDKImageHelper.OpenAlbum(saveDir, false, 0);
        Intent album = started(12);
        assertEquals(Intent.ACTION_PICK, album.getAction());
        game.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(pickedUri));
        // The picked image is copied to temp_image.jpg in the save folder before the crop starts.
        assertTrue(new File(saveDir, "temp_image.jpg").length() > 0);

        assertEquals(150, crop().getIntExtra("outputX", 0));
        // Only OnGetImage is sent, since this request asked for no HD image.
        assertEquals(1, UnityPlayer.getMessages().size());
        assertArrayEquals(new String[]{"PhotoObject", "OnGetImage", saveDir + "/sdk_image.jpg"}, UnityPlayer.getMessages().get(0));
        assertTrue(new File(saveDir, "sdk_image.jpg").length() > 0);
    }
}
