/*
 * Exercises Downloader against the app's test content server under Robolectric: each test starts
 * the app through AppTestSupport, then drives synchronous, cached and callback requests and checks
 * codes, bodies and whether the copy came from the network or the cache. Callbacks run on other
 * threads, so their results go into AtomicReference holders that AppTestSupport.waitFor polls. The
 * last test runs its own socket server so it can hold back a second answer and watch the stale
 * copy arrive first.
 */
package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.util.IRunnableWith;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final String PAGE = "https://localhost/stories/world-1.html";

    @Test
    public void aCopyOutOfDateIsServedOnlyFromTheStaleCache() throws Exception {
        AppTestSupport.startApp();
        Downloader downloader = App.getDownloader();
        // The first fetch must come from the network, since networkResponse is set; reading the
        // body to the end and closing it lets the response be stored, which the cache checks below
        // depend on.
        Response network = downloader.syncResponse(PAGE);
        assertNotNull(network.networkResponse());
        network.body().string();
        network.close();

        // With stale copies refused, the stored page is rejected with
        // Downloader.HTTP_UNSATISFIABLE, while allowing them returns it with 200, so the copy is
        // already out of date right after download.
        Response fresh = downloader.cachedResponse(PAGE, false);
        assertEquals(Downloader.HTTP_UNSATISFIABLE, fresh.code());
        fresh.close();
        Response stale = downloader.cachedResponse(PAGE, true);
        assertEquals(200, stale.code());
        assertTrue(stale.body().string().contains("Summit ends"));

        // With the server gone, the synchronous request falls back to the stale copy.
        AppTestSupport.stopContentServer();
        Response fallback = downloader.syncResponse(PAGE);
        assertEquals(200, fallback.code());
        // A null networkResponse shows the 200 came from the stored copy, not the server.
        assertNull(fallback.networkResponse());
        fallback.close();
        // A page that was never stored has nothing to fall back on, so syncResponse returns null
        // once the server is gone.
        assertNull(downloader.syncResponse("https://localhost/stories/never-fetched.html"));
    }

    @Test
    public void asyncBodiesAreNullForFailuresAndMalformedUrls() throws Exception {
        AppTestSupport.startApp();
        // The "unset" start value tells a callback that has not run yet apart from one that ran
        // with null.
        final AtomicReference<String> notFound = new AtomicReference<>("unset");
        final AtomicReference<Response> malformed = new AtomicReference<>();
        App.getDownloader().asyncResponseBody("https://localhost/missing.json", Downloader.NEVER, null, new IRunnableWith<String>() {
            @Override
            public void run(String body) {
                notFound.set(body);
            }
        });
        App.getDownloader().asyncResponse("not a url", new IRunnableWith<Response>() {
            @Override
            public void run(Response response) {
                malformed.set(response);
            }
        });
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"unset".equals(notFound.get());
            }
        });
        assertNull(notFound.get());
        assertNull(malformed.get());
    }

    @Test
    public void aMalformedBackgroundDownloadLeavesTheOthersToRun() throws Exception {
        AppTestSupport.startApp();
        // Queues an unparsable URL, waits for its error line under the PugpigBolt log tag, then
        // queues a real page; the server receiving that page shows the queue keeps running after a
        // failed entry.
        App.getDownloader().addAsyncDownload("not a url");
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PugpigBolt")) {
                    if (item.msg.equals("getRequest error for not a url")) return true;
                }
                return false;
            }
        });
        App.getDownloader().addAsyncDownload("https://localhost/stories/cricket-2.html");
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestSupport.contentServer.requests.contains("/stories/cricket-2.html");
            }
        });
    }

    /**
     * Stores the body, or the exception's text if reading fails, and closes the response either
     * way; the AtomicReference makes the value visible to the polling test thread.
     */
    private static IRunnableWith<Response> bodyInto(final AtomicReference<String> body) {
        return new IRunnableWith<Response>() {
            @Override
            public void run(Response response) {
                try {
                    body.set(response.body().string());
                } catch (Exception e) {
                    body.set(e.toString());
                }
                response.close();
            }
        };
    }

    @Test
    public void aSlowAnswerIsPrecededByTheStaleCopyEvenForACallerWithoutALooper() throws Exception {
        AppTestSupport.startApp();
        // Port 0 lets the system choose a free port; the loop below accepts exactly two
        // connections, one after the other.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final CountDownLatch answerAgain = new CountDownLatch(1);
        // A site that answers at once the first time and only when released the second.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i <= 2; i++) {
                    try (Socket socket = server.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                        while (!request.readLine().isEmpty()) { }
                        // Only the second connection waits, for up to 20 seconds on answerAgain,
                        // which makes the refresh slow.
                        if (i == 2) answerAgain.await(20, TimeUnit.SECONDS);
                        OutputStream output = socket.getOutputStream();
                        // max-age=0 makes the stored "v1" stale at once, so the later request must
                        // come back here; Content-Length 2 fits the two-byte bodies "v1" and "v2".
                        output.write(("HTTP/1.1 200 OK\r\nCache-Control: max-age=0\r\nContent-Length: 2\r\n\r\nv" + i).getBytes(StandardCharsets.ISO_8859_1));
                        output.flush();
                    } catch (Exception ignored) {
                    }
                }
            }
        }).start();
        final String url = "http://localhost:" + server.getLocalPort() + "/page";
        Response first = App.getDownloader().syncResponse(url);
        first.body().string();
        first.close();

        final AtomicReference<String> stale = new AtomicReference<>();
        final AtomicReference<String> fresh = new AtomicReference<>();
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                // This thread has no Looper and is joined right after the call, so the callbacks
                // cannot depend on the caller's thread; one callback takes the stale copy, the
                // other the fresh answer.
                App.getDownloader().asyncResponse(url, 2000, bodyInto(stale), bodyInto(fresh));
            }
        });
        caller.start();
        caller.join();
        // Advancing the main looper 3 seconds brings due any delayed work posted there; the stale
        // callback should then get "v1" while fresh stays null because the server still holds its
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stale.get() != null;
            }
        });
        assertEquals("v1", stale.get());
        assertNull(fresh.get());
        // Releasing the latch lets the server send "v2", which must reach the fresh callback.
        answerAgain.countDown();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fresh.get() != null;
            }
        });
        assertEquals("v2", fresh.get());
        server.close();
    }
}
