package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAddSectionPreferencesBinding;
import com.altero.pugpigbolt.domain.FeedReference;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Chooses and orders the feeds of a timeline group (GROUP): a row for each of its feeds, ticked
 * when shown, with a button that moves it up. Each change is saved as the group's feed order.
 */
public class AddSectionPreferencesActivity extends AppCompatActivity {
    public static final String GROUP = "GROUP";

    private ActivityAddSectionPreferencesBinding binding;
    private String group;
    private final ArrayList<FeedReference> feeds = new ArrayList<>();
    private final HashSet<String> chosen = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_add_section_preferences);
        binding.setTheme(App.getTheme());
        setSupportActionBar(binding.toolbar);
        group = getIntent().getStringExtra(GROUP);
        setTitle(App.getConfig().tab(group).parameters.optString("title", group));

        // The saved order first, then the group's other feeds, which are not shown yet.
        ArrayList<String> order = FeedReference.orderedFeedIdsFromSettings(group);
        for (FeedReference feed : App.getActiveFeeds(group)) {
            feeds.add(feed);
            chosen.add(feed.identifier);
        }
        for (FeedReference feed : App.getAuthorisedFeeds(group)) {
            if (!chosen.contains(feed.identifier)) {
                feeds.add(feed);
                if (order == null) chosen.add(feed.identifier);
            }
        }
        showRows();
    }

    private void showRows() {
        binding.sections.removeAllViews();
        for (int i = 0; i < feeds.size(); i++) {
            final int index = i;
            final FeedReference feed = feeds.get(i);
            LinearLayout row = new LinearLayout(this);
            CheckBox shown = new CheckBox(this);
            shown.setText(feed.title);
            shown.setChecked(chosen.contains(feed.identifier));
            shown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) chosen.add(feed.identifier); else chosen.remove(feed.identifier);
                    save();
                }
            });
            row.addView(shown, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button up = new Button(this);
            up.setText("↑");
            up.setEnabled(i > 0);
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feeds.add(index - 1, feeds.remove(index));
                    save();
                    showRows();
                }
            });
            row.addView(up);
            binding.sections.addView(row);
        }
    }

    private void save() {
        // Only the feeds listed here count as seen: one that appears later (as on signing in) is
        // added to the order then.
        ArrayList<String> order = new ArrayList<>();
        ArrayList<String> known = new ArrayList<>();
        for (FeedReference feed : feeds) {
            known.add(feed.identifier);
            if (chosen.contains(feed.identifier)) order.add(feed.identifier);
        }
        FeedReference.saveSettingsFeedOrder(order, known, group);
    }
}
