/*
 * Checks on a background thread whether the host named in a URL or address string can be reached,
 * then reports the outcome. check resolves the host and calls InetAddress.isReachable with half
 * the timeout. If that fails, it tries an HTTP request to the full address and counts status 200
 * as reachable. OnCheckResult passes only the reachability flag to a Java callback if one is set,
 * then clears it. Otherwise it sends a JSON string to a Unity GameObject method. The callback and
 * GameObject names are read on the worker thread, so set them before calling check.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.weltara.sdk.Utile;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InetAddressChecker 
{
	private static final String TAG = "InetAddressChecker";

	public interface InetAddressCheckerCallback
	{
		void onNotify(boolean isReachable);
	}
	
	private Context mContext;
	private String mAddress;
	private int mTimeout;
	
	/**
	 * Written by the worker thread; it keeps the last resolved address, whose host fields go into
	 * the result map.
	 */
	private InetAddress mInetAddress = null;
	
	/**
	 * Non-null while a check runs; check ignores calls until the worker resets it.
	 */
	private Thread mThread = null;
	
	private String mGameObjectName = "";
	private String mGameObjectMethodName = "";

	private InetAddressCheckerCallback mInetAddressCheckerCallback = null;
	
	/**
	 * The timeout is in milliseconds and capped at 4500. Each probe gets half; for example, 10000
	 * is capped to 4500, giving 2250 ms per step.
	 */
	public InetAddressChecker(Context context, String address, int timeout)
	{
		mContext = context;
		mAddress = address;
		mTimeout = timeout;
		if (mTimeout > 4500) mTimeout = 4500;
	}
	
	public void SetUnityGameObjectName(String gameobjectname)
	{
		mGameObjectName = gameobjectname;
	}
	public void SetUnityGameObjectMethodName(String methodname)
	{
		mGameObjectMethodName = methodname;
	}
	/**
	 * Null is ignored, so this cannot clear a callback that is already set.
	 */
	public void SetJavaCallback(InetAddressCheckerCallback Callback)
	{
		if (Callback != null)
		{
			mInetAddressCheckerCallback = Callback;
		}
	}
	
	public void check()
	{
		// An empty address, or a check already in progress, returns without any report.
		if (mAddress == null || mAddress.isEmpty()) return;
		if (mThread != null) return;
		
		mThread = new Thread() 
		{
			@Override
			public void run() 
			{
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Throwable e) {
                    if (Utile.isDebug()) Utile.LogWarn(TAG, "check, setThreadPriority Throwable: " + e.toString());
				}
				
				try
				{
					mInetAddress = InetAddress.getByName(mAddress.replace("http://", "").replace("https://", "").split("/")[0].replaceFirst("^(\\[.*\\]|[^:]*):\\d*$", "$1"));

					String label = mInetAddress.getHostName() + "(" + mInetAddress.getHostAddress() + ")";

					// When isReachable reports false, isOnline tries HTTP, with each of its
					// connect and read steps also bounded by half the timeout.
					boolean connected = mInetAddress.isReachable(mTimeout/2);
					if (!connected)
					{
						connected = isOnline();
					}
					
					if (connected)
					{
                        if (Utile.isDebug()) Utile.LogDebug(TAG, "check: " + label + ", Reachable: " + connected);
					}
					else
					{
                        if (Utile.isDebug()) Utile.LogWarn(TAG, "check: " + label + ", Reachable: " + connected);
					}

					// result true only means resolution ran without an exception; reachability is
					// carried separately in connected.
					OnCheckResult(true, "", connected);
				}
				catch (Throwable e)
				{						
                    if (Utile.isDebug()) Utile.LogError(TAG, "check, address: " + mAddress + ", Throwable: " + e.toString());

					// Failures such as an unknown host report result false, the exception text,
					// and not reachable.
					OnCheckResult(false, e.toString(), false);
				}

				// Clearing the field lets the next check call start a new thread.
				mThread = null;
			}
		};

		mThread.setName(TAG);

		mThread.start();
	}
	
	
	/**
	 * Tries HTTP only when an active network reports connected, and requests the full mAddress. It
	 * returns true only on status 200. An address without a scheme throws MalformedURLException,
	 * and that, any other status, or any I/O error gives false.
	 */
	boolean isOnline() 
	{ 
		try
		{		
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo netInfo = cm.getActiveNetworkInfo(); 
			if (netInfo != null && netInfo.isConnected()) 
			{
				try
				{
					URL url = new URL(mAddress);
					
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					
					urlConnection.setConnectTimeout(mTimeout/2);
					urlConnection.setReadTimeout(mTimeout/2);
					urlConnection.connect();
												
					int code = urlConnection.getResponseCode();
					
                    if (Utile.isDebug()) Utile.LogDebug(TAG, "isOnline, address: " + mAddress + ", responseCode: " + code);
					
					if (code == 200)
					{
						urlConnection.disconnect();
						return true;
					}
					else
					{
						urlConnection.disconnect();
					}
				}
				catch (MalformedURLException e1)
				{
                    if (Utile.isDebug()) Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e1.toString());
				}
			    catch (IOException e)
			    {
                    if (Utile.isDebug()) Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
			    }
                catch (Throwable e)
                {
                    if (Utile.isDebug()) Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
                }
			}			
		}
		catch (Throwable e)
		{		
            if (Utile.isDebug()) Utile.LogError(TAG, "isOnline, address: " + mAddress + ", Throwable: " + e.toString());
		}
		
		return false; 
	}
	
	/**
	 * Called on the worker thread, so the callback and UnitySendMessage also run there.
	 */
	void OnCheckResult(boolean result, String errmsg, boolean connected)
	{
		Map<String, String> map=new HashMap<String, String>();
    	
    	if (mInetAddress != null)
    	{
    		try
	    	{
	    		map.put("hostAddress", mInetAddress.getHostAddress());
	    		map.put("hostName", mInetAddress.getHostName());
	    	}
	    	catch (Throwable e)
	    	{		
                if (Utile.isDebug()) Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", ad, Throwable: " + e.toString());
	    	}
    	}
    	
    	// The callback is single-use. After it fires, later checks report to Unity unless
    	// SetJavaCallback is called again.
    	if (mInetAddressCheckerCallback != null)
		{
			mInetAddressCheckerCallback.onNotify(connected);
			mInetAddressCheckerCallback = null;

    		return;
		}
	
    	try
    	{
    		// The JSON then holds string values, for example
    		// {"result":"true","errorMsg":"","isReachable":"false"}, plus hostAddress and hostName
    		// when resolved.
    		map.put("result", result ? "true" : "false");
    		map.put("errorMsg", errmsg);
    		map.put("isReachable", connected ? "true" : "false");
    	}
    	catch (Throwable e)
    	{			
            if (Utile.isDebug()) Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", result, Throwable: " + e.toString());
    	}
    	
    	String msg = "";
    	
    	try
    	{
    		msg = new JSONObject(map).toString();
    	}
    	catch (Throwable e)
    	{			
            if (Utile.isDebug()) Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", json, Throwable: " + e.toString());
    	}
    	
        if (Utile.isDebug()) Utile.LogDebug(TAG, "OnCheckResult, address: " + mAddress + ", msg: " + msg);
		
		// The Unity message is sent only when both the GameObject name and the method name are
		// set.
		if (mGameObjectName != null && !mGameObjectName.isEmpty() && mGameObjectMethodName != null && !mGameObjectMethodName.isEmpty())
			UnityPlayer.UnitySendMessage(mGameObjectName, mGameObjectMethodName, msg);
	}
}
