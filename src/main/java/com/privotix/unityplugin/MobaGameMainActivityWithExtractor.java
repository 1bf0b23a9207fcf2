/*
 * Decides at startup whether game data must first be unpacked into persistent storage, does that
 * work, and only then loads the game code. onCreate and CheckNeedReExtractResources inspect the
 * marker files _extractor_2019_ and _Copy_XML_V1_, realversion.xml and the unpacked native
 * libraries, and delete the markers when the installed state is stale or does not match. Unpacking
 * either runs Z7Extractor on Resources.dat, with the public callbacks SetExtractTotalCount,
 * SetExtractorProgress, SetExtractorFinished and SetExtractorError feeding its state, or copies
 * assets and then unpacks a payload embedded in libResources.so. Meanwhile a splash fade and a
 * timed progress bar run on shared flags. OnExtractorFinished sets the target to 100, writes the
 * markers and calls LoadDexFromAPK, and the bar reaching full calls CheckNextLoadStep. Deep links
 * from launch and from new intents are saved to a private file for Unity to read.
 */
package com.privotix.unityplugin;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.share.MSDKShareManager;
import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Extends the base game activity and listens to its own splash fade animations through the
 * AnimationListener callbacks below.
 */
public class MobaGameMainActivityWithExtractor extends MobaGameMainActivity implements Animation.AnimationListener {

    /**
     * Both files live in getFilesDir(). While the lock file exists, writeDeepLink waits up to
     * MAX_ATTEMPTS times RETRY_DELAY before it writes.
     */
    private static final String DEEP_LINK_FILE = "cached_deep_link.txt";
    private static final String DEEP_LINK_LOCK = "cached_deep_link.lock";
    private static final long RETRY_DELAY = 100; // 每次重试延迟100ms
    private static final int MAX_ATTEMPTS = 5; // 最大等待次数（总等待0.5秒）

    private static final String TAG = "MobaGameMainActivityWithExtractor";

    /**
     * Name of the archive handed to Z7Extractor.StartExtract. onCreate and
     * CheckNeedReExtractResources start that extraction only when FileUtile reports this name as
     * present.
     */
    public static String Z7RESOURCE_NAME = "Resources.dat";
    private static String mUnityLogTAG = "JavaClass2";

    /**
     * Static and true by default, so dispatchKeyEvent swallows every back key event, for all
     * instances, until something sets it false.
     */
    public static boolean mDisableBackButton = true;
    private Animation mAnimationFadeIn = null;
    private Animation mAnimationFadeOut = null;
    private View mViewSlpash = null;
    /**
     * Advanced on each progress tick and wrapped back to 0 after 5.
     */
    private int mImageIndex = 0;
    /**
     * ClipDrawable of the progress image. Its level runs from 0 to 10000, so mCurrentProgress is
     * in those units and 100 units are one percent.
     */
    private ClipDrawable mProgressBar = null;
    private int mCurrentProgress = 0;
    private TextView mProgressBarLabel = null;
    /**
     * Non-null only while the loop in mRunnable is live. ShowLoadAnimation refuses to start a
     * second loop while it is set, and the finishing step clears it on the UI thread.
     */
    private Handler mHandler;
    /**
     * Percent the bar is chasing. SetExtractorProgress sets it from the files done, capped at 99.
     * Only OnExtractorFinished sets it to 100, and that is what lets the loop finish.
     */
    private int mTargetPercent = 0;
    /**
     * Set once the bar is full with the target at 100, so the loop calls CheckNextLoadStep at most
     * once per ShowLoadAnimation.
     */
    private boolean mIsPercentChecked = false;
    /**
     * True from the start of unpacking until the splash ends or OnExtractorFinished runs. It makes
     * the end of the splash show the progress screen instead of going on to the next load step.
     */
    private boolean mNeedExtratDataAndShowLoadingAnimation = false;
    /**
     * True while unpacking runs. It guards CheckNeedReExtractResources against re-entry, and
     * SetExtractorFinished and OnExtractorFinished act only while it is set.
     */
    private boolean mIsExtracting = false;
    /**
     * Keeps TryToDeleteUnity4 from starting a second delete thread. The thread clears it when it
     * is done.
     */
    private boolean mIsCleaningUnity4 = false;
    /**
     * Marker file written after a successful unpack. If it exists, later launches skip
     * Resources.dat.
     */
    private String mExtratorPath = "";
    /**
     * Marker written by CopyUnityIL2CPPAssets. Together with realversion.xml it lets onCreate boot
     * without copying when Resources.dat is absent.
     */
    private String mExtratorPath_XML = "";
    /**
     * Files unpacked so far and the total announced by SetExtractTotalCount; SetExtractorProgress
     * turns the pair into mTargetPercent.
     */
    protected int mCurrentUnZipCnt = 0;
    protected int mAllNeedUnzipCnt = 0;

    /**
     * Progress loop, run every 100 ms through mHandler. Each tick adds 25 level units; if the
     * shown percent is at or below the target it adds 100 more. Traced with target 40 from 0: 25
     * shows 0% so it becomes 125, then 150 shows 1% so it becomes 250, about 1.25% per tick. Once
     * past the target it creeps at 0.25% per tick.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning without re-posting ends the loop, so the bar freezes behind the no-space
            // error.
            if (m_bIsNoSpaceErrorShown) {
                return;
            }

            ++mImageIndex;
            mCurrentProgress = mCurrentProgress + 25;
            if (mImageIndex == 6) {
                mImageIndex = 0;
            }

            mProgressBar.setLevel(mCurrentProgress);
            // Level 10000 is full. mCurrentProgress may overshoot it, so the fraction is clamped
            // at 1.
            float fPercent = mCurrentProgress * 1.0f / 10000.0f;
            if (fPercent >= 1.0f) {
                fPercent = 1.0f;
            }
            // The percent is taken before this tick's extra steps, so the label lags the level by
            // up to one tick and never shows above 100%.
            int iPercent = (int)(fPercent * 100.0f);
            if (iPercent <= mTargetPercent) {
                mCurrentProgress = mCurrentProgress + 100;
                if (mTargetPercent == 100) {
                    mCurrentProgress = mCurrentProgress + 100;
                }
            }
            mProgressBarLabel.setText("" + iPercent + "%");
            int left = (int)(mScreenWidth * fPercent * mDensity);
            left = left - (int)(25.0f * mDensity);
            if(left <=0 ) {
                left = 0;
            }
            if(left >= mWidthPixels - (int)(50.0f * mDensity)) {
                left = mWidthPixels - (int)(50.0f * mDensity);
            }

            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "mCurrentProgress = " + mCurrentProgress
                        + "  mIsPercentChecked= " + mIsPercentChecked
                        + "  mTargetPercent = " + mTargetPercent);
            }
            // With the target at 100, each tick adds 25+100+100+500 = 725 units, so a bar starting
            // from 0 fills in 14 ticks, about 1.4 s.
            if (mTargetPercent >= 100) {
                mCurrentProgress = mCurrentProgress + 500;
            }

            // Finishes only when the bar is full, the target has reached 100 and the base class
            // flag still asks to wait. Both flags are flipped first so later ticks cannot fire
            // this a second time.
            if (mCurrentProgress >= 10000 && !mIsPercentChecked && (mTargetPercent >= 100) && mNeedWaitPercentFinished == true) {
                mIsPercentChecked = true;
                mNeedWaitPercentFinished = false;

                // mHandler is cleared on the UI thread before CheckNextLoadStep, which also lets
                // ShowLoadAnimation start a loop again later.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler = null;
                        CheckNextLoadStep("mTargetPercent>=100");
                    }
                });
            } else if (mHandler != null) {
                // Otherwise keep ticking. A null mHandler ends the loop here.
                mHandler.postDelayed(mRunnable, 100);
            }
        }
    };

    /**
     * Display size in pixels, density and width in dp, filled by InitScreenWidth before the
     * progress screen is shown.
     */
    protected int mWidthPixels = 0;
    protected int mHeightPixels = 0;
    protected float mDensity = 0;
    protected int mScreenWidth = 0;

