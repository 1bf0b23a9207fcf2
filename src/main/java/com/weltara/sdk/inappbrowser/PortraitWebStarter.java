/*
 * Opens the in-app browser from a short-lived host activity and closes that host when the browser
 * reports it was closed or the back button was pressed. Open stores the caller's listener in
 * EventListener and, on the UI thread, starts this activity with the URL and display options as
 * extras. onCreate registers the host and its own listener as EventListener's internal listener,
 * then passes control to the browser helper. Close and back events finish the host and clear every
 * static reference.
 */
package com.weltara.sdk.inappbrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import inappbrowser.kokosoft.com.DisplayOptions;
import inappbrowser.kokosoft.com.Helper;

/**
 * Proxy activity that opens the InAppBrowser and finishes itself when the browser
 * is closed or the back button is pressed.
 */
public class PortraitWebStarter extends FragmentActivity
{
    private static final String EXTRA_URL = "extra_url";
    private static final String EXTRA_OPTIONS = "extra_options";
    private static final String TAG = "PortraitWebActivity";
    /**
     * Set in onCreate and cleared by close or cleanup; close finishes whichever activity it holds.
     */
    public static Activity activity;
    private static InAppBrowserListener inAppBrowserListener;


    /**
     * EventListener notifies the external listener before this one, so the caller still receives
     * the close or back event before cleanup clears its reference.
     */
    private InAppBrowserListener listener = new InAppBrowserListener()
    {
        @Override
        public void OnBrowserStartedLoading(String a_Url)
        {
        }

        @Override
        public void OnBrowserFinishedLoading(String a_Url)
        {
        }

        @Override
        public void OnBrowserJSCallback(String a_Url)
        {
        }

        @Override
        public void OnBrowserClosed(String a_Url)
        {
            close();
            cleanup();
        }

        @Override
        public void OnAndroidBackButtonPressed(String a_Url)
        {
            close();
            cleanup();
        }
    };

    /**
     * @param context Activity used to start the browser
     * @param url url
     * @param options options regarding the browser
     * @param a_Listener Interface that InAppBrowser uses to report browser events.
     */
    public static void Open(final Activity context, final String url, final DisplayOptions options, InAppBrowserListener a_Listener)
    {
		// Stored before the activity starts, so events raised during loading already reach the
		// caller; with a null listener, events go to the Unity bridge object instead.
		EventListener.inAppBrowserListener = a_Listener;
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(context, PortraitWebStarter.class);
                intent.putExtra(EXTRA_URL, url);
                intent.putExtra(EXTRA_OPTIONS, options);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Returns early when no host is registered, so a second close or back event only repeats the
     * cleanup.
     */
    private static void close()
    {
        if(activity == null)
        {
            return;
        }
        activity.finish();
        activity = null;
    }

    /**
     * Cleanup the references
     */
    public static void cleanup()
    {
        activity = null;
        inAppBrowserListener = null;
        EventListener.internalListener = null;
        EventListener.inAppBrowserListener = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        setContentView(layout);

        activity = this;
        EventListener.internalListener = listener;

        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        // Read back as a Parcelable, matching how Open packed it into the intent.
        DisplayOptions options = intent.getParcelableExtra(EXTRA_OPTIONS);

        Helper.OpenInAppBrowser(this, url, options);
    }
}
