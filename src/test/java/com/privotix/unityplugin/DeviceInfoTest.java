/*
 * Checks what AndroidUtile reports to the game by setting each source under Robolectric and then
 * reading the result. Memory comes from ActivityManager, disk from StatFs on the data directory,
 * and screen from the display qualifiers. Versions and locale come from Build, the package manager
 * and Locale, battery from broadcasts, and sizes from package stats. Answers that are not return
 * values arrive as UnityPlayer messages, which setUp clears so each test sees only its own.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** The device figures the game reads through AndroidUtile. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.clearMessages();
    }

    @Test
    public void memoryAndDiskInMegabytes() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 4L << 30 bytes is 4096 MB and 1L << 30 bytes is 1024 MB, the figures the two memory
        // getters report. GetTelPhoneDevice gives the available bytes unconverted.
        info.totalMem = 4L << 30;
        info.availMem = 1L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // The figures are block count, free blocks and available blocks. With 4096-byte blocks the
        // total is 10485760 bytes, or 10 MB. The free figure of 2 MB, or 2097152 bytes, comes from
        // the 512 available blocks, not the 1024 free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2560, 1024, 512);

        assertEquals(4096, AndroidUtile.GetTotalMemory(activity));
        assertEquals(1024, AndroidUtile.GetFreeMemory(activity));
        assertEquals(1L << 30, AndroidUtile.GetTelPhoneDevice(activity));
        assertEquals(10, AndroidUtile.GetTotalDiskSpace());
        assertEquals(2, AndroidUtile.GetFreeDiskSpace());
        assertTrue(AndroidUtile.GetDataStatFs().endsWith("|availableBytes:2097152|totalBytes:10485760"));
        assertTrue(AndroidUtile.DumpDeviceMemoryInfo(activity).startsWith("availMem:1073741824|totalMem:4294967296|"));
        assertTrue(AndroidUtile.DumpRuntimeMemoryInfo(activity).contains("|memoryClass:"));
        assertTrue(AndroidUtile.DumpProcessMemoryInfo(activity).startsWith("process:"));
    }

    @Test
    public void abiIsTheFirstSupportedOne() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});

        assertEquals("arm64-v8a", AndroidUtile.GetABI(activity));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenStatusBarAndCutout() throws Exception {
        // xxhdpi is density 3, so 360 by 640 dp gives 1080 by 1920 pixels.
        assertEquals(1080, AndroidUtile.GetScreenWidth(activity));
        assertEquals(1920, AndroidUtile.GetScreenHeight(activity));
        assertEquals(3.0f, AndroidUtile.GetScreenDensity(activity), 0f);
        assertEquals(24, AndroidUtile.GetStatusBarHeight(activity));

        // The game asks from its own thread; the answer is worked out on the main thread.
        final AtomicBoolean cutout = new AtomicBoolean(true);
        // Joining alone would hang, because the posted work runs only when the main looper is
        // idled. The loop therefore idles it between 20 ms joins.
        Thread unity = new Thread(() -> cutout.set(AndroidUtile.GetDisplayCutoutAndroidP(activity)));
        unity.start();
        while (unity.isAlive()) {
            shadowOf(activity.getMainLooper()).idle();
            unity.join(20);
        }
        // The flag starts true, so reading false shows that a value really came back.
        assertFalse(cutout.get());
    }

    @Test
    public void versionsLanguageAndModel() {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionName = "1.4.2";
        info.versionCode = 142;
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setManufacturer("Google");
        Locale before = Locale.getDefault();
        // The default locale is swapped only around the two locale reads and restored in finally,
        // so other tests keep theirs.
        Locale.setDefault(Locale.KOREA);
        try {
            assertEquals("ko", AndroidUtile.getCurrentLanguage());
            assertEquals("KR", AndroidUtile.getCountry());
        } finally {
            Locale.setDefault(before);
        }
        assertEquals("1.4.2", AndroidUtile.GetAPKVersionName(activity));
        assertEquals(142, AndroidUtile.GetAPKVersionCode(activity));
        assertEquals("15", AndroidUtile.getAndroidVersion());
        // setVersionRelease changes only the release string, so the SDK level comes from the
        // platform the test runs on.
        assertEquals(Build.VERSION_CODES.VANILLA_ICE_CREAM, AndroidUtile.getAndroidVersionCode());
        assertEquals("Pixel 8", AndroidUtile.getTelModel());
        assertEquals("Google", AndroidUtile.getManufacturer());
    }

    @Test
    public void temperatureAndBatteryFromTheStickyBroadcast() {
        // The temperature extra is in tenths of a degree, so 365 reads as 36.5. Because the
        // broadcast is sticky, later reads get this intent without registering a receiver.
        activity.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_TEMPERATURE, 365));

        assertEquals(36.5f, AndroidUtile.GetDeviceTemperature(activity), 0.001f);
        assertEquals(80, AndroidUtile.GetBatteryLevel(activity));
        assertTrue(AndroidUtile.GetBatteryChargingState(activity));
    }

    @Test
    public void batteryReceiverTellsOnlyMarkedChanges() throws Exception {
        // Registering under the name Battery turns each reported change into a message to that
        // object's OnReceiveBatteryInfo with a JSON body.
        AndroidUtile.OnRegiesterBatteryInfoReceiver(activity.getApplicationContext(), "Battery");
        activity.sendBroadcast(battery(80, BatteryManager.BATTERY_STATUS_CHARGING));
        JSONObject info = new JSONObject(UnityMessages.await("Battery", "OnReceiveBatteryInfo"));
        assertEquals("80", info.getString("level"));
        // 2 is the value of BATTERY_STATUS_CHARGING, sent as a string like the level.
        assertEquals("2", info.getString("status"));

        // Under 5 points with the same status is not told; reaching 20 is.
        activity.sendBroadcast(battery(77, BatteryManager.BATTERY_STATUS_CHARGING));
        activity.sendBroadcast(battery(20, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(activity.getMainLooper()).idle();
        // 80 was reported. 77 is 3 points lower with the same status and is dropped, and 20 is
        // reported, which leaves two messages with 20 last.
        assertEquals(2, UnityMessages.of("Battery", "OnReceiveBatteryInfo").size());
        assertEquals("20", new JSONObject(UnityMessages.of("Battery", "OnReceiveBatteryInfo").get(1)).getString("level"));
    }

    @Test
    public void packageSizeInMegabytes() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        PackageStats stats = new PackageStats("com.example.other");
        // 3, 5 and 40 MiB come back as whole megabytes in the order cache, data, code. The three
        // sizes left unset read 0.
        stats.cacheSize = 3L << 20;
        stats.dataSize = 5L << 20;
        stats.codeSize = 40L << 20;
        shadowOf(activity.getPackageManager()).addPackage(other, stats);

        AndroidUtile.GetPackageTotalSize(activity, "com.example.other", "Storage");
        assertEquals("3|5|40|0|0|0", UnityMessages.await("Storage", "OnReceivePkgSize"));
    }

    /**
     * A scale of 100 lets the level extra read directly as a percent.
     */
    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }
}
