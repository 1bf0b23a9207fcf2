/*
 * Extracts 7z archives in two layers. StartExtract runs on the caller's thread only long enough to
 * read the current activity; a background thread then copies the asset to disk, calls
 * JavaExtractFile synchronously and deletes the copy. JavaExtractFile does the work on whatever
 * thread calls it and reports through IExtractCallback. StartExtract's callback turns each event
 * into a Handler message, so progress arrives on the handler's own thread. The two error codes
 * travel in arg2 of the error message.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.weltara.sdk.Utile;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Unpacks the game's 7z archives (Resources.dat) with commons-compress's 7z reader.
 */
public class Z7Extractor {
    private static final String TAG = "MobaGame-Z7Extractor";

    /** onError codes: the archive is missing or unreadable. */
    private static final int ERROR_OPEN = 1;
    /** Reading or writing failed part way, e.g. when the disk is full. */
    private static final int ERROR_EXTRACT = 3;

    /**
     * Unpacks the asset into DeviceEnvironment.GetPersistentAssetsDataPath() on a thread of its
     * own, and posts its progress to handler in the form ExtractProgressHandler reads: arg1 1 with
     * the file count in arg2, then arg1 2 with each file's name in obj, and last either arg1 3 with
     * the error text in obj or arg1 4. The archive is first copied out of the APK next to the
     * persistent data, since the 7z reader needs a seekable file, and deleted afterwards.
     */
    public static void StartExtract(final Handler handler, final String assetName) {
        // Read before the thread starts, so the worker uses the activity that was current at the
        // time of the call.
        final Activity activity = ActivityInstanceManager.GetCurrentActivity();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Lowers this thread's priority so unpacking competes less with the game; a
                    // failure here is ignored.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                } catch (Throwable e) {
                }

                String copyDir = null;
                try {
                    copyDir = DeviceEnvironment.GetPersistentDataPath();
                } catch (Throwable e) {
                    if (Utile.isDebug()) Utile.LogError(TAG, "StartExtract, Throwable: " + e.toString());
                }
                if (activity == null || copyDir == null || !Utils.CopyAsset(activity.getAssets(), assetName, copyDir, assetName)) {
                    // arg2 is 0 here, not an ERROR_ code, and no count or file messages precede
                    // this one.
                    post(handler, 3, 0, "can not copy the asset " + assetName);
                    return;
                }

                File archive = new File(copyDir, assetName);
                // Runs on this worker thread, and every message below is posted from here.
                JavaExtractFile(archive.getAbsolutePath(), DeviceEnvironment.GetPersistentAssetsDataPath(), new IExtractCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onGetFileNum(int fileNum) {
                        post(handler, 1, fileNum, null);
                    }

                    @Override
                    public void onProgress(String name, long size) {
                        // The byte count is not forwarded; only the name reaches the handler.
                        post(handler, 2, 0, name);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        post(handler, 3, errorCode, msg);
                    }

                    @Override
                    public void onSucceed() {
                        post(handler, 4, 0, null);
                    }
                });
                // Reached after both success and failure, since JavaExtractFile reports either
                // outcome through the callback and then returns.
                archive.delete();
            }
        }, "Z7Extractor-StartExtract");
        thread.start();
    }

    /**
     * Unpacks the 7z archive at archivePath into outDir on the calling thread, keeping the
     * archive's folders; files already there are replaced. The callback gets onStart, the number
     * of files, each file as it is written, then onSucceed or onError with one of the ERROR_ codes.
     */
    public static void JavaExtractFile(String archivePath, String outDir, IExtractCallback callback) {
        // Called before any check, so even a missing archive gets onStart before onError.
        callback.onStart();

        // A null path becomes "", which is never a file, so it ends in ERROR_OPEN.
        File archive = new File(archivePath == null ? "" : archivePath);
        if (!archive.isFile()) {
            callback.onError(ERROR_OPEN, "no archive at " + archivePath);
            return;
        }
        SevenZFile sevenZFile;
        try {
            sevenZFile = SevenZFile.builder().setFile(archive).get();
        } catch (Throwable e) {
            callback.onError(ERROR_OPEN, "can not open " + archivePath + ": " + e.toString());
            return;
        }

        int error = 0;
        String message = null;
        try {
            int fileNum = 0;
            // Counts files only, from the archive's header, before anything is written. Folders
            // "a/" and files "a/x" and "b" give 2, which matches the onProgress calls of a run
            // that succeeds.
            for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
                if (!entry.isDirectory()) {
                    fileNum++;
                }
            }
            callback.onGetFileNum(fileNum);

            File out = new File(outDir);
            byte[] buffer = new byte[64 * 1024];
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                File target = new File(out, entry.getName());
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("can not make " + target.getAbsolutePath());
                    }
                    continue;
                }
                File parent = target.getParentFile();
                // Parents are made for each file, since an archive need not list its folders as
                // entries before their files.
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("can not make " + parent.getAbsolutePath());
                }
                long size = 0;
                OutputStream os = new FileOutputStream(target);
                try {
                    int read;
                    // read returns the bytes of the current entry only, and -1 at its end.
                    while ((read = sevenZFile.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                        size += read;
                    }
                    os.flush();
                } finally {
                    os.close();
                }
                // Reported once the file is closed, with the bytes actually written.
                callback.onProgress(entry.getName(), size);
            }
        } catch (Throwable e) {
            // Any failure, including one thrown by the callback, ends the loop; files written
            // before it stay in outDir.
            error = ERROR_EXTRACT;
            message = e.toString();
        } finally {
            try {
                // Closed before the last callback, so onSucceed or onError is the final call.
                sevenZFile.close();
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogError(TAG, "JavaExtractFile, close Throwable: " + e.toString());
            }
        }

        if (error == 0) {
            callback.onSucceed();
        } else {
            if (Utile.isDebug()) Utile.LogError(TAG, "JavaExtractFile, " + archivePath + ": " + message);
            callback.onError(error, message);
        }
    }

    private static void post(Handler handler, int kind, int value, String text) {
        // obj stays null for the count and success messages, and sendMessage queues the message
        // for the handler's looper thread.
        Message msg = handler.obtainMessage();
        msg.arg1 = kind;
        msg.arg2 = value;
        msg.obj = text;
        handler.sendMessage(msg);
    }
}
