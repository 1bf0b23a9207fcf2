/*
 * Process-wide settings holder, built on first use and backed by one JSONObject; optInt answers a
 * key's int value or the caller's default.
 */
package com.bytedance.hades.downloader.impl.settings;

import org.json.JSONObject;

/**
 * The downloader's settings, read by key with the caller's default. Nothing in this tree delivers
 * settings, so the object stays empty and every key answers its default.
 */
public class DownloadSetting {

    private static volatile DownloadSetting instance;

    private final JSONObject settings = new JSONObject();

    public static DownloadSetting getInstance() {
        if (instance == null) {
            synchronized (DownloadSetting.class) {
                if (instance == null) {
                    instance = new DownloadSetting();
                }
            }
        }
        return instance;
    }

    public int optInt(String key, int defaultValue) {
        // JSONObject.optInt also converts numeric strings and doubles; a missing key or a value
        // that is not a number gives defaultValue.
        return settings.optInt(key, defaultValue);
    }
}
