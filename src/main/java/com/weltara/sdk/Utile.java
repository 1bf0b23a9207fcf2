/*
 * Static helpers shared across the plug-in, keeping three pieces of process-wide state: the debug
 * flag, the exiting flag and one wake lock. The debug flag does not gate the Log methods
 * themselves; callers, and this class's own catch blocks, check isDebug before logging, so most
 * failures stay silent until SetDebug(true). getContext supplies a fallback context to the toast,
 * file and wake-lock helpers. onExit ties the other two states together: it sets the exiting flag
 * that canRestart reads and releases the wake lock. Most helpers catch every Throwable and return
 * an empty value instead of throwing.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cynorix.msdk.tools.ContextUtil;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared helpers of the plug-in: debug logging, activity tags, small app-private key files,
 * hashing, device and memory information, the wake lock and the exit state.
 */
public class Utile {
    private static final String TAG = "Utile";
    /** The int extra that carries an activity tag; 0 (UNKNOWN) when it is missing. */
    private static final String ACTIVITY_TAG = "__ACTIVITY_TAG_";

    /**
     * Off by default. It is read by this class and, through isDebug, by the rest of the plug-in.
     */
    private static boolean mIsDebug = false;
    /** Set by onExit; from then on this process may not start the game again. */
    private static boolean mIsExiting = false;
    /**
     * Created on the first WakeLock call and reused afterwards.
     */
    private static PowerManager.WakeLock mWakeLock = null;

    public static boolean isDebug() {
        return mIsDebug;
    }

