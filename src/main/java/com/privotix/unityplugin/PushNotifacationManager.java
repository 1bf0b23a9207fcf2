/*
 * Static entry points over the PushNotification singleton, plus a small image loader. GetImage
 * prefers a local file and decodes it synchronously, and otherwise falls back to an HTTP download
 * on a new thread. The ImageResult callback may therefore run on the caller's thread or on that
 * worker thread.
 */
package com.privotix.unityplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltara.sdk.Utile;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Entry points of the plug-in's local notifications: scheduling one, and fetching the picture a
 * notification shows.
 */
public class PushNotifacationManager {
    private static final String TAG = "PushNotifacationManager";
    /**
     * The timeout applies to the connect and to each read, so a stalled download gives up after
     * about ten seconds of silence.
     */
    private static final int TIMEOUT_MS = 10000;

    public interface ImageResult {
        /** The picture, or null when neither address gave one. */
        void OnImageResult(Bitmap bitmap);
    }

    /**
     * Schedules a notification; the map holds its fields as PushNotification.createPushNotifacation
     * reads them. PushNotification must have been initialised.
     */
    public static void AddPush(HashMap<String, String> map) {
        PushNotification.getInstance().createPushNotifacation(map);
    }

    /**
     * Reads the picture from the local file when it exists, at once on the calling thread;
     * otherwise downloads it from url on a thread of its own and calls back from there.
     */
    public static void GetImage(String localPath, final String url, final ImageResult result) {
        if (localPath != null && !localPath.isEmpty() && new File(localPath).isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(localPath);
            // A file that exists but does not decode falls through to the url instead of failing.
            if (bitmap != null) {
                result.OnImageResult(bitmap);
                return;
            }
        }
        // With no url, the callback still runs once, with null.
        if (url == null || url.isEmpty()) {
            result.OnImageResult(null);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                result.OnImageResult(download(url));
            }
        }, TAG + "-GetImage");
        thread.start();
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 yields null, so a 204 or a 304 also counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (Utile.isDebug()) Utile.LogWarn(TAG, "GetImage, " + url + ": HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data that is not an image, and that null reaches
                // the callback as it is.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "GetImage, " + url + ": " + e.toString());
            return null;
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the early return and any exception.
                connection.disconnect();
            }
        }
    }
}
