/*
 * Tracks the current Activity in a process-wide singleton and uses it to run work on the main
 * thread and show toasts. Callers register the Activity with setCurrentActivity, and
 * getCurrentActivity and runTaskOnUIThread read it back. A missing or collected Activity is logged
 * with a stack trace and never thrown.
 */
package com.cynorix.msdk.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;

public class ActivityUtil {
    private final static String TAG = "ActivityUtil";

    /**
     * Held weakly so the singleton never keeps a finished Activity alive; get() returns null once
     * the Activity has been collected.
     */
    private WeakReference<Activity> sCurrentActivityWeakRef;
    private static ActivityUtil mInstance = new ActivityUtil();

    public static ActivityUtil getInstance() {
        return mInstance;
    }

    private ActivityUtil() {

    }

    /**
     * A null argument is logged and ignored, so the Activity registered before stays current.
     */
    public void setCurrentActivity(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "setCurrentActivity, activity is null, stackTrace: " + getStackTrace(new Throwable()));
            return;
        }
        sCurrentActivityWeakRef = new WeakReference<Activity>(activity);
    }

    /**
     * Returns null when nothing was registered or the Activity was collected, and logs a warning
     * with the caller's stack trace in that case.
     */
    public Activity getCurrentActivity() {
        Activity currentActivity = null;
        if (sCurrentActivityWeakRef != null && sCurrentActivityWeakRef.get() != null) {
            currentActivity = sCurrentActivityWeakRef.get();
        }

        if (currentActivity == null) {
            Log.w(TAG, "getCurrentActivity, activity is null, stackTrace: " + getStackTrace(new Throwable()));
        }
        return currentActivity;
    }

    public void ShowToast(final String sContent) {
        runTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure here, such as a null context when no Activity is current, is
                    // swallowed, so no toast is shown and nothing is thrown.
                    Toast.makeText(ActivityUtil.getInstance().getCurrentActivity(), sContent, Toast.LENGTH_LONG).show();
                } catch (Throwable e) {
                }
            }
        });
    }

    public static void runTaskOnUIThread(Runnable task) {
        // Runs the task inline when already on the main thread. Otherwise it posts the task
        // through the current Activity, or through a main-looper Handler when no Activity is
        // available.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            Activity activity = getInstance().getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(task);
            } else {
                new Handler(Looper.getMainLooper()).post(task);
            }
        }
    }

    public void UpdateNotification(String sContent) {

    }


    public static void vibrate(Activity mActivity, long milliseconds) {
    }

    /**
     * Prints the throwable into an in-memory writer and returns the text, or an empty string if
     * printing fails; both writers are closed either way.
     */
    public static String getStackTrace(Throwable throwable) {
        String tmpTrace = "";
        StringWriter stringWriter = null;
        PrintWriter writer = null;
        try {
            stringWriter = new StringWriter();
            writer = new PrintWriter(stringWriter);
            throwable.printStackTrace(writer);
            tmpTrace = stringWriter.toString();
        } catch (Throwable e) {
        }
        if (writer != null) {
            try {
                writer.close();
            } catch (Throwable e) {

            }
        }
        if (stringWriter != null) {
            try {
                stringWriter.close();
            } catch (Throwable e) {

            }
        }
        return tmpTrace;
    }
}
