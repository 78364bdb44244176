package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBinding;

/**
 * Shows a story's images full screen.
 */
public class ImageGalleryActivity extends AppCompatActivity {
    public static final String URL = "URL";

    public static void start(Activity activity, String url) {
        activity.startActivity(new Intent(activity, ImageGalleryActivity.class).putExtra(URL, url));
    }

    public static void enableImageViewingForWebView(WebView webView) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityImageGalleryBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_image_gallery);
        binding.setTheme(App.getTheme());
    }
}
