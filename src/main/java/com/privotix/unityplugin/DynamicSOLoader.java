/*
 * Stages native libraries and Unity IL2CPP data files from packaged assets, a mini-patch folder or
 * a read-write folder into the app's private libs directory or its persistent data path, and loads
 * them with System.load. CopySOToApplib and LoadSO pick a source in a fixed order and copy it to
 * GetApplibPath; LoadSO then loads the copy and deletes it. The static architecture field set by
 * SetCPUArchitecture decides the per-ABI subfolder of every .bytes path. The static
 * mCurrentActivity, set by the public entry points, must be present before any applib path can be
 * built. m_iCopySoToApplibErrorCode is overwritten at each stage, and a separate instance API,
 * reached through getInstance after setActivity, builds and caches an applib directory path that
 * ends in a slash.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.util.Log;

import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.Utile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class DynamicSOLoader {
    private static String TAG = "MobaGame-DynamicSOLoader";

    /**
     * Architectures the loader can target; the public API exchanges them as 1, 2 and 3, with 0 for
     * unknown, through SetCPUArchitecture and GetCPUArchitecture.
     */
    private enum CPUArchitecture {
        ARCH_UNKNOWN,
        ARCH_X86,
        ARCH_ARMV7,
        ARCH_ARMV64
    }

    /**
     * Stage reached by the last SO copy, overwritten as the copy proceeds: 0 at the start of
     * CopySOToApplib, 1 when the read-write folder is chosen, 10 for the APK, 100 when no source
     * exists, 2 when a folder copy starts and 3 once CopySdcardFile or CopySdcardFileWithMD5 runs.
     * For example, a read-write hit passes through 1, 2 and then 3, so a value of 3 with a false
     * result means the file copy itself failed.
     */
    public static int m_iCopySoToApplibErrorCode = 0;
    /**
     * Maps 1, 2 and 3 onto x86, armeabi-v7a and arm64-v8a; any other index returns false and
     * leaves the earlier architecture in place. It must run before paths are built, otherwise
     * GetPrefixFolderNameByPlatform returns an empty folder.
     */
    public static boolean SetCPUArchitecture(int idxArch) {
        if (idxArch == 1) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "Setup cpu architecture: x86");
            mStaticCPUArchitecture = CPUArchitecture.ARCH_X86;
            return true;
        } else if (idxArch == 2) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "Setup cpu architecture: armv7");
            mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV7;
            return true;
        } else if (idxArch == 3) {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "Setup cpu architecture: armv64");
            mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV64;
            return true;
        }
        if (Utile.isDebug())
            Utile.LogError(TAG, "Setup wrong architecture :" + idxArch);
        return false;
    }
    /**
     * Inverse of SetCPUArchitecture, so SetCPUArchitecture(2) followed by this call returns 2;
     * ARCH_UNKNOWN gives 0.
     */
    public static int GetCPUArchitecture() {
        if (mStaticCPUArchitecture == CPUArchitecture.ARCH_X86) {
            return 1;
        } else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV7) {
            return 2;
        } else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV64) {
            return 3;
        }
        return 0;
    }
    /**
     * Returns false both when the path is absent and when File.exists throws, so callers cannot
     * tell the two cases apart.
     */
    private static boolean IsFileExists(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                if (Utile.isDebug())
                    Utile.LogError("Check File Failed: " + path);
                return false;
            }
            if (Utile.isDebug())
                Utile.LogDebug("File IS OK " + path);
            return true;
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "7:" + e.toString());
            return false;
        }
    }
    /**
     * Tries the hash-aware copy first and falls back to DirectoryUtil.CopyFile when it reports
     * false, counting the fallback as successful whenever it does not throw. Any throwable is
     * logged, reported through SDKReportClient and gives false.
     */
    public static boolean CopySdcardFile(String sPathSource, String sPathTarget) {
        m_iCopySoToApplibErrorCode = 3;
        boolean bRet = false;
        try {
            // 优先尝试MD5比对，如果文件未发生变化，则不需要覆盖
            bRet = CopySdcardFileWithMD5(sPathSource, sPathTarget);
            if (!bRet) {
                long t_start = System.currentTimeMillis();
                // This fallback result is not checked by size, unlike the result of the hash-aware
                // path.
                DirectoryUtil.CopyFile(new File(sPathSource), new File(sPathTarget));
                bRet = true;
                long elapsed = System.currentTimeMillis() - t_start;
                if (Utile.isDebug()) {
                    Utile.LogDebug("CopySdcardFile, elapsed time: " + elapsed + " milliseconds, " + sPathSource + " TO " + sPathTarget);
                }
            }
        } catch (Throwable e) {
            String error = "CopySdcardFile, Throwable:" + e.toString();
            if (Utile.isDebug())
                Utile.LogError(TAG, error);
            SDKReportClient.SendError(error);
        }
        return bRet;
    }

    /**
     * Skips the copy when the source hash equals the hash recorded at the last copy to this
     * target; otherwise it streams the file across while hashing it and records the new hash. The
     * record is kept through Utile.writeToFile under a name built from the MD5 of the target path,
     * so each target has its own record. The result is decided only by comparing source and target
     * lengths at the end, whether or not any bytes were copied.
     */
    public static boolean CopySdcardFileWithMD5(String sPathSource, String sPathTarget) {
        m_iCopySoToApplibErrorCode = 3;
        boolean bRet = false; // true: 复制成功 or 不需要复制; false: 复制失败
        boolean bNeedCopy = true; // true: 需要复制; false: 文件未变化，不需要复制
        // About 1 MB, shared by the hashing step and the copy loop so it is allocated at most once
        // per call.
        final int BUFSIZE = 1024 * 1000;
        byte[] buf = null;
        try {
            long t_start = System.currentTimeMillis();

            // 通过md5方式判断是否需要复制，如果lastCopyFileMD5不存在或者MD5不一致，则重新复制
            // MD5: 这里MD5的String值是小写
            String fromFileMD5 = "";
            try {
                // With no target there is nothing to compare against, so bNeedCopy stays true.
                if(new File(sPathTarget).exists()){
                    String lastCopyFileMD5 = Utile.readFromFile(null, Utile.MD5(sPathTarget) + "_lastCopyFileMD5");
                    if (Utile.isDebug())
                        Utile.LogDebug("CopySdcardFileWithMD5, md5 elapsed time: " + (System.currentTimeMillis() - t_start) +
                                " milliseconds, lastCopyFileMD5: " + lastCopyFileMD5 + ", " + sPathTarget);
                    // Only a 32-character record, the length of a hex MD5, is used; a missing or
                    // shorter record forces a copy.
                    if (lastCopyFileMD5 != null && lastCopyFileMD5.length() == 32) {
                        t_start = System.currentTimeMillis();
                        buf = new byte[BUFSIZE];
                        try {
                            fromFileMD5 = Utile.FileMD5(sPathSource, buf);
                            if (fromFileMD5 != null && !fromFileMD5.isEmpty()) {
                                fromFileMD5 = fromFileMD5.toLowerCase();
                                // Both sides are lowercased, so a record written in either case
                                // still matches the fresh hash.
                                bNeedCopy = !fromFileMD5.contentEquals(lastCopyFileMD5.toLowerCase());
                                long elapsed = System.currentTimeMillis() - t_start;
                                Log.d(TAG, "CopySdcardFileWithMD5, md5 elapsed time: " + elapsed +
                                        " milliseconds, fromFileMD5: " + fromFileMD5 + ", " + sPathSource);
                            }
                        } catch (Throwable e) {
                            // A failure while hashing the source falls back to copying instead of
                            // failing the call.
                            bNeedCopy = true;
                        }
                    }
                }
            } catch (Throwable e) {
                // Any error while reading the record also forces a copy; the buffer is dropped so
                // the copy step allocates its own.
                bNeedCopy = true;
                buf = null;
            }
            
            // 如果需要覆盖，则需要复制
            t_start = System.currentTimeMillis();
            if (bNeedCopy) {
                int byteread = 0;
                FileInputStream fis = new FileInputStream(sPathSource);
                // Opening the output truncates the target before any byte is read from the source.
                FileOutputStream fos = new FileOutputStream(sPathTarget);
                
                if (buf == null) {
                    buf = new byte[BUFSIZE];
                }
                MessageDigest md5 = null;
                long md5Time = 0;
                // The digest is fed the same chunks that are written, so the stored record
                // describes what the target received.
                while ((byteread = fis.read(buf)) != -1) {
                    fos.write(buf, 0, byteread);
                    // The digest is created on the first chunk, so an empty source never creates
                    // one and no record is written for it.
                    if(md5 == null)
                        md5 = MessageDigest.getInstance("MD5");
                    if(md5 != null) {
                        try{
                            long l_start = System.currentTimeMillis();
                            md5.update(buf, 0, byteread);
                            md5Time += (System.currentTimeMillis() - l_start);
                        }catch (Throwable e){
                        }
                    }
                }
                try{
                    fos.flush();
                }catch (Throwable e){}
                try{
                    fos.close();
                }catch (Throwable e){}
                try{
                    fis.close();
                }catch (Throwable e){}
                // The record is written only after the streams are closed; a failure here is
                // swallowed and leaves the older record in place.
                if(md5 != null){
                    try{
                        String fileMD5 = Utile.toHexString(md5.digest()).toLowerCase();
                        Utile.writeToFile(null, Utile.MD5(sPathTarget) + "_lastCopyFileMD5", fileMD5);
                        Log.d(TAG, "CopySdcardFileWithMD5, md5 elapsed time: " + md5Time +
                            " milliseconds, md5: " + fileMD5 + ", " + sPathTarget);
                    }catch (Throwable e){}
                }
            }
            
            // 校验是否真的复制成功
            File f1 = new File(sPathSource);
            File f2 = new File(sPathTarget);
            // Length equality is the only success test. For example, a 4,096-byte source against a
            // 4,096-byte target gives true even when the copy was skipped, while a shorter target
            // gives false and makes CopySdcardFile copy again with DirectoryUtil.
            if (f1.length() == f2.length()) {
                bRet = true;
            } else {
                bRet = false;
            }
            long elapsed = System.currentTimeMillis() - t_start;
            Log.d(TAG, "CopySdcardFileWithMD5, elapsed time: " + elapsed + " milliseconds, result: " + bRet +
                    ", FROM " + sPathSource + " TO " + sPathTarget);
        } catch (Throwable e) {
            // Failures such as a source that cannot be opened end up here; they are reported and
            // return false, which sends CopySdcardFile to its fallback copy.
            if (Utile.isDebug())
                Utile.LogError(TAG, "6:" + e.toString());
            SDKReportClient.SendError("CopySdcardFileWithMD5 EX:" + e.toString());
        }
        return bRet;
    }

    /**
     * Returns the per-ABI folder with a slash on each side, or an empty string for an unknown
     * architecture, which drops the ABI folder from every built path. For ARMV7 and libgame the
     * APK path is comlibs/armeabi-v7a/libgame.bytes; for an unknown architecture it becomes
     * comlibslibgame.bytes.
     */
    private static String GetPrefixFolderNameByPlatform() {
        String PrefixFolderName = "";
        if (mStaticCPUArchitecture == CPUArchitecture.ARCH_X86) {
            PrefixFolderName = "/x86/";
        } else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV7) {
            PrefixFolderName = "/armeabi-v7a/";
        } else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV64) {
            PrefixFolderName = "/arm64-v8a/";
        } else {
            Log.e(TAG, "GetPrefixFolderNameByPlatform, unkown cpu architecture");
        }
        return PrefixFolderName;
    }

    // 在nativeLibraryDir中查找库文件，不存在时返回null
    public static File GetLibFile(Context context, String fileName) {
        // Every miss, whether of the application info, the directory or the file, is reported
        // through SDKReportClient before null is returned.
        try {
            ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
            if (appInfo != null) {
                final String soPath = appInfo.nativeLibraryDir;
                if (soPath == null || soPath.isEmpty()) {
                    String error = "GetLibFile, nativeLibraryDir is null or empty";
                    SDKReportClient.SendError(error);
                } else {
                    File file = new File(soPath, fileName);
                    if (file.exists()) {
                        return file;
                    } else {
                        String error = "GetLibFile, " + fileName + " is not exists in path: " + file.getAbsolutePath();
                        SDKReportClient.SendError(error);
                    }
                }
            } else {
                String error = "GetLibFile, applicationInfo is null";
                SDKReportClient.SendError(error);
            }
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogWarn(TAG, "GetLibFile, Throwable: " + e.toString());
            SDKReportClient.SendError("GetLibFile, Throwable: " + e.toString());
        }
        return null;
    }
    /**
     * Reads the architecture from DeviceEnvironment.NativeGetCPUArchitecture, not from the field
     * set by SetCPUArchitecture, using the same 1, 2 and 3 codes; an unknown code or a throw gives
     * an empty string.
     */
    public static String GetLogicFileSubPath() {
        String subPath = "";
        try {
            int cpuArchitecture = DeviceEnvironment.NativeGetCPUArchitecture();
            if (cpuArchitecture == 1) {
                subPath = "/x86/liblogic.bytes";
            } else  if (cpuArchitecture == 2) {
                subPath = "/armeabi-v7a/liblogic.bytes";
            } else  if (cpuArchitecture == 3) {
                subPath = "/arm64-v8a/liblogic.bytes";
            } else {
                Log.e(TAG, "GetLogicFileSubPath, unkown cpu architecture");
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetLogicFileSubPath, Throwable: " + e.toString());
        }
        return subPath;
    }
    /**
     * Uses the same architecture lookup as GetLogicFileSubPath and gives, for example,
     * SymbolMap-ARM64 for code 3, or an empty name when the code is unknown.
     */
    public static String GetSymbolMapFileName() {
        String fileName = "";
        try {
            int cpuArchitecture = DeviceEnvironment.NativeGetCPUArchitecture();
            if (cpuArchitecture == 1) {
                fileName = "SymbolMap-x86";
            } else  if (cpuArchitecture == 2) {
                fileName = "SymbolMap-ARMv7";
            } else  if (cpuArchitecture == 3) {
                fileName = "SymbolMap-ARM64";
            } else {
                Log.e(TAG, "GetSymbolMapFileName, unkown cpu architecture");
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetSymbolMapFileName, Throwable: " + e.toString());
        }
        return fileName;
    }

    /**
     * Copies liblogic.so and libsymbolmap.so from the installed native library directory to the
     * file names the asset layout expects under the persistent data path. Each file is handled on
     * its own, so a missing or failing one does not stop the other. Each copy first uses CopyFile
     * with its retries and then DirectoryUtil.CopyFile as a second attempt.
     */
    public static void CopyUnityIL2CPPLibResources(Context context) {
        try {
            String assetDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();

            // From lib liblogic.so to assets path
            File fileLogic = GetLibFile(context, "liblogic.so");
            if (fileLogic == null) {
                Log.w(TAG, "CopyUnityIL2CPPLibResources, liblogic.so is null, check if your build is APK(assets/comlibs/{arch}/liblogic.bytes) or AAB(libs/{arch}/liblogic.so) without Resources.dat");
            } else {
                try {
                    // For architecture code 3 this is the persistent path followed directly by
                    // comlibs/arm64-v8a/liblogic.bytes, with no separator inserted.
                    String filePath = assetDataPath + "comlibs" + GetLogicFileSubPath();
                    Log.d(TAG, "CopyUnityIL2CPPLibResources, from liblogic to filePath: " + filePath);
                    if (!CopyFile(fileLogic, new File(filePath))) {
                        File file = new File(filePath);
                        DirectoryUtil.CopyFile(fileLogic, file);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "CopyUnityIL2CPPLibResources, liblogic Throwable: " + e.toString());
                }
            }

            // From libsymbolmap.so to assets path
            File fileSymbolMap = GetLibFile(context, "libsymbolmap.so");
            if (fileSymbolMap == null) {
                Log.w(TAG, "CopyUnityIL2CPPLibResources, libsymbolmap.so is null, check if your build is APK(assets/UnityData/Managed/SymbolMap-{arch}) or AAB(libs/{arch}/libsymbolmap.so) without Resources.dat");
            } else {
                try {
                    // The symbol map is placed in UnityData/Managed under an architecture-specific
                    // name such as SymbolMap-ARMv7.
                    String filePath = assetDataPath + "UnityData/Managed/" + GetSymbolMapFileName();
                    Log.d(TAG, "CopyUnityIL2CPPLibResources, from libsymbolmap to filePath: " + filePath);
                    if (!CopyFile(fileSymbolMap, new File(filePath))) {
                        File file = new File(filePath);
                        DirectoryUtil.CopyFile(fileSymbolMap, file);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "CopyUnityIL2CPPLibResources, libsymbolmap Throwable: " + e.toString());
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "CopyUnityIL2CPPLibResources, Throwable: " + e.toString());
        }
    }

    /**
     * Streams the file in 16 KB chunks and repeats the whole copy, up to ten times, until it
     * succeeds. The pre-decrement loop runs with iFailedTimes from 9 down to 0, so the
     * remainingCount logged on the first attempt is 9. An attempt succeeds once the data is
     * written and flushed, unless the source channel size differs from the bytes written. Each
     * attempt reopens both files, truncating the target.
     */
    public static boolean CopyFile(File fromFile, File toFile) {
        boolean bResult = false;
        int iFailedTimes = 10;

        while (--iFailedTimes >= 0 && !bResult) {
            FileInputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(fromFile);
                out = new FileOutputStream(toFile);

                long fromSize = 0;
                long toSize = 0;

                byte[] buffer = new byte[16*1024];
                int read;
                while((read = in.read(buffer)) != -1){
                    out.write(buffer, 0, read);
                    toSize += read;
                }
                out.flush();
                bResult = true;

                // the size check is skipped when the source size can not be read
                try {
                    // The size is read from the channel of the input stream after reading has
                    // finished, so it is the file length at the end of the copy.
                    FileChannel channel = in.getChannel();
                    fromSize = channel.size();

                    // For example, if the target received 100 bytes while the channel reports 120,
                    // this attempt fails and the loop copies again.
                    if (toSize != fromSize) {
                        Log.e(TAG, "CopyFile, toSize: " + toSize + ", not match fromSize: " + fromSize + ", remainingCount: " + iFailedTimes);
                        bResult = false;
                    } else {
                        Log.d(TAG, "CopyFile, toSize: " + toSize + ", fromSize: " + fromSize + ", remainingCount: " + (iFailedTimes));
                    }
                } catch (Throwable ee) {
                    Log.e(TAG, "CopyFile, available Throwable: " + ee.toString());
                }
                
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "CopyFile, Throwable: " + e.toString());
            } finally {
                // Both streams are closed on every attempt, successful or not, before the loop
                // decides whether to retry.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Throwable e) {
                        if (Utile.isDebug())
                            Utile.LogError(TAG, "CopyFile, close Throwable: " + e.toString());
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable e) {
                        if (Utile.isDebug())
                            Utile.LogError(TAG, "CopyFile, close Throwable: " + e.toString());
                    }
                }
            }
        }

        return bResult;
    }
    /**
     * Copies the UnityData and comlibs asset trees and four fixed bundles into the persistent data
     * path once, guarded by a flag file; forceCopy deletes the flag to run the copy again. Returns
     * true only when a copy ran and UnityData succeeded. False means either that the flag already
     * existed or that UnityData failed, and the result alone does not tell which.
     */
    public static boolean CheckIfCopyUnityIL2CPPAssets(Activity activity, boolean forceCopy) {
        try {
            String flagPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_IL2CPP_";
            if (forceCopy)
            {
                try {
                    File file = new File(flagPath);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "CheckIfCopyUnityIL2CPPAssets, delete Throwable:" + e.toString());
                }
            }
            // forceCopy is checked again here, so the copy still runs if deleting the flag failed.
            if (!new File(flagPath).exists() || forceCopy) {
                if (!CopyAllAssets(activity, "UnityData")) {
                    Log.e(TAG, "Copy UnityData failed, check if your build contains Resources.dat");
                    return false;
                }
                // A failed comlibs copy is only a warning
                if (!CopyAllAssets(activity, "comlibs")) {
                    Log.w(TAG, "Copy comlibs failed, check if your build is APK(assets/comlibs/{arch}/liblogic.bytes) or AAB(libs/{arch}/liblogic.so) without Resources.dat");
                }

                //Special treatment with lua/logic.unity3d , Document/Document.unity3d ,init.unity3d, BytesData/Bytes.unity3d
                if (!Utils.CopyAsset(activity.getAssets(), "lua/logic.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath() + "lua","logic.unity3d")) {
                    Log.e(TAG, "Copy lua/logic.unity3d failed");
                }

                if (!Utils.CopyAsset(activity.getAssets(), "Document/Document.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath() + "Document","Document.unity3d")) {
                    Log.e(TAG, "Copy Document/Document.unity3d failed");
                }

                if (!Utils.CopyAsset(activity.getAssets(), "init.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath(),"init.unity3d")) {
                    Log.e(TAG, "Copy init.unity3d failed");
                }

                if (!Utils.CopyAsset(activity.getAssets(),"BytesData/Bytes.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath() + "BytesData","Bytes.unity3d")) {
                    Log.e(TAG, "Copy BytesData/Bytes.unity3d failed");
                }

                // write the flag file
                try {
                    // Later calls check only that the flag exists; the single byte appended to it
                    // is never read back.
                    File f = new File(flagPath);
                    f.createNewFile();
                    FileOutputStream writer = new FileOutputStream(f,true);
                    writer.write(1);
                    writer.flush();
                    writer.close();
                } catch (Throwable e) {
                    Log.e(TAG, "CopyUnityIL2CPPAssets, write, Throwable:" + e.toString());
                }

                // Reached even when writing the flag failed, in which case the next call copies
                // everything again.
                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG,"CopyUnityIL2CPPAssets, Throwable:" + e.toString());
        }
        return false;
    }

    /**
     * Walks an asset path recursively. AssetManager.list returns no entries for a plain file, so
     * an empty listing is copied as a single file with up to ten attempts, and a directory is
     * mirrored under the persistent data path. The first failing child stops the whole walk with
     * false and leaves the files already copied in place.
     */
    private static boolean CopyAllAssets(Activity activity, String sAssetPath) {
        AssetManager assetManager = activity.getAssets();
        try {
            String[] fileNames = assetManager.list(sAssetPath);
            if (fileNames.length == 0) {
                //file, check again
                int failedTimes = 0;
                boolean ret = false;
                while(failedTimes < 10)
                {
                    ret = CopySingleFile(activity, sAssetPath);
                    if(ret == true)
                        break;
                    failedTimes++;
                }

                if (ret == false)
                    return false;
            } else {
                //folder
                String dstPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "/" + sAssetPath;
                // The parent directory is created before recursing into its children, which lets a
                // single-level mkdir work at every depth.
                File dstDir = new File(dstPath);
                if (!dstDir.exists()) {
                    dstDir.mkdir();
                }

                for (int i = 0; i < fileNames.length; i++) {
                    boolean ret = CopyAllAssets(activity, sAssetPath + "/" +fileNames[i]);
                    if (ret == false)
                        return false;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "CopyAllAssets, IOException: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Copies one asset to the same relative path under the persistent data path, deleting any old
     * copy first. The stream's available() value, taken before reading, is the expected size; when
     * the bytes written differ, the new file is removed and false is returned, so CopyAllAssets
     * tries again.
     */
    private static boolean CopySingleFile(Activity activity, String fileName)
    {
        boolean ret = false;

        InputStream is;
        FileOutputStream fos;
        try
        {
            is = activity.getAssets().open(fileName);
        }
        catch(Throwable e)
        {
            Log.e(TAG, "CopySingleFile, target: " + (fileName != null? fileName : "") + ", Throwable: " + e.toString());
            return ret;
        }
        if(is == null)
        {
            return ret;
        }

        fos = null;
        try
        {
            // Sampled before any data is read and used as the expected size in the check below.
            int nCount = is.available();
            String dstPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "/" + fileName;

            // delete first
            try
            {
                // Deleting first means the previous version is gone as soon as a copy starts,
                // whatever the copy's outcome.
                File f = new File(dstPath);
                if(f.exists())
                {
                    f.delete();
                }
            }
            catch(Throwable e)
            {
                Log.e(TAG, "CopySingleFile, delete Throwable1: " + e.toString());
            }

            fos = new FileOutputStream(dstPath);
            byte[] data = new byte[512*1000];
            int readBytes = 0;
            int nTotal = 0;
            while((readBytes = is.read(data)) != -1)
            {
                fos.write(data, 0, readBytes);
                nTotal += readBytes;
            }
            is.close();
            is = null;
            fos.flush();
            fos.close();
            // The streams are set to null after closing, so the cleanup below closes only what an
            // exception left open.
            fos = null;

            if(nTotal != nCount)
            {
                Log.e(TAG, "CopySingleFile, !!Size not match!!" + nTotal + " : " + nCount + ", file: " + fileName);

                // delete local file
                try
                {
                    File f = new File(dstPath);
                    if (f.exists()) {
                        f.delete();
                    }
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "CopySingleFile, delete Throwable2: " + e.toString());
                }
            }
            else
            {
                ret = true;
                if (Utile.isDebug())
                    Log.d(TAG, "CopySingleFile, size: " + nTotal + " : " + nCount + ", file: " + fileName);
            }
        }
        catch(Throwable e)
        {
            Log.e(TAG, "CopySingleFile, target: " + (fileName != null? fileName : "") + ", Throwable: " + e.toString());
        }

        if(is != null)
        {
            try{is.close();}catch(Throwable e){Log.e(TAG, "CopySingleFile, close, Throwable: " + e.toString());}
        }
        if(fos != null)
        {
            try{fos.close();}catch(Throwable e){Log.e(TAG, "CopySingleFile, close, Throwable: " + e.toString());}
        }

        return ret;
    }

    /**
     * Starts as unknown, so every path built before SetCPUArchitecture lacks its ABI folder.
     */
    private static CPUArchitecture mStaticCPUArchitecture = CPUArchitecture.ARCH_UNKNOWN;
    /**
     * Relative packaged path, for example comlibs/arm64-v8a/libgame.bytes for ARMV64 and soName
     * libgame.
     */
    private static String GetAPKSOPath(String soName) {
        return "comlibs" + GetPrefixFolderNameByPlatform() + soName + ".bytes";
    }
    /**
     * The same relative layout placed under the persistent data path; this is the read-write
     * location the loader checks before the APK.
     */
    private static String GetDynamicDownloadFolderPath(String soName) {
        return DeviceEnvironment.GetPersistentAssetsDataPath() + "comlibs" + GetPrefixFolderNameByPlatform() + soName + ".bytes";
    }
    /**
     * The same layout under the versioned mini-patch data path, so each patch version has its own
     * copy.
     */
    private static String GetMiniPatchSOPath(String version, String soName) {
        return DeviceEnvironment.GetPersistentMiniPatchAssetsDataPathWithVersion(version) + "comlibs" + GetPrefixFolderNameByPlatform() + soName + ".bytes";
    }
    /**
     * Each miss is reported through SDKReportClient, even on calls that then go on to use the APK
     * copy.
     */
    private static boolean HasSOInDynamicDownloadFolder(String soName) {
        boolean bRet = true;
        try {
            String path = GetDynamicDownloadFolderPath(soName);
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "check:" + path);
            bRet = IsFileExists(path);
            if (bRet == false) {
                String error = "Can't find so:" + path;
                SDKReportClient.SendError(error);
            }
        } catch (Throwable e) {
            bRet = false;
            if (Utile.isDebug())
                Utile.LogError(TAG, "5:" + e.toString());
            SDKReportClient.SendError("HasSOInDynamicDownloadFolder EX:" + e.toString());
        }
        return bRet;
    }
    /**
     * Copies the read-write .bytes file to the applib .so path through CopySdcardFile, so an
     * unchanged file is skipped by its hash record.
     */
    private static boolean CopyDynamicDownloadFolderSO2Applib(String soName) {
        boolean bRet = true;
        try {
            m_iCopySoToApplibErrorCode = 2;
            if (Utile.isDebug())
                Utile.LogDebug("Copy " + soName + " Start");
            String sPathSource = GetDynamicDownloadFolderPath(soName);
            String sPathTarget = GetApplibPath(soName);
            if (Utile.isDebug())
                Utile.LogDebug(sPathSource + " TO1 " + sPathTarget);
            bRet = CopySdcardFile(sPathSource, sPathTarget);
        } catch (Throwable e) {
            bRet = false;
            if (Utile.isDebug())
                Utile.LogError(TAG, "4:" + e.toString());
            SDKReportClient.SendError("CopyDynamicDownloadFolderSO2Applib EX:" + e.toString());
        }
        return bRet;
    }

    /**
     * Checks the relative packaged path through FileUtile; the result decides whether the APK copy
     * is attempted.
     */
    private static boolean HasSOInAPK(String soName) {
        String path = GetAPKSOPath(soName);
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "check apk:" + path);
        return FileUtile.IsFileExist(path);
    }
    /**
     * Reads the whole packaged file into memory and writes it to path in one call, replacing any
     * existing file; it serves both the applib and the read-write destinations. Errors give false
     * without a report, so the callers' own catch blocks never see them.
     */
    private static boolean CopyAPKSO2ApplibWithPath(String soName, String path) {
        boolean bRet = true;
        try {
            String source = GetAPKSOPath(soName);
            byte[] buffer = FileUtile.ReadFile(source);
            FileOutputStream fs = new FileOutputStream(path);
            fs.write(buffer);
            fs.flush();
            fs.close();
        } catch (Throwable e) {
            bRet = false;
            if (Utile.isDebug())
                Utile.LogError(TAG, "3:" + e.toString());
        }
        return bRet;
    }

    /**
     * Extracts the packaged library into the read-write location, where later
     * HasSOInDynamicDownloadFolder checks will find it.
     */
    private static boolean CopyAPKSO2ReadWrite(String soName) {
        boolean bRet = true;
        try {
            String dest = GetDynamicDownloadFolderPath(soName);
            bRet = CopyAPKSO2ApplibWithPath(soName, dest);
        } catch (Throwable e) {
            bRet = false;
            if (Utile.isDebug())
                Utile.LogError(TAG, "3:" + e.toString());
            SDKReportClient.SendError("CopyAPKSO2Applib EX:" + e.toString());
        }
        return bRet;
    }

    private static boolean CopyAPKSO2Applib(String soName) {
        boolean bRet = true;
        try {
            String dest = GetApplibPath(soName);
            bRet = CopyAPKSO2ApplibWithPath(soName, dest);
        } catch (Throwable e) {
            bRet = false;
            if (Utile.isDebug())
                Utile.LogError(TAG, "3:" + e.toString());
            SDKReportClient.SendError("CopyAPKSO2Applib EX:" + e.toString());
        }
        return bRet;
    }
    /**
     * Checks the file first, so a missing copy gives false without calling System.load; a throwing
     * load is also caught and turned into false.
     */
    private static boolean LoadSOInApplib(String soName) {
        boolean bRet = true;
        try {
            String path = GetApplibPath(soName);
            if (!IsFileExists(path)) {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "Can't find so at path " + path);
                return false;
            }
            System.load(path);
        } catch (Throwable e) {
            bRet = false;
            if (Utile.isDebug())
                Utile.LogError(TAG, "2:" + e.toString());
        }
        return bRet;
    }
    /**
     * Removes the applib copy once it has been loaded; the process keeps the library it already
     * mapped, so only the file on disk goes away.
     */
    private static void DeleteApplib(String soName){
        try {
            String path = GetApplibPath(soName);
            File file = new File(path);
            if(file.exists()){
                file.delete();
            }
        } catch (Throwable e) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "22:" + e.toString());
        }
    }
    /**
     * Shared by all static path builders; CopySOToApplib, CopySOToReadWrite, LoadSO and
     * setActivity set it, and it must be non-null before GetApplibDirectory runs.
     */
    private static Activity mCurrentActivity = null;
    /**
     * Returns the private libs directory without a trailing slash and tries the private lib
     * directory if libs can be neither found nor created; when neither works it still returns the
     * libs path.
     */
    public static String GetApplibDirectory() {
        File fDir;
        String sDir = "";
        sDir = mCurrentActivity.getDir("libs", 0).getAbsolutePath();
        try {
            fDir = new File(sDir);
            //check if exists
            if (fDir.exists()) {
                return sDir;
            }
            //create
            if (fDir.mkdir()) {
                return sDir;
            }

            String sDirLib = mCurrentActivity.getDir("lib", 0).getAbsolutePath();
            //check again
            fDir = new File(sDirLib);
            if (fDir.exists()) {
                return sDirLib;
            }
            if (fDir.mkdir()) {
                return sDirLib;
            }
        }catch (Exception ex){
        }
        return sDir;
    }
    /**
     * For soName libgame this gives the libs directory followed by /libgame.so; the name is used
     * as given.
     */
    public static String GetApplibPath(String soName) {
        return GetApplibDirectory() + "/" + soName + ".so";
    }
    /**
     * Picks a source in priority order: the mini-patch copy, then the read-write folder, then the
     * packaged .bytes file. It copies only the first one that exists and does not load it. A
     * mini-patch file that exists but fails to copy falls through to the other sources; when
     * nothing is found the error code stays at 100 and false is returned.
     */
    public static boolean CopySOToApplib(String soName, Activity activity) {
        m_iCopySoToApplibErrorCode = 0;
        try {
            mCurrentActivity = activity;
            
            if(TryCopyMiniPatchSOToApplib(soName))
            {
                return true;
            }
            
            if (HasSOInDynamicDownloadFolder(soName)) {
                m_iCopySoToApplibErrorCode = 1;
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "dynamic load .so from RW folder");

                // The copy result is returned directly, so a read-write file that fails to copy
                // does not fall back to the APK.
                return CopyDynamicDownloadFolderSO2Applib(soName);
            } else if (HasSOInAPK(soName)) {
                m_iCopySoToApplibErrorCode = 10;
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "dynamic load .so from APK folder");

                return CopyAPKSO2Applib(soName);
            } else {
                m_iCopySoToApplibErrorCode = 100;
            }
        }catch (Throwable e){
            if (Utile.isDebug())
                Utile.LogError(TAG, "1:" + e.toString());
            SDKReportClient.SendError("CopySOToApplib EX:" + e.toString());
        }

        Utile.LogError(TAG, "Can't find SO " + soName);
        return false;

    }
    /**
     * Returns false without changing the error code when no mini-patch version is set or its file
     * is missing, which lets CopySOToApplib fall through; otherwise it returns the result of
     * CopySdcardFile.
     */
    public static boolean TryCopyMiniPatchSOToApplib(String soName)
    {
        boolean bRet = true;
        try {
            String miniPatchVersion = DeviceEnvironment.getMiniPatchVersion();
            if(miniPatchVersion == null || miniPatchVersion.isEmpty())
            {
                return false;
            }
            
            String sPathSource = GetMiniPatchSOPath(miniPatchVersion, soName);
            if (Utile.isDebug())
                    Utile.LogDebug(TAG, "check:" + sPathSource);
            bRet = IsFileExists(sPathSource);
            if (bRet == false) {
                String error = "Can't find so:" + sPathSource;
                SDKReportClient.SendError(error);
                return false;
            }

            // Code 2 records that a mini-patch file was found and its copy has begun.
            m_iCopySoToApplibErrorCode = 2;
            if (Utile.isDebug())
                Utile.LogDebug("Copy " + sPathSource + " Start");
            String sPathTarget = GetApplibPath(soName);
            if (Utile.isDebug())
                Utile.LogDebug(sPathSource + " TO1 " + sPathTarget);
            
            bRet = CopySdcardFile(sPathSource, sPathTarget);
        } catch (Throwable e) {
            bRet = false;
            if (Utile.isDebug())
                Utile.LogError(TAG, "5:" + e.toString());
            SDKReportClient.SendError("TryCopyMiniPatchSOToApplib EX:" + e.toString());
        }
        return bRet;
    }
    /**
     * Extracts the packaged library into the read-write location only, never into the applib
     * directory, and returns false when the APK has none.
     */
    public static boolean CopySOToReadWrite(String soName, Activity activity) {
        try {
            mCurrentActivity = activity;
            if (HasSOInAPK(soName)) {
               return CopyAPKSO2ReadWrite(soName);
            } else {
                Log.e(TAG, "Don't has SO " + soName);
                return false;
            }
        }catch (Throwable e){
            if (Utile.isDebug())
                Utile.LogError(TAG, "1:" + e.toString());
            SDKReportClient.SendError("CopySOToApplib EX:" + e.toString());
        }

        Utile.LogError(TAG, "Can't find SO " + soName);
        return false;
    }
    //imply dynamic download mechanism
    public static void LoadSO(String soName, Activity activity) {
        // Prefers the read-write copy over the packaged one, copies it into the applib directory,
        // loads it and deletes the copy. The copy results are ignored, so a failed copy is caught
        // by the existence check in LoadSOInApplib. Unlike CopySOToApplib, this method does not
        // consult the mini-patch location.
        try {
            mCurrentActivity = activity;
            if (HasSOInDynamicDownloadFolder(soName)) {
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "dynamic load .so from RW folder");

                CopyDynamicDownloadFolderSO2Applib(soName);
            } else if (HasSOInAPK(soName)) {
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "dynamic load .so from APK folder");

                CopyAPKSO2Applib(soName);
            } else {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "Can't find SO " + soName);
                return;
            }
            LoadSOInApplib(soName);
            DeleteApplib(soName);
        } catch (Throwable e) {
            Log.e(TAG, "1:" + e.toString());
        }

    }
    
    /**
     * Sets both the instance activity used by getApplibDirectory and the static one used by the
     * static path builders; call it before the instance path methods.
     */
    public void setActivity(Activity act) {
        mActivity = act;
        mCurrentActivity = act;
    }
    /**
     * Wraps the folder name from CPUArch in slashes, the same form GetPrefixFolderNameByPlatform
     * uses.
     */
    private String getPlatformFolderName()
    {
        return "/" + CPUArch.getFolderName() + "/";
    }
    /**
     * Strips a leading comlibs/<abi>/ prefix and a .so or .bytes extension: with CPUArch giving
     * arm64-v8a, comlibs/arm64-v8a/libgame.bytes becomes libgame. A prefix for another ABI is left
     * in place, since only the current folder name is matched.
     */
    public String trimSOName(String soName)
    {
        String newName = "";
        try {
            if(soName.startsWith("comlibs"))
            {
                soName = soName.replace("comlibs" + getPlatformFolderName(), "");
            }

            if(soName.endsWith(".so"))
            {
                soName = soName.replace(".so", "");
            }
            else if(soName.endsWith(".bytes"))
            {
                soName = soName.replace(".bytes", "");
            }
        }catch (Throwable e){
            String ex = "trimSOName, Throwable: " + e.toString();
            Log.e(TAG, ex);
            SDKReportClient.SendError(TAG + ", " + ex);
        }
        newName = soName;
        return newName != null ? newName : "";
    }
    /**
     * Joins the cached directory, which already ends in a slash, with the trimmed name, so
     * comlibs/arm64-v8a/libgame.bytes maps to the directory followed by libgame.so.
     */
    public String getApplibFilePath(String soName)
    {
        String filePath = "";
        try {
            String applibDir = getApplibDirectory();
            String newName = trimSOName(soName);
            filePath = applibDir + newName + ".so";
        }catch (Throwable e){
            String ex = "getApplibFilePath, Throwable: " + e.toString();
            Log.e(TAG, ex);
            SDKReportClient.SendError(TAG + ", " + ex);
        }
        return filePath != null ? filePath : "";
    }
    /**
     * Resolves the private libs directory once and caches it in mApplibDir with a trailing slash,
     * falling back to the lib directory when libs cannot be created. Unlike the static
     * GetApplibDirectory it uses mActivity, so setActivity must be called first.
     */
    public String getApplibDirectory()
    {
        if(mApplibDir != null &&
           !mApplibDir.isEmpty())
        {
            return mApplibDir;
        }

        String dir_path = "";
        try {
            dir_path = mActivity.getDir("libs", 0).getAbsolutePath();
            File fDir = new File(dir_path);

            //check if exists
            if (fDir.exists() == false) {
                //create
                if (fDir.mkdir() == false) {
                    dir_path = mActivity.getDir("lib", 0).getAbsolutePath();

                    //check again
                    fDir = new File(dir_path);
                    if (fDir.exists() == false) {
                        if (fDir.mkdir() == false) {
                            Log.e(TAG, "getApplibDirectory, can not get dir");
                        }
                    }
                }
            }
        }catch (Throwable e){
            Log.e(TAG, "getApplibDirectory, Throwable: " + e.toString());
        }
        if(dir_path == null || dir_path.isEmpty())
        {
            dir_path = "";
        }
        
        if(dir_path.endsWith("/") == false)
        {
             dir_path += "/";
        }
        if (Utile.isDebug())
            Log.d(TAG, "getApplibDirectory: " + dir_path);

        mApplibDir = dir_path;
        return dir_path == null ? "" : dir_path;
    }
    /**
     * Empty until the first getApplibDirectory call; after that, the non-empty value is returned
     * as it is.
     */
    private String mApplibDir = "";
    private Activity mActivity = null;
    private static DynamicSOLoader mInstance = null;
    /**
     * Creates the single instance lazily and locks on the class only while it is still null, so
     * that concurrent first calls construct it once.
     */
    public static DynamicSOLoader getInstance() {
        if (mInstance == null) {
            synchronized (DynamicSOLoader.class) {
                if (mInstance == null) {
                    mInstance = new DynamicSOLoader();
                }
            }
        }
        return mInstance;
    }
    
}
