/*
 * Shows one article in a web view, loaded either from a URL argument or from a story JSON
 * argument. The story is matched to its feed timeline or, if the feed id matches, to the saved
 * timeline. onCreateView picks the URL and the analytics screen name, and exposes a JavaScript
 * bridge to allowed URLs. It also adds a banner ad when the story has an ad unit id, and a paywall
 * child fragment whose visibility follows the story's locked state and auth changes. The web view
 * client reveals the content, injects the font size and sends unhandled links outward. onResume
 * starts a three-second countdown that marks an unlocked, unread story as read.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.FragmentContentBinding;
import com.altero.pugpigbolt.domain.SavedTimeline;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.Timeline;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.util.AnimatorListener;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.Locale;

import org.json.JSONObject;

public class ContentFragment extends Fragment
{
    private FragmentContentBinding binding;

    /**
     * Guards showContents so the fade-in, the gallery hookup and the story lookup run once per
     * created view, even though both onPageStarted and onPageFinished call it.
     */
    private boolean hasShownContents = false;
    /**
     * Non-null only while the countdown started in onResume is running. onPause cancels and clears
     * it, so leaving early does not mark the story read.
     */
    private CountDownTimer setReadTimer;
    private String analyticsScreenName;
    private Story story = null;
    /**
     * Starts as the URL argument. On the story path it is replaced by the rewriter's source URL,
     * or by null when there is no timeline. showContents uses it to fetch a story when none was
     * parsed.
     */
    private String externalUrl = null;
    /**
     * Stays null when neither the feed timeline nor the saved timeline matches the feed id. That
     * leaves url null and also blocks the read countdown.
     */
    private Timeline timeline = null;

    public static final String STORY_JSON = "STORY_JSON";
    public static final String FEED_ID = "FEED_ID";
    public static final String SOURCE_SCREEN = "SOURCE_SCREEN";
    public static final String URL = "URL"; // The URL to display in the content fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reset on each view creation so that showContents runs again for the new binding.
        hasShownContents = false;
        story = null;

        String url = null;
        String adUnitId = null;

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_content, container, false);
        binding.setTheme(App.getTheme());

        // A non-empty URL argument takes priority over the story JSON; the story branch below runs
        // only when this URL is empty.
        externalUrl = (getArguments() != null) ? getArguments().getString(URL) : null;

        String sourceScreen ="";
        if (getArguments() != null)
        {
            // This can be null if the argument is absent; String.format then writes "null" as the
            // first segment of the screen name.
            sourceScreen = getArguments().getString(SOURCE_SCREEN);
        }

        if (!TextUtils.isEmpty(externalUrl))
        {
            // An external URL
            analyticsScreenName = "/Deeplink/ArticleView/unknown/unknown";
            // need to rewrite the url if noxy is on.

            url = App.getURLWriter().noxyURL(externalUrl);
        }


        else
        {
            String feedId = (getArguments() != null) ? getArguments().getString(FEED_ID) : null;
            String storyJSON = (getArguments() != null) ? getArguments().getString(STORY_JSON) : null;

            // A missing JSON argument leaves story null, and the else branch below only records a
            // generic screen name.
            story = (storyJSON != null) ? new Story(storyJSON) : null;

            if (story != null)
            {
                //
                // Look for the story in an already created timeline
                //
                timeline = App.getTimelineByFeedId(feedId);

                //
                // Look for the story in the saved timeline
                //
                if (timeline == null && App.getSavedTimeline().getFeedId().equals(feedId))
                {
                    timeline = App.getSavedTimeline();
                }

                adUnitId = story.getAdUnitId();
                // Both URLs come from the timeline's rewriter: url is what the web view loads, and
                // externalUrl is the source form. With no timeline both are null, so the page is
                // not loaded.
                url = timeline != null ? timeline.getUrlRewriter().noxyURL(story.getUrl()) : null;
                externalUrl = timeline != null ? timeline.getUrlRewriter().sourceURL(story.getUrl()) : null;

                String feed = timeline != null ? timeline.getFeedId() : "unknown";
                // For example, source "Timeline", feed "news" and story id "42" give
                // "Timeline/ArticleView/news/42".
                analyticsScreenName = String.format(Locale.US, "%s/ArticleView/%s/%s", sourceScreen, feed,
                                                    story.getId());

            }

            else
            {
                App.getLog().w("No story for content JSON");

                analyticsScreenName = String.format(Locale.US, "%s/ArticleView/unknown/unknown", sourceScreen);

            }
        }

        // Without a URL the root view is returned with no web view setup, ad or paywall; only a
        // warning is logged.
        if (!TextUtils.isEmpty(url))
        {
            WebViewHelper.configureWebView(getActivity(), binding.webview, "Content", false);

            // The bridge is added only for URLs that WebViewHelper.isBridgeSafeUrl accepts;
            // injectFontSize applies the same check before running script.
            if (WebViewHelper.isBridgeSafeUrl(url))
            {
                binding.webview.addJavascriptInterface(new PugpigBridgeService() {
                    @JavascriptInterface
                    @Override
                    public void openImageGallery(String url)
                    {
                        // JavaScript interface methods run on a WebView background thread and can
                        // arrive after the fragment is detached, so a null activity drops the
                        // request.
                        if (getActivity() != null)
                        {
                            ImageGalleryActivity.start(getActivity(), url);
                        }
                    }

                    @JavascriptInterface
                    @Override
                    public void trackAnalyticsEvent(String analyticsJson)
                    {
                        // Passes the current story, which for an external URL stays null until
                        // showContents has retrieved it.
                        App.getAnalytics().trackSendJSONAnalyticsEvent(analyticsJson, story);
                    }

                    @JavascriptInterface
                    @Override
                    public void playAudio(String params)
                    {
                        if (params != null)
                        {
                            JSONObject paramsJson = JSONUtils.parse(params);
                            String title = paramsJson.optString("name");
                            String url = paramsJson.optString("url");

                            // An external page can call this before its story is retrieved;
                            // the audio then plays without one.
                            if (!TextUtils.isEmpty(url))
                            {
                                App.startAudioPlayer(getView(), story != null ? story.getAugmentedStoryJsonObject() : null, title, url);
                            }
                        }
                    }

                }, "pugpigBridgeService");
            }

            // Set before loadUrl so that the first page's start and finish callbacks reach
            // showContents.
            binding.webview.setWebViewClient(new ContentWebViewClient());
            binding.webview.loadUrl(url);

            if (!TextUtils.isEmpty(adUnitId))
            {
                // One banner-sized ad with fixed custom targeting is created per view, and the
                // advert container is made visible only on this path.
                PublisherAdView adView = new PublisherAdView(getActivity());

                adView.setAdSizes(AdSize.BANNER);
                adView.setAdUnitId(adUnitId);

                PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                        .addCustomTargeting("platform", "app")
                        .addCustomTargeting("site", "mobile")
                        .addCustomTargeting("position", "bottom_leaderboard")
                        .build();

                adView.loadAd(adRequest);

                binding.advertContainer.addView(adView);
                binding.advertContainer.setVisibility(View.VISIBLE);
            }

            //
            // Load up the pay wall
            //
            if (story != null)
            {
                // Added through the child fragment manager, so the paywall follows this fragment's
                // lifecycle.
                PaywallFragment paywallFragment = new PaywallFragment();

                getChildFragmentManager().beginTransaction()
                                         .replace(R.id.paywall_container, paywallFragment)
                                         .commit();

                // The container starts visible only for a locked story.
                binding.paywallContainer.setVisibility(story.isLocked() ? View.VISIBLE : View.GONE);

                if (App.getAuth() != null)
                {
                    // The listener is keyed by this fragment's hashCode so that onDestroy can
                    // remove it with the same key. Visibility is changed inside runOnUiThread
                    // because views must be touched on the UI thread.
                    App.getAuth().addOnAuthChanged(this.hashCode(), new IRunnableWith<String>() {
                        @Override
                        public void run(String eventType)
                        {
                            final Activity activity = getActivity();

                            if (activity != null)
                            {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        // The view changes only when the locked state and the
                                        // current visibility disagree. For example, if the story
                                        // is no longer locked while the paywall is VISIBLE, the
                                        // paywall is hidden.
                                        if (story.isLocked() != (binding.paywallContainer.getVisibility() == View.VISIBLE))
                                        {
                                            binding.paywallContainer.setVisibility(story.isLocked() ? View.VISIBLE : View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }

        else
        {
            App.getLog().w("No URL for content link");
        }

        return binding.getRoot();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Because the countdown is cancelled here, the three seconds must pass within a single
        // resume; the next onResume starts a fresh one.
        if (setReadTimer != null)
        {
            setReadTimer.cancel();
            setReadTimer = null;
        }

        if (binding != null)
        {
            binding.webview.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The screen name was fixed in onCreateView, and story can still be null here for external
        // URLs.
        App.getAnalytics().setScreen(getActivity(), analyticsScreenName, null, story);

        // Runs only for an unlocked story with a known timeline that has not yet recorded it as
        // read, so reopening a read article sends no new broadcast.
        if (story != null && !story.isLocked() && timeline != null && !timeline.hasReadStory(story.getId()))
        {
            // The countdown lasts 3000 ms with 1000 ms ticks, and only onFinish does any work.
            setReadTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished)
                {
                }

                @Override
                public void onFinish()
                {
                    // Set this story as read
                    timeline.setStoryRead(story.getId());

                    // Mark it read in the matching feed timeline or the saved timeline too
                    if (timeline instanceof SavedTimeline)
                    {
                        // From the saved timeline, the story's own feed id finds its feed
                        // timeline, which may not exist. From a feed timeline, the saved timeline
                        // is updated instead, so both record the story as read.
                        final Timeline feedTimeline = App.getTimelineByFeedId(story.getFeedId());
                        if (feedTimeline != null)
                        {
                            feedTimeline.setStoryRead(story.getId());
                        }
                    }
                    else
                    {
                        App.getSavedTimeline().setStoryRead(story.getId());
                    }

                    // Send a broadcast for it
                    FragmentActivity activity = getActivity();
                    if (activity != null)
                    {
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);

                        // No payload is attached, so receivers learn only that some story was
                        // marked read.
                        AppBroadcastReceiver.sendBroadcast(broadcastManager,
                                                           AppBroadcastReceiver.Action.StoryMarkedRead,
                                                           null);
                    }
                }
            }.start();
        }

        // Tell the activity the story has changed
        if (getActivity() instanceof ContentActivity)
        {
            ((ContentActivity) getActivity()).setStory(story);
        }

        if (binding != null)
        {
            binding.webview.onResume();
        }
    }

    @Override
    public void onDestroy()
    {
        if (App.getAuth() != null)
        {
            // Removes the auth listener registered in onCreateView, using the same hashCode key.
            App.getAuth().removeOnAuthChanged(this.hashCode());
        }

        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    private void showContents()
    {
        if (!hasShownContents)
        {
            hasShownContents = true;                            // Track that we've run this at least once
            // Runs once, 1000 ms after the first page start or finish callback, against the
            // binding at that moment.
            binding.webview.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    ImageGalleryActivity.enableImageViewingForWebView(binding.webview);
                }
            }, 1000);


            //
            // If we didn't already retrieve the story then retrieve it now
            //
            if (externalUrl != null && story == null)
            {
                // For an external URL, the story is fetched by its source URL. The result is
                // applied on the UI thread only when the host is a ContentActivity; otherwise
                // story stays null.
                Story.retrieveStoryByUrl(externalUrl, new IRunnableWith<Story>() {
                    @Override
                    public void run(final Story retrievedStory)
                    {
                        final Activity activity = getActivity();
                        if (activity instanceof ContentActivity)
                        {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    story = retrievedStory;

                                    // Tell the activity the story has changed
                                    ((ContentActivity)activity).setStory(story);
                                }
                            });
                        }
                    }
                });
            }

           // Fades the web view in, then fades the loading indicator out and removes it, so the
           // indicator goes only after the content is fully shown.
           binding.webview.animate()
                    .alpha(1.0f)
                    .setListener(new AnimatorListener()
                    {
                        @Override
                        public void onAnimationFinish()
                        {
                            binding.loadingIndicator.animate()
                                    .alpha(0.0f)
                                    .setListener(new AnimatorListener()
                                    {
                                        @Override
                                        public void onAnimationFinish()
                                        {
                                            binding.loadingIndicator.setIndeterminate(false);
                                            binding.loadingIndicator.setVisibility(View.GONE);
                                        }
                                    })
                                    .start();

                        }
                    }).start();
        }

        //
        // Add a scroll listener to the web view
        //
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            // Only on API 23 and above, where View.setOnScrollChangeListener exists. This runs
            // outside the once-only guard, so each call replaces the listener and resets its
            // timestamp.
            binding.webview.setOnScrollChangeListener(new View.OnScrollChangeListener()
            {
                // After a toolbar change, scroll events are ignored for 500 ms, so one fast scroll
                // does not toggle the toolbar again and again.
                private final long idleDelay = 500;
                private long eventTimestamp;

                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
                {
                    final Activity activity = getActivity();

                    if (activity instanceof ContentActivity)
                    {
                        ContentActivity contentActivity = ((ContentActivity) activity);

                        long now = System.currentTimeMillis();
                        // Reaching the top always shows the toolbar and starts the quiet period.
                        if (scrollY == 0)
                        {
                            contentActivity.showToolbar(true, false);
                            eventTimestamp = now + idleDelay;
                        }
                        else if (now < eventTimestamp)
                        {
                            // ignore
                        }
                        else
                        {
                            // delta is the time since the quiet period ended or since the last
                            // handled event. A zero delta is raised to 1 so the division below
                            // cannot divide by zero.
                            long delta = now - eventTimestamp;
                            eventTimestamp = now;
                            if (delta == 0) delta = 1;
                            // Speed is distance per millisecond: below -1 (scrolling up) shows the
                            // toolbar, and above 3 (scrolling down) hides it. For example, a
                            // 60-unit downward move over 15 ms gives 4, which hides the toolbar.
                            float speed = Display.pixelToDp(scrollY - oldScrollY) / delta;
                            if (speed < -1)
                            {
                                contentActivity.showToolbar(true, true);
                                eventTimestamp = now + idleDelay;
                            }
                            else if (speed > 3)
                            {
                                contentActivity.showToolbar(false, true);
                                eventTimestamp = now + idleDelay;
                            }
                        }
                    }
                }
            });
        }
    }

    private void injectFontSize(WebView webView, String url)
    {
        if (WebViewHelper.isBridgeSafeUrl(url))
        {
            // Sets the root font size as a percentage; %% writes a literal percent sign. For
            // example, a size of 1.2 produces "(1.200000*100) + '%'".
            String fontScriptToEvaluate =  String.format(Locale.US, "document.documentElement.style.fontSize = (%f*100) + '%%';", App.activeFontSize());

            webView.evaluateJavascript(fontScriptToEvaluate, null);
        }
    }

    private class ContentWebViewClient extends WebViewHelperClient
    {
        /**
         * Holds the main page URL that just failed, so the next navigation to that same URL is not
         * passed to launchUrl. Every navigation check clears it.
         */
        private String currentlyFailingUrl;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            // Content is revealed as soon as loading starts, and the once-only guard keeps the
            // later call from onPageFinished from repeating the work.
            showContents();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            injectFontSize(view, url);
            showContents();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url)
        {
            // The font size is injected here and again when the page finishes, so it applies once
            // the page is visible and also after loading ends.
            injectFontSize(view, url);
        }

        @Override
        public boolean onWebViewUrlLoading(WebView view, String url)
        {
            boolean handled = super.onWebViewUrlLoading(view, url);

            // Only links the base client did not handle go to launchUrl, except the URL that just
            // failed as the main page. Each successful external open is recorded in analytics and
            // logged.
            if (!handled && !url.equals(currentlyFailingUrl))
            {
                handled = launchUrl(getActivity(), view, url);

                if (handled)
                {
                    App.getAnalytics().trackExternalLinkOpened(url, "ArticleView", story, null);
                    App.getLog().i("Content external open %s", url);
                }
            }

            currentlyFailingUrl = null;

            return handled;
        }

        @Override
        public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onWebViewReceivedError(view, errorCode, description, failingUrl);

            App.getLog().i("Content load error %d %s / %s", errorCode, description, failingUrl);

            // Compared with the web view's current URL, so a failed request for some other URL
            // does not mark anything.
            if (view.getUrl().equals(failingUrl))
            {
                // Mark this as a failed URL
                currentlyFailingUrl = failingUrl;
            }
        }
    }
}
