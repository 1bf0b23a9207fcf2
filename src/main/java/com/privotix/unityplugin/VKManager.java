/*
 * Answers every activity-result hook with false, reading neither the request code, the result code
 * nor the intent.
 */
package com.privotix.unityplugin;

import android.content.Intent;

/**
 * VK login of the plug-in's social module. The VK SDK is not part of this build and nothing in this
 * tree starts its login, so no activity result is VK's: false tells MobaGameUnityActivity to go on
 * with its other handlers.
 */
public class VKManager {
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
