/*
 * Receives taps on pushed notifications and passes the tap broadcast's extras, such as
 * msdk_task_id, to MSDKManager.PerformIntent.
 */
package com.cynorix.msdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynorix.msdk.MSDKManager;

public class NotificationClickReceiver extends BroadcastReceiver {
	private static String TAG = "MSDK_PUSH>>>NotificationClickReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		MSDKManager.getInstance().PerformIntent(intent.getExtras());
	}
}
