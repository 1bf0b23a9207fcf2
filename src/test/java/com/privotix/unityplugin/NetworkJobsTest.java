/*
 * Drives the plug-in's network helpers under Robolectric and checks what each one reports back to
 * the game as a message addressed to a game object and method. Each test starts from an empty
 * message log, calls an AndroidUtile or MobaGameUnityActivity entry point with an object name and
 * a callback name, then reads the matching message through UnityMessages.await and parses or
 * compares it. Tests that change process-wide state, such as the default HTTPS socket factory and
 * host name verifier, the network callback or a running trace, put it back or stop it before they
 * return.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** The network checks the game runs through AndroidUtile and MobaGameUnityActivity. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Messages left by an earlier test would otherwise be matched by UnityMessages.await or
        // found by UnityMessages.of.
        UnityPlayer.clearMessages();
    }

    @Test
    public void loopbackUrlIsReachable() throws Exception {
        // 2000 is passed as the timeout; the answer is JSON, and its fields are read with
        // getString and compared as text, so booleans appear as "true" or "false".
        AndroidUtile.CheckInetAddressReachableAsync(app, "http://localhost/status/ping", 2000, "Net", "OnReach");
        JSONObject answer = new JSONObject(UnityMessages.await("Net", "OnReach"));
        assertEquals("true", answer.getString("result"));
        assertEquals("true", answer.getString("isReachable"));
        // hostName holds the url's host alone, without scheme, path or port.
        assertEquals("localhost", answer.getString("hostName"));
    }

    @Test
    public void unresolvedNameIsNotReachable() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so the lookup fails
        // whatever network the test machine has.
        AndroidUtile.CheckInetAddressReachableAsync(app, "https://no-such-host.invalid/ping", 2000, "Net", "OnReach");
        JSONObject answer = new JSONObject(UnityMessages.await("Net", "OnReach"));
        assertEquals("false", answer.getString("result"));
        assertEquals("false", answer.getString("isReachable"));
        // errorMsg carries the exception's class name among other text, so only containment is
        // checked, not the whole message.
        assertTrue(answer.getString("errorMsg").contains("UnknownHostException"));
    }

    @Test
    public void httpVerifyAnswersTheBody() throws Exception {
        // try-with-resources shuts the server down even when an assertion fails.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("verified"));
            // The options arrive as a JSON string, with the timeout written as a string too.
            AndroidUtile.HttpVerify(app, server.url("/verify").toString(), "{\"connectTimeout\":\"2000\",\"charsetName\":\"UTF-8\"}", "Net", "OnHttp");
            assertEquals("verified\n", UnityMessages.await("Net", "OnHttp"));
            // takeRequest returns what the server recorded, so the method and header checked are
            // those the helper actually sent.
            RecordedRequest request = server.takeRequest();
            assertEquals("GET", request.getMethod());
            assertEquals("application/json", request.getHeader("Content-type"));
        }
    }

    /** The certificate is checked against the host name the game gives, not the url's host. */
    @Test
    public void httpsVerifyChecksTheGivenHostName() throws Exception {
        // The certificate names verify.example only, not the loopback address the server listens
        // on, so the handshake passes only if the given host name is what gets checked.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("verify.example").build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        // This trust set holds just that certificate, so the handshake needs no platform trust
        // store.
        HandshakeCertificates trusted = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
        // The current defaults are saved for the finally block; they are process-wide and would
        // leak into later tests otherwise.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // The device's trust store and Android's own default host name check.
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted.sslSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        try (MockWebServer server = new MockWebServer()) {
            // false: the server answers TLS directly rather than behind a proxy tunnel.
            server.useHttps(serverCerts.sslSocketFactory(), false);
            server.enqueue(new MockResponse().setBody("secure"));
            String url = server.url("/verify").toString();
            AndroidUtile.HttpsVerify(app, url, "verify.example", "", "Net", "OnHttps");
            assertEquals("secure\n", UnityMessages.await("Net", "OnHttps"));
            AndroidUtile.HttpsVerify(app, url, "other.example", "", "Net", "OnWrongHost");
            // A host name the certificate does not cover yields an empty message rather than an
            // error text.
            assertEquals("", UnityMessages.await("Net", "OnWrongHost"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        }
    }

    @Test
    public void networkChangeIsToldAndRead() throws Exception {
        // As MobaGameUnityActivity.onResume registers it.
        app.registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        AndroidUtile.RegisterNetworkStateChangedCallback(app, "Net", "OnNetChanged");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default networks are removed so the connection types come only from the
        // two added below.
        shadowOf(cm).clearAllNetworks();
        // Network 7 is Wi-Fi and network 8 a VPN, both connected; no mobile network is added,
        // which is why IsMobileConnected is expected to be false.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(8), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The change is told with an empty message; the connection state is then read through the
        // Is...Connected queries, not from the message.
        assertEquals("", UnityMessages.await("Net", "OnNetChanged"));
        assertTrue(AndroidUtile.IsWIFIConnected());
        assertTrue(AndroidUtile.IsVPNConnected());
        assertFalse(AndroidUtile.IsMobileConnected());
        // Unregistering keeps the callback from firing in later tests that send the same
        // broadcast.
        AndroidUtile.UnRegisterNetworkStateChangedCallback(app, "Net", "OnNetChanged");
    }

    @Test
    public void traceRouteAnswersItsObjectUntilStopped() throws Exception {
        MobaGameUnityActivity.TraceRt("no-such-host.invalid", 1000, "Trace");
        // An unresolvable host ends the trace at once, so the end message holds only the header
        // line and the unknown-host line.
        assertEquals("traceroute no-such-host.invalid\nunknown host no-such-host.invalid\n", UnityMessages.await("Trace", "OnTracRouteEnd"));

        // A second trace waits for TraceStop.
        MobaGameUnityActivity.TraceRt("no-such-host.invalid", 1000, "Trace2");
        MobaGameUnityActivity.TraceStop(true);
        MobaGameUnityActivity.TraceRt("no-such-host.invalid", 1000, "Trace3");
        UnityMessages.await("Trace3", "OnTracRouteEnd");
        // Trace3 has finished, yet the stopped Trace2 run has sent no end message.
        assertTrue(UnityMessages.of("Trace2", "OnTracRouteEnd").isEmpty());
        // Stops anything still running so it cannot send messages into later tests.
        MobaGameUnityActivity.TraceStop(true);
    }

    @Test
    public void runtimeExecAnswersTheOutput() throws Exception {
        AndroidUtile.RuntimeExecAsync(app, "echo hello", "Shell", "OnExec");
        // The output of echo, trailing newline included, is the whole message.
        assertEquals("hello\n", UnityMessages.await("Shell", "OnExec"));
    }

    /** Closing the monitor's local socket throws nothing. */
    @Test
    public void closingTheLocalSocketThrowsNothing() {
        // An empty name is passed; the test passes as long as no exception escapes.
        AndroidUtile.closeLocalSocket("");
    }
}
