/*
 * Sits between the launcher and MobaGameUnityActivity, gating startup on four wait flags and then
 * relaying each intent as a tagged launch or a kill. During startup, each completion clears its
 * own flag and calls CheckNextLoadStep, and LoadAllPreFinished runs once all four are clear. Later
 * intents arrive through onNewIntent, which waits for any dex load still running before
 * onNewIntentCompleted dispatches on the intent's tag. Each focus gain posts mUnityStartRunable on
 * mkFocusTimeout after 500 ms to relaunch or kill. Once ShowErrorDialog sets
 * m_bIsApplicationCrashed, most methods return early. Deep links and launch extras are pushed into
 * the static mDeepLinkUrl and the PushNotification singleton.
 */
package com.privotix.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.privotix.unityplugin.ui.PromptDialog;
import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.Utile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@SuppressLint({"NewApi"})
public class MobaGameMainActivity extends Activity 
{
    public static final String TAG = "MobaGameMainActivity";

    // Only logs when passed true and stores nothing; every debug check in this class goes through
    // Utile.isDebug() instead.
    public static void SetDebug(boolean debug) {
        if (debug) {
            Log.d(TAG, "SetDebug: true");
        }
    }

    protected Handler mkFinishHandler = null;
    // Created in LoadAllPreFinished and null until then, so every null check on it skips
    // scheduling or cancelling mUnityStartRunable before startup finishes.
    protected Handler mkFocusTimeout = null;
    // Last focus value accepted by onWindowFocusChanged; mUnityStartRunable reads it when it runs
    // 500 ms later.
    protected boolean mHasFocus = false;
    // Built lazily by createUnityStartRunable and set back to null when it runs or in killMe, so
    // after one run, focus gains schedule nothing until a new one is created.
    protected Runnable mUnityStartRunable = null;
    // Stays 0 until GetThemeStyle runs; ChechBackGroundTransparent passes it to setTheme on every
    // call.
    protected int mThemeStyle = 0;

    // True while the background dex thread may still be running; the onNewIntent waiting thread
    // and the 8 s watchdog both poll it.
    private boolean mIsLoadingDex = false;
    // Non-null once a loader thread has started, so repeated LoadDexFromAPK calls start no second
    // thread; cleared in LoadAllPreFinished.
    private Thread mLoadingDexThread = null;
    // At most one waiting thread exists; while it is set, further intents during a dex load only
    // replace getIntent() and schedule nothing new.
    private Thread mAsyncNewIntentThread = null;

    // CheckNextLoadStep proceeds to LoadAllPreFinished only when this flag and the three below are
    // all false.
    private boolean mNeedWaitDexLoad = false;
    // Besides gating startup, this flag makes onWindowFocusChanged skip its restart scheduling
    // while it is set.
    protected boolean mNeedWaitExtrat = false;
    protected boolean mNeedWaitPercentFinished = false;
    protected boolean mNeedWaitSplashFinished = false;

    // Set when a delayed start is posted; focus events are ignored until mUnityStartRunable runs
    // and clears it.
    private boolean mIsFocusProcessing = false;
    // Override hook; returning false makes LoadDexFromAPK skip the worker and call
    // onLoadDexCompleted("NoNeedDex") synchronously.
    protected boolean NeedImportDex() {
        return false;
    }

    // Stores the fullscreen theme in mThemeStyle as well as returning it; onCreate calls it before
    // ChechBackGroundTransparent so setTheme never receives 0 there.
    protected int GetThemeStyle()
    {
        mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;

        return mThemeStyle;
    }

    // Override hook; returning true makes every relaunch path in this class return without
    // starting MobaGameUnityActivity.
    protected boolean CheckNeedReExtractResources(){
        return false;
    }

    // Set only by ShowErrorDialog and never cleared here; afterwards lifecycle callbacks only call
    // super, and most other methods return at once.
    protected boolean m_bIsApplicationCrashed = false;
    // Limits the error dialog to one at a time; the Exit button clears it.
    private boolean m_bIsErrorDialogShown = false;

