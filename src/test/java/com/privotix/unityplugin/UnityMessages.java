/*
 * Filters the messages that UnityPlayer.getMessages records, each an array of object, method and
 * payload, by target object and method. await polls that filter while idling the main looper, so
 * work posted to the main thread can produce the message being waited for.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/** What the game's objects got through UnitySendMessage, as the plug-in's tests read it. */
final class UnityMessages {

    private UnityMessages() {
    }

    /** The payloads object.method got so far, oldest first. */
    static List<String> of(String object, String method) {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.getMessages()) {
            if (object.equals(m[0]) && method.equals(m[1])) {
                out.add(m[2]);
            }
        }
        return out;
    }

    /** The first payload object.method gets, running the main looper meanwhile, for at most 20 s. */
    static String await(String object, String method) throws InterruptedException {
        // The deadline is 20000 ms from now; fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (of(object, method).isEmpty()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + object + "." + method);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post their work between polls.
            Thread.sleep(20);
        }
        return of(object, method).get(0);
    }
}
