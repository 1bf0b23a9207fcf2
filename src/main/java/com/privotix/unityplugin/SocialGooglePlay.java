/*
 * Receives every activity result meant for Google Play sign-in and drops it, since its only hook
 * has an empty body and returns nothing.
 */
package com.privotix.unityplugin;

import android.content.Intent;

/**
 * Google Play sign-in of the plug-in's social module. MobaGameUnityActivity hands it every activity
 * result, but nothing in this tree starts its sign-in (the SDK's own Google login runs through
 * MSDKAccountManager), so no result is its own and it leaves them all alone.
 */
public class SocialGooglePlay {
    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
