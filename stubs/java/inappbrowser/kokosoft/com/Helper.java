// Stand-in for the kokosoft in-app browser (inappbrowser.kokosoft.com.Helper), a Unity plug-in
// library that no registry serves. OpenInAppBrowser shows the url in a full-screen web view of its
// own over the activity and reports what happens through com.weltara.sdk.inappbrowser.EventListener:
// OnBrowserStartedLoading and OnBrowserFinishedLoading with each page's url, OnAndroidBackButtonPressed
// when back is pressed with no page to go back to, and OnBrowserClosed when the browser closes.
package inappbrowser.kokosoft.com;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltara.sdk.inappbrowser.EventListener;

public class Helper {
    public static void OpenInAppBrowser(final Activity activity, final String url, DisplayOptions options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WebView webView = new WebView(activity);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                        EventListener.sendEvent("OnBrowserStartedLoading", pageUrl);
                    }

                    @Override
                    public void onPageFinished(WebView view, String pageUrl) {
                        EventListener.sendEvent("OnBrowserFinishedLoading", pageUrl);
                    }
                });

                final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(webView);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                            return false;
                        }
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            EventListener.sendEvent("OnAndroidBackButtonPressed", currentUrl(webView, url));
                            dialog.dismiss();
                        }
                        return true;
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        EventListener.sendEvent("OnBrowserClosed", currentUrl(webView, url));
                        webView.destroy();
                    }
                });
                dialog.show();
                webView.loadUrl(url);
            }
        });
    }

    private static String currentUrl(WebView webView, String openedUrl) {
        String url = webView.getUrl();
        return url == null ? openedUrl : url;
    }
}