    /**
     * Swaps in a staged replacement. When name + ".new" exists, the current file is moved to
     * ".tem" and deleted, or deleted directly if the move fails, and then ".new" is renamed onto
     * the name. With no ".new" file nothing changes. Failures are reported, and the second rename
     * is still tried after a failed first step.
     */
    protected void RenameFile(String fileNameToDo) {
        String needToRename = fileNameToDo + ".new";
        File file2 = new File(fileNameToDo);
        File file3 = new File(needToRename);
        if (file3.exists()) {
            try {
                // fileNameToDo is exists, delete it
                if (file2.exists()) {
                    String tempPath = fileNameToDo + ".tem";
                    File temp = new File(tempPath);
                    if (file2.renameTo(temp)) {
                        // rename success, delete the temp file
                        temp.delete();
                    } else {
                        // rename failed, delete the old file
                        file2.delete();
                    }
                } else {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "don't have " + fileNameToDo);
                    }
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "rename failed:" + e.toString());
                }
                SDKReportClient.SendError("RenameFile 1:" + e.toString());
            }
            try {
                file3.renameTo(file2);
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "rename failed2 :" + e.toString());
                }
                SDKReportClient.SendError("RenameFile 2:" + e.toString());
            }
        } else {
            // don't have need rename file, just use it
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "don't have " + needToRename);
            }
        }
    }

    /**
     * Deletes the dragon2017 folder under both the persistent data path and the current activity's
     * files dir, on a background thread after 500 ms. The thread is started only if at least one
     * of the two folders exists, but it tries both. Errors are only logged.
     */
    protected void TryToDeleteUnity4() {
        if (mIsCleaningUnity4) {
            return;
        }

        // check the folders is exists
        boolean canDoClean = false;
        try {
            String foldername = DeviceEnvironment.GetPersistentDataPath() + "/dragon2017";
            File file = new File(foldername);
            canDoClean = file.exists();
        } catch (Throwable e) {

        }
        if (!canDoClean) {
            try {
                String filename2 = ActivityInstanceManager.GetCurrentActivity().getFilesDir().getAbsolutePath() + "/dragon2017";
                File file2 = new File(filename2);
                canDoClean = file2.exists();
            } catch (Throwable e) {

            }
        }
        if (!canDoClean) {
            return;
        }

        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable ex) {

                    }
                    try {
                        Thread.sleep(500);
                    } catch (Throwable ex) {
                    }

                    try {
                        try {
                            long bt = System.currentTimeMillis();
                            String foldername = DeviceEnvironment.GetPersistentDataPath() + "/dragon2017";
                            File file = new File(foldername);
                            try {
                                DirectoryUtil.DeleteDirectory(file);
                            } catch(Throwable e) {
                                Log.d(TAG, "TryToDeleteUnity4, DeleteDirectory: " + foldername + " Throwable: " +  e.toString());
                            }
                            long et = System.currentTimeMillis();
                            Log.d(TAG, "TryToDeleteUnity4, elapsed time: " + (et - bt) + " milliseconds, folder: " + foldername);
                        } catch(Throwable e) {
                            e.printStackTrace();
                        }

                        try {
                            long bt = System.currentTimeMillis();
                            String filename2 = ActivityInstanceManager.GetCurrentActivity().getFilesDir().getAbsolutePath() + "/dragon2017";
                            File file2 = new File(filename2);
                            try {
                                DirectoryUtil.DeleteDirectory(file2);
                            } catch(Throwable e) {
                                Log.d(TAG, "TryToDeleteUnity4, DeleteDirectory: " + filename2 + " Throwable2: " +  e.toString());
                            }
                            long et = System.currentTimeMillis();
                            Log.d(TAG, "TryToDeleteUnity4, elapsed time: " + (et - bt) + " milliseconds, folder2: " + filename2);
                        } catch(Throwable e) {
                            e.printStackTrace();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Cleared when the thread finishes, so a later call may clean again.
                    mIsCleaningUnity4 = false;
                }
            });
            thread.start();

            // Set only after start() returns. If creating the thread throws, the flag stays false.
            mIsCleaningUnity4 = true;
        } catch(Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "TryToDeleteUnity4, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Deletes both markers, _Copy_XML_V1_ and _extractor_2019_, so the next check copies or
     * unpacks the data again; the type only picks the log line. Each file is renamed to name +
     * "_temp" and that file is deleted, falling back to deleting the original if the rename fails.
     * It uses the current marker paths, so those must be set before the call.
     */
    protected void __DeleteExtractorFile__(DeleteExtractorType type){
        if (type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion) {
            Log.d(TAG, "Delete By no realversion.xml");
        } else if (type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match) {
            Log.d(TAG, "Delete By Archit not match");
        } else if (type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData) {
            Log.d(TAG, "Delete By no meta data");
        } else if (type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile) {
            Log.d(TAG, "Delete By no any so file");
        }
        try {
            File file4 = new File(mExtratorPath_XML);
            if (file4.exists()) {
                Log.d(TAG, "__DeleteExtractorFile__, xml: " + mExtratorPath_XML);
                SDKReportClient.SendError("Delete ExtractorXML Flag");

                File file5 = new File(mExtratorPath_XML + "_temp");
                if (file4.renameTo(file5)) {
                    file5.delete();
                } else {
                    file4.delete();
                }
            }
            File file2 = new File(mExtratorPath);
            if (file2.exists()) {
                Log.d(TAG, "__DeleteExtractorFile__, _extractor_: " + mExtratorPath);
                SDKReportClient.SendError("Delete Extractor Flag");

                File file3 = new File(mExtratorPath + "_temp");
                if (file2.renameTo(file3)) {
                    file3.delete();
                } else {
                    file2.delete();
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "__DeleteExtractorFile__, Throwable: " + e.toString());
        }
    }

    /**
     * Returns false for a missing file and also when the check throws.
     */
    private boolean IsFileExist(String filename) {
        boolean ret = false;
        try {
            File file = new File(filename);
            ret = file.exists();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Drops the markers when the unpacked data is incomplete: neither architecture's
     * liblogic.bytes is present, or the libraries are present but global-metadata.dat is missing.
     * The metadata is checked only when a library exists, so at most one reason is reported.
     */
    protected void CheckIsFileDeleteed() {
        // check if liblogic.bytes
        String path = DeviceEnvironment.GetPersistentAssetsDataPath();
        String filename = path + "comlibs/armeabi-v7a/liblogic.bytes";
        String filename2 = path + "comlibs/arm64-v8a/liblogic.bytes";
        if (!IsFileExist(filename) && !IsFileExist(filename2)) {
            __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile);
        } else {
            // check if metadata
            String mdPath = path + "UnityData/Managed/Metadata/global-metadata.dat";
            if (!IsFileExist(mdPath)) {
                __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData);
            }
        }
    }

    /**
     * Validates the installed data. A missing realversion.xml deletes the markers and returns
     * before anything else. Otherwise staged ".new" copies of both liblogic.bytes files and the
     * metadata are swapped in. Then, if a marker exists, the library for the natively reported
     * architecture must exist: code 2 needs armeabi-v7a and code 3 needs arm64-v8a. Any other
     * code, including the 0 left by a failed native call, skips that check.
     */
    protected void CheckNeedDeleteExtractorFlag() {
        try {
            Log.v(TAG, "check need delete extract tag...");
            String path = DeviceEnvironment.GetPersistentAssetsDataPath();
            File file = new File(mExtratorPath);
            File file3 = new File(mExtratorPath_XML);

            String realversionname = path + "version/android/realversion.xml";
            File file2 = new File(realversionname);
            if (!file2.exists()) {
                Log.v(TAG, "can not find realversion.xml at path: " + realversionname);
                __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion);
                return;
            }

            String arm7filename = path + "comlibs/armeabi-v7a/liblogic.bytes";
            String arm64filename = path + "comlibs/arm64-v8a/liblogic.bytes";

            String metadataName = path + "UnityData/Managed/Metadata/global-metadata.dat";

            // The renames run before the architecture check, so a staged library counts as
            // present.
            RenameFile(arm7filename);
            RenameFile(arm64filename);
            RenameFile(metadataName);
            boolean shouldDeleteExtractor = false;
            int cpuat = 0;
            try {
                cpuat = DeviceEnvironment.NativeGetCPUArchitecture();
            } catch (Throwable e) {
                Log.e(TAG, e.toString());
            }
            Log.v(TAG, "CPUArchitecture: " + cpuat);
            if (cpuat == 2) {
                if (file.exists() || file3.exists()) {
                    File newfile = new File(arm7filename);
                    if (!newfile.exists()) {
                        Log.v(TAG, "Can't find armeabi-v7a");
                        shouldDeleteExtractor = true;
                        SDKReportClient.SendError("32 Bit Replace 64 bit");
                    }
                }
            } else if (cpuat == 3) {
                if (file.exists() || file3.exists()) {
                    File newfile = new File(arm64filename);
                    if (!newfile.exists()) {
                        Log.v(TAG, "Can't find arm64-v8a");
                        shouldDeleteExtractor = true;
                        SDKReportClient.SendError("64 Bit Replace 32 bit");
                    }
                }
            }
            if (shouldDeleteExtractor) {
                __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match);
            }
        } catch (Throwable e) {
            Log.e(TAG, "CheckNeedDeleteExtractorFlag, Throwable: " + e.toString());
            SDKReportClient.SendError("CheckNeedDeleteExtractorFlag Exception 1:" + e.toString());
        }
    }

    /**
     * Creates the persistent data root, then dragon2019 and dragon2019/assets under it. mkdirs
     * also makes any missing parents, and failures are only reported.
     */
    private void CreateAssetsFolders(){
        try {
            File file2022 = new File(DeviceEnvironment.GetPersistentDataPath());
            if (!file2022.exists()) {
                file2022.mkdirs();
            }

            File file = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019");
            if (!file.exists()) {
                file.mkdirs();
            }

            File file3 = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019/assets");
            if (!file3.exists()) {
                file3.mkdirs();
            }
        } catch (Throwable e) {
            SDKReportClient.SendError("Exception 2 : " + e.toString());
        }

    }

    /**
     * Called after onCreate to decide whether Resources.dat must be unpacked now. Returns false
     * while unpacking already runs, and true if a wait is already set up, so re-entry starts no
     * second extraction. Returns false when the _extractor_ marker exists or Resources.dat is
     * absent. Otherwise it starts the splash and Z7Extractor and returns true.
     */
    @Override
    protected boolean CheckNeedReExtractResources() {
        if (mIsExtracting) {
            Log.d(TAG, "CheckNeedReExtractResources, mIsExtracting is true");
            return false;
        }

        // already did, so we maybe call it very early.
        // should return
        if (mNeedWaitExtrat || mNeedExtratDataAndShowLoadingAnimation || mIsExtracting) {
            Log.d(TAG, "CheckNeedReExtractResources, reenter");
            return true;
        }

        Log.d(TAG, "CheckNeedReExtractResources, 1");

        mNeedWaitExtrat = false;
        mNeedExtratDataAndShowLoadingAnimation = false;
        mIsExtracting = false;
        mTargetPercent = 0;
        mIsPercentChecked = false;

        ActivityInstanceManager.SetupEnvironment(this);
        FileUtile.SetAssetManager(getAssets());

        // We will check if realversion.xml is exist, if not, just reexact resources from apk
        CheckNeedDeleteExtractorFlag();

        // CheckNeedDeleteExtractorFlag above ran with the marker paths left by onCreate. They are
        // reassigned here to the same derived values.
        mExtratorPath_XML = (DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_XML_V1_").toString();
        // check exist _extractor_. if exist, do not re-extract
        mExtratorPath = (DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_").toString();
        File file = new File(mExtratorPath);
        try {
            if (file.exists()) {
                Log.d(TAG, "CheckNeedReExtractResources, already exists: " + mExtratorPath);
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (!FileUtile.IsFileExist(Z7RESOURCE_NAME)) {
            Log.d(TAG, "CheckNeedReExtractResources, don't exists: " + Z7RESOURCE_NAME);
            return false;
        }

        Log.d(TAG, "CheckNeedReExtractResources, 2");

        mNeedWaitSplashFinished = true;
        LoadDexFromAPK("CheckNeedReExtractResources");
        mNeedWaitExtrat = true;

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "Start unzip Resources.dat");
        }

        SDKReportClient.SendError("Start unzip Resources.dat");

        // These flags are set before ShowSplashScreen, whose no-splash path reads
        // mNeedExtratDataAndShowLoadingAnimation at once to choose the progress screen over the
        // next load step.
        mNeedExtratDataAndShowLoadingAnimation = true;
        mIsExtracting = true;
        mTargetPercent = 0;
        mIsPercentChecked = false;
        mNeedWaitPercentFinished = true;
        mCurrentUnZipCnt = 0;

        ShowSplashScreen("CheckNeedReExtractResources");
        // The progress handler is built on the calling thread's looper.
        Z7Extractor.StartExtract(new ExtractProgressHandler(Looper.myLooper(), this), Z7RESOURCE_NAME);

        return true;
    }

    /**
     * Startup path. It reports the launch, saves any deep link and hands the intent to the share
     * manager, then loads il2cpp, sets up the environment and validates or cleans the unpacked
     * data. Next it boots at once, copies assets (in the background when libResources.so exists,
     * then unpacks it), or unpacks Resources.dat with the progress UI. Booting runs
     * RenameUnityData and then LoadDexFromAPK; the other paths reach LoadDexFromAPK through
     * OnExtractorFinished or stop at an error.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceInformation.Init(getApplicationContext(), this);
        HashMap<String, String> params = new HashMap<>();
        params.put("className", MobaGameMainActivityWithExtractor.class.toString());
        params.put("methodName", "onCreate");
        String rank = "className,methodName";
        params.put("rank", rank);
        SDKReportClient.MUFSend("Java", params);

        try {
            // 启动时处理深度链接
            handleDeepLink(getIntent());

            MSDKManager.getInstance().handleAdjustDeeplink(getIntent());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "handleDeepLink onCreate " + "Exception? " + e.getMessage());
        }


        PerformShareIntent(getIntent());

        try{
            DynamicSOLoader.getInstance().setActivity(this);
        }catch (Throwable e){
            Log.e(TAG, "onCreate, init DynamicSOLoader, Throwable: " + e.toString());
        }

        try {
            SDKReportClient.Init(getSharedPreferences("LaunchLog", 0),
                    this.getResources().getAssets().open("version/android/version.xml"), mUnityLogTAG);
            SDKReportClient.SendLog("Enter Application");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "MobaGameMainActivityWithExtractor created");
        }

        mNeedWaitSplashFinished = true;
        mNeedExtratDataAndShowLoadingAnimation = false;
        mIsExtracting = false;
        // A failed il2cpp load is reported and leaves the version at 0; the value is only logged.
        int iL2CPPVersion = 0;
        try {
            System.loadLibrary("il2cpp");
            iL2CPPVersion = DeviceEnvironment.NativeGetIL2CPPVersion();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onCreate, This is MONO version");
            }
            SDKReportClient.SendError("JavaActivity LoadIL2CPP Error:" + e.toString());
        }
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onCreate, DeviceEnvironment.NativeGetIL2CPPVersion: " + iL2CPPVersion);
        }
        try {
            mNeedWaitExtrat = false;
            mNeedWaitPercentFinished = false;

            ActivityInstanceManager.SetupEnvironment(this);
            FileUtile.SetAssetManager(getAssets());

            // The marker paths must be set before CheckNeedDeleteExtractorFlag and
            // CheckIsFileDeleteed, which may delete these files.
            mExtratorPath = (DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_").toString();
            mExtratorPath_XML = (DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_XML_V1_").toString();

            CreateAssetsFolders();
            // for unity: assets/version/android/realversion.xml
            CheckNeedDeleteExtractorFlag();
            // check that liblogic.bytes and the metadata exist
            CheckIsFileDeleteed();
            // Starts background removal of the dragon2017 folders, which runs in parallel with the
            // rest of startup.
            TryToDeleteUnity4();
            boolean canStartUnity = false;
            // if we do not have Resources.dat, we will not check _extractor_
            if (!FileUtile.IsFileExist(Z7RESOURCE_NAME)) {
                SDKReportClient.SendError(Z7RESOURCE_NAME + "NOT EXIST");

                String realVersionName = DeviceEnvironment.GetPersistentAssetsDataPath() + "version/android/realversion.xml";
                File file = new File(realVersionName);
                File filXML = new File(mExtratorPath_XML);
                // realversion.xml and the copy marker both present means an earlier copy finished.
                if (file.exists() && filXML.exists()) {
                    // do nothing, ready to boot
                } else {
                    // normal case, just copy all files
                    if (Utile.isDebug()) {
                        Log.e(TAG, "Don't have xml, copy");
                    }

                    // A non-null libResources.so means the data payload is embedded there. Assets
                    // are copied on a worker thread, SetExtractorFinished then unpacks the
                    // payload, and this method returns without booting.
                    File libFile = DynamicSOLoader.GetLibFile(this, "libResources.so");
                    if (libFile != null) {

                        mNeedWaitSplashFinished = true;
                        mNeedWaitExtrat = true;

                        mNeedExtratDataAndShowLoadingAnimation = true;
                        mIsExtracting = true;
                        mTargetPercent = 0;
                        mIsPercentChecked = false;
                        mNeedWaitPercentFinished = true;

                        ShowSplashScreen("onCreate-libResources.so");
                        try
                        {
                            Thread task = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                    } catch (Throwable ex) {

                                    }
                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception ex) {

                                    }
                                    // The wait flags are cleared before SetExtractorFinished,
                                    // which still sees mIsExtracting true and so goes on.
                                    boolean isOk = CopyUnityIL2CPPAssets("onCreate-run");
                                    if (isOk){
                                        mNeedWaitExtrat = false;
                                        mNeedWaitSplashFinished = false;
                                        SetExtractorFinished();
                                    } else {
                                        ShowNoSpaceError();
                                    }
                                }
                            });
                            task.start();
                        }
                        catch(Exception ex)
                        {
                            Log.e(TAG, "onCreate, Exception22: " + ex.toString());
                        }

                        // Skips the boot logic below; booting resumes from OnExtractorFinished.
                        return;
                    } else {
                        // With no embedded payload, the copy runs synchronously on this thread,
                        // then the library resources are copied, and startup boots.
                        boolean isOk = CopyUnityIL2CPPAssets("onCreate");
                        if (isOk){
                            long beginTime = System.currentTimeMillis();
                            DynamicSOLoader.CopyUnityIL2CPPLibResources(this);
                            long endTime = System.currentTimeMillis();
                            Log.d(TAG, "onCreate, CopyUnityIL2CPPLibResources, elapsed time: " + (endTime - beginTime) + " milliseconds");
                        } else {
                            ShowNoSpaceError();
                            return;
                        }
                    }
                }

                // without Resources.dat there is nothing to extract, go on booting
                canStartUnity = true;
            }
            else
                {
                try {
                    File file = new File(mExtratorPath);
                    // Resources.dat present without _extractor_: canStartUnity stays false, so the
                    // data is unpacked below.
                    if (!file.exists()) {
                        // do nothing, ready to extractor
                    } else {
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "Don't need unzip Resources, because already did!");
                        }

                        canStartUnity = true;
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "onCreate, Exception: " + e.toString());
                    // If checking the marker throws, startup boots rather than unpacks.
                    canStartUnity = true;
                }
            }

            if (canStartUnity) {
                mNeedWaitSplashFinished = false;

                // UnityData is copied to UnityData_NEW before the dex is loaded, as
                // OnExtractorFinished also does.
                RenameUnityData("onCreate-canStartUnity");

                LoadDexFromAPK("onCreate-canStartUnity");
            }
            else {
                // Same setup as in CheckNeedReExtractResources, with the flags set before
                // ShowSplashScreen for the same reason.
                mNeedWaitSplashFinished = true;

                LoadDexFromAPK("onCreate-canNotStartUnity");

                mNeedWaitExtrat = true;

                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "Start unzip Resources.dat");
                }

                SDKReportClient.SendError("Start unzip Resources.dat2");

                mNeedExtratDataAndShowLoadingAnimation = true;
                mIsExtracting = true;
                mTargetPercent = 0;
                mIsPercentChecked = false;
                mNeedWaitPercentFinished = true;
                mCurrentUnZipCnt = 0;

                ShowSplashScreen("onCreate-canNotStartUnity");
                Z7Extractor.StartExtract(new ExtractProgressHandler(Looper.myLooper(), this), Z7RESOURCE_NAME);
            }
        } catch (UnsatisfiedLinkError e) {
            // This is MONO version
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "This is MONO version");
            }

            // An UnsatisfiedLinkError from this block is taken as the Mono build. It is reported
            // and the dex is loaded directly, without the data checks completing.
            SDKReportClient.SendError("onCreate 3:" + e.toString());

            LoadDexFromAPK("onCreate-mono");
        }catch (Throwable e2) {
            String err = e2.toString();
            Log.e(TAG, "onCreate, Throwable: " + err);

            SDKReportClient.SendError("onCreate 2:" + err);
            ShowErrorDialog(err);
        }
    }

    /**
     * Copies comlibs and UnityData through DynamicSOLoader, then realversion.xml from the APK,
     * then writes the one-byte _Copy_XML_V1_ marker if it is absent. Returns false if either copy
     * fails or anything throws. A failure to write the marker is reported but still returns true.
     * Called on a worker thread from the libResources.so path and on the calling thread otherwise.
     */
    private boolean CopyUnityIL2CPPAssets(String info) {
        if (info == null){
            info = "";
        }
        try {
            long beginTime = System.currentTimeMillis();
            // Copy il2cpp comlibs
            if (!DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(this, true)){
                Log.e(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", Copy comlibs & UnityData failed");
                SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + info + ", Copy comlibs & UnityData failed");
                return false;
            } else {
                Log.d(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", Copy comlibs & UnityData OK");
            }

            String path = DeviceEnvironment.GetPersistentAssetsDataPath();

            // Copy realversion.xml
            if (!Utils.CopyAsset(getAssets(), "version/android/realversion.xml", path + "version/android", "realversion.xml")){
                Log.e(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", Copy realversion failed");
                SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + info + ", Copy realversion failed");
                return false;
            }

            try {
                if (!new File(mExtratorPath_XML).exists()) {
                    File file4 = new File(mExtratorPath_XML);
                    // The marker holds a single byte 1; elsewhere only its existence is checked.
                    file4.createNewFile();
                    FileOutputStream s = new FileOutputStream(file4, true);
                    s.write(1);
                    s.flush();
                    s.close();
                }
            } catch (Throwable e) {
                Log.e(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", Throwable 1: " + e.toString());
                SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + info + ", Throwable 1: " + e.toString());
            }

            long endTime = System.currentTimeMillis();
            Log.d(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", elapsed time: " + (endTime - beginTime) + " milliseconds");
        } catch (Throwable e) {
            Log.e(TAG, "CopyUnityIL2CPPAssets, info: " + info + ", Throwable: " + e.toString());
            SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + info + ", Throwable: " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Copies persistent UnityData/ into UnityData_NEW/ with DirectoryUtil. Does nothing when
     * UnityData is not a directory, and copy failures are reported without stopping the caller.
     */
    protected void RenameUnityData(String info){
        if (info == null) {
            info = "";
        }
        // copy assets/UnityData folder to assets/UnityData_NEW
        try {
            String persistentpath = DeviceEnvironment.GetPersistentAssetsDataPath();
            String unityDaataPath = persistentpath + "UnityData/";
            File unityDataFile = new File(unityDaataPath);
            if (unityDataFile.exists() && unityDataFile.isDirectory()) {
                long beginTime = System.currentTimeMillis();

                String newUnityDaataPath = persistentpath + "UnityData_NEW/";
                File newUnityDataFile = new File(newUnityDaataPath);
                try {
                    long beginTime2 = System.currentTimeMillis();
                    DirectoryUtil.CopyDirectory(unityDataFile, newUnityDataFile);
                    long endTime2 = System.currentTimeMillis();
                    Log.d(TAG, "RenameUnityData: " + info + ", copy elapsed time: " + (endTime2 - beginTime2) + " milliseconds, FROM " + unityDaataPath + " TO " + newUnityDaataPath);
                } catch (Throwable e2) {
                    Log.e(TAG, "RenameUnityData: " + info + ", CopyDirectory, Throwable: " + e2.toString());
                    SDKReportClient.SendError("RenameUnityData, CopyDirectory, Throwable:" + e2.toString());
                }

                long endTime = System.currentTimeMillis();
                Log.d(TAG, "RenameUnityData: " + info + ", elapsed time: " + (endTime - beginTime) + " milliseconds");
            }
        } catch (Throwable e1) {
            Log.e(TAG, "RenameUnityData: " + info + ", Throwable: " + e1.toString());
            SDKReportClient.SendError("RenameUnityData 1:" + e1.toString());
        }
    }

    /**
     * Ends boot at the no-space error. No marker is written, so the next launch tries again.
     */
    public void SetExtractorError(final String msg) {
        Log.e(TAG, "SetExtractorError: " + msg);

        SDKReportClient.SendError("Extract Error:" + msg);
        ShowNoSpaceError();
    }

    /**
     * Resets the count, so the later SetExtractorProgress calls divide by this total.
     */
    public void SetExtractTotalCount(int totalCount){
        mCurrentUnZipCnt = 0;
        mAllNeedUnzipCnt = totalCount;
        Log.d(TAG, "SetExtractTotalCount: " + mAllNeedUnzipCnt);
    }

    /**
     * One call per unpacked file. Example: with a total of 200, the 100th call gives 100*100/200 =
     * 50 and, if no progress loop is running yet, shows the progress screen. With a zero total,
     * the float division gives infinity, the cast yields Integer.MAX_VALUE, and the value is
     * capped to 99.
     */
    public void SetExtractorProgress(String msg)
    {
        float progress = mCurrentUnZipCnt;
        progress = progress + 1;
        mCurrentUnZipCnt = (int)progress;
        progress = (progress * 100f) / (float)mAllNeedUnzipCnt;
        mTargetPercent = (int)progress;

        // hold the percent at 99 until extraction finishes;
        //  show the progress bar once half of the files are extracted
        if (mTargetPercent >= 100) {
            mTargetPercent = 99;
            Log.d(TAG, "ExtractorProgress is 100");
        }
        else if(mTargetPercent >= 50 && mHandler == null) {
            // ShowLoadAnimation resets mTargetPercent to 0; the next call here sets it back.
            ShowLoadAnimation("SetExtractorProgress-50");
        }
    }

    /**
     * Returns the path unchanged when isHide is false. Otherwise it copies the slice of hideLength
     * bytes starting at hidePositon into the libResources file and returns that path, or null when
     * the copy fails.
     */
    public String extractFromLibsFile(String apkFilePath,boolean isHide,long hidePositon,long hideLength) {
        if (Utile.isDebug()) {
            Log.d(TAG, "extractFromLibsFile, path:" + apkFilePath);
        }

        if(!isHide) {
            return apkFilePath;
        }
        String dstFile = null;
        try{
            InputStream in = new FileInputStream(apkFilePath);
            dstFile = writeStream2Dat(in,"extractFromLibsFile",isHide,hidePositon,hideLength);
            if(TextUtils.isEmpty(dstFile)) {
                dstFile = null;
            }
        }catch (Throwable e) {
            String err = "extractFromLibsFile, writeStream, Throwable: " + e.toString();
            Log.e(TAG, err);
            SDKReportClient.SendError(err);
        }


        if (Utile.isDebug()) {
            Log.d(TAG, "extractFromLibsFile, ret:" + dstFile);
        }
        return dstFile;
    }

    /**
     * Writes the stream to the path DynamicSOLoader gives for libResources, deleting any old file
     * first. Non-hidden input is copied whole in 8 KiB chunks. Hidden input skips hidePositon
     * bytes and then copies hideLength bytes. Returns that path once the data is flushed, or null
     * on any error. All three streams, including the caller's, are closed either way.
     */
    public String writeStream2Dat(InputStream is,String form,boolean isHide,long hidePositon,long hideLength) {
        if(is == null) {
            return null;
        }
        String hideDstFile = DynamicSOLoader.getInstance().getApplibFilePath("libResources");
        File file = new File(hideDstFile);
        if(file.exists()) {
            file.delete();
        }

        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        String dstFile = null;

        try {
            bis = new BufferedInputStream(is);

            bos = new BufferedOutputStream(new FileOutputStream(file));
            byte[] tempBuffer = null;

            if(!isHide) {
                tempBuffer = new byte[8192];
                int length = 0;
                while((length = bis.read(tempBuffer)) != -1 ) {
                    bos.write(tempBuffer,0,length);
                }

            } else {
                bis.skip(hidePositon);
                int blockSize = 16 * 1024;
                int mod = (int)(hideLength % blockSize);
                // Example: hideLength 40000 with 16384-byte blocks gives mod 7232 and block 3. Two
                // reads are written whole, the third is cut to 7232 bytes, then block reaches 0
                // and the loop breaks. Each read is counted as one block.
                int block = (int)(hideLength / blockSize) + (mod > 0 ?1:0);
                tempBuffer = new byte[blockSize];
                int length = 0;

                while((length = bis.read(tempBuffer)) != -1 ) {
                    if(block == 0) {
                        if (Utile.isDebug()) {
                            Log.d(TAG, "writeStream2Dat, almost completely. 99%");
                        }
                        break;
                    }
                    if(block == 1 && mod > 0) {
                        if (Utile.isDebug()) {
                            Log.d(TAG, "writeStream2Dat, almost completely. 98%\tmod:" + mod + "\tlength:" + length);
                        }
                        length = mod;
                    }
                    bos.write(tempBuffer,0,length);
                    block--;
                }
            }

            bos.flush();

            dstFile = hideDstFile;

            if (Utile.isDebug()) {
                Log.d(TAG, "writeStream2Dat, completely.");
            }
        } catch (Throwable e) {
            String err = String.format("writeStream2Dat, from: %s, Throwable: %s",form, e.toString());
            Log.e(TAG, err);

            SDKReportClient.SendError(err);
        }

        try {
            if(bos != null) {
                bos.close();
            }
        } catch(Throwable e) {
            String err = String.format("writeStream2Dat, from: %s, close bos, Throwable: %s",form, e.toString());
            Log.e(TAG, err);
        }

        try {
            if(bis != null) {
                bis.close();
            }
        } catch(Throwable e) {
            String err = String.format("writeStream2Dat, from: %s, close bis, Throwable: %s",form, e.toString());
            Log.e(TAG, err);
        }

        try {
            if(is != null) {
                is.close();
            }
        } catch(Throwable e) {
            String err = String.format("writeStream2Dat, from: %s, close is, Throwable: %s",form, e.toString());
            Log.e(TAG, err);
        }
        return dstFile;
    }

    /**
     * Reads the offset and size of the embedded payload from Download/<CPU
     * folder>/libresources_metadata.json in the assets, then slices that range out through
     * extractFromLibsFile. Returns null when the JSON is missing or empty, or lacks either long
     * field.
     */
    public String extractEmbedResourcesBytes(String embedSofilePath) {
        String metaDataPath = "Download/" + CPUArch.getFolderName() + "/libresources_metadata.json";

        String metaJson = AndroidUtile.ReadAssetsContent(this, metaDataPath);
        if (metaJson == null || metaJson.isEmpty()) {
            Utile.LogError(TAG, "extractEmbedResourcesBytes:Read libresources_metadata.json exception,path:" + metaDataPath);
            return null;
        }

        long offset = 0;
        long size = 0;

        try {
            JSONObject obj = new JSONObject(metaJson);
            offset = obj.getLong("offset");
            size = obj.getLong("size");
        }catch (Exception e) {
            Utile.LogError(TAG,"extractEmbedResourcesBytes: Exception"  +  e.toString());
            return null;
        }

        return extractFromLibsFile(embedSofilePath,true,offset,size);
    }

    /**
     * Removes the sliced temp file after unpacking; errors are only logged.
     */
    public void deleteTempEmbedResourcesBytesFile(String embedSofilePath) {
        try {
            File file = new File(embedSofilePath);
            if (file.exists()) {
                file.delete();
            }
        }catch (Exception e) {
            Utile.LogError(TAG,"deleteTempEmbedResourcesBytesFile: Exception"  +  e.toString());
        }

    }

    /**
     * Only acts while mIsExtracting is true. With libResources.so, the embedded payload is sliced
     * out and unpacked on a background thread. Success ends in OnExtractorFinished, which posts to
     * the UI thread and so may be called from any thread; an error ends in SetExtractorError.
     */
    public void SetExtractorFinished() {
        if (!mIsExtracting) {
            return;
        }

        Log.d(TAG, "SetExtractorFinished");

        // Without libResources.so there is no second payload, so the finish step runs at once.
        File f = DynamicSOLoader.GetLibFile(this, "libResources.so");
        if (f != null) {
            try {
                Thread task = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Throwable ex) {

                        }
                        long beginTime = System.currentTimeMillis();
                        String path = DeviceEnvironment.GetPersistentAssetsDataPath();
                        String extractFrom = f.getAbsolutePath();

                        SDKReportClient.SendError("SetExtractorFinished, unzip: libResources.so");
                        // The sliced copy is unpacked into the persistent assets path. The
                        // callbacks below are the only way this thread reports back.
                        String dstSofilePath = extractEmbedResourcesBytes(extractFrom);
                        Z7Extractor.JavaExtractFile(dstSofilePath, path, new IExtractCallback() {
                            @Override
                            public void onStart() {
                                if (Utile.isDebug()) {
                                    Utile.LogDebug(TAG, "SetExtractorFinished, unzip libResources.so, onStart");
                                }

                                SDKReportClient.SendError("SetExtractorFinished, unzip callback, onStart");
                            }

                            @Override
                            public void onGetFileNum(int fileNum) {
                                if (Utile.isDebug()) {
                                    Utile.LogDebug(TAG, "SetExtractorFinished, unzip libResources.so, onGetFileNum, fileNum: " + fileNum);
                                }
                            }

                            @Override
                            public void onProgress(String name, long size) {
                                if (Utile.isDebug()) {
                                    Utile.LogDebug(TAG, "SetExtractorFinished, unzip libResources.so, onProgress, fileName: " + name + ", size: " + size);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                if (Utile.isDebug()) {
                                    Utile.LogError(TAG, "SetExtractorFinished, unzip libResources.so, onError: " + errorCode + ", message: " + msg);
                                }

                                SDKReportClient.SendError("SetExtractorFinished, unzip callback, onError: " + errorCode + ", message: " + msg);

                                // As with Resources.dat, boot stops at the error and no
                                // _extractor_ marker is written.
                                SetExtractorError(msg);
                            }

                            @Override
                            public void onSucceed() {
                                if (Utile.isDebug()) {
                                    Utile.LogDebug(TAG, "SetExtractorFinished, unzip libResources.so, onSucceed");
                                }

                                if (Utile.isDebug()) {
                                    long endTime = System.currentTimeMillis();
                                    Utile.LogDebug(TAG, "SetExtractorFinished, unzip libResources.so, elapsed time: " + (endTime - beginTime) + " milliseconds, from: " + extractFrom);
                                }

                                SDKReportClient.SendError("SetExtractorFinished, unzip callback, onSucceed");
                                // The temp file is deleted only on success. OnExtractorFinished
                                // moves to the UI thread by itself.
                                deleteTempEmbedResourcesBytesFile(dstSofilePath);
                                OnExtractorFinished();
                            }
                        });
                    }
                });

                task.start();
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "SetExtractorFinished, unzip 2, Throwable: " + e.toString());
                }

                SDKReportClient.SendError("SetExtractorFinished, unzip 2, Throwable: " + e.toString());
                // If the worker cannot be started, the payload is not unpacked and the finish step
                // runs anyway.
                OnExtractorFinished();
            }
        } else {
            OnExtractorFinished();
        }
    }

    /**
     * Final step of any unpack; returns at once when not extracting. On the UI thread it clears
     * the extraction flags and sets the target to 100, so the progress loop can end in
     * CheckNextLoadStep. It then copies UnityData, writes the _extractor_ marker and onceflag.dat,
     * copies realversion.xml, schedules a notification if the app is in the background, and calls
     * LoadDexFromAPK. A failed write or copy shows the no-space error, but the remaining steps
     * still run.
     */
    private void OnExtractorFinished() {
        if (!mIsExtracting) {
            return;
        }

        Log.d(TAG, "OnExtractorFinished");

        // Captured here so the UI-thread runnable uses the same path.
        final String endFilePath = DeviceEnvironment.GetPersistentAssetsDataPath();

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsPercentChecked = false;
                    mIsExtracting = false;
                    mNeedWaitExtrat = false;
                    mNeedExtratDataAndShowLoadingAnimation = false;

                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "set mTargetPercent to 100");
                    }

                    mTargetPercent = 100;

                    try {
                        RenameUnityData("OnExtractorFinished");

                        try {
                            // This marker makes onCreate and CheckNeedReExtractResources skip
                            // Resources.dat on later launches.
                            File file4 = new File(mExtratorPath);
                            file4.createNewFile();
                            FileOutputStream s = new FileOutputStream(file4, true);
                            s.write(1);
                            s.flush();
                            s.close();
                            Log.d(TAG, "OnExtractorFinished, write _extractor_");
                        } catch (Throwable e) {
                            Log.e(TAG, "OnExtractorFinished, write _extractor_ Throwable: " + e.toString());
                            SDKReportClient.SendError("OnExtractorFinished, write _extractor_ Throwable: " + e.toString());
                            ShowNoSpaceError();
                        }

                        // assets writeOnceFlag
                        try {
                            File onceflagfile = new File(endFilePath + "/" + "onceflag.dat");
                            onceflagfile.createNewFile();
                            FileOutputStream s = new FileOutputStream(onceflagfile, true);
                            s.write(1);
                            s.flush();
                            s.close();
                            Log.d(TAG, "OnExtractorFinished, write onceflag");
                        } catch (Throwable e) {
                            Log.e(TAG, "OnExtractorFinished, write onceflag Throwable: " + e.toString());
                            SDKReportClient.SendError("OnExtractorFinished, write onceflag Throwable: " + e.toString());
                            ShowNoSpaceError();
                        }

                        // copy realversion.xml
                        Log.d(TAG, "OnExtractorFinished, Copy realversion ...");

                        if (!Utils.CopyAsset(getAssets(), "version/android/realversion.xml", endFilePath + "version/android", "realversion.xml")){
                            Log.e(TAG, "OnExtractorFinished, Copy realversion failed");
                            SDKReportClient.SendError("OnExtractorFinished, Copy realversion failed");
                            ShowNoSpaceError();
                        }

                        Log.d(TAG, "OnExtractorFinished, Extract Over");

                        SDKReportClient.SendError("Extract Over");
                    }
                    catch (Throwable e1) {
                        Log.e(TAG, "OnExtractorFinished, Throwable 1: " + e1.toString());
                        SDKReportClient.SendError("OnExtractorFinished, Throwable: " + e1.toString());
                        ShowNoSpaceError();
                    }

                    try {
                        // notify the user when extraction finished in the background
                        if (!Utile.isAppInForeground(MobaGameMainActivityWithExtractor.this, MobaGameMainActivityWithExtractor.this.getPackageName())) {
                            String pkgName = MobaGameMainActivityWithExtractor.this.getPackageName();
                            Context context = MobaGameMainActivityWithExtractor.this;

                            if( Utile.isDebug() ) {
                                Utile.LogWarn( TAG, "extractor finished, create background push notification" );
                            }
                            PushNotification.getInstance().init(MobaGameMainActivityWithExtractor.this);

                            HashMap<String, String> map = new HashMap<>();

                            // id
                            map.put("name", "99");

                            // title
                            try {
                                // Title and body come from string resources looked up by name. A
                                // missing resource throws, and the fixed fallback text is used.
                                int appNameId = context.getResources().getIdentifier("app_name", "string", pkgName);
                                map.put("title", context.getResources().getString(appNameId));
                            } catch (Throwable e) {
                                map.put("title", "Mobile Legends: Bang Bang");
                            }

                            // content
                            try {
                                int contentId = context.getResources().getIdentifier("resource_unpack_finished_push", "string", pkgName);
                                map.put("body", context.getResources().getString(contentId));
                            } catch (Throwable e) {
                                map.put("body", "Resources extract completed. Log in the game now!>>>");
                            }

                            // delay
                            map.put("delay", "1");

                            // repeat
                            map.put("repeat", "false");

                            // priority
                            map.put("priority", "2");

                            // sound
                            map.put("sound", "");

                            // badge
                            map.put("badge", "1");

                            PushNotifacationManager.AddPush(map);
                        }
                    } catch (Throwable e) {
                        if( Utile.isDebug() ) {
                            Utile.LogError( TAG, "Throwable at background push notification: " + e.toString() );
                        }
                        SDKReportClient.SendError("Throwable at background push notification: " + e.toString());
                    }

                    // The dex is loaded after the bookkeeping, even when steps above failed.
                    LoadDexFromAPK("OnExtractorFinished");
                }
            });
        } catch (Throwable e2) {
            Log.e(TAG, "OnExtractorFinished, Throwable: " + e2.toString());

            SDKReportClient.SendError("OnExtractorFinished, Throwable: " + e2.toString());
            // If posting to the UI thread throws, an error dialog is shown and loading does not go
            // on.
            ShowErrorDialog(e2.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * A new intent to the running activity goes to the share manager first, then through the same
     * deep link handling as onCreate. Exceptions are only logged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            PerformShareIntent(intent);

            handleDeepLink(intent);

            MSDKManager.getInstance().handleAdjustDeeplink(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "handleDeepLink onNewIntent " + "Exception? " + e.getMessage());
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Chains the splash. The end of the fade-in starts the fade-out. The end of the fade-out
     * clears the splash wait and then either switches to the progress screen, when unpacking is
     * pending (the flag is consumed, so this happens once), or moves to the next load step.
     * Callbacks for any other animation are ignored.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (mViewSlpash == null) {
            if (Utile.isDebug()) {
                Log.d(TAG, "onAnimationEnd, mViewSlpash is null");
            }

            return;
        }

        if (animation == mAnimationFadeIn) {
            mViewSlpash.startAnimation(mAnimationFadeOut);
        }
        else if (animation == mAnimationFadeOut) {
            mNeedWaitSplashFinished = false;
            if (mNeedExtratDataAndShowLoadingAnimation) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onAnimationEnd, Wait extract");
                }

                mViewSlpash.setVisibility(View.INVISIBLE);
                ShowLoadAnimation("onAnimationEnd");
                mNeedExtratDataAndShowLoadingAnimation = false;
            }
            else {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onAnimationEnd, Go to next step");
                }

                CheckNextLoadStep("onAnimationEnd");
                mViewSlpash.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Runs the position animator on the image with the given id after the delay. The Handler uses
     * the calling thread's looper, so the caller's thread must have one.
     */
    void PostDelayAnimation( final int iResourceID, int delayInMilliseconds)
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Animator anim  = AnimatorInflater.loadAnimator(MobaGameMainActivityWithExtractor.this,R.anim.position_animation);
                anim.setTarget((ImageView) findViewById(iResourceID));
                anim.start();
            }
        }, delayInMilliseconds);
    }

    /**
     * Sets the margins in pixels and requests a new layout. Views whose layout params are not
     * margin params are left unchanged.
     */
    public static void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }



    /**
     * Stores the display metrics; mScreenWidth is in dp, so 1080 px at density 3.0 gives 360. On
     * failure the fields keep their earlier values, which start at zero.
     */
    protected void InitScreenWidth(){
        try {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            mWidthPixels = outMetrics.widthPixels;
            mHeightPixels = outMetrics.heightPixels;
            mDensity = outMetrics.density;
            mScreenWidth = (int)(mWidthPixels / mDensity);
        }
        catch(Throwable e) {
            Log.e(TAG, "InitScreenWidth, Throwable: " + e.toString());
        }
    }

    /**
     * When the show_splash resource is false, it acts as if the splash had already ended: the
     * progress screen if unpacking is pending, otherwise the next load step. Otherwise it shows
     * the splash layout and starts the fade-in, and onAnimationEnd takes over from there.
     */
    void ShowSplashScreen(String info) {
        if (info == null) {
            info = "";
        }

        if (!getResources().getBoolean(R.bool.show_splash)) {
            Log.d(TAG, "ShowSplashScreen, show_splash == false");
            mNeedWaitSplashFinished = false;
            if (mNeedExtratDataAndShowLoadingAnimation) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "Wait extract, info: " + info);
                }

                ShowLoadAnimation("ShowSplashScreen-" + info);
                mNeedExtratDataAndShowLoadingAnimation = false;
            }
            else {
                if (Utile.isDebug()) {
                    Log.d(TAG, "Go to next step, info: " + info);
                }

                CheckNextLoadStep("ShowSplashScreen-" + info);
            }

            return;
        }

        Log.d(TAG, "ShowSplashScreen, info: " + info);

        try {
            // Replaces the activity's content view with the splash layout.
            setContentView(R.layout.splash_screen);
            mViewSlpash = findViewById(R.id.my_relative_layout_id);
            if (mViewSlpash == null) {
                Log.d(TAG, "mViewSlpash is nill");
                return;
            }

            mViewSlpash.setAlpha(1);
            mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            mViewSlpash.startAnimation(mAnimationFadeIn);
            mAnimationFadeIn.setAnimationListener(this);
            mAnimationFadeOut.setAnimationListener(this);
        } catch (Throwable e) {
            Log.e(TAG, "ShowSplashScreen, info: " + info + ", Throwable: " + e.toString());
        }
    }

	/**
	 * Switches to the extraction screen and starts the progress loop at level 0, with the target
	 * reset to 0. Only one loop may run, so a non-null mHandler returns early. InitScreenWidth
	 * runs first so the loop has the display metrics.
	 */
	void ShowLoadAnimation(String info) {
        if (mHandler != null) {
            Log.w(TAG, "ShowLoadAnimation, mHandler is not null");
            return;
        }

        if (info == null) {
            info = "";
        }

        Log.d(TAG, "ShowLoadAnimation, info: " + info);

        InitScreenWidth();
        try {
            setContentView(R.layout.extrat_screen);

            Animation loadAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            findViewById(R.id.extrator_parent).startAnimation(loadAnimation);

            ImageView bar = (ImageView) findViewById(R.id.progress_bar);
            mProgressBar = (ClipDrawable)bar.getDrawable();
            mProgressBar.setLevel(0);
        } catch (Throwable e) {
            Log.e(TAG, "ShowLoadAnimation, info: " + info + ", Throwable 1: " + e.toString());
        }
        mCurrentProgress = 0;
        mIsPercentChecked = false;
        mTargetPercent = 0;
        try {
            mProgressBarLabel = (TextView)findViewById(R.id.progress_number_label);
            // The Handler binds to the calling thread's looper, so mRunnable runs on that thread.
            mHandler = new Handler();

            mHandler.postDelayed(mRunnable,100);

            if (mViewSlpash != null) {
                mViewSlpash.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable e) {
            Log.e(TAG, "ShowLoadAnimation, info: " + info + ", Throwable 2: " + e.toString());
        }
    }

    /**
     * While mDisableBackButton is set, both down and up back key events are consumed; all other
     * keys pass to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mDisableBackButton) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Reasons passed to __DeleteExtractorFile__, used only to choose its log line.
     */
    private enum DeleteExtractorType {
        DELETE_EXTRACTOR_TYPE_NO_RealVersion,               // 真实的assets文件中没有 realversion.xml
        DELETE_EXTRACTOR_TYPE_NO_Any_SOFile,                // 真实的assets文件中没有 联合SO文件（liblogic.bytes）
        DELETE_EXTRACTOR_TYPE_NO_MetaData,                  // 真实的assets文件中没有 metadata文件
        DELETE_EXTRACTOR_TYPE_Archit_Not_Match,             // 联合SO文件（liblogic.bytes）32or64位与CPU不匹配
    };

    /**
     * Saves the intent's data URI, when present, through writeDeepLink. A null intent or an intent
     * without data does nothing.
     */
    private void handleDeepLink(Intent intent) {
        Log.d(TAG, "handleDeepLink intent is null? " + (intent == null));
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        Log.d(TAG, "handleDeepLink data is null? " + (data == null));
        if (data != null) {
            String deepLink = data.toString();
            // 写入应用私有文件
            writeDeepLink(deepLink);
            Log.d(TAG, "handleDeepLink " + "Received deep link: " + deepLink);

            Log.d(TAG, "handleDeepLink " + "Scheme: " + data.getScheme());
            Log.d(TAG, "handleDeepLink " + "Host: " + data.getHost());
        }
    }

    /**
     * Writes the deep link under a lock file. The wait checks the lock up to five times at 100 ms,
     * about 0.5 s at most, and goes on whether or not the lock cleared; an interrupted sleep still
     * counts as a try. It then creates the lock, overwrites the link file and messages Unity if a
     * Unity activity exists. In finally it closes both writers and deletes the lock, even after an
     * IOException.
     */
    private void writeDeepLink(String deepLink) {
        File deepLinkFile;
        File lockFile;
        FileWriter writer1 = null;
        FileWriter writer2 = null;

        // 应用私有文件目录[/data/data/包名/files/]
        File privateDir = getFilesDir();
        deepLinkFile = new File(privateDir, DEEP_LINK_FILE);
        lockFile = new File(privateDir, DEEP_LINK_LOCK);
        Log.d(TAG, "writeDeepLink " + "deepLinkFile:" + deepLinkFile.getAbsolutePath());
        Log.d(TAG, "writeDeepLink " + "lockFile:" + lockFile.getAbsolutePath());

        // 等待锁文件消失
        int attempt = 0;
        while (lockFile.exists() && attempt < MAX_ATTEMPTS) {
            try {
                attempt++;
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException e) {
                Log.e(TAG, "Sleep interrupted while waiting for lock", e);
            }
        }

        try {
            // 创建锁文件
            writer1 = new FileWriter(lockFile);
            writer1.write("lock");
            writer1.flush();
            Log.d(TAG, "writeDeepLink " + "write lockFile success!");

            // 写入 deepLink.txt
            writer2 = new FileWriter(deepLinkFile);
            writer2.write(deepLink);
            writer2.flush();
            Log.d(TAG, "writeDeepLink " + "write deepLinkFile success!");
            // Unity is messaged only when UnityPlayer.currentActivity is set.
            if (UnityPlayer.currentActivity != null) {
                // Unity已启动时通知Unity
                UnityPlayer.UnitySendMessage("AceCraftDeepLinkManager", "OnDeepLinkFileWritten", "");
                Log.d(TAG, "writeDeepLink " + "UnitySendMessage success!");
            }
        } catch (IOException e) {
            Log.e(TAG, "writeDeepLink Error writing deep link", e);
        } finally {
            try {
                if (writer1 != null) {
                    writer1.close();
                }
                if (writer2 != null) {
                    writer2.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "writeDeepLink Error closing writers", e);
            }

            // 删除锁文件
            if (lockFile.exists()) {
                lockFile.delete();
                Log.d(TAG, "writeDeepLink " + "delete deepLinkFile success!");
            }
        }
    }

    /**
     * Hands the intent to the share manager so share results are processed; called from onCreate
     * and onNewIntent.
     */
    public void PerformShareIntent(Intent intent) {
        Log.d(TAG, "WeflyMainActivity PerformShareIntent called");
        MSDKShareManager.getInstance().handleShareResult(intent);
    }
}
