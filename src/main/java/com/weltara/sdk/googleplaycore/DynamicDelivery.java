/*
 * Wraps the Play Core split-install API in a process-wide singleton that installs, tracks, cancels
 * and defers dynamic feature modules by name. init must run first: it installs SplitCompat and
 * creates the SplitInstallManager that the other methods need, and fini cancels open sessions and
 * drops it. startInstall creates one InstallRequestWrapper per module and stores it in a map keyed
 * by module name, and the task's session id is written into the wrapper on success. A single
 * shared state listener matches incoming session states to wrappers by that id, forwards them as
 * string maps to the caller's InstallListener, and removes the wrapper on a terminal status. When
 * a session needs user confirmation, startConfirmationDialogForResult launches the dialog with a
 * fixed request code and records the module name in a static field, which onActivityResult reads
 * to route the result back.
 */
package com.weltara.sdk.googleplaycore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Google动态模块功能相关
 * Google动态下载模块分为按需安装和延迟安装
 * InstallRequestWrapper: 安装请求封装类，包含InstallListener、SplitInstallRequest和会话状态
 *
 * 动态子模块
 * 一、按需安装
 *   调用startInstall，通过InstallListener.onStateUpdate监听下载进度
 * 二、延迟安装
 *   1.访问功能前可调用isInstalled或getInstalledModules检测模块是否已经安装过
 *   2.若本地没有安装，则调用deferredInstall安装模块
 * 三、卸载模块
 *   调用deferredUninstall卸载模块
 */
public final class DynamicDelivery {
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "DynamicDelivery";

    /**
     * Static, so one switch covers the whole process; all logging in this class is inside a check
     * of this flag, so nothing is logged while it is false.
     */
    private static boolean mDebug = false;

    public static void setDebug(boolean debug) {
        mDebug = debug;
    }

    private Context mContext = null;
    /**
     * Stays null until init finds Play Core on the classpath; while it is null the public query
     * and install methods return early with null, false or no action.
     */
    private SplitInstallManager mSplitInstallManager = null;
    /**
     * In-flight on-demand installs keyed by module name, created lazily by startInstall. A present
     * entry makes a second startInstall for the same module return at once. Entries leave on task
     * failure, a terminal session status, cancelInstall, a declined confirmation dialog, or fini.
     */
    private HashMap<String, InstallRequestWrapper> mInstallRequestWrappers = null;
    /**
     * Created on the first startInstall and shared by every wrapper afterwards, so it must not
     * hold per-module state.
     */
    private InstallRequestListener mInstallRequestListener = null;
    /**
     * One listener receives session updates for all modules; it is registered once on the first
     * startInstall and unregistered in fini.
     */
    private SplitInstallStateUpdatedListener mSplitInstallStateUpdatedListener = null;

    /**
     * 安装监听
     */
    public interface InstallListener {
        // startInstall的任务成功之后收到
        public void onTaskSuccess(String moduleName);

        // startInstall的任务失败之后收到
        public void onTaskFailure(String moduleName, String errorMsg);

        // 安装会话状态更新时收到，可获取下载的进度
        public void onStateUpdate(String moduleName, HashMap<String, String> state);

        // 在startConfirmationDialogForResult确认安装之后收到
        public void onResult(String moduleName, boolean success);
    }

    /**
     * 安装请求监听
     */
    private interface InstallRequestListener {
        /**
         * Invoked after the wrapper's session id has been stored, so the wrapper can already be
         * matched against session updates.
         */
        public void onTaskSuccess(InstallRequestWrapper requestWrapper);

        /**
         * errorMsg is the exception's toString(), or "Unknown Error" when the exception is null.
         */
        public void onTaskFailure(InstallRequestWrapper requestWrapper, String errorMsg);
    }

    /**
     * 安装请求封装类，包含安装监听和SplitInstallRequest对象
     */
    private class InstallRequestWrapper {
        private String mModuleName;
        /**
         * Stays 0 until the install task succeeds; the other methods treat only values above 0 as
         * a real session, and the state listener matches updates against this value.
         */
        private int mSessionId;
        private SplitInstallRequest mRequest;
        /**
         * Latest session state delivered by the state listener; startConfirmationDialogForResult
         * needs it to launch the dialog, so it is unavailable before the first update.
         */
        private SplitInstallSessionState mState;
        private InstallListener mInstallListener;
        private InstallRequestListener mRequestListener;

