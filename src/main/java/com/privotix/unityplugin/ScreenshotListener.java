/*
 * Detects screenshots by watching the internal and external MediaStore image collections and
 * testing the newest recently added image. The observers run on the main looper and only queue the
 * collection URI in a map keyed by its string; a single background worker thread drains that map
 * and queries each URI for images added in the last ten seconds. The newest row's path, or on
 * Android Q and later its relative path plus display name, is checked against recently handled
 * entries, then tested for age and screenshot keywords before the screenshot callback fires.
 * startListen must run before any detection, and stopListen unregisters the observers and clears
 * the callbacks; all state lives in one lazily created instance.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import com.weltara.sdk.Utile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 监听截屏事件
 */
public final class ScreenshotListener {
    private static final String TAG = "ScreenshotListener";

    private static final String[] MEDIA_PROJECTIONS = {
            Media._ID,
            Media.DATA,
            Media.DATE_TAKEN,
            Media.DATE_ADDED,
    };

    /**
     * Columns queried below Android Q, where DATA holds the full file path that the keyword test
     * reads.
     */
    private static final String[] MEDIA_PROJECTIONS_API_16 = {
            Media._ID,
            Media.DATA,
            Media.DATE_TAKEN,
            Media.WIDTH,
            Media.HEIGHT,
            Media.DATE_ADDED
    };

    /**
     * Columns queried on Android Q and later; DATA is replaced by RELATIVE_PATH and DISPLAY_NAME,
     * which are joined into the path that the keyword test reads.
     */
    private static final String[] MEDIA_PROJECTIONS_API_Q = {
            Media._ID,
            Media.RELATIVE_PATH,
            Media.DISPLAY_NAME,
            Media.DATE_TAKEN,
            Media.WIDTH,
            Media.HEIGHT,
            Media.DATE_ADDED
    };


    /**
     * Bounds for mHasCallbackPaths: once it holds 20 entries, the 5 oldest are dropped before the
     * next one is added.
     */
    private static final int CALLBACK_LIMIT_NUM = 20;
    private static final int DELETE_LIMIT_NUM = 5;



    /**
     * 截屏关键字
     */
    private static List<String> mKeywords = null;

    /**
     * 单例对象
     */
    private static ScreenshotListener mInstance = null;

    /**
     * 获取单例对象
     * 
     * @return 返回单例
     */
    public static ScreenshotListener getInstance() {
        // Checked again inside the lock so that two threads racing here create only one instance.
        if (mInstance == null) {
            synchronized (ScreenshotListener.class) {
                if (mInstance == null) {
                    mInstance = new ScreenshotListener();
                }
            }
        }

        return mInstance;
    }

    /**
     * Recently handled file paths or display names, oldest first; checkCallback uses it to skip a
     * row that was already processed.
     */
    private final List<String> mHasCallbackPaths = new ArrayList<String>();
    /**
     * 是否开启debug日志
     */
    private boolean mDebug = false;

    /**
     * 截图文件拷贝保存路径
     */
    private String mCopyFilePath = null;

    /**
     * 上下文
     */
    private Context mContext = null;

    /**
     * MediaContent改变回调处理函数
     */
    private MediaContentChangedCallback mMediaContentChangedCallback = null;

    /**
     * 截屏回调事件
     */
    private ScreenshotCallback mScreenshotCallback = null;


    /**
     * 最近那次通知的uri
     */
    private Uri mContentUri = null;


    /**
     * 最近一次截屏回调的值
     */
    private String mFilePath = "";

    /**
     * 是否开启监听
     */
    private boolean mIsListened = false;

    /**
     * 开始监听的时间
     */
    private long mStartListenTime = 0;

    /**
     * ui线程接口
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    /**
     * 内部存储
     */
    private MediaContentObserver mInternalObserver = null;

    /**
     * 外部存储
     */
    private MediaContentObserver mExternalObserver = null;


    /**
     * Media改变回调事件
     */
    private MediaContentObserver.ChangedCallback onMediaContentChangedCallback = null;


    /**
     * 通知线程
     */
    private Thread mNotifyThread = null;

    /**
     * 记录最后一次通知的uri
     */
    private ConcurrentHashMap<String, Uri> mLastNotifiedURIInfos = new ConcurrentHashMap<String, Uri>();


