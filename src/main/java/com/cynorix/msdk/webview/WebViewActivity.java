/*
 * Hosts a page in a WebView under a custom top bar with back, title, refresh and close controls.
 * The window is either full-screen or a centered half-screen window. onCreate reads url, style,
 * title and titleBarVisible from the launching Intent, builds the view tree in code, then loads
 * the URL. A NativeBridge registered on the WebView calls back into hideTapBar, setTitleBar and
 * getWebViewContent. titleStr and titleBarVisible are the state those calls share with the
 * page-finished handler.
 */
package com.cynorix.msdk.webview;

import static com.cynorix.msdk.webview.WebViewConstant.WEBVIEW_STYLE_HALF_SCREEN;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {

    private static final String TAG = "WebViewActivity";
    private LinearLayout content;
    private WebView mWebView;
    private TextView mTitle;
    private String url;
    private int style;
    private int orientation;
    private String titleStr;
    private LinearLayout topBar;

    /**
     * Mirrors the top bar's visibility so getWebViewContent can report it as navVisible.
     */
    private boolean titleBarVisible;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before any view is created so the theme applies to the generated layout.
        setTheme(R.style.WebViewTheme);
        Intent mIntent = getIntent();
        // The orientation at launch is captured and later locked, so the window does not rotate
        // while open.
        orientation = getResources().getConfiguration().orientation;
        // A missing style extra falls back to half-screen; titleBarVisible defaults to true.
        style = mIntent.getIntExtra("style", WEBVIEW_STYLE_HALF_SCREEN);
        url = mIntent.getStringExtra("url");
        titleStr = mIntent.getStringExtra("title");
        titleBarVisible = mIntent.getBooleanExtra("titleBarVisible",true);
        setContentView(generateLayout());
        super.onCreate(savedInstanceState);
        // loadWeb needs mWebView, which exists only once generateLayout has run.
        loadWeb(url);
    }

    /**
     * Builds a vertical column with the top bar above a WebView weighted to fill the rest. The bar
     * holds a back icon, a 40dp gap, a weighted title, a refresh icon, a 24dp gap and a close
     * icon.
     */
    private LinearLayout generateLayout() {
        Display dis = getWindowManager().getDefaultDisplay();
        setRequestedOrientation(orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Half-screen shrinks the window around the center. Portrait uses 65% of display
            // height and 90% of width, so a 1080x2400 display gives 972x1560; landscape swaps the
            // ratios. Other styles leave the window size alone.
            if (style == WEBVIEW_STYLE_HALF_SCREEN) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.height = (int) (dis.getHeight() * 0.65);
                attributes.width = (int) (dis.getWidth() * 0.9);
                getWindow().setGravity(Gravity.CENTER);
            }
        } else {
            if (style == WEBVIEW_STYLE_HALF_SCREEN) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.height = (int) (dis.getHeight() * 0.9);
                attributes.width = (int) (dis.getWidth() * 0.65);
                getWindow().setGravity(Gravity.CENTER);
            }
        }

        content = new LinearLayout(this);
        content.setBackgroundResource(R.drawable.webviewbg);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        content.setBackgroundColor(Color.rgb(255, 255, 255));
        topBar = new LinearLayout(this);
        topBar.setPadding(dpToPx(9), dpToPx(0), dpToPx(9), dpToPx(0));
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, dpToPx(54));
        topBar.setLayoutParams(new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, dpToPx(54)));
        topBar.setGravity(10);
        ImageView back = new ImageView(this);
        LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16));
        linearLayout.gravity = Gravity.CENTER_VERTICAL;
        topBar.addView(back, linearLayout);

        back.setImageDrawable(getResources().getDrawable(R.drawable.back));
        back.setOnClickListener(v -> {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        });
        View backSpacer = new View(this);
        LinearLayout.LayoutParams backSpacerParams = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40));
        topBar.addView(backSpacer, backSpacerParams);
        mTitle = new TextView(this);
        // Weight 1 gives the title the space left over by the icons and gaps, keeping those at the
        // edges.
        LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, 1);
        titleTextParams.gravity = Gravity.CENTER;
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextColor(Color.parseColor("#000000"));
        mTitle.setTextSize(14);
        mTitle.setMaxLines(1);
        Typeface typeface = Typeface.create("sans-serif", Typeface.BOLD);
        mTitle.setTypeface(typeface);
        topBar.addView(mTitle, titleTextParams);
        ImageView refresh = new ImageView(this);
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16));
        refreshParams.gravity = Gravity.CENTER_VERTICAL;
        topBar.addView(refresh, refreshParams);

        refresh.setImageDrawable(getResources().getDrawable(R.drawable.reflash));
        refresh.setOnClickListener(v -> {
            mWebView.reload();
        });

        View refreshSpacer = new View(this);
        LinearLayout.LayoutParams refreshSpacerParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        topBar.addView(refreshSpacer, refreshSpacerParams);
        ImageView close = new ImageView(this);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16));
        closeParams.gravity = Gravity.CENTER_VERTICAL;
        topBar.addView(close, closeParams);

        close.setImageDrawable(getResources().getDrawable(R.drawable.close));
        close.setOnClickListener(v -> {
            finish();
        });
        mWebView = new WebView(this);
        // JavaScript must stay enabled for the page to reach the NativeBridge interface; DOM
        // storage lets pages use localStorage.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setVerticalScrollBarEnabled(false);
        content.addView(topBar);
        if (titleBarVisible){
            topBar.setVisibility(View.VISIBLE);
        }else {
            topBar.setVisibility(View.GONE);
        }
        // Weight 1 makes the WebView fill all height below the top bar, whether the bar is visible
        // or gone.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 1);
        content.addView(mWebView, params);
        mWebView.setWebViewClient(new CustomWebChromeClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        // Exposed to scripts as window.NativeBridge, so a page calls
        // NativeBridge.postMessage(jsonString).
        mWebView.addJavascriptInterface(new NativeBridge(this, mWebView), "NativeBridge");
        return content;
    }

    /**
     * Scales by display density and rounds to the nearest pixel: at density 2.75, 54dp becomes
     * 148.5 and rounds to 149px.
     */
    public int dpToPx(int DP) {
        float a1 = getResources().getDisplayMetrics().density;
        return Math.round(DP * a1);
    }

    /**
     * Back steps through WebView history first and leaves the Activity only when there is none,
     * matching the top-bar back icon.
     */
    @Override
    public void onBackPressed() {

        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }

    }

    public void loadWeb(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Called from the bridge thread, so the change is posted to the content view to run on the UI
     * thread. It does nothing before the top bar exists.
     */
    public void hideTapBar(boolean isHide) {
        if (topBar != null) {
            content.post(() -> {
                titleBarVisible = !isHide;
                if (isHide) {
                    topBar.setVisibility(View.GONE);
                } else {
                    topBar.setVisibility(View.VISIBLE);
                }
                getWindow().getDecorView().invalidate();
            });
        }
    }

    /**
     * Null or empty titles are ignored. A stored title also outranks the page's own title when
     * later pages finish loading.
     */
    public void setTitleBar(String title) {
        if (mTitle != null && !TextUtils.isEmpty(title)) {
            titleStr = title;
            mTitle.setText(title);
        }
    }

    /**
     * Produces {"title":...,"navVisible":...} for the bridge; org.json drops the title key when
     * titleStr is null.
     */
    public String getWebViewContent() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", titleStr);
            jsonObject.put("navVisible", titleBarVisible);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * Installed as the WebViewClient; keeps the bar title in sync and keeps link navigation inside
     * this WebView.
     */
    private class CustomWebChromeClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            String title = webView.getTitle();
            if (mTitle != null) {
                // A title from the Intent or the bridge wins; the document title is used only when
                // none was set.
                if (!TextUtils.isEmpty(titleStr)){
                    mTitle.setText(titleStr);
                }else {
                    mTitle.setText(title);
                }

            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every navigation is loaded in this same WebView, and returning true stops the system
            // from handling it, so links are not handed to another app.
            webView.loadUrl(url);
            return true;
        }


    }

}
