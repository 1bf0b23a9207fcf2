/*
 * Checks the plug-in's file handling on a plain activity prepared the way the game's onCreate
 * would prepare it. The cases cover DeviceEnvironment's persistent paths and the mini patch config
 * that redirects them, and FileUtile reading, unzipping and deleting. They also cover
 * DynamicSOLoader copying a native library from the assets and loading it, and the dex launcher
 * copying its APK afresh. Background work reports through UnityPlayer messages or main-looper
 * posts, so the tests poll with short sleeps.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The plug-in's files: the persistent paths, the assets, and the native libraries and dex it copies from them. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndLibrariesTest {
    private Activity game;

    /** A game whose launcher imports the additional dex. */
    public static class DexGameActivity extends MobaGameMainActivity {
        @Override
        protected boolean NeedImportDex() {
            return true;
        }
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // what the game's activities do in onCreate
        ActivityInstanceManager.SetupEnvironment(game);
        // FileUtile reads assets through this manager, so it must be set before any asset call.
        FileUtile.SetAssetManager(game.getAssets());
        UnityPlayer.clearMessages();
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(Paths.get(path));
    }

    @Test
    public void persistentPathsAndMiniPatchConfig() throws Exception {
        String root = DeviceEnvironment.GetPersistentDataPath();
        assertTrue(DeviceEnvironment.IsPathWriteable(root));
        assertEquals(root + "/dragon2019/assets/", DeviceEnvironment.GetPersistentAssetsDataPath());
        assertEquals(root + "/dragon2019/assets/", DeviceEnvironment.GetFinalPersistentAssetsDataPath());
        // readJsonFile gives null for a file that does not exist.
        assertNull(DeviceEnvironment.readJsonFile(DeviceEnvironment.GetMiniPatchSOConfigPath()));

        File config = new File(DeviceEnvironment.GetMiniPatchSOConfigPath());
        config.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(config)) {
            out.write("{\"mini_patch_version\":\"5\"}".getBytes("UTF-8"));
        }
        try {
            assertEquals("{\"mini_patch_version\":\"5\"}", DeviceEnvironment.readJsonFile(config.getPath()));
            // With mini_patch_version 5, the final path becomes the mini_patch folder for that
            // version. The finally block deletes the config so other tests get the plain path.
            assertEquals(root + "/dragon2019/mini_patch/5/", DeviceEnvironment.GetFinalPersistentAssetsDataPath());
        } finally {
            config.delete();
        }
    }

    @Test
    public void assetsAreReadAndUnzippedForTheGame() throws Exception {
        assertTrue(FileUtile.IsFileExist("MSDKApp-Info.json"));
        assertFalse(FileUtile.IsFileExist("missing.json"));
        // ReadFile returns the asset's bytes exactly as stored in the source assets, and null for
        // a missing asset.
        assertArrayEquals(read("src/main/assets/MSDKApp-Info.json"), FileUtile.ReadFile("MSDKApp-Info.json"));
        assertNull(FileUtile.ReadFile("missing.json"));

        File folder = new File(game.getFilesDir(), "unzipped");
        // Unzipping runs in the background and ends with a message to FileObject's OnUnzipped. The
        // loop waits up to 100 rounds of 50 ms, idling the main looper in case the message is
        // posted there.
        FileUtile.UnzipResToFolder(game, "AdditionDex.apk", folder.getPath(), "FileObject", "OnUnzipped");
        for (int i = 0; i < 100 && UnityPlayer.getMessages().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(new String[]{"FileObject", "OnUnzipped", ""}, UnityPlayer.getMessages().get(0));
        assertTrue(new File(folder, "classes.dex").length() > 0);

        FileUtile.DeleteFolder(folder.getPath());
        // DeleteFolder removes the folder together with the files unzipped into it.
        assertFalse(folder.exists());
    }

    @Test
    public void nativeLibraryIsCopiedFromTheAssetsAndLoaded() throws Exception {
        // the launcher, then the game, on this machine's architecture (the asset is built for it)
        DynamicSOLoader.getInstance().setActivity(game);
        // Returns true when the architecture is accepted. The value is picked from os.arch so the
        // copied library matches this machine.
        assertTrue(DynamicSOLoader.SetCPUArchitecture(System.getProperty("os.arch").contains("aarch64") ? 3 : 1));
        String libs = game.getDir("libs", 0).getAbsolutePath();
        // Libraries go to the app's private libs directory, each named by its base name plus .so.
        assertEquals(libs + "/liblogic.so", MobaGameUnityActivity.GetSOPath());

        assertTrue(DynamicSOLoader.CopySOToApplib("libMSDK", game));
        String path = DynamicSOLoader.GetApplibPath("libMSDK");
        assertEquals(libs + "/libMSDK.so", path);
        assertArrayEquals(read("target/native/libMSDK.so"), read(path));

        DynamicSOLoader.LoadSO("libMSDK", game);
        // LoadSO deletes the copied file after loading it, yet the library stays mapped, as its
        // path in /proc/self/maps shows.
        assertFalse(new File(path).exists());
        assertTrue(new String(read("/proc/self/maps"), "UTF-8").contains(path));

        assertFalse(DynamicSOLoader.CopySOToApplib("libmissing", game));
        // A missing asset makes the copy fail and leaves 100 in the error code field.
        assertEquals(100, DynamicSOLoader.m_iCopySoToApplibErrorCode);
    }

    @Test
    public void additionDexIsCopiedFreshWhenTheLauncherNeedsIt() throws Exception {
        // Built without setup, so onCreate has not run and the dex load starts only with the call
        // below.
        DexGameActivity launcher = Robolectric.buildActivity(DexGameActivity.class).get();
        File dataDir = new File(launcher.getApplicationInfo().dataDir);
        File stale = new File(dataDir, "opt/AdditionDex.dex");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());

        // Draining earlier posts first means any pending message seen below can only be the one
        // the loading thread posts.
        shadowOf(Looper.getMainLooper()).idle();
        launcher.LoadDexFromAPK("test");
        // the loading thread posts its completion to the main thread
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());

        assertArrayEquals(read("src/main/assets/AdditionDex.apk"), read(new File(dataDir, "AdditionDex.apk").getPath()));
        assertTrue(new File(dataDir, "opt").isDirectory());
        // The stale file in opt is removed while the directory itself remains.
        assertFalse(stale.exists());
    }
}
