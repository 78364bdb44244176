/*
 * Fetches a feed's source through the app downloader and loads the body into this timeline. Both
 * the stale and the updated response go through handleResponse, which posts the work to the main
 * looper, so load and the caller's callback always run on the main thread. The callback gets a
 * Bundle carrying FEED_ID and, when a body arrived, DOWNLOAD_CONTENT_CHANGE.
 */
package com.altero.pugpigbolt.domain;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.net.HttpURLConnection;

public class FeedTimeline extends Timeline {
    public static final String DOWNLOAD_CONTENT_CHANGE = "FeedTimeline.DOWNLOAD_CONTENT_CHANGE";
    public static final String FEED_ID = "FeedTimeline.FEED_ID";

    public FeedTimeline(TextStore store, FeedReference ref, URLRewriter rewriter, String baseURL, String originalBaseURL) {
        super(store, ref, rewriter, baseURL, originalBaseURL);
    }

    /**
     * maxAge is passed unchanged to the downloader. The first downloader callback feeds
     * staleDataReady and the second feeds updatedDataReady.
     */
    public void downloadContent(final long maxAge, final IRunnableWith<Bundle> staleDataReady, final IRunnableWith<Bundle> updatedDataReady) {
        App.getDownloader().asyncResponseBody(getSourceFeedURL(), maxAge,
            new IRunnableWith<String>() {
                @Override
                public void run(String body) {
                    handleResponse(body, staleDataReady);
                }
            },
            new IRunnableWith<String>() {
                @Override
                public void run(String body) {
                    handleResponse(body, updatedDataReady);
                }
        });
    }

    private void handleResponse(String body, IRunnableWith<Bundle> dataReady) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                final Bundle extras = new Bundle();
                extras.putString(FEED_ID, getFeedId());
                boolean successful = false;
                boolean changed = false;
                // An empty or null body skips load. The callback still runs, with a Bundle that
                // holds FEED_ID but no DOWNLOAD_CONTENT_CHANGE key.
                if (!TextUtils.isEmpty(body)) {
                    final int result = load(body);
                    // load returns an HTTP-style code. 304 means unchanged but successful, 404
                    // means unsuccessful, and any other code, such as 200, counts as both changed
                    // and successful.
                    changed = result != HttpURLConnection.HTTP_NOT_MODIFIED;
                    successful = result != HttpURLConnection.HTTP_NOT_FOUND;
                    extras.putBoolean(DOWNLOAD_CONTENT_CHANGE, changed);
                }
                App.getLog().d("Async timeline response %s  %s %s changed", getFeedId(), (successful ? "successful" : "unsuccessful"), (changed ? "has" : "hasn't"));
                if (dataReady != null) {
                    dataReady.run(extras);
                }
            }
        });
    }

}
