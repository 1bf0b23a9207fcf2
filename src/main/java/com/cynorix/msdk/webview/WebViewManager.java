/*
 * Launches WebViewActivity for a URL after checking its host against the configured domain allow
 * list and reporting a start event. The rules come from AppConfigManager's switch and domain list.
 * A lazily created singleton holds the manager.
 */
package com.cynorix.msdk.webview;

import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.util.BaseUtil;

public class WebViewManager {

	private static final String TAG = "webViewManager";

	public void openWebView(String url,int style,String title, boolean titleBarVisible){
		// checkWhiteList returns true when the URL must be blocked, so a blocked URL only gets a
		// debug log.
		if (checkWhiteList(url)){
			BaseUtil.MSDKLogD(TAG, "webView not in white list, skip to webview" + url);
			return;
		}
		DataReportManager.getInstance().trackEvent("__webview_start__", "");
		Intent mIntent = new Intent(BaseUtil.getContext(), WebViewActivity.class);

        mIntent.putExtra("style", style);
		mIntent.putExtra("url", url);
		mIntent.putExtra("title", title);
		mIntent.putExtra("titleBarVisible",titleBarVisible);
		// NEW_TASK is required when starting an Activity from a context that is not an Activity.
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BaseUtil.getContext().startActivity(mIntent);
	}

	/**
	 * With webview_switch 0 nothing is blocked. Otherwise a null or empty domain list blocks every
	 * URL, and a URL is allowed only when some entry matches its host.
	 */
	private boolean checkWhiteList(String url) {
		if (AppConfigManager.webview_switch == 0){
			return false;
		}
		if (AppConfigManager.config_webview_white_domains == null || AppConfigManager.config_webview_white_domains.size() <= 0){
			return true;
		}
		for (String domain:AppConfigManager.config_webview_white_domains){
			if (hostMatches(url, domain)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Entries may be full URLs or bare domains. Case is ignored and a leading dot is dropped, so
	 * ".example.com" matches example.com and a.example.com but not notexample.com.
	 */
	private static boolean hostMatches(String url, String domain) {
		if (url == null || domain == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		String entry = domain.contains("://") ? Uri.parse(domain).getHost() : domain;
		if (host == null || entry == null) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		entry = entry.trim().toLowerCase(Locale.ROOT);
		if (entry.startsWith(".")) {
			entry = entry.substring(1);
		}
		if (entry.isEmpty()) {
			return false;
		}
		return host.equals(entry) || host.endsWith("." + entry);
	}

	public void init(){

	}

	public void setOrientation(int value){

	}

	public void setWebViewSize(int value){

	}

	public void showTitleBar(boolean isShow){

	}
	private static class SingletonHolder {
		private static WebViewManager INSTANCE = new WebViewManager();
	}

	public static WebViewManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private WebViewManager() {

	}
}
