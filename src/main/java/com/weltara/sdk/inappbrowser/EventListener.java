package com.weltara.sdk.inappbrowser;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;

public class EventListener
{
    public static InAppBrowserListener inAppBrowserListener;
	//Internal listener is used for closing the Portrait Activity.
	public static InAppBrowserListener internalListener;

    /**
     * Posts a browser event to the main thread.
	 * @param methodName a string containing the receiver method's name
	 * @param param a string containing the parameter value
     */
    public static void sendEvent(final String methodName, final String param)
	{
		// Posting to the main looper means listeners and UnitySendMessage always run on the UI
		// thread, whatever thread calls sendEvent.
		new Handler(Looper.getMainLooper()).post(
		new Runnable(){
				@Override
				public void run()
				{
					sendEventMainThread(methodName, param);
				}
		});
	}

	private static void sendEventMainThread(final String methodName, final String param)
	{
		// With no external listener, events go to the Unity object "InAppBrowserBridge"; the
		// internalListener is notified either way.
		if(inAppBrowserListener == null)
		{
			UnityPlayer.UnitySendMessage("InAppBrowserBridge", methodName, param);
		}
		if(inAppBrowserListener != null)
		{
			notify(inAppBrowserListener, methodName, param);
		}
		if(internalListener != null)
		{
			notify(internalListener, methodName, param);
		}
	}

	// Invokes the listener method named by the event via reflection.
	private static void notify(InAppBrowserListener listener, String methodName, String param)
	{
		try
		{
			// methodName must name a public method taking one String, e.g. "OnBrowserClosed";
			// otherwise the exception is printed and the event is dropped.
			listener.getClass().getMethod(methodName, String.class).invoke(listener, param);
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch(IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
}
