/*
 * Binds a Handler to the wrapped HandlerThread's looper on the first post that finds the looper
 * ready, then reuses it for every later post.
 */
package common.hades.downloader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A handler thread and its handler. The owner starts thread; postDelayed then runs tasks on it in
 * order. Tasks posted before the start, or after the thread has quit, are dropped.
 */
public class DownloadHandlerThread {

    public final HandlerThread thread;

    /**
     * volatile, so a handler published under the lock is seen by callers taking the unlocked path
     * above.
     */
    private volatile Handler mHandler;

    public DownloadHandlerThread(String name) {
        thread = new HandlerThread(name);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        Handler handler = mHandler;
        if (handler == null) {
            // Waits for the looper once the thread runs; null before start and after quit.
            Looper looper = thread.getLooper();
            if (looper == null) {
                return false;
            }
            // Two first posts racing here create only one Handler; the loser uses the winner's.
            synchronized (this) {
                if (mHandler == null) {
                    mHandler = new Handler(looper);
                }
                handler = mHandler;
            }
        }
        // Returns Handler.postDelayed's result, which is false once the looper is exiting.
        return handler.postDelayed(runnable, delayMillis);
    }
}