    public static void SetDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    /**
     * These log unconditionally; the debug gate is at the call sites.
     */
    public static void LogDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void LogError(String msg) {
        Log.e(TAG, msg);
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** The given context, else the current Unity activity, else the application context. */
    private static Context getContext(Context context) {
        // If the result is null, toastMakeText returns without showing a toast.
        if (context != null) {
            return context;
        }
        if (UnityPlayer.currentActivity != null) {
            return UnityPlayer.currentActivity;
        }
        return ContextUtil.getApplicationContext();
    }

    /** Shows a long toast; it is posted to the main thread, so any thread may call this. */
    public static void toastMakeText(Context context, final String msg) {
        // The context is chosen on the calling thread; only the toast itself waits for the main
        // thread.
        final Context toastContext = getContext(context);
        if (toastContext == null) {
            return;
        }
        // Toast needs a looper thread, so it is shown from the main looper whatever thread called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(toastContext, msg, Toast.LENGTH_LONG).show();
                } catch (Throwable e) {
                    LogError(TAG, "toastMakeText, Throwable: " + e.toString());
                }
            }
        });
    }

    /** Stores value in the app-private file name; a null context uses getContext's fallbacks. */
    public static void writeToFile(Context context, String name, String value) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            fos = getContext(context).openFileOutput(name, Context.MODE_PRIVATE);
            fos.write(value.getBytes("UTF-8"));
            fos.flush();
        } catch (Throwable e) {
            if (mIsDebug) LogError(TAG, "writeToFile, name: " + name + ", Throwable: " + e.toString());
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Throwable e) {
            }
        }
    }

    /** The value writeToFile stored under name, or "" when there is none. */
    public static String readFromFile(Context context, String name) {
        InputStream is = null;
        // A missing file throws here and ends in "", the same result as a stored empty value, so
        // callers cannot tell the two apart.
        try {
            is = getContext(context).openFileInput(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // Decoded as UTF-8, the encoding writeToFile used.
            return out.toString("UTF-8");
        } catch (Throwable e) {
            if (mIsDebug) LogWarn(TAG, "readFromFile, name: " + name + ", Throwable: " + e.toString());
        } finally {
            try {
                if (is != null) is.close();
            } catch (Throwable e) {
            }
        }
        return "";
    }

    /**
     * Reads the tag from the intent that started the activity.
     */
    public static int GetBuddleTag(Activity activity) {
        return GetBuddleTag(activity.getIntent());
    }

    public static int GetBuddleTag(Intent intent) {
        if (intent == null) {
            return 0;
        }
        // An intent without the extra also gives 0.
        return intent.getIntExtra(ACTIVITY_TAG, 0);
    }

    /** Removes the tag from the activity's current intent, so it reads as 0 (UNKNOWN) again. */
    public static void ResetBuddleTag(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null) {
            // getIntent returns the same Intent object until setIntent, so later GetBuddleTag
            // calls on this activity read 0.
            intent.removeExtra(ACTIVITY_TAG);
        }
    }

    public static boolean isAppInForeground(Context context, String packageName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            // null when the system lists no processes, which is treated as not in the foreground.
            if (processes == null) {
                return false;
            }
            // Only IMPORTANCE_FOREGROUND counts; a process that is merely visible, or in the
            // background, does not.
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The game runs in the ":UnityKillsMe" process (see the manifest).
                if ((process.processName.equals(packageName) || process.processName.equals(packageName + ":UnityKillsMe"))
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Throwable e) {
            if (mIsDebug) LogError(TAG, "isAppInForeground, Throwable: " + e.toString());
        }
        return false;
    }

    /** A content Uri for the file from the app's "<package>.fileprovider", or null on failure. */
    public static Uri UriFromFile(Activity activity, String path) {
        try {
            // The authority must match a FileProvider declared by the app. A path outside its
            // configured roots throws IllegalArgumentException and yields null.
            return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        } catch (Throwable e) {
            if (mIsDebug) LogError(TAG, "UriFromFile, path: " + path + ", Throwable: " + e.toString());
        }
        return null;
    }

    /** Never null: an empty MemoryInfo when the query fails. */
    public static ActivityManager.MemoryInfo GetMemoryInfo(Activity activity) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // On failure the fields stay at their defaults, so totalMem reads 0.
            am.getMemoryInfo(info);
        } catch (Throwable e) {
            if (mIsDebug) LogError(TAG, "GetMemoryInfo, Throwable: " + e.toString());
        }
        return info;
    }

    /** Marks the process as exiting (see canRestart) and releases the wake lock. */
    public static void onExit(Activity activity) {
        if (mIsDebug) LogDebug(TAG, "onExit, activity: " + activity);
        mIsExiting = true;
        // Releases the screen lock at exit; WakeUnLock does nothing if the lock is not held.
        WakeUnLock();
    }

    /** False once onExit has run in this process. */
    public static boolean canRestart(Activity activity) {
        return !mIsExiting;
    }

    /**
     * While the app is being replaced (updated), an activity can be created without resources;
     * the process is then killed when killProcess is true.
     */
    public static void checkAppReplacingState(Activity activity, boolean killProcess) {
        if (activity.getResources() == null) {
            LogWarn(TAG, "checkAppReplacingState, app is replacing, killProcess: " + killProcess);
            if (killProcess) {
                // Kills this process at once, so nothing after this call runs.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of value, or "" on failure. */
    public static String MD5(String value) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes("UTF-8") makes the hash the same on every device, whatever the default
            // charset.
            return toHexString(md5.digest(value.getBytes("UTF-8")));
        } catch (Throwable e) {
            if (mIsDebug) LogError(TAG, "MD5, Throwable: " + e.toString());
        }
        return "";
    }

    /** Lower-case hex MD5 of the file at path, read through buf, or "" on failure. */
    public static String FileMD5(String path, byte[] buf) {
        FileInputStream fis = null;
        try {
            // buf's length sets the read size, and its contents are overwritten.
            fis = new FileInputStream(path);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int len;
            while ((len = fis.read(buf)) != -1) {
                md5.update(buf, 0, len);
            }
            return toHexString(md5.digest());
        } catch (Throwable e) {
            if (mIsDebug) LogError(TAG, "FileMD5, path: " + path + ", Throwable: " + e.toString());
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Throwable e) {
            }
        }
        return "";
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lower-case hex digits per byte, high nibble first. Byte 0xAB (-85 as a Java
            // byte) gives (b >> 4) & 0xF = 10 and b & 0xF = 11, so "ab". The mask also removes the
            // sign bits that >> copies into negative bytes.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static int GetAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The logcat buffer as it stands: every process's lines when dumpAll, else only this
     * process's; only the lines containing keyWord when it is not empty.
     */
    public static String getLogcat(boolean dumpAll, String keyWord) {
        StringBuilder sb = new StringBuilder();
        Process process = null;
        BufferedReader reader = null;
        try {
            // -d dumps the buffer and exits, so the read loop ends; -v time prefixes each line
            // with its timestamp.
            List<String> command = new ArrayList<>(Arrays.asList("logcat", "-d", "-v", "time"));
            if (!dumpAll) {
                // Filters to this process by its pid.
                command.add("--pid=" + android.os.Process.myPid());
            }
            // stderr is merged, so an error from logcat shows up in the result, subject to
            // keyWord.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // A null or empty keyWord keeps every line. Otherwise the match is a plain,
                // case-sensitive substring test.
                if (keyWord == null || keyWord.isEmpty() || line.contains(keyWord)) {
                    sb.append(line).append('\n');
                }
            }
        } catch (Throwable e) {
            if (mIsDebug) LogError(TAG, "getLogcat, Throwable: " + e.toString());
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Throwable e) {
            }
            // Destroyed on every path, including after an exception.
            if (process != null) process.destroy();
        }
        return sb.toString();
    }

    /** The primary ABI of the device. */
    public static String getABI() {
        // SUPPORTED_ABIS is ordered by preference, so its first entry is the primary one.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /** The "Hardware" entry of /proc/cpuinfo, else Build.HARDWARE. */
    public static String GetCPU() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // Matches a line such as "Hardware : X" and returns "X"; when no such line exists
                // the loop ends and Build.HARDWARE is returned.
                if (colon > 0 && line.substring(0, colon).trim().equals("Hardware")) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (Throwable e) {
            if (mIsDebug) LogWarn(TAG, "GetCPU, Throwable: " + e.toString());
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Throwable e) {
            }
        }
        // The same fallback is used after a read failure, for example when /proc/cpuinfo cannot be
        // opened.
        return Build.HARDWARE;
    }

    /** Keeps the screen on and bright until WakeUnLock. */
    public static void WakeLock(Context context) {
        try {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) getContext(context).getSystemService(Context.POWER_SERVICE);
                // ON_AFTER_RELEASE keeps the screen on for a short while after release instead of
                // switching it off at once.
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MobaGame:WakeLock");
            }
            // Wake locks are reference counted by default, so acquiring only when the lock is not
            // held keeps a single WakeUnLock enough.
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        } catch (Throwable e) {
            if (mIsDebug) LogError(TAG, "WakeLock, Throwable: " + e.toString());
        }
    }

    public static void WakeUnLock() {
        try {
            // Does nothing when WakeLock never ran or the lock is already released.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Throwable e) {
            if (mIsDebug) LogError(TAG, "WakeUnLock, Throwable: " + e.toString());
        }
    }

    public static String GetSDPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String GetSDAbsolutePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String GetDataPath() {
        return Environment.getDataDirectory().getPath();
    }

    public static String GetDataAbsolutePath() {
        return Environment.getDataDirectory().getAbsolutePath();
    }

    public static void DumpDeviceMemoryInfo(ActivityManager activityManager, StringBuilder sb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Fills info from the system. Unlike GetMemoryInfo, this does not catch failures, so they
        // reach the caller.
        activityManager.getMemoryInfo(info);
        // Appends "availMem:…|totalMem:…|threshold:…|lowMemory:…" with sizes in bytes and no
        // leading or trailing separator, so the caller joins the sections.
        sb.append("availMem:").append(info.availMem)
                .append("|totalMem:").append(info.totalMem)
                .append("|threshold:").append(info.threshold)
                .append("|lowMemory:").append(info.lowMemory);
    }

    public static void DumpRuntimeMemoryInfo(ActivityManager activityManager, StringBuilder sb) {
        Runtime runtime = Runtime.getRuntime();
        // Heap figures are in bytes, while memoryClass and largeMemoryClass are in megabytes.
        sb.append("maxMemory:").append(runtime.maxMemory())
                .append("|totalMemory:").append(runtime.totalMemory())
                .append("|freeMemory:").append(runtime.freeMemory())
                .append("|memoryClass:").append(activityManager.getMemoryClass())
                .append("|largeMemoryClass:").append(activityManager.getLargeMemoryClass());
    }

    /** PSS and private dirty figures of this process, in KB. */
    public static void DumpProcessMemoryInfo(Activity activity, ActivityManager activityManager, StringBuilder sb) {
        // One MemoryInfo comes back per pid passed in, and only this process's pid is asked for.
        Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        sb.append("process:").append(activity.getApplicationInfo().processName);
        // Without figures, only the process name is appended.
        if (infos != null && infos.length > 0 && infos[0] != null) {
            Debug.MemoryInfo info = infos[0];
            sb.append("|totalPss:").append(info.getTotalPss())
                    .append("|dalvikPss:").append(info.dalvikPss)
                    .append("|nativePss:").append(info.nativePss)
                    .append("|otherPss:").append(info.otherPss)
                    .append("|totalPrivateDirty:").append(info.getTotalPrivateDirty());
        }
    }
}