    // Marks the activity crashed, then, unless a dialog is already up, queues an AlertDialog on
    // the UI thread and throws a RuntimeException to the caller; with a dialog already up it
    // returns without throwing.
    protected void ShowErrorDialog(String showMsg)
    {
        m_bIsApplicationCrashed = true;

        if(m_bIsErrorDialogShown)
            return;

        String msg = "Please restart game";
        // Blank input is replaced so the exception text stays readable, e.g. null gives "!!Sth
        // wrong!!Please restart game".
        if(null == showMsg || showMsg.isEmpty()) {
            showMsg = "Please restart game";
        }

        // Release builds show only the generic text; debug builds show the caller's detail.
        if(Utile.isDebug()) {
            msg = showMsg;
        }

        final String showMsg2 = msg;
        // Set before posting so a second call made before the UI thread runs the first post is
        // still suppressed.
        m_bIsErrorDialogShown = true;
        MobaGameMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MobaGameMainActivity.this)
                        .setTitle("oops")
                        .setMessage(showMsg2)
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The AlertDialog button dismisses the dialog by itself; the click
                                // only allows a later dialog, and it neither finishes nor exits
                                // the activity.
                                m_bIsErrorDialogShown = false;
                            }
                        })
                        .show();
            }
        });

        // Thrown after the dialog is queued, so callers inside catch blocks effectively rethrow
        // out of the lifecycle method that called them.
        throw new RuntimeException("!!Sth wrong!!"+showMsg);
    }

    // Never reset, so the storage dialog appears at most once per activity instance.
    protected boolean m_bIsNoSpaceErrorShown = false;

    // Safe to call from any thread because the work is posted to the UI thread; it reports the
    // error, then shows a PromptDialog whose OK button leads to storage settings.
    public void ShowNoSpaceError()
    {
        if(m_bIsNoSpaceErrorShown)
            return;
        m_bIsNoSpaceErrorShown = true;

        MobaGameMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKReportClient.SendError("Show No space left error!!!");

                new PromptDialog(MobaGameMainActivity.this)
                        .setDialogType(4)
                        .setAnimationEnable(true)
                        .setContentText(R.string.SpaceTips)
                        .setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() {
                            @Override
                            public void onClick(PromptDialog dialog) {

                                // Settings is started while this activity is still alive;
                                // finishAffinity then closes this activity and those below it in
                                // the task that share its affinity.
                                Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                                MobaGameMainActivity.this.startActivity(intent);
                                dialog.dismiss();
                                finishAffinity();
                            }
                        }).show();
            }
        });
    }

    // Loads extra dex code on a worker thread when NeedImportDex() is true, otherwise completes at
    // once. In both cases onLoadDexCompleted eventually runs on the main thread and calls
    // CheckNextLoadStep. An 8000 ms watchdog stops startup from waiting on a slow load.
    protected void LoadDexFromAPK(String info) {

        mIsLoadingDex = NeedImportDex();

        Log.d(TAG, "LoadDexFromAPK, info: "+(info == null ? "" : info) + ", is loading dex: " + mIsLoadingDex);

        if (mIsLoadingDex) {
            // Raised before the thread starts, so a CheckNextLoadStep triggered by another
            // completion in the meantime keeps waiting.
            mNeedWaitDexLoad = true;

            if (mLoadingDexThread == null) {

                try {
                    mLoadingDexThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any Throwable from the load is swallowed, so completion below is
                                // posted whether the load succeeded or not.
                                AddtionDexLoader.Load(MobaGameMainActivity.this, "AdditionDex.apk");
                                if (Utile.isDebug())
                                    Log.d(TAG, "LoadDexFromAPK, AddtionDexLoader Load Completed");
                            } catch (Throwable throwable) {
                                if (Utile.isDebug())
                                    Log.e(TAG, "LoadDexFromAPK, AddtionDexLoader Load Throwable: " + throwable.toString());
                            }
                            // Posted to the main looper so the rest of the startup chain,
                            // including Handler creation in LoadAllPreFinished, runs on the UI
                            // thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    onLoadDexCompleted("DexLoadCompleted");
                                }
                            });
                        }
                    }, "MobaGameMainActivity-AsyncLoadingDex");
                    mLoadingDexThread.start();

                    // Example: if loading takes 10 s, at 8 s this clears only mNeedWaitDexLoad and
                    // lets startup go on, while mIsLoadingDex stays true until the worker posts
                    // completion at about 10 s.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsLoadingDex) {
                                Log.e(TAG, "LoadDexFromAPK, loading for too long time");
                                SDKReportClient.SendError("LoadDexFromAPK, loading for too long time");

                                mNeedWaitDexLoad = false;
                                CheckNextLoadStep("LoadDexFromAPK-LongTime");
                            }
                        }
                    }, 8000);

                }
                catch (Throwable throwable) {
                    if (Utile.isDebug())
                        Log.e(TAG, "LoadDexFromAPK, start Thread Throwable: " + throwable.toString());
                    // A thread that cannot be created is treated as a finished load so startup
                    // does not stall.
                    onLoadDexCompleted("Thread-Throwable");
                }

            }
        }
        else {
            onLoadDexCompleted("NoNeedDex");
        }

        if (Utile.isDebug())
            Log.d(TAG, "LoadDexFromAPK, end");
    }

    // Applies the theme and system UI flags early; the order of GetThemeStyle before
    // ChechBackGroundTransparent is what gives setTheme a non-zero style.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        Utile.checkAppReplacingState(this, true);

        GetThemeStyle();
        ChechBackGroundTransparent();
        AndroidUtile.webviewSetPath(this);
    }

    // Final startup step. It resets the dex state, creates both handlers, parses the deep link,
    // then either kills the process on tag 600 or forwards the intent to MobaGameUnityActivity
    // with tag 400.
    private void LoadAllPreFinished(String info) {

        if (m_bIsApplicationCrashed)
            return;

        try {
            Log.d(TAG, "LoadAllPreFinished, info: "+(info == null ? "" : info));

            mIsLoadingDex = false;
            mLoadingDexThread = null;

            // A no-argument Handler binds to the calling thread's Looper; the dex completion and
            // the watchdog both reach here through the main looper, so on those paths both
            // handlers post to the UI thread.
            mkFinishHandler = new Handler();
            mkFocusTimeout = new Handler();

            ParseDeeplink();

            int tag = Utile.GetBuddleTag(this);
            if (Utile.isDebug())
                Log.d(TAG, "LoadAllPreFinished, tag: " + tag);
            // 600: MAIN_KILL
            if (tag == 600) {
                Log.d(TAG, "LoadAllPreFinished, tag: MobaGameActivityTags.MAIN_KILL");
                killMe("LoadAllPreFinished-MAIN_KILL");
            }
            else {
                Log.d(TAG, "LoadAllPreFinished, tag: MobaGameActivityTags.MAIN_START_UNITY");
                // Prepared before the launch so a later return of focus to this activity can
                // relaunch or kill.
                createUnityStartRunable("LoadAllPreFinished");
                finishAndRemoveNoAvailableTask();
                // 400: MAIN_START_UNITY
                SendTag2ActivityWithIntent(MobaGameMainActivity.this, 400, MobaGameUnityActivity.class, getIntent());
            }
        }
        catch (Throwable throwable) {
            Log.e(TAG, "LoadAllPreFinished, Throwable:" + throwable.toString());
            // ShowErrorDialog throws on its first call, so a failure here leaves this method as a
            // RuntimeException.
            ShowErrorDialog(throwable.toString());
        }
    }

    // Gate shared by every completion callback: each clears its own flag and calls this, and only
    // the call that finds all four flags clear runs LoadAllPreFinished. Example: dex finishes
    // while mNeedWaitSplashFinished is true, so only a log is written; the splash completion later
    // clears its flag, calls in, and startup proceeds.
    protected void CheckNextLoadStep(String info) {

        if (mNeedWaitDexLoad || mNeedWaitExtrat || mNeedWaitSplashFinished || mNeedWaitPercentFinished) {
            if (mNeedWaitPercentFinished) {
                Log.d(TAG, "CheckNextLoadStep, info: "+info+", mNeedWaitPercentFinished is " + mNeedWaitPercentFinished);
            }
            if (mNeedWaitDexLoad) {
                Log.d(TAG, "CheckNextLoadStep, info: "+info+", mNeedWaitDexLoad is " + mNeedWaitDexLoad);
            }
            if (mNeedWaitExtrat) {
                Log.d(TAG, "CheckNextLoadStep, info: "+info+", mNeedWaitExtrat is " + mNeedWaitExtrat);
            }
            if (mNeedWaitSplashFinished) {
                Log.d(TAG, "CheckNextLoadStep, info: "+info+", mNeedWaitSplashFinished is " + mNeedWaitSplashFinished);
            }
        }
        else {
            Log.d(TAG, "CheckNextLoadStep, LoadAllPreFinished, info: "+info);
            LoadAllPreFinished(info);
        }
    }

    // Clears both dex flags so CheckNextLoadStep and the onNewIntent polling loop stop waiting on
    // the load.
    private void onLoadDexCompleted(String info) {

        mNeedWaitDexLoad = false;
        mIsLoadingDex   = false;

        if (info == null)
            info = "";

        Log.d(TAG, "----onLoadDexCompleted----, info: " + info);

        CheckNextLoadStep("onLoadDexCompleted-"+info);
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        if (m_bIsApplicationCrashed)
            return;

        try {

            super.onNewIntent(intent);
            // Replaces the stored intent so ParseDeeplink and the later forwarding read the new
            // one.
            setIntent(intent);

            ChechBackGroundTransparent();

            if (Utile.isDebug())
                Log.d(TAG, "onNewIntent, begin, is loading dex: " + mIsLoadingDex);

            // Any pending delayed start is cancelled, since the new intent decides what happens
            // next.
            if (mkFocusTimeout != null && mUnityStartRunable != null) try {
                Log.d(TAG, "onNewIntent, removeCallbacks");
                mkFocusTimeout.removeCallbacks(mUnityStartRunable);
            } catch (Throwable throwable) {
                Log.e(TAG, "onNewIntent, removeCallbacks, Throwable: " + throwable.toString());
            }

            // While a dex load runs, the intent is handled later on a waiting thread; otherwise it
            // is handled here on the UI thread.
            if (mIsLoadingDex) {
                if (mAsyncNewIntentThread == null) {

                    try {
                        mAsyncNewIntentThread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Polls every 100 ms and stops as soon as the load clears the
                                // flag, giving up after 500 rounds, about 50 seconds, and going on
                                // regardless.
                                for (int i = 0; mIsLoadingDex && i < 500; ++i) {
                                    Log.d(TAG, "onNewIntent, waiting for AddtionDexLoader Load Complete...");
                                    try {
                                        Thread.sleep(100);
                                    } catch (Throwable throwable) {
                                        if (Utile.isDebug())
                                            Log.e(TAG, "onNewIntent, sleep Throwable: " + throwable.toString());
                                    }
                                }

                                // Handling is posted back to the main looper so
                                // onNewIntentCompleted runs on the UI thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onNewIntentCompleted(intent);
                                    }
                                });
                            }
                        }, "MobaGameMainActivity-AsyncNewIntent");
                        mAsyncNewIntentThread.start();
                    }
                    catch (Throwable throwable) {
                        Log.e(TAG, "onNewIntent, start Thread Throwable: " + throwable.toString());
                        // If the waiting thread cannot start, the intent is handled at once,
                        // without waiting for the load.
                        onNewIntentCompleted(intent);
                    }
                }
            }
            else {
                onNewIntentCompleted(intent);
            }

            if (Utile.isDebug())
                Log.d(TAG, "onNewIntent, end");
        }
        catch (Throwable throwable) {
            Log.e(TAG, "onNewIntent Throwable:" + throwable.toString());
            ShowErrorDialog(throwable.toString());
            SDKReportClient.SendError("onNewIntent"+throwable.toString());
        }
    }

    // Dispatches a new intent on its tag. 600 kills the process. 0 and 2000 relaunch
    // MobaGameUnityActivity with tag 400, and for 2000 the re-extract hook can stop that.
    // 30001–30099 run PushNoticationProcess and then send tag 700. Any other tag relaunches unless
    // the re-extract hook returns true. Example: tag 30002 removes the named notification, then
    // sends tag 700 without forwarding the intent.
    protected void onNewIntentCompleted(Intent intent) {

        if (m_bIsApplicationCrashed)
            return;

        try {

            if (Utile.isDebug())
            {
                Log.d(TAG, "onNewIntentCompleted, begin");
            }

            // Clearing this lets a later onNewIntent during a dex load start a fresh waiting
            // thread.
            mAsyncNewIntentThread = null;

            ParseDeeplink();

            PushNotification.getInstance().init(this);

            // Reads the intent captured when this call was scheduled, while ParseDeeplink above
            // read getIntent(), which a later onNewIntent may have replaced.
            int tag = Utile.GetBuddleTag(intent);
            Log.d(TAG, "onNewIntentCompleted, tag: " + tag);
            // 600: MAIN_KILL
            if (tag == 600) {
                Log.d(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.MAIN_KILL");
                // On the UI thread runOnUiThread runs the kill at once; from any other thread it
                // queues it.
                MobaGameMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        killMe("onNewIntentCompleted-MAIN_KILL");
                    }
                });
            }
            // 0: UNKNOWN, 2000: UNITY_DESTROYED
            else if(tag == 0 || tag == 2000) {

                if (tag == 2000){

                    Log.d(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.UNITY_DESTROYED");

                    // Only the UNITY_DESTROYED case consults the re-extract hook; tag 0 always
                    // relaunches.
                    if (CheckNeedReExtractResources()) {
                        Log.d(TAG, "onNewIntentCompleted, 1, CheckNeedReExtractResources...");
                        return;
                    }
                }

                createUnityStartRunable("onNewIntentCompleted1");
                finishAndRemoveNoAvailableTask();
                SendTag2ActivityWithIntent(MobaGameMainActivity.this, 400, MobaGameUnityActivity.class, getIntent());
            }
            // push tags lie strictly between 30000 and 30100
            else if (tag > 30000 && tag < 30100) {

                if (Utile.isDebug())
                    Log.d(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.MAIN_ALIVE_PUSH");

                // Push handling comes first, and then only the bare tag 700 is sent, so no deep
                // link or data is forwarded.
                PushNoticationProcess(intent);
                SendTag2Activity(MobaGameMainActivity.this, 700, MobaGameUnityActivity.class);
            }
            else {
                // Tags outside every known branch fall through here and still relaunch unless the
                // hook stops them.
                if (CheckNeedReExtractResources()) {
                    Log.d(TAG, "onNewIntentCompleted, 2, CheckNeedReExtractResources...");
                    return;
                }

                createUnityStartRunable("onNewIntentCompleted2");
                finishAndRemoveNoAvailableTask();
                SendTag2ActivityWithIntent(MobaGameMainActivity.this, 400, MobaGameUnityActivity.class, getIntent());
            }

            if (Utile.isDebug())
            {
                Log.d(TAG, "onNewIntentCompleted, end");
            }
        }
        catch (Throwable throwable) {
            Log.e(TAG, "onNewIntentCompleted, Throwable:" + throwable.toString());
            ShowErrorDialog(throwable.toString());
            SDKReportClient.SendError("onNewIntentCompleted"+throwable.toString());
        }
    }

    // Builds the focus-driven start runnable once and keeps it until it runs. When it runs, it
    // clears itself, re-reads the tag and clears mIsFocusProcessing. With focus held it then
    // relaunches when Utile.canRestart allows, or kills the process when it does not. Without
    // focus it does nothing more.
    protected void createUnityStartRunable(String info) {

        if (m_bIsApplicationCrashed)
            return;

        try {

            if (mUnityStartRunable == null) {
                Log.d(TAG, "createUnityStartRunable, from: " + info);
                mUnityStartRunable = new Runnable() {
                    @Override
                    public void run() {

                        // It runs only after onWindowFocusChanged posts it through mkFocusTimeout,
                        // which that method checks for null, so the handler exists here; removing
                        // it drops any duplicate pending post.
                        if (mUnityStartRunable != null) try {
                            Log.d(TAG, "createUnityStartRunable, removeCallbacks");

                            mkFocusTimeout.removeCallbacks(mUnityStartRunable);
                            // Nulling the field means later focus gains schedule nothing until
                            // createUnityStartRunable is called again.
                            mUnityStartRunable = null;
                        } catch (Throwable throwable) {
                            Log.e(TAG, "createUnityStartRunable, removeCallbacks, Throwable: " + throwable.toString());
                        }

                        Log.d(TAG, "createUnityStartRunable, run...");

                        // we want to check tag is kill or not
                        int tag = Utile.GetBuddleTag(MobaGameMainActivity.this);
                        // The tag is read from getIntent(), which an onNewIntent during the 500 ms
                        // delay may have replaced.
                        if (tag == 600) {
                            Log.w(TAG, "createUnityStartRunable, run, tag: MobaGameActivityTags.MAIN_KILL");
                            killMe("createUnityStartRunable-MAIN_KILL");
                            return;
                        }

                        // onWindowFocusChanged ignores events while mIsFocusProcessing is set, so
                        // a run it posted still sees the gain that scheduled it, even if focus was
                        // lost in between.
                        boolean hasFocus = mHasFocus;

                        Log.d(TAG, "createUnityStartRunable, run, hasFocus: " + hasFocus);
                        // Cleared here, before the checks, so the next focus event is handled even
                        // when this run returns early.
                        mIsFocusProcessing = false;

                        if (hasFocus) {

                            boolean canRestart = Utile.canRestart(MobaGameMainActivity.this);
                            Log.d(TAG, "createUnityStartRunable, run, canRestart: " + canRestart);
                            if (canRestart) {

                                if (CheckNeedReExtractResources()) {
                                    Log.d(TAG, "createUnityStartRunable, run, CheckNeedReExtractResources...");
                                    return;
                                }

                                finishAndRemoveNoAvailableTask();
                                SendTag2ActivityWithIntent(MobaGameMainActivity.this, 400, MobaGameUnityActivity.class, getIntent());
                            }
                            else {
                                // When Utile.canRestart returns false, the process is killed
                                // instead of relaunched.
                                killMe("createUnityStartRunable-hasFocus-canNotRestart");
                            }
                        }
                    }
                };
            }
        }
        catch (Throwable throwable) {
            Log.e(TAG, "createUnityStartRunable, Throwable:" + throwable.toString());
            ShowErrorDialog(throwable.toString());
            SDKReportClient.SendError("createUnityStartRunable"+throwable.toString());
        }
    }

    @Override
    public void onStart()
    {
        // After the crash flag is set, this only calls super and returns.
        if(m_bIsApplicationCrashed) {
            super.onStart();
            return;
        }

        // Same pattern in all four lifecycle overrides: a failure goes to ShowErrorDialog, which
        // throws on its first call and so propagates out of the callback.
        try {
            super.onStart();
            if (Utile.isDebug())
                Log.d(TAG, "onStart");
        }
        catch (Throwable throwable) {
            Log.e(TAG, "onStart, Throwable:" + throwable.toString());
            ShowErrorDialog(throwable.toString());
            SDKReportClient.SendError("onStart"+throwable.toString());
        }
    }

    @Override
    public void onResume()
    {
        // super is still called because the framework requires super for these lifecycle callbacks
        // and throws if it is skipped.
        if(m_bIsApplicationCrashed) {
            super.onResume();
            return;
        }

        try {
            super.onResume();
            if (Utile.isDebug())
                Log.d(TAG, "onResume");

            // The theme and system UI flags are reapplied each time the activity returns to the
            // foreground.
            ChechBackGroundTransparent();
        }
        catch (Throwable throwable) {
            Log.e(TAG, "onResume, Throwable:" + throwable.toString());
            ShowErrorDialog(throwable.toString());
            SDKReportClient.SendError("onResume"+throwable.toString());
        }
    }

    @Override
    public void onPause()
    {
        // Same rule as onResume: super is mandatory even after a crash.
        if(m_bIsApplicationCrashed) {
            super.onPause();
            return;
        }

        try {
            super.onPause();
            if (Utile.isDebug())
                Log.d(TAG, "onPause");
        }
        catch (Throwable throwable) {
            Log.e(TAG, "onPause, Throwable:" + throwable.toString());
            ShowErrorDialog(throwable.toString());
            SDKReportClient.SendError("onPause"+throwable.toString());
        }
    }

    @Override
    protected void onDestroy()
    {
        // Same rule: super is mandatory here too.
        if(m_bIsApplicationCrashed) {
            super.onDestroy();
            return;
        }

        try {
            super.onDestroy();
            if (Utile.isDebug())
                Log.d(TAG, "onDestroy");
        }
        catch (Throwable throwable) {
            Log.e(TAG, "onDestroy, Throwable:" + throwable.toString());
            ShowErrorDialog(throwable.toString());
            SDKReportClient.SendError("onDestroy"+throwable.toString());
        }
    }

    // Debounces focus gains into one delayed start. Example: a gain at 0 ms posts the runnable for
    // 500 ms, and a loss at 200 ms and a gain at 300 ms are both ignored because
    // mIsFocusProcessing is set. A loss outside that window only records mHasFocus = false.
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if(m_bIsApplicationCrashed)
            return;

        try {
            super.onWindowFocusChanged(hasFocus);

            Log.d(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus+", mIsFocusProcessing: " + mIsFocusProcessing);

            // ignore same focus event in short time
            if (mIsFocusProcessing)
                return;

            mHasFocus = hasFocus;
            if (mHasFocus) {

                // mHasFocus is already updated, but nothing is scheduled while extraction is
                // pending.
                if (mNeedWaitExtrat)
                    return;

                ChechBackGroundTransparent();

                if (mkFocusTimeout != null && mUnityStartRunable != null) try {
                    Log.d(TAG, "onWindowFocusChanged, removeCallbacks, mHasFocus: " + mHasFocus);
                    // Any earlier pending copy is removed first, so at most one start is queued.
                    mkFocusTimeout.removeCallbacks(mUnityStartRunable);

                    mIsFocusProcessing = true;
                    mkFocusTimeout.postDelayed(mUnityStartRunable,500);
                }
                catch (Throwable throwable) {
                    Log.e(TAG, "onWindowFocusChanged, removeCallbacks, Throwable: "+throwable.toString());
                }
            }
        }
        catch (Throwable throwable) {
            Log.e(TAG, "onWindowFocusChanged, Throwable:" + throwable.toString());
            // Unlike the lifecycle methods, a failure here shows the dialog, and therefore throws,
            // only in debug builds; release builds log and report.
            if (Utile.isDebug())
            {
                ShowErrorDialog(throwable.toString());
            }
            SDKReportClient.SendError("onWindowFocusChanged"+throwable.toString());
        }
    }

    // Applies mThemeStyle and forces the system UI flags. It is called from onCreate, onNewIntent,
    // onResume and on each focus gain.
    protected void ChechBackGroundTransparent()
    {

        if(m_bIsApplicationCrashed)
            return;

        try {
            setTheme(mThemeStyle);
            dismissSystemBar(true);
        }
        catch (Throwable throwable) {
            Log.e(TAG, "ChechBackGroundTransparent, Throwable:" + throwable.toString());
            if (Utile.isDebug())
            {
                ShowErrorDialog(throwable.toString());
            }
            SDKReportClient.SendError("ChechBackGroundTransparent"+throwable.toString());
        }
    }

    // Below API level 19 it does nothing. With forceSet true, the flags are cleared to 0 and then
    // written again, so the write happens even when they already match.
    @SuppressLint("NewApi") private void dismissSystemBar(boolean forceSet) {

        if(m_bIsApplicationCrashed)
            return;

        try {
            if (Utile.GetAndroidVersionCode() < 19)
                return;

            Log.d(TAG, "dismissSystemBar, forceSet: " + forceSet);

            if (forceSet)
                getWindow().getDecorView().setSystemUiVisibility(0);

            // The comparison matters only when forceSet is false; every call shown here passes
            // true.
            int curr = getWindow().getDecorView().getSystemUiVisibility();
            int wanted = getSystemUiVisibility();

            if (wanted != curr || forceSet) {
                getWindow().getDecorView().setSystemUiVisibility(wanted);
            }
        }
        catch (Throwable throwable) {
            Log.e(TAG, "dismissSystemBar, Throwable:" + throwable.toString());
            if (Utile.isDebug())
            {
                ShowErrorDialog(throwable.toString());
            }
            SDKReportClient.SendError("dismissSystemBar"+throwable.toString());
        }
    }

    // Fixed flag mask that dismissSystemBar writes to the decor view.
    private int getSystemUiVisibility() {
        return 5894;
    }

    // Handles push commands by tag. 30001 builds a notification from the extras, 30002 removes one
    // by its "PushName" extra, and 30003 removes all. Other tags from 30004 to 30099 pass the
    // caller's range check but do nothing here. Each branch catches and logs its own failures in
    // debug only.
    protected void PushNoticationProcess(Intent intent)
    {
        if(m_bIsApplicationCrashed)
            return;

        try {
            int tag = Utile.GetBuddleTag(intent);
            // 30001: MAIN_ALIVE_PUSH
            if (tag == 30001) {
                if (Utile.isDebug())
                    Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH");

                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        if (Utile.isDebug())
                            Log.w(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, Bundle is null");
                    }
                    else {

                        // Each non-null extra is stored as its toString text, and keys whose read
                        // fails are skipped. Example: extras {count=3, name="a", x=null} give
                        // {"count":"3","name":"a"}.
                        HashMap<String, String> metaData = new HashMap<String, String>();
                        Set<String> keys = bundle.keySet();
                        for (String key : keys) {
                            try {
                                Object value = bundle.get(key);
                                if (value != null) {
                                    metaData.put(key, value.toString());
                                }
                            }
                            catch (Throwable throwable) {
                                if (Utile.isDebug())
                                    Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, metaData, Throwable: " + throwable.toString());
                            }
                        }

                        PushNotification.getInstance().createPushNotifacation(metaData);
                    }

                } catch (Throwable throwable) {
                    if (Utile.isDebug())
                        Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, error: " + throwable.toString());
                }
            }
            // 30002: MAIN_ALIVE_PUSH_REMOVE
            else if (tag == 30002) {
                if (Utile.isDebug())
                    Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE");

                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        if (Utile.isDebug())
                            Log.w(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, Bundle is null");
                    }
                    else{
                        // Bundle.getString returns null when "PushName" is absent, and that null
                        // is passed on as the id.
                        String id = bundle.getString("PushName");
                        PushNotification.getInstance().removePushNotifacation(id);
                    }

                } catch (Throwable throwable) {
                    if (Utile.isDebug())
                        Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, Throwable: " + throwable.toString());
                }
            }
            // 30003: MAIN_ALIVE_PUSH_REMOVE_ALL
            else if (tag == 30003) {
                if (Utile.isDebug())
                    Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL");

                try {
                    PushNotification.getInstance().removeAllNotifacation();

                } catch (Throwable throwable) {
                    if (Utile.isDebug())
                        Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL, Throwable: " + throwable.toString());
                }
            }
        }
        catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Log.e(TAG, "PushNoticationProcess exception:"+throwable.toString());
                ShowErrorDialog(throwable.toString());
            }
            SDKReportClient.SendError("PushNoticationProcess"+throwable.toString());
        }
    }

    // Reports the kill through SDKReportClient.MUFSend, runs Utile.onExit, marks the intent,
    // cancels any pending start, finishes the activity, and then kills its own process. All
    // cleanup comes before killProcess because nothing after a successful kill runs.
    protected void killMe(String info) {

        Log.d(TAG, "killMe, info: "+(info == null ? "" : info));

        // The log above runs even after a crash, but nothing else does.
        if(m_bIsApplicationCrashed)
            return;

        HashMap<String, String> deviceInfo = new HashMap<String, String>();
        deviceInfo.put("className", MobaGameMainActivity.class.toString());
        deviceInfo.put("methodName", "killMe");
        deviceInfo.put("rank", "className,methodName");
        SDKReportClient.MUFSend("Java", deviceInfo);

        try {
            Utile.onExit(this);

            Intent intent = getIntent();
            // Overwrites the __ACTIVITY_TAG_ extra with -1 on this activity's intent, replacing
            // whichever tag led here.
            if (intent != null) intent.putExtra("__ACTIVITY_TAG_", -1);

            if (mkFocusTimeout != null && mUnityStartRunable != null)  {
                Log.d(TAG, "killMe: removeCallbacks");
                mkFocusTimeout.removeCallbacks(mUnityStartRunable);
            }
            mUnityStartRunable = null;

            finish();

            try {
                // If killProcess fails, finish() has already been requested, so the activity still
                // closes.
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Throwable throwable1) {
                Log.e(TAG, "killMe, killProcess, Throwable: " + throwable1.toString());
            }
        }
        catch (Throwable throwable) {
            Log.e(TAG, "killMe, Throwable:"+throwable.toString());
            if (Utile.isDebug())
            {
                ShowErrorDialog(throwable.toString());
            }

            SDKReportClient.SendError("killMe"+throwable.toString());
        }
    }

    // Collects this package's app tasks whose origActivity is set, and finishes every one except
    // the last in the list. Example: three matches finish indices 0 and 1 and keep 2; zero or one
    // match finishes nothing. Tasks with a null origActivity are never collected.
    protected void finishAndRemoveNoAvailableTask() {

        if(m_bIsApplicationCrashed)
            return;

        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            List<ActivityManager.AppTask> listTasksToFinish = null;
            for (ActivityManager.AppTask task : tasks) {

                if(task.getTaskInfo().origActivity != null && task.getTaskInfo().origActivity.getPackageName().equals(getPackageName())) {

                    if(listTasksToFinish == null)
                        listTasksToFinish = new ArrayList<ActivityManager.AppTask>();
                    listTasksToFinish.add(task);
                }
            }

            // keep the last task of this package, finish the others
            if(listTasksToFinish != null) for (int i = 0; i < listTasksToFinish.size()-1; ++i) {

                // Each task is finished in its own try, so one failure does not stop the rest.
                try {
                    listTasksToFinish.get(i).finishAndRemoveTask();
                }
                catch (Throwable throwable) {
                    if (Utile.isDebug())
                        Log.e(TAG, "finishAndRemoveNoAvailableTask, finishAndRemoveTask, Throwable: " + throwable.toString());
                }
            }
        }
        catch (Throwable throwable) {
            // The outer failure is reported in both debug and release builds; the inner try only
            // guards the debug log.
            try {
                if (Utile.isDebug())
                    Log.e(TAG, "finishAndRemoveNoAvailableTask, Throwable: " + throwable.toString());
            }
            catch (Throwable throwable1) {
                if (Utile.isDebug()) {
                    Log.e(TAG, "finishAndRemoveNoAvailableTask exception:" + throwable1.toString());
                    ShowErrorDialog(throwable1.toString());
                }
                SDKReportClient.SendError("finishAndRemoveNoAvailableTask"+throwable1.toString());
            }
            SDKReportClient.SendError("finishAndRemoveNoAvailableTask"+throwable.toString());
        }
    }

    // Reads getIntent() and pushes three things into shared state: the data URI into mDeepLinkUrl,
    // the notification bundle's "name" into setLaunchNotification, and every extra as a JSON
    // string into setLaunchExtras. When the intent is non-null, setLaunchExtras always runs, with
    // "" when there are no extras or JSON fails, so stale extras are replaced.
    private void ParseDeeplink() {
        // fetch the deep link data
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                // SendTag2ActivityWithIntent clears the data URI after forwarding it, so a later
                // parse of the same intent does not report this link again.
                SetDeepLinkUrl(uri.toString());
            }

            Bundle bundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
            if (bundle != null) {
                String hasExtra = bundle.getString("name", "");
                if (Utile.isDebug())
                    Utile.LogDebug("NotificationClickReceiver", "MobaGameMainActivity, ParseDeeplink, hasExtra: " + hasExtra);
                PushNotification.getInstance().setLaunchNotification(hasExtra);
            }

            String pushExtratsString = "";
            Bundle extras = intent.getExtras();
            if (extras != null) {

                Set<String> keySet = extras.keySet();
                if (keySet.size() > 0) {
                    Map<String, String> stringVal = new HashMap<String, String>();
                    String value = "";
                    for (String key : keySet) {
                        if (Utile.isDebug())
                            Log.d(TAG, "ParseDeeplink, extras, key: " + key + ", value: " + extras.get(key));
                        try {
                            // A null value makes toString throw, and that key is skipped. Example:
                            // {a=1, b=null} gives {"a":"1"}.
                            stringVal.put(key, extras.get(key).toString());
                        }
                        catch (Throwable throwable) {
                            if (Utile.isDebug())
                                Utile.LogError(TAG, "ParseDeeplink, extras, Throwable: " + throwable.toString());
                        }
                    }

                    try {
                        JSONObject obj = new JSONObject(stringVal);
                        value = obj.toString();
                    }
                    catch (Throwable throwable) {
                        if (Utile.isDebug())
                            Utile.LogError(TAG, "ParseDeeplink, extras, JSONObject, Throwable: " + throwable.toString());
                    }
                    pushExtratsString = value;
                }
            }
            PushNotification.getInstance().setLaunchExtras(pushExtratsString);
        }
    }

    // Static, so the value is shared by every instance and survives activity recreation within the
    // process; it starts as "".
    private static String mDeepLinkUrl = "";

    public static String GetDeepLinkUrl() {
        return mDeepLinkUrl;
    }

    // null is stored as is; only the log line is skipped.
    public static void SetDeepLinkUrl(String url) {
        if (url != null) {
            Utile.LogDebug("AdjustHelper", "MobaGameMainActivity, SetDeepLinkUrl: " + url);
        }
        mDeepLinkUrl = url;
    }

    // Passing no intent forwards only the tag, with no deep link and no notification name.
    public static void SendTag2Activity(Activity pCurrentActivity, int tag, Class<?> newActivityClass) {
        SendTag2ActivityWithIntent(pCurrentActivity, tag, newActivityClass, null);
    }

    // Starts newActivityClass with NEW_TASK and SINGLE_TOP and puts the tag in __ACTIVITY_TAG_.
    // When a source intent is given, its data URI moves into the __DEEP_LINK_TAG_ string extra,
    // and its notification bundle name is recorded. Static, so any Activity can use it; failures
    // are swallowed and logged in debug only.
    public static void SendTag2ActivityWithIntent(Activity pCurrentActivity, int tag, Class<?> newActivityClass, Intent pIatent) {

        try {

            final String INTENT_BUNDLE = "NotificationClickReceiver-bundle";

            Intent pNewIntent = new Intent(pCurrentActivity, newActivityClass);
            // With SINGLE_TOP, a target already at the top of its task receives onNewIntent
            // instead of a new instance.
            pNewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pNewIntent.putExtra("__ACTIVITY_TAG_", tag);
            if (pIatent != null) {
                Uri toExtra = pIatent.getData();
                // This changes the caller's intent itself: after forwarding, getData() on it
                // returns null.
                pIatent.setData(null);
                if (toExtra != null) {
                    pNewIntent.putExtra("__DEEP_LINK_TAG_", toExtra.toString());
                }

                Bundle pBundle = pIatent.getBundleExtra(INTENT_BUNDLE);
                if (pBundle != null) {
                    String hasExtra = pBundle.getString("name", "");
                    if (Utile.isDebug())
                        Utile.LogDebug("NotificationClickReceiver", "SendTag2ActivityWithIntent, hasExtra: " + hasExtra);
                    PushNotification.getInstance().setLaunchNotification(hasExtra);
                }
            }
            pCurrentActivity.startActivity(pNewIntent);
        }
        catch (Throwable throwable) {
            if (Utile.isDebug())
                Utile.LogError("SendTag2ActivityWithIntent, Throwable: " + throwable.toString());
        }
    }
}
