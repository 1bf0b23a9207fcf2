/*
 * Finds a writable storage directory for the app, caches it, and builds the asset and mini-patch
 * paths beneath it. GetPersistentDataPath tries three places in order: the path saved in the
 * DeviceSettings shared preferences, then external app storage, then internal app storage. The
 * result is kept in a static field and, when it came from a fallback, saved back to preferences.
 * The mini-patch helpers read a JSON config in the mini_patch folder. When that config names a
 * mini_patch_version, GetFinalPersistentAssetsDataPath returns the versioned folder instead of the
 * plain assets folder. ActivityInstanceManager must supply a current activity before the first
 * path lookup.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.weltara.sdk.Utile;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class DeviceEnvironment
{
    private static String TAG = "MobaGame-DeviceEnvironment";

    /**
     * An empty string means the path is not resolved yet; once set, GetPersistentDataPath returns
     * it without touching storage or preferences.
     */
    private static String mPersistentDataPath = "";
	
	public static native int NativeGetCPUArchitecture();
	public static native int NativeGetIL2CPPVersion();

	public static boolean checkSDCardStatus()
	{
		//将数据存储在外部存储器，则使用下面的存储空间
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Probes a directory by creating and then deleting a fixed-name file in it. A null or empty
	 * path returns false, and so does any exception from the file operations.
	 */
	public static boolean IsPathWriteable(String path)
	{
		try
		{	
			if(path != null && !path.isEmpty() )
			{
				File testFile = new File(path, "____x_y_z____");
				if (testFile.exists())
				{
					// Removes a probe file left over from an earlier run so createNewFile starts
					// from a clean state.
					testFile.delete();
				}
				testFile.createNewFile();
				testFile.delete();
				return true;
			}
		}
		catch(Throwable e)
		{
            if (Utile.isDebug()) Utile.LogError("Native", e.toString());
		}

		return false;
	}
	/**
	 * Writes only when prefs, key and value are all non-null and non-empty. If preferences could
	 * not be opened, saving is silently skipped.
	 */
	private static void SavePersistentDataPathToSharedPreferences(SharedPreferences prefs, String key, String value)
	{
		try
		{
			if(prefs != null &&  key != null && value != null && !key.isEmpty() && !value.isEmpty() ){
				prefs.edit().putString(key, value).apply();
			}
		}
		catch(Throwable e)
		{
            if (Utile.isDebug()) Utile.LogError("Native", e.toString());
		}		
	}
	public static String GetPersistentDataPath()
	{
		if (!mPersistentDataPath.isEmpty())
		{
			return mPersistentDataPath;
		}

		
		// Declared outside the try so the external and internal fallbacks can still save into it;
		// it stays null if getSharedPreferences threw.
		SharedPreferences prefs = null;

		try
		{
			prefs = ActivityInstanceManager.GetCurrentActivity().getSharedPreferences("DeviceSettings",Context.MODE_PRIVATE);
			final String prefs_key = "__x__PersistPath_x__KEY__";
			String persistent_path = prefs.getString(prefs_key,"");
			// A saved path is rejected when it is empty or no longer passes the write probe, and
			// the lookup falls through to external storage.
			if(persistent_path.isEmpty() || !IsPathWriteable(persistent_path))
			{
				//路径无法写入
			}
			else
			{
				//已经保存过路径
				mPersistentDataPath = persistent_path;
				return persistent_path;
			}
		}
		catch(Throwable e)
		{
            if (Utile.isDebug()) Utile.LogError("Native", e.toString());
		}

		// 尝试外置存储
		try
		{
			// If getExternalFilesDir returns null, the NullPointerException is caught below and
			// the lookup falls through to internal storage.
			String external_path = ActivityInstanceManager.GetCurrentActivity().getExternalFilesDir("").getAbsolutePath();
			if(!external_path.isEmpty() && IsPathWriteable(external_path))
			{
				mPersistentDataPath = external_path;
				SavePersistentDataPathToSharedPreferences(prefs, "__x__PersistPath_x__KEY__", mPersistentDataPath);
				return mPersistentDataPath;
			}
			else
			{
				//外置存储无法写入
			}
		}
		catch(Throwable e)
		{
            if (Utile.isDebug()) Utile.LogError("Native", e.toString());
		}

		//尝试内置存储
		mPersistentDataPath = ActivityInstanceManager.GetCurrentActivity().getFilesDir().getAbsolutePath();
		SavePersistentDataPathToSharedPreferences(prefs, "__x__PersistPath_x__KEY__", mPersistentDataPath);
		return mPersistentDataPath;
	}

	public static String GetPersistentAssetsDataPath()
	{
        // For example, a persistent path ".../files" gives ".../files/dragon2019/assets/".
        return GetPersistentDataPath() + "/dragon2019/assets/";
	}

	public static String GetPersistentMiniPatchAssetsDataPath()
	{
        return GetPersistentDataPath() + "/dragon2019/mini_patch/";
	}
	public static String GetPersistentMiniPatchAssetsDataPathWithVersion(String mini_patch_version)
	{
        // For example, version "12" gives ".../dragon2019/mini_patch/12/".
        return GetPersistentMiniPatchAssetsDataPath() + mini_patch_version + "/";
	}

	private static boolean IsFileExists(String filePath)
	{
		try	
		{
			File file = new File(filePath);
			if(!file.exists())
			{
                if (Utile.isDebug()) Utile.LogError("Check File Failed: " + filePath);
				return false;
			}
		}
		catch(Throwable e)
		{
            if (Utile.isDebug()) Utile.LogError(TAG, "7:" + e.toString());
			return false;
		}

        if (Utile.isDebug()) Utile.LogDebug("File IS OK " + filePath);
		return true;
	}

    /**
     * Returns null only when the file is missing. Otherwise it reads the file in 1024-byte chunks
     * into a String. If reading fails, it returns whatever text was read so far, which may be
     * empty.
     */
    public static String readJsonFile(String filePath) {
		if( !IsFileExists(filePath)){

			return null;
		}
        StringBuilder stringBuilder = new StringBuilder();
		try {
			FileInputStream fileInputStream = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = fileInputStream.read(buffer)) != -1) {
				String str = new String(buffer, 0, len);
				stringBuilder.append(str);
			}
			fileInputStream.close();
		} catch (Exception e) {
            Utile.LogError(TAG, "readJsonFile: Exception" + e.toString());
		}
        return stringBuilder.toString();
    }

	/**
	 * Returns null when the config file is missing, empty or unparsable, or when it has no
	 * mini_patch_version key.
	 */
	public static String getMiniPatchVersion(){
		String json_str = readJsonFile(GetMiniPatchSOConfigPath());
		if( json_str == null || json_str.isEmpty()){
			return null;
		}
		String mini_patch_version = null;
		try{
			JSONObject obj = new JSONObject(json_str);
			if(obj.has("mini_patch_version")){

				mini_patch_version = obj.getString("mini_patch_version");
			}

		}catch (Exception e) {
            Utile.LogError(TAG, "getMiniPatchVersion: Exception" + e.toString());
		}

        return mini_patch_version;
    }
	/**
	 * Checks only that the config file exists, not whether it parses or names a version.
	 */
	public static boolean IsMiniPatchEnable()
	{
		String mini_patch_so_path = GetMiniPatchSOConfigPath();
		if( !IsFileExists(mini_patch_so_path)){
			return false;
		}

        return true;
    }
	public static String GetMiniPatchSOConfigPath()
	{
        return GetPersistentMiniPatchAssetsDataPath() + "mini_patch_code.json";
    }


	/**
	 * Without a usable version it falls back to the plain assets folder; otherwise it returns the
	 * versioned mini-patch folder.
	 */
	public static String GetFinalPersistentAssetsDataPath()
	{
		String mini_patch_version = getMiniPatchVersion();
		if( mini_patch_version == null || mini_patch_version.isEmpty()){
			String data_path = GetPersistentAssetsDataPath();
			if (Utile.isDebug()) Utile.LogDebug("Failed to get miniPatchVersion,fallback to data_path");
			return data_path;
		}

		if (Utile.isDebug()) Utile.LogDebug("miniPatchVersion: " + mini_patch_version);

		String mini_patch_data_path = GetPersistentMiniPatchAssetsDataPathWithVersion(mini_patch_version);
		if (Utile.isDebug()) Utile.LogDebug( "mini_patch_data_path: " + mini_patch_data_path);
        return mini_patch_data_path;
	}
}
