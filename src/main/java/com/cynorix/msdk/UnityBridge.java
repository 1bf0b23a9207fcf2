/*
 * Forwards a string message to a named Unity GameObject method through
 * UnityPlayer.UnitySendMessage.
 */
package com.cynorix.msdk;

import com.unity3d.player.UnityPlayer;

public class UnityBridge {
    public static void UnitySendMessage(final String gameObject, final String methodName, final String message) {
        UnityPlayer.UnitySendMessage(gameObject, methodName, message);
    }
}
