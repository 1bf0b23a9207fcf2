/*
 * Keeps the context handed in at construction for the HttpDnsDepend interface and adds no other
 * behaviour.
 */
package internal.hades.downloader;

import android.content.Context;

import com.bytedancehttpdns.httpdns.HttpDnsDepend;

/**
 * The downloader's hooks for the httpdns client, bound to the app context.
 */
public class DownloadHttpDnsDepend implements HttpDnsDepend {

    private final Context mContext;

    public DownloadHttpDnsDepend(Context context) {
        mContext = context;
    }
}