    /**
     * 私有构造函数
     */
    private ScreenshotListener() {
        // The keyword list is static and filled here once, so addKeyword and removeKeyword change
        // the set shared by the single instance; matching is a substring test on the lower-cased
        // path.
        if (mKeywords == null) { // 添加截图关键字
            mKeywords = new ArrayList<String>();
            mKeywords.addAll(Arrays.asList(
                    "screenshot",
                    "screen shot",
                    "screen-shot",
                    "screen_shot",
                    "screencapture",
                    "screen capture",
                    "screen-capture",
                    "screen_capture",
                    "screencap",
                    "screen cap",
                    "screen-cap",
                    "screen_cap",
                    "截屏"
                   ));
        }
    }

    /**
     * 设置截图文件拷贝保存路径
     * 
     * @param filePath 路径
     */
    public void setCopyFilePath(String filePath) {
        this.mCopyFilePath = filePath;
    }

    /**
     * 打开调试开关,即查看日志
     * 
     * @param enabled true：打开(日志输出)，false：关闭(日志不会输出)
     */
    public void setDebug(boolean enabled){
        this.mDebug = enabled;
    }


    /**
     * 添加截屏文件过滤关键字-小写后的文件路径包含某个关键字时,就会产生截图事件
     * 
     * @param keyword 要添加的关键字(如果为null或者空字符串,则无效)
     */
    public void addKeyword(String keyword) {
        if (keyword == null || keyword.isEmpty()) return;

        if (mKeywords != null) {
            // The keyword is stored as given and duplicates are kept; since only the path is
            // lower-cased in checkScreenShot, a keyword with upper-case letters can never match.
            mKeywords.add(keyword);
        }
    }

    /**
     * 移除截屏文件过滤关键字-移除之前已经设置的关键字
     * 
     * @param keyword 要移除的关键字(如果为null或者空字符串,则无效)
     */
    public void removeKeyword(String keyword) {
        if (keyword == null || keyword.isEmpty()) return;

        if (mKeywords != null) {
            // List.remove(Object) drops only the first equal entry, so a keyword added twice must
            // be removed twice.
            mKeywords.remove(keyword);
        }
    }

    /**
     * 开始监听截屏
     * 
     * @param context 上下文
     * @param mediaContentChangedCallback Media改变回调事件
     * @param screenshotCallback 监听到截屏回调事件
     */
    public void startListen(Context context, MediaContentChangedCallback mediaContentChangedCallback,
        ScreenshotCallback screenshotCallback){
        if (context == null) {
            if (mDebug) {
                Utile.LogWarn(TAG, "startListen, context is null");
            }
            return;
        }

        // A repeated call while listening is ignored, so the first context and callbacks stay in
        // use until stopListen.
        if (mIsListened == true) {// 已经开启监听
            return;
        }

        this.mContext = context;
        this.mMediaContentChangedCallback = mediaContentChangedCallback;
        this.mScreenshotCallback = screenshotCallback;
        // Reset so that if both registrations fail no start time remains; it is set below only
        // when at least one observer is registered.
        mStartListenTime = 0;

        // The URI callback is built once and shared by both observers; stopListen sets it to null,
        // so the next start builds a new one.
        if (onMediaContentChangedCallback == null) {
            onMediaContentChangedCallback = new MediaContentObserver.ChangedCallback() {
                @Override
                public void onNotify(Uri uri) {
                    if (uri == null) return;

                    try {
                        String key = uri.toString();
                        if (key == null || key.isEmpty()) return;

                        // The key is removed only after the worker thread finishes processing that
                        // URI, so a change reported meanwhile for the same collection is dropped
                        // rather than queued again.
                        if (mLastNotifiedURIInfos.containsKey(key)) {
                            if (mDebug) {
                                Utile.LogWarn(TAG, "startListen, onNotify, exist uri: " + key);
                            }
                            return;
                        }

                        // The entry must be in the map before checkNotifyThread runs: the worker
                        // only exits after seeing an empty map under the same lock, so either it
                        // picks up this entry or a new worker is started.
                        mLastNotifiedURIInfos.put(key, uri);
                        if (mDebug) {
                            Utile.LogDebug(TAG, "startListen, onNotify, uri: " + key);
                        }
                        checkNotifyThread();
                    } catch (Throwable e) {
                        if (mDebug) {
                            Utile.LogError(TAG, "startListen, onNotify, Throwable: " + e.toString());
                        }
                    }
                }
            };
        }

        // On Android Q and later the observers also receive changes reported for child URIs of
        // each collection.
        boolean isAboveAPI_Q = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) ? true : false;

