/*
 * Shows the configured help screens in a swipeable pager, one PageFragment per screen name, each
 * loading that name's help page from the live domain through the URL writer. Every page change, by
 * swipe or by the next button, goes through showPage, which reports the screen to analytics and
 * labels the button as next or done. The next button advances until the last page, where it
 * records completion and closes. Skip records the page the reader was on and closes. Each fragment
 * learns its screen only from its NAME argument, so the order of screens is fixed by the config
 * list.
 */
package com.altero.pugpigbolt.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBinding;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBinding;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;

/**
 * The help screens of config.json (help_screens), a page each: the content server's
 * /help/<name>.html, with its action button and its video (/help/<name>.mp4) where the screen has
 * them. It ends when the reader finishes the last page (completed) or skips.
 */
public class OnboardingActivity extends AppCompatActivity {
    /**
     * Argument key under which each page fragment receives its help screen name.
     */
    private static final String NAME = "NAME";

    private ActivityOnboardingBinding binding;
    /**
     * Read when the activity is constructed; the pager's count, each page's name and every
     * analytics call index into this list, so position n always means screens.get(n).
     */
    private final ArrayList<String> screens = App.getConfig().helpScreens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_onboarding);
        binding.setTheme(App.getTheme());
        // Pages are created on demand from their position; BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        // keeps only the visible page resumed.
        binding.pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return screens.size();
            }

            @Override
            public Fragment getItem(int position) {
                // The name travels in the arguments bundle rather than a constructor, so a
                // fragment the framework recreates still finds its screen.
                PageFragment page = new PageFragment();
                Bundle args = new Bundle();
                args.putString(NAME, screens.get(position));
                page.setArguments(args);
                return page;
            }
        });
        binding.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        binding.skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the screen the reader skipped from, then closes without visiting the
                // rest.
                App.getAnalytics().trackOnboardingSkipped(screens.get(binding.pager.getCurrentItem()));
                finish();
            }
        });
        binding.next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = binding.pager.getCurrentItem();
                // With three screens, taps on positions 0 and 1 advance the pager, and a tap on
                // position 2 records completion with the last screen's name and finishes.
                if (position < screens.size() - 1) {
                    binding.pager.setCurrentItem(position + 1);
                } else {
                    App.getAnalytics().trackOnboardingCompleted(screens.get(position));
                    finish();
                }
            }
        });
        // The page listener fires only on a change of page, so the first page is reported and
        // labelled here.
        showPage(0);
    }

    private void showPage(int position) {
        App.getAnalytics().setScreen(this, "/Onboarding/" + screens.get(position), null, null);
        // Uses the same last-page test as the next button, so the label reads done exactly when a
        // tap would finish.
        binding.next.setText(StringUtils.getLocalisableString(position < screens.size() - 1 ? R.string.onboarding_next : R.string.onboarding_done));
    }

    /**
     * Public and static so the fragment manager can recreate it; everything it shows comes from
     * its NAME argument.
     */
    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FragmentOnboardingBinding page = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, container, false);
            page.setTheme(App.getTheme());
            final String name = getArguments().getString(NAME);
            // The URL has no extension, so it serves both the page (".html") and the optional
            // video (".mp4").
            String help = App.getURLWriter().noxyURL("https://" + App.getLiveDomain() + "/help/" + name);
            WebViewHelper.configureWebView(getActivity(), page.page, "onboarding", false);
            page.page.loadUrl(help + ".html");
            // The video shows and starts only for screens flagged in helpScreenVideos; otherwise
            // it keeps its layout's visibility.
            if (App.getConfig().helpScreenVideos.get(name)) {
                page.video.setVisibility(View.VISIBLE);
                page.video.setVideoURI(Uri.parse(help + ".mp4"));
                page.video.start();
            }
            // The action button shows only for screens flagged in helpScreenActions, and a tap
            // only records analytics with this screen's name.
            page.action.setVisibility(App.getConfig().helpScreenActions.get(name) ? View.VISIBLE : View.GONE);
            page.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.getAnalytics().trackOnboardingActionTapped(name);
                }
            });
            return page.getRoot();
        }
    }
}
