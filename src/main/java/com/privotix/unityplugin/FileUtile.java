/*
 * Wraps a static AssetManager, set through SetAssetManager, to read, probe and unzip assets.
 * UnzipResToFolder shows a spinner dialog and extracts a zip asset into a folder on a background
 * thread. When the thread ends, it posts to a main-looper Handler that dismisses the dialog and
 * messages a Unity GameObject. SetAssetManager must be called first; without it, the asset helpers
 * return false or null, or do nothing.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtile
{
	private static final String TAG = "MobaGame-FileUtile";
	
	/**
	 * Shared by every static helper; it is null until SetAssetManager runs.
	 */
	private static AssetManager mAssetManager = null;
		
	private static ProgressDialog mProgressDialog = null;
	private static Handler mHandler = null;
	
	public FileUtile()
	{
	}
	
	public static void UnzipResToFolder(
		Activity mainActivity,
		final String filePath,
		final String desFolder,
		final String UnityGameObjectName,
		final String UnityFunctionName
	) {
		// Reuses the dialog if an earlier unzip has not dismissed it yet, so only one dialog is
		// shown.
		if(mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(mainActivity); 
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true); 
			mProgressDialog.show();	
		}

		// Replaced on every call. handleMessage ignores msg.what, so success (0) and the failure
		// codes 1, 2 and 3 all dismiss the dialog and send Unity the same empty message.
		mHandler = new Handler(mainActivity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				
				//Unity side
				UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, "");
			}
		};

		Thread zipThread = new Thread() {
			// Captures the handler at thread creation, so a later call that replaces
			// FileUtile.mHandler does not redirect this thread's result.
			private final Handler mHandler = FileUtile.mHandler;

			@Override 
			public void run() {
				try {
					// A failure to lower the priority is ignored, and extraction continues.
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Throwable ex) {
				}
				
				if (mAssetManager == null) {
					Log.e("Native", "mAssetManager is nil");
					mHandler.sendEmptyMessage(1);
					return;
				}
				
				try {
					InputStream inputStream = mAssetManager.open(filePath);
					if (inputStream == null) {
						Log.e("Native", "Cant open " + filePath);
						mHandler.sendEmptyMessage(2);
						return;
					}

					BufferedInputStream bInputStream = new BufferedInputStream(inputStream);
					ZipInputStream zipStream = new ZipInputStream(bInputStream);
					ZipEntry zEntry = null;

					byte[] buffer = new byte[4096];
					int count;
					while ((zEntry = zipStream.getNextEntry()) != null) {
						String zName = zEntry.getName();
						// The entry name is joined onto desFolder; for example, "/x" and "a/b.txt"
						// give "/x/a/b.txt".
						String zDestFile = desFolder + File.separator + zName;

						File zFile = new File(zDestFile);
						// Directory entries end in "/" and only create the folder.
						if (zName.endsWith("/")) {
							zFile.mkdirs();
							continue;
						}

						// Parent folders are created here because a zip can list files without
						// listing their directories.
						File fParent = zFile.getParentFile();
						if (fParent != null) {
							fParent.mkdirs();
						}

						FileOutputStream fOutputStream = new FileOutputStream(zFile);

						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// loop copies exactly one entry.
						while ((count = zipStream.read(buffer)) != -1) {
							fOutputStream.write(buffer, 0, count);
						}

						fOutputStream.flush();
						fOutputStream.close();
					}

					bInputStream.close();
					zipStream.closeEntry();
					zipStream.close();

					mHandler.sendEmptyMessage(0);
				} catch (Throwable e) {
					Log.v("AssetsHandler.unZip EX", e.toString());
					mHandler.sendEmptyMessage(3);
				}
			}
		};

		zipThread.start();
	}
	
	public static void SetAssetManager(AssetManager assetMgr)
	{
		mAssetManager = assetMgr;
	}

	/**
	 * Returns true only when the asset opens and available() is above zero, so an empty asset
	 * reports false. Exceptions from open are swallowed, which leaves the stream null and the
	 * result false.
	 */
	public static boolean IsFileExist(String filePath)
	{
		if (mAssetManager == null) return false;
		
		InputStream inputStream = null;
		int n = 0;
		try
		{
			inputStream = mAssetManager.open(filePath);
			if (inputStream == null)
			{
				return false;
			}
		}
		catch (Throwable e)
		{
			
		}
		
		if (inputStream != null)
		{
			try
			{
				n = inputStream.available();
			}
			catch (Throwable e)
			{
				n = 0;
                if (Utile.isDebug()) Utile.LogError(TAG, "IsFileExist, available Throwable: " + e.toString());
			}	
			
			try
			{
				inputStream.close();
			}
			catch (Throwable e)
			{
                if (Utile.isDebug()) Utile.LogError(TAG, "IsFileExist, close Throwable: " + e.toString());
			}
		}
		
		return (n > 0);
	}
	
	public static void ListAllFiles(String folder)
	{
		if (mAssetManager == null) return;
		
		try
		{
        	mAssetManager.list(folder);
		}
		catch (Throwable e)
		{
            if (Utile.isDebug()) Utile.LogError(TAG, "ListAllFiles, Throwable: " + e.toString());
		}
	}
	
	/**
	 * Returns null when there is no asset manager, the asset cannot be opened, or available() is
	 * zero. Otherwise the buffer is sized from available() and filled with a single read.
	 */
	public static byte[] ReadFile(String filePath)
	{
		if (mAssetManager == null) return null;
		
		byte[] bufter = null;
		
		InputStream inputStream = null;
		int n = 0;
		try
		{
			inputStream = mAssetManager.open(filePath);
			if (inputStream == null)
			{
				return null;
			}
		}
		catch (Throwable e)
		{
			
		}
		
		if (inputStream != null)
		{
			try
			{
				n = inputStream.available();
			}
			catch (Throwable e)
			{
				n = 0;
                if (Utile.isDebug()) Utile.LogError(TAG, "ReadFile, available Throwable: " + e.toString());
			}		
			
				
			if (n > 0)
			{
				try
				{
					bufter = new byte[n];
                    inputStream.read(bufter);
				}
				catch (Throwable e)
				{
                    if (Utile.isDebug()) Utile.LogError(TAG, "ReadFile, read Throwable: " + e.toString());
				}
			}		
			
			try
			{
                inputStream.close();
			}
			catch (Throwable e)
			{
                if (Utile.isDebug()) Utile.LogError(TAG, "ReadFile, close Throwable: " + e.toString());
			}
		}
		
		return bufter;
	}

	/**
	 * Delegates to DirectoryUtil.DeleteDirectory; any exception is logged in debug builds and
	 * swallowed.
	 */
	public static void DeleteFolder(String folder)
	{
		try
		{
			File f = new File(folder);

			DirectoryUtil.DeleteDirectory(f);
		}
		catch (Throwable e)
		{
            if (Utile.isDebug()) Utile.LogError(TAG, "DeleteFolder, Throwable: " + e.toString());
		}
	}
}
