/*
 * Checks that ActivityUtil.runTaskOnUIThread, when called from a worker thread while no activity
 * is remembered, hands the task to the main looper instead of running it in place.
 */
package com.cynorix.msdk.tools;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilTest {

    /** A UI task from a worker thread runs on the main thread, also when no activity is known. */
    @Test
    public void uiTaskRunsOnTheMainThreadWithoutAnActivity() throws Exception {
        // no activity known: forget the one an earlier test left
        java.lang.reflect.Field current = ActivityUtil.class.getDeclaredField("sCurrentActivityWeakRef");
        current.setAccessible(true);
        // Field.set takes the instance but ignores it if the field is static, and null means no
        // activity is remembered.
        current.set(ActivityUtil.getInstance(), null);
        Thread[] ranOn = new Thread[1];
        Thread worker = new Thread(() -> ActivityUtil.runTaskOnUIThread(() -> ranOn[0] = Thread.currentThread()));
        worker.start();
        worker.join();
        // Posted tasks wait in the main looper until it is idled, so ranOn is only read after this
        // call.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
    }
}
