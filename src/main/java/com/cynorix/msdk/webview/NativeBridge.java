/*
 * Receives JSON messages that page scripts send through the WebView's JavaScript interface. It
 * carries out navigation, title and top-bar commands on the hosting WebViewActivity. Replies go
 * back by evaluating window.NativeReceive[callbackId](...) in the page on the UI thread. The last
 * message's callbackId and action are kept in fields shared across calls.
 */
package com.cynorix.msdk.webview;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cynorix.msdk.account.MSDKAccountManager;
import com.cynorix.msdk.core.config.AppConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class NativeBridge {

    private WebViewActivity context;
    private WebView webView;
    /**
     * Overwritten by every message. Reply methods copy it to a local before posting, so a newer
     * message cannot redirect an earlier reply.
     */
    String callbackID = "";

    String action = "";


    public NativeBridge(WebViewActivity context, WebView mWebView) {
        this.context = context;
        this.webView = mWebView;
    }

    /**
     * Runs on a WebView background thread, so UI work is posted with runOnUiThread. A message
     * looks like {"callbackId":"7","action":"setWebviewTitle","data":{"title":"Help"}}. A missing
     * callbackId or action stops parsing, and unknown actions are ignored.
     */
    @JavascriptInterface
    public void postMessage(String data) {

        //解析数据
        try {
            JSONObject jsonObject = new JSONObject(data);
            callbackID = jsonObject.getString("callbackId");
            action = jsonObject.getString("action");
            if (action.equals("getWebviewInfo")) {
                getWebviewInfo();
            } else if (action.equals("closeWebview")) {
                context.finish();
            } else if (action.equals("setWebviewTitle")) {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                String title = dataObject.getString("title");
                context.runOnUiThread(() -> context.setTitleBar(title));
            } else if (action.equals("hideWebviewNav")) {
                hideTabBar(true);
            } else if (action.equals("showWebviewNav")) {
                hideTabBar(false);
            } else if (action.equals("backWebview")) {
                context.runOnUiThread(() -> {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        context.finish();
                    }
                });
            } else if (action.equals("refreshWebview")) {
                context.runOnUiThread(() -> {
                    webView.reload();
                });
            } else if (action.equals("getAccountId")) {
                getAccountInfo();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // After a parse failure this logs the action kept from the previous message.
        Log.i("webViewJS", "postMessage: " + action);
    }


    public void hideTabBar(boolean isHide) {
        context.hideTapBar(isHide);
    }

    public void getWebviewInfo() {

        if (webView != null) {
            String data = context.getWebViewContent();
            String id = callbackID;
            context.runOnUiThread(() -> {
                // JSONObject.quote turns the JSON text into a JavaScript string literal, so with
                // id 7 the page runs window.NativeReceive['7']("{...}").
                webView.evaluateJavascript("javascript:window.NativeReceive['" + id + "'](" + JSONObject.quote(data) + ")", s -> {
                    //此处为 js 返回的结果
                    Log.i("webViewJS", "postMessage:  receive" + s);
                });
            });
        }

    }

    private void getAccountInfo() {
        if (webView != null) {
            String data = MSDKAccountManager.getInstance().getAccountID();
            String id = callbackID;
            context.runOnUiThread(() -> {
                // getUrl must be read on the UI thread, so the page check happens inside the
                // posted task. Pages outside the allowed hosts get no reply at all.
                if (!isPageAllowed(webView.getUrl())) {
                    Log.w("webViewJS", "getAccountId: page not in white list");
                    return;
                }
                webView.evaluateJavascript("javascript:window.NativeReceive['" + id + "'](" + "'" + data + "'" + ")", s -> {
                    //此处为 js 返回的结果
                    Log.i("webViewJS", "postMessage:  receive" + s);
                });
            });
        }
    }

    /**
     * Allows every page when webview_switch is 0. Otherwise a null URL, a null or empty domain
     * list, or a host with no match is refused. Entries may be bare domains or full URLs, compared
     * without case and with a leading dot removed, so ".Example.com" allows example.com and
     * pay.example.com but not badexample.com.
     */
    private boolean isPageAllowed(String pageUrl) {
        if (AppConfigManager.webview_switch == 0) {
            return true;
        }
        if (pageUrl == null || AppConfigManager.config_webview_white_domains == null) {
            return false;
        }
        String host = Uri.parse(pageUrl).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String domain : AppConfigManager.config_webview_white_domains) {
            if (domain == null) {
                continue;
            }
            String entry = domain.contains("://") ? Uri.parse(domain).getHost() : domain;
            if (entry == null) {
                continue;
            }
            entry = entry.trim().toLowerCase(Locale.ROOT);
            if (entry.startsWith(".")) {
                entry = entry.substring(1);
            }
            if (!entry.isEmpty() && (host.equals(entry) || host.endsWith("." + entry))) {
                return true;
            }
        }
        return false;
    }

}
