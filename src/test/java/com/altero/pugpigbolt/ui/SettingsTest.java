/*
 * Drives the Settings tab and the screens its rows open: the privacy page, sign-in, text size,
 * section order and cache clearing, plus onboarding's paging and its analytics. Rows are reached
 * by child index in the items list, so the order checked in the first test is what the others rely
 * on: 2 sign-in, 4 text size, 5 sections, 6 privacy, 7 clear cache. Screens started from a row are
 * built by Robolectric from the recorded intent.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Tab 3 is the settings tab; idling the main looper lets its list be built before the
     * container is returned.
     */
    private static ViewGroup settingsItems(TabContainerActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.items);
    }

    private static String title(ViewGroup items, int index) {
        return ((TextView) items.getChildAt(index).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void theSettingsTabListsItsMenuAndOpensItsPages() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        ViewGroup items = settingsItems(activity);
        assertEquals(8, items.getChildCount());
        String[] titles = {"Bolt News", "Account", "Sign in", "Reading", "Text size", "Sections", "Privacy", "Clear cache"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], title(items, i));
        }

        // Row 6 starts SettingsContentActivity, and building it from that intent shows the privacy
        // page under App.getNoxyBaseUrl() with the row's title.
        items.getChildAt(6).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        SettingsContentActivity content = Robolectric.buildActivity(SettingsContentActivity.class, page).setup().get();
        assertEquals(App.getNoxyBaseUrl() + "/privacy.html", shadowOf((WebView) content.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Privacy", content.getTitle());

        // For a signed-out reader, the Sign in row starts LoginActivity.
        items.getChildAt(2).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLinkToASettingsItemOpensIt() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        // /t/settings/privacy names the settings group and its privacy row, opening the same page
        // screen with the URL in its URL extra.
        assertTrue(App.handleDeepLink(activity, Uri.parse("https://localhost/t/settings/privacy"), false));
        Intent top = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsContentActivity.class.getName(), top.getComponent().getClassName());
        assertEquals("https://localhost/privacy.html", top.getStringExtra(SettingsContentActivity.URL));
    }

    @Test
    public void theTextSizeControlStepsThroughTheConfiguredSizes() throws Exception {
        ViewGroup items = settingsItems(AppTestSupport.startApp());
        ViewGroup control = (ViewGroup) items.getChildAt(4);
        TextView size = control.findViewById(R.id.size);
        // Larger steps 100% to 1.25 to 150% and is then disabled; four presses of smaller end at
        // 0.8, where smaller is disabled, so 0.8 and 1.5 bound the configured sizes.
        assertEquals("100%", size.getText().toString());
        control.findViewById(R.id.larger).performClick();
        assertEquals(1.25, App.activeFontSize(), 0.001);
        control.findViewById(R.id.larger).performClick();
        assertEquals("150%", size.getText().toString());
        assertFalse(control.findViewById(R.id.larger).isEnabled());
        for (int i = 0; i < 4; i++) control.findViewById(R.id.smaller).performClick();
        assertEquals(0.8, App.activeFontSize(), 0.001);
        assertFalse(control.findViewById(R.id.smaller).isEnabled());
    }

    @Test
    public void theSectionsScreensOrderIsTheGroupsNextOrder() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        // Each sections row is a LinearLayout whose child 0 is the feed's CheckBox; clicking child
        // 1 of row 1 moves World above News.
        settingsItems(activity).getChildAt(5).performClick();
        AddSectionPreferencesActivity sections = Robolectric.buildActivity(AddSectionPreferencesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewGroup rows = sections.findViewById(R.id.sections);
        assertEquals("News", ((CheckBox) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText());
        ((LinearLayout) rows.getChildAt(1)).getChildAt(1).performClick();
        assertEquals("World", ((CheckBox) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText());

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout feeds = activity.findViewById(R.id.tabbar);
        assertEquals("World", ((TextView) feeds.getTabAt(0).getCustomView()).getText());
        assertEquals("News", ((TextView) feeds.getTabAt(1).getCustomView()).getText());

        ((CheckBox) ((LinearLayout) rows.getChildAt(1)).getChildAt(0)).setChecked(false);
        assertEquals("world", App.getActiveFeeds("home").get(0).identifier);
        assertEquals(1, App.getActiveFeeds("home").size());
    }

    @Test
    public void clearingTheCacheEmptiesTheDownloadCache() throws Exception {
        ViewGroup items = settingsItems(AppTestSupport.startApp());
        // The cache already holds data after startup; clicking row 7 empties it, and the row's
        // detail then shows zero bytes.
        assertTrue(App.getDownloader().getCacheSize() > 0);
        items.getChildAt(7).performClick();
        assertEquals(0, App.getDownloader().getCacheSize());
        assertEquals("0 B", ((TextView) items.getChildAt(7).findViewById(R.id.detail)).getText().toString());
    }

    @Test
    public void onboardingPagesThroughTheHelpScreensAndTracksHowItEnds() throws Exception {
        AppTestSupport.startApp();
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        WebView page = onboarding.findViewById(R.id.page);
        assertEquals(App.getNoxyBaseUrl() + "/help/welcome.html", shadowOf(page).getLastLoadedUrl());
        // One Next reaches the last help page, where the button reads Done; a second Next finishes
        // and tracks BoltOnboardingCompleted with the notifications page as its parameter.
        onboarding.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Done", ((TextView) onboarding.findViewById(R.id.next)).getText().toString());
        onboarding.findViewById(R.id.next).performClick();
        assertTrue(onboarding.isFinishing());
        assertTrue(AppTestSupport.tracked("BoltOnboardingCompleted", " param notifications "));

        OnboardingActivity skipped = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Skip on the first page finishes at once and tracks BoltOnboardingSkipped with the
        // welcome page as its parameter.
        skipped.findViewById(R.id.skip).performClick();
        assertTrue(skipped.isFinishing());
        assertTrue(AppTestSupport.tracked("BoltOnboardingSkipped", " param welcome "));
    }
}
