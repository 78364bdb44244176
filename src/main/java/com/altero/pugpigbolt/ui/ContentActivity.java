package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityContentBinding;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;

/**
 * Shows one story (ContentFragment) under a toolbar with its save and share actions. A deep link (DEEP_LINK) is shown by its URL
 * and its story looked up on the content server.
 */
public class ContentActivity extends AppCompatActivity {
    private ActivityContentBinding binding;
    private Story story;

    public static void start(Activity activity, String sourceScreen, String storyJson) {
        Intent intent = new Intent(activity, ContentActivity.class);
        intent.putExtra(ContentFragment.SOURCE_SCREEN, sourceScreen);
        intent.putExtra(ContentFragment.STORY_JSON, storyJson);
        intent.putExtra(ContentFragment.FEED_ID, new Story(storyJson).getFeedId());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_content);
        binding.setTheme(App.getTheme());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            Intent intent = getIntent();
            args.putString(ContentFragment.SOURCE_SCREEN, intent.getStringExtra(ContentFragment.SOURCE_SCREEN));
            args.putString(ContentFragment.STORY_JSON, intent.getStringExtra(ContentFragment.STORY_JSON));
            args.putString(ContentFragment.FEED_ID, intent.getStringExtra(ContentFragment.FEED_ID));
            args.putString(ContentFragment.URL, intent.getStringExtra("DEEP_LINK"));
            ContentFragment fragment = new ContentFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** The story on screen, or null while a deep link's story is not known yet. */
    public void setStory(Story story) {
        this.story = story;
        setTitle(story != null ? story.getTitle() : "");
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.content, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean saved = story != null && App.getSavedTimeline().isSaved(story.getXId());
        menu.findItem(R.id.action_save).setVisible(story != null).setTitle(saved ? R.string.action_unsave : R.string.action_save);
        menu.findItem(R.id.action_share).setVisible(story != null && story.isShareable());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            if (App.getSavedTimeline().isSaved(story.getXId())) {
                App.getSavedTimeline().remove(story);
            } else {
                App.getSavedTimeline().add(story);
            }
            invalidateOptionsMenu();
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            new ShareStory().shareItem(story);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToolbar(boolean show, boolean animate) {
        getSupportActionBar().setShowHideAnimationEnabled(animate);
        if (show) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }
}
