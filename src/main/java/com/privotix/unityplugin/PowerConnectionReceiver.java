/*
 * A thin broadcast receiver that does no work of its own. It passes every context and intent
 * straight to AndroidUtile.OnReceiveBatteryInfo, on the thread that delivers the broadcast.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by AndroidUtile.OnRegiesterBatteryInfoReceiver for ACTION_BATTERY_CHANGED; each
 * battery intent goes to AndroidUtile, which tells Unity.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidUtile.OnReceiveBatteryInfo(context, intent);
    }
}
