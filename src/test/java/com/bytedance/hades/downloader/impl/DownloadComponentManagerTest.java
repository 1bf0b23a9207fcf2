/*
 * Robolectric tests for DownloadComponentManager's shared pieces. The download client is called
 * against a local HTTP server, and the test checks the body, an address header and the DNS event
 * the call logs. The IO and CPU executors are checked for being one instance each, even when first
 * requested concurrently, and for the names of their threads.
 */
package com.bytedance.hades.downloader.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class DownloadComponentManagerTest {

    @Test
    public void downloadClientResolvesLoopbackHostAndReportsIt() throws Exception {
        // Port 0 lets the OS choose a free port, read back below. Backlog 0 takes the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pack", exchange -> {
            byte[] body = "pack-data".getBytes(StandardCharsets.UTF_8);
            // The content length is set to the body size, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            DownloadComponentManager.createDownloadClient(5000, 5000);
            OkHttpClient client = DownloadComponentManager.getDownloadClient();
            try (Response response = client.newCall(new Request.Builder().url("http://localhost:" + port + "/pack").build()).execute()) {
                assertEquals("pack-data", response.body().string());
                // The header must give the remote address ending in the server's port, which shows
                // the response reports the address actually used.
                assertTrue(response.header("x-net-info.remoteaddr").endsWith(":" + port));
            }
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
        // The first line logged under EventReporter's tag must be the DNS event for this request.
        String line = ShadowLog.getLogsForTag("Hades-J-EventReporter").get(0).msg;
        assertTrue(line, line.startsWith("download_http_dns "));
        // The parameters are the JSON that starts at the first brace after the event name.
        JSONObject event = new JSONObject(line.substring(line.indexOf('{')));
        assertEquals("localhost", event.getString("host_name"));
        // region 0 leaves httpdns off: the system resolver answers
        assertEquals(-1, event.getInt("err_code"));
        assertTrue(event.getString("ip_list"), event.getString("ip_list").contains("127.0.0.1;"));
    }

    @Test
    public void executorsAreSharedSingletonsOnNamedThreads() throws Exception {
        final int callers = 8;
        final ExecutorService[] got = new ExecutorService[callers];
        // The barrier releases all eight threads together so their first getIOThreadExecutor calls
        // race, and every caller must still get the same instance.
        final CyclicBarrier start = new CyclicBarrier(callers);
        Thread[] threads = new Thread[callers];
        for (int i = 0; i < callers; i++) {
            final int n = i;
            threads[i] = new Thread(() -> {
                try {
                    start.await();
                } catch (Exception ignored) {
                }
                got[n] = DownloadComponentManager.getIOThreadExecutor();
            });
            threads[i].start();
        }
        for (Thread t : threads) {
            // Joining makes every got[] entry written and visible before the comparisons.
            t.join();
        }
        ExecutorService io = DownloadComponentManager.getIOThreadExecutor();
        for (ExecutorService e : got) {
            assertSame(io, e);
        }
        // The IO pool is capped at four threads.
        assertEquals(4, ((ThreadPoolExecutor) io).getMaximumPoolSize());
        // Running a task on each pool shows its threads carry that pool's name prefix.
        assertTrue(io.submit(() -> Thread.currentThread().getName()).get().startsWith("Hades-IO-J-"));

        ExecutorService cpu = DownloadComponentManager.getCPUThreadExecutor();
        assertSame(cpu, DownloadComponentManager.getCPUThreadExecutor());
        assertTrue(cpu.submit(() -> Thread.currentThread().getName()).get().startsWith("HADES-CPU-J-"));
    }
}
