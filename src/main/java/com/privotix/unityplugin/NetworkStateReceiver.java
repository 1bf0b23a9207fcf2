/*
 * Broadcast receiver that, on each broadcast, recomputes which kinds of connected network exist
 * (Wi-Fi, mobile, VPN) into static flags and then notifies the registered listeners. The flags and
 * the listener list are static, so all receiver instances and the static query methods share one
 * state. Listeners are added and removed through static methods and are called in registration
 * order.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.weltara.sdk.Utile;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {

    private final static String TAG = "NetworkStateReceiver";
    private static boolean mIsWIFIConnected = false;
    private static boolean mIsMobileConnected = false;
    private static boolean mIsVPNConnected = false;

    public NetworkStateReceiver() {

    }

    /**
     * Holds no nulls and no duplicates by equals, since AddListener rejects both.
     */
    private static List<IStateChangedCallback> mNetWorkStateChangedCallbackList = new ArrayList<IStateChangedCallback>();

    
    public static boolean isWIFIConnected()
    {
        return mIsWIFIConnected;
    }
    public static boolean isMobileConnected()
    {
        return  mIsMobileConnected;
    }

	public static boolean isVPNConnected()
	{
		return mIsVPNConnected;
	}
    public static void AddListener(IStateChangedCallback callback) {
        if (callback == null)
        {
            return;
        }

        if (!mNetWorkStateChangedCallbackList.contains(callback))
        {
            mNetWorkStateChangedCallbackList.add(callback);
        }
    }

    public static void RemoveListener(IStateChangedCallback callback) {
        if(callback == null)
        {
            return;
        }
        if(mNetWorkStateChangedCallbackList.contains(callback))
        {
            mNetWorkStateChangedCallbackList.remove(callback);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // All flags are cleared first so a network that has gone away stops being reported. If an
        // exception is thrown later, the flags keep whatever the loop had set and no listener is
        // told.
        mIsWIFIConnected = false;
        mIsMobileConnected = false;
		mIsVPNConnected = false;
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            //获取所有网络连接的信息
            Network[] networks = connectivityManager.getAllNetworks();
			
            //通过循环将网络信息逐个取出来
            for (int i = 0; i < networks.length; i++)
            {
                //获取ConnectivityManager对象对应的NetworkInfo对象
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networks[i]);
				
                // Flags are independent: with Wi-Fi and a VPN both connected, the loop sets both
                // mIsWIFIConnected and mIsVPNConnected. Connected networks of any other type set
                // nothing.
                if (networkInfo != null && networkInfo.isConnected())
                {
                    int type = networkInfo.getType();
                    String strNetworkInfo = networkInfo.toString();
                    if (type == ConnectivityManager.TYPE_WIFI)
                    {
                        mIsWIFIConnected = true;
                        if (Utile.isDebug())
                        {
                            Utile.LogWarn(TAG, "onReceive, WIFI: "+ strNetworkInfo + " is connected");
                        }

                    }
                    else if (type == ConnectivityManager.TYPE_MOBILE)
                    {
                        mIsMobileConnected = true;
                        if (Utile.isDebug())
                        {
                            Utile.LogWarn(TAG, "onReceive, Mobile: "+ strNetworkInfo + " is connected");
                        }
                    }
					else if (type == ConnectivityManager.TYPE_VPN)
					{
						mIsVPNConnected = true;
						if (Utile.isDebug())
						{
							Utile.LogWarn(TAG, "onReceive, VPN: "+ strNetworkInfo + " is connected");
						}
					}
                    
                } 
            }

            OnStateChanged();
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Callbacks run one after another on the thread that delivered the broadcast. An exception
     * from one escapes to the catch in onReceive and skips the remaining callbacks.
     */
    private  void OnStateChanged()
    {
        for(int i = 0; i < mNetWorkStateChangedCallbackList.size(); i++)
        {
            IStateChangedCallback callback = mNetWorkStateChangedCallbackList.get(i);
            if(callback != null)
            {
                callback.OnNotify();
            }
        }
    }
    /**
     * The method carries no data, so an implementation reads the new state through the static
     * query methods.
     */
    public interface IStateChangedCallback
    {
        void OnNotify();
    }
}
