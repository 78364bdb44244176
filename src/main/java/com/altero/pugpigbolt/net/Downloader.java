/*
 * Fetches HTTP resources through OkHttp with a shared 200 MB disk cache, and offers three ways in:
 * a prioritised background prefetch queue, standalone asynchronous requests that can hand back an
 * expired cached copy while they revalidate, and blocking fetches that prefer the cache.
 * Prefetching flows from addAsyncDownload into pendingAsyncDownloads. A dedicated fetch thread in
 * runAsyncDownloads then picks the highest-priority waiting URL and hands it to fetchAsync, whose
 * completion updates the entry's state and the adaptive connection limit. The queue map, the
 * active count and the limit are used by callers, the fetch thread and OkHttp callback threads,
 * and are read and written under downloaderLock. Each fetch path first asks the cache through
 * cachedResponse, which never goes to the network, and reads OkHttp's 504 answer as "no fresh
 * copy". Most Response objects handed out stay open for the receiver to close, while
 * getBodyFromResponse reads them into strings and closes them.
 */
package com.altero.pugpigbolt.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.net.security.Security;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Downloader 
{
    /**
     * OkHttp answers an only-if-cached request it cannot satisfy with a synthetic 504. The code
     * reads that code as "no fresh cached copy" and then tries the stale cache.
     */
    public static final int HTTP_UNSATISFIABLE = 504;
    
    /**
     * One mebibyte in bytes, used to size the disk cache at 200 * MB.
     */
    private static final long MB = 1024 * 1024;
    private final String userAgent;
    
    /**
     * Used for enqueued calls from asyncResponse, asyncResponseBody and the background queue. Its
     * 10 s connect timeout is shorter than the blocking client's 30 s.
     */
    private final OkHttpClient asyncClient;
    /**
     * Used for blocking calls, including every cache lookup in cachedResponse.
     */
    private final OkHttpClient syncClient;    
    /**
     * Per-URL listener that fetchAsync calls with the response when the background queue fetches
     * that exact URL string. URLs without one have their body drained and dropped, which only
     * serves to fill the cache.
     */
    private final HashMap<String, IRunnableWith<Response>> urlHandlers = new HashMap<String, IRunnableWith<Response>>();
    
    /**
     * Holds one entry per URL ever queued, keyed by the URL string as passed in. No shown code
     * removes entries, so an entry's state is what keeps a fresh Downloaded URL from being queued
     * again.
     */
    private final HashMap<String, PendingRequest> pendingAsyncDownloads = new HashMap<String, PendingRequest>();
    /**
     * Guards pendingAsyncDownloads, the active count, the allowed limit and lastAsyncTimeout.
     * signalAll on it wakes the fetch thread waiting in runAsyncDownloads.
     */
    private final ConditionLock downloaderLock = new ConditionLock();
    
    /**
     * Number of queue fetches handed to fetchAsync whose completion has not yet run.
     */
    private int activeAsyncDownloadCount = 0;
    /**
     * The allowed limit moves between these bounds: down by 2 on each socket timeout, up by 1 on
     * later successes.
     */
    private final int minAllowedAsyncDownloadCount = 3;
    private final int maxAllowedAsyncDownloadCount = 20;
    private int allowedAsyncDownloadCount = maxAllowedAsyncDownloadCount;
    /**
     * Time in ms of the most recent SocketTimeoutException. Unthrottling waits until more than 30
     * s have passed since it.
     */
    private long lastAsyncTimeout = 0;
    // Times the stale deliveries, so callers need no Looper of their own (the local proxy calls
    // from its worker threads).
    private final Handler staleTimer;
    
    /**
     * Lifecycle of a queued URL. Unknown means waiting to be picked; the fetch thread sets
     * Downloading, and the completion sets Downloaded or Failed. addAsyncDownload turns Failed or
     * stale entries back into Unknown.
     */
    private enum State { Unknown, Downloading, Downloaded, Failed };
    
    public static long NEVER = Long.MAX_VALUE;
    
    /**
     * Queue entry for one URL. Its priority is the last priority passed plus the number of times
     * the URL was requested, so repeated requests climb the queue: three calls, the last with
     * priority 5, give 8.
     */
    class PendingRequest 
    {
        String      url;
        int         requestCount;
        int         basePriority;
        State       state;
        long        timestamp;
        
        PendingRequest(String url)
        {
            this.url = url;
            this.state = State.Unknown;
            // Reset again when the fetch thread starts the download, so staleness counts from the
            // last attempt rather than from first queuing.
            this.timestamp = System.currentTimeMillis();
        }
        
        boolean isStale()
        {
            return System.currentTimeMillis() - timestamp > 60000;     // Stale after 1 minute
        }

        void updatePriority(int newPriority)
        {
            // The first call counts too, so a single request at priority 0 yields priority 1.
            requestCount++;
            basePriority = newPriority;
        }

        int priority()
        {
            return basePriority + requestCount;
        }
    }
    
    /**
     * Starts the stale-timer thread and the fetch thread, then builds the two clients around one
     * cache.
     */
    public Downloader(File cacheDirectory, String userAgent, Security security)
    {
        this.userAgent = userAgent;
        HandlerThread staleTimerThread = new HandlerThread("Downloader stale timer");
        staleTimerThread.start();
        staleTimer = new Handler(staleTimerThread.getLooper());
        
        // Runs the queue loop for the life of the process at background priority, so prefetching
        // yields CPU to foreground work.
        Thread fetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runAsyncDownloads();
            }
        });
        fetchThread.start();
        
        // OkHttp's dispatcher by default runs only a few enqueued calls per host. Raising both
        // caps to 100 leaves the queue's own limit of up to 20 in charge.
        this.asyncClient = new OkHttpClient.Builder()
                        .cache(new Cache(cacheDirectory, 200 * MB))
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
        this.asyncClient.dispatcher().setMaxRequestsPerHost(100);
        this.asyncClient.dispatcher().setMaxRequests(100);
        // newBuilder keeps asyncClient's cache, so entries written by one client are read by the
        // other; only the timeouts differ.
        this.syncClient = this.asyncClient.newBuilder()
                           .connectTimeout(30, TimeUnit.SECONDS)
                           .writeTimeout(10, TimeUnit.SECONDS)
                           .readTimeout(30, TimeUnit.SECONDS)
                           .build();
        this.syncClient.dispatcher().setMaxRequestsPerHost(100);
        this.syncClient.dispatcher().setMaxRequests(100);
    }
    
    public void addAsyncDownload(String url)
    {
        addAsyncDownload(url, 0);
    }
    
    /**
     * Queues a URL for background prefetch or raises its priority. The priority rises on every
     * call, but the URL is only queued again when never tried, failed, or stale (over 60 s since
     * creation or last start). A Downloaded entry under a minute old, or a Downloading one, is
     * rejected. A Downloading entry older than a minute passes the stale test and is queued again
     * while its first fetch may still be running.
     */
    public void addAsyncDownload(String url, int priority)
    {
        downloaderLock.lock();
        
        PendingRequest request = pendingAsyncDownloads.get(url);
        if (request == null) {
            request = new PendingRequest(url);
            pendingAsyncDownloads.put(url, request);
        }
        request.updatePriority(priority);
        if ((request.state == State.Unknown || request.state == State.Failed || request.isStale())) {
            App.getLog().d("Queued async download request (#%d%s)%s: %s", request.priority(), request.isStale() ? "/stale" : "", request.state == State.Failed ? " [Previously FAILED]" : "", url);
            
            // A stale or failed request goes back to Unknown so getNextPendingRequest will pick it
            // again.
            if (request.isStale() || request.state == State.Failed) request.state = State.Unknown; // Stale or retried
            // Wakes the fetch thread if it is waiting for work.
            downloaderLock.signalAll();
        }
        else {
            App.getLog().d("Rejecting async download request (%s): %s", request.state == State.Downloaded ? "not stale" : "already in progress", url);
        }
        
        downloaderLock.unlock();
    }
    
    /**
     * Registers the listener that fetchAsync calls for this exact URL string. A later call for the
     * same URL replaces it.
     */
    public void setAsyncHandler(String url, IRunnableWith<Response> handler)
    {
        urlHandlers.put(url, handler);
    }
    
    /**
     * Passing NEVER with no stale callback disables the stale path.
     */
    public void asyncResponse(final String url, final IRunnableWith<Response> freshCallback)
    {
        asyncResponse(url, NEVER, null, freshCallback);
    }
    
    /**
     * Delivers a response for url to freshCallback. A fresh cache entry is delivered at once on
     * the caller's thread; otherwise an enqueued network call delivers on an OkHttp thread, with
     * null for a malformed URL or any failure. With a finite staleTimeout and a staleCallback, an
     * expired cached copy is offered if the network has not answered within staleTimeout ms.
     * Responses passed to the callbacks are not closed here.
     */
    public void asyncResponse(final String url, long staleTimeout, final IRunnableWith<Response> staleCallback, final IRunnableWith<Response> freshCallback)
    {        
        Request request = getRequest(url);
        final Response cachedFreshResponse;
        final Response cachedStaleResponse;
        boolean willTriggerStaleCallback;
        boolean gatewayTimeout = false;
                        
        App.getLog().d("Standalone asynchronous request for %s", url);
        
        if( request == null ) {
        	App.getLog().d("Aborting malformed request");
        	freshCallback.run(null);
        	return;
        }
        
        cachedFreshResponse = cachedResponse(url, false);
        // This 504 comes from the only-if-cached lookup, not from a server, and means the cache
        // has no fresh copy.
        if (cachedFreshResponse != null && cachedFreshResponse.code() == HTTP_UNSATISFIABLE) {
            gatewayTimeout = true;
        }
        
        if (cachedFreshResponse != null && cachedFreshResponse.isSuccessful()) {
            App.getLog().d("Served(%d) from cache (fresh): %s", cachedFreshResponse.code(), url);
            freshCallback.run(cachedFreshResponse);
            return;
        }
        
        // Stale delivery needs both a finite timeout and a callback to receive it.
        willTriggerStaleCallback = staleTimeout < NEVER && staleCallback != null;
        
        // The stale path is tried only when the lookup answered 504; a null or other unsuccessful
        // lookup goes straight to the network. Example with staleTimeout 2000: a fresh answer at
        // 500 ms reaches freshCallback, and the stale copy is closed unused at 2000 ms. With a
        // fresh answer at 5000 ms, staleCallback gets the stale copy at 2000 ms and freshCallback
        // still runs at 5000 ms.
        if (willTriggerStaleCallback && gatewayTimeout)
        {
            cachedStaleResponse = cachedResponse(url, true);
            if (cachedStaleResponse != null && cachedStaleResponse.isSuccessful()) {
                final AtomicBoolean gotFreshResponse = new AtomicBoolean(false);
                
                App.getLog().d("Served(%d) from cache (stale, revalidating asynchronously): %s", cachedStaleResponse.code(), url);
                                
                // Revalidation reuses the plain overload with NEVER, so it checks the fresh cache
                // again and then goes to the network. The flag is set even when the fresh result
                // is null, so a failed revalidation before the timeout closes the stale copy
                // instead of delivering it.
                asyncResponse(url, new IRunnableWith<Response>() {
                    @Override public void run(Response value)
                    {
                        gotFreshResponse.set(true);
                        freshCallback.run(value);
                    };
                });
                
                // After staleTimeout ms, on the stale timer's thread, the stale copy
                // is delivered only if the network has not answered yet; else it is closed.
                staleTimer.postDelayed(new Runnable() {
                    @Override public void run()
                    {
                        if (!gotFreshResponse.get()) {
                            staleCallback.run(cachedStaleResponse);
                        }
                        else {
                            cachedStaleResponse.close();
                        }
                    }                                        
                }, staleTimeout);
                return;
            }
        }
        
        // Network path. onResponse tells a server answer from one OkHttp served out of its cache
        // by looking at networkResponse.
        asyncClient
            .newCall(request)
            .enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e)
                {
                    // Offline and online failures both give freshCallback null. Being offline only
                    // changes the log level and skips cancelling the call.
                    if (!App.getDevice().isConnected()) {
                        App.getLog().d("Failed asynchronously %s - offline", url);
                        freshCallback.run(null);
                        return;
                    }

                    App.getLog().i("Failed asynchronously %s - %s", url, e.getLocalizedMessage());
                    call.cancel();
                    
                    freshCallback.run(null);
                }
                
                @Override public void onResponse(Call call, Response response) throws IOException
                {
                    // networkResponse is non-null whenever the server was contacted, including a
                    // 304 revalidation; null means OkHttp answered from the cache alone.
                    Response networkResponse = response.networkResponse();
                    
                    if (networkResponse != null) {
                        App.getLog().d("Served(%d) asynchronously from network: %s", networkResponse.code(), url);
                    }
                    else {
                        App.getLog().d("Served(%d) asynchronously from cache: %s", response.code(), url);
                    }

                    freshCallback.run(response);
                }
            });
    }
    
    /**
     * Follows the same flow as asyncResponse, but each callback receives body text instead of a
     * response. That is the full string of a successful response, or null for a failure, an
     * unsuccessful status or a read error. getBodyFromResponse closes each response it reads, so
     * the callbacks never own a Response.
     */
    public void asyncResponseBody(final String url, long staleTimeout, final IRunnableWith<String> staleCallback, final IRunnableWith<String> freshCallback)
    {        
        Request request = getRequest(url);
        final Response cachedFreshResponse;
        final Response cachedStaleResponse;
        boolean willTriggerStaleCallback;
        boolean gatewayTimeout = false;
                        
        App.getLog().d("Standalone asynchronous request for %s", url);
        
        if( request == null ) {
        	App.getLog().d("Aborting malformed request");
        	freshCallback.run(null);
        	return;
        }
        
        cachedFreshResponse = cachedResponse(url, false);
        if (cachedFreshResponse != null && cachedFreshResponse.code() == HTTP_UNSATISFIABLE) {
            gatewayTimeout = true;
        }
        
        if (cachedFreshResponse != null && cachedFreshResponse.isSuccessful()) {
            App.getLog().d("Served(%d) from cache (fresh): %s", cachedFreshResponse.code(), url);
            // The cached body is read on the caller's thread before freshCallback runs.
            freshCallback.run(getBodyFromResponse(cachedFreshResponse));
            return;
        }
        
        willTriggerStaleCallback = staleTimeout < NEVER && staleCallback != null;
        
        if (willTriggerStaleCallback && gatewayTimeout)
        {
            cachedStaleResponse = cachedResponse(url, true);
            if (cachedStaleResponse != null && cachedStaleResponse.isSuccessful()) {
                final AtomicBoolean gotFreshResponseBody = new AtomicBoolean(false);
                
                App.getLog().d("Served(%d) from cache (stale, revalidating asynchronously): %s", cachedStaleResponse.code(), url);
                                
                // Unlike asyncResponse, the body is read before the flag is set, so the stale
                // timer can still fire while a slow fresh body is being read.
                asyncResponse(url, new IRunnableWith<Response>() {
                    @Override public void run(Response response)
                    {
                        String body = getBodyFromResponse(response);
                        gotFreshResponseBody.set(true);
                        freshCallback.run(body);
                    };
                });
                
                // Uses the same timing rule as asyncResponse; the stale body is read on the stale
                // timer's thread.
                staleTimer.postDelayed(new Runnable() {
                    @Override public void run()
                    {
                        if (!gotFreshResponseBody.get()) {
                            staleCallback.run(getBodyFromResponse(cachedStaleResponse));
                        }
                        else {
                            cachedStaleResponse.close();
                        }
                    }                                        
                }, staleTimeout);
                return;
            }
        }
        
        // Network path; the body is read on OkHttp's callback thread.
        asyncClient
            .newCall(request)
            .enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e)
                {
                    if (!App.getDevice().isConnected()) {
                        App.getLog().d("Failed asynchronously %s - offline", url);
                        freshCallback.run(null);
                        return;
                    }

                    App.getLog().i("Failed asynchronously %s - %s", url, e.getLocalizedMessage());
                    call.cancel();
                    
                    freshCallback.run(null);
                }
                
                @Override public void onResponse(Call call, Response response) throws IOException
                {
                    Response networkResponse = response.networkResponse();
                    
                    if (networkResponse != null) {
                        App.getLog().d("Served(%d) asynchronously from network: %s", networkResponse.code(), url);
                    }
                    else {
                        App.getLog().d("Served(%d) asynchronously from cache: %s", response.code(), url);
                    }
                    
                    freshCallback.run(getBodyFromResponse(response));
                }
            });
    }
    
    /**
     * Blocking fetch on the caller's thread. A fresh cached copy is returned if there is one.
     * After a 504 lookup, an expired cached copy is returned and a background refresh is requested
     * through addAsyncDownload. Otherwise, when online, the network result is returned as is,
     * including unsuccessful statuses. Null means offline or an exception, and the caller must
     * close the returned response.
     */
    public Response syncResponse(String url)
    {
        Response    networkResponse;
        
        App.getLog().d("Synchronous request for %s", url);
        
        Response cachedResponse = cachedResponse(url, false);
        if( cachedResponse != null && cachedResponse.isSuccessful() ) {
            App.getLog().d("Served(%d) from cache (fresh): %s", cachedResponse.code(), url);
            return cachedResponse;
        }
        
        // An unsuccessful cached answer other than 504 skips the stale cache and falls through to
        // the network.
        if (cachedResponse != null && cachedResponse.code() == HTTP_UNSATISFIABLE) {
            cachedResponse = cachedResponse(url, true);
            if( cachedResponse != null && cachedResponse.isSuccessful() ) { // retrieve from stale cache
                App.getLog().d("Served(%d) from cache (stale, revalidating asynchronously): %s", cachedResponse.code(), url);
                // The refresh goes through the prefetch queue, so it only happens if
                // addAsyncDownload accepts the URL.
                addAsyncDownload(url);
                return cachedResponse;
            }
        }
        
        // An offline device gets null here without any network call being made.
        if (App.getDevice().isConnected()) {
            try {
                Call    call = syncClient.newCall(getRequest(url));
                networkResponse = call.execute();
                App.getLog().d("Served(%d) from network: %s", networkResponse != null ? networkResponse.code() : -1, url);
                return networkResponse;
            }
            catch(Exception e) {
                App.getLog().i("Failed %s - %s", url, e.getLocalizedMessage());
                return null;
            }
        }

        App.getLog().d("Failed %s - offline", url);
        return null;
    }
    
    /**
     * Reads a response body to the end and discards it, for queue fetches with no listener. OkHttp
     * writes a network body into its cache as it is read, so draining is what stores the download.
     * Bodies served from the cache or with an unsuccessful status are only closed. Returns the
     * read error, or null on success.
     */
    private Exception consumeRawResponse(Response response)
    {
        Exception   error = null;
        boolean consumed = true;
        if (response != null) {
            if (response.isSuccessful() && response.networkResponse() != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    InputStream inputStream = body.byteStream();
                    if (inputStream != null) {
                        // On an IOException the inner finally closes the stream and the outer
                        // catch keeps the error for the return value. Unchecked exceptions leave
                        // the method after the stream is closed.
                        try {
                            try {
                                // Reads in 2 KB chunks; the bytes are not kept.
                                byte[]  buffer = new byte[2048];
                                int count;
                                
                                do {
                                    count = inputStream.read(buffer, 0, buffer.length);
                                }
                                while (count != -1);
                            } catch (Throwable throwable) {
                                consumed = false;
                                throw throwable;
                            } finally {
                                inputStream.close();
                            }
                        } catch (IOException readError) {
                            error = readError;
                            App.getLog().d("Error consuming response for %s: %s", response.request().url().toString(), readError.toString());
                        }
                    }
                }
            }
            
            // Closing releases the connection whether or not the body was read.
            if (response.body() != null) response.close();
        }
        
        if (error != null) return error;
        if (!consumed) return new IOException("Response not consumed");
        return null;
    }
    
    /**
     * Builds the GET request used everywhere for url, or returns null when OkHttp cannot parse it
     * as an http or https URL. The fragment is dropped, so "page#a" and "page#b" make the same
     * request and share a cache entry. User-Agent is always set; the preview header and the active
     * bundle's locale as Accept-Language are added only when configured.
     */
    private Request getRequest(String url)
    {
        HttpUrl baseUrl = HttpUrl.parse(url);
        if( baseUrl != null ) {
            HttpUrl clean = baseUrl.newBuilder().fragment(null).build(); // Remove fragment
            
            Request.Builder builder = new Request.Builder()
                                        .url(clean)
                                        .header("User-Agent", userAgent);
            if (App.getConfig().isPreviewBuild) {
                builder.header("x-pugpig-preview", "true");
            }
            if (TextUtils.isEmpty(BoltBundle.activeBundle.localeTag) == false)
                builder.header("Accept-Language", BoltBundle.activeBundle.localeTag);
            return builder.build();
        }

        App.getLog().i("getRequest error for %s", url);
        return null;
    }
    
    /**
     * Fetch thread loop. Under the lock it picks the highest-priority waiting entry only while
     * fewer fetches are active than the current limit; otherwise it waits for a signal from
     * addAsyncDownload or a completion. The lock is released before fetchAsync, which can run the
     * completion on this same thread (cache hit, empty or malformed URL), and the completion takes
     * the lock itself.
     */
    private void runAsyncDownloads()
    {
        while (true) {
            PendingRequest inProgress = null;

            downloaderLock.lock();

            if (activeAsyncDownloadCount < allowedAsyncDownloadCount)
                inProgress = getNextPendingRequest();

            if (inProgress == null) {
                downloaderLock.await();
            } else {
                activeAsyncDownloadCount++;
                inProgress.state = State.Downloading;
                // Restarting the timestamp means a Downloading entry only counts as stale a minute
                // after its fetch began.
                inProgress.timestamp = System.currentTimeMillis();
            }

            downloaderLock.unlock();

            if (inProgress != null) {
                final PendingRequest pending = inProgress;

                fetchAsync(inProgress.url, new IRunnableWith<Exception>() {
                    @Override
                    public void run(Exception error) {
                        downloaderLock.lock();

                        // Runs once per fetch, on this thread or an OkHttp thread. A Failed entry
                        // stays Failed until addAsyncDownload asks for it again.
                        pending.state = error == null ? State.Downloaded : State.Failed;
                        activeAsyncDownloadCount--;

                        // Each socket timeout lowers the limit by 2, never below 3: 20 drops to
                        // 18, 16 and so on to 4, then 3. Each success more than 30 s after the
                        // last timeout raises it by 1 back towards 20; other errors leave it
                        // unchanged. Running fetches are not cancelled, so the active count can
                        // exceed a lowered limit until they finish.
                        if (error instanceof SocketTimeoutException) {
                            lastAsyncTimeout = System.currentTimeMillis();
                            if (allowedAsyncDownloadCount > minAllowedAsyncDownloadCount) {
                                allowedAsyncDownloadCount = Math.max(allowedAsyncDownloadCount - 2, minAllowedAsyncDownloadCount);
                                App.getLog().d("Throttling async fetches to %d connections", allowedAsyncDownloadCount);
                            }
                        }
                        else if (error == null && allowedAsyncDownloadCount != maxAllowedAsyncDownloadCount && System.currentTimeMillis() - lastAsyncTimeout > 30000) {
                            allowedAsyncDownloadCount = Math.min(allowedAsyncDownloadCount + 1, maxAllowedAsyncDownloadCount);
                            App.getLog().d("Unthrottling async fetches to %d connections", allowedAsyncDownloadCount);
                        }

                        // A slot has freed, so the loop is woken to look for more work.
                        downloaderLock.signalAll();
                        downloaderLock.unlock();
                    }
                });
            }
        }
    }
    
    /**
     * Ties keep the first entry found, and HashMap iteration order is unspecified, so any one of
     * several equal-priority entries may be chosen.
     */
    private PendingRequest getNextPendingRequest()
    {
        PendingRequest  result = null;
        
        // The loop keeps the Unknown request of the highest priority. It returns null when none is
        // waiting.
        for (PendingRequest request : pendingAsyncDownloads.values()) {
            if (request.state == State.Unknown && request.priority() > (result != null ? result.priority() : Integer.MIN_VALUE))
                result = request;
        }
        
        return result;
    }
    
    /**
     * Fetches one queued URL and reports the outcome to completionHandler: null for success,
     * otherwise the exception. A fresh cached copy counts as success with no network access;
     * otherwise the request is enqueued on asyncClient. The URL's listener, if any, sees the
     * cached or network response. On a network failure while online, it instead sees a built
     * response with code 0 whose message is the error text.
     */
    private void fetchAsync(final String url, final IRunnableWith<Exception> completionHandler) 
    {
        if( url.equals("") ) {
            IOException e = new IOException("ERROR: No URL provided");
            App.getLog().w(e.getMessage());
            completionHandler.run(e);
            return;
        }
        
        final Request request = getRequest(url);
        Response response;
        if (request == null) {
            // An unparsable or non-http URL fails here, so the fetch thread goes on to the next.
            completionHandler.run(new IOException("ERROR: Malformed URL " + url));
            return;
        }

        App.getLog().d("Asynchronous request for %s", url);
        
        response = cachedResponse(url, false);
        if (response != null) {
            if (response.isSuccessful()) {
                App.getLog().d("No action - content not stale for %s", url);

                IRunnableWith<Response> responseHandler = urlHandlers.get(url);
                if (responseHandler != null) {
                    // The listener must use the response within run, because it is closed right
                    // after.
                    responseHandler.run(response);
                }
                response.close();
                completionHandler.run(null);
                return;
            }
            
            // An expired or missing entry only mattered for its status, so it is closed before the
            // network call.
            response.close();
        }
        
        Call        call;
            
        call = asyncClient.newCall(request);
        
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e)
            {
                if (!App.getDevice().isConnected()) {
                    App.getLog().d("Failed asynchronously %s - offline", url);
                    // Offline failures reach the completion but not the listener.
                    completionHandler.run(e);
                    return;
                }
                
                String msg = e.getLocalizedMessage();
                if (TextUtils.isEmpty(msg)) {
                    msg = "Unknown.....";
                }
                
                App.getLog().i("Failed asynchronously %s - %s", url, msg);
                call.cancel();
                
                IRunnableWith<Response> responseHandler = urlHandlers.get(url);
                if (responseHandler != null) {
                    // Code 0 lies outside the range of HTTP statuses, which marks this as a
                    // transport failure rather than a server answer.
                    responseHandler.run(
                            new Response.Builder()
                            .request(request)
                            .code(0)
                            .message(msg)
                            .protocol(Protocol.HTTP_2)
                            .build()
                            );
                }
                
                completionHandler.run(e);
            }
            
            @Override public void onResponse(Call call, Response response) throws IOException
            {
                Response networkResponse = response.networkResponse();
                
                if (networkResponse != null) {
                    App.getLog().d("Served(%d) asynchronously from network: %s", networkResponse.code(), url);
                }
                else {
                    App.getLog().d("Served(%d) asynchronously from cache: %s", response.code(), url);
                }
                
                IRunnableWith<Response> responseHandler = urlHandlers.get(url);
                
                Exception   error = null;
                
                if (responseHandler != null) {
                    // A listener receives the open response and this method does not close it.
                    // Without a listener the body is drained so it lands in the cache.
                    responseHandler.run(response);
                }
                else {
                    error = consumeRawResponse(response);
                }
                
                // A 304 counts as success. Any other non-2xx status, say 404, becomes an "HTTP
                // 404" error, which marks the entry Failed so a later addAsyncDownload can retry
                // it.
                if (error == null && !response.isSuccessful() && response.code() != HttpURLConnection.HTTP_NOT_MODIFIED) 
                    error = new IOException("HTTP " + response.code());
                
                completionHandler.run(error);
            }

        });
    }

    /**
     * Looks url up in the cache only, by running a cache-controlled request on syncClient. With
     * fromStaleCache false it uses only-if-cached, which returns a copy only while it is fresh
     * under its cache headers and a 504 otherwise. With true it uses FORCE_CACHE, which also
     * accepts expired copies and answers 504 only when nothing is stored. Null means a malformed
     * URL or an exception, and the caller must close the response.
     */
    public Response cachedResponse(String url, boolean fromStaleCache) 
    {
        try {
            Request 		baseRequest = getRequest(url);
            if( baseRequest == null ) return null;
            CacheControl 	cacheControl = fromStaleCache ? CacheControl.FORCE_CACHE : new CacheControl.Builder().onlyIfCached().build();
            Request 		request = baseRequest.newBuilder()
                                    	.cacheControl(cacheControl)
                                    	.build();

            return syncClient.newCall(request).execute();
        }
        catch(Exception e) {
            App.getLog().d("cachedResponse FAIL: %s %s", url, e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Size in bytes of the cache, or 0 when it cannot be read.
     */
    public long getCacheSize()
    {
        try {
            // syncClient is built from asyncClient and shares its cache, so it is counted once.
            return asyncClient.cache().size();
        }
        catch(IOException e) {
            App.getLog().d("FAILED TO GET CACHE SIZE", e);
        }

        return 0;
    }
    
    /**
     * Empties the cache; a failure is logged and ignored. Queue entries are untouched, so a URL
     * marked Downloaded less than a minute ago is still rejected by addAsyncDownload after
     * clearing.
     */
    public void clearCache()
    {
        try {
		    asyncClient.cache().evictAll();
		    syncClient.cache().evictAll();
        }
        catch(IOException e) {
            App.getLog().d("FAILED TO CLEAR CACHE", e);
        }
    }
    
    /**
     * Reads the whole body of a successful response into a string and closes any non-null
     * response. Returns null for a null or unsuccessful response or a read error. Because the body
     * is consumed, the response cannot be read again afterwards.
     */
    private String getBodyFromResponse(Response response) {
        String body = null;
        
        if (response != null) {
            if (response.isSuccessful() && response.body() != null) {
                try {
                    body = response.body().string();
                }
                catch (IOException ex) {
                    App.getLog().i("Downloader: Error extracting body: %s", ex.getLocalizedMessage());
                }
            }
            response.close();
        }
        else {
            App.getLog().d("Downloader: Failed to extract body form response: response is null");
        }
        
        return body;
    }
}
