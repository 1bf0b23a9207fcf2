/*
 * Static helpers, mostly called from Unity, that read device state (memory, storage, CPU, battery,
 * screen, audio, temperature), open system intents and run slow work on background threads.
 * Synchronous calls return their value directly, while the threaded or callback-driven ones send
 * results back through UnityPlayer.UnitySendMessage to a named game object and method. Shared
 * static state links several methods: a lazily built battery IntentFilter used by every battery
 * reader, the battery receiver with the last status and level it sent, a list of network callbacks
 * mirrored in NetworkStateReceiver, the local sockets with their address, and a cached
 * display-cutout flag. Almost every method catches Throwable and returns a fallback such as 0, -1
 * or an empty string, logging only when Utile.isDebug() is true.
 */
package com.privotix.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * All members are static, so the fields below are shared by every caller and by the background
 * threads this class starts.
 */
public class AndroidUtile {

	private static final String TAG = "MobaGame-AndroidUtile";

	/**
	 * Passes the flag to Utile.SetDebug; every optional log line in this class is guarded by
	 * Utile.isDebug().
	 */
	public static void SetDebug(boolean isDebug)
	{
		Utile.SetDebug(isDebug);
	}

	/**
	 * Returns availMem from Utile.GetMemoryInfo unscaled, whereas GetFreeMemory returns the same
	 * figure scaled down by 2^-20.
	 */
	public static long GetTelPhoneDevice(Activity activity)
	{
		return Utile.GetMemoryInfo(activity).availMem;
	}

	public static int getMaxCpuFreq() 
    {
        // Returned unchanged when cpu0's cpuinfo_max_freq is missing, unreadable or not a number;
        // only cpu0 is read, unlike GetMaxCpusFreq, which scans every core.
        int result = 1600000;
        FileReader fr = null;
        BufferedReader br = null;
        try {
			fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			br = new BufferedReader(fr);

            String line = br.readLine();
            // Only the first line is used and it is trimmed before parsing, so a trailing newline
            // or spaces do not cause a NumberFormatException.
            int j = Integer.parseInt(line.trim());
            result = j;
        } catch (FileNotFoundException e) {
            if(Utile.isDebug())
            {
                Utile.LogError(TAG, "getMaxCpuFreq, FileNotFoundException: " + e.toString());
            }
        } catch (IOException e) {
            if(Utile.isDebug())
            {
                Utile.LogError(TAG, "getMaxCpuFreq, IOException: " + e.toString());
            }
        } catch (Throwable e) {
            if(Utile.isDebug())
            {
                Utile.LogError(TAG, "getMaxCpuFreq, Throwable: " + e.toString());
            }
        }
		finally
		{
			// Each close has its own try so a failure closing one reader does not skip the other;
			// closing the BufferedReader already closes fr, making the second close a no-op.
			if(br != null)
			{
				try{
					br.close();
				}catch(Throwable td){}
			}
			
			if(fr != null)
			{
				try{
					fr.close();
				}catch(Throwable td){}
			}
		}
		
        return result;
    }
	
	//获取系统剩余内存（单位：M）
    public static long GetFreeMemory(Activity activity) {
        // 0.000000953674316 is 2^-20, so bytes become mebibytes: an availMem of 3221225472 gives
        // 3072. The float conversion keeps about seven significant digits, plenty at this scale.
        return Math.round(((float)Utile.GetMemoryInfo(activity).availMem) * 0.000000953674316F);
    }

    //获取系统总内存（单位：M）
    public static long GetTotalMemory(Activity activity) {
        // Same 2^-20 scaling as GetFreeMemory, applied to totalMem, so 8589934592 bytes gives
        // 8192.
        return Math.round(((float)Utile.GetMemoryInfo(activity).totalMem) * 0.000000953674316F);
    }
	
	//取得当前手机语言代号
	public static String getCurrentLanguage(){
		try
		{
			// Gives the default locale's lowercase language code such as en or zh; the
			// empty-string fallback is used only if the lookup throws.
			return Locale.getDefault().getLanguage();
		}
		catch(Throwable td)
		{
			
		}
		
		return "";
	}
	//取得当前手机国家代号
	public static String getCountry(){
		try
		{
			// The country code can already be empty when the default locale carries no region, so
			// callers see an empty string in both that case and the error case.
			return Locale.getDefault().getCountry();
		}
		catch(Throwable td)
		{
			
		}
		
		return "";
	}
	
	/**
	 * Runs three steps in a fixed order: report the call through SDKReportClient.MUFSend, call
	 * Utile.onExit, then send tag values to two activity classes. The report and the tag step each
	 * have their own catch, so a failure there is logged and the next step still runs;
	 * Utile.onExit sits outside any try, so an exception from it reaches the caller and the tag
	 * step is skipped.
	 */
	public static void ExitGame(final Activity activity)
	{
		Log.d(TAG, "ExitGame");

		try
	    {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("className", AndroidUtile.class.toString());
			params.put("methodName", "ExitGame");
			params.put("rank", "className,methodName");
	        SDKReportClient.MUFSend("Java", params);
		}
		catch(Throwable throwable)
		{
			Log.e(TAG, "ExitGame, Throwable 1: " + throwable.toString());
		}

		Utile.onExit(activity);

		try
		{
			// Both SendTag2Activity calls share one try, so if the first throws the second is
			// never made.
			MobaGameMainActivity.SendTag2Activity(activity, 6000, MobaGameUnityActivity.class);
			MobaGameMainActivity.SendTag2Activity(activity, 600, MobaGameMainActivityWithExtractor.class);
		}
		catch(Throwable td)
		{
			Log.e(TAG, "ExitGame, Throwable 2: " + td.toString());
		}
	}

	/**
	 * Reports the call, then sends one tag value to MobaGameUnityActivity; the two steps are
	 * wrapped separately so a reporting failure does not stop the tag from being sent.
	 */
	public static void ReStart(final Activity activity, int delay) {

		Log.d(TAG, "ReStart, delay: " + delay);

		try
	    {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("className", AndroidUtile.class.toString());
			params.put("methodName", "ReStart");
			params.put("rank", "className,methodName");
	        SDKReportClient.MUFSend("Java", params);
		}
		catch(Throwable throwable)
		{
			Log.e(TAG, "ReStart, Throwable 1: " + throwable.toString());
		}

		try
		{
			MobaGameMainActivity.SendTag2Activity(activity, 3000, MobaGameUnityActivity.class);
		} 
		catch(Throwable td)
		{
			Log.e(TAG, "ReStart, Throwable 2: " + td.toString());
		}
	}

