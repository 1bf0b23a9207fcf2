/*
 * Runs the game's Unity player activity. On creation it reports the launch and hands the launch
 * intent to the push, account and share handlers. It finishes itself if a restart is not allowed
 * or if the extracted resources are missing; otherwise it loads the IL2CPP library, parses deep
 * links and may show a fading splash. Static methods called from C# (copying the native library
 * and UnityData, deep link getters, trace route, stopping the splash) reach the live activity
 * through mStaticActivity, which onCreate sets. Once ShowErrorDialog sets m_bIsApplicationCrashed,
 * most lifecycle overrides skip their own work after calling super. killMe leaves the process kill
 * to onDestroy by way of mIsKillOnDestroy.
 */
package com.privotix.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.account.MSDKAccountManager;
import com.cynorix.msdk.share.MSDKShareManager;
import com.google.firebase.FirebaseApp;
import com.privotix.unityplugin.ui.PromptDialog;
import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.Utile;
import com.weltara.sdk.googleplaycore.DynamicDelivery;
import com.weltara.sdk.permission.Permission;
import com.weltara.unityplugin.FacebookManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Animation.AnimationListener so the splash fade-in and fade-out animations chain
 * through onAnimationEnd.
 */
public class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener {
    /**
     * Gates this class's own verbose logging. It is separate from Utile.isDebug, which gates most
     * of the other log calls here.
     */
    private static boolean DEBUG = false;

    /**
     * The log line is written before the flag changes, so only a call that enables debugging
     * produces it.
     */
    public static void SetDebug(boolean isDebug) {
        if (isDebug) {
            Log.d(TAG, "SetDebug: true");
        }
        DEBUG = isDebug;
    }

    private static final String TAG = "MobaGameUnityActivity";

    /**
     * Set in onCreate only after the restart and resource checks pass. Static entry points check
     * it for null before touching the activity or its UI.
     */
    private static MobaGameUnityActivity mStaticActivity = null;
    private static String mUnityLogTAG = "UnityClass2";

    /**
     * Library name handed to DynamicSOLoader both to resolve its path and to copy it into the app
     * library directory.
     */
    private static String IL2CPP_SO_NAME = "liblogic";
    /**
     * Asset whose presence means onCreate must find the extractor marker file before it lets Unity
     * start.
     */
    private static String Z7RESOURCE_NAME = "Resources.dat";

    /**
     * Static, so it is shared by every instance and created lazily on the first add. Listeners are
     * called in the order they were added, and a listener added twice is called twice.
     */
    protected static List<GameActivityEventListener> m_vkGameActivityEventListener;

    /**
     * Makes the no-space dialog one-shot for the life of the instance, because nothing resets this
     * flag.
     */
    private boolean m_bIsNoSpaceErrorShown = false;
    /**
     * Stops error dialogs from stacking; the dialog's button clears it so a later error can show
     * again.
     */
    private boolean m_bIsErrorDialogShown = false;
    /**
     * Set by the first error dialog and never cleared. From then on the lifecycle callbacks return
     * right after their super call.
     */
    private boolean m_bIsApplicationCrashed = false;

    private Animation mAnimationFadeIn = null;
    private Animation mAnimationFadeOut = null;
    private View mViewSlpash = null;
    SharedPreferences mSharedPreferences = null;

