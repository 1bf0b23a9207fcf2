/*
 * Drives WebViewManager and WebViewActivity from start to finish. An open request for a host
 * outside the allowed list starts nothing, while an allowed host starts WebViewActivity from the
 * default activity. The page's NativeBridge then answers messages sent from another thread. A
 * second case checks which orientation the activity asks for when the device is in landscape.
 */
package com.cynorix.msdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorix.msdk.account.MSDKAccountManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.util.BaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /**
     * The web view opens only on a white-listed host; its page asks the bridge for the account id
     * and for a new title from the JavaScript thread, and both are answered on the UI thread.
     */
    @Test
    public void opensWhiteListedPagesAndAnswersTheBridge() throws Exception {
        AppConfigManager.getMSDKAppConfig();
        // The bridge's getAccountId answer, 200300400, comes from the account synced here.
        MSDKAccountManager.getInstance().syncAccount("200300400", "web-token");
        // The game's activity, as MSDKManager.init hands it over.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // openWebView starts its activity from this default activity, which is why the started
        // intent is read from the game's shadow.
        BaseUtil.setDefaultActivity(game);

        WebViewManager.getInstance().openWebView("http://elsewhere.example/help", 1, "Help", true);
        assertNull(shadowOf(game).getNextStartedActivity());
        WebViewManager.getInstance().openWebView("http://127.0.0.1:18765/help", 1, "Help", true);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        // In the content root, child 0 is the title bar, whose child 2 holds the title text, and
        // child 1 is the WebView.
        LinearLayout content = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) content.getChildAt(1);
        assertEquals("http://127.0.0.1:18765/help", web.getUrl());
        // The page reaches native code only through the interface registered under the name
        // NativeBridge.
        NativeBridge bridge = (NativeBridge) shadowOf(web).getJavascriptInterface("NativeBridge");

        // The messages come from a thread other than the main one, as a page's JavaScript calls
        // would. Each answer must therefore be posted to the main looper, and idling it below runs
        // them.
        Thread js = new Thread(() -> {
            bridge.postMessage("{\"callbackId\":\"cb-1\",\"action\":\"getAccountId\"}");
            bridge.postMessage("{\"callbackId\":\"cb-2\",\"action\":\"setWebviewTitle\",\"data\":{\"title\":\"News\"}}");
        });
        js.start();
        js.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The answer for cb-1 is evaluated as a call keyed by the callback id, with the account id
        // as its argument. If the check fails, the message shows the whole script.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(),
                shadowOf(web).getLastEvaluatedJavascript().contains("['cb-1']('200300400')"));
        TextView title = (TextView) ((LinearLayout) content.getChildAt(0)).getChildAt(2);
        assertEquals("News", title.getText().toString());
    }

    /** In landscape the web view asks for landscape (not for the orientation setting's value 2). */
    @Test
    @Config(qualifiers = "land")
    public void keepsLandscapeInLandscape() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://127.0.0.1:18765/help");
        // The intent carries only the url and no orientation, so the requested orientation comes
        // from the land qualifier.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
