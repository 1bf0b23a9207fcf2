/*
 * Turns a network change notification into a Unity message, sending an empty string to the stored
 * GameObject and method when both names are non-empty.
 */
package com.privotix.unityplugin;

import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

public class NetworkStateChangedCallback implements NetworkStateReceiver.IStateChangedCallback
{
	
	private static final String TAG = "NetworkStateChangedCallback";

	private String mGameObjectName;
	
	private String mMethodName;

    public NetworkStateChangedCallback(String gameObjectName, String methodName)
    {
        mGameObjectName = gameObjectName;
        mMethodName = methodName;
    }

	public String GetGameObjectName(){ return mGameObjectName; }
	
	public String GetMethodName(){ return mMethodName; }
	
	@Override
	public void OnNotify()
	{
		// A null or empty target name makes the notification a no-op instead of a message to an
		// unnamed object.
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
				return;
			}
		if (mMethodName == null || mMethodName.isEmpty()) {
			return;
		}
			
        if (Utile.isDebug())
        {
			Utile.LogWarn(TAG, "OnNotify, gameObjectName: " + mGameObjectName + ", methodName: " + mMethodName);
		}
			
		UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, "");
	}
}
