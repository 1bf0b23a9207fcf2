/*
 * Writes structured SDK log lines to the platform log and uploads finished .xlog files from the
 * app cache to remote storage. Each log call wraps an event name, a result text and a level in a
 * LoggerItem and sends its text to BaseUtil under one tag. An upload picks one file, asks the
 * configured domain for a presigned URL by POST, then PUTs the file there with metadata headers
 * and deletes it if the PUT succeeds. The singleton holds the shared state: the in-progress flag,
 * the heartbeat counter and the parameter item filled for the current upload. initXLog should run
 * first, because it loads the domain and the upload settings that the upload path reads.
 */
package com.cynorix.msdk.core.xlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class XLogger {

    /**
     * Event names passed as funName to the d, w and e methods, so each log line names the step it
     * reports.
     */
    public static final String XLOG_TRACE_LOG = "init_log";
    public static final String XLOG_UPLOAD_DID = "upload_did";
    public static final String XLOG_GET_DID = "get_did";
    public static final String XLOG_INIT_XLOG = "init_xLog";

    public static final String XLOG_RUNTIEM_ERROR = "run_time_error";

    public static final String XLOG_TRACE_PARENT = "trace_parent";

    public static final String XLOG_CUSTOM_LOG = "custom_log";

    public static final String XLOG_GET_UPLOAD_URL = "get_upload_url";

    public static final String XLOG_US_ENCRYPT = "us_encrypt";
    public static final String XLOG_US_ENCRYPT_ERROR = "us_encrypt_error";

    public static final String XLOG_UPDATE_CONFIG = "update_config";

    public static final String XLOG_DELETE_LOCAL_FILE = "delete_local_file";

    /**
     * Created lazily by getInstance; every instance member below is reached through this single
     * object.
     */
    private static volatile XLogger INSTANCE;
    public static final String NAME_PREFIX = "MSDKLog_And";
    /**
     * Empty until initXLog stores the "domain" app config value; String.valueOf turns a null
     * config value into the text "null".
     */
    private static String API_DOMAIN = "";
    private static final String MSDK_CURL_ERROR = "msdk_curl_error";
    private static final String API_V1_PRESIGN_URL = "/tapi/v1/presign-url";
    private boolean isUploading = false;
    /**
     * Counts calls to tryToDoWorkWithHeart; once it reaches MAX_HEART_TIMES (10), heartbeats do
     * nothing until initXLog sets it back to 0.
     */
    private int heartCount = 0;
    private int MAX_HEART_TIMES = 10;

    /**
     * Bounds in KB for maxLogFileSize; a stored setting outside 50..1000 is clamped to the nearer
     * bound.
     */
    private int MIN_FILE_SIZE = 50;
    private int MAX_FILE_SIZE = 1000;

    private static final String TAG = "[MSDK]XLogger";
    /**
     * Defaults used until getContextSettingForXLog reads the shared preferences: uploading enabled
     * and a 100 KB size limit.
     */
    private static boolean isEnableUploader =  true;
    private static int maxLogFileSize = 100;
    /**
     * Replaced at the start of each upload; generatePostParam and the presign callback both read
     * the same object, so a second upload must not start while one runs.
     */
    AWSParamItem awsParamItem = new AWSParamItem();

    public static XLogger getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new XLogger();
        }
        return INSTANCE;
    }

    /**
     * Order matters: the settings and the domain are loaded before the flags are reset, and the
     * trace ends true only if no step throws. Any exception ends the trace false, and nothing is
     * rethrown.
     */
    public void initXLog() {
        try {
            MSDKTrace.getInstance().startTrace("MSDKInitXlogger");
            XLogger.getContextSettingForXLog();
            API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));

            //初始化，上传标记设置为false
            isUploading = false;
            heartCount = 0;
            Context context = BaseUtil.getContext();
            String cacheDir = getCachePath(context);
            String logPath = cacheDir + "/files" + "/log";
            String cacheLog = cacheDir + "/files" + "/xlogCache";
            d(XLOG_INIT_XLOG, "success!");
            refresh();
            MSDKTrace.getInstance().endTrace("MSDKInitXlogger", true);
        } catch (Exception e) {
            MSDKTrace.getInstance().endTrace("MSDKInitXlogger", false);
        }
    }

    /**
     * Reads the upload switch and the size limit from multi-process shared preferences, then
     * clamps the limit. For example, a stored 20 becomes 50, 5000 becomes 1000 and 300 stays 300.
     * Any exception keeps the previous values and logs an error.
     */
    private static void getContextSettingForXLog() {
        try {
            Context context = BaseUtil.getContext();

            int Mode = Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;
            SharedPreferences sharedPreferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Mode);
            isEnableUploader = sharedPreferences.getBoolean("msdk_xlog_enable_sdk_log_report", true);
            maxLogFileSize = sharedPreferences.getInt("msdk_xlog_sdk_log_report_max_filesize", 100);
            // getInstance() is called first so that INSTANCE exists when the next line reads it.
            if (maxLogFileSize < getInstance().MIN_FILE_SIZE) {
                maxLogFileSize = INSTANCE.MIN_FILE_SIZE;
            } else if (maxLogFileSize > getInstance().MAX_FILE_SIZE) {
                maxLogFileSize = INSTANCE.MAX_FILE_SIZE;
            }

            BaseUtil.MSDKLogD(TAG, "isEnableUploader=" + isEnableUploader + " maxLogFileSize=" + maxLogFileSize);
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, "getContextSettingForXLog error!");
        }
    }

    /**
     * Collects every .xlog file under <cache>/files, searching subfolders too. It returns null if
     * the folder is missing, cannot be listed or the search throws.
     */
    public ArrayList<File> getXLogFiles() {
        //获取缓存目录下的xlog文件
        try {
            Context context = BaseUtil.getContext();
            String sdPath = getCachePath(context);
            ArrayList<File> allFiles = getAllFiles(sdPath + "/files", ".xlog");
            return allFiles;
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, "getXLogFiles error:" + e.toString());
        }
        return null;
    }

    /**
     * Uses the external cache directory when storage is mounted or is not removable; only
     * unmounted removable storage falls back to the internal cache directory.
     */
    public String getCachePath(Context context)
    {
        final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        final String cachePath;
        if (externalStorageAvailable) {
            cachePath = context.getExternalCacheDir().getAbsolutePath();
        } else {
            if (Environment.isExternalStorageRemovable()) {
                cachePath = context.getCacheDir().getAbsolutePath();
            } else {
                cachePath = context.getExternalCacheDir().getAbsolutePath();
            }
        }
        return cachePath;
    }

    /**
     * Builds a LoggerItem at level "d" and logs its text through BaseUtil's debug output under
     * TAG. The w and e variants differ only in the level letter and the BaseUtil method they call.
     */
    public static void d(String funName, String funResult) {
        LoggerItem item = new LoggerItem(funName, funResult, "d");
        BaseUtil.MSDKLogD(TAG, item.toString());
    }

    /**
     * Same as the two-argument form, but it attaches the trace parent so the line can be matched
     * to a traced request.
     */
    public static void d(String funName, String funResult, String traceparent) {
        LoggerItem item = new LoggerItem(funName, funResult, "d");
        item.setTraceParent(traceparent);
        BaseUtil.MSDKLogD(TAG, item.toString());
    }

    public static void w(String funName, String funResult) {
        LoggerItem item = new LoggerItem(funName, funResult, "w");
        BaseUtil.MSDKLogW(TAG, item.toString());
    }
    public static void w(String funName, String funResult, String traceparent) {
        LoggerItem item = new LoggerItem(funName, funResult, "w");
        item.setTraceParent(traceparent);
        BaseUtil.MSDKLogW(TAG, item.toString());
    }

    public static void e(String funName, String funResult) {
        LoggerItem item = new LoggerItem(funName, funResult, "e");
        BaseUtil.MSDKLogE(TAG, item.toString());
    }
    public static void e(String funName, String funResult, String traceparent) {
        LoggerItem item = new LoggerItem(funName, funResult, "e");
        item.setTraceParent(traceparent);
        BaseUtil.MSDKLogE(TAG, item.toString());
    }

    /**
     * Serializes the CustomLog to JSON and logs it under the custom_log event name at the matching
     * level.
     */
    public static void d(CustomLog customLog) {
        d(XLOG_CUSTOM_LOG, customLog.convertToJson());
    }
    public static void w(CustomLog customLog) {
        w(XLOG_CUSTOM_LOG, customLog.convertToJson());
    }
    public static void e(CustomLog customLog) {
        e(XLOG_CUSTOM_LOG, customLog.convertToJson());
    }

    public static void d(CustomLog customLog, String traceparent) {
        d(XLOG_CUSTOM_LOG, customLog.convertToJson(), traceparent);
    }
    public static void w(CustomLog customLog, String traceparent) {
        w(XLOG_CUSTOM_LOG, customLog.convertToJson(), traceparent);
    }
    public static void e(CustomLog customLog, String traceparent) {
        e(XLOG_CUSTOM_LOG, customLog.convertToJson(), traceparent);
    }

    /**
     * When uploading is disabled, deletes the file that would have been uploaded (at most one per
     * call) and returns false. Otherwise the return value only says whether a presign request was
     * sent, not whether the upload succeeded.
     */
    public boolean checkToUploadXLog() {
        if (isEnableUploader) {
            return getUploadParamsFromServer();
        } else {
            // 清理本地Xlog文件
            cleanXlogFiles();
            return false;
        }
    }

    /**
     * Each heartbeat tries one log upload and one trace upload; after ten calls it stops until
     * initXLog resets heartCount.
     */
    public void tryToDoWorkWithHeart() {
        if (heartCount < MAX_HEART_TIMES) {
            heartCount++;
            BaseUtil.MSDKLogD(TAG,"tryToDoWorkWithHeart heartCount=" + heartCount);
            checkToUploadXLog();
            checkForUpdateTraceLog();
        }
    }

    /**
     * Marks the trace as uploaded before sending it, so a later heartbeat does not send the same
     * trace again.
     */
    public void checkForUpdateTraceLog() {
        if (MSDKTrace.getInstance().isNeedUpload()) {
            MSDKTrace.getInstance().setUploaded();
            MSDKTrace.getInstance().uploadToXlogger();
        }
    }

    /**
     * Returns true once the presign request is posted; the file PUT and the deletion happen later
     * in the callback, and their outcome is not reported back to the caller.
     */
    private boolean getUploadParamsFromServer() {
        if (isUploading) {
            //正在上报中
            BaseUtil.MSDKLogD(TAG, ">>>>>> isUploading , please wait ...");
            return false;
        }
        // Only one upload runs at a time. The flag is set before the async presign request and
        // cleared on every exit: no file, a throw before the post, onSuccess (normal end or any
        // Throwable), or onFailed. If a new path leaves it set, every later upload is blocked
        // until initXLog resets it.
        isUploading = true;

        final File fileToUpload = getInstance().getLogFileToUpload();
        if (fileToUpload == null) {
            BaseUtil.MSDKLogD(TAG, "no need upload file to upload");
            isUploading = false;
            return false;
        }
        BaseUtil.MSDKLogD(TAG, ">>>>>> start to getUploadParamsFromServer..." + fileToUpload.getName());
        BaseUtil.MSDKLogD(TAG, ">>>>>> fileAbsolutePath:" + fileToUpload.getAbsolutePath());


        try {
        // The item must be built from the file before requestPost, because generatePostParam reads
        // its fields to form the request body.
        awsParamItem = new AWSParamItem();
        awsParamItem.initAWSParamItem(fileToUpload);
        Log.d(TAG, awsParamItem.toString());
        //获取上传地址
        NetworkManager.getInstance().requestPost(generatePostParam(), API_DOMAIN, API_V1_PRESIGN_URL, false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int time, String traceParent) {


                BaseUtil.MSDKLogD(TAG, "onSuccess: presign-url" + data);
                String objectKey = "";
                try {
                    // The response must contain client_ip, object_key and presign_url; getString
                    // throws on a missing key, which lands in the Throwable catch below and clears
                    // the flag.
                    JSONObject jsonData = new JSONObject(data);
                    String client_ip = jsonData.getString("client_ip");

                    objectKey = jsonData.getString("object_key");
                    String presign_url = jsonData.getString("presign_url");

                    AWSUploadItem awsUploadItem = new AWSUploadItem();
                    awsUploadItem.setClient_ip(client_ip);
                    awsUploadItem.setObject_key(objectKey);
                    awsUploadItem.setPresign_url(presign_url);

                    // client_ip comes only from this response, so the x-amz-meta-client_ip header
                    // can be added only after the presign call.
                    awsParamItem.setClient_ip(client_ip);

                    BaseUtil.MSDKLogD(TAG, "uploading AWSUploadItem:" + awsUploadItem.toString());
                    BaseUtil.MSDKLogD(TAG, "uploading AWSParamItem:" + awsParamItem.toString());

                    // Runs the PUT synchronously inside this callback; network errors thrown here
                    // are caught below like a parse failure.
                    boolean uploadResult = uploadAWSFile(awsParamItem, awsUploadItem);

                    // The local file is deleted only after a successful PUT, so a failed upload
                    // leaves it in place to be picked again on a later attempt.
                    if (uploadResult) {
                        // 上传成功 ，删除本地文件
                        try {
                            deleteUploadedFile(awsParamItem.getFile_upload());
                            XLogger.d(XLOG_DELETE_LOCAL_FILE, "success" + awsParamItem.getFile_upload().getName(), traceParent);
                        } catch (Exception e) {
                            XLogger.d(XLOG_DELETE_LOCAL_FILE, "failed:" + e.toString(), traceParent);
                        }
                    }

                    isUploading = false;
                } catch (Throwable e) {
                    XLogger.e(XLOG_GET_UPLOAD_URL, "failed:" + e, traceParent);
                    isUploading = false;
                }
            }

            @Override
            public void onFailed(int code, String msg, String reqID, String traceParent) {
                // Logs the failure and reports it to DataReportManager under msdk_curl_error, then
                // clears the flag so the next heartbeat can retry.
                XLogger.e(XLOG_GET_UPLOAD_URL, "failed:" + "msg:" + msg + " reqId:" + reqID, traceParent);
                DataReportManager.trackAttribution(MSDK_CURL_ERROR, msg);
                isUploading = false;
            }
        });
        } catch (Throwable e) {
            // A throw before the post (the param item, an empty domain) is an exit too.
            XLogger.e(XLOG_GET_UPLOAD_URL, "failed:" + e);
            isUploading = false;
            return false;
        }

        return true;
    }

    /**
     * PUTs the file as application/octet-stream to the presigned URL and sends each non-empty
     * metadata field as an x-amz-meta-* header. It returns true only for a successful (2xx)
     * response, and execute() blocks until the server replies.
     */
    private static boolean uploadAWSFile(AWSParamItem awsParamItem, AWSUploadItem awsUploadItem) throws Exception {

        String uploadUrl = awsUploadItem.getPresign_url();
        String objectKey = awsUploadItem.getObject_key();
        String fileAbsolutePath = awsParamItem.getFile_upload().getAbsolutePath();

        OkHttpClient client = new OkHttpClient();

        MediaType mediaType = MediaType.parse("application/octet-stream");
        RequestBody requestBody = RequestBody.create(mediaType, new File(fileAbsolutePath));

        Headers.Builder headersBuilder = new Headers.Builder();
        // Fields wrapped in String.valueOf pass this check whenever their text form is non-empty,
        // so a value such as 0 is still sent as a header.
        if (!TextUtils.isEmpty(String.valueOf(awsParamItem.getApp_id()))) {
            headersBuilder.add("x-amz-meta-app_id", String.valueOf(awsParamItem.getApp_id()));
        }

        if (!TextUtils.isEmpty(awsParamItem.getApp_name())) {
            headersBuilder.add("x-amz-meta-app_name", awsParamItem.getApp_name());
        }

        if (!TextUtils.isEmpty(awsParamItem.getApp_version())) {
            headersBuilder.add("x-amz-meta-app_version", awsParamItem.getApp_version());
        }

        if (!TextUtils.isEmpty(awsParamItem.getPackage_name())) {
            headersBuilder.add("x-amz-meta-package_name", awsParamItem.getPackage_name());
        }

        if (!TextUtils.isEmpty(awsParamItem.getStore())) {
            headersBuilder.add("x-amz-meta-store", awsParamItem.getStore());
        }

        if (!TextUtils.isEmpty(awsParamItem.getSdk_version())) {
            headersBuilder.add("x-amz-meta-sdk_version", awsParamItem.getSdk_version());
        }

        if (!TextUtils.isEmpty(awsParamItem.getOs())) {
            headersBuilder.add("x-amz-meta-os", awsParamItem.getOs());
        }

        if (!TextUtils.isEmpty(awsParamItem.getOs_version())) {
            headersBuilder.add("x-amz-meta-os_version", awsParamItem.getOs_version());
        }

        if (!TextUtils.isEmpty(awsParamItem.getSystem_language())) {
            headersBuilder.add("x-amz-meta-system_language", awsParamItem.getSystem_language());
        }

        if (!TextUtils.isEmpty(awsParamItem.getBrand())) {
            headersBuilder.add("x-amz-meta-brand", awsParamItem.getBrand());
        }

        if (!TextUtils.isEmpty(awsParamItem.getModel())) {
            headersBuilder.add("x-amz-meta-model", awsParamItem.getModel());
        }

        if (!TextUtils.isEmpty(String.valueOf(awsParamItem.getScreen_height()))) {
            headersBuilder.add("x-amz-meta-screen_height", String.valueOf(awsParamItem.getScreen_height()));
        }

        if (!TextUtils.isEmpty(String.valueOf(awsParamItem.getScreen_width()))) {
            headersBuilder.add("x-amz-meta-screen_width", String.valueOf(awsParamItem.getScreen_width()));
        }

        if (!TextUtils.isEmpty(String.valueOf(awsParamItem.getSystem_memory()))) {
            headersBuilder.add("x-amz-meta-system_memory", String.valueOf(awsParamItem.getSystem_memory()));
        }

        if (!TextUtils.isEmpty(String.valueOf(awsParamItem.getSystem_disk()))) {
            headersBuilder.add("x-amz-meta-system_disk", String.valueOf(awsParamItem.getSystem_disk()));
        }

        if (!TextUtils.isEmpty(awsParamItem.getCpu_type())) {
            headersBuilder.add("x-amz-meta-cpu_type", awsParamItem.getCpu_type());
        }

        if (!TextUtils.isEmpty(String.valueOf(awsParamItem.getCpu_cores()))) {
            headersBuilder.add("x-amz-meta-cpu_cores", String.valueOf(awsParamItem.getCpu_cores()));
        }

        if (!TextUtils.isEmpty(String.valueOf(awsParamItem.getIs_emulator()))) {
            headersBuilder.add("x-amz-meta-is_emulator", String.valueOf(awsParamItem.getIs_emulator()));
        }

        if (!TextUtils.isEmpty(String.valueOf(awsParamItem.getZone_offset()))) {
            headersBuilder.add("x-amz-meta-zone_offset", String.valueOf(awsParamItem.getZone_offset()));
        }

        if (!TextUtils.isEmpty(awsParamItem.getClient_ip())) {
            headersBuilder.add("x-amz-meta-client_ip", awsParamItem.getClient_ip());
        }

        Headers headers = headersBuilder.build();

        Request request = new Request.Builder()
                .headers(headers)
                .url(uploadUrl)
                .put(requestBody)
                .build();

        // Throws on a network error; the exception goes to the caller's catch block and no
        // deletion happens.
        Response response = client.newCall(request).execute();

        if (response.isSuccessful()) {
            BaseUtil.MSDKLogD(TAG, "upload success:" + awsParamItem.getObject_key());
            return true;
        } else {
            // A rejected PUT is logged and reported under msdk_curl_error; returning false keeps
            // the local file.
            BaseUtil.MSDKLogD(TAG, "upload failed:"+response.body());
            DataReportManager.trackAttribution(MSDK_CURL_ERROR, "upload failed:"+response.body());
            return false;
        }
    }

    /**
     * Same metadata keys as the upload headers, plus object_key. client_ip is left out because the
     * server returns it in the presign response.
     */
    private Map<String,Object> generatePostParam(){
        Map<String,Object> postParam = new HashMap<>();
        postParam.put("app_id",awsParamItem.getApp_id());
        postParam.put("app_name",awsParamItem.getApp_name());
        postParam.put("app_version",awsParamItem.getApp_version());
        postParam.put("package_name",awsParamItem.getPackage_name());
        postParam.put("store",awsParamItem.getStore());
        postParam.put("sdk_version",awsParamItem.getSdk_version());
        postParam.put("os",awsParamItem.getOs());
        postParam.put("os_version",awsParamItem.getOs_version());
        postParam.put("system_language",awsParamItem.getSystem_language());
        postParam.put("brand",awsParamItem.getBrand());
        postParam.put("model",awsParamItem.getModel());
        postParam.put("screen_height",awsParamItem.getScreen_height());
        postParam.put("screen_width",awsParamItem.getScreen_width());
        postParam.put("system_memory",awsParamItem.getSystem_memory());
        postParam.put("system_disk",awsParamItem.getSystem_disk());
        postParam.put("cpu_type",awsParamItem.getCpu_type());
        postParam.put("cpu_cores",awsParamItem.getCpu_cores());
        postParam.put("is_emulator",awsParamItem.getIs_emulator());
        postParam.put("zone_offset",awsParamItem.getZone_offset());
        postParam.put("object_key",awsParamItem.getObject_key());
        return postParam;
    }

    /**
     * Needs at least two .xlog files; with only one it returns null, even if that file is large.
     * It scans in the order listFiles gave and returns the first file whose name lacks today's
     * yyyyMMdd text. It also returns today's file once it exceeds maxLogFileSize KB (100 gives
     * 102400 bytes).
     */
    public File getLogFileToUpload() {

        ArrayList<File> logFiles = getInstance().getXLogFiles();
        String nowDateFileName = getNowDateFileName();
        if (logFiles != null && logFiles.size() > 1) {
            //过滤当前文件
            for (File file : logFiles) {
                String name = file.getName();
                if (!name.contains(nowDateFileName)) {
                    return file;
                } else if (file.length() > maxLogFileSize * 1024) {
                    // 当天文件大于最大文件大小，也上传
                    return file;
                }
            }
        }

        return null;

    }

    /**
     * Today's date as eight digits (year, month, day) in the default time zone, matched against
     * file names to find the file still being written.
     */
    public static String getNowDateFileName() {
        String date = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date(System.currentTimeMillis());
        date = dateFormat.format(now);
        return date;
    }

    /**
     * Returns false without deleting anything for null, for a path that is not a regular file and
     * for a file that no longer exists; otherwise it returns File.delete's result.
     */
    private static boolean deleteUploadedFile(File file) {
        if (file != null && file.isFile() && file.exists()) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Uses the same choice as an upload, so the file still being written is kept unless it is
     * oversized. At most one file is removed per call.
     */
    private void cleanXlogFiles() {
        // 从本地文件列表获取待传文件
        final File fileToUpload = getLogFileToUpload();
        if (fileToUpload == null) {
            return;
        }
        // 删除文件
        deleteUploadedFile(fileToUpload);
    }

    /**
     * Walks dirPath and its subfolders and collects regular files whose names end with _type (a
     * case-sensitive match). It returns null when the path does not exist or cannot be listed.
     */
    public static ArrayList<File> getAllFiles(String dirPath, String _type) {
        File f = new File(dirPath);
        if (!f.exists()) {//判断路径是否存在
            return null;
        }
        File[] files = f.listFiles();
        if(files==null){//判断权限
            return null;
        }
        ArrayList<File> log_files  = new ArrayList<File>();
        for (File _file : files) {//遍历目录
            if(_file.isFile() && _file.getName().endsWith(_type)){
                log_files.add(_file);
            }
            else if(_file.isDirectory()){
                log_files.addAll(getAllFiles(_file.getAbsolutePath(),_type));
            }
        }
        return log_files;
    }

    public void refresh() {

    }


}