    /**
     * The dialog is built inside runOnUiThread because the static CopySOToAppLib may call this
     * from any thread. Pressing OK opens the internal storage settings, dismisses the dialog and
     * calls finishAffinity to close this task's activities.
     */
    public void ShowNoSpaceError() {
        if (m_bIsNoSpaceErrorShown) {
            return;
        }
        m_bIsNoSpaceErrorShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PromptDialog dialog = new PromptDialog(MobaGameUnityActivity.this);
                dialog.setDialogType(4).setAnimationEnable(true).setContentText(R.string.SpaceTips)
                        .setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() {
                            @Override
                            public void onClick(PromptDialog dialog) {
                                Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                                startActivity(intent);
                                dialog.dismiss();
                                finishAffinity();
                            }
                        }).show();
            }
        });
    }

    /**
     * Marks the app as crashed even when a dialog is already showing, so the lifecycle guards
     * apply from the first error on. A null or empty message falls back to a default text. The
     * button only clears m_bIsErrorDialogShown; m_bIsApplicationCrashed stays set.
     */
    protected void ShowErrorDialog(final String message_) {
        m_bIsApplicationCrashed = true;
        if (m_bIsErrorDialogShown) {
            return;
        }
        String msg = message_;
        if ((msg == null) || msg.isEmpty()) {
            msg = "Please restart game";
        }
        m_bIsErrorDialogShown = true;
        final String showMsg = msg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MobaGameUnityActivity.this)
                        .setTitle("oops").setMessage(showMsg)
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                m_bIsErrorDialogShown = false;
                            }
                        }).show();
            }
        });
    }

    /**
     * A null listener is ignored. The list is created on the first add and does not remove
     * duplicates.
     */
    public static void AddGameActivityEventListener(GameActivityEventListener listener_) {
        if (listener_ == null) {
            return;
        }
        if (m_vkGameActivityEventListener == null) {
            m_vkGameActivityEventListener = new ArrayList<GameActivityEventListener>();
        }
        m_vkGameActivityEventListener.add(listener_);
    }

    public static String GetSOPath() {
        return DynamicSOLoader.GetApplibPath(IL2CPP_SO_NAME);
    }

    /**
     * Passes the index to DynamicSOLoader unchanged and returns its result.
     */
    public static boolean SetCPUArchitecture(int index_) {
        if (Utile.isDebug()) {
            Utile.LogDebug("SetCPUArchitecture " + index_);
        }
        return DynamicSOLoader.SetCPUArchitecture(index_);
    }

    /**
     * Copies the IL2CPP library with the current activity as context. On failure it reports the
     * error and, if an activity exists, shows the no-space dialog. On success it first tries the
     * mini-patch UnityData copy and falls back to the base UnityData copy only when that returns
     * false. The return value is the library copy result alone; UnityData copy failures do not
     * change it.
     */
    public static boolean CopySOToAppLib() {
        if (Utile.isDebug()) {
            Utile.LogDebug("CopySOToApplib Start ");
        }
        boolean result = DynamicSOLoader.CopySOToApplib(IL2CPP_SO_NAME, mStaticActivity);
        if (!result) {
            SDKReportClient.SendError("Copy so failed");
            //这里，如果CopySOToApplib失败的话，提示空间不足
            if (mStaticActivity != null) mStaticActivity.ShowNoSpaceError();
        }

        if (result && (mStaticActivity != null)) {
            //这里把UnityData目录下拷贝一份，叫UnityData_NEW
            if (mStaticActivity.TryRenameMiniPatchUnityData("CopySOToAppLib")) {
                return result;
            }
            mStaticActivity.RenameUnityData("CopySOToAppLib");
        }
        return result;
    }

    //显示闪屏画面
    void ShowSplashScreen() {
        if (Utile.isDebug()) {
            Log.d(TAG, "ShowSplashScreen");
        }
        // Wraps content, centred horizontally and pinned to the top with no margin.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 0;
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        View UnityPlayerLayout = getLayoutInflater().inflate(R.layout.splash_screen, null);
        addContentView(UnityPlayerLayout, lp);
        mViewSlpash = findViewById(R.id.my_relative_layout_id);
        mViewSlpash.setAlpha(1.0f);
        mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        mSharedPreferences = getSharedPreferences("loading_animation", 0);
        // The preference key is 0 only on the very first launch. That launch gets the long
        // fade-out and then stores 1, so every later launch uses the normal fade-out.
        if (mSharedPreferences.getInt("__is_first__", 0) != 0) {
            mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        } else {
            mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_long);
            SharedPreferences.Editor ed = mSharedPreferences.edit();
            ed.putInt("__is_first__", 1);
            ed.apply();
        }
        mViewSlpash.startAnimation(mAnimationFadeIn);
        mAnimationFadeIn.setAnimationListener(this);
        mAnimationFadeOut.setAnimationListener(this);
        // Keeps the splash above the Unity player view that already fills the window.
        mViewSlpash.bringToFront();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Forwards only intents that carry extras. Any exception is swallowed so a bad push payload
     * cannot abort onCreate or onNewIntent.
     */
    public void PerformPushIntent(Intent pIntent_) {
        try {
            if ((pIntent_ != null) && ((pIntent_.getExtras()) != null)) {
                MSDKManager.getInstance().PerformIntent(pIntent_.getExtras());
            }
        } catch (Exception e) {

        }

    }

    public void PerformShareIntent(Intent pIntent_) {
        Log.d(TAG, "WeflyMainActivity PerformShareIntent called");
        MSDKShareManager.getInstance().handleShareResult(pIntent_);
    }

    public void PerformTikTokIntent(Intent pIntent_) {
        MSDKAccountManager.getInstance().performIntent(pIntent_);
    }

    /**
     * Created in onCreate after the start checks; onNewIntent posts the delayed restart work on
     * it.
     */
    protected Handler mkFinishHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        DeviceInformation.Init(this.getApplicationContext(), this);
        Map<String, String> customParams = new HashMap<>();
        customParams.put("className", MobaGameUnityActivity.class.toString());
        customParams.put("methodName", "onCreate");
        customParams.put("rank", "className,methodName");
        // Sends a launch event keyed by this class name and the method name.
        SDKReportClient.MUFSend("Java", customParams);

        AndroidUtile.webviewSetPath(this);

        FirebaseApp.initializeApp(this);
        PerformPushIntent(this.getIntent());
        PerformTikTokIntent(this.getIntent());
        PerformShareIntent(this.getIntent());

        // Passing false writes the immersive flags only when they differ from the current ones.
        dismissSystemBar(false);

        // killMe finishes the activity and marks it so onDestroy kills the process.
        if (!Utile.canRestart(this)) {
            Log.e(TAG, "onCreate, can not restart, finish...");
            killMe("onCreate-CanNotRestart");
            return;
        }

        ActivityInstanceManager.SetupEnvironment(this);
        mStaticActivity = this;
        // Clears the pending-hide flag so the first delayHideSystemBar call can schedule a hide.
        mbIsCreateDelayHandle = false;
        mkFinishHandler = new Handler();
        FileUtile.SetAssetManager(getAssets());

        try {
            // A failure here, such as a missing version asset, is only printed and startup goes
            // on.
            SDKReportClient.Init(getSharedPreferences("LaunchLog", 0), getResources().getAssets().open("version/android/version.xml"), mUnityLogTAG);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // When the packed resource asset ships with the app, the extractor marker under the
        // persistent data path must exist; otherwise Unity would start before extraction has
        // finished. If checking the marker throws, the start is still allowed.
        boolean bNeedVerifyExtractor = FileUtile.IsFileExist(Z7RESOURCE_NAME);
        boolean bIsCopyResourcesOK = true;
        if (bNeedVerifyExtractor) {
            String checkExtractorPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_";
            File checkExtractorPathFile = new File(checkExtractorPath);
            try {
                if (!checkExtractorPathFile.exists()) {
                    bIsCopyResourcesOK = false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (!bIsCopyResourcesOK) {
            Log.e(TAG, "!!!Start unity activity too early!!!");
            killMe("onCreate-CanNotStartUnity");
            return;
        }

        //加载IL2CPP库
        MobaGameUnityActivity.setupIL2CPP();
        // Runs after IL2CPP setup and reads the intent that launched the activity.
        ParseDeeplink();
        MSDKManager.getInstance().handleAdjustDeeplink(getIntent());
        // Re-enables the back button on the extractor activity.
        MobaGameMainActivityWithExtractor.mDisableBackButton = false;

        // The splash is shown only when the boolean resource enables it.
        if (getResources().getBoolean(R.bool.show_splash)) {
            ShowSplashScreen();
        }
        setFullScreenWindowsAndroidP(this);
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onCreate, end");
        }
    }

    /**
     * Reads the unity_commands.txt asset as ISO-8859-1, so each byte becomes one character, and
     * turns CR, LF and tabs into spaces. It splits on single spaces and drops empty tokens; on API
     * 30 and up it also drops "-systemallocator". The kept tokens are joined with single spaces
     * and appended to the incoming line. Example: the asset "-a\r\n-systemallocator\t-b" on API 30
     * yields "-a -b", and an incoming "-x" becomes "-x -a -b". If the asset is missing, the
     * exception is swallowed and the input comes back unchanged.
     */
    private String appendCommandLineArgument(String pCommandLine) {
        String commandLine = "";
        InputStream pInputStream = null;
        ByteArrayOutputStream pByteArrayOutputStream = null;

        try {
            pInputStream = getResources().getAssets().open("unity_commands.txt");
            pByteArrayOutputStream = new ByteArrayOutputStream();

            byte data[] = new byte[1024];
            int count = -1;
            while ((count = pInputStream.read(data)) != -1) {
                pByteArrayOutputStream.write(data, 0, count);
            }
            pByteArrayOutputStream.flush();
            // Interpreting the bytes as ISO-8859-1 never fails on any byte value, so a malformed
            // file cannot throw here.
            String assetsCommandLine = new String(pByteArrayOutputStream.toByteArray(), "ISO-8859-1");
            if ((assetsCommandLine != null) && (!assetsCommandLine.isEmpty())) {
                assetsCommandLine = assetsCommandLine.replace("\r\n", " ").replace("\r", " ").replace("\n", " ").replace("\t", " ");
                String[] pArguments = assetsCommandLine.split(" ");
                if ((pArguments != null) && (pArguments.length > 0)) {
                    boolean bHasAdded = false;
                    for (int i = 0; i < pArguments.length; i++) {
                        String pInfo = pArguments[i];
                        if ((pInfo != null) && (!pInfo.isEmpty())
                                && ((Build.VERSION.SDK_INT < 30) || (!pInfo.equals("-systemallocator")))) {
                            if (bHasAdded) {
                                commandLine += " ";
                            }
                            commandLine += pInfo;
                            bHasAdded = true;
                        }
                    }
                }
            }
        } catch (Throwable exception) {

        }
        // The streams are closed outside the read try, so they are also closed when reading failed
        // partway through.
        if (pByteArrayOutputStream != null) {
            try {
                pByteArrayOutputStream.close();
            } catch (Throwable exception) {
                Log.e(TAG, "appendCommandLineArgument, close Throwable: " + exception.toString());
            }
        }

        if (pInputStream != null) {
            try {
                pInputStream.close();
            } catch (Throwable exception) {
                Log.e(TAG, "appendCommandLineArgument, close Throwable: " + exception.toString());
            }
        }

        if ((commandLine != null) && (!commandLine.isEmpty())) {
            Log.d(TAG, "appendCommandLineArgument: " + commandLine);
            if ((pCommandLine != null) && (!pCommandLine.isEmpty())) {
                pCommandLine += " ";
                pCommandLine += commandLine;
            } else {
                pCommandLine = commandLine;
            }
        }
        return pCommandLine;
    }

    /**
     * Hook the Unity player calls to let the activity change its command line; the asset arguments
     * are appended here.
     */
    @Override
    protected String updateUnityCommandLineArguments(String pCommandLine) {
        return appendCommandLineArgument(pCommandLine);
    }

    //setup IL2CPP
    public static void setupIL2CPP() {
        long start = System.currentTimeMillis();
        int result = -1;
        try {
            System.loadLibrary("il2cpp");
            result = NativeSetupIL2CPP();
        } catch (UnsatisfiedLinkError exception) {
            result = 0;
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "setupIL2CPP, This is Mono version");
            }
            SDKReportClient.SendError("This is Mono Version");
            //这里设置是0，代表无问题
        } catch (Throwable exception) {
            result = 0;
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "setupIL2CPP, Throwable: " + exception.toString());
            }
            SDKReportClient.SendError("setupIL2CPP, Exception:" + exception.toString());
        }
        Log.d(TAG, "setupIL2CPP, result: " + result + ", elapsed time: " + (System.currentTimeMillis() - start) + " milliseconds");
        if (result != 0) {
            Log.e(TAG, "setupIL2CPP, This is NOT valid version 2");
            SDKReportClient.SendError("NativeSetupIL2CPP Error:" + result);
        }
    }

    /**
     * Set when a restart tag is handled in onNewIntent; onDestroy consumes it.
     */
    protected boolean mNeedRestartUnity = false;

    //将UnityData拷贝为UnityData_NEW
    protected void RenameUnityData(String pUserData_) {
        if (pUserData_ == null) {
            pUserData_ = "";
        }
        try {
            String pPersistentDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
            String pFromPath = pPersistentDataPath + "UnityData/";
            String pToPath = pPersistentDataPath + "UnityData_NEW/";

            File pFromPathFile = new File(pFromPath);
            if (pFromPathFile.exists() && pFromPathFile.isDirectory()) {
                long start = System.currentTimeMillis();
                //这里把UnityData复制为UnityData_NEW
                File pToPathFile = new File(pToPath);
                try {
                    long start_copy = System.currentTimeMillis();
                    DirectoryUtil.CopyDirectory(pFromPathFile, pToPathFile);
                    Log.d(TAG, "RenameUnityData: " + pUserData_ + ", copy elapsed time: " + (System.currentTimeMillis() - start_copy) + " milliseconds, FROM " + pFromPath + " TO " + pToPath);
                } catch (Throwable exception) {
                    SDKReportClient.SendError("RenameUnityData, CopyDirectory, Throwable:" + exception.toString());
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "RenameUnityData, CopyDirectory, Throwable: " + exception.toString());
                    }
                }
                Log.d(TAG, "RenameUnityData: " + pUserData_ + ", elapsed time: " + (System.currentTimeMillis() - start) + " milliseconds");
            }
        } catch (Throwable exception) {
            Log.e(TAG, "RenameUnityData: " + pUserData_ + ", Throwable: " + exception.toString());
            SDKReportClient.SendError("RenameUnityData 1:" + exception.toString());
        }
    }

    /**
     * Does the same copy inside the mini-patch directory for the current mini-patch version. It
     * returns true only when a version exists, the source directory exists and CopyDirectory
     * returns without throwing. A null or empty version returns false at once, which makes
     * CopySOToAppLib fall back to the base copy.
     */
    protected boolean TryRenameMiniPatchUnityData(String pUserData_) {
        boolean bRet = false;
        if (pUserData_ == null) {
            pUserData_ = "";
        }
        try {
            String pVersion = DeviceEnvironment.getMiniPatchVersion();
            if ((pVersion == null) || (pVersion.isEmpty())) {
                return bRet;
            }
            String pPersistentDataPath = DeviceEnvironment.GetPersistentMiniPatchAssetsDataPathWithVersion(pVersion);
            String pFromPath = pPersistentDataPath + "UnityData/";
            String pToPath = pPersistentDataPath + "UnityData_NEW/";

            File pFromPathFile = new File(pFromPath);
            if (pFromPathFile.exists() && pFromPathFile.isDirectory()) {
                long start = System.currentTimeMillis();
                //这里把UnityData复制为UnityData_NEW
                File pToPathFile = new File(pToPath);
                try {
                    long start_copy = System.currentTimeMillis();
                    DirectoryUtil.CopyDirectory(pFromPathFile, pToPathFile);
                    bRet = true;
                    Log.d(TAG, "TryRenameMiniPatchUnityData: " + pUserData_ + ", copy elapsed time: " + (System.currentTimeMillis() - start_copy) + " milliseconds, FROM " + pFromPath + " TO " + pToPath);
                } catch (Throwable exception) {
                    SDKReportClient.SendError("TryRenameMiniPatchUnityData, CopyDirectory, Throwable:" + exception.toString());
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "TryRenameMiniPatchUnityData, CopyDirectory, Throwable: " + exception.toString());
                    }
                }
                Log.d(TAG, "TryRenameMiniPatchUnityData: " + pUserData_ + ", elapsed time: " + (System.currentTimeMillis() - start) + " milliseconds");
            } else {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "TryRenameMiniPatchUnityData, " + pFromPath + "not exists or not Directory");
                }
            }
        } catch (Throwable exception) {
            Log.e(TAG, "TryRenameMiniPatchUnityData: " + pUserData_ + ", Throwable: " + exception.toString());
            SDKReportClient.SendError("TryRenameMiniPatchUnityData 1:" + exception.toString());
        }
        return bRet;
    }

    @Override
    protected void onNewIntent(final Intent _intent) {
        try {
            super.onNewIntent(_intent);
            if (m_bIsApplicationCrashed) {
                return;
            }
            setIntent(_intent);
            PerformPushIntent(_intent);
            PerformTikTokIntent(_intent);
            PerformShareIntent(_intent);
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onNewIntent, intent: " + _intent.toString());
            }
            ParseDeeplink();
            MSDKManager.getInstance().handleAdjustDeeplink(getIntent());
            int nBuddleTag = Utile.GetBuddleTag(this);
            Log.d(TAG, "onNewIntent, tag: " + nBuddleTag);
            // 3000: UNITY_RESTART
            if (nBuddleTag == 3000) {
                // The tag is reset before the work is scheduled, so a repeated intent does not
                // schedule a second restart.
                Utile.ResetBuddleTag(this);
                // Runs 10 ms later on the handler from onCreate. It sends tag 2000 to the
                // extractor activity. When the packed resource asset is absent and the loader says
                // a copy is needed, it copies the IL2CPP libraries and UnityData. It then ends the
                // process.
                mkFinishHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_RESTART");
                        MobaGameMainActivity.SendTag2Activity(MobaGameUnityActivity.this, 2000, MobaGameMainActivityWithExtractor.class);
                        if (!FileUtile.IsFileExist(MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME)) {
                            if (DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(MobaGameUnityActivity.this, false)) {
                                Log.d(TAG, "onNewIntent, Copy comlibs & UnityData OK");
                                long start = System.currentTimeMillis();
                                DynamicSOLoader.CopyUnityIL2CPPLibResources(MobaGameUnityActivity.this);
                                Log.d(TAG, "onNewIntent, CopyUnityIL2CPPLibResources, elapsed time: " + (System.currentTimeMillis() - start) + " milliseconds");
                                //这里把UnityData复制为UnityData_NEW
                                RenameUnityData("onNewIntent-UNITY_RESTART");
                            }
                        }
                        killMeImmediately("onNewIntent-UNITY_RESTART");
                    }
                }, 10);
                // Set right away, before the delayed runnable runs.
                mNeedRestartUnity = true;
            } else if (nBuddleTag == 6000) {
                // 6000: UNITY_KILL
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_KILL");
                        killMe("onNewIntent-UNITY_KILL");
                    }
                });
            }
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onNewIntent, end");
            }
        } catch (Throwable exception) {
            Log.e(TAG, "onNewIntent, Throwable:" + exception.toString());
            SDKReportClient.SendError("Java onNewIntent Exception:" + exception.toString());
            if (Utile.isDebug()) {
                ShowErrorDialog(exception.toString());
            }
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            if (m_bIsApplicationCrashed) {
                return;
            }
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onStart");
            }
        } catch (Throwable exception) {
            Log.e(TAG, "onStart, Throwable:" + exception.toString());
            if (Utile.isDebug()) {
                ShowErrorDialog(exception.toString());
            }
            SDKReportClient.SendError("Java onStart Exception:" + exception.toString());
        }
    }

    /**
     * Registered at most once per instance in onResume and unregistered in onDestroy.
     */
    protected NetworkStateReceiver mNetworkStateReceiver = null;

    @Override
    public void onResume() {
        try {
            super.onResume();
            if (m_bIsApplicationCrashed) {
                return;
            }
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onResume");
            }

            try {
                if (mNetworkStateReceiver == null) {
                    mNetworkStateReceiver = new NetworkStateReceiver();
                    IntentFilter pIntentFilter = new IntentFilter();
                    pIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(mNetworkStateReceiver, pIntentFilter);
                }
            } catch (Throwable exception) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "onResume, registerReceiver, Throwable: " + exception.toString());
                }
            }
            delayHideSystemBar();
        } catch (Throwable exception) {
            Log.e(TAG, "onResume, Throwable:" + exception.toString());
            if (Utile.isDebug()) {
                ShowErrorDialog(exception.toString());
            }
            SDKReportClient.SendError("Java onResume Exception:" + exception.toString());
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (m_bIsApplicationCrashed) {
                return;
            }
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onPause");
            }
        } catch (Throwable exception) {
            Log.e(TAG, "onPause, Throwable:" + exception.toString());
            if (Utile.isDebug()) {
                ShowErrorDialog(exception.toString());
            }
            SDKReportClient.SendError("Java onPause Exception:" + exception.toString());
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            if (m_bIsApplicationCrashed) {
                return;
            }
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onStop");
            }
        } catch (Throwable exception) {
            Log.e(TAG, "onStop, Throwable:" + exception.toString());
            if (Utile.isDebug()) {
                ShowErrorDialog(exception.toString());
            }
            SDKReportClient.SendError("Java onStop Exception:" + exception.toString());
        }
    }

    protected boolean mIsAliveSent = false;
    /**
     * Flipped once, in onDestroy, when a restart was pending; mNeedRestartUnity is cleared at the
     * same time.
     */
    protected boolean mIsDestroySent = false;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (mIsKillOnDestroy) {
                mIsKillOnDestroy = false;
                try {
                    Process.killProcess(Process.myPid());
                } catch (Throwable exception) {
                    Log.e(TAG, "killMe, killProcess, Throwable: " + exception.toString());
                }
                return;
            }
            if (m_bIsApplicationCrashed) {
                return;
            }
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onDestroy, mIsDestroySent: " + mIsDestroySent + ", mNeedRestartUnity: " + mNeedRestartUnity);
            }
            try {
                if (mNetworkStateReceiver != null) {
                    unregisterReceiver(mNetworkStateReceiver);
                }
            } catch (Throwable exception) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "onDestroy, unregisterReceiver, Throwable: " + exception.toString());
                }
            }
            if ((!mIsDestroySent) && mNeedRestartUnity) {
                mIsDestroySent = true;
                mNeedRestartUnity = false;
            }
        } catch (Throwable exception) {
            Log.e(TAG, "onDestroy, Throwable:" + exception.toString());
            if (Utile.isDebug()) {
                ShowErrorDialog(exception.toString());
            }
            SDKReportClient.SendError("Java onDestroy Exception:" + exception.toString());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            super.onWindowFocusChanged(hasFocus);
            if (m_bIsApplicationCrashed) {
                return;
            }
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
            }
            if (hasFocus) {
                delayHideSystemBar();
            }
        } catch (Throwable exception) {
            Log.e(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus + ", Throwable:" + exception.toString());
            if (Utile.isDebug()) {
                ShowErrorDialog(exception.toString());
            }
            SDKReportClient.SendError("Java onWindowFocusChanged Exception:" + exception.toString());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            if (m_bIsApplicationCrashed) {
                return;
            }
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onConfigurationChanged");
            }
        } catch (Throwable exception) {
            Log.e(TAG, "onConfigurationChanged, Throwable:" + exception.toString());
            if (Utile.isDebug()) {
                ShowErrorDialog(exception.toString());
            }
            SDKReportClient.SendError("Java onConfigurationChanged Exception:" + exception.toString());
        }
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
        } catch (Throwable exception) {
            Log.e(TAG, "onLowMemory, Throwable:" + exception.toString());
            if (Utile.isDebug()) {
                ShowErrorDialog(exception.toString());
            }
            SDKReportClient.SendError("Java onLowMemory Exception:" + exception.toString());
        }
    }

    /**
     * True while a hide is scheduled. It merges repeated requests within the 2 s window into one
     * run, and the runnable clears it when it finishes.
     */
    protected boolean mbIsCreateDelayHandle = false;
    protected Handler mkHandler = null;

    /**
     * Example: onResume and a focus gain 500 ms apart schedule a single dismissSystemBar(true),
     * 2000 ms after the first call. The handler is created on the first call and bound to that
     * thread's looper.
     */
    protected void delayHideSystemBar() {
        if (m_bIsApplicationCrashed) {
            return;
        }
        try {
            if (mbIsCreateDelayHandle) {
                return;
            }
            if (DEBUG) {
                Log.d(TAG, "delayHideSystemBar");
            }
            mbIsCreateDelayHandle = true;
            if (mkHandler == null) {
                mkHandler = new Handler();
            }
            mkHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissSystemBar(true);
                    mbIsCreateDelayHandle = false;
                }
            }, 2000);
        } catch (Throwable exception) {
            Log.e(TAG, "delayHideSystemBar, Throwable:" + exception.toString());
            if (Utile.isDebug()) {
                ShowErrorDialog(exception.toString());
            }
            SDKReportClient.SendError("Java delayHideSystemBar Exception:" + exception.toString());
        }
    }

    /*
     * Hide the navigation and status bar when in full screen mode
     */

    private void dismissSystemBar(boolean _bForceSet) {
        if (Utile.GetAndroidVersionCode() < 19) {
            return;
        }
        if (DEBUG) {
            Log.d(TAG, "dismissSystemBar, forceSet: " + _bForceSet);
        }
        if (_bForceSet) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        int nCurrentSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        int nTargetSystemUiVisibility = getSystemUiVisibility();
        if ((nTargetSystemUiVisibility != nCurrentSystemUiVisibility) || _bForceSet) {
            getWindow().getDecorView().setSystemUiVisibility(nTargetSystemUiVisibility);
        }
    }

    @SuppressLint("NewApi")
    private int getSystemUiVisibility() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        return flags;
    }

    /**
     * Set by killMe and consumed once in onDestroy, which then kills the process.
     */
    private boolean mIsKillOnDestroy = false;

    /**
     * Reports the call and finishes the activity. The process is killed later, in onDestroy, after
     * super.onDestroy has run.
     */
    protected void killMe(String pInfo_) {
        Log.d(TAG, "killMe, info: " + (pInfo_ == null ? "" : pInfo_));
        Map<String, String> customParams = new HashMap<>();
        customParams.put("className", MobaGameUnityActivity.class.toString());
        customParams.put("methodName", "killMe");
        customParams.put("rank", "className,methodName");
        SDKReportClient.MUFSend("Java", customParams);
        mIsKillOnDestroy = true;
        finish();
    }

    /**
     * Unlike killMe, kills the process straight after finish without waiting for onDestroy.
     */
    protected void killMeImmediately(String pInfo_) {
        Log.d(TAG, "killMeImmediately, info: " + (pInfo_ == null ? "" : pInfo_));
        Map<String, String> customParams = new HashMap<>();
        customParams.put("className", MobaGameUnityActivity.class.toString());
        customParams.put("methodName", "killMeImmediately");
        customParams.put("rank", "className,methodName");
        SDKReportClient.MUFSend("Java", customParams);
        finish();
        try {
            Process.killProcess(Process.myPid());
        } catch (Throwable exception) {
            Log.e(TAG, "killMeImmediately, killProcess, Throwable: " + exception.toString());
        }
    }

    private static native int NativeSetupIL2CPP();

    /**
     * A notification bundle, if present, supplies the launch notification name, defaulting to
     * empty. A non-empty data URI wins over the "__DEEP_LINK_TAG_" string extra, and the method
     * returns after handling it. Either source is stored both in mDeepLinkUri, which the getter
     * consumes, and in mDeepLinkUrl, which persists, and is written to the cache file.
     */
    private void ParseDeeplink() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle args = intent.getBundleExtra("NotificationClickReceiver-bundle");
        if (args != null) {
            String notfiticationValue = args.getString("name", "");
            if (Utile.isDebug()) {
                Utile.LogDebug("NotificationClickReceiver", "MobaGameUnityActivity, ParseDeeplink, hasExtra: " + notfiticationValue);
            }
            PushNotification.getInstance().setLaunchNotification(notfiticationValue);
        }

        Uri deepLinkUri = intent.getData();
        if (deepLinkUri != null && deepLinkUri.toString().length() > 0) {
            mDeepLinkUri = deepLinkUri.toString();
            if (DEBUG) {
                Log.d(TAG, "deepLinkUri.getScheme:" + mDeepLinkUri);
            }
            SetDeepLinkUrl(mDeepLinkUri);
            writeDeepLink(MobaGameUnityActivity.mDeepLinkUrl);
            return;
        }

        String deepLinkUrl = intent.getStringExtra("__DEEP_LINK_TAG_");
        if (deepLinkUrl != null && deepLinkUrl.length() > 0) {
            mDeepLinkUri = deepLinkUrl;
            if (DEBUG) {
                Log.d(TAG, "deepLinkUri.getStringExtra:" + mDeepLinkUri);
            }
            SetDeepLinkUrl(mDeepLinkUri);
            writeDeepLink(MobaGameUnityActivity.mDeepLinkUrl);
        }
    }

    //region Activity 回调

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "MobaGameUnityActivity onActivityResult");
        MSDKAccountManager.getInstance().onActivityResult(requestCode, resultCode, data);
        MSDKShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
        DynamicDelivery.onActivityResult(requestCode, resultCode, data);

        if (m_vkGameActivityEventListener != null) {
            for (int i = 0; i < m_vkGameActivityEventListener.size(); i++) {
                try {
                    m_vkGameActivityEventListener.get(i).onActivityResult(requestCode, resultCode, data);
                } catch (Throwable exception) {
                    if (DEBUG) {
                        Log.e(TAG, "onActivityResult, GameActivityEventListener, Throwable: " + exception.toString());
                    }
                }
            }
        }

        try {
            FacebookManager.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable exception) {
            if (DEBUG) {
                Log.e(TAG, "onActivityResult, FacebookManager, Throwable: " + exception.toString());
            }
        }

        try {
            SocialGooglePlay.OnActivityResult(requestCode, resultCode, data);
        } catch (Throwable exception) {
            if (DEBUG) {
                Log.e(TAG, "onActivityResult, SocialGooglePlay, Throwable: " + exception.toString());
            }
        }

        try {
            if (VKManager.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        } catch (Throwable exception) {
            if (DEBUG) {
                Log.e(TAG, "onActivityResult, VKManager, Throwable: " + exception.toString());
            }
        }

        try {
            SDKImageHelper.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable exception) {
            if (DEBUG) {
                Log.e(TAG, "onActivityResult, SDKImageHelper, Throwable: " + exception.toString());
            }
        }

        try {
            Permission.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable exception) {
            if (DEBUG) {
                Log.e(TAG, "onActivityResult, Permission, Throwable: " + exception.toString());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (m_vkGameActivityEventListener != null) {
            for (int i = 0; i < m_vkGameActivityEventListener.size(); i++) {
                try {
                    m_vkGameActivityEventListener.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (Throwable exception) {
                    if (DEBUG) {
                        Log.e(TAG, "onRequestPermissionsResult, GameActivityEventListener, Throwable: " + exception.toString());
                    }
                }
            }
        }
        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    //endregion

    //region deeplink

    public static String mDeepLinkUri = "";

    public static String GetDeepLinkUrl() {
        return mDeepLinkUrl;
    }

    /**
     * Holds the latest deep link and is not cleared when read.
     */
    private static String mDeepLinkUrl = "";

    /**
     * Stores the value as given, null included; only the log is skipped for null.
     */
    public static void SetDeepLinkUrl(String url) {
        if (url != null && Utile.isDebug()) {
            Utile.LogDebug("AdjustHelper", "MobaGameUnityActivity, SetDeepLinkUrl: " + url);
        }
        mDeepLinkUrl = url;
    }

    /**
     * 返回 deeplink，并清空deeplink
     *
     * @return url
     */
    public static String getDeepLinkURI() {
        if (Utile.isDebug()) {
            Utile.LogDebug("getDeepLinkURL():" + mDeepLinkUri);
        }
        String currentDeepLinkURI = mDeepLinkUri;
        mDeepLinkUri = "";
        return currentDeepLinkURI;
    }

    private static final String DEEP_LINK_FILE = "cached_deep_link.txt";
    private static final String DEEP_LINK_LOCK = "cached_deep_link.lock";

    /**
     * Together with MAX_ATTEMPTS this bounds the wait for an existing lock to 5 × 100 = 500 ms.
     */
    private static final long RETRY_DELAY = 100; // 100ms delay
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Waits at most 500 ms for another writer's lock file, then goes ahead whether or not it is
     * gone. It creates the lock, overwrites the cache file with the link, and tells the Unity
     * object "AceCraftDeepLinkManager" through UnitySendMessage, but only when a Unity activity is
     * current. The finally block closes both writers and removes the lock even when a write fails.
     */
    private void writeDeepLink(String deepLink) {
        File filesDirectory = getFilesDir();
        File deepLinkFile = new File(filesDirectory, DEEP_LINK_FILE);
        File lockFile = new File(filesDirectory, DEEP_LINK_LOCK);
        FileWriter lockFileWriter = null;
        FileWriter deepLinkFileWriter = null;
        Log.d(TAG, "writeDeepLink deepLinkFile:" + deepLinkFile.getAbsolutePath());
        Log.d(TAG, "writeDeepLink lockFile:" + lockFile.getAbsolutePath());

        // Check if the lock file exists
        int attempts = 0;
        while (lockFile.exists() && attempts < MAX_ATTEMPTS) {
            try {
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException e) {
                Log.e(TAG, "Sleep interrupted while waiting for lock", e);
            }
            attempts++;
        }
        try {
            // Create and open the lock file
            lockFileWriter = new FileWriter(lockFile);
            lockFileWriter.write("lock"); // Just to create and lock the file
            lockFileWriter.flush();
            Log.d(TAG, "writeDeepLink write lockFile success!");
            deepLinkFileWriter = new FileWriter(deepLinkFile);
            deepLinkFileWriter.write(deepLink);
            deepLinkFileWriter.flush();
            Log.d(TAG, "writeDeepLink write deepLinkFile success!");
            if (UnityPlayer.currentActivity != null) {
                UnityPlayer.UnitySendMessage("AceCraftDeepLinkManager", "OnDeepLinkFileWritten", "");
                Log.d(TAG, "writeDeepLink UnitySendMessage success!");
            }
        } catch (IOException e) {
            Log.e(TAG, "writeDeepLink Error writing deep link", e);
        } finally {
            // Make sure to close both writers to release resources
            try {
                if (lockFileWriter != null) {
                    lockFileWriter.close();
                }
                if (deepLinkFileWriter != null) {
                    deepLinkFileWriter.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "writeDeepLink Error closing writers", e);
            }

            // Delete the lock file if it still exists
            if (lockFile.exists()) {
                lockFile.delete();
                Log.d(TAG, "writeDeepLink delete deepLinkFile success!");
            }
        }
    }
    //endregion

    private static TracRoute trac;

    public static void TraceRt(String domain, int timeout, String param) {
        if (trac == null) {
            trac = new TracRoute();
            trac.UnityMessageObj = param;
            trac.StartTrac(domain, timeout);
        }
    }

    public static void TraceStop(boolean OnlyStop) {
        if (trac != null) {
            trac.StopTrac(OnlyStop);
            trac = null;
        }
    }

    /**
     * Returns the external storage root. On any failure, including storage that is not mounted
     * (sdDir stays null and toString throws), it returns an empty string.
     */
    public static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = false;
        try {
            sdCardExist = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
            if (sdCardExist) {
                sdDir = Environment.getExternalStorageDirectory();// 获取根目录
            }
            return sdDir.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * On API 28 and up, lets the window extend into display cutouts on the short edges and sets
     * full-screen flags. This flag set has no stable or sticky bits. onCreate calls it after
     * dismissSystemBar(false), so these flags hold until delayHideSystemBar applies the full
     * immersive set. Exceptions are logged only when DEBUG is set.
     */
    public static void setFullScreenWindowsAndroidP(Activity _pActivity_) {
        // Android P and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Window window = _pActivity_.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
                int uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                window.getDecorView().setSystemUiVisibility(uiOption);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(0x08000000);
            } catch (Exception e) {
                if (DEBUG) {
                    Log.e(TAG, "setFullScreenWindowsAndroidP, Exception : " + e.toString());
                }
            }
        }
    }

    /**
     * Does nothing when no activity has passed onCreate's checks.
     */
    public static void StopSplashScreenFromCSharp() {
        if (mStaticActivity == null) {
            return;
        }
        mStaticActivity.StopSplashScreen();
    }

    /**
     * On the UI thread it cancels the fade-out, hides the splash and drops the view reference, so
     * later animation callbacks return early. If the splash was never shown, the fields are null
     * and nothing happens.
     */
    public void StopSplashScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mViewSlpash != null) && (mAnimationFadeOut != null)) {
                    try {
                        mAnimationFadeOut.cancel();
                        mViewSlpash.setAlpha(0);
                        mViewSlpash.setVisibility(View.INVISIBLE);
                        mViewSlpash = null;
                    } catch (Exception ex) {
                        Log.e("Native", ex.toString());
                        SDKReportClient.SendError("Java StopSplashScreen Exception:" + ex.toString());
                    }
                }
            }
        });
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (mViewSlpash == null) {
            return;
        }
        if (animation == mAnimationFadeIn) {
            mViewSlpash.startAnimation(mAnimationFadeOut);
        } else if (animation == mAnimationFadeOut) {
            mViewSlpash.setVisibility(View.INVISIBLE);
            mViewSlpash = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
