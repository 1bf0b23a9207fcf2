package com.privotix.unityplugin;

import android.content.Intent;

/**
 * Receives the results MobaGameUnityActivity gets (see AddGameActivityEventListener).
 */
public interface GameActivityEventListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
