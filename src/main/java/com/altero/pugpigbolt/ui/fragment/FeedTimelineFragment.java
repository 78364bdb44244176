/*
 * A timeline page for one feed, found by the feed id argument. It downloads the feed's content and
 * shows the timeline only once both the content and the base timeline are ready. Downloads start
 * on creation, on retry, on pull-to-refresh and on session expiry, and each reports through
 * handleResponse on the main thread. handleResponse stops the refresh spinner, pushes the update
 * time to the page over the bridge, and then refreshes the timeline or shows an error. The page
 * reads that time as JSON through the bridge's updateTime method.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.FeedTimeline;
import com.altero.pugpigbolt.net.Downloader;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class FeedTimelineFragment extends TimelineFragment
{
    /**
     * Starts holding the epoch date; each response replaces it with a UTC timestamp string.
     */
    private JSONObject updateTimeInfo = new JSONObject();
    private DateFormat dateFormat;

    /**
     * Prevents overlapping downloads: it is set when a download starts and cleared only by the
     * final callback, so calls made during a download are ignored.
     */
    private boolean isDownloading = false;
    private boolean isContentReady = false;

    public static final String TIMELINE_FEED_ID = "TIMELINE_FEED_ID";

    /**
     * True only between onCreateView and onDestroyView, so a session-expiry broadcast reloads only
     * while a view exists.
     */
    private boolean hasCreatedView = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        timeline = (getArguments() != null) ? App.getTimelineByFeedId(getArguments().getString(TIMELINE_FEED_ID)) : null;

        // The download starts before any view exists, which is why handleResponse checks webView
        // and swipeRefresh for null.
        asyncDownload(true);

        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SessionExpired, new IRunnableWith<Bundle>() {
            @Override
            public void run(Bundle data)
            {
                if (hasCreatedView)
                {
                    asyncDownload(true);
                    reloadWebView();
                }
            }
        });

        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The pattern ends in a literal Z, so the time is formatted in UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONUtils.put(updateTimeInfo, "dateTime", new Date(0));

        // Called last, after the session-expiry handler has been added to
        // broadcastReceiverActions.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        swipeRefresh.setColorSchemeColors(App.getTheme().getTimeline_pull_to_refresh_icon_colour());
        swipeRefresh.setProgressBackgroundColorSchemeColor(App.getTheme().getTimeline_pull_to_refresh_background_colour());

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                swipeRefresh.setRefreshing(true);
                App.getAnalytics().trackTimelinePullToRefresh( timeline.getFeedId());
                asyncDownload(false);
            }
        });

        hasCreatedView = true;

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        hasCreatedView = false;
    }

    @Override
    protected void onRetryButtonClicked()
    {
        asyncDownload(true);

        super.onRetryButtonClicked();
    }

    @Override
    protected void showTimeline()
    {
        // Does nothing until both isContentReady and isTimelineReady are true.
        if (isContentReady && isTimelineReady)
        {
            super.showTimeline();

            swipeRefresh.setEnabled(true);
        }
    }

    private void asyncDownload(boolean force)
    {
        if (!isDownloading && timeline != null)
        {
            // force passes 2000L, otherwise Downloader.NEVER. The first callback handles the
            // initial result; the second handles the final one and also clears isDownloading.
            isDownloading = true;
            ((FeedTimeline)timeline).downloadContent(force ? 2000L : Downloader.NEVER, new IRunnableWith<Bundle>() {
                @Override
                public void run(Bundle data)
                {
                    handleResponse(data, true);
                }
            }, new IRunnableWith<Bundle>() {
                @Override
                public void run(final Bundle data)
                {
                    isDownloading = false;

                    handleResponse(data, false);
                }
            });
        }
    }

    private void handleResponse(final Bundle data, boolean isInitial)
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new AssertionError("Error: FeedTimeline response not handled on main thread.");
        }

        // Only the final response stops the pull-to-refresh spinner; the initial one leaves it
        // running.
        if (!isInitial && swipeRefresh != null && swipeRefresh.isRefreshing())
        {
            swipeRefresh.setRefreshing(false);
        }

        if (webView != null)
        {
            // The timestamp is refreshed on every response, initial or final, and the update
            // script then tells the page to read it again.
            JSONUtils.put(updateTimeInfo, "dateTime", dateFormat.format(new Date()));

            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor(FeedTimelineBridge.SCRIPT_UPDATE_TIME), null);
        }

        String feedId = data.getString(FeedTimeline.FEED_ID);
        boolean changed = data.getBoolean(FeedTimeline.DOWNLOAD_CONTENT_CHANGE);

        App.getLog().i("Timeline updated: feedId:%s sent-%s changed-%s",
                       feedId, isContentReady, changed);


        if (changed)
        {
            updateTimeline();
        }

        // Once content is ready, later responses only refresh the timeline. Before that, a
        // response without loaded content shows the error view, and retrying from there downloads
        // again with force.
        if (!isContentReady)
        {
            // was the content retrieved?
            // if not, will need to try again
            if (timeline.hasLoadedContent())
            {
                isContentReady = true;

                showTimeline();
            }
            else
            {
                // Show an error view
                showError();
            }
        }
    }

    @Override
    protected TimelineBridge getTimelineBridge()
    {
        return new FeedTimelineBridge();
    }

    class FeedTimelineBridge extends TimelineBridge
    {
        protected static final String SCRIPT_UPDATE_TIME = "updateTime";

        FeedTimelineBridge()
        {
            super();
        }

        @JavascriptInterface
        public String updateTime()
        {
            return updateTimeInfo.toString();
        }
    }
}
