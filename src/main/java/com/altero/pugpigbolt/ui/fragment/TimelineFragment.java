/*
 * Shows one feed's timeline in a WebView by loading a shared timeline HTML page through the
 * timeline's URL rewriter. The page reads theme CSS URLs and story JSON from the
 * "pugpigBridgeService" interface, and it sends actions as window messages that reach the legacy
 * "bridge" interface, which opens articles, toggles saved stories, shares and tracks analytics.
 * Three flags track each load: didAddBridge, isPageReady and isTimelineReady. A watchdog armed
 * after the page finishes shows the error view if the page has not called timelineIsReady within
 * ten seconds. If timeline is still null when the view is created, initTimeline returns early and
 * no page is loaded.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.Timeline;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.util.TimelineLoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.TimelineErrorViewHelper;
import com.altero.pugpigbolt.ui.webview.LegacyTimelineBridge;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class TimelineFragment extends Fragment {

    /**
     * Watchdog delay in milliseconds: 10 * 1000 = 10000, so ten seconds after the page finishes.
     */
    private static final int timelineGuardTimeout = 10 * 1000;

    protected Timeline timeline = null;

    private ViewGroup adContainerView = null;
    private TimelineLoadingMaskHelper loadingMaskHelper;
    protected WebView webView = null;
    protected SwipeRefreshLayout swipeRefresh;

    private TimelineErrorViewHelper errorViewHelper = null;

    /**
     * Set on the first onPageFinished of a load that has a timeline, so the watchdog is armed at
     * most once per load; reloadWebView clears it.
     */
    private boolean isPageReady = false;
    /**
     * Becomes true only when the page calls timelineIsReady; once true, the watchdog and
     * main-frame load errors no longer show the error view.
     */
    protected boolean isTimelineReady = false;
    /**
     * Makes the message listener be injected once per load; reloadWebView clears it so the next
     * page gets it again.
     */
    private boolean didAddBridge = false;
    // The pending watchdog of the current load; a reload cancels it.
    private Runnable watchdog = null;

    private ShareStory shareHelper = new ShareStory();
    /**
     * Filled in onCreate before the receiver is registered with it.
     */
    protected HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastReceiverActions = new HashMap<>();
    private AppBroadcastReceiver broadcastReceiver;
    private LegacyTimelineBridge legacyBridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When a story is marked read elsewhere, the page is asked to re-read its stories so it
        // can show the new state.
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.StoryMarkedRead, new IRunnableWith<Bundle>() {
            @Override
            public void run(Bundle bundle) {
                updateTimeline();
            }
        });

        // Registered against the application context, and unregistered in onDestroy.
        broadcastReceiver = AppBroadcastReceiver.register(App.getContext(), broadcastReceiverActions);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_timeline, container, false);

        webView = rootView.findViewById(R.id.timeline_webview);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setEnabled(false);

        adContainerView = rootView.findViewById(R.id.timeline_advert_container);

        errorViewHelper = new TimelineErrorViewHelper(rootView.findViewById(R.id.timeline_error));
        errorViewHelper.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryButtonClicked();
            }
        });

        // Animates until showTimeline or showError stops it, and reloadWebView starts it again.
        loadingMaskHelper = new TimelineLoadingMaskHelper(rootView.findViewById(R.id.loading_indicator), App.getTheme().getTimeline_backgroundColour());
        loadingMaskHelper.startAnimating();

        // Must run after webView, errorViewHelper and loadingMaskHelper are assigned above,
        // because reloadWebView uses all three.
        initTimeline();

        // Keyed by hashCode so onDestroyView can remove this same listener; on each auth change
        // the page re-reads authorisationStatus.
        App.getAuth().addOnAuthChanged(hashCode(), new IRunnableWith<String>() {
            @Override
            public void run(String s) {
                webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The view may not exist yet when pause or resume runs, so both helpers are null-checked.
        if (webView != null) {
            webView.onPause();
        }
        if (loadingMaskHelper != null) {
            loadingMaskHelper.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Screen name is built as, for example, "/Timeline/<feedId>", or "/Timeline/UNKNOWN"
        // without a timeline.
        App.getAnalytics().setScreen(getActivity(), getAnalyticsScreenName(), timeline != null ? timeline.getFeedId() : null, null);

        if (webView != null) {
            webView.onResume();
        }
        if (loadingMaskHelper != null) {
            loadingMaskHelper.resume();
        }
    }

    @Override
    public void onDestroyView() {
        // The auth listener calls into this view's web view, so it goes with the view.
        App.getAuth().removeOnAuthChanged(hashCode());

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Registered once in onCreate, so it is kept while the view is destroyed and built again.
        if (broadcastReceiver != null) {
            broadcastReceiver.unregister();
        }

        super.onDestroy();
    }

    /*
     * INTERNALS
     */

    protected String getTitle() {
        // Gives an empty title when no timeline is set.
        return timeline != null ? timeline.getTitle() : "";
    }

    private String getAnalyticsScreenBase() {
        // Uses getType, so a subclass that overrides it gets its own prefix, for example
        // "/Timeline" here.
        return '/' + getType();
    }

    private String getAnalyticsScreenName() {
        return getAnalyticsScreenBase() + '/' + (timeline != null ? timeline.getFeedId() : "UNKNOWN");
    }

    public void scrollToTop() {
        webView.scrollTo(0, 0);
    }

    protected void reloadWebView() {
        // These flags are cleared so the next onPageFinished injects the message listener again
        // and re-arms the watchdog. The earlier load's watchdog is cancelled too.
        isPageReady = false;
        isTimelineReady = false;
        didAddBridge = false;
        webView.removeCallbacks(watchdog);

        errorViewHelper.hide();
        loadingMaskHelper.startAnimating();

        // Every timeline loads the same bolt timeline HTML URL, passed through this timeline's URL
        // rewriter.
        webView.loadUrl(timeline.getUrlRewriter().noxyURL(App.getBoltTimelineHtmlUrl()));
    }

    /**
     * Runs once per view creation and sets up the WebView's configuration, interfaces and client
     * before the first load.
     */
    private void initTimeline() {

        if (timeline == null) {
            return;
        }

        WebViewHelper.configureWebView(getActivity(), webView, getTitle(), false);

        // The legacy bridge must exist before the next two lines register it with the WebView.
        initLegacyBridge();
        // getTimelineBridge is a factory, so subclasses can install their own TimelineBridge under
        // this name.
        webView.addJavascriptInterface(getTimelineBridge(), "pugpigBridgeService");
        webView.addJavascriptInterface(legacyBridge, "bridge");

        webView.setWebViewClient(new WebViewHelperClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!didAddBridge) {
                    // The listener lives in the page, so it is lost on each navigation and
                    // injected again here. It forwards only same-origin messages whose data.bolt
                    // is 'up'. It calls window.bridge[action] with the payload turned back into a
                    // JSON string, which is why the legacy bridge methods take JSON strings.
                    webView.evaluateJavascript("window.addEventListener('message', function (event) { if (event.origin !== window.location.origin || event.data.bolt !== 'up') { return } console.log([event.data.action, event.data.payload]); window.bridge[event.data.action](JSON.stringify(event.data.payload)); });", null);
                    didAddBridge = true;
                }

                // Guards against onPageFinished firing again within the same load and arming a
                // second watchdog.
                if (!isPageReady && timeline != null) {
                    isPageReady = true;

                    if (!isTimelineReady) {
                        // page is ready, give the JavaScript a bit of time to
                        // report itself as ready before showing an error

                        webView.postDelayed(watchdog = new Runnable() {

                            @Override
                            public void run() {
                                // Checked again when the timer fires, because timelineIsReady may
                                // have arrived during the ten seconds.
                                if (!isTimelineReady) {
                                    App.getLog().d("Timeline %s failed to load content (watchdog) - should reset timelines?",
                                            timeline.getFeedId());
                                    showError();
                                }
                            }
                        }, timelineGuardTimeout);
                    }
                }
            }

            @Override
            public boolean onWebViewUrlLoading(WebView webView, String url) {
                // The base client gets the first chance; if it does not handle the URL, launchUrl
                // is tried, and a URL it takes is logged and tracked as an external link.
                boolean didHandleURL = super.onWebViewUrlLoading(webView, url);

                if (!didHandleURL) {
                    didHandleURL = launchUrl(getActivity(), webView, url);

                    if (didHandleURL) {
                        App.getAnalytics().trackExternalLinkOpened(url, getType(), null, null);
                        App.getLog().i("Timeline external open %s", url);
                    }
                }

                return didHandleURL;
            }

            @Override
            public void onWebViewReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onWebViewReceivedError(webView, errorCode, description, failingUrl);

                App.getLog().i("Timeline load error %d %s / %s", errorCode, description, failingUrl);

                String currentUrl = webView.getUrl();
                // Only errors for the page's own URL count, and only before the timeline is ready;
                // failed subresources are just logged.
                if (!isTimelineReady && currentUrl != null && currentUrl.equals(failingUrl)) {
                    showError();
                }
            }
        });

        reloadWebView();

        // The advert is set up once per view creation, after the first load has started.
        setAdvert();
    }

    protected void onRetryButtonClicked() {
        // Halts any load still in progress, such as the about:blank page loaded by showError,
        // before starting a fresh load.
        webView.stopLoading();
        reloadWebView();
    }

    /**
     * Null-checked because the broadcast handler is registered in onCreate and can fire while no
     * view exists.
     */
    protected void updateTimeline() {
        if (webView != null) {
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor(TimelineBridge.SCRIPT_STORIES), null);
        }
    }

    /**
     * Each early return leaves the advert container as it is. The ad unit id is the term of the
     * feed's category whose scheme is the DFP ad unit id scheme.
     */
    private void setAdvert() {
        if (timeline == null || adContainerView == null) {
            return;
        }

        String feedId = timeline.getFeedId();
        if (TextUtils.isEmpty(feedId)) {
            return;
        }

        FeedReference feedRef = App.getFeedByFeedId(feedId);
        if (feedRef == null) {
            return;
        }

        Category adTag = feedRef.categoryWithScheme("http://schema.pugpig.com/dfpadunitid");
        if (adTag == null) {
            return;
        }

        String adUnitId = adTag.term;
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }

        // A banner with fixed custom targeting is added to this view's container, which is then
        // made visible.
        PublisherAdView adView = new PublisherAdView(getActivity());

        adView.setAdSizes(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addCustomTargeting("platform", "app")
                .addCustomTargeting("site", "mobile")
                .addCustomTargeting("position", "bottom_leaderboard")
                .build();

        adView.loadAd(adRequest);

        adContainerView.addView(adView);
        adContainerView.setVisibility(View.VISIBLE);
    }

    protected void showTimeline() {
        loadingMaskHelper.stopAnimating();
    }

    protected void showError() {
        // The watchdog and the load-error handler can both call this, so a second call returns at
        // once.
        if (errorViewHelper.isVisible()) {
            return;
        }

        loadingMaskHelper.stopAnimating();

        // The message depends on connectivity: a ready-timeout message when the device reports a
        // connection, otherwise the not-online text.
        int errorMessageId = App.getDevice().isConnected() ? R.string.timeline_loading_error_readytimeout : R.string.not_online_message;

        errorViewHelper.message.setText(StringUtils.getLocalisableString(errorMessageId));
        errorViewHelper.fadeIn();

        webView.stopLoading();
        webView.loadUrl("about:blank");
    }

    /**
     * Passes theme CSS URLs through the same rewriter as the page URL so that both are resolved
     * the same way.
     */
    private String localizeURLForTimeline(URL url) {
        return timeline.getUrlRewriter().noxyURL(url.toExternalForm());
    }

    protected String getType() {
        return "Timeline";
    }

    protected TimelineBridge getTimelineBridge() {
        return new TimelineBridge();
    }

    /**
     * Its methods are called from page JavaScript on a WebView background thread, not on the UI
     * thread.
     */
    protected class TimelineBridge extends PugpigBridgeService {

        protected static final String SCRIPT_STORIES = "stories";

        /**
         * Builds JSON by hand; for example, two CSS URLs give {"themeURL": ["a","b"],
         * "timelineType": "Timeline"}, and an empty list gives "themeURL": [].
         */
        @JavascriptInterface
        public String timelineInfo() {
            StringBuilder builder = new StringBuilder();
            builder.append("[");

            boolean first = true;
            for (URL url: App.getConfig().timelineCSSURLs) {
                if (!first) {
                    builder.append(',');
                }
                builder.append('\"');
                builder.append(localizeURLForTimeline(url));
                builder.append('\"');
                first = false;
            }

            builder.append(']');

            return "{" +
                    "  \"themeURL\": " + builder.toString() + "," +
                    "   \"timelineType\": \"" + getType() + "\"" +
                    '}';
        }

        @JavascriptInterface
        public String stories() {
            // Wraps the timeline's JSON under a "stories" key; SCRIPT_STORIES names this getter
            // when updateTimeline asks the page to refresh.
            return "{\"stories\": " + timeline.getJSON() + "}";
        }

        @JavascriptInterface
        public void timelineIsReady(String json) {
            // Delegates to the legacy bridge, which moves the work to the UI thread.
            legacyBridge.timelineIsReady(json);
        }

        @JavascriptInterface
        @Override
        public void trackAnalyticsEvent(String json) {
            legacyBridge.trackAnalyticsEvent(json);
        }

        @JavascriptInterface
        @Override
        public void playAudio(String json) {
            // A null payload is ignored; missing "name" or "url" keys come through as empty
            // strings through optString.
            if (json != null) {
                JSONObject data = JSONUtils.parse(json);
                App.startAudioPlayer(getView(), data.optJSONObject("story"), data.optString("name"), data.optString("url"));
            }
        }
    }

    private void initLegacyBridge() {
        // These methods are reached through the window message listener injected in
        // onPageFinished, and through the delegations in TimelineBridge.
        legacyBridge = new LegacyTimelineBridge() {

            @Override
            @JavascriptInterface
            public void viewArticle(String json) {
                if (json != null) {
                    Story story = new Story(json);
                    // The paywall opens only for a locked story with no URL; otherwise the raw
                    // JSON goes to ContentActivity together with the screen base.
                    if (story.isLocked() && TextUtils.isEmpty(story.getUrl())) {
                        // Ask user to subscribe only if there is nothing else to be displayed
                        PaywallActivity.start(getActivity());
                    } else {
                        ContentActivity.start(getActivity(), getAnalyticsScreenBase(), json);
                    }
                }
            }

            @Override
            @JavascriptInterface
            public void setSaved(String json) {
                if (json != null) {
                    JSONObject data = JSONUtils.parse(json);
                    Story story = new Story(data.optJSONObject("story"));
                    // Toggles saved state, matching stories by XId.
                    if (App.getSavedTimeline().isSaved(story.getXId())) {
                        App.getSavedTimeline().remove(story);
                    } else {
                        App.getSavedTimeline().add(story);
                    }
                }
            }

            @Override
            @JavascriptInterface
            public void trackAnalyticsEvent(String json) {
                // Both bridges' analytics events end up here, tagged with the screen base such as
                // "/Timeline".
                App.getAnalytics().trackSendTimelineAnalyticsEvent(getAnalyticsScreenBase(), json);
            }

            @Override
            @JavascriptInterface
            public void shareStory(String json) {
                if (json != null && shareHelper != null) {
                    shareHelper.shareItem(new Story(json));
                }
            }

            @Override
            @JavascriptInterface
            public void addToCalendar(String json) {
                if (json != null && shareHelper != null) {
                    shareHelper.addToCalendar(new Story(json));
                }
            }

            @Override
            @JavascriptInterface
            public void timelineIsReady(final String json) {
                // If the fragment has no activity, the ready signal is dropped and the watchdog
                // can still show the error view.
                if (json != null && getActivity() != null) {
                    // Runs on the UI thread because the bridge call arrives on a background
                    // thread, and showTimeline and the watchdog both work on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject bridgeParams = JSONUtils.parse(json);
                            // Records the web version the page reports, app-wide.
                            App.setBoltWebVersion(bridgeParams.optString("version"));
                            App.getLog().d("Timeline %s successfully loaded content", timeline.getFeedId());
                            isTimelineReady = true;
                            showTimeline();
                        }
                    });
                }
            }
        };
    }
}
