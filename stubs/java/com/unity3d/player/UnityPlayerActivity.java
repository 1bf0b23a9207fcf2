// Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), which the Unity engine
// supplies in a real build. It hands the command line to the subclass to update, keeps the result
// in the intent's "unity" extra, and shows the UnityPlayer stand-in as its content.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        UnityPlayer.currentActivity = this;
        UnityPlayer unityPlayer = new UnityPlayer(this);
        setContentView(unityPlayer);
        unityPlayer.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Unity's activity destroys its UnityPlayer here; this stub only clears currentActivity.
        if (UnityPlayer.currentActivity == this) {
            UnityPlayer.currentActivity = null;
        }
        super.onDestroy();
    }
}
