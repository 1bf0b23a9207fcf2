/*
 * Integer codes for the WebView's display style and orientation; WebViewActivity compares the
 * style with the half-screen value to size its window.
 */
package com.cynorix.msdk.webview;

public class WebViewConstant {

    /**
     * webview全屏模式
     */
    public static final int WEBVIEW_STYLE_FULL_SCREEN = 0;
    /**
     * webview半屏模式，显示左右有空隙
     */
    public static final int WEBVIEW_STYLE_HALF_SCREEN = 1;

    /**
     * webview竖屏
     */
    public static final int WEBVIEW_ORIENTATION_VERTICAL = 0;

    /**
     * webview横屏
     */
    public static final int WEBVIEW_ORIENTATION_HORIZONTAL = 1;


}
