package com.privotix.unityplugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.weltara.sdk.Utile;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class AddtionDexLoader
{
	private static final String TAG = "MobaGame-AddtionDexLoader";
	private static final boolean mConfigUseNewMechanism = true;

	// 黑科技
	public static void Load(Context context, String baseName)
	{
		if(Utile.isDebug())
		{
			String threadId = String.valueOf(Thread.currentThread().getId());
			Utile.LogDebug(TAG, "Load, context: " + context + ", threadId: " + threadId + ", apkName: " + baseName);
		}

		try
		{
			ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
			InputStream apkInputStream = null;
			try
			{
				// Without the asset, Load returns at once and leaves class loading untouched.
				apkInputStream = context.getApplicationContext().getAssets().open(baseName);
			}
			catch (Throwable t)
			{
				//如果apk没有放在assets, 就不进行此逻辑
				return;
			}

			//apk内部版本号
			String baseApkVersion = "";
			try 
			{
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				// The installed package's versionName serves as the version marker for the
				// extracted apk.
				baseApkVersion = info.versionName;
				if(Utile.isDebug())
					Utile.LogDebug(TAG, "Load, outputApkVersion: " + baseApkVersion);
			}
			catch(Throwable t)
			{
				if(Utile.isDebug())
					Utile.LogWarn(TAG, "Load, versionName Throwable: " + t.toString());
			}

			boolean updateDexFileByBase64 = false;
			boolean updateDexFileByBaseFileMD5 = false;
			String baseApkFileMD5 = "";
			InputStream baseApkMD5InputStream = null;
			try 
			{
				baseApkMD5InputStream = context.getApplicationContext().getAssets().open(baseName + ".md5");
				BufferedReader bufferedReader = null;
				try
				{
					bufferedReader = new BufferedReader(new InputStreamReader(baseApkMD5InputStream));
					String tempString = null;
					while ((tempString = bufferedReader.readLine()) != null)
					{
						// Only lines of exactly 32 characters count as an md5. If several match,
						// the last one wins, lowercased.
						if(tempString.length() == 32)
						{
							updateDexFileByBaseFileMD5 = true;
							baseApkFileMD5 = tempString.toLowerCase();

							if(Utile.isDebug())
								Utile.LogDebug(TAG, "Load, outputApkFileMD5: " + baseApkFileMD5);
						}
					}
				}
				catch (Throwable t)
				{
					if(Utile.isDebug())
						Utile.LogWarn(TAG, "Load, read md5 file Throwable: " + t.toString());
				}
				finally
				{
					if(bufferedReader != null)
					{
						try 
						{
							bufferedReader.close();
						}
						catch (Throwable t) 
						{
							if(Utile.isDebug())
								Utile.LogWarn(TAG, "Load, close md5 file BufferedReader Throwable: " + t.toString());
						}
					}
				}
			}
			catch(Throwable t)
			{
				if(Utile.isDebug())
					Utile.LogWarn(TAG, "Load, open md5 file Throwable: " + t.toString());
			}
			finally
			{
				if (baseApkMD5InputStream != null)
				{
					try
					{
						baseApkMD5InputStream.close();
					}
					catch(Throwable t)
					{
						if(Utile.isDebug())
							Utile.LogWarn(TAG, "Load, close md5 file Throwable: " + t.toString());
					}
				}
			}

			// The copy lives in the data directory under the same name as the asset.
			File baseApk = new File(applicationInfo.dataDir, baseName);
			String lastBaseApkFileMD5 = "";
			try
			{
				if (!baseApk.exists())
				{
					updateDexFileByBase64 = true;
				}
				else
				{
					boolean checkApkSize = false;
					boolean checkApkVersion = false;
					// With a valid asset md5 and a stored one, a mismatch forces a recopy and a
					// match keeps the file. With no stored md5, or no valid asset md5, the size
					// check decides instead.
					if(updateDexFileByBaseFileMD5 && baseApkFileMD5 != null && baseApkFileMD5.length() == 32)
					{
						lastBaseApkFileMD5 = Utile.readFromFile(context, "lastOutputApkFileMD5");
						if(Utile.isDebug())
							Utile.LogDebug(TAG, "Load, lastOutputApkFileMD5: " + lastBaseApkFileMD5);

						if(lastBaseApkFileMD5 != null && !lastBaseApkFileMD5.isEmpty())
						{
							if(!lastBaseApkFileMD5.toLowerCase().contentEquals(baseApkFileMD5.toLowerCase()))
							{
								updateDexFileByBase64 = true;
							}
						}
						else
						{
							updateDexFileByBase64 = true;
							checkApkSize = true;
							checkApkVersion = true;
						}
					}
					else
					{
						updateDexFileByBase64 = true;
						checkApkSize = true;
						checkApkVersion = true;
					}
					if(checkApkSize)
					{
						//检查一下apk大小
						try
						{
							long oldLen = baseApk.length();
							// available() is read before any bytes are consumed, so it is compared
							// with the on-disk length. Equal sizes keep the existing file.
							// Clearing checkApkVersion means the version check runs only if this
							// block throws.
							long newLen = apkInputStream.available();
							if(Utile.isDebug())
								Utile.LogDebug(TAG, "Load, apk file old size: " + oldLen + ", new size: " + newLen);
							checkApkVersion = false;
							if(oldLen == newLen)
							{
								updateDexFileByBase64 = false;
							}
						}
						catch(Throwable t)
						{
							if(Utile.isDebug())
								Utile.LogWarn(TAG, "Load, apk file available Throwable: " + t.toString());
						}
					}
					// Compares the installed package's versionName with the one stored at the last
					// copy. A match keeps the existing file.
					if(checkApkVersion && baseApkVersion != null && !baseApkVersion.isEmpty())
					{
						//检查一下apk版本号
						String lastBaseApkVersion=Utile.readFromFile(context, "lastOutputApkVersion");
						if(Utile.isDebug())
							Utile.LogDebug(TAG, "Load, lastOutputApkVersion: " + lastBaseApkVersion);
						if(lastBaseApkVersion != null && !lastBaseApkVersion.isEmpty() 
							&& lastBaseApkVersion.contentEquals(baseApkVersion))
						{
							updateDexFileByBase64 = false;
						}
					}
				}
			}
			catch(Throwable t)
			{
				// Any failure while deciding forces a fresh copy.
				updateDexFileByBase64 = true;
				if(Utile.isDebug())
					Utile.LogWarn(TAG, "Load, 1, exists outputApkFile Throwable: " + t.toString());
			}

			File optDir = new File(applicationInfo.dataDir, "opt");

			if (updateDexFileByBase64)
			{
				if(Utile.isDebug())
					Utile.LogDebug(TAG, "Load, use outputApkFile, try to delete...");

				try
				{
					if (baseApk.exists())
					{
						if(baseApk.delete())
						{
							if(Utile.isDebug())
								Utile.LogDebug(TAG, "Load, delete outputApkFile");
						}
						else
						{
							if(Utile.isDebug())
							{
								Utile.LogError(TAG, "Load, can't delete outputApkFile");
								Utile.toastMakeText(context, "Load, can't delete outputApkFile");
							}
						}
					}
				}
				catch(Throwable t)
				{
					if(Utile.isDebug())
					{
						Utile.LogError(TAG, "Load, delete outputApkFile Throwable: " + t.toString());
						Utile.toastMakeText(context, "Load, delete outputApkFile Throwable: " + t.toString());
					}
				}

				if (apkInputStream != null)
				{
					FileOutputStream apkFileOutputStream = null;
					try
					{
						baseApk = new File(applicationInfo.dataDir, baseName);
						apkFileOutputStream = new FileOutputStream(baseApk);
						byte[] buffer = new byte[8192];
						int bytesRead;
						long st = 0;
						if(Utile.isDebug())
							st = System.currentTimeMillis();
						if(Utile.isDebug())
							Utile.LogDebug(TAG, "Load, copy apk file beign time: " + st);
						while ((bytesRead = apkInputStream.read(buffer)) != -1)
						{
							apkFileOutputStream.write(buffer, 0, bytesRead);
						}
						apkFileOutputStream.flush();
						long et = 0;
						if(Utile.isDebug())
							et = System.currentTimeMillis();
						if(Utile.isDebug())
							Utile.LogDebug(TAG, "Load, copy apk file delta time: " + (et - st) + " ms");

						// Markers are written only after the whole copy is flushed, so a copy that
						// throws part-way does not record the new version or md5.
						if(baseApkVersion != null && !baseApkVersion.isEmpty())
							Utile.writeToFile(context, "lastOutputApkVersion", baseApkVersion);

						if(updateDexFileByBaseFileMD5 && baseApkFileMD5 != null && baseApkFileMD5.length() == 32)
							Utile.writeToFile(context, "lastOutputApkFileMD5", baseApkFileMD5);

						if(Utile.isDebug())
							Utile.LogDebug(TAG, "Load, outputApkVersion: " + baseApkVersion
								+ ", outputApkFileMD5: " + baseApkFileMD5
								+ ", outputApkFile: " + baseApk.getAbsolutePath());

						try
						{
							// The optimized-output directory is removed after a fresh copy so
							// output from the previous apk is not reused.
							if (optDir.exists())
							{
								FileUtile.DeleteFolder(optDir.getAbsolutePath());
								if(!optDir.exists())
								{
									if(Utile.isDebug())
										Utile.LogDebug(TAG, "Load, delete opt dir");
								}
								else
								{
									if(Utile.isDebug())
									{
										Utile.LogError(TAG, "Load, can't delete opt dir");
										Utile.toastMakeText(context, "Load, can't delete opt dir");
									}
								}
							}
						}
						catch(Throwable t)
						{
							if(Utile.isDebug())
							{
								Utile.LogError(TAG, "Load, delete opt dir Throwable: " + t.toString());
								Utile.toastMakeText(context, "Load, delete opt dir Throwable: " + t.toString());
							}
						}
					}
					catch(Throwable t)
					{
						if(Utile.isDebug())
						{
							Utile.LogError(TAG, "Load, outputApkFile Throwable: " + t.toString());
							Utile.toastMakeText(context, "Load, outputApkFile Throwable: " + t.toString());
						}
					}
					finally
					{
						if(apkFileOutputStream != null)
						{
							try
							{
								apkFileOutputStream.close();
							}
							catch(Throwable t)
							{
								if(Utile.isDebug())
									Utile.LogWarn(TAG, "Load, close apkFileOutputStream Throwable: " + t.toString());
							}
						}
					}
				}
			}
			else
			{
				// the existing apk is kept, record its md5 if none was stored yet
				if(baseApkFileMD5 != null && baseApkFileMD5.length() == 32
					&& (lastBaseApkFileMD5 == null || lastBaseApkFileMD5.isEmpty()))
				{
					Utile.writeToFile(context, "lastOutputApkFileMD5", baseApkFileMD5);
				}
			}

			// The asset stream stays open until here because both the size check and the copy read
			// it.
			if (apkInputStream != null)
			{
				try
				{
					apkInputStream.close();
				}
				catch(Throwable t)
				{
					if(Utile.isDebug())
						Utile.LogWarn(TAG, "Load, close apkInputStream Throwable: " + t.toString());
				}
			}
			try
			{
				// If no copy exists now (for example the copy failed to create it), loading is
				// skipped.
				if (!baseApk.exists())
				{
					return;
				}
			}
			catch(Throwable t)
			{
				if(Utile.isDebug())
				{
					Utile.LogError(TAG, "Load, 2, exists outputApkFile Throwable: " + t.toString());
					Utile.toastMakeText(context, "Load, 2, exists outputApkFile Throwable: " + t.toString());
				}
				return;
			}

			try
			{
				// Once any error has been stored under NewMechanismError, later launches skip the
				// merge and use the parent swap. Nothing in this class clears that stored error.
				boolean useNewMechanism = canUseNewMechanism(context);
				DexClassLoader appClassLoader = null;

				if(Utile.isDebug())
					Utile.LogDebug(TAG, "Load, useNewMechanism: " + useNewMechanism);
				long startTime = System.currentTimeMillis();
				try
				{
					if (!optDir.exists())
						optDir.mkdir();
				}
				catch(Throwable t)
				{
					// If creating the opt dir throws, the data directory itself is used for
					// optimized output.
					optDir = new File(applicationInfo.dataDir);
					if(Utile.isDebug())
					{
						Utile.LogError(TAG, "Load, mk opt dir Throwable: " + t.toString());
						Utile.toastMakeText(context, "Load, mk opt dir Throwable: " + t.toString());
					}
				}

				String libSearchPath = applicationInfo.nativeLibraryDir;
				ClassLoader pathClassLoader = context.getApplicationContext().getClassLoader();

				if(Utile.isDebug())
					Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoader.getParent().toString());
				if(Utile.isDebug())
					Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());
				
				boolean useOldMechanism = !useNewMechanism;
				if(useNewMechanism)
				{
					appClassLoader = new DexClassLoader(baseApk.getAbsolutePath(), optDir.getAbsolutePath(), libSearchPath, pathClassLoader);

					try
					{
						long tempStartTime = (Utile.isDebug()) ? System.currentTimeMillis() : 0;
						
						// A null here is recorded as an error but does not stop the block. A null
						// path list makes getDexElements throw, and the catch below then switches
						// to the fallback.
						Object basePathList = getPathList(pathClassLoader);
						if(basePathList == null)
							setNewMechanismError(context, "pathClassLoaderPathList is null");
						Object baseDexElements = getDexElements(basePathList);
						if(baseDexElements == null)
							setNewMechanismError(context, "pathClassLoaderDexElements is null");

						Object appPathList = getPathList(appClassLoader);
						if(appPathList == null)
						{
							setNewMechanismError(context, "dexClassLoaderPathList is null");
						}
						Object appDexElements = getDexElements(appPathList);
						if(appDexElements == null)
						{
							setNewMechanismError(context, "dexClassLoaderDexElements is null");
						}
						
						// Both element arrays are needed for either merge; otherwise the fallback
						// is used.
						if(appDexElements != null && baseDexElements != null)
						{
							// The extracted apk's elements go first in the app class loader's
							// list, so a class present in both resolves from the extracted apk for
							// anything loaded through the app class loader.
							Object combineAppBaseElements = combineArray(appDexElements, baseDexElements);
							if(combineAppBaseElements == null)
							{
								useOldMechanism = true;
								setNewMechanismError(context, "combineArray pathClassLoaderDexElements is null");
							}
							else
							{
								// This replaces the dexElements field of the app class loader's
								// path list in place, so the merged array takes effect without
								// creating a new loader.
								boolean setResult = setField(basePathList, basePathList.getClass(), "dexElements", combineAppBaseElements);
								if(!setResult)
								{
									useOldMechanism = true;
									setNewMechanismError(context, "set combineArray pathClassLoaderDexElements false");
								}
							}
						}
						else
						{
							useOldMechanism = true;
						}

						if(appDexElements != null && baseDexElements != null)
						{
							// The order is reversed for the DexClassLoader's own list: the
							// installed app's elements come first, then the extracted apk's.
							Object combineAppBaseElements = combineArray(baseDexElements, appDexElements);
							if(combineAppBaseElements == null)
							{
								useOldMechanism = true;
								setNewMechanismError(context, "combineArray dexClassLoaderDexElements is null");
							}
							else
							{
								boolean setResult = setField(appPathList, appPathList.getClass(), "dexElements", combineAppBaseElements);
								if(!setResult)
								{
									useOldMechanism = true;
									setNewMechanismError(context, "set combineArray dexClassLoaderDexElements false");
								}
								else
								{
									// the dexClassLoader merge result decides whether to fall back
									useOldMechanism = false;
								}
							}
						}

						if(Utile.isDebug())
						{
							long tempEndTime =  System.currentTimeMillis();
							Utile.LogDebug(TAG, "Load, merge dexElements completed. deltaTime: " + (tempEndTime - tempStartTime) + " milliseconds");
							Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoader.getParent().toString());
							Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());
							Utile.LogDebug(TAG, "Load, dexClassLoaderParent: " + appClassLoader.getParent().toString());
							Utile.LogDebug(TAG, "Load, dexClassLoader: " + appClassLoader.toString());
						}
					}
					catch (Throwable t)
					{
						useOldMechanism = true;
						setNewMechanismError(context, t.toString());
						if(Utile.isDebug())
						{
							Utile.LogError(TAG, "Load, merge dexElements Throwable: " + t.toString());
							Utile.toastMakeText(context, "Load, merge dexElements Throwable: " + t.toString());
						}
					}
				}

				// Fallback: the new loader takes the app loader's original parent, and is then set
				// as that loader's parent. Parent-first delegation then finds classes in the
				// extracted apk before the app's own dex.
				if(useOldMechanism)
				{
					//这里要把OutputApk作为parent
					appClassLoader = new DexClassLoader(baseApk.getAbsolutePath(), optDir.getAbsolutePath(), libSearchPath, pathClassLoader.getParent());
					try
					{
						Field parentF = ClassLoader.class.getDeclaredField("parent");
						parentF.setAccessible(true);
						parentF.set(pathClassLoader, appClassLoader);
					}
					catch (Throwable t)
					{
						if(Utile.isDebug())
						{
							Utile.LogError(TAG, "Load, set parent Throwable: " + t.toString());
							Utile.toastMakeText(context, "Load, set parent Throwable: " + t.toString());
						}
					}
				}

				if(Utile.isDebug())
				{
					long endTime = System.currentTimeMillis();
					Utile.LogDebug(TAG, "Load, load dex completed. deltaTime: " + (endTime - startTime) + " milliseconds");
					Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoader.getParent().toString());
					Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());
					Utile.LogDebug(TAG, "Load, dexClassLoaderParent: " + appClassLoader.getParent().toString());
					Utile.LogDebug(TAG, "Load, dexClassLoader: " + appClassLoader.toString());
				}
			}
			catch(Throwable t)
			{
				if(Utile.isDebug())
				{
					Utile.LogError(TAG, "Load, ClassLoader Throwable: " + t.toString());
					Utile.toastMakeText(context, "Load, ClassLoader Throwable: " + t.toString());
				}
			}
		}
		catch(Throwable t)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "Load, Throwable: " + t.toString());
				Utile.toastMakeText(context, "Load, Throwable: " + t.toString());
			}
		}
	}

	public static String getNewMechanismError(Context context)
	{
		// A null context yields a non-empty message rather than null.
		if(context == null)
			return "context == null";
		return Utile.readFromFile(context, "NewMechanismError");
	}

	private static void setNewMechanismError(Context context, String error)
	{
		// Errors are not recorded without a context.
		if(context == null)
			return;
		Utile.writeToFile(context, "NewMechanismError", error);
	}

	private static boolean canUseNewMechanism(Context context)
	{
		if(context == null)
			return false;

		String lastError = getNewMechanismError(context);
		if(lastError == null || lastError.isEmpty())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static Object getPathList(ClassLoader classLoader)
	{
		try
		{
			// pathList is declared on BaseDexClassLoader. getDeclaredField does not see inherited
			// fields, so it is looked up there rather than on the runtime class.
			Class<?> dexClassLoaderClass = Class.forName("dalvik.system.BaseDexClassLoader");
			return getField(classLoader, dexClassLoaderClass, "pathList");
		}
		catch(Throwable t)
		{
			if(Utile.isDebug())
				Utile.LogError(TAG, "getPathList, Throwable: " + t.toString());
		}
		return null;
	}

	private  static Object getDexElements(Object pathList)
	{
		// The caller must pass a non-null path list; pathList.getClass() throws otherwise.
		return getField(pathList, pathList.getClass(), "dexElements");
	}

	/**
	 * Returns null on any failure, which callers cannot tell apart from a field that holds null.
	 */
	private static Object getField(Object obj, Class<?> cl, String field)
	{
		try
		{
			Field declaredField = cl.getDeclaredField(field);
			declaredField.setAccessible(true); 
			return declaredField.get(obj);
		}
		catch(Throwable e)
		{
			if(Utile.isDebug())
				Utile.LogError(TAG, "getField, Throwable: " + e.toString());
		}
		return null;
	}

	/**
	 * Returns false instead of throwing, so callers can choose the fallback.
	 */
	private static boolean setField(Object obj, Class<?> cl, String field, Object val)
	{
		try
		{
			Field declaredField = cl.getDeclaredField(field);
			declaredField.setAccessible(true); 
			declaredField.set(obj, val);
			return true;
		}
		catch(Throwable e)
		{
			if(Utile.isDebug())
				Utile.LogError(TAG, "setField, Throwable: " + e.toString());
		}
		return false;
	}

	/**
	 * Returns a new array with firstArray's elements followed by secondArray's. If one input is
	 * null, the other is returned as is. For lengths 3 and 5 the result has 8 slots: first at
	 * 0..2, second at 3..7. The element type comes from firstArray. On failure the result is null.
	 */
	private static Object combineArray(Object firstArray, Object secondArray) 
	{
		if(firstArray == null && secondArray == null)
			return null;
		if(firstArray == null)
			return secondArray;
		if(secondArray == null)
			return firstArray;
		Object result = null;
		try
		{
			Class<?> componentType = firstArray.getClass().getComponentType();
			int firstArrayLength = Array.getLength(firstArray);
			int allLength = firstArrayLength + Array.getLength(secondArray);
			result = Array.newInstance(componentType, allLength);
			System.arraycopy(firstArray, 0, result, 0, firstArrayLength);
			System.arraycopy(secondArray, 0, result, firstArrayLength, Array.getLength(secondArray));
		}
		catch(Throwable e)
		{
			if(Utile.isDebug())
				Utile.LogError(TAG, "combineArray, Throwable: " + e.toString());
		}
		return result;
	}
}
