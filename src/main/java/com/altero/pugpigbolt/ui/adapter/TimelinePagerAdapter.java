/*
 * Supplies one timeline page per feed to a view pager. The constructor fills two lists in the same
 * loop: display titles and feed ids. Each page is a new FeedTimelineFragment whose arguments carry
 * the feed id for its position. The pager reports its current page through setPrimaryItem, and the
 * adapter keeps that page in activeFragment for callers.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineFragment;

import java.util.ArrayList;

public class TimelinePagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Set only in setPrimaryItem, so it stays null until the pager first calls that. The cast
     * means every page object passed in must be a TimelineFragment.
     */
    public TimelineFragment activeFragment;

    private final ArrayList<String> titles = new ArrayList<>();
    /**
     * Stays index-aligned with titles because both lists grow in the same loop pass, so one
     * position names the same feed in each list.
     */
    private final ArrayList<String> feedids = new ArrayList<>();

    private static final int maxTitleLength = 30;

    public TimelinePagerAdapter(FragmentManager fm, ArrayList<FeedReference> feeds)
    {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        for (FeedReference feed : feeds)
        {
            String title = feed.title;

            if (feed.isDraft)
            {
                title = "[Draft] " + title;
            }

            // The draft prefix is added before this check, so it counts toward the limit.
            if (title.length() > maxTitleLength)
            {
                // The title is cut to its first 29 characters, trimmed, and given one ellipsis
                // character. For example, a 40-character title ends up at most 30 characters long.
                title = title.substring( 0, maxTitleLength-1).trim() + "…";
            }

            titles.add(title);
            feedids.add(feed.identifier);
        }
    }

    @Override
    public int getCount()
    {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        FeedTimelineFragment fragment = new FeedTimelineFragment();

        Bundle args = new Bundle();
        args.putString(FeedTimelineFragment.TIMELINE_FEED_ID, getFeedId(position));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles.get(position);
    }

    public String getFeedId(int position)
    {
        return feedids.get(position);
    }

    public int indexOfFeedId(String feedId)
    {
        return feedids.indexOf(feedId);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);

        if (activeFragment != object)
        {
            activeFragment = (TimelineFragment) object;
        }
    }
}