        /**
         * Builds a request for exactly one module; the session id is filled in later by
         * setTaskRequestListener.
         */
        public InstallRequestWrapper(String moduleName, InstallListener listener) {
            mModuleName = moduleName;
            mInstallListener = listener;

            SplitInstallRequest.Builder builder = SplitInstallRequest.newBuilder();
            builder.addModule(moduleName);
            mRequest = builder.build();
        }

        public String getModuleName() {
            return mModuleName;
        }

        public InstallListener getInstallListener() {
            return mInstallListener;
        }

        public SplitInstallRequest getRequest() {
            return mRequest;
        }

        public int getSessionId() {
            return mSessionId;
        }

        /**
         * 注册任务监听
         *
         * @param task        Task
         * @param reqListener InstallRequestListener
         */
        public void setTaskRequestListener(Task<Integer> task, InstallRequestListener reqListener) {
            // With a null task nothing is attached and mRequestListener keeps its previous value,
            // so no success or failure callback will ever arrive for this wrapper.
            if (task == null)
                return;
            mRequestListener = reqListener;
            task.addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer integer) {
                    // The id is stored before the request listener runs, so that from this point
                    // cancelInstall, getInstallState and the state listener can find the session.
                    mSessionId = integer;
                    if (mDebug) {
                        Log.d(TAG, "setTaskRequestListener, onSuccess, sessionId: " + mSessionId);
                    }
                    if (mRequestListener != null) {
                        // Exceptions thrown by caller code are caught and only logged, so they
                        // never propagate into the Task callback dispatch.
                        try {
                            mRequestListener.onTaskSuccess(InstallRequestWrapper.this);
                        } catch (Throwable t) {
                            if (mDebug) {
                                Log.e(TAG, "setTaskRequestListener, onSuccess, Throwable: " + t.toString());
                            }
                        }
                    }
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Example: a null exception yields "Unknown Error"; otherwise the exception's
                    // class name and message as given by toString().
                    String message = (e != null) ? e.toString() : null;
                    if (message == null) {
                        message = "Unknown Error";
                    }
                    if (mDebug) {
                        Log.e(TAG, "setTaskRequestListener, onFailure, errorMsg: " + message);
                    }
                    if (mRequestListener != null) {
                        try {
                            mRequestListener.onTaskFailure(InstallRequestWrapper.this, message);
                        } catch (Throwable t) {
                            if (mDebug)
                                Log.e(TAG, "setTaskRequestListener, onFailure, Throwable: " + t.toString());
                        }
                    }
                }
            });
        }

        public void setState(SplitInstallSessionState state) {
            mState = state;
        }

        public SplitInstallSessionState getState() {
            return mState;
        }

        /**
         * Drops the listener, request and state but keeps the module name and session id; later
         * callbacks on a cleared wrapper find a null listener and skip notifying.
         */
        public void clear() {
            mInstallListener = null;
            mRequest = null;
            mState = null;
            mRequestListener = null;
        }
    }

    /**
     * startConfirmationDialogForResult对应的模块名
     */
    private static String mConfirmationDialogForResultModuleName = "";

    /**
     * onActivityResult
     * @param requestCode int
     * @param resultCode int
     * @param data Intent
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, so the host activity can forward every
        // result here unconditionally.
        if (requestCode == DynamicDelivery.GOOGLE_DYNAMICDELIVERY_REQUEST_CODE) {
            // getInstance creates the singleton if needed; if no install was ever started the map
            // is null and only the module name is reset.
            DynamicDelivery manager = DynamicDelivery.getInstance();
            if (manager.mInstallRequestWrappers != null) {
                try {
                    InstallRequestWrapper requestWrapper = manager.mInstallRequestWrappers.get(mConfirmationDialogForResultModuleName);
                    if (requestWrapper != null) {
                        InstallListener listener = requestWrapper.getInstallListener();
                        if (listener != null) {
                            try {
                                // success is true only for Activity.RESULT_OK; any other code is
                                // reported as false.
                                listener.onResult(requestWrapper.getModuleName(), (resultCode == Activity.RESULT_OK));
                            } catch (Throwable t) {
                                if (mDebug) {
                                    Log.e(TAG, "onActivityResult, onResult, Throwable: " + t.toString());
                                }
                            }
                        }
                        // 0 is Activity.RESULT_CANCELED; a declined dialog drops the wrapper so
                        // startInstall can be called for the module again, while other codes keep
                        // it so session updates continue to arrive.
                        if (resultCode == 0) {
                            manager.mInstallRequestWrappers.remove(mConfirmationDialogForResultModuleName);
                        }
                    }
                } catch (Throwable t) {
                    if (mDebug) {
                        Log.e(TAG, "onActivityResult, Throwable: " + t.toString());
                    }
                }
            }

            // Reset after each handled result so a later result with this request code is not
            // routed to the same module.
            mConfirmationDialogForResultModuleName = "";
        }
    }

    /**
     * 用于startConfirmationDialogForResult
     */
    private static final int GOOGLE_DYNAMICDELIVERY_REQUEST_CODE = 8000;

    /**
     * Null means not yet probed; after the first isAvailable call it holds the cached answer.
     */
    private static volatile Boolean mIsAvailable = null;

    /**
     * 是否支持动态模块
     *
     * @return boolean
     */
    public static boolean isAvailable() {
        if (mIsAvailable != null) {
            return mIsAvailable;
        }
        boolean available = false;
        try {
            // Class.forName throws when Play Core is not on the classpath, which is caught below
            // and leaves available false.
            Class<?> splitInstallManagerClass = Class.forName("com.google.android.play.core.splitinstall.SplitInstallManager");
            if (splitInstallManagerClass != null) {
                available = true;
            }
        } catch (Throwable t) {
            if (mDebug) {
                Log.w(TAG, "isAvailable, Throwable: " + t.toString());
            }
        }
        // Caching avoids repeating the reflective lookup on each call.
        mIsAvailable = available;
        return mIsAvailable;
    }

    private static DynamicDelivery mInstance = null;

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static DynamicDelivery getInstance() {
        if (mInstance == null) {
            mInstance = new DynamicDelivery();
        }
        return mInstance;
    }
    
    private DynamicDelivery() {

    }

    /**
     * 初始化
     *
     * @param context Context
     */
    public void init(Context context) {
        mContext = context;
        if (isAvailable()) {
            // 初始化SplitCompat框架
            SplitCompat.install(context);
            mSplitInstallManager = SplitInstallManagerFactory.create(context);
        }
    }

    /**
     * 销毁
     */
    public void fini() {
        mContext = null;
        // Unregistered before the manager reference is dropped, so the listener stops receiving
        // updates.
        if (mSplitInstallStateUpdatedListener != null) {
            mSplitInstallManager.unregisterListener(mSplitInstallStateUpdatedListener);
            mSplitInstallStateUpdatedListener = null;
        }
        mInstallRequestListener = null;
        if (mInstallRequestWrappers != null) {
            for (Map.Entry<String, InstallRequestWrapper> it : mInstallRequestWrappers.entrySet()) {
                InstallRequestWrapper value = it.getValue();
                if (value != null) {
                    int sessionId = value.getSessionId();
                    // Only wrappers whose task succeeded have a session to cancel; a failed cancel
                    // is logged and ignored so every wrapper is still cleared.
                    if (sessionId > 0) {
                        try {
                            mSplitInstallManager.cancelInstall(sessionId);
                        } catch (Throwable t) {
                            if (mDebug) {
                                Log.e(TAG, "fini, cancelInstall, Throwable: " + t.toString());
                            }
                        }
                    }
                    value.clear();
                }
            }
            mInstallRequestWrappers.clear();
            mInstallRequestWrappers = null;
        }
        mSplitInstallManager = null;
        // Resets the pending dialog module so a result arriving after fini is not matched to an
        // old module.
        mConfirmationDialogForResultModuleName = "";
    }

    /**
     * 安装的模块列表中是否存在，若为true，则不需要重新安装
     *
     * @param moduleName String
     */
    public boolean isInstalled(String moduleName) {
        // A null or empty name always returns false without touching the manager.
        if (moduleName == null || moduleName.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "isInstalled, moduleName is null or empty");
            }
            return false;
        }
        Set<String> modules = getInstalledModules();
        // A null set means init has not created the manager. Example: installed modules {"a","b"}
        // make isInstalled("b") return true and isInstalled("c") false.
        if (modules == null || modules.isEmpty()) {
            if (mDebug) {
                Log.w(TAG, "isInstalled, modules is null or empty");
            }
            return false;
        }
        return modules.contains(moduleName);
    }

    /**
     * 当前设备已安装的模块
     *
     * @return Set<String>
     */
    public Set<String> getInstalledModules() {
        if (mSplitInstallManager == null) {
            if (mDebug) {
                Log.e(TAG, "getInstalledModules, SplitInstallManager is null");
            }
            return null;
        }
        // Result comes straight from the manager; a null return here means the manager is not yet
        // created.
        return mSplitInstallManager.getInstalledModules();
    }

    /**
     * 下载模块
     *
     * @param moduleName String
     * @param listener   InstallListener
     */
    public void startInstall(String moduleName, InstallListener listener) {
        if (moduleName == null || moduleName.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "startInstall, moduleName is null or empty");
            }
            return;
        }

        if (mSplitInstallManager == null) {
            if (mDebug) {
                Log.e(TAG, "startInstall, SplitInstallManager is null");
            }
            return;
        }

        // The map is created on the first install; afterwards an existing entry means an install
        // for this module is already tracked, and the call returns without notifying the new
        // listener.
        if (mInstallRequestWrappers == null) {
            mInstallRequestWrappers = new HashMap<String, InstallRequestWrapper>();
        } else {
            InstallRequestWrapper wrapper = mInstallRequestWrappers.get(moduleName);
            if (wrapper != null) {
                return;
            }
        }

        if (mDebug) {
            Log.d(TAG, "startInstall, moduleName: " + moduleName);
        }

        // Built once; onTaskFailure clears and removes the wrapper so the module can be requested
        // again.
        if (mInstallRequestListener == null) {
            mInstallRequestListener = new InstallRequestListener() {
                @Override
                public void onTaskSuccess(InstallRequestWrapper requestWrapper) {
                    if (requestWrapper == null) {
                        if (mDebug) {
                            Log.e(TAG, "startInstall, onTaskSuccess, requestWrapper is null");
                        }
                        return;
                    }
                    String moduleName = requestWrapper.getModuleName();
                    InstallListener listener = requestWrapper.getInstallListener();
                    if (listener != null) {
                        try {
                            listener.onTaskSuccess(moduleName);
                        } catch (Throwable t) {
                            if (mDebug) {
                                Log.e(TAG, "startInstall, onTaskSuccess, Throwable: " + t.toString());
                            }
                        }
                    }
                }

                @Override
                public void onTaskFailure(InstallRequestWrapper requestWrapper, String errorMsg) {
                    if (requestWrapper == null) {
                        if (mDebug) {
                            Log.e(TAG, "startInstall, onTaskFailure, requestWrapper is null");
                        }
                        return;
                    }
                    String moduleName = requestWrapper.getModuleName();
                    InstallListener listener = requestWrapper.getInstallListener();
                    if (listener != null) {
                        try {
                            listener.onTaskFailure(moduleName, errorMsg);
                        } catch (Throwable t) {
                            if (mDebug) {
                                Log.e(TAG, "startInstall, onTaskFailure, Throwable: " + t.toString());
                            }
                        }
                    }
                    requestWrapper.clear();
                    // Removal is by module name, which matches the key used in startInstall.
                    mInstallRequestWrappers.remove(moduleName);
                }
            };
        }

        if (mSplitInstallStateUpdatedListener == null) {
            mSplitInstallStateUpdatedListener = new SplitInstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(SplitInstallSessionState splitInstallSessionState) {
                    if (splitInstallSessionState == null) {
                        if (mDebug) {
                            Log.e(TAG, "startInstall, onStateUpdate, splitInstallSessionState is null");
                        }
                        return;
                    }
                    if (mInstallRequestWrappers != null) {
                        // Updates are matched by session id. Example: an update for session 7
                        // reaches only the wrapper whose mSessionId is 7; updates for sessions not
                        // started here match nothing and are ignored.
                        int sessionId = splitInstallSessionState.sessionId();
                        for (Map.Entry<String, InstallRequestWrapper> it : mInstallRequestWrappers.entrySet()) {
                            InstallRequestWrapper requestWrapper = it.getValue();
                            if (requestWrapper != null && requestWrapper.getSessionId() == sessionId) {
                                String moduleName = requestWrapper.getModuleName();
                                // State is saved before the listener runs, so the listener may
                                // call startConfirmationDialogForResult from inside onStateUpdate.
                                requestWrapper.setState(splitInstallSessionState);
                                InstallListener listener = requestWrapper.getInstallListener();
                                if (listener != null) {
                                    try {
                                        listener.onStateUpdate(moduleName, parseSplitInstallSessionState(moduleName, splitInstallSessionState));
                                    } catch (Throwable t) {
                                        if (mDebug) {
                                            Log.e(TAG, "startInstall, onStateUpdate, Throwable: " + t.toString());
                                        }
                                    }
                                }
                                // 会话结束后移除请求
                                switch (splitInstallSessionState.status()) {
                                    // Only these three statuses remove the wrapper; other statuses
                                    // such as one requiring user confirmation keep it so the
                                    // session stays tracked. After removal getInstallState returns
                                    // null for the module.
                                    case SplitInstallSessionStatus.INSTALLED:
                                    case SplitInstallSessionStatus.CANCELED:
                                    case SplitInstallSessionStatus.FAILED:
                                        mInstallRequestWrappers.remove(moduleName);
                                        break;
                                }
                                // Leaving the loop right after the match also means the iteration
                                // never continues over a map that was just modified.
                                break;
                            }
                        }
                    }
                }
            };
            // Registered before the first install starts, so early session updates are not missed.
            mSplitInstallManager.registerListener(mSplitInstallStateUpdatedListener);
        }

        try {
            // The wrapper is stored only after its task listeners are attached; if startInstall
            // throws, nothing is stored and the module can be retried.
            InstallRequestWrapper requestWrapper = new InstallRequestWrapper(moduleName, listener);
            Task<Integer> task = mSplitInstallManager.startInstall(requestWrapper.getRequest());
            requestWrapper.setTaskRequestListener(task, mInstallRequestListener);
            mInstallRequestWrappers.put(moduleName, requestWrapper);
        } catch (Throwable t) {
            if (mDebug)
                Log.e(TAG, "startInstall, Throwable: " + t.toString());
        }
    }

    /**
     * 若安装需要用户确认，则调用此方法，否则无法进行安装
     *
     * @param activity   Activity
     * @param moduleName String
     */
    public void startConfirmationDialogForResult(Activity activity, String moduleName) {
        if (moduleName == null || moduleName.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "startConfirmationDialogForResult, moduleName is null or empty");
            }
            return;
        }

        if (mSplitInstallManager == null) {
            if (mDebug) {
                Log.e(TAG, "startConfirmationDialogForResult, SplitInstallManager is null");
            }
            return;
        }
        // Does nothing unless the module has a tracked wrapper that has received at least one
        // state update, since the dialog needs that state.
        if (mInstallRequestWrappers != null) {
            InstallRequestWrapper requestWrapper = mInstallRequestWrappers.get(moduleName);
            if (requestWrapper != null) {
                SplitInstallSessionState state = requestWrapper.getState();
                if (state != null) {
                    try {
                        // The name is recorded before launching so onActivityResult can find the
                        // module, and reset if the launch throws.
                        mConfirmationDialogForResultModuleName = moduleName;
                        mSplitInstallManager.startConfirmationDialogForResult(state, activity, GOOGLE_DYNAMICDELIVERY_REQUEST_CODE);
                    } catch (Throwable t) {
                        if (mDebug)
                            Log.e(TAG, "startConfirmationDialogForResult, Throwable: " + t.toString());
                        mConfirmationDialogForResultModuleName = "";
                    }
                }
            }
        }
    }

    /**
     * 获取模块安装状态
     *
     * @param moduleName String
     * @return HashMap<String, String>
     */
    public HashMap<String, String> getInstallState(String moduleName) {
        if (moduleName == null || moduleName.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "getInstallState, moduleName is null or empty");
            }
            return null;
        }

        if (mSplitInstallManager == null) {
            if (mDebug) {
                Log.e(TAG, "getInstallState, SplitInstallManager is null");
            }
            return null;
        }

        if (mInstallRequestWrappers != null) {
            InstallRequestWrapper requestWrapper = mInstallRequestWrappers.get(moduleName);
            if (requestWrapper != null) {
                // The session query is asynchronous; a map is returned only if the task has
                // already completed successfully at call time, so callers can get null while an
                // install is running or before the session id is known.
                int sessionId = requestWrapper.getSessionId();
                if (mDebug) {
                    Log.d(TAG, "getInstallState, moduleName: " + moduleName + ", sessionId: " + sessionId);
                }
                if (sessionId > 0) {
                    Task<SplitInstallSessionState> task = mSplitInstallManager.getSessionState(sessionId);
                    if (task != null && task.isComplete() && task.isSuccessful()) {
                        SplitInstallSessionState state = task.getResult();
                        return parseSplitInstallSessionState(moduleName, state);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 取消安装
     *
     * @param moduleName String
     */
    public void cancelInstall(String moduleName) {
        if (moduleName == null || moduleName.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "cancelInstall, moduleName is null or empty");
            }
            return;
        }

        if (mSplitInstallManager == null) {
            if (mDebug) {
                Log.e(TAG, "cancelInstall, SplitInstallManager is null");
            }
            return;
        }

        if (mInstallRequestWrappers != null) {
            // Only modules started through startInstall can be cancelled here.
            InstallRequestWrapper requestWrapper = mInstallRequestWrappers.get(moduleName);
            if (requestWrapper != null) {
                int sessionId = requestWrapper.getSessionId();
                if (mDebug) {
                    Log.d(TAG, "cancelInstall, moduleName: " + moduleName + ", sessionId: " + sessionId);
                }
                if (sessionId > 0) {
                    try {
                        mSplitInstallManager.cancelInstall(sessionId);
                    } catch (Throwable t) {
                        if (mDebug)
                            Log.e(TAG, "cancelInstall, Throwable: " + t.toString());
                    }
                }
                // The wrapper is cleared and removed even when no session id exists yet or the
                // cancel throws, so the module is no longer tracked either way.
                requestWrapper.clear();
                mInstallRequestWrappers.remove(moduleName);
            }
        }
    }

    /**
     * 延迟安装
     *
     * @param moduleName String
     */
    public void deferredInstall(String moduleName) {
        if (moduleName == null || moduleName.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "deferredInstall, moduleName is null or empty");
            }
            return;
        }

        if (mSplitInstallManager == null) {
            if (mDebug) {
                Log.e(TAG, "deferredInstall, SplitInstallManager is null");
            }
            return;
        }

        if (mDebug) {
            Log.d(TAG, "deferredInstall, moduleName: " + moduleName);
        }

        try {
            // Deferred requests are not added to the wrapper map and report no progress;
            // Arrays.asList wraps the single name in a list.
            mSplitInstallManager.deferredInstall(Arrays.asList(moduleName));
        } catch (Throwable t) {
            if (mDebug)
                Log.e(TAG, "deferredInstall, Throwable: " + t.toString());
        }
    }

    /**
     * 延迟卸载
     *
     * @param moduleName String
     */
    public void deferredUninstall(String moduleName) {
        if (moduleName == null || moduleName.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "deferredUninstall, moduleName is null or empty");
            }
            return;
        }

        if (mSplitInstallManager == null) {
            if (mDebug) {
                Log.e(TAG, "deferredUninstall, SplitInstallManager is null");
            }
            return;
        }

        if (mDebug) {
            Log.d(TAG, "deferredUninstall, moduleName: " + moduleName);
        }

        try {
            // Like deferredInstall, nothing is tracked and no callback is delivered to the caller.
            mSplitInstallManager.deferredUninstall(Arrays.asList(moduleName));
        } catch (Throwable t) {
            if (mDebug)
                Log.e(TAG, "deferredUninstall, Throwable: " + t.toString());
        }
    }

    /**
     * Converts a session state into string values for callers. A null state gives an empty map; if
     * a getter throws, the map keeps the entries put before it. Example: bytesDownloaded 512 and
     * totalBytesToDownload 2048 become "512" and "2048", from which a caller can compute 25
     * percent progress.
     */
    private HashMap<String, String> parseSplitInstallSessionState(String moduleName, SplitInstallSessionState state) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (state != null) {
            try {
                map.put("moduleName", moduleName);
                map.put("sessionId", String.valueOf(state.sessionId()));
                map.put("status", String.valueOf(state.status()));
                map.put("hasTerminalStatus", String.valueOf(state.hasTerminalStatus()));
                map.put("errorCode", String.valueOf(state.errorCode()));
                map.put("bytesDownloaded", String.valueOf(state.bytesDownloaded()));
                map.put("totalBytesToDownload", String.valueOf(state.totalBytesToDownload()));
                // Collections are joined with commas, so modules "a" and "b" become "a,b".
                map.put("moduleNames", StringUtils.join(state.moduleNames(), ","));
                map.put("languages", StringUtils.join(state.languages(), ","));
            } catch (Throwable t) {
                if (mDebug)
                    Log.e(TAG, "parseSplitInstallSessionState, onSuccess, Throwable: " + t.toString());
            }
        }
        return map;
    }
}
