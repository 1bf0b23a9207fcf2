/*
 * Callback contract from an analytics channel to its owner. Each method names the channel's
 * AnalyticsType, so one listener can serve several channels. The payload arrives as a JSON string,
 * not a parsed object.
 */
package com.cynorix.msdk.analytics.base;

/**
 * Results a channel reports back: session, event and attribution, each with the channel's type
 * and its data as a JSON string.
 */
public interface IAnalyticsListener {
    public void onSessionTrackingSucceeded(AnalyticsType analyticsType, String json);

    public void onSessionTrackingFailed(AnalyticsType analyticsType, String json);

    public void onEventTrackingSucceeded(AnalyticsType analyticsType, String json);

    public void onEventTrackingFailed(AnalyticsType analyticsType, String json);

    public void onAttributionChanged(AnalyticsType analyticsType, String json);
}
