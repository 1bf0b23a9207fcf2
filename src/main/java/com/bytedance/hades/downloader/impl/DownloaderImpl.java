/*
 * Holds one process-wide instance, built on first use, whose public Config other code reads.
 */
package com.bytedance.hades.downloader.impl;

/**
 * The downloader's process-wide entry, holding its configuration.
 */
public class DownloaderImpl {

    private static volatile DownloaderImpl instance;

    public final Config config = new Config();

    /**
     * Double-checked locking: the volatile field publishes the built object to other threads, and
     * the inner check stops two threads that both passed the outer check from each building one.
     */
    public static DownloaderImpl getInstance() {
        if (instance == null) {
            synchronized (DownloaderImpl.class) {
                if (instance == null) {
                    instance = new DownloaderImpl();
                }
            }
        }
        return instance;
    }

    public static class Config {
        // 0 is the default region; nothing in this tree configures another.
        private int serverRegion;

        public int getServerRegion() {
            return serverRegion;
        }
    }
}
