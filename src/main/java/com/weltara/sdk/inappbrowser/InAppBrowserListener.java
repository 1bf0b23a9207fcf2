package com.weltara.sdk.inappbrowser;

/**
 * Interface that InAppBrowser uses to report browser events.
 */
public interface InAppBrowserListener
{
    /**
     * Method names must match the event names sent through EventListener.sendEvent.
     */
    void OnBrowserStartedLoading(String a_Url);
	void OnBrowserFinishedLoading(String a_Url);
	void OnBrowserJSCallback(String a_Url);
	void OnBrowserClosed(String a_Url);
	void OnAndroidBackButtonPressed(String a_Url);
}
