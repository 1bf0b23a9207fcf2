package com.cynorix.msdk.tools;

import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A sandbox of its own (its instrumentation differs), so no activity another test left is current.
@Config(instrumentedPackages = "com.cynorix.msdk.tools")
@RunWith(RobolectricTestRunner.class)
public class ActivityUtilTest {

    /** A UI task from a worker thread runs on the main thread, also when no activity is known. */
    @Test
    public void uiTaskRunsOnTheMainThreadWithoutAnActivity() throws Exception {
        assumeTrue(ActivityUtil.getInstance().getCurrentActivity() == null);
        Thread[] ranOn = new Thread[1];
        Thread worker = new Thread(() -> ActivityUtil.runTaskOnUIThread(() -> ranOn[0] = Thread.currentThread()));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
    }
}
