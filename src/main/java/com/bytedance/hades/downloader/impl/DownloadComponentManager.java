/*
 * Holds process-wide singletons for the downloader: the application context, a single-thread CPU
 * executor, a sized IO executor, a default service handler and one shared OkHttpClient. Each
 * getter that builds its object does so lazily under the class lock with double-checked volatile
 * fields, so the first caller wins and later settings are not reapplied. getDownloadClient returns
 * null until createDownloadClient has run, and setAppContext should run before that call because
 * the HttpDns dependency is built from appContext. The client resolves hosts through HttpDns with
 * a system DNS fallback, reports each lookup as an event, and tags responses with the remote
 * socket address.
 */
package com.bytedance.hades.downloader.impl;

import android.content.Context;
import android.util.Log;

import com.bytedance.hades.downloader.impl.service.DefaultDownloadServiceHandler;
import com.bytedance.hades.downloader.impl.service.IDownloadServiceHandler;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;
import com.bytedancehttpdns.httpdns.DnsResult;
import com.bytedancehttpdns.httpdns.DnsTaskInfo;
import com.bytedancehttpdns.httpdns.HttpDns;
import com.bytedancehttpdns.httpdns.Source;

import internal.hades.downloader.DownloadHttpDnsDepend;
import internal.hades.downloader.EventReporter;
import internal.hades.downloader.NamedThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadComponentManager {

    private static final String TAG = "Hades-J-DownloadComMan";

    /**
     * The CPU executor has exactly one thread, so tasks submitted to it run one at a time in queue
     * order.
     */
    private static final int fixedCPUPoolSize = 1;

    /**
     * Null until createDownloadClient has run; volatile so the double-checked reads outside the
     * lock see a fully built client.
     */
    private static volatile OkHttpClient sOkHttpClient;

    private static volatile IDownloadServiceHandler downloadServiceHandler;

    /**
     * Only the first non-null context is kept, stored as its application context.
     */
    private static volatile Context appContext;

    private static volatile ExecutorService cpuThreadExecutor;

    private static volatile ExecutorService ioThreadExecutor;

    /**
     * Error codes written to err_code in the download_http_dns event; 0 means the HttpDns result
     * was used, and any of these means the lookup fell back to system DNS.
     */
    private static final int HTTPDNS_CLOUD_CLOSE = -1;
    private static final int HTTPDNS_RESULT_EMPTY = -2;
    private static final int HTTPDNS_RESULT_ERROR = -3;

    /**
     * Stored with '#' in place of '.', and converted back with replace('#', '.') just before being
     * handed to HttpDns.
     */
    private static final String HTTPDNS_HOST_CN = "dns#primary#example";
    private static final String HTTPDNS_HOST_CN_BACKUP = "dns#backup#example";
    private static final String HTTPDNS_HOST_OVERSEA = "203#0#113#10";

    /**
     * Synchronized like setAppContext, so a reader never races the one-time assignment.
     */
    public static synchronized Context getAppContext() {
        return appContext;
    }

    public static ExecutorService getCPUThreadExecutor() {
        if (cpuThreadExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (cpuThreadExecutor == null) {
                    // Core and max sizes are both one, with an unbounded queue, so extra tasks
                    // wait instead of spawning threads or being rejected.
                    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(fixedCPUPoolSize, fixedCPUPoolSize, 8L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("HADES-CPU-J", true));
                    try {
                        // Lets even the core thread exit after 8 idle seconds; a failure here is
                        // only printed, and the executor is still published.
                        threadPoolExecutor.allowCoreThreadTimeOut(true);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    cpuThreadExecutor = threadPoolExecutor;
                }
            }
        }
        return cpuThreadExecutor;
    }

    /**
     * Returns null until createDownloadClient has been called; callers must not assume a client
     * exists.
     */
    public static OkHttpClient getDownloadClient() {
        return sOkHttpClient;
    }

    /**
     * Lazily creates a DefaultDownloadServiceHandler once; all callers share the same instance.
     */
    public static IDownloadServiceHandler getDownloadServiceHandler() {
        if (downloadServiceHandler == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadServiceHandler == null) {
                    downloadServiceHandler =new DefaultDownloadServiceHandler();
                }
            }
        }
        return downloadServiceHandler;
    }

    public static ExecutorService getIOThreadExecutor() {
        if (ioThreadExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                // Rechecked under the lock so two threads racing past the first null check build
                // only one pool.
                if (ioThreadExecutor != null) return ioThreadExecutor;
                // Pool size comes from the max_download_thread_count setting, 4 if unset, and is
                // read only once; later setting changes don't resize the existing pool.
                int maxDownloadThreadCount = DownloadSetting.getInstance().optInt("max_download_thread_count", 4);
                // Fixed size with an unbounded queue: with the default of 4, a fifth task waits in
                // the queue until a thread frees up; idle threads, core ones included, exit after
                // 6 seconds.
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(maxDownloadThreadCount, maxDownloadThreadCount, 6L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("Hades-IO-J", true));
                try {
                    threadPoolExecutor.allowCoreThreadTimeOut(true);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                ioThreadExecutor = threadPoolExecutor;
            }
        }
        return ioThreadExecutor;
    }

    public static synchronized void setAppContext(Context context) {
        // Later calls and null contexts leave the stored context unchanged, so the first caller's
        // application decides it.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Builds the shared client only on the first call; later calls return at once, so their
     * timeouts are ignored. Both timeouts are in milliseconds.
     */
    public static void createDownloadClient(int connectTimeOut, int readTimeOut) {
        if (sOkHttpClient == null) {
            synchronized (DownloadComponentManager.class) {
                if (sOkHttpClient == null) {
                    try {
                        // Server region 0 selects the primary HttpDns domain plus one backup
                        // domain; any other region uses a single domain with no backup list.
                        if (DownloaderImpl.getInstance().config.getServerRegion() == 0) {
                            HttpDns.getService().setHttpDnsDomain(HTTPDNS_HOST_CN.replace('#', '.'));
                            List<String> backupList = new ArrayList<>();
                            backupList.add(HTTPDNS_HOST_CN_BACKUP.replace('#', '.'));
                            HttpDns.getService().setHttpDnsBackupDomainList(backupList);
                        } else {
                            HttpDns.getService().setHttpDnsDomain(HTTPDNS_HOST_OVERSEA.replace('#', '.'));
                        }
                        HttpDns.getService().setHttpDnsDepend(new DownloadHttpDnsDepend(appContext));
                    } catch (Throwable e) {
                        // HttpDns setup failures are only logged; the client is still built, and
                        // its lookups fall back to system DNS when HttpDns yields nothing or
                        // throws.
                        Log.w(TAG, "HttpDns error, " + e);
                    }
                    OkHttpClient.Builder builder;
                    builder = new OkHttpClient.Builder();
                    // Only HTTP/1.1 is offered, redirects are followed and failed connections
                    // retried; the network interceptor and custom DNS below belong to this single
                    // shared client.
                    builder.connectTimeout((long) connectTimeOut, TimeUnit.MILLISECONDS).readTimeout((long) readTimeOut, TimeUnit.MILLISECONDS).followRedirects(true).retryOnConnectionFailure(true).protocols(Collections.singletonList(Protocol.HTTP_1_1)).addNetworkInterceptor(new Interceptor() {
                        // Runs as a network interceptor, after a connection is chosen, so
                        // chain.connection() normally gives the socket the request actually used.
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Response response = chain.proceed(chain.request());
                            try {
                                Connection connection = chain.connection();
                                // Without a connection there is no route to report, so the
                                // response passes through unchanged.
                                if (connection == null) {
                                    return response;
                                }
                                InetSocketAddress remoteSocketAddress = connection.route().socketAddress();
                                String hostAddress = remoteSocketAddress.getAddress().getHostAddress();
                                int remotePort = remoteSocketAddress.getPort();
                                // The header value is the resolved address and port joined by ':';
                                // any failure while reading the route returns the original
                                // response instead of failing the request.
                                return response.newBuilder().addHeader("x-net-info.remoteaddr", hostAddress + ":" + remotePort).build();
                            } catch (Throwable th) {
                                return response;
                            }
                        }
                    }).dns(new Dns() {

                        // Resolves through HttpDns unless disabled, falls back to Dns.SYSTEM on
                        // any HttpDns problem, reports one download_http_dns event per lookup
                        // whether it succeeded or not, and only then rethrows a system lookup
                        // failure.
                        @Override
                        public List<InetAddress> lookup(String hostName) throws UnknownHostException {
                            String errMsg = "";
                            int errCode = 0;

                            DnsResult dnsResult = null;
                            List<InetAddress> list = null;

                            // Stays -1 unless an HttpDns result is used, in which case it holds
                            // the ordinal of that result's source.
                            int source = -1;

                            long rtt = 0;
                            long ttl = 0;

                            try {
                                // The httpdns_strategy default is 0 (HttpDns off) for server
                                // region 0 and 1 (IPv4 first) for other regions; a value in
                                // settings overrides either.
                                int strategyDefaultValue = 0;
                                if (DownloaderImpl.getInstance().config.getServerRegion() != 0) {
                                    strategyDefaultValue = 1;
                                }
                                final int strategy = DownloadSetting.getInstance().optInt("httpdns_strategy", strategyDefaultValue);
                                if (strategy == 0) {
                                    //关闭httpdns
                                    errCode = HTTPDNS_CLOUD_CLOSE;
                                } else {
                                    dnsResult = HttpDns.getService().getHttpDnsResultForHostSyncBlock(hostName);
                                    // A null result, or one with no IPv4 and no IPv6 addresses,
                                    // counts as empty and triggers the system DNS fallback.
                                    if (dnsResult == null || (dnsResult.ipv4List.isEmpty() && dnsResult.ipv6List.isEmpty())) {
                                        //httpdns解析结果不可用
                                        errCode = HTTPDNS_RESULT_EMPTY;
                                    } else {
                                        //httpdns解析结果可用，将结果返回，并给控制台发送埋点信息
                                        source = dnsResult.source.ordinal();
                                        rtt = dnsResult.rtt;
                                        ttl = dnsResult.ttl;
                                        list = new ArrayList<>(dnsResult.ipv4List.size() + dnsResult.ipv6List.size());
                                        // Strategy 2 puts IPv6 first, 3 interleaves the two
                                        // families, and 1 or any other non-zero value takes the
                                        // default IPv4-first order.
                                        switch (strategy) {
                                            default://IPv4优先
                                                for (String ip : dnsResult.ipv4List) {
                                                    list.add(InetAddress.getByName(ip));
                                                }
                                                for (String ip : dnsResult.ipv6List) {
                                                    list.add(InetAddress.getByName(ip));
                                                }
                                                break;
                                            case 2://IPv6优先
                                                for (String ip : dnsResult.ipv6List) {
                                                    list.add(InetAddress.getByName(ip));
                                                }
                                                for (String ip : dnsResult.ipv4List) {
                                                    list.add(InetAddress.getByName(ip));
                                                }
                                                break;
                                            case 3://双栈交替
                                                List<String> left;
                                                List<String> right;
                                                // The longer list becomes left and the shorter
                                                // right; on a tie IPv4 is left.
                                                if (dnsResult.ipv4List.size() < dnsResult.ipv6List.size()) {
                                                    left = dnsResult.ipv6List;
                                                    right = dnsResult.ipv4List;
                                                } else {
                                                    left = dnsResult.ipv4List;
                                                    right = dnsResult.ipv6List;
                                                }
                                                // Pairs are added IPv6 then IPv4 up to the shorter
                                                // length, then the rest of the longer list follows.
                                                // Example: 2 IPv4 and 3 IPv6 addresses give v6[0],
                                                // v4[0], v6[1], v4[1], v6[2].
                                                int size = right.size();
                                                for (int i = 0; i < size; i++) {
                                                    list.add(InetAddress.getByName(dnsResult.ipv6List.get(i)));
                                                    list.add(InetAddress.getByName(dnsResult.ipv4List.get(i)));
                                                }
                                                for (int i = size; i < left.size(); i++) {
                                                    list.add(InetAddress.getByName(left.get(i)));
                                                }
                                                break;
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                // Any throw, including InetAddress.getByName rejecting an entry,
                                // discards the partial list so the fallback replaces it entirely.
                                e.printStackTrace();
                                list = null;
                                errCode = HTTPDNS_RESULT_ERROR;
                                errMsg = e.toString();
                            }

                            UnknownHostException lookupError = null;
                            // Any non-zero code, whether HttpDns is off, empty or failed, uses the
                            // system resolver; its exception is held so the event is still
                            // reported before rethrowing.
                            if (errCode != 0) {
                                //httpdns不可用或发生异常，使用系统dns解析
                                try {
                                    list = Dns.SYSTEM.lookup(hostName);
                                } catch (UnknownHostException e) {
                                    lookupError = e;
                                }
                            }

                            //带上httpdns结果，给控制台发送埋点信息
                            String taskInfo = "";
                            // Task details are attached only when HttpDns produced task info and
                            // either its result was not used or its source ordinal is at or after
                            // LOCALDNS_REQUEST; with strategy 0 dnsResult stays null, so none is
                            // attached.
                            if (dnsResult != null && dnsResult.taskInfoList != null && !dnsResult.taskInfoList.isEmpty() && (errCode != 0 || source >= Source.LOCALDNS_REQUEST.ordinal())) {
                                try {
                                    JSONArray taskInfoArray = new JSONArray();
                                    for (DnsTaskInfo dnsTaskInfo : dnsResult.taskInfoList) {
                                        JSONObject info = new JSONObject();
                                        info.put("netError", dnsTaskInfo.getNetError());
                                        info.put("duration", dnsTaskInfo.getDuration());
                                        info.put("type", dnsTaskInfo.getType());
                                        taskInfoArray.put(info);
                                    }
                                    taskInfo = taskInfoArray.toString();
                                } catch (JSONException e) {
                                    // A JSON failure drops only the task info, not the whole
                                    // report.
                                    taskInfo = "";
                                }
                            }

                            // Each address is followed by ';', so two addresses give "a;b;"; a
                            // null list gives an empty string.
                            StringBuilder ipListStr = new StringBuilder();
                            if (list != null) {
                                for (InetAddress item : list) {
                                    ipListStr.append(item.getHostAddress() + ";");
                                }
                            }

                            JSONObject result = new JSONObject();
                            try {
                                result.put("host_name", hostName);
                                result.put("ip_list", ipListStr.toString());
                                result.put("source", source);
                                result.put("err_code", errCode);
                                result.put("err_msg", errMsg);
                                result.put("task_info", taskInfo);
                                result.put("rtt", rtt);
                                result.put("ttl", ttl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reported on every lookup, including when the system resolver failed
                            // and list is null.
                            EventReporter.report("download_http_dns", result);

                            if (lookupError != null) {
                                throw lookupError;
                            }
                            // Returns the HttpDns list when errCode is 0, otherwise the system
                            // resolver's list.
                            return list;
                        }
                    });
                    // Assigned last, so other threads never see the volatile field set before the
                    // builder is fully configured.
                    sOkHttpClient = builder.build();
                }
            }
        }
    }

}
