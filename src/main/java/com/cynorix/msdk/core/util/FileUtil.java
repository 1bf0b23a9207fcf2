/*
 * Persists a single string in one fixed file under the app's files directory, and resolves that
 * directory through BaseUtil's context on every call. getInstance lazily creates the only
 * instance. That instance's monitor serializes write2File and readFromFile, so within the process
 * a read never overlaps a write. Errors are logged and never thrown: a failed write gives the
 * caller no signal, and a failed read yields "".
 */
package com.cynorix.msdk.core.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Keeps one deep-link string in a file of the app's private files directory. Each write replaces
 * the content.
 */
public class FileUtil {
    private static final String TAG = "[MSDK]FileUtil";

    private static final String DEEP_LINK_FILE_NAME = "msdk_deep_link";

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile FileUtil INSTANCE;

    private FileUtil() {
    }

    public static FileUtil getInstance() {
        if (INSTANCE == null) {
            synchronized (FileUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FileUtil();
                }
            }
        }
        return INSTANCE;
    }

    private File getDeepLinkFile() {
        // If getContext yields null, getFilesDir throws a NullPointerException, which both callers
        // catch.
        Context context = BaseUtil.getContext();
        return new File(context.getFilesDir(), DEEP_LINK_FILE_NAME);
    }

    public synchronized void write2File(String content) {
        FileOutputStream outputStream = null;
        try {
            // false opens in truncating mode, so a shorter string never leaves the tail of an
            // earlier, longer one behind.
            outputStream = new FileOutputStream(getDeepLinkFile(), false);
            // A null content is written as an empty file, so readFromFile then returns "" just as
            // it does after clearFile.
            outputStream.write((content == null ? "" : content).getBytes("UTF-8"));
            outputStream.flush();
            BaseUtil.MSDKLogD(TAG, "write2File: " + content);
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "write2File, Throwable: " + e.toString());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * The stored string, or "" when nothing was written or the file can't be read.
     */
    public synchronized String readFromFile() {
        File file;
        try {
            file = getDeepLinkFile();
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "readFromFile, Throwable: " + e.toString());
            return "";
        }
        if (!file.exists()) {
            return "";
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Chunks are collected as raw bytes and decoded once at the end, so a multi-byte UTF-8
            // character split across two 1024-byte reads still decodes correctly.
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            String content = new String(outputStream.toByteArray(), "UTF-8");
            BaseUtil.MSDKLogD(TAG, "readFromFile: " + content);
            return content;
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "readFromFile, Throwable: " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                }
            }
        }
        return "";
    }

    /**
     * Empties the stored string; readFromFile then gives "".
     */
    public void clearFile() {
        write2File("");
    }
}