	//获取手机中内部空间的可用size
	public static long GetFreeDiskSpace() {
		try {
			// Environment.getDataDirectory() is the internal data partition, the one app-private
			// files live on.
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			// getAvailableBytes counts only bytes this app may use, which can be lower than the
			// partition's free space; the 2^-20 factor turns it into megabytes and 1024 is the
			// fallback if StatFs throws.
			long blockSize = stat.getAvailableBytes();
			return Math.round(((float)blockSize) * 0.000000953674316F);
		} catch (Throwable e) {
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, ", GetFreeDiskSpace, Throwable: " + e.toString());
			}
			return 1024;
		}
	}
	//获取手机中内部空间的总size
	public static long GetTotalDiskSpace() {
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			// Total size of the same /data partition, scaled the same way, with the same 1024
			// fallback on error.
			long blockSize = stat.getTotalBytes();
			return Math.round(((float)blockSize) * 0.000000953674316F);
		} catch (Throwable e) {
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, ", GetTotalDiskSpace, Throwable: " + e.toString());
			}
			return 1024;
		}
	}
	
	//获取手机屏幕的width
	public static int GetScreenWidth(Context context) {
		try {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int widthPixels = display.getWidth();

			Point point = new Point();                                            
			// getRealSize reports the full display in its current rotation, system bars included,
			// so it replaces the getWidth value read above; 0 is returned if anything throws.
			display.getRealSize(point);                                     
			widthPixels=point.x;                                          
			return widthPixels;
			
		} catch (Throwable e) {
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, ", GetScreenWidth, Throwable: " + e.toString());
			}
		}
		
		return 0;
	}
	//获取手机屏幕的height
	public static int GetScreenHeight(Context context) {
		
		try
		{
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int heightPixels = display.getHeight();

			Point point = new Point();                                            
			// Same as GetScreenWidth: the real height in the current rotation overrides getHeight,
			// and 0 is the error fallback.
			display.getRealSize(point);                                     
			heightPixels=point.y;
			return heightPixels;
			
		} catch (Throwable e) {
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, ", GetScreenHeight, Throwable: " + e.toString());
			}
		}
		
		return 0;
	}
	
	//获取手机状态栏的height
	public static int GetStatusBarHeight(Context context)
	{
		try
		{
			// 38 is kept when the reflection below fails, and in that case it is returned as is,
			// without the px2dip conversion applied to a looked-up value.
			int statusBarHeidgt = 38;
			try {
				// Reads the internal resource id status_bar_height by reflection on
				// com.android.internal.R$dimen, then resolves it against the system Resources to
				// get a pixel size.
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int status_bar_height  = Integer.parseInt(field.get(obj).toString());
			    statusBarHeidgt  = Resources.getSystem().getDimensionPixelSize(status_bar_height);
				// Converts the pixel size to dp with px2dip, e.g. 72 px at density 3.0 gives 24.
				statusBarHeidgt = px2dip(context, statusBarHeidgt);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// Logged through LogError on every call, outside the isDebug() guard used everywhere
			// else in this class.
			Utile.LogError(TAG, ", GetStatusBarHeight, status_bar_height: " + statusBarHeidgt);
			return statusBarHeidgt;
		} catch (Throwable e)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, ", GetStatusBarHeight, error: " + e.toString());
			}
		}

		return 0;
	}
	
	//像素转dp
	public static int px2dip(Context context, float pxValue)
	{
		float scale = context.getResources().getDisplayMetrics().density;
		// Divides by the display density and adds 0.5 before truncating, which rounds non-negative
		// values to the nearest integer: 75 px at density 2.0 gives 37.5 + 0.5 = 38.0, so 38.
		return (int)(pxValue/scale + 0.5f);
	}
	
	//获取屏幕密度
	public static float GetScreenDensity(Context context) 
	{
		try 
		{
			float density = context.getResources().getDisplayMetrics().density;
			// A density of 0 or less is treated like an error, so callers can read a return of 0
			// as unknown.
			if(density > 0)
			{
				return density;
			}
			
		} catch (Throwable e) 
		{
			if(Utile.isDebug()) 
			{
				Utile.LogError(TAG, ", GetScreenDensity, error: " + e.toString());
			}
		}
		
		return 0.0F;
	}

	public static void sendEmail(String mailAddress, String emailContent, Activity activity) {

        try
        {
            Uri uri = Uri.parse("mailto:" + mailAddress);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra(Intent.EXTRA_TEXT, emailContent);
            // If no app handles the intent, startActivity throws ActivityNotFoundException, which
            // lands in the catch and is logged only in debug.
            activity.startActivity(intent);
        }
        catch (Throwable e)
        {
            if(Utile.isDebug())
            {
                Utile.LogError(TAG, "sendEmail, error: " + e.toString());
            }
        }
    }

    public static void OpenBrowser(Activity activity, String url, String packageName, String className) {

        try
        {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // setClassName makes the intent explicit, so the URL opens only in the named package
            // and activity; if that app or activity is missing, startActivity throws and the catch
            // handles it.
            intent.setClassName(packageName, className);
            activity.startActivity(intent);
        }
        catch (Throwable e)
        {
            if(Utile.isDebug())
            {
                Utile.LogError(TAG, "OpenBrowser, error: " + e.toString());
            }
        }
    }

	public static void CopyTextToClipboard(final Activity activity, final String copyText) {

		try
		{
			// The clipboard call is posted to the UI thread; this try covers only the posting, and
			// an exception inside run() happens later on the UI thread, outside it.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText("data", copyText));
				}
			});
		}
		catch (Throwable e)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "CopyTextToClipboard, error: " + e.toString());
			}
		}
	}

	public static int GetGooglePlayServicesVersionCode(Activity activity) {

		try {
			// Looks up the installed com.google.android.gms package; 0 means it is not installed
			// or the lookup failed.
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return packageInfo.versionCode;
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, ", GetGooglePlayServicesVersionCode, error: " + e.toString());
			}
		}

		return 0;
	}

	public static String getAndroidVersion() {

		try {
			// RELEASE is the user-visible version string such as 13, whereas getAndroidVersionCode
			// returns the numeric API level.
			return Build.VERSION.RELEASE;
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, ", getAndroidVersion, error: " + e.toString());
			}
		}

		return "";
	}

	public static String getAndroidBuildVersion() {

		try {
			// Build.ID is the build label string; on error it falls back to an empty string like
			// getAndroidVersion.
			return Build.ID;
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, ", getAndroidVersion, error: " + e.toString());
			}
		}

		return "";
	}

	public static String GetAPKVersionName(Activity activity)
	{
		try {
			// Only NameNotFoundException is caught, and that is not expected for the app's own
			// package; any other exception propagates to the caller.
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static int GetAPKVersionCode(Activity activity)
	{
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int getAndroidVersionCode() {

		try {
			// SDK_INT is the API level, e.g. 28 for Android 9; the 0 fallback applies only if
			// reading it throws.
			return Build.VERSION.SDK_INT;
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, ", getAndroidVersionCode, error: " + e.toString());
			}
		}

		return 0;
	}

	public static void ChangeSoundVolume(Activity activity, int type, int value)
    {
        // Clamps value to 0..100 before scaling, so -5 acts as 0 and 150 acts as 100.
        if(value < 0)
        {
            value = 0;
        }
        if(value > 100)
        {
            value = 100;
        }

        try
        {
            AudioManager am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
            // type 1 to 5 selects voice call, system, ring, music and alarm; any other value
            // matches no case and changes nothing.
            switch(type)
            {
                case 1:
                {
                    // Maps the percentage onto the stream's own maximum with rounding: a maximum
                    // of 15 and value 50 gives 15 × 50 / 100 + 0.5 = 8.0, so step 8;
                    // FLAG_PLAY_SOUND asks the system to play its feedback sound.
                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) ((float)am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * ((float)value) / 100f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
                    break;
                }

                case 2:
                {
                    am.setStreamVolume(AudioManager.STREAM_SYSTEM, (int) ((float)am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * ((float)value) / 100f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
                    break;
                }

                case 3:
                {
                    am.setStreamVolume(AudioManager.STREAM_RING, (int) ((float)am.getStreamMaxVolume(AudioManager.STREAM_RING) * ((float)value) / 100f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
                    break;
                }

                case 4:
                {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) ((float)am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * ((float)value) / 100f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
                    break;
                }

                case 5:
                {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, (int) ((float)am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * ((float)value) / 100f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
                    break;
                }
            }
        }catch(Throwable td)
        {
            if(Utile.isDebug())
            {
                Utile.LogError(TAG, "ChangeSoundVolume, Exception: " + td.toString());
            }
        }
    }

    /**
     * Returns the current volume as a fraction of the stream's maximum, e.g. step 8 of 15 gives
     * about 0.533; the type codes match ChangeSoundVolume.
     */
    public static float GetSoundVolume(Activity activity, int type)
    {
        try
        {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // For a type outside 1..5 these start values survive the switch, so the result is -1 /
            // 100 = -0.01 rather than 0.
            int currentVolume = -1;
            int maxVolume = 100;

            switch(type)
            {
                case 1:
                {
                    currentVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    break;
                }

                case 2:
                {
                    currentVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                    break;
                }

                case 3:
                {
                    currentVolume = am.getStreamVolume(AudioManager.STREAM_RING);
                    maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
                    break;
                }

                case 4:
                {
                    currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    break;
                }

                case 5:
                {
                    currentVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
                    maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    break;
                }
            }

            // Guards the division when a stream reports a maximum of 0; that case and any error
            // both return 0.
            if(maxVolume > 0)
            {
                return ((float) currentVolume) / ((float) maxVolume);
            }
        }catch(Throwable td)
        {
            if(Utile.isDebug())
            {
                Utile.LogError(TAG, "GetSoundVolume, Exception: " + td.toString());
            }
        }

        return 0;
    }
	
	public static boolean filterApp(ApplicationInfo info) {
        // Returns true for apps the user installed (no FLAG_SYSTEM) and for system apps that
        // received an update; only unmodified preinstalled system apps give false.
        if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            return true;
        } else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            return true;
        }
        return false;
    }
	
	public static String GetCPU(Activity activity)
	{
		return Utile.GetCPU();
	}
	
	public static String GetABI(Activity activity)
	{
		return Utile.getABI();
	}
	
	public static float GetMemory(Activity activity)
	{
		try
		{
			// Asks getProcessMemoryInfo about this process alone, so memoryInfo has exactly one
			// entry.
			int[] pids = new int[1];
			pids[0] = android.os.Process.myPid();
			android.app.ActivityManager activityManager = (android.app.ActivityManager) activity.getSystemService(
					Context.ACTIVITY_SERVICE);
			android.os.Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);

			// getTotalPrivateDirty is in kilobytes, so multiplying by 1/1024 gives megabytes, e.g.
			// 204800 kB becomes 200.0; -1 below signals a failure.
			return ((float) memoryInfo[0].getTotalPrivateDirty()) * 0.0009765625F;
		} 
		catch (Throwable td) 
		{
			if (Utile.isDebug()) 
			{
				Utile.LogError(TAG, "GetMemory, Exception: " + td.toString());
			}
		}
		
		return -1;
	}

	/**
	 * Accepts names that are cpu followed only by digits, such as cpu0 or cpu12, and rejects
	 * cpufreq or cpuidle at the first non-digit; the bare name cpu also passes because the loop
	 * has nothing to check.
	 */
	private static final FileFilter CPU_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			String path = pathname.getName();
			if (path.startsWith("cpu")) {
				for (int i = 3; i < path.length(); i++) {
					if (path.charAt(i) < '0' || path.charAt(i) > '9') {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	};

	public static int getNumberOfCPUCores() {
		int cores = 1;
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(CPU_FILTER);
			// listFiles returns null when the directory cannot be read; the resulting
			// NullPointerException is caught and the default of 1 core stays.
			cores = files.length;
		} catch(SecurityException e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "getNumberOfCPUCores, SecurityException: " + e.toString());
			}
		} catch(NullPointerException e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "getNumberOfCPUCores, NullPointerException: " + e.toString());
			}
		} catch (Throwable e) {
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "getNumberOfCPUCores, Throwable: " + e.toString());
			}
		}

		return cores;
	}
	
	/**
	 * Reads cpuinfo_max_freq for cpu0, cpu1 and so on up to the core count and keeps the largest
	 * value, never returning less than 1000000. The loop stops at the first core whose file is
	 * absent, so cores numbered after a gap are not read; a file that cannot be parsed is logged
	 * and the next core is tried.
	 */
	public static int GetMaxCpusFreq()
	{
		final int cpu_count = getNumberOfCPUCores();
		int freq = 1000000;

		for(int i=0; i<cpu_count; i++)
		{
			String cpu_freq_path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
			File cpu_freq_file = new File(cpu_freq_path);
			if(!cpu_freq_file.exists())
			{
				break;
			}

			FileReader fileReader = null;
			BufferedReader br = null;
			try
			{
				fileReader = new FileReader(cpu_freq_path);
				br = new BufferedReader(fileReader);

				String line = br.readLine();
				int j = Integer.parseInt(line.trim());
				// Keeps a running maximum: readings 1800000, 2400000 and 1800000 give 2400000.
				if(j > freq)
				{
					freq = j;
				}
			}
			catch (FileNotFoundException e)
			{
				if(Utile.isDebug())
				{
					Utile.LogError(TAG, "GetMaxCpusFreq, FileNotFoundException: " + e.toString());
				}
			}
			catch (IOException e)
			{
				if(Utile.isDebug())
				{
					Utile.LogError(TAG, "GetMaxCpusFreq, IOException: " + e.toString());
				}
			}
			catch (Throwable e)
			{
				if(Utile.isDebug())
				{
					Utile.LogError(TAG, "GetMaxCpusFreq, Throwable: " + e.toString());
				}
			}
			finally
			{
				if(br != null)
				{
					try{
						br.close();
					}catch(Throwable td){}
				}

				if(fileReader != null)
				{
					try{
						fileReader.close();
					}catch(Throwable td1){}
				}
			}
		}

		return freq;
	}
	
	public static void WakeLock(Context context) {
		Utile.WakeLock(context);
	}
	
	public static void UNLock() {
		Utile.WakeUnLock();
	}

	/**
	 * Created lazily on first use by any battery method and never cleared; GetBatteryLevel,
	 * GetBatteryChargingState, GetBatteryTemp and the receiver registration all share it.
	 */
	private static IntentFilter mBatteryChangedIntentFilter = null;

	public static int GetBatteryLevel(Activity activity)
	{
		try
		{
			if(mBatteryChangedIntentFilter == null)
			{
				mBatteryChangedIntentFilter  = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			}
			// A null receiver registers nothing; the call only returns the last sticky
			// ACTION_BATTERY_CHANGED broadcast, or null if there is none, which makes getIntExtra
			// throw and the method return 0.
			Intent batteryChangedIntent = activity.registerReceiver(null, mBatteryChangedIntentFilter);
			// EXTRA_LEVEL is returned raw, without dividing by EXTRA_SCALE.
			int level = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			return level;
		}
		catch(Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "GetBatteryLevel, Exception: " + td.toString());
			}
		}

		return 0;
	}

	public static boolean GetBatteryChargingState(Activity activity)
	{
		try
		{
			if(mBatteryChangedIntentFilter == null)
			{
				mBatteryChangedIntentFilter  = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			}

			Intent batteryChangedIntent = activity.registerReceiver(null, mBatteryChangedIntentFilter);
			int status = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			// Treats FULL as charging too, so a device plugged in at 100% reports true, while
			// DISCHARGING, NOT_CHARGING and UNKNOWN give false.
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
					status == BatteryManager.BATTERY_STATUS_FULL;

			return isCharging;
		}
		catch(Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "GetBatteryChargingState, Exception: " + td.toString());
			}
		}

		return false;
	}
	
	/**
	 * The receiver is created and registered only on the first call; later calls just retarget
	 * mBatteryInfoGameObjectName, so one receiver serves whichever game object registered last.
	 * Registering for the sticky ACTION_BATTERY_CHANGED broadcast also delivers the current
	 * battery state at once.
	 */
	public static void OnRegiesterBatteryInfoReceiver(Context context, String gameObjectName)
	{
		if(Utile.isDebug())
		{
			Utile.LogDebug(TAG, "OnRegiesterBatteryInfoReceiver, gameObjectName: " + gameObjectName);
		}

		try
		{
			if(mPowerConnectionReceiver == null)
			{
				mPowerConnectionReceiver = new PowerConnectionReceiver();
				if(mBatteryChangedIntentFilter == null)
				{
					mBatteryChangedIntentFilter  = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				}

				context.registerReceiver(mPowerConnectionReceiver, mBatteryChangedIntentFilter);
			}

			// Updated on every call after the one-time registration; passing an empty name here
			// makes OnReceiveBatteryInfo drop every update.
			mBatteryInfoGameObjectName = gameObjectName;
		}
		catch(Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "OnRegiesterBatteryInfoReceiver, Exception: " + td.toString());
			}
		}
	}

	/**
	 * Target of the UnitySendMessage in OnReceiveBatteryInfo; null or empty means updates are
	 * ignored.
	 */
	private static String mBatteryInfoGameObjectName = "";
	/**
	 * Non-null once registration has been attempted, which is what keeps the receiver from being
	 * registered twice.
	 */
	private static PowerConnectionReceiver mPowerConnectionReceiver = null;
	/**
	 * Built once and reused; each send overwrites all five keys, so no stale values carry over
	 * between messages.
	 */
	private static JSONObject mBatteryInfoJson = null;

	/**
	 * Last level sent to Unity; starting at 100 makes the first broadcast always send.
	 */
	private static int tempBatteryLevel = 100;
	/**
	 * Last status sent; UNKNOWN as the start value forces a send on the first broadcast and
	 * whenever a broadcast itself reports UNKNOWN.
	 */
	private static int tempBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

	/**
	 * Forwards battery broadcasts to Unity only when something worth reporting changed, using the
	 * last sent status and level kept in the fields above. A send happens when the status differs,
	 * when the level has moved by 5 or more since the last send, when the level is 20 or 21 and
	 * differs, or when the last sent level was 100. The JSON payload carries status, level, scale,
	 * health and plugged, all as strings.
	 */
	public static void OnReceiveBatteryInfo(Context context, Intent intent)
	{
		// Checked before reading the intent, so broadcasts arriving before a game object is
		// registered are dropped entirely and do not update the last-sent values either.
		if(mBatteryInfoGameObjectName == null || mBatteryInfoGameObjectName.isEmpty())
		{
			if(Utile.isDebug())
			{
				Utile.LogWarn(TAG, "OnReceiveBatteryInfo, gameObjectName is null or empty");
			}

			return;
		}

		try
		{
			// intent is ACTION_BATTERY_CHANGED
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

			boolean needSend = false;

			// CHARGING followed by CHARGING does not trigger; CHARGING followed by DISCHARGING
			// does, and the new status is stored.
			if(tempBatteryStatus == BatteryManager.BATTERY_STATUS_UNKNOWN || tempBatteryStatus != status)
			{
				tempBatteryStatus = status;
				needSend = true;
			}

			// Last sent 47, new 43 (difference 4) is skipped; new 42 (difference 5) sends and
			// stores 42. Last sent 23, new 21 differs by only 2 but 21 is a watched level, so it
			// sends, and 20 then sends again. Because tempBatteryLevel changes only here, a level
			// of 100 sends on every broadcast while it stays at 100.
			if(tempBatteryLevel == 100 || Math.abs(tempBatteryLevel - level) >= 5 || ((level == 20 || level == 21) && tempBatteryLevel != level))
			{
				tempBatteryLevel = level;
				needSend = true;
			}

			if(needSend)
			{
				try
				{
					if(mBatteryInfoJson == null)
					{
						mBatteryInfoJson = new JSONObject();
					}

					mBatteryInfoJson.put("status", String.valueOf(status));
					mBatteryInfoJson.put("level", String.valueOf(level));

					// A missing extra reads as 0, so a broadcast lacking scale, health or plugged
					// still produces all five keys.
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
					int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
					int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

					mBatteryInfoJson.put("scale", String.valueOf(scale));
					mBatteryInfoJson.put("health", String.valueOf(health));
					mBatteryInfoJson.put("plugged", String.valueOf(plugged));
				}
				catch (Throwable td)
				{
					if(Utile.isDebug())
					{
						Utile.LogError(TAG, "OnReceiveBatteryInfo, Exception: " + td.toString());
					}
				}

				// If building the JSON failed before the object was first created it is still
				// null; an empty string is sent then so Unity still receives the callback.
				String jsonString = mBatteryInfoJson != null ? mBatteryInfoJson.toString() : null;
				if(jsonString == null)
				{
					jsonString = "";
				}

				UnityPlayer.UnitySendMessage(mBatteryInfoGameObjectName, "OnReceiveBatteryInfo", jsonString);
			}
		}
		catch (Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "OnReceiveBatteryInfo, Exception: " + td.toString());
			}
		}
	}

	public static String GetDataPath()
	{
		return Utile.GetDataPath();
	}

	public static String GetDataAbsolutePath()
	{
		return Utile.GetDataAbsolutePath();
	}

	public static String GetSDPath()
	{
		return Utile.GetSDPath();
	}

	public static String GetSDAbsolutePath()
	{
		return Utile.GetSDAbsolutePath();
	}

	public static String GetDataStatFs()
	{
		// Builds a pipe-separated report of the /data partition. Success looks like
		// state:|path:/data|absolutePath:/data|availableBytes:N|totalBytes:M, with state always
		// empty here; failure gives state:|throwable: followed by the exception text.
		boolean isOK = false;
		String state = "";
		String path = "";
		String absolutePath = "";
		long availableBytes = 0;
		long totalBytes = 0;
		String throwable = "";

		try
		{
			File pathFile = Environment.getDataDirectory();
			path = pathFile.getPath();
			absolutePath = pathFile.getAbsolutePath();
			StatFs stat = new StatFs(path);
			availableBytes = stat.getAvailableBytes();
			totalBytes = stat.getTotalBytes();
			isOK = true;
		} catch (Throwable td) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "GetDataStatFs, Throwable: " + td.toString());
			}
			throwable = td.toString();
			isOK = false;
		}

		String stat = isOK ? "state:" + state + "|path:" + path + "|absolutePath:" + absolutePath + "|availableBytes:" + availableBytes + "|totalBytes:" + totalBytes: "state:" + state + "|throwable:" + throwable;
		if(Utile.isDebug()) {
			Utile.LogDebug(TAG, "GetDataStatFs, stat: " + stat);
		}
		return stat;
	}

	/**
	 * Same format as GetDataStatFs but for external storage, with state taken from
	 * getExternalStorageState.
	 */
	public static String GetSDStatFs()
	{
		boolean isOK = false;
		String state = "";
		String path = "";
		String absolutePath = "";
		long availableBytes = 0;
		long totalBytes = 0;
		String throwable = "";

		try
		{
			state = Environment.getExternalStorageState();
			// When the state is not MEDIA_MOUNTED nothing throws and isOK stays false, so the
			// result is e.g. state:unmounted|throwable: with an empty throwable part.
			if (state.equals(Environment.MEDIA_MOUNTED))
			{
				File pathFile = Environment.getExternalStorageDirectory();
				path = pathFile.getPath();
				absolutePath = pathFile.getAbsolutePath();
				StatFs stat = new StatFs(path);
				availableBytes = stat.getAvailableBytes();
				totalBytes = stat.getTotalBytes();
				isOK = true;
			}
		} catch (Throwable td) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "GetSDStatFs, Throwable: " + td.toString());
			}
			throwable = td.toString();
			isOK = false;
		}

		String stat = isOK ? "state:" + state + "|path:" + path + "|absolutePath:" + absolutePath + "|availableBytes:" + availableBytes + "|totalBytes:" + totalBytes: "state:" + state + "|throwable:" + throwable;
		if(Utile.isDebug()) {
			Utile.LogDebug(TAG, "GetSDStatFs, stat: " + stat);
		}
		return stat;
	}
	
	public static String GetLogcat(boolean dumpAll, String keyWord)
	{
		return Utile.getLogcat(dumpAll, keyWord);
	}

	/**
	 * Returns silently when ip, gameObjectName or methodName is null or empty; otherwise builds an
	 * InetAddressChecker with ip and timeout, sets its Unity callback object and method, and only
	 * then calls check().
	 */
	public static void CheckInetAddressReachableAsync(Context context, final String ip, final int timeout, String gameObjectName, String methodName) {
		if(ip == null || ip.isEmpty()) {
			return;
		}
		if(gameObjectName == null || gameObjectName.isEmpty()) {
			return;
		}
		if(methodName == null || methodName.isEmpty()) {
			return;
		}

		InetAddressChecker mInetAddressChecker = new InetAddressChecker(context, ip, timeout);
		mInetAddressChecker.SetUnityGameObjectName(gameObjectName);
		mInetAddressChecker.SetUnityGameObjectMethodName(methodName);
		mInetAddressChecker.check();
	}

	/**
	 * Runs command on a new named thread through Runtime.exec(String), which splits the string on
	 * whitespace without a shell, so pipes, redirects and quotes are not interpreted.
	 */
	public static void RuntimeExecAsync(Context context, final String command, final String callbackGameObjectName, final String callbackMethodName) {

		Thread RuntimeThread = new Thread() {
			@Override
			public void run() {

				Process proc = null;
				StringBuffer strBuffer = new StringBuffer();
				BufferedReader reader = null;
				try
				{
					proc = Runtime.getRuntime().exec(command);
					reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					String line;
					// Only standard output is read, line by line, with \n re-appended after each
					// line, so output a\r\nb comes back as a\nb\n.
					while((line = reader.readLine())!=null)
					{
						strBuffer.append(line);
						strBuffer.append("\n");
					}
				}
				catch(Throwable td)
				{
					if(Utile.isDebug())
					{
						Utile.LogWarn(TAG, "RuntimeExecAsync, command: " + command + ", error: " + td.toString());
					}
				}

				// destroy() runs whether reading finished or threw, since it is outside the try.
				if(proc != null)
				{
					proc.destroy();
				}

				String result = strBuffer.toString();
				// The collected text is sent even when exec failed, in which case it is empty; the
				// callback is skipped only if either name is missing.
				if(callbackGameObjectName != null && !callbackGameObjectName.isEmpty() && callbackMethodName != null && !callbackMethodName.isEmpty())
				{
					UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, result);
				}
			}
		};

		RuntimeThread.setName(TAG+"-RuntimeExecAsync");
		RuntimeThread.start();
	}

	/**
	 * Shared client socket used by ConnectLocalSocket, writeLocalSocket and closeLocalSocket; it
	 * is created once, at class load.
	 */
	static LocalSocket localSocket = new LocalSocket();
	/**
	 * Replaced by the socket returned from accept() in ConnectServerSocket.
	 */
	static LocalSocket receiveSocket = new LocalSocket();
	/**
	 * Start value only; overwritten by whichever of ConnectLocalSocket or ConnectServerSocket ran
	 * last.
	 */
	static String SOCKET_ADDRESS = "perfsdkmon";
	static LocalServerSocket serverSocket;
	/**
	 * Receive and send buffer size applied to the connection accepted in ConnectServerSocket.
	 */
	static int LOCALSERVER_BUFFER_SIZE = 2048;

	public static boolean ConnectLocalSocket(String socketAddress)
	{
		try
		{
			// The address is stored before the connected check, so it changes even when an
			// existing connection is kept.
			AndroidUtile.SOCKET_ADDRESS = socketAddress;

			// An existing connection is reused without comparing addresses, so calling again with
			// a different name still returns true for the old connection.
			if(localSocket.isConnected())
			{
				return true;
			}

			// LocalSocketAddress(String) names a socket in the abstract namespace; an IOException
			// here, e.g. no server listening, makes the method return false.
			localSocket.connect(new LocalSocketAddress(SOCKET_ADDRESS));
			return true;
		}
		catch(IOException ie)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "localSocket:ConnectLocalSocket,error" + ie.toString());
			}
		}

		return false;
	}

	public static boolean writeLocalSocket(String logStr) throws IOException
	{
		try
		{
			if(!localSocket.isConnected())
			{
				return false;
			}

			// Writes logStr's bytes in the platform default charset straight to the connected
			// socket with no delimiter or length prefix, so the reader sees one continuous byte
			// stream across calls.
			OutputStream output = localSocket.getOutputStream();
			output.write(logStr.getBytes());

			return true;
		}
		catch(IOException td)
		{
			if(Utile.isDebug())
			{
				Utile.LogWarn(TAG, "localSocket:writeLocalSocket,error" + td.toString());
			}
		}

		return false;
	}

	public static void closeLocalSocket(String logStr)
	{
		try
		{
			// Closes the shared client socket; an IOException while closing is ignored.
			if(localSocket != null)
			{
				localSocket.close();
			}
		}
		catch(IOException ie)
		{

		}
	}

	public static boolean ConnectServerSocket(String socketAddress)
	{
		AndroidUtile.SOCKET_ADDRESS = socketAddress;
		try
		{
			// Binds a server socket under socketAddress in the abstract namespace; the bind
			// throws, and false is returned, if the name is already bound.
			serverSocket = new LocalServerSocket(SOCKET_ADDRESS);
		}
		catch (IOException ie)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "localSocket:ConnectServerSocket2,error" + ie.toString());
			}

			return false;
		}

		try
		{
			// accept() blocks the calling thread until one client connects, and only that one
			// connection is accepted per call.
			receiveSocket = serverSocket.accept();
			receiveSocket.setReceiveBufferSize(AndroidUtile.LOCALSERVER_BUFFER_SIZE);
			receiveSocket.setSendBufferSize(AndroidUtile.LOCALSERVER_BUFFER_SIZE);
		}
		catch (IOException e)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "localSocket:ConnectServerSocket4,error" + e.toString());
			}

			return false;
		}

		return true;
	}

	public static String getTelModel() {
		try
		{
			return Build.MODEL;
		}
		catch(Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "localSocket:getTelModel,error" + td.toString());
			}
		}

		return "";
	}

	public static String getManufacturer() {
		try
		{
			return Build.MANUFACTURER;
		}
		catch(Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "localSocket:getManufacturer,error" + td.toString());
			}
		}

		return "";
	}

	public static int getMainThreadID() {
		try
		{
			// Returns the id of the calling thread, which is the main thread only when called from
			// it; the long id is narrowed to int.
			return (int)Thread.currentThread().getId();
		}
		catch(Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "localSocket:getMainThreadID,error" + td.toString());
			}
		}

		return 0;
	}

	/**
	 * Scans the directory path, without recursing, for .mp4 files and appends name|duration& for
	 * each non-empty one, where duration is the metadata string in milliseconds, e.g.
	 * a.mp4|15000&b.mp4|8200&. A file whose metadata cannot be read is skipped silently.
	 */
	public static String getVideoDuration(final Activity activity, final String path)
	{
		String mVideoDuration = "";

		try
		{
			FilenameFilter filenameFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {

					// lastIndexOf('.') > 0 rejects names with no dot or only a leading dot, such
					// as .mp4; the comparison is case-sensitive, so CLIP.MP4 is not listed.
					return (name.lastIndexOf('.') > 0) && name.substring(name.lastIndexOf('.')).equals(".mp4");
				}
			};

			File dirFile = new File(path);
			// listFiles returns null when path is not a readable directory; the loop then throws,
			// the outer catch logs it and an empty string comes back.
			File[] fileArray = dirFile.listFiles(filenameFilter);
			for(int i=0; i<fileArray.length; i++)
			{
				File f = fileArray[i];

				if(f.isFile() && f.length() > 0)
				{
					try {
						MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
						metadataRetriever.setDataSource(f.getAbsolutePath());
						String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						// A file without a duration entry contributes the text null, e.g.
						// c.mp4|null&.
						mVideoDuration += (f.getName() + "|" + duration + "&");

					}catch(Throwable td)
					{}
				}
			}
		}
		catch(Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "getVideoDuration,error save img" + td.toString());
			}
		}

		return mVideoDuration;
	}

	public static void updateVideo(final Activity activity, final String path, final String name, final String appName)
	{
		// Defaults used for the MediaStore row when metadata is missing: 0 ms and 640 × 640.
		int duration = 0;
		int width = 640;
		int height = 640;
		if(path != null)
		{
			try
			{
				MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
				metadataRetriever.setDataSource(path);
				// The three parses share one try and stop at the first failure: extractMetadata
				// returns null for a missing key, parseInt(null) throws, and any value not yet
				// parsed keeps its default.
				try
				{
					duration = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					width = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
					height = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				} catch (NumberFormatException e)
				{}

				try
				{
					// getFrameAtTime() with no argument returns a representative frame; the JPEG
					// is written at quality 100 to path plus .jpg, e.g. /x/clip.mp4 becomes
					// /x/clip.mp4.jpg.
					Bitmap bm = metadataRetriever.getFrameAtTime();
					File iconFile = new File(path + ".jpg");
					FileOutputStream outStream = new FileOutputStream(iconFile);
					bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
					outStream.flush();
					outStream.close();
				} catch (Throwable td)
				{
					if (Utile.isDebug())
					{
						Utile.LogError(TAG, "updateVideo,error save img" + td.toString());
					}
				}
			} catch (Throwable td)
			{
				if (Utile.isDebug())
				{
					Utile.LogError(TAG, "updateVideo,error save img" + td.toString());
				}
			}
		}

		// The MediaStore insert is attempted even when the metadata or thumbnail steps failed,
		// using whatever values were obtained.
		if(path != null) {
			try {
				File videoFile = new File(path);
				ContentResolver mContentResolver = activity.getContentResolver();
				ContentValues values = getVideoContentValues(activity, videoFile, System.currentTimeMillis(), duration, width, height);
				mContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			} catch (Throwable td) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "updateVideo,save xiangce error" + td.toString());
				}
			}
		}
	}

	/**
	 * Fills MediaStore video columns from the file: title and display name are the file name, all
	 * three dates use timeMillis, DATA holds the absolute path and SIZE the current length.
	 * DURATION is left out unless positive, so a failed parse leaves it unset rather than 0; the
	 * MIME type is always video/mp4.
	 */
	public static ContentValues getVideoContentValues(Context context, File file, long timeMillis, int duration, int width, int height)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, file.getName());
		values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DATE_TAKEN, Long.valueOf(timeMillis));
		values.put(MediaStore.Video.Media.DATE_MODIFIED, Long.valueOf(timeMillis));
		values.put(MediaStore.Video.Media.DATE_ADDED, Long.valueOf(timeMillis));
		values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Video.Media.SIZE, Long.valueOf(file.length()));
		if (duration > 0)
		{
			values.put(MediaStore.Video.Media.DURATION, Long.valueOf(duration));
		}
		values.put(MediaStore.Video.Media.WIDTH, Long.valueOf(width));
		values.put(MediaStore.Video.Media.HEIGHT, Long.valueOf(height));

		return values;
	}
	
	public static void udpateMedia(Activity activity, String path)
	{
		try {
			File imageFile = new File(path);
			ContentResolver mContentResolver = activity.getContentResolver();
			ContentValues values = getImageContentValues(activity, imageFile, System.currentTimeMillis());
			mContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(imageFile);
			mediaScanIntent.setData(contentUri);
			activity.sendBroadcast(mediaScanIntent);
		} catch (Throwable td) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "updateVideo,error" + td.toString());
			}
		}
	}

	/**
	 * Same pattern as getVideoContentValues for images: MIME type image/jpeg, orientation fixed at
	 * 0, all three dates set to timeMillis.
	 */
	public static ContentValues getImageContentValues(Context context, File file, long timeMillis)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, Long.valueOf(timeMillis));
		values.put(MediaStore.Images.Media.DATE_MODIFIED, Long.valueOf(timeMillis));
		values.put(MediaStore.Images.Media.DATE_ADDED, Long.valueOf(timeMillis));
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, Integer.valueOf(0));
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.SIZE, Long.valueOf(file.length()));
		return values;
	}


	/***
	 * 获取指定包名应用的总大小(包含缓存等数据总大小)
	 *
	 * @param packageName 包名
	 */
	public static void GetPackageTotalSize(final Activity activity, final String packageName, final String mGameObjectName) {

		// Without a game object name no result could be delivered, so the request is dropped
		// before any lookup.
		if(mGameObjectName == null || mGameObjectName.isEmpty())
		{
			if(Utile.isDebug())
			{
				Utile.LogWarn(TAG, "GetPacakgeTotalSize, gameObjectName is null or empty");
			}

			return;
		}

		try {

			// When packageName is null nothing is queried and no callback, not even an empty one,
			// is sent.
			if(packageName != null)
			{
				// getPackageSizeInfo is a hidden PackageManager method, found by reflection and
				// given an IPackageStatsObserver; if it is missing or the invoke throws, the outer
				// catch sends an empty string to OnReceivePkgSize.
				PackageManager pm = activity.getPackageManager();

				// 通过java的反射机制，调用pm的getPackageSizeInfo方法
				Method getPackageSizeInfo = pm.getClass().getMethod(
						"getPackageSizeInfo", String.class, IPackageStatsObserver.class);

				// 调用getPackageSizeInfo时，需要传入包名和一个Observer对象
				getPackageSizeInfo.invoke(pm, packageName, new IPackageStatsObserver.Stub() {

					@Override
					public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {

						try
						{
							// The result arrives later through the observer; each size is scaled
							// by 2^-20 to megabytes and rounded, then joined as
							// cache|data|code|externalCache|externalData|externalCode, e.g.
							// 12|340|85|0|6|0.
							long cacheSize = Math.round(((float)pStats.cacheSize) * 0.000000953674316F);
							long dataSize = Math.round(((float)pStats.dataSize) * 0.000000953674316F);
							long codeSize = Math.round(((float)pStats.codeSize) * 0.000000953674316F);
							long externalCacheSize = Math.round(((float)pStats.externalCacheSize) * 0.000000953674316F);
							long externalDataSize = Math.round(((float)pStats.externalDataSize) * 0.000000953674316F);
							long externalCodeSize = Math.round(((float)pStats.externalCodeSize) * 0.000000953674316F);

							String sizeStr = cacheSize + "|" + dataSize + "|" + codeSize + "|" + externalCacheSize + "|" + externalDataSize + "|" + externalCodeSize;

							UnityPlayer.UnitySendMessage(mGameObjectName, "OnReceivePkgSize", sizeStr);
						}
						catch(Throwable td)
						{
							// An error inside the callback still answers Unity with an empty
							// string, so the caller gets exactly one OnReceivePkgSize per
							// successful invoke.
							UnityPlayer.UnitySendMessage(mGameObjectName, "OnReceivePkgSize", "");

							if(Utile.isDebug())
							{
								Utile.LogError(TAG, "GetPacakgeTotalSize:onGetStatsCompleted,error" + td.toString());
							}
						}
					}
				});
			}

		}
		catch(Throwable td)
		{
			UnityPlayer.UnitySendMessage(mGameObjectName, "OnReceivePkgSize", "");

			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "GetPacakgeTotalSize,error" + td.toString());
			}
		}
	}

	public static boolean IsWIFIConnected()
	{
		return NetworkStateReceiver.isWIFIConnected();
	}

	public static boolean IsMobileConnected()
	{
		return NetworkStateReceiver.isMobileConnected();
	}

	public static boolean IsVPNConnected()
	{
		return NetworkStateReceiver.isVPNConnected();
	}

	/**
	 * Mirrors the callbacks added to NetworkStateReceiver so that UnRegister can remove the very
	 * same instance; an entry is identified by its game object and method name pair.
	 */
	private static List<NetworkStateChangedCallback> mNetworkStateChangedCallbackList = new ArrayList<NetworkStateChangedCallback>();
	public static void RegisterNetworkStateChangedCallback(Context context, String gameObjectName, String methodName) {

		if(gameObjectName == null || gameObjectName.isEmpty() || methodName == null || methodName.isEmpty())
		{
			return;
		}

		// Registering an existing pair again is a no-op, so a pair never has more than one
		// callback in the list or the receiver.
		boolean hasSame = false;
		for(int i=0; i<mNetworkStateChangedCallbackList.size(); i++)
		{
			NetworkStateChangedCallback callback = mNetworkStateChangedCallbackList.get(i);
			if(callback.GetGameObjectName().contentEquals(gameObjectName) && callback.GetMethodName().contentEquals(methodName))
			{
				hasSame = true;
				break;
			}
		}

		if(hasSame)
		{
			return;
		}

		NetworkStateChangedCallback callback = new NetworkStateChangedCallback(gameObjectName, methodName);
		mNetworkStateChangedCallbackList.add(callback);
		NetworkStateReceiver.AddListener(callback);
	}

	/**
	 * Removes the first entry with the same pair from both the local list and
	 * NetworkStateReceiver; an unknown pair or empty name does nothing.
	 */
	public static void UnRegisterNetworkStateChangedCallback(Context context, String gameObjectName, String methodName) {

		if(gameObjectName == null || gameObjectName.isEmpty() || methodName == null || methodName.isEmpty())
		{
			return;
		}

		NetworkStateChangedCallback callback = null;
		for(int i=0; i<mNetworkStateChangedCallbackList.size(); i++)
		{
			NetworkStateChangedCallback linstener = mNetworkStateChangedCallbackList.get(i);
			if(linstener.GetGameObjectName().contentEquals(gameObjectName) && linstener.GetMethodName().contentEquals(methodName))
			{
				callback = linstener;
				break;
			}
		}

		if(callback == null)
		{
			return;
		}

		mNetworkStateChangedCallbackList.remove(callback);
		NetworkStateReceiver.RemoveListener(callback);
	}

	/**
	 * Issues a GET to url on a new thread and sends the response body to the Unity callback.
	 * parametersJson may carry connectTimeout, a string in milliseconds used for both connect and
	 * read, and charsetName for decoding; a malformed JSON only skips these options. The callback
	 * is sent even on failure, with an empty or partial body.
	 */
	public static void HttpVerify(Context context, final String url, final String parametersJson, final String callbackGameObjectName, final String callbackMethodName) {

		if(url == null || url.isEmpty())
		{
			return;
		}

		Thread thread = new Thread() {
			@Override
			public void run() {

				HttpURLConnection connection = null;
				String charsetName = "";
				int connectTimeout = 0;
				String result = "";

				try
				{
					if(parametersJson != null && !parametersJson.isEmpty())
					{
						try
						{
							// Option parsing has its own catch, so bad JSON is logged and the
							// request still goes out with default timeouts and charset.
							Map<String, Object> map = Utils.jsonToMap(new JSONObject(parametersJson));
							if(map.containsKey("connectTimeout"))
							{
								String connectTimeoutStr = (String)map.get("connectTimeout");
								if(connectTimeoutStr != null && !connectTimeoutStr.isEmpty())
								{
									connectTimeout = Integer.parseInt(connectTimeoutStr);

									if(Utile.isDebug())
									{
										Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", parametersJson, connectTimeout: " + connectTimeout);
									}
								}
							}

							if(map.containsKey("charsetName"))
							{
								charsetName = (String)map.get("charsetName");
								if(charsetName != null && !charsetName.isEmpty())
								{
									if(Utile.isDebug())
									{
										Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", parametersJson, charsetName: " + charsetName);
									}
								}
							}
						}
						catch(Throwable td)
						{
							if(Utile.isDebug())
							{
								Utile.LogWarn(TAG, "HttpVerify, url: " + url + ", parametersJson Exception: " + td.toString());
							}
						}
					}

					URL mURL = new URL(url);
					connection = (HttpURLConnection) mURL.openConnection();
					// A timeout of 0 or less keeps the connection's defaults;
					// {"connectTimeout":"5000"} sets 5 seconds for both connect and read.
					if(connectTimeout > 0)
					{
						connection.setConnectTimeout(connectTimeout);
						connection.setReadTimeout(connectTimeout);
					}
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Content-type", "application/json");
					// With redirects off, a 3xx response is read as is instead of being followed
					// to its Location.
					connection.setInstanceFollowRedirects(false);
					connection.connect();
					// The response code is only logged; for a 4xx or 5xx response getInputStream
					// throws inside getHttpConnectionResult, which then returns an empty string.
					int responseCode = connection.getResponseCode();
					if(Utile.isDebug())
					{
						Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", responseCode: " + responseCode);
					}

					result = getHttpConnectionResult(connection, charsetName);
				}
				catch (Throwable td)
				{
					if(Utile.isDebug())
					{
						Utile.LogWarn(TAG, "HttpVerify, url: " + url + ", connection Exception: " + td.toString());
					}
				}

				// disconnect() runs after both success and failure, because it sits outside the
				// request's try.
				if (connection != null)
				{
					try {
						connection.disconnect();
					} catch (Throwable td) {
						if (Utile.isDebug()) {
							Utile.LogWarn(TAG, "HttpVerify, url: " + url + ", disconnect Exception: " + td.toString());
						}
					}
				}

				if(Utile.isDebug())
				{
					Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", result: " + result);
				}

				if(callbackGameObjectName != null && !callbackGameObjectName.isEmpty() && callbackMethodName != null && !callbackMethodName.isEmpty())
				{
					UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, result);
				}
			};
		};

		thread.setName(TAG+"-HttpVerify");
		thread.start();
	}

	/**
	 * Same flow as HttpVerify over HTTPS, with hostName also required and the default request
	 * method, GET, left unchanged. The Host header is set to hostName, and the custom verifier
	 * checks the server certificate against hostName instead of the URL's host, so url can name
	 * the server by IP while the certificate is still matched to hostName. A non-https URL fails
	 * the cast to HttpsURLConnection and produces an empty result.
	 */
	public static void HttpsVerify(Context context, final String url, final String hostName, final String parametersJson, final String callbackGameObjectName, final String callbackMethodName) {

		if(url == null || url.isEmpty() || hostName == null || hostName.isEmpty())
		{
			return;
		}

		Thread thread = new Thread() {
			@Override
			public void run() {

				HttpsURLConnection connection = null;
				String charsetName = "";
				int connectTimeout = 0;
				String result = "";

				try
				{
					if(parametersJson != null && !parametersJson.isEmpty())
					{
						try
						{
							Map<String, Object> map = Utils.jsonToMap(new JSONObject(parametersJson));
							if(map.containsKey("connectTimeout"))
							{
								String connectTimeoutStr = (String)map.get("connectTimeout");
								if(connectTimeoutStr != null && !connectTimeoutStr.isEmpty())
								{
									connectTimeout = Integer.parseInt(connectTimeoutStr);

									if(Utile.isDebug())
									{
										Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson, connectTimeout: " + connectTimeout);
									}
								}
							}

							if(map.containsKey("charsetName"))
							{
								charsetName = (String)map.get("charsetName");
								if(charsetName != null && !charsetName.isEmpty())
								{
									if(Utile.isDebug())
									{
										Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson, charsetName: " + charsetName);
									}
								}
							}
						}
						catch(Throwable td)
						{
							if(Utile.isDebug())
							{
								Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson Exception: " + td.toString());
							}
						}
					}

					URL mURL = new URL(url);
					connection = (HttpsURLConnection)mURL.openConnection();
					if(connectTimeout > 0)
					{
						connection.setConnectTimeout(connectTimeout);
						connection.setReadTimeout(connectTimeout);
					}
					connection.setRequestProperty("Host", hostName);
					connection.setHostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							// Delegates to the platform default verifier with hostName; the
							// hostname argument passed in by the connection is not used.
							HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
							boolean isVerify = hv.verify(hostName, session);
							if(Utile.isDebug())
							{
								Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", HostnameVerifier isVerify: " + isVerify);
							}
							return isVerify;
						}
					});
					connection.connect();
					int responseCode = connection.getResponseCode();
					if(Utile.isDebug())
					{
						Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", responseCode: " + responseCode);
					}

					result = getHttpConnectionResult(connection, charsetName);
				}
				catch (Throwable td)
				{
					if(Utile.isDebug())
					{
						Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", connection Exception: " + td.toString());
					}
				}

				if (connection != null)
				{
					try {
						connection.disconnect();
					} catch (Throwable td) {
						if (Utile.isDebug()) {
							Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", disconnect Exception: " + td.toString());
						}
					}
				}

				if(Utile.isDebug())
				{
					Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", result: " + result);
				}

				if(callbackGameObjectName != null && !callbackGameObjectName.isEmpty() && callbackMethodName != null && !callbackMethodName.isEmpty())
				{
					UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, result);
				}
			};
		};

		thread.setName(TAG+"-HttpsVerify");
		thread.start();
	}

	/**
	 * Reads the whole body as text, decoding with charsetName when given and the platform default
	 * otherwise. Each line gets \n, the last one included, so a\r\nb comes back as a\nb\n; a read
	 * error returns whatever was collected so far, possibly nothing.
	 */
	public static String getHttpConnectionResult(HttpURLConnection connection, String charsetName)
	{
		InputStream inputStream;
		StringBuffer strBuffer = new StringBuffer();
		//将返回的输入流转换成字符串
		try {
			inputStream = connection.getInputStream();

			InputStreamReader inputStreamReader;
			if(charsetName != null && !charsetName.isEmpty())
			{
				// An unknown charset name throws UnsupportedEncodingException here, which the
				// catch turns into an empty result.
				inputStreamReader = new InputStreamReader(inputStream, charsetName);
			}
			else
			{
				inputStreamReader = new InputStreamReader(inputStream);
			}

			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				strBuffer.append(line);
				strBuffer.append("\n");
			}
		}
		catch(Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogWarn(TAG, "getHttpConnectionResult, read buffer error: " + td.toString());
			}
		}

		return strBuffer.toString();
	}

	public static Uri GetFileUri(Activity activity, File file)
	{
		// The authority is the package name plus .fileprovider, which must match a FileProvider
		// declared in the manifest; getUriForFile throws IllegalArgumentException for a file
		// outside that provider's configured paths.
		return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
	}

	public static float GetDeviceTemperature(Activity activity) {
		// Reports the battery temperature from GetBatteryTemp, not a CPU reading.
		return GetBatteryTemp(activity);
	}

	//直接读取温度传感器文件获取cpu温度
	public static float GetCpuTempByReadTempFile() {
		// Lists thermal_zone<N> entries, then reads thermal_zone0 up to thermal_zone(count-1) in
		// order and stops at the first whose type exactly matches an entry of CPUTypeTemplate. A
		// missing zone file ends the whole scan through the FileNotFoundException catch, and -1 is
		// returned when nothing matched or reading failed.
		FileReader fileReaderTemp = null;
		BufferedReader bufferedReaderTemp = null;
		float result = -1;
		String type = null;
		String temp = null;
		long temperatureBig = 0;

		try {

			//找到所有温度传感器文件
			File dir = new File("/sys/class/thermal/");
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (Pattern.matches("thermal_zone[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}
			});
			// Zones are addressed by index rather than by the listed names, so this expects them
			// numbered from 0 without gaps.
			int zoneSize = files.length;
			for (int i = 0; i < zoneSize; i++) {
				fileReaderTemp = new FileReader("/sys/class/thermal/thermal_zone" + i + "/type");
				bufferedReaderTemp = new BufferedReader(fileReaderTemp);
				String tempString = bufferedReaderTemp.readLine();
				if (tempString != null)
					type = tempString;

				boolean nextZone = false;
				for (int j = 0; j < CPUTypeTemplate.length; j++) {
					if (type.equals(CPUTypeTemplate[j])) {
						fileReaderTemp = new FileReader("/sys/class/thermal/thermal_zone" + i + "/temp");
						bufferedReaderTemp = new BufferedReader(fileReaderTemp);
						String temTempString = bufferedReaderTemp.readLine();
						if (temTempString != null) {
							temp = temTempString;
							temperatureBig = Long.parseLong(temp);

							// Values above 150 are taken as millidegrees and divided by 1000
							// (45000 gives 45.0), smaller ones as whole degrees (42 gives 42.0). A
							// negative reading leaves result at -1, and the scan still ends
							// because a matching zone was found.
							if (temperatureBig >= 0) {
								if (temperatureBig > 150)
									result = 1000;
								else
									result = 1;
								result = (float) temperatureBig / result;
							}

							nextZone = true;
							break;
						}
					}
				}
				if (nextZone)
					break;
				bufferedReaderTemp.close();
			}
		} catch (FileNotFoundException e) {
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "GetCpuTempByReadTempFile, FileNotFoundException " + e);
			}
		} catch (Exception e) {
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "GetCpuTempByReadTempFile, Exception " + e);
			}
		}
		return result;
	}
	/**
	 * Compared exactly and case-sensitively with each zone's type; the order here does not decide
	 * the winner, the zone order does.
	 */
	static String[] CPUTypeTemplate = {"mtktscpu", "tsens_tz_sensor", "exynos", "cluster0"};

	public static float GetCpuTempByReadTempFile2()
	{
		return CPUTemperatureUtil.getTemperature();
	}

	public static float GetBatteryTemp(Activity activity)
	{
		try
		{
			if(mBatteryChangedIntentFilter == null)
			{
				mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			}
			// Uses the sticky broadcast the same way as GetBatteryLevel; if there is none,
			// getIntExtra throws and -1 is returned.
			Intent batteryChangedIntent = activity.registerReceiver(null, mBatteryChangedIntentFilter);
			int batteryTemp = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			// EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 352 becomes 35.2; a broadcast
			// lacking the extra gives 0.0.
			float temperature = ((float)batteryTemp) / 10F;
			return temperature;
		}
		catch(Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogWarn(TAG, "GetBatteryTemp, Exception: " + td.toString());
			}
		}

		return -1;
	}

	@SuppressLint("NewApi")
	public static boolean GetNotificationStatus(Activity activity)
	{
		// Returns false both when notifications are disabled and when the query throws an
		// Exception.
		boolean enable = false;

		try
		{
			NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
			enable = notificationManager.areNotificationsEnabled();
		}
		catch(Exception e)
		{
			if(Utile.isDebug())
			{
				Utile.LogWarn(TAG, "CheckNotification, Exception: " + e.toString());
			}
		}

		return enable;
	}

	/**
	 * Collects Utile's dump text into a StringBuilder; on error whatever was appended before the
	 * throw is still returned, and the two methods below follow the same pattern.
	 */
	public static String DumpDeviceMemoryInfo(Activity activity)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			ActivityManager activityManager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
			Utile.DumpDeviceMemoryInfo(activityManager, sb);
		}catch(Throwable td){}

		return sb.toString();
	}

	public static String DumpRuntimeMemoryInfo(Activity activity)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			ActivityManager activityManager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
			Utile.DumpRuntimeMemoryInfo(activityManager, sb);
		}catch(Throwable td){}

		return sb.toString();
	}

	public static String DumpProcessMemoryInfo(Activity activity)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			ActivityManager activityManager = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
			Utile.DumpProcessMemoryInfo(activity, activityManager, sb);
		}catch(Throwable td){}

		return sb.toString();
	}
	/**
	 * Sticky cache: once a cutout is found it stays true for the life of the process, while a
	 * false result is recomputed on every call.
	 */
	private static boolean mHasDisplayCutoutAndroidP = false;
	/**
	 * Reports whether the window has a display cutout on API 28 or later. Window insets are read
	 * on the UI thread, so the check is posted to the decor view and the calling thread waits on a
	 * one-count latch until it has run. The caller therefore must not be the UI thread itself,
	 * because await() would wait for a runnable that could only run after this method returns.
	 */
	public static boolean GetDisplayCutoutAndroidP(Activity activity)
	{
		if(mHasDisplayCutoutAndroidP) {
			return true;
		}

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

				final View decorView = activity.getWindow().getDecorView();
				if (decorView != null) {
					final CountDownLatch latch = new CountDownLatch(1);
					decorView.post(new Runnable() {
						@Override
						public void run() {

							try {
								// getRootWindowInsets returns null until the view is attached,
								// which leaves the flag false for this call.
								WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
								if (rootWindowInsets != null) {
									DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
									if (displayCutout != null) {
										List<Rect> rects = displayCutout.getBoundingRects();
										if (rects != null && rects.size() > 0) {
											// Written on the UI thread and read after await(); the
											// countDown/await pairing makes this write visible to
											// the waiting thread.
											mHasDisplayCutoutAndroidP = true;
										}
									}
								}
							} catch (Throwable td) {
								td.printStackTrace();
							} finally {
								// countDown sits in finally so the waiting caller is released even
								// when reading the insets throws.
								latch.countDown();
							}

						}
					});

					latch.await();
				}

				return mHasDisplayCutoutAndroidP;
			} else {
				return false;
			}
		}
		catch(Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogWarn(TAG, "AndroidUtil,GetDisplayCutoutAndroidP Exception = " + td);
			}
		}

		return  false;
	}

	public static void webviewSetPath(final Context context)
	{
		// On API 28 or later, a process other than the main one, i.e. one whose name differs from
		// the package name, gets its own WebView data directory suffix, since WebView cannot share
		// one data directory across processes.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
		{
			String processName = getProcessName(context);
			if(!context.getPackageName().equals(processName))
			{
				try
				{
					// setDataDirectorySuffix must run before any WebView is created in this
					// process; called later, it throws IllegalStateException, which is caught and
					// logged.
					WebView.setDataDirectorySuffix(processName);
				}
				catch(Exception ex)
				{
					if(Utile.isDebug())
					{
						Utile.LogError(TAG, "webviewSetPath, Exception : " + ex.toString());
					}
				}
			}
		}
	}

	public static String getProcessName(Context cxt) {
		if(cxt == null)
			return null;

		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		// Finds this process's entry in getRunningAppProcesses by pid; null comes back when the
		// context is null or no entry matches.
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == android.os.Process.myPid()) {
				return procInfo.processName;
			}
		}
		return null;
	}

	//android原生壁纸
	public static boolean SetLiveWallpaper(Activity activity, String videoPath)
	{
		if(Utile.isDebug())
		{
			Utile.LogDebug(TAG, "SetLiveWallpaper, activity: " + activity + "    videoPath:" + videoPath);
		}
		try
		{
			// Names MyVideoWallpaperService inside this app's own package as the live wallpaper
			// component that the system picker preselects.
			ComponentName componentName = new ComponentName(activity.getPackageName(), MyVideoWallpaperService.class.getName());
			Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);

			// The path is stored both in the private preferences file under key path and directly
			// on MyVideoWallpaperService; apply() writes asynchronously, so the file may lag
			// briefly behind the static value.
			SharedPreferences sharePref = activity.getSharedPreferences("__Muf_Live_Wallpaper__", Context.MODE_PRIVATE);
			sharePref.edit().putString("path", videoPath).apply();
			MyVideoWallpaperService.setVideoPath(videoPath);

			activity.startActivity(intent);
			// true only means the picker was launched, not that the user applied the wallpaper.
			return true;
		}
		catch(Throwable throwable)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "SetLiveWallpaper, Throwable: " + throwable.toString());
			}
		}

		return false;
	}

	public static int getThermalStatus(Context context) {
		final String kThermalServiceString = "thermal";
		int status = 0;  // Default thermal status.
		try {
			// Reads the thermal status by reflection through android.os.ThermalService on API 29
			// or later; 0 is returned below that level, when the service or method is unavailable,
			// or on any error.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Object thermalSvc = context.getSystemService(kThermalServiceString);
				if (thermalSvc != null) {
					// Call ThermalService.getCurrentThermalStatus() via reflection.
					Class<?> thermal_service_class = Class.forName("android.os.ThermalService");
					Method get_current_status_method = thermal_service_class.getMethod("getCurrentThermalStatus");
					Object result = get_current_status_method.invoke(thermalSvc);
					if (result != null) {
						// The invoked method returns a boxed value, so the cast unboxes it; a
						// non-Integer result throws ClassCastException and is caught, keeping 0.
						status = (Integer)result;
					}
				}
			}
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "getThermalStatus, Exception: " + e.toString());
			}
		}

		return status;
	}

	public static String ReadAssetsContent(Activity activity, String fileName)
	{
		String content = null;

		try
		{
			InputStream inputStream = activity.getAssets().open(fileName);  //打开指定文件输入流
			// Sizes the buffer from available(), reads once and decodes with the platform default
			// charset; null is returned if the asset cannot be opened or read, and in debug the
			// whole content is logged.
			int length = inputStream.available();   //获取字节长度
			byte [] buffer = new byte[length];  //建立字节缓冲区
			inputStream.read(buffer);
			inputStream.close();
			content = new String(buffer);

			if(Utile.isDebug())
			{
				Utile.LogDebug(TAG, "ReadAssetsContent: " + content);
			}
		}
		catch(Throwable td)
		{
			if(Utile.isDebug())
			{
				Utile.LogDebug(TAG, "ReadAssetsContent, Throwable: " + td.toString());
			}
		}

		return content;
	}

	public static String GetAllTask(Activity activity, boolean isNeedKill)
	{
		return "";
	}

	public static String GetTelephonyDeviceID(Activity activity)
	{
		return "";
	}

	public static String GetMacAddress(Activity activity)
	{
		return "";
	}
}
