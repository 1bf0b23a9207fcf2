package com.cynorix.msdk.core.network;

/**
 * Factory for request objects. Each call returns a new request object.
 */
public class HttpClientUtils {

    private HttpClientUtils(){
    }

    public static HttpClientUtils getInstance(){
        return SingletonHolder.INSTANCE;
    }

    public PostRequest doPost(String host){
        return new PostRequest(host);
    }

    public GetRequest doGet(String host){
        return new GetRequest(host);
    }

    public DataReportRequest doDataReport(String host){
        return new DataReportRequest(host);
    }

    // SingletonHolder is loaded on the first execution of getInstance() or the first access to SingletonHolder.INSTANCE, not before.
    private static class SingletonHolder {
        private static HttpClientUtils INSTANCE = new HttpClientUtils();
    }
}
