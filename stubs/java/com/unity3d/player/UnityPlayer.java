// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which the Unity engine supplies in a
// real build. It holds only what this project calls: the current activity and UnitySendMessage, which
// prints each message on one line and keeps it for the start and the tests to read.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    private static final List<String[]> sMessages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Unity delivers this to the named GameObject's method in the running scene; this stub only
     * records and prints it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (sMessages) {
            sMessages.add(new String[]{gameObject, method, message});
        }
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }

    /** Every message sent so far, each as {gameObject, method, message}. */
    public static List<String[]> getMessages() {
        synchronized (sMessages) {
            return new ArrayList<>(sMessages);
        }
    }

    public static void clearMessages() {
        synchronized (sMessages) {
            sMessages.clear();
        }
    }
}
