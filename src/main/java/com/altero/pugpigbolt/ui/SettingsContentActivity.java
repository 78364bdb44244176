/*
 * Loads the URL from its intent into a web view after the URL writer rewrites it, puts the
 * intent's title on the toolbar, and reports that title to analytics on each resume.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySettingsContentBinding;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;

/**
 * A page of config.json's settings_pages, through the local proxy.
 */
public class SettingsContentActivity extends AppCompatActivity {
    /**
     * Intent extra keys; SettingsFragment.intentForField fills both when it opens a settings page.
     */
    public static final String URL = "URL";
    public static final String TITLE = "TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySettingsContentBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_settings_content);
        binding.setTheme(App.getTheme());
        setSupportActionBar(binding.toolbar);
        setTitle(getIntent().getStringExtra(TITLE));
        String url = App.getURLWriter().noxyURL(getIntent().getStringExtra(URL));
        // The bridge check is made on the rewritten URL, the one actually loaded, rather than on
        // the intent's original.
        WebViewHelper.configureWebView(this, binding.webview, "settings", WebViewHelper.isBridgeSafeUrl(url));
        binding.webview.setWebViewClient(new WebViewHelperClient());
        binding.webview.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getTitle returns the title set in onCreate, so a page titled Privacy reports as
        // "/Settings/Privacy".
        App.getAnalytics().setScreen(this, "/Settings/" + getTitle(), null, null);
    }
}
