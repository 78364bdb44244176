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

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final String PAGE = "https://localhost/stories/world-1.html";

    @Test
    public void aCopyOutOfDateIsServedOnlyFromTheStaleCache() throws Exception {
        AppTestSupport.startApp();
        Downloader downloader = App.getDownloader();
        Response network = downloader.syncResponse(PAGE);
        assertNotNull(network.networkResponse());
        network.body().string();
        network.close();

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
        assertNull(fallback.networkResponse());
        fallback.close();
        assertNull(downloader.syncResponse("https://localhost/stories/never-fetched.html"));
    }

    @Test
    public void asyncBodiesAreNullForFailuresAndMalformedUrls() throws Exception {
        AppTestSupport.startApp();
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
}
