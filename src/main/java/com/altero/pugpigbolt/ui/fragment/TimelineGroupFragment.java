/*
 * Shows the timelines of one feed group as swipeable pages with a matching tab bar, or shows an
 * error panel when nothing can be displayed. onCreateView reads the group and starts the loading
 * mask. It then either builds the pager at once or waits for a FeedsUpdated broadcast before
 * calling configureTimelineGroup. Listeners on the pager and on the tab bar keep the two in step.
 * The selected feed id is written to shared preferences per group on pause and on save, and read
 * back to pick a tab once the pager and tabs exist.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBinding;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.util.TimelineLoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.TimelineErrorViewHelper;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TimelineGroupFragment extends Fragment {
    private FragmentTimelinegroupBinding binding;
    /**
     * Bundle key for the group name, used both in the creation arguments and in the saved instance
     * state.
     */
    private static final String GROUP = "TIMELINE_GROUP";
    /**
     * Prefix of the shared preferences key; the group name is appended after an underscore, so
     * each group keeps its own selection, e.g. group news uses TGF_SELECTED_FEEDID_news.
     */
    private static final String STATE_SELECTED_FEED_ID = "TGF_SELECTED_FEEDID";
    private String group;
    private TimelineLoadingMaskHelper loadingMaskHelper;
    /**
     * Set only when feeds were not available at view creation; it is unregistered on the first
     * FeedsUpdated broadcast and again in onDestroyView.
     */
    private AppBroadcastReceiver feedsUpdatedReceiver = null;

    /**
     * Stores the group in the arguments so that onCreateView can read it when there is no saved
     * state.
     */
    public static TimelineGroupFragment create(String group) {
        TimelineGroupFragment fragment = new TimelineGroupFragment();

        Bundle args = new Bundle();
        args.putString(GROUP, group);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timelinegroup, container, false);
        binding.setTheme(App.getTheme());

        // Saved state is preferred to the arguments, and both use the same GROUP key; with neither
        // present the group becomes an empty string.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        group = savedInstanceState != null ? savedInstanceState.getString(GROUP) : "";

        loadingMaskHelper = new TimelineLoadingMaskHelper(binding.loadingIndicator, App.getTheme().getTimeline_backgroundColour());

        // The mask keeps animating until configureTimelineGroup finds active feeds or showError
        // stops it.
        loadingMaskHelper.startAnimating();
        // With no feeds yet, this waits for FeedsUpdated and meanwhile shows a loading error; the
        // offline message appears only when the device is not connected, and retry fetches only
        // when it is.
        if (!App.hasFeeds()) {
            HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> actionsMap = new HashMap<>();
            actionsMap.put(AppBroadcastReceiver.Action.FeedsUpdated,new IRunnableWith<Bundle>(){

                @Override
                public void run(Bundle bundle) {
                    // Unregistering first means later broadcasts do not run configureTimelineGroup
                    // a second time.
                    if (feedsUpdatedReceiver!=null) feedsUpdatedReceiver.unregister();
                    configureTimelineGroup();
                }
            });
            feedsUpdatedReceiver = AppBroadcastReceiver.register(App.getContext(),actionsMap);
            showError(
                    StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title),
                    App.getDevice().isConnected() ? null : StringUtils.getLocalisableString(R.string.not_online_message),
                    StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (App.getDevice().isConnected()) App.fetchFeedsAsync();
                        }
                    }
            );
        } else
            configureTimelineGroup();

        return binding.getRoot();
    }

    /**
     * There are three outcomes: active feeds build the pager, then the tabs, then restore the
     * selection; a group with feeds but none active shows the third-party subscription message or
     * a fallback text with no button; an empty group leaves the view unchanged.
     */
    private void configureTimelineGroup() {
        ArrayList<FeedReference> feeds = App.getActiveFeeds(group);
        if (!feeds.isEmpty()) {
            loadingMaskHelper.stopAnimating();
            configureTimelinePager(feeds);
            // configureTabBar reads the adapter that configureTimelinePager just set, so the pager
            // must come first.
            configureTabBar(group);
            // This needs both the adapter and the tabs built above, because it maps the stored
            // feed id to a tab index.
            restorePersistentState();
        } else if (!App.getFeeds(group).isEmpty()) {
            String message = App.getAuth().isThirdPartyEnabled() ? App.getAuth().subscriptionMessage() : "";
            showError(
                    null,
                    TextUtils.isEmpty(message) ? StringUtils.getLocalisableString(R.string.timeline_loading_error_notimelines) : message,
                    null, null
            );
        }
    }

    @Override
    public void onDestroyView() {
        // This covers a view destroyed before any FeedsUpdated broadcast arrived.
        if (feedsUpdatedReceiver != null) {
            feedsUpdatedReceiver.unregister();
        }
        super.onDestroyView();
    }

    /*
     * Lifecycle
     */
    @Override
    public void onResume() {
        super.onResume();
        // The helper is null until onCreateView has run.
        if (loadingMaskHelper != null) {
            loadingMaskHelper.resume();
        }

        // Fixes scroll position when returning to the current tab.
        {
            // Posting defers the scroll until the tab bar has laid out; INVALID_POSITION means no
            // tab exists yet, as while the loading error is shown.
            final int tabPosition = binding.tabbar.getSelectedTabPosition();
            if (tabPosition != TabLayout.Tab.INVALID_POSITION) {

                final TabLayout.Tab tab = binding.tabbar.getTabAt(tabPosition);
                if (tab != null) {

                    binding.tabbar.post(new Runnable() {
                        @Override
                        public void run() {
                            binding.tabbar.setScrollPosition(tab.getPosition(), 0, true);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadingMaskHelper != null) {
            loadingMaskHelper.pause();
        }

        // Saving on every pause keeps the chosen tab even when no instance state is saved.
        savePersistentState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads the group from the saved state when there is one.
        outState.putString(GROUP, group);
        savePersistentState();
    }

    /**
     * Forwards to the page the adapter reports as active; nothing happens before an adapter is set
     * or while no page is active.
     */
    public void scrollToTop() {
        TimelinePagerAdapter adapter = (TimelinePagerAdapter)binding.viewpager.getAdapter();
        if (adapter != null) {
            TimelineFragment fragment = adapter.activeFragment;
            if (fragment != null) fragment.scrollToTop();
        }
    }

    /*
     * Persistent state
     */
    public static void setActiveFeedForGroup(String group, String feedId) {
        App.getSharedPreferences().edit().putString(STATE_SELECTED_FEED_ID + "_" + group, feedId).apply();
    }

    private void savePersistentState() {
        // Nothing is stored when no tab is selected, so a stored or preselected feed is kept.
        String feedId = "";
        final int tabPosition = binding.tabbar.getSelectedTabPosition();
        if (tabPosition != TabLayout.Tab.INVALID_POSITION) {
            TimelinePagerAdapter adapter = (TimelinePagerAdapter)binding.viewpager.getAdapter();
            // A tab index equals a pager page index, because configureTabBar adds one tab per
            // adapter page in order.
            feedId = adapter.getFeedId(tabPosition);
            setActiveFeedForGroup(group, feedId);
        }
    }

    private void restorePersistentState() {
        // With no stored id the lookup receives null; when indexOfFeedId yields a position outside
        // the tabs, getTabAt returns null and the current selection stays.
        String feedId = App.getSharedPreferences().getString(STATE_SELECTED_FEED_ID + "_" + group, null);
        final int tabPosition = ((TimelinePagerAdapter)binding.viewpager.getAdapter()).indexOfFeedId(feedId);
        final TabLayout.Tab tab = binding.tabbar.getTabAt(tabPosition);
        if (tab != null) {
            // Selecting the tab fires onTabSelected, which moves the pager to the same page.
            tab.select();

            // Fixes scrollposition when back navigating.
            binding.tabbar.post(new Runnable() {
                @Override
                public void run() {
                    binding.tabbar.setScrollPosition(tab.getPosition(), 0, true);
                }
            });
        }
    }

    /*
     * Error View Helpers
     */

    private void showError(String title, String message, String buttonText, View.OnClickListener buttonListener) {
        // Each part is shown only when it has content, and the button needs both text and a
        // listener; INVISIBLE hides a part but keeps its layout space, unlike GONE.
        TimelineErrorViewHelper errorViewHelper = new TimelineErrorViewHelper(binding.timelinegroupError);
        if (!TextUtils.isEmpty(title)) {
            errorViewHelper.title.setText(title);
        } else {
            errorViewHelper.title.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(message)) {
            errorViewHelper.message.setText(message);
        } else {
            errorViewHelper.message.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(buttonText) && buttonListener != null) {
            errorViewHelper.retryButton.setText(buttonText);
            errorViewHelper.retryButton.setOnClickListener(buttonListener);
        } else {
            errorViewHelper.retryButton.setVisibility(View.INVISIBLE);
        }
        errorViewHelper.fadeIn();
        // Stopping the mask here lets the error panel take the place of the loading indicator.
        loadingMaskHelper.stopAnimating();
    }

    /*
     * Timeline ViewPager Helpers
     */

    private void configureTimelinePager(ArrayList<FeedReference> feeds) {
        // The child fragment manager makes the timeline pages children of this fragment.
        TimelinePagerAdapter adapter = new TimelinePagerAdapter(getChildFragmentManager(), feeds);

        // One page on each side of the current one is kept alive.
        binding.viewpager.setOffscreenPageLimit(1);
        binding.viewpager.setAdapter(adapter);

        // Disable scrolling if single timeline
        if (feeds.size() == 1) {
            // With a single feed there is no other page to swipe to.
            binding.viewpager.setScrollingEnabled(false);
        }

        binding.viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The guard avoids selecting the already selected tab, which would fire
                // onTabReselected and scroll the page to the top.
                if (binding.tabbar.getSelectedTabPosition() != position)
                    binding.tabbar.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /*
     * Tab Helpers
     */

    private void configureTabBar(String group) {
        binding.tabbar.setSelectedTabIndicatorColor(App.getTheme().getTimelinepicker_tintColour());
        binding.tabbar.setTabTextColors(
                App.getTheme().getTimelinepicker_font_colour(),
                App.getTheme().getTimelinepicker_selected_font_colour()
        );
        TimelinePagerAdapter adapter = (TimelinePagerAdapter) binding.viewpager.getAdapter();

        // Adds one tab per adapter page, in page order, each with a single-line title ellipsized
        // at the end so that long feed names fit.
        for (int i = 0, count = adapter.getCount(); i < count; ++i) {
            TabLayout.Tab tab = binding.tabbar.newTab();

            TextView textView = new TextView(App.getContext());
            textView.setText(adapter.getPageTitle(i));
            textView.setMaxLines(1);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            tab.setCustomView(textView);

            // Applies the theme colours and font when the tab is created, before the selection
            // listener below exists.
            updateTab(tab, tab.isSelected());

            binding.tabbar.addTab(tab);
        }

        ArrayList<FeedReference> currentGroup = App.getFeeds(group);
        // Tabs show only when the group has more than one feed, counting all feeds and not only
        // active ones; the action bar then drops its elevation so no shadow falls between it and
        // the tabs, and regains it otherwise.
        if (currentGroup.size() > 1) {
            binding.tabbar.setVisibility(View.VISIBLE);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(0.f);
        } else {
            binding.tabbar.setVisibility(View.GONE);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        }

        // This is the tab-to-pager half of the sync; the page listener in configureTimelinePager
        // handles the other direction.
        binding.tabbar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTab(tab, true);
                binding.viewpager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTab(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                scrollToTop(); // Scroll content to top when tab re-selected
            }
        });
    }

    /**
     * Tints any icon and recolours the custom title view with the theme's selected or normal
     * colour and font; clearing the filter first removes the previous tint.
     */
    private void updateTab(TabLayout.Tab tab, boolean isActive) {
        // Update drawable
        Drawable drawable = tab.getIcon();
        if (drawable != null) {
            drawable.clearColorFilter();
            if (isActive)
                drawable.setColorFilter(App.getTheme().getTimeline_tabbar_selectedTintColour(), PorterDuff.Mode.SRC_ATOP);
            else
                drawable.setColorFilter(App.getTheme().getTimeline_tabbar_tintColour(), PorterDuff.Mode.SRC_ATOP);
        }

        // Update text (if we have it)
        TextView textView = (TextView) tab.getCustomView();
        if (textView != null) {
            if (isActive) {
                textView.setTextColor(App.getTheme().getTimelinepicker_selected_font_colour());
                textView.setTypeface(App.getTheme().getTimelinepicker_selected_font());
            } else {
                textView.setTextColor(App.getTheme().getTimelinepicker_font_colour());
                textView.setTypeface(App.getTheme().getTimelinepicker_font());
            }

        }
    }
}
