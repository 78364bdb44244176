/*
 * Starts the app and checks the first screen: one group tab per configured tab with Home selected,
 * and a feed bar showing that group's two feeds, News then World.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensTheTabsWithTheFirstGroupsFeeds() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(App.getConfig().tabs.size(), tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());

        TabLayout feeds = activity.findViewById(R.id.tabbar);
        assertEquals(2, feeds.getTabCount());
        // Feed tabs use custom views, so their labels are read from the TextView rather than the
        // tab's own text.
        assertEquals("News", ((TextView) feeds.getTabAt(0).getCustomView()).getText());
        assertEquals("World", ((TextView) feeds.getTabAt(1).getCustomView()).getText());
    }
}
