/*
 * One process-wide callback manager is created when the class loads, and onActivityResult forwards
 * each result to it unchanged.
 */
package com.weltara.unityplugin;

import android.content.Intent;

import com.facebook.CallbackManager;

/**
 * The plug-in's bridge to the Facebook SDK. MobaGameUnityActivity hands it every activity result;
 * its callback manager passes Facebook's own to the SDK's handlers for requests started without a
 * callback manager of their own (the SDK's static callbacks) and ignores the rest.
 */
public class FacebookManager {
    /**
     * Static, so every forwarded result reaches this same manager.
     */
    private static final CallbackManager mCallbackManager = CallbackManager.Factory.create();

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
