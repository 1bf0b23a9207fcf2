/*
 * Checks that a heartbeat uploads an earlier day's log and then deletes it. The test writes an
 * earlier day's xlog and today's xlog into the logger's cache log directory. It then advances
 * Robolectric's main looper by one heartbeat interval and polls until the test server's upload map
 * has an entry and the earlier file is gone. Only the earlier file's bytes may reach the server,
 * and today's file must stay.
 */
package com.cynorix.msdk.core.xlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cynorix.msdk.SdkRun;
import com.cynorix.msdk.core.config.AppConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import msdkserver.CoreRoutes;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    /** On a heartbeat an earlier day's log is presigned, PUT to the url handed out, then deleted. */
    @Test
    public void heartbeatUploadsAnEarlierDaysLog() throws Exception {
        Activity activity = SdkRun.start(false);
        File dir = new File(XLogger.getInstance().getCachePath(activity) + "/files/log");
        // mkdirs returns false when the directory already exists, so isDirectory keeps a rerun in
        // the same sandbox from failing here.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        File old = new File(dir, "MSDKLog_And_20200101.xlog");
        File today = new File(dir, "MSDKLog_And_" + XLogger.getNowDateFileName() + ".xlog");
        byte[] content = "earlier log".getBytes(StandardCharsets.UTF_8);
        Files.write(old.toPath(), content);
        Files.write(today.toPath(), "today".getBytes(StandardCharsets.UTF_8));
        // Cleared so the size check below counts only the upload this heartbeat causes.
        CoreRoutes.uploads.clear();

        // idleFor runs every main-looper task due within the interval, read as seconds, so one
        // heartbeat comes due without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfigManager.config_heartbeat_interval));
        // Both conditions are polled together because the upload is recorded before the file is
        // deleted, and asserting between the two steps would be flaky.
        SdkRun.until("upload", () -> !CoreRoutes.uploads.isEmpty() && !old.exists());
        assertEquals(1, CoreRoutes.uploads.size());
        assertArrayEquals(content, CoreRoutes.uploads.values().iterator().next());
        assertTrue(today.exists());
        assertFalse(old.exists());
    }
}
