/*
 * Static helpers shared by the fragment tests. loadedPage polls the tab activity's view pager
 * until its active fragment has a view and loaded content, bridge and legacyBridge read the two
 * interfaces registered on the page's WebView, and stories parses the bridge's JSON.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import androidx.viewpager.widget.ViewPager;

import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.webview.LegacyTimelineBridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Callable;

/**
 * A timeline page as the page's JavaScript sees it: its two bridges.
 */
public class TimelinePages {
    /** The first group's page on screen, once its stories have loaded. */
    public static FeedTimelineFragment loadedPage(TabContainerActivity activity) throws Exception {
        final ViewPager pager = activity.findViewById(R.id.viewpager);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the adapter and its active fragment can still be null before the group's
                // feeds arrive, so each is checked before polling goes deeper.
                TimelineFragment page = pager.getAdapter() != null ? ((TimelinePagerAdapter) pager.getAdapter()).activeFragment : null;
                return page != null && page.getView() != null && page.timeline.hasLoadedContent();
            }
        });
        // The cast holds only while the first group's active page is a feed page.
        return (FeedTimelineFragment) ((TimelinePagerAdapter) pager.getAdapter()).activeFragment;
    }

    public static TimelineFragment.TimelineBridge bridge(TimelineFragment page) {
        // "pugpigBridgeService" holds the current bridge and "bridge" holds the legacy one.
        return (TimelineFragment.TimelineBridge) shadowOf(page.webView).getJavascriptInterface("pugpigBridgeService");
    }

    public static LegacyTimelineBridge legacyBridge(TimelineFragment page) {
        return (LegacyTimelineBridge) shadowOf(page.webView).getJavascriptInterface("bridge");
    }

    /** The annotated stories that the page gets from stories(). */
    public static JSONArray stories(TimelineFragment page) throws Exception {
        // stories() returns JSON text; each element wraps the feed entry under "entry" next to its
        // "read" and "saved" flags.
        return new JSONObject(bridge(page).stories()).getJSONArray("stories");
    }
}
