/*
 * Runs a network diagnosis. init reads the configured API domain and creates a cached thread pool,
 * and checkNetworkStatus needs init first because it submits its work to that pool. The worker
 * pings each caller URL, the SDK ping endpoint on the domain, and the configured IP with a Host
 * header. A latch makes it wait until all probes report; the parseRes entries are then assembled
 * into one JSON result. That result goes to the caller's callback and to DataReportManager as a
 * __network_analytics__ event.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.CustomLog;
import com.cynorix.msdk.core.xlog.XLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkCheckManager {

  private static final String TAG = "NetworkCheckManager";

  /**
   * Filled by init from the domain config entry and kept across calls, since init reads it only
   * while it is empty.
   */
  private static String API_DOMAIN = "";

  private static final String API_PING = "/ping";

  private ExecutorService pingTask;


  private void NetworkCheckManager() {
  }

  public static NetworkCheckManager getInstance() {
    return NetworkCheckManager.SingletonHolder.INSTANCE;
  }

  /**
   * The holder class is initialized only on the first getInstance call, and the JVM runs that
   * initialization once, so every caller shares one instance.
   */
  private static class SingletonHolder {
    private static NetworkCheckManager INSTANCE = new NetworkCheckManager();
  }

  public void init() {
    if (TextUtils.isEmpty(API_DOMAIN)) {
      API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
    }
    pingTask = Executors.newCachedThreadPool();
  }

  public void checkNetworkStatus(String[] urlList, int timeOut, String custom_info, NetworkCheckCallback callback) {
    // All work happens on the pool thread. A null or empty urlList does nothing, and the callback
    // is never called.
    pingTask.execute(() -> {
      if (urlList != null && urlList.length > 0) {
        String traceId = NetworkManager.generateTraceParent();
        JSONObject resultObject = new JSONObject();
        // One count per caller URL, whether pinged or rejected, plus one for the SDK ping and one
        // for the IP ping or its absence; for example, 3 URLs give 5 counts. Every path must count
        // down exactly once, or the await below never returns.
        final CountDownLatch countDownLatch = new CountDownLatch(urlList.length + 2);
        JSONArray resultCustom = new JSONArray();
        JSONArray resultSDK = new JSONArray();
        for (String url : urlList) {
          if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches() && url.contains("http")) {
            Log.i(TAG, "checkNetworkStatus: matches: " + url);
            //调用ping
            NetworkManager.getInstance().requestGetPing(url, "", timeOut, new Callback() {
              @Override
              public void onSuccess(int code, String msg, String res, String traceId, int cost_time, String traceParent) {
                Log.i(TAG, "onSuccess: " + res);
                parseRes(resultCustom, url, res);
                countDownLatch.countDown();
              }

              @Override
              public void onFailed(int error, String msg, String reqId, String traceParent) {
                Log.i(TAG, "onFailed: " + msg);
                parseRes(resultCustom, url, "");
                countDownLatch.countDown();
              }
            });
          } else {
            Log.i(TAG, "checkNetworkStatus:not matches: " + url);
            countDownLatch.countDown();
          }
        }
        //请求sdk的ping
        NetworkManager.getInstance().requestGet(new HashMap<>(), API_DOMAIN, API_PING, new Callback() {
          @Override
          public void onSuccess(int code, String msg, String res, String traceId, int cost_time, String traceParent) {
            BaseUtil.MSDKLogD(TAG, "ping success" + res);
            XLogger.d(new CustomLog(CustomLog.CL_PING, "ping success"));
            parseRes(resultSDK, API_DOMAIN + API_PING, res);
            countDownLatch.countDown();
          }

          @Override
          public void onFailed(int error, String msg, String reqId, String traceParent) {
            BaseUtil.MSDKLogD(TAG, "ping failed");
            XLogger.d(new CustomLog(CustomLog.CL_PING, "ping failed"));
            parseRes(resultSDK, API_DOMAIN + API_PING, "");
            countDownLatch.countDown();
          }
        });
        //请求ping ip
        IPHost _ipHost = NetworkManager.getInstance().getIPHostForDomain();
        // No IP list configured: there is no IP to ping, but this path still counts down.
        if (_ipHost == null) {
          countDownLatch.countDown();
        } else {
        Map<String, String> headers = new HashMap<>();
        // The request targets the raw IP while the Host header carries the domain name, so the
        // server sees the intended host.
        headers.put("Host", _ipHost.host);
        XLogger.d(new CustomLog(CustomLog.CL_PING, "start ping ip"));
        NetworkManager.getInstance().requestGetForPing("http://", _ipHost.ip + API_PING, headers, new Callback() {
          @Override
          public void onSuccess(int code, String msg, String res, String traceId, int cost_time, String traceParent) {
            BaseUtil.MSDKLogD(TAG, "onSuccess: ping ip");
            XLogger.d(new CustomLog(CustomLog.CL_PING, "ping ip success"));
            parseRes(resultSDK, "http://" + _ipHost.ip + API_PING, res);
            countDownLatch.countDown();
          }

          @Override
          public void onFailed(int error, String msg, String reqId, String traceParent) {
            BaseUtil.MSDKLogD(TAG, "onFailed: ping ip");
            XLogger.d(new CustomLog(CustomLog.CL_PING, "ping ip failed"));
            parseRes(resultSDK, "http://" + _ipHost.ip + API_PING, "");
            countDownLatch.countDown();
          }
        });
        }

        Log.i(TAG, "checkNetworkStatus: countdown");
        try {
          // await has no timeout, so the worker blocks until every probe callback has fired. An
          // interrupt is printed, and the result is then built from whatever entries have arrived.
          countDownLatch.await();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        Log.i(TAG, "checkNetworkStatus: res: " + resultCustom.toString());

        try {
          resultObject.put("did", NetworkManager.getInstance().getDid());
          resultObject.put("trace_id", traceId);
          // result_code is always 1 here, even when every probe failed; failures appear as entries
          // with cost_total -1.
          resultObject.put("result_code", 1);
          resultObject.put("result_sdk", resultSDK);
          resultObject.put("result_custom", resultCustom);
          resultObject.put("network_type", ShareDeviceUtils.getInstance().GetNetworkType());
          // The analytics report is sent only when a callback was supplied. It carries the timeout
          // and custom_info instead of did and network_type.
          if (callback != null) {
            callback.onFinished(resultObject.toString()); //返回给游戏
            //上报至 sdk
            JSONObject object = new JSONObject();
            object.put("trace_id", traceId);
            object.put("result_sdk", resultSDK);
            object.put("result_custom", resultCustom);
            object.put("time_out", timeOut);
            object.put("custom_info", custom_info);
            DataReportManager.getInstance().trackEvent("__network_analytics__", object.toString());

          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * An empty res records cost_total -1 and an empty target_ret. Otherwise res must be a JSON
   * object with cost_total and a target_ret object. If parsing or either lookup fails, the
   * exception is swallowed and no entry is added for that URL, so the arrays can hold fewer
   * entries than there were probes.
   */
  private void parseRes(JSONArray jsonArray, String url, String res) {
    if (jsonArray == null) {
      return;
    }

    try {
      JSONObject resNode = new JSONObject();
      if (TextUtils.isEmpty(res)) {
        resNode.put("url", url);
        resNode.put("cost_total", -1);
        resNode.put("target_ret", "");
      } else {
        JSONObject object = new JSONObject(res);
        String costTotal = object.getString("cost_total");
        JSONObject targetRet = object.getJSONObject("target_ret");
        resNode.put("url", url);
        resNode.put("cost_total", costTotal);
        resNode.put("target_ret", targetRet);
      }
      jsonArray.put(resNode);
    } catch (Throwable e) {

    }
  }

  /**
   * Receives the assembled JSON result string on the pool's worker thread, not on the thread that
   * called checkNetworkStatus.
   */
  public interface NetworkCheckCallback {
    void onFinished(String res);
  }

}