        // 注册内部存储
        try {
            // Notifications arrive on the main looper through mUIHandler, so onNotify only records
            // the URI and leaves the query work to the worker thread.
            mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, mUIHandler,
                onMediaContentChangedCallback);

            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, isAboveAPI_Q,
                mInternalObserver);
            // mIsListened becomes true if either registration succeeds; the two blocks are
            // independent, so a failure on the internal collection still lets the external one
            // work.
            mIsListened = true;
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "startListen, Throwable: " + e.toString());
            }
        }

        // 注册外部存储
        try {
            mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mUIHandler,
                onMediaContentChangedCallback);

            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, isAboveAPI_Q,
                mExternalObserver);
            mIsListened = true;
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "startListen, Throwable: " + e.toString());
            }
        }

        if (mIsListened) {
            // Images dated earlier than this are rejected by checkScreenShot, so files saved
            // before listening began never count as screenshots.
            mStartListenTime = System.currentTimeMillis();
        }

        mContentUri = null;
    }

    /**
     * 检测通知线程
     */
    private synchronized void checkNotifyThread() {
        // At most one worker exists at a time; this method is synchronized on the instance, the
        // same monitor the worker holds when it clears mNotifyThread before exiting.
        if (mNotifyThread == null) {
            try {
                mNotifyThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Lowers the worker's priority so the MediaStore queries do not
                            // compete with the UI thread.
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Throwable e) {
                            if (mDebug) {
                                Log.w(TAG, "checkNotifyThread, run, setThreadPriority Throwable: " + e.toString());
                            }
                        }

                        while (true) {
                            Uri uri = null;
                            try {
                                // Walks the whole entry set and keeps the last value seen; the map
                                // only ever receives the collection URIs passed by the two
                                // observers, so it holds at most two entries. If it is empty, uri
                                // stays null and the loop ends.
                                Set<Map.Entry<String, Uri>> entrySets = mLastNotifiedURIInfos.entrySet();
                                for (Map.Entry<String, Uri> entry : entrySets) {
                                    uri = entry.getValue();
                                }
                            } catch (Throwable e) {
                                if (mDebug) {
                                    Utile.LogError(TAG, "checkNotifyThread, run, entrySet Throwable: " + e.toString());
                                }
                            }

                            if (uri == null) break;

                            try {
                                // Each step catches its own exceptions, so a failing query still
                                // lets the entry be removed and the loop continue.
                                onMediaContentChanged(uri);
                            } catch (Throwable e) {
                                if (mDebug) {
                                    Utile.LogError(TAG, "checkNotifyThread, run, onMediaContentChanged Throwable: " + e.toString());
                                }
                            }

                            try {
                                String key = uri.toString();
                                if (key == null || key.isEmpty()) {
                                    break;
                                }

                                mLastNotifiedURIInfos.remove(key);

                                // 没有待处理的uri时结束线程
                                synchronized (ScreenshotListener.this) {
                                    // The emptiness test and the clearing of mNotifyThread happen
                                    // under the instance lock, so checkNotifyThread never sees a
                                    // non-null thread that is about to exit without reading a
                                    // newly queued URI.
                                    if (mLastNotifiedURIInfos.isEmpty()) {
                                        mNotifyThread = null;
                                        break;
                                    }
                                }
                            } catch (Throwable e) {
                                if (mDebug) {
                                    Utile.LogError(TAG, "checkNotifyThread, run, remove Throwable: " + e.toString());
                                }
                                break;
                            }

                            try {
                                // Pauses 100 ms between URIs so back-to-back changes are spread
                                // out.
                                Thread.sleep(100L);
                            } catch (Throwable e) {
                                if (mDebug) {
                                    Utile.LogError(TAG, "checkNotifyThread, run, sleep Throwable: " + e.toString());
                                }
                            }
                        }
                    }
                }, TAG + "-checkNotifyThread");
                // The thread is started inside the synchronized method, so mNotifyThread is
                // already set when another caller checks it.
                mNotifyThread.start();
            } catch (Throwable e) {
                if (mDebug) {
                    Utile.LogError(TAG, "checkNotifyThread, run, new thread Throwable: " + e.toString());
                }
            }
        }
    }

    /**
     * 停止监听截图事件
     */
    public void stopListen() {
        // The context is kept locally because unregistering needs it after the field is cleared.
        Context context = mContext;
        mContext = null;
        mMediaContentChangedCallback = null;
        mScreenshotCallback = null;
        mStartListenTime = 0;
        // Fields are reset even when not listening; a worker thread still running then sees
        // mIsListened false in onMediaContentChanged and returns without querying.
        onMediaContentChangedCallback = null;

        mContentUri = null;

        if (mIsListened == false) {// 已经停止监听
            return;
        }

        mIsListened = false;

        // Each observer is released in its own try block, so an error on one still lets the other
        // be unregistered and both fields end up null.
        if (mInternalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(mInternalObserver);
            } catch (Throwable e) {
                if (mDebug) {
                    Utile.LogError(TAG, "stopListen, Throwable: " + e.toString());
                }
            }
            mInternalObserver = null;
        }

        if (mExternalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(mExternalObserver);
            } catch (Throwable e) {
                if (mDebug) {
                    Utile.LogError(TAG, "stopListen, Throwable: " + e.toString());
                }
            }
            mExternalObserver = null;
        }
    }

    /**
     * 获取最近一次截屏回调的值
     */
    public String getFilePath() {
        // Holds the value last passed to onScreenshot, which handleMediaRowData always passes as a
        // fixed marker string; it is empty until the first detected screenshot.
        return mFilePath;
    }

    /**
     * 重新处理最近一次通知的uri
     */

    public void redo() {
        // Runs on the caller's thread, not the worker. mContentUri is cleared by
        // handleMediaRowData, startListen and stopListen, so this repeats work only when the last
        // query stopped early, for example with no cursor, no row, a missing copy path or a
        // duplicate; otherwise a null URI makes it return at once.
        onMediaContentChanged(mContentUri);
    }

    /**
     * 媒体文件发生改变回调函数(通知线程处理)
     */
    private void onMediaContentChanged(Uri contentUri) {
        // Stored before the guards so redo can repeat this URI even if this attempt stops early.
        mContentUri = contentUri;

        if (mIsListened == false) return;
        if (contentUri == null) return;

        if (mDebug) {
            Utile.LogDebug(TAG, "onMediaContentChanged, contentUri: " + contentUri.toString());
        }

        Cursor cursor = null;

        try {
            // DATE_ADDED is in seconds, so the window is the last ten seconds inclusive: at
            // 5,000,500 ms limitTime is 5000 and the arguments are "4990" and "5000".
            long limitTime = System.currentTimeMillis() / 1000;
            String selection = String.format("%s >= ? and %s <= ?", Media.DATE_ADDED, Media.DATE_ADDED);
            String[] selectionArgs = { ((limitTime - 10) + ""), ((limitTime) + "") };

            String[] projection = MEDIA_PROJECTIONS_API_16;
            String sortOrder = Media.DATE_ADDED + " DESC";

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                projection = MEDIA_PROJECTIONS_API_Q;
            }

            // 依次尝试不同的查询方式,直到拿到cursor
            try {
                // Appending " limit 1" to the sort order asks for only the newest row; the queries
                // below retry without the limit, then with all columns, and finally in ascending
                // order, where moveToFirst yields the oldest row in the window instead of the
                // newest.
                cursor = mContext.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder + " limit 1");
            } catch (Throwable e) {
                if (mDebug) {
                    Utile.LogWarn(TAG, "onMediaContentChanged, MEDIA_PROJECTIONS, DESC limit 1, Throwable: " + e.toString());
                }
            }

            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
                } catch (Throwable e) {
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, MEDIA_PROJECTIONS, DESC, Throwable: " + e.toString());
                    }
                }
            }

            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, null, selection, selectionArgs, sortOrder + " limit 1");
                } catch (Throwable e) {
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, null, DESC limit 1, Throwable: " + e.toString());
                    }
                }
            }

            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, null, selection, selectionArgs, sortOrder);
                } catch (Throwable e) {
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, null, DESC, Throwable: " + e.toString());
                    }
                }
            }

            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, null, selection, selectionArgs, Media.DATE_ADDED);
                } catch (Throwable e) {
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, null, , Throwable: " + e.toString());
                    }
                }
            }

            // Failures are reported to the Media callback as plain text rather than thrown.
            if (cursor == null) {
                if (mDebug) {
                    Utile.LogWarn(TAG, "onMediaContentChanged, cursor is null");
                }
                onMediaContentChanged("cursor is null");
                return;
            }

            if (!cursor.moveToFirst()) {
                if (mDebug) {
                    Utile.LogWarn(TAG, "onMediaContentChanged, cursor can not moveToFirst");
                }
                onMediaContentChanged("cursor can not moveToFirst");
                return;
            }

            // An empty value reports that a recent row was found, before any duplicate, age or
            // keyword test.
            onMediaContentChanged("");

            int mediaDataIndex = -1;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // The path column differs by version, matching the two projections.
                mediaDataIndex = cursor.getColumnIndex(Media.RELATIVE_PATH);
            } else {
                mediaDataIndex = cursor.getColumnIndex(Media.DATA);
            }
            int dateTakenIndex = cursor.getColumnIndex(Media.DATE_TAKEN);

            String data = cursor.getString(mediaDataIndex);
            long dateTaken = cursor.getLong(dateTakenIndex);

            // DATE_TAKEN is in milliseconds; a zero or negative value falls back to DATE_ADDED in
            // seconds, so 5000 becomes 5,000,000 ms for the time checks.
            if (dateTaken <= 0) {
                if (mDebug) {
                    Utile.LogDebug(TAG, "onMediaContentChanged, dateTaken < 0");
                }

                dateTakenIndex = cursor.getColumnIndex(Media.DATE_ADDED);
                dateTaken = TimeUnit.SECONDS.toMillis(cursor.getLong(dateTakenIndex));
            }

            boolean outerPath = false;
            String displayName = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // On Q and later a row is processed only after setCopyFilePath has set a non-empty
                // path; otherwise the method returns without any further callback.
                if (mCopyFilePath == null || mCopyFilePath.isEmpty()) {
                    if (mDebug) {
                        Utile.LogError(TAG, "onMediaContentChanged, mCopyFilePath is null or empty");
                    }
                    return;
                }

                outerPath = true;

                int displayNameIndex = cursor.getColumnIndex(Media.DISPLAY_NAME);
                displayName = cursor.getString(displayNameIndex);

                // Deduplication on Q uses the display name alone, so two images with the same name
                // in different folders count as one while the name is in the recent list; below Q
                // the full path is used.
                if (checkCallback(displayName)) {
                    return;
                }
            } else {
                if (checkCallback(data)) {
                    return;
                }
            }

            final String path;
            if (outerPath) {
                // The keyword check runs on the relative folder path joined with the display
                // name of the media row.
                path = data + displayName;
            } else {
                path = data;
            }

            // The name or path was recorded before the screenshot test, so a row that fails that
            // test is still skipped when it shows up again.
            handleMediaRowData(path, dateTaken);
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "onMediaContentChanged, Throwable: " + e.toString());
            }
            // The exception text is passed to the Media callback; the cursor is still closed in
            // finally.
            onMediaContentChanged(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 处理媒体数据
     */
    private void handleMediaRowData(String path, long dateTaken) {
        try {
            // Only rows passing the time and keyword test reach the screenshot callback.
            if (checkScreenShot(path, dateTaken)) {
                if (mDebug) {
                    Utile.LogDebug(TAG, "handleMediaRowData, data: " + path + ", dateTaken: " + dateTaken);
                }

                if (mScreenshotCallback != null) {
                    // The callback receives a fixed marker string, not the image path.
                    onScreenshot("please_use_unity_screenshot");
                }
            } else {
                if (mDebug) {
                    Utile.LogWarn(TAG, "handleMediaRowData, data: " + path + ", dateTaken: " + dateTaken + " may not be a sreenshot");
                }
            }
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "handleMediaRowData, Throwable: " + e.toString());
            }
        }

        // Clearing the URI here stops redo from reprocessing a row that already reached this step,
        // whether or not it was a screenshot.
        mContentUri = null;
    }

    /**
     * 判断指定的图片是否为截屏图片
     * 
     * @param data 媒体文件路径
     * @param dateTaken 媒体文件拍摄时间
     * @return true：是截屏图片;false: 不是截屏图片
     */
    private boolean checkScreenShot(String data, long dateTaken) {
        // Both bounds use milliseconds: with listening started at 1,000,000, now 1,012,000 and
        // dateTaken 1,001,000, the age of 11,000 exceeds 10,000 and the image is rejected.
        if (dateTaken < mStartListenTime) {
            return false;
        }
        if ((System.currentTimeMillis() - dateTaken) > 10 * 1000) {
            return false;
        }
        
        if (data == null || data.isEmpty()) {
            return false;
        } 
       

        // Lower-cases the path with the default locale and accepts on the first keyword it
        // contains; for example "Pictures/Screenshots/a.png" becomes "pictures/screenshots/a.png",
        // which contains "screenshot".
        String lowerCase = data.toLowerCase();
        for (int i = 0; i < mKeywords.size(); i++) {
            if (lowerCase.contains(mKeywords.get(i))) {
                return true;
            }
        }

        return false;
    }

    private boolean checkCallback(String filePath) {
        // A hit means the row was already handled, so the caller returns without notifying.
        if (mHasCallbackPaths.contains(filePath)) {
            return true;
        }

        // At 20 entries the 5 oldest are removed, leaving 15, and adding the new entry makes 16.
        if (mHasCallbackPaths.size() >= CALLBACK_LIMIT_NUM) {
            for (int i = 0; i < DELETE_LIMIT_NUM; i++) {
                mHasCallbackPaths.remove(0);
            }
        }

        mHasCallbackPaths.add(filePath);
        return false;
    }


    /**
     * Media改变回调事件
     *
     */
    public interface MediaContentChangedCallback {
        /**
         * Media改变回调事件
         *
         * @param value 要回调的值，可能是失败或者成功的信息
         */
        void onNotify(String value);
    }

    /**
     * 通知Media改变回调
     */
    private void onMediaContentChanged(String value) {
        // A null callback, as after stopListen, drops the message.
        if (mMediaContentChangedCallback != null) {
            mMediaContentChangedCallback.onNotify(value);
        }
    }

    /**
     * 截屏回调事件
     *
     */
    public interface ScreenshotCallback {
        /**
         * 截屏回调事件
         *
         * @param filePath 截屏回调的值
         */
        void onNotify(String filePath);
    }
    
    /**
     * 手机截屏之后,通知截屏回调
     */
    private void onScreenshot(String filePath) {
        // mFilePath keeps this value for getFilePath after the callback returns.
        this.mFilePath = filePath;

        if (mScreenshotCallback != null) {
            mScreenshotCallback.onNotify(filePath);
        }
    }


    /**
     * MediaContent内容改变监听类
     *
     */
    private final static class MediaContentObserver extends ContentObserver {
        /**
         * 要监听的uri
         */
        private Uri mContentUri = null;
        /**
         * Media内容改变回调
         */
        private ChangedCallback mChangedCallback = null;

        /**
         * Media内容改变监听类构造函数
         * 
         * @param contentUri 要监听的 uri
         * @param handler ui线程
         * @param changedCallback Media内容改变回调
         */
        public MediaContentObserver(Uri contentUri, Handler handler, ChangedCallback changedCallback) {
            // The handler decides which thread runs onChange; startListen passes the main-looper
            // handler.
            super(handler);

            mContentUri = contentUri;
            mChangedCallback = changedCallback;
        }

        /**
         * Media内容改变回调
         * 
         */
        public interface ChangedCallback {
            /**
             * Media内容改变回调
             * 
             * @param uri 内容改变的uri
             */
            void onNotify(Uri uri);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Reports the fixed collection URI it was built with rather than the changed item, so
            // every change in a collection maps to the same key in the pending map.
            if (mChangedCallback != null) {
                mChangedCallback.onNotify(mContentUri);
            }
        }
    }
}
