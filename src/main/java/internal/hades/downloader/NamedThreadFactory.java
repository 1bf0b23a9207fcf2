/*
 * Thread factory for executors: each new thread gets the base name, a running counter and the
 * daemon flag given at construction.
 */
package internal.hades.downloader;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after the pool with a running number (name-1, name-2, ...).
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String mName;
    private final boolean mDaemon;
    /**
     * Atomic because a pool may create threads from several callers at once. The first thread gets
     * 1.
     */
    private final AtomicInteger mCount = new AtomicInteger();

    public NamedThreadFactory(String name, boolean daemon) {
        mName = name;
        mDaemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, mName + "-" + mCount.incrementAndGet());
        thread.setDaemon(mDaemon);
        return thread;
    }
}
