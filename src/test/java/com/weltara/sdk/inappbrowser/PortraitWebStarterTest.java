/*
 * Tests how PortraitWebStarter opens the in-app browser. Open starts the proxy activity, which the
 * test builds from that intent, and the browser appears as the latest dialog. Browser events go to
 * the listener passed to Open while one is registered; with none, or after cleanup, they go to
 * Unity as messages to "InAppBrowserBridge", which the unity helper reads back. tearDown calls
 * cleanup so the static activity and listener don't carry over into the next test.
 */
package com.weltara.sdk.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import inappbrowser.kokosoft.com.DisplayOptions;

/** The in-app browser as the game opens it: a portrait proxy activity over the kokosoft browser. */
@RunWith(RobolectricTestRunner.class)
public class PortraitWebStarterTest {

    private static final String URL = "https://news.example/today";
    private final List<String> heard = new ArrayList<>();
    /** The game's listener (public methods, found by name). */
    public class GameListener implements InAppBrowserListener {
        public void OnBrowserStartedLoading(String url) { heard.add("started " + url); }
        public void OnBrowserFinishedLoading(String url) { heard.add("finished " + url); }
        public void OnBrowserJSCallback(String url) { heard.add("js " + url); }
        public void OnBrowserClosed(String url) { heard.add("closed " + url); }
        public void OnAndroidBackButtonPressed(String url) { heard.add("back " + url); }
    }

    private Activity game;
    private PortraitWebStarter proxy;
    private Dialog browser;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityPlayer's recorded messages are static and accumulate, so they are cleared for
        // unity() to see only this test's messages.
        UnityPlayer.clearMessages();
    }

    @After
    public void tearDown() {
        PortraitWebStarter.cleanup();
    }

    /** Opens the browser as the game does and starts the proxy activity it asked for. */
    private void open(InAppBrowserListener listener) {
        PortraitWebStarter.Open(game, URL, new DisplayOptions(), listener);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PortraitWebStarter.class.getName(), started.getComponent().getClassName());
        // The proxy is built from the started intent so it reads the URL and options from it;
        // setup runs onCreate, which shows the browser dialog.
        proxy = Robolectric.buildActivity(PortraitWebStarter.class, started).setup().get();
        browser = ShadowDialog.getLatestDialog();
    }

    /** The page finishing loading, as the web engine reports it to the browser. */
    private void pageLoaded() {
        // The WebView is the first child of the dialog's content view.
        WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // Calling the client directly plays the page finishing; idling runs the callbacks it
        // posts.
        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> unity() {
        List<String> sent = new ArrayList<>();
        // Each message is joined as "object method payload".
        for (String[] m : UnityPlayer.getMessages()) sent.add(String.join(" ", m));
        return sent;
    }

    @Test
    public void openWithAListenerReportsToIt() {
        open(new GameListener());
        // While open, the static activity points at the running proxy.
        assertSame(proxy, PortraitWebStarter.activity);
        pageLoaded();
        assertEquals(Arrays.asList("finished " + URL), heard);
        assertTrue(unity().isEmpty());
    }

    @Test
    public void openWithoutAListenerReportsToUnityAndClosingFinishesTheProxy() {
        open(null);
        pageLoaded();
        browser.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // With no listener, both the finished and the closed events go to Unity, in that order.
        assertEquals(Arrays.asList("InAppBrowserBridge OnBrowserFinishedLoading " + URL,
                "InAppBrowserBridge OnBrowserClosed " + URL), unity());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void closingTheBrowserFinishesTheProxy() {
        open(new GameListener());
        browser.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("closed " + URL), heard);
        assertTrue(proxy.isFinishing());
        assertNull(PortraitWebStarter.activity);
        // Closing clears both the static activity and the registered listener.
        assertNull(EventListener.inAppBrowserListener);
    }

    @Test
    public void backFinishesTheProxyAndTheCloseThenGoesToUnity() {
        open(new GameListener());
        // The back key's up event is what the browser reacts to.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("back " + URL), heard);
        assertTrue(proxy.isFinishing());
        // The back press reaches the listener, but the close that follows comes after the listener
        // is gone, so it goes to Unity.
        assertEquals(Arrays.asList("InAppBrowserBridge OnBrowserClosed " + URL), unity());
    }

    @Test
    public void cleanupSendsLaterEventsToUnity() {
        open(new GameListener());
        PortraitWebStarter.cleanup();
        pageLoaded();
        assertTrue(heard.isEmpty());
        assertEquals(Arrays.asList("InAppBrowserBridge OnBrowserFinishedLoading " + URL), unity());
        // cleanup only redirects the events; it does not finish the proxy.
        assertFalse(proxy.isFinishing());
    }
}
