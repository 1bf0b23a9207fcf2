/*
 * Shells out to the system ping once per hop, raising the TTL from 1 until the resolved target
 * itself answers. StartTrac starts a worker that resolves the host and appends one line per hop to
 * a shared buffer. StopTrac, called from another thread, raises the stop flag and kills the
 * running ping so that the worker's blocked read returns. Both paths finish through end, whose
 * atomic flag lets only the first caller reach Unity.
 */
package com.privotix.unityplugin;

import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A route trace for the game's network diagnostics: one ping per hop with a growing TTL, on a
 * thread of its own. Each hop is one line "ttl address elapsedMs" (address "*" when the hop did not
 * answer); the whole trace goes to UnityMessageObj's OnTracRouteEnd when the target answers, after
 * 30 hops, or on StopTrac.
 */
public class TracRoute {
    private static final String TAG = "MobaGame-TracRoute";
    private static final int MAX_HOPS = 30;
    /**
     * Matches both kinds of ping answer: the TTL error line "From <address> ..." and the echo
     * reply "... from <address>: ...". In the echo reply the captured address ends in a colon, and
     * colons are allowed so IPv6 addresses match too.
     */
    private static final Pattern FROM = Pattern.compile("[Ff]rom ([0-9A-Fa-f.:]+)");

    /** The Unity object that receives the trace. */
    public String UnityMessageObj = "";

    /**
     * Volatile because StopTrac sets it on the caller's thread while the worker reads it between
     * hops.
     */
    private volatile boolean mStopped = false;
    private final AtomicBoolean mEnded = new AtomicBoolean(false);
    /**
     * A StringBuffer, since the worker appends to it while StopTrac's end may read it on another
     * thread.
     */
    private final StringBuffer mTrace = new StringBuffer();
    private volatile Process mPing = null;

    /**
     * Traces the route to domain ("host", or an url whose host is taken); timeout is the wait for
     * each hop in milliseconds, at least one second. A second call does nothing.
     */
    public void StartTrac(final String domain, final int timeout) {
        if (mTrace.length() > 0 || mEnded.get()) {
            return;
        }
        mTrace.append("traceroute ").append(domain).append('\n');
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Whole seconds for ping's -W: a timeout of 2500 gives 2, and 500 gives 0, which
                // is raised to 1.
                trace(domain, Math.max(1, timeout / 1000));
            }
        }, TAG);
        thread.start();
    }

    /** Ends the trace; unless OnlyStop, Unity gets the hops traced so far through OnTracRouteEnd. */
    public void StopTrac(boolean OnlyStop) {
        // Set before the ping is killed, so the worker sees it when it wakes from its read and
        // records no hop for the cut-short ping.
        mStopped = true;
        Process ping = mPing;
        if (ping != null) {
            ping.destroy();
        }
        if (OnlyStop) {
            mEnded.set(true);
        } else {
            end();
        }
    }

    private void trace(String domain, int timeoutSeconds) {
        String target;
        try {
            String host = domain.replaceFirst("^[A-Za-z]+://", "");
            int slash = host.indexOf('/');
            if (slash >= 0) {
                host = host.substring(0, slash);
            }
            // Resolves once to a numeric address. Ping runs with -n and prints numeric addresses,
            // so each hop can be compared with this one.
            target = InetAddress.getByName(host).getHostAddress();
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "StartTrac, " + domain + ": " + e.toString());
            mTrace.append("unknown host ").append(domain).append('\n');
            end();
            return;
        }

        for (int ttl = 1; ttl <= MAX_HOPS && !mStopped; ttl++) {
            long start = System.currentTimeMillis();
            String hop = ping(target, ttl, timeoutSeconds);
            // A ping killed by StopTrac returns null, and this check keeps it from being written
            // as an unanswered hop.
            if (mStopped) {
                break;
            }
            String line = ttl + " " + (hop == null ? "*" : hop) + " " + (System.currentTimeMillis() - start) + "ms";
            mTrace.append(line).append('\n');
            // Stops once the target itself answered. A null hop never equals it, so silent hops
            // keep the loop going.
            if (target.equals(hop)) {
                break;
            }
        }
        end();
    }

    /** The address that answered a ping of the given TTL, or null when none did. */
    private String ping(String target, int ttl, int timeoutSeconds) {
        BufferedReader reader = null;
        try {
            // -c 1 sends a single echo, -W is the wait in seconds and -t the TTL, so a router that
            // drops the packet at that TTL answers with its own address.
            mPing = Runtime.getRuntime().exec(new String[]{"ping", "-n", "-c", "1", "-W", String.valueOf(timeoutSeconds), "-t", String.valueOf(ttl), target});
            reader = new BufferedReader(new InputStreamReader(mPing.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = FROM.matcher(line);
                if (matcher.find()) {
                    String address = matcher.group(1);
                    return address.endsWith(":") ? address.substring(0, address.length() - 1) : address;
                }
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "ping, ttl " + ttl + ": " + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable e) {
                }
            }
            if (mPing != null) {
                mPing.destroy();
                mPing = null;
            }
        }
        return null;
    }

    private void end() {
        // Only the first caller wins, so Unity gets OnTracRouteEnd at most once.
        if (mEnded.compareAndSet(false, true)) {
            send("OnTracRouteEnd", mTrace.toString());
        }
    }

    private void send(String method, String message) {
        if (UnityMessageObj != null && !UnityMessageObj.isEmpty()) {
            UnityPlayer.UnitySendMessage(UnityMessageObj, method, message);
        }
    }
}
